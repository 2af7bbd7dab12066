// Stand-in for the jBPM PVM library's Command.
package org.jbpm.pvm.internal.cmd;

import org.jbpm.pvm.env.Environment;

public interface Command<T> {

	T execute(Environment environment) throws Exception;
}
