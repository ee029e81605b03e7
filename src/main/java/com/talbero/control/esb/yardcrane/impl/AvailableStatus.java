package com.talbero.control.esb.yardcrane.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AvailableStatus {
	UNAVAILABLE,
	AVAILABLE,
	UNAVAILABLE_CHE_OCCUPIED,
	AVAILABLE_CHE_OCCUPIED,
	AVAILABLE_RMG_CLAIMED_OR_WORKING_IN_LANE,
	AVAILABLE_BUT_OCCUPIED_BY_REEFER_MECHANIC
	;

	
	/**
	 * Cached once, because values() returns a new array copy on every call.
	 */
	private static AvailableStatus[] allValues = values();
	
	/**
     * Gets the AvailableStatus instance that corresponds to the given value.
     * If the  value does not map to a known status, <code>null</code> is returned.
     * 
     * @param inIntAvailableStatus
     *            an int, the integer value of the YC status
     * @return a AvailableStatus instance, the YC status enum that represents the given code
     */
    
    public static AvailableStatus valueOf(int inIntAvailableStatus) {
        if (inIntAvailableStatus > allValues.length - 1 || inIntAvailableStatus < 0) {
            return null;
        }
        return allValues[inIntAvailableStatus];
    }
    
    @NotNull
    public static String getAvailableStatusString(@Nullable AvailableStatus inStatus) {        
        // A null status, including an out-of-range code from valueOf, is shown as "Undefined".
        if (inStatus == null) {
            return "Undefined";
        }
        switch (inStatus) {
        case UNAVAILABLE:
            return "Unavailable";
        case AVAILABLE:
            return "Available";
        case UNAVAILABLE_CHE_OCCUPIED:
            return "Unavailable and CHE occupied";
        case AVAILABLE_CHE_OCCUPIED:
            return " Available and CHE occupied";
        case AVAILABLE_RMG_CLAIMED_OR_WORKING_IN_LANE:
            return "Available and RMG has claimed or working in lane";
        case AVAILABLE_BUT_OCCUPIED_BY_REEFER_MECHANIC:
            return "Available but occupied by reefer mechanic";
        // Reached only by a constant that has no case above.
        default:
            return "Unsupported Status";
        }
    }

}
