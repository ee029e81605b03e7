package com.talbero.control.eci.emulation;

/**
 * An emulated response that can be held back and released again.
 */
public interface IStallable {

	/**
	 * Holds the response back.
	 */
	void stall();

	/**
	 * Releases the response.
	 */
	void unstall();
}
