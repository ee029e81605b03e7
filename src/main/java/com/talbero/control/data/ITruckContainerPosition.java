package com.talbero.control.data;

/**
 * Where a container stands on a truck.
 */
public interface ITruckContainerPosition {

    /**
     * @return the position of the container on the truck
     */
    int getPositionOnTruck();

    /**
     * @return the distance in millimetres from the container's centre to the back of the chassis
     */
    long getCtrCenterToChassisBackMm();
}
