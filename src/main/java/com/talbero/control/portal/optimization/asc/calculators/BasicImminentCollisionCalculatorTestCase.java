/*
 * A JUnit 3 test case for the imminent-collision calculator; TestCase runs setUp before each test
 * method, and setUp sets this class's log4j logger to INFO.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BasicImminentCollisionCalculatorTestCase
        extends TestCase {

    @Override
    protected void setUp() throws Exception {
        // Runs the inherited TestCase setup before changing the log level.
        super.setUp();
        LOGGER.setLevel(Level.INFO);
    }

    public void testBasicImminentCollisionCalculator() throws Exception {

        fail("there is not comprehensive test for this calculator (the old tests which checked agains the Excel spreadsheet were incomplete because the spreadsheet did not find all of the collisions and the calculations used different approach)");
    }

    /**
     * Static, so setUp changes one logger shared by every test in the class.
     */
    private static final Logger LOGGER = Logger.getLogger(BasicImminentCollisionCalculatorTestCase.class);
}
