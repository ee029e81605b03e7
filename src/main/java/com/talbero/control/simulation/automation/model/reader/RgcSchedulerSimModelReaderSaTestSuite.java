/*
 * Test suite for the RGC scheduler model reader whose single test asserts a constant true, so it
 * builds and reads no model.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.framework.test.BaseTestCase;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

public class RgcSchedulerSimModelReaderSaTestSuite extends  BaseTestCase{
    /**
     * Constructor
     *
     * @param inS test name
     */
    public RgcSchedulerSimModelReaderSaTestSuite(final String inS) {
        // Passes the test name to BaseTestCase.
        super(inS);
    }

  public void testReadModel() throws AssertionCollectorException {
    assertTrue(true);
  }

}
