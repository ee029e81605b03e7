package com.talbero.control.portal.parking;

/**
 * TODO
 */
public interface IParkingDeckerConfigurationProvider {
}
