/*
 * Names parking types; PARKING_AT_ASC reuses the instruction key for parking at the waterside ASC
 * area.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * The interface Agv parking type.
 */
public interface IAgvParkingType extends IIndexableObject {

    String PARKING_AT_ASC = IAgvInstructionType.PARKING_AT_WATERSIDE_ASC;

}
