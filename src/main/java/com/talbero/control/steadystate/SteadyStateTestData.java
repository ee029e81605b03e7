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
     * Creates the units of the test data.
     *
     * @throws BizViolation if a unit cannot be created
     */
    void initUnits() throws BizViolation;

    /**
     * Registers the callbacks that watch the events of the run.
     */
    void initEventCallBack();

    /**
     * Runs the jobs of the test data and waits for them to complete.
     *
     * @param inMaxTestCompletionTimeSecs the most seconds the run may take
     * @throws Exception if the run fails or does not complete in time
     */
    void performScenario(long inMaxTestCompletionTimeSecs) throws Exception;

    /**
     * Puts the test data back to its starting state.
     *
     * @throws BizViolation if the data cannot be reset
     */
    void resetSteadyStateTestData() throws BizViolation;
}
