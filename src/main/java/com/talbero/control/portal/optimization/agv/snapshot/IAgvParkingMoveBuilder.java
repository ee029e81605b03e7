package com.talbero.control.portal.optimization.agv.snapshot;

/**
 * IAgvParkingMoveBuilder.
 */
public interface IAgvParkingMoveBuilder {
}
