package com.talbero.control.eci.emulation;

/**
 * Options a test sets on its ECI emulation test helper.
 */
public enum TestingOptions {
	/**
	 * Reset the equipment control database when the test is set up.
	 */
	ENABLE_DBRESET,
	/**
	 * Enable the automation features for the test and disable them again when it is torn down.
	 */
	AUTOENABLE_AUTOMATION_FEATURES,
	/**
	 * Do not poll the equipment control system.
	 */
	DISABLE_POLLING
}
