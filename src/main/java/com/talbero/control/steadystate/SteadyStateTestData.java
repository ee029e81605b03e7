package com.talbero.control.steadystate;

import com.talbero.framework.util.BizViolation;

/**
 * Test data of a steady-state run of jobs, which can be put back to its starting state between runs.
 */
public interface SteadyStateTestData {

    /**
     * Sets the door direction of the ASC blocks and transfer zones of the test data.
     */
    void setDoorDirectionForAscBlockAndTz();

    /**
     * Puts the test data back to its starting state.
     *
     * @throws BizViolation if the data cannot be reset
     */
    void resetSteadyStateTestData() throws BizViolation;
}
