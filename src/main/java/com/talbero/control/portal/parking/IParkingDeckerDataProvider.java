package com.talbero.control.portal.parking;

/**
 * TODO
 */
public interface IParkingDeckerDataProvider {
}
