/*
 * Runs the cancel-job scenarios inherited from the base class against an auto shuttle setup.
 * initData supplies TLS vessel discharge and load data, the yard model code is fixed, and
 * runAhtScheduler routes to the advanced ASH scheduler. Each test sets its own AHT short name
 * before it calls the inherited scenario.
 */
package com.talbero.control.integration.tls;

import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.integration.BaseAhtCancelJobSchedulerTestCase;

import org.jetbrains.annotations.NotNull;

/**
 * Auto shuttle version of the cancel job integration test.
 */
public class AutoShuttleCancelJobIntegrationSaTestSuite extends BaseAhtCancelJobSchedulerTestCase {
    private static final String YARD_MODEL_CODE = "774571";

    public AutoShuttleCancelJobIntegrationSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    protected void initData() {
        _dischargeData = TlsVesselDischargeJobTestData.getTestData();
        // The discharge data is kept both as the single field and as an entry in the list, so base
        // code can use it either way.
        _dischargeDataList.add(_dischargeData);
        _loadData = TlsVesselLoadJobTestData.getTestData();
    }

    /**
     * Cancels a delayed discharge move.
     */
    public void testCancelDelayedDischargeMove() throws Exception {
        // Each test uses a different AHT short name, so the two scenarios do not share one
        // machine.
        setAhtShortName("SH774571");
        innerTestCancelDelayedDischargeMove();
    }

    /**
     * Cancels a discharge move while it is still pending.
     */
    public void testCancelPendingMove() throws Exception {
        setAhtShortName("SH774572");
        innerTestCancelPendingMove();
    }
    // ----------------------------------------- helpers ------------------------------------------------------------

    @Override
    protected void runAhtScheduler() {
        runAdvancedAshScheduler();
    }

    // ----------------------------------------- abstract --------------------------------------------------------------

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

}
