/*
 * Runs the inherited truck-delivery test on a CARMG yard model without optimization extensions.
 * resetTestData builds delivery data for truck position 4, with 1234 mm from container centre to
 * chassis back. It resets the data and checklist in a Hibernate session and arrives the truck at
 * its transfer point after that session ends. testTruckDelivery sets this test as event callback,
 * runs the CARMG scheduler for the ASC blocks, then the CHE dispatcher, and finally executes the
 * transfer to the truck.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.yc.YcTranstainerDeliveryWithTvAndTranTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YcCarmgTruckDeliveryJobExecutionSaTestSuite extends YcTruckDeliveryJobExecutionSaTestSuite {

    public YcCarmgTruckDeliveryJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        _data = YcTranstainerDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
            @Override
            public int getPositionOnTruck() {
                return 4;
            }

            @Override
            public long getCtrCenterToChassisBackMm() {
                return 1234;
            }
        });
        _data.reset();
        resetCheckList();
        endHibernate();
        // Runs after endHibernate, outside the session used to build and reset the data.
        _data.arriveTruckAtTp();
    }

    @Override
    protected boolean allowUseOfOtimizationExtensions() {
        return false;
    }

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    private static final String YARD_MODEL_CODE = "62958_002";

    private static final Logger LOGGER = Logger.getLogger(YcCarmgTruckDeliveryJobExecutionSaTestSuite.class);

	@Override
	public void testTruckDelivery() throws BizViolation {
		failIfNoYcEci();
		resetTestData();
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// The callback is registered before scheduling and dispatching, so events they raise reach
		// the checklist; only the transfer itself is covered by the finally cleanup.
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);
		// CARMG scheduling runs with MAX_TESTCOMPLETION_TIME_SECS before the CHE dispatcher, so the dispatcher
		// sees the scheduled jobs.
		runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
		runCheDispatcher();
		try {
			executeTransferToTruck();
		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}


}
