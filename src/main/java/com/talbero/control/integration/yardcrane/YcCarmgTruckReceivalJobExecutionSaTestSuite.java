/*
 * Drives one truck-receival job end to end against yard model code "62958_001", reusing the
 * receival flow inherited from its parent. Test data is rebuilt for a container at truck position
 * 5, and the suite registers itself as the Mule test component's event callback. It then runs the
 * scheduler over the ASC blocks, runs the CHE dispatcher and executes the transfer from the truck.
 * The callback is removed and the component deactivated in a finally block, so a failing transfer
 * does not leave the component active.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.yc.YcTranstainerReceivalWithTvAndTranTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Tests execution of Auto Job flow between control components for a truck receival.
 */
public class YcCarmgTruckReceivalJobExecutionSaTestSuite extends YcTruckReceivalJobExecutionSaTestSuite {

    public YcCarmgTruckReceivalJobExecutionSaTestSuite(String inS) {
        super(inS);
    }

    public void setUp() throws Exception {
        super.setUp();
        ControlTestUtils.restartJmsPollingThreads();
    }

    public void testTruckReceival() throws BizViolation {
        failIfNoYcEci();
        resetTestData();

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);

        // The scheduler runs before the dispatcher so the dispatcher sees whatever the scheduling
        // pass produced; both are bounded by MAX_TESTCOMPLETION_TIME_SECS.
        runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
        runCheDispatcher();
        try {
            executeTransferFromTruck();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    @Override
    protected boolean allowUseOfOtimizationExtensions() {
        return false;
    }

    @Override
    protected void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        // The container sits at truck position 5, with its centre 1235 mm from the back of the
        // chassis.
        _data = YcTranstainerReceivalWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
            @Override
            public int getPositionOnTruck() {
                return 5;
            }

            @Override
            public long getCtrCenterToChassisBackMm() {
                return 1235;
            }

        });
        _data.reset();
        resetCheckList();
        endHibernate();
        // The truck arrival runs after endHibernate, outside the session used for the reset.
        _data.arriveTruckAtTp();


    }

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    private static final String YARD_MODEL_CODE = "62958_001";


    private static final Logger LOGGER = Logger.getLogger(YcCarmgTruckReceivalJobExecutionSaTestSuite.class);
}
