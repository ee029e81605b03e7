/*
 * Draws from a fixed-seed Random, so the draw sequence repeats across runs; with sigma at 0.0
 * every call returns 0.0.
 */
package com.talbero.control.simulation.automation.service;

import java.util.Random;

public class RandomDeviationServiceAgent {
	
	public static double getDeviation() {
		// The 1E-10 floor keeps the logarithm finite when a draw is 0, capping -log near 23.
		return Math.sqrt(-2.0 * sigma * Math.log(Math.max(RNG.nextDouble(), perfactFactor)));
	}

	private static final Random RNG = new Random(181783497276652981L);
	private static final double sigma = 0.0;
	private static final double perfactFactor = 1E-10;

}
