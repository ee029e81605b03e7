/*
 * Test case that only forwards its name to the no-database scheduler base case.
 */
package com.talbero.control.portal.optimization.rgc;

import org.jetbrains.annotations.NotNull;

public class RgcSchedulerMultiCycleSaTestCase extends BasicRgcSchedulerNoDbSaTestCase {

	public RgcSchedulerMultiCycleSaTestCase(@NotNull String inTestName) {
		super(inTestName);
	}
}
