/*
 * Process-wide registry of web service implementations keyed by port type QName, which Engine's
 * invoke looks up; being static, entries stay across tests until removed.
 */
package org.ow2.orchestra.test;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.ow2.orchestra.var.Message;

public final class WSRepository {

	public interface WebService {

		Message call(Message request);
	}

	private static final Map<QName, WebService> SERVICES = new ConcurrentHashMap<QName, WebService>();

	public static void addWS(QName portType, WebService webService) {
		SERVICES.put(portType, webService);
	}

	public static void removeWS(QName portType) {
		SERVICES.remove(portType);
	}

	public static WebService getWS(QName portType) {
		// Null when nothing is registered for the port type.
		return SERVICES.get(portType);
	}
}
