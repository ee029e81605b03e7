package com.talbero.control.data;

/**
 * ITruckContainerPosition.
 */
public interface ITruckContainerPosition {

}
