/*
 * Journal record of one activity execution, forming a tree through enclosedActivities that mirrors
 * how activities nest while they run. newInstance picks the subclass that carries extra data for
 * the type and then stamps the type. The UUID and start date are fixed at construction, and the
 * end date is set once the activity finishes. fullCopy gives an independent snapshot by
 * serializing the whole subtree.
 */
package org.ow2.orchestra.facade.runtime.full;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ow2.orchestra.facade.runtime.ActivityType;
import org.ow2.orchestra.facade.uuid.ActivityInstanceUUID;

public class ActivityFullInstance implements Serializable {

	/**
	 * Not final because newInstance sets it after the subclass is constructed.
	 */
	private ActivityType type;

	private final ActivityInstanceUUID uuid = new ActivityInstanceUUID();

	private final List<ActivityFullInstance> enclosedActivities = new ArrayList<ActivityFullInstance>();

	/**
	 * The start time is the moment the record is created; Date is mutable, and the getter returns
	 * this same object.
	 */
	private final Date startedDate = new Date();

	/**
	 * Null while the activity is still running.
	 */
	private Date endedDate;

	// the record of an activity of that type
	public static ActivityFullInstance newInstance(ActivityType type) {
		ActivityFullInstance record;
		switch (type) {
		case PROCESS:
			record = new ProcessActivityFullInstance();
			break;
		case SCOPE:
			record = new ScopeActivityFullInstance();
			break;
		case SEQUENCE:
			record = new SequenceActivityFullInstance();
			break;
		case IF:
			record = new IfActivityFullInstance();
			break;
		case WHILE:
			record = new WhileActivityFullInstance();
			break;
		case REPEAT_UNTIL:
			record = new RepeatUntilActivityFullInstance();
			break;
		case WAIT:
			record = new WaitActivityFullInstance();
			break;
		case FOR_EACH:
			record = new ForeachActivityFullInstance();
			break;
		// Types without a subclass of their own, such as ASSIGN, RECEIVE or EMPTY, get the base
		// record.
		default:
			record = new ActivityFullInstance();
		}
		record.type = type;
		return record;
	}

	public ActivityType getType() {
		return type;
	}

	public ActivityInstanceUUID getUUID() {
		return uuid;
	}

	public Date getStartedDate() {
		return startedDate;
	}

	public Date getEndedDate() {
		return endedDate;
	}

	public void setEndedDate(Date endedDate) {
		this.endedDate = endedDate;
	}

	/**
	 * The live list; children appear in the order they started, and in Engine a loop adds a fresh
	 * set of child records on every pass.
	 */
	public List<ActivityFullInstance> getEnclosedActivities() {
		return enclosedActivities;
	}

	public ActivityFullInstance getEnclosedActivity() {
		// The first child; throws IndexOutOfBoundsException when no child has been added yet.
		return enclosedActivities.get(0);
	}

	/**
	 * Deep copy through Java serialization: every object reachable from this record must be
	 * Serializable, and any failure is rethrown as IllegalStateException. UUIDs in the copy equal
	 * the originals because AbstractUUID compares by value.
	 */
	public ActivityFullInstance fullCopy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			return (ActivityFullInstance) new ObjectInputStream(
					new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
