package com.talbero.control.eci.emulation;

/**
 * Marks the bean of an emulation ESB context that holds the active ECI emulation test helper.
 */
public interface IEciEmulationTestHelperContainer {
}
