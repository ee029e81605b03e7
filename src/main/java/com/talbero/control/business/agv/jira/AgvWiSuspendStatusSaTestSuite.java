package com.talbero.control.business.agv.jira;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvWiSuspendStatusSaTestSuite extends BaseAgvSchedulerValidationTestCase {
    /**
     * Constructs an AgvWiSuspendStatusSaTestSuite test case with the provided name.
     *
     * @param inS the name of the test case.
     */
    public AgvWiSuspendStatusSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void tearDown() throws Exception {
        // The unit is purged in a separate session, opened after the base tear-down has finished.
        super.tearDown();
        startHibernateAtYard1111();
        // Purge the test unit TEST0000001.
        ControlTestUtils.purgeUnit("TEST0000001");
        endHibernate();
    }

    /**
     * This tests that the AGV scheduler does not schedule Work Instructions that have been either
     * SUSPENDED or BYPASSED. There is a list of test jobs which are loaded through input XML file. To test AGV scheduling,
     * the state of the jobs from the list is set alternately to BYPASS and SUSPEND. Whether a WI is suspended or bypassed,
     * it should not be scheduled.
     */
    public void testReportDispatchedJobsWithOnlineRepair() throws BizViolation {
        // Reset the test data.
        resetTestData();
        // Update Work Instruction suspend status enum to SUSPEND and bypass.
        updateWiSuspendStatusEnumToSuspendOrBypass();

        // Expect to find zero dispatched jobs to the given AGV pool.
        startHibernateAtYard1111();
        // Every test job is either BYPASS or SUSPEND, so any dispatched job at all fails the test.
        runAgvScheduler();
        checkDispatchedJobsListEmpty();
        endHibernate();
    }

    /**
     * Sets the work instruction state to "BYPASS" for half of test data list and "SUSPEND" to remaining half
     * of the list
     */
    private void updateWiSuspendStatusEnumToSuspendOrBypass() {
        startHibernateAtYard1111();
        int oddEven = 0;
        for (BasicInterBlockJobTestData data : _dataList) {
            WorkInstruction wi = data.getCarryWi();

            // Even positions get BYPASS and odd ones SUSPEND, so three jobs become BYPASS,
            // SUSPEND, BYPASS. A single job would test BYPASS only.
            if ((oddEven & 0x01) == 0) {
                wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
            } else {
                wi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
            }
            oddEven++;
            // Each changed instruction is passed to saveOrUpdate before the session is ended.
            _hibernateApi.saveOrUpdate(wi);
        }
        endHibernate();
    }

    //----------------------------------------------------------------------------------
    //Logger
    //----------------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(AgvWiSuspendStatusSaTestSuite.class);
}
