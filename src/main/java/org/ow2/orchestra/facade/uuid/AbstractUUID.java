/*
 * Identifier that is a random UUID string fixed at construction.
 */
package org.ow2.orchestra.facade.uuid;

import java.io.Serializable;
import java.util.UUID;

public abstract class AbstractUUID implements Serializable {

	private final String value = UUID.randomUUID().toString();

	@Override
	public boolean equals(Object object) {
		// Requires the same concrete class, so an ActivityInstanceUUID never equals a
		// ProcessInstanceUUID even when the strings match.
		return object != null && object.getClass() == getClass()
				&& value.equals(((AbstractUUID) object).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
