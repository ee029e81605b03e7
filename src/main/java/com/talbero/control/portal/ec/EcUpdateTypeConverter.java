/*
 * Translates the form id string of an update payload into an EcUpdateType through a fixed lookup
 * table built once when the class loads.
 */
package com.talbero.control.portal.ec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Maps the form id of an update payload to its {@link EcUpdateType}.
 * <p/>
 */
public class EcUpdateTypeConverter {

	/**
	 * Filled once in the static block and wrapped read-only, so callers cannot add or remove form
	 * ids.
	 */
	private static final Map<String, EcUpdateType> BACKMAP;

	static {
		Map<String, EcUpdateType> tempMap = new HashMap<String, EcUpdateType>();
		tempMap.put("FORM_LOGIN", EcUpdateType.LOGGED_OUT);
		tempMap.put("FORM_UNAVAILABLE", EcUpdateType.UNAVAILABLE);
		tempMap.put("FORM_JOB_LIST", EcUpdateType.JOB_LIST);
		tempMap.put("FORM_DISPATCH", EcUpdateType.DISPATCHED);
		tempMap.put("FORM_REHANDLE", EcUpdateType.REHANDLE);
		// Several form ids share one type: both rehandle forms give REHANDLE, and the plain and
		// lifted dispatch forms both give DISPATCHED.
		tempMap.put("FORM_REHANDLE_NO_SLOT", EcUpdateType.REHANDLE);
		tempMap.put("FORM_DISPATCH_LIFTED", EcUpdateType.DISPATCHED);
		tempMap.put("FORM_SELECT_EMPTY_DELIVERY", EcUpdateType.SELECT_EMPTY_DELIVERY);
		tempMap.put("FORM_CONFIRM_CONTAINER", EcUpdateType.CONFIRM_CONTAINER);
		tempMap.put("FORM_TRUCK_UNAVAILABLE", EcUpdateType.UNAVAILABLE_TRUCK);
		tempMap.put("FORM_TRUCK_TRAILER_SELECTION", EcUpdateType.TRAILER_SELECTION_TRUCK);
		tempMap.put("FORM_TRUCK_IDLE", EcUpdateType.TRUCK_IDLE);
		tempMap.put("FORM_TRUCK_EMPTY_TO_ORIGIN", EcUpdateType.TRUCK_EMPTY_TO_ORIGIN);
		tempMap.put("FORM_TRUCK_EMPTY_AT_ORIGIN", EcUpdateType.TRUCK_EMPTY_AT_ORIGIN);
		tempMap.put("FORM_TRUCK_LADEN_TO_DEST", EcUpdateType.TRUCK_LADEN_TO_DEST);
		tempMap.put("FORM_TRUCK_LADEN_AT_DEST", EcUpdateType.TRUCK_LADEN_AT_DEST);
		BACKMAP = Collections.unmodifiableMap(tempMap);
	}

	public static EcUpdateType getEcUpdateTypeFromPayload(@NotNull String inFormId) {
		// An unknown form id returns null rather than throwing, so callers must handle a missing
		// type; for example, FORM_TRUCK_IDLE yields TRUCK_IDLE.
		return BACKMAP.get(inFormId);
	}

}
