/*
 * Keeps the selected event oid in one static field shared by the whole process; null means no
 * event is selected.
 */
package com.pelnenix.bearing.client.model;

public class Event {

	private static String selectedEventOid;

	/**
	 * The oid of the event the user selected, or null when none is selected.
	 */
	public static String getSelectedEventOid() {
		return selectedEventOid;
	}

	public static void setSelectedEventOid(String eventOid) {
		selectedEventOid = eventOid;
	}
}
