/*
 * Runs the scheduler for four delay scenarios, an AGV arriving late to BP and congestion on the
 * platform portal, each for dual-trolley load and discharge. Each test then runs the single named
 * assert for its scenario.
 */
package com.talbero.control.portal.optimization.qc.level2;

import org.apache.log4j.Logger;

public class QcCheSchedulerDelaysTestSuite extends BaseQcSchedulerDelaysTestCase {

    public QcCheSchedulerDelaysTestSuite(String inStr) throws Exception {
        super(inStr);
    }

    public void testAgvArrivesLateToBpDualTrolleyLoad() throws Exception {
        runQcScheduler().getInputModel();
        // Both late-AGV tests pass the same key, which is matched as an exact string against the
        // parent's registered assert names.
        runAsserts(new String[]{"assertIdleQcOnMatchingAgvArrival"});
    }


    public void testAgvArrivesLateToBpDualTrolleyDischarge() throws Exception {
        runQcScheduler().getInputModel();
        runAsserts(new String[]{"assertIdleQcOnMatchingAgvArrival"});
    }


    public void testCongestionOnPlatformPortalDelaysDualTrolleyLoad() throws Exception {
        runQcScheduler().getInputModel();
        // Both congestion tests share the portal key, so load and discharge are held to the same
        // check.
        runAsserts(new String[]{"assertIdleQcOnPortalMatchingOccupiedCtrSlotClearance"});
    }


    public void testCongestionOnPlatformPortalDelaysDualTrolleyDischarge() throws Exception {
        runQcScheduler().getInputModel();
        runAsserts(new String[]{"assertIdleQcOnPortalMatchingOccupiedCtrSlotClearance"});
    }


    static final private Logger LOGGER = Logger.getLogger(QcCheSchedulerDelaysTestSuite.class);

}
