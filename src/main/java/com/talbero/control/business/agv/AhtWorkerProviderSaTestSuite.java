/*
 * Tests that initWorkers leaves out AGVs in an active CheSwap only when the swap setting enables
 * that check. Each test creates two AGV Ches and confirms both load as workers. It then creates
 * their work assignments, an ASC, a unit with a planned yard move, and a CheSwap linking both
 * AGVs. Finally it counts the workers a fresh provider loads. Data work runs inside session
 * callables, while the providers are built outside them.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AhtWorkerProviderSaTestSuite extends BaseControlTestCase {

    private static final Logger LOGGER = Logger.getLogger(AhtWorkerProviderSaTestSuite.class);

    public AhtWorkerProviderSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /* (non-Javadoc)
     * @see com.talbero.control.BaseControlTestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        changeModelForYard1111("swapatasc");

        super.setUp();

        // Raises logging for this suite, CheSwap and dispatch so that skip and swap messages
        // appear in test output.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(CheSwap.class).setLevel(Level.DEBUG);
        LogUtils.setLogLevel("system.dispatch", Level.TRACE);

        PurgeGroup.purgeAll();
    }

    public void testSkipAgvWithActiveCheSwap() {
        sessionForYard1111().invokeCallable(() -> {
            // The expected count of 0 later depends on this setting making the load-swap check
            // active in initWorkers.
            setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "CANCEL_CURRENT_AHT_WA");

            ControlTestUtils.initAgvChe("AGV01");
            ControlTestUtils.initAgvChe("AGV02");

            return null;
        });

        // Built without provideAgvWorkers, so the pool key is never set and listChes receives
        // null.
        AhtWorkerProvider workerProvider = new AhtWorkerProvider();
        IAhtSchedulerConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        workerProvider.setConfigProvider(configProvider);

        ((Long)sessionForYard1111().invokeCallable(() -> {
            workerProvider.initWorkers();

            int numberOfWorkersBeforeSwap = workerProvider.getRegisteredWorkers().size();
            // Both Ches register because no swap exists yet.
            assertEquals("incorrect number of agvs", 2, numberOfWorkersBeforeSwap);

            // find the 2 agvs, create an asc and work assignments for the agvs
            Che agv1 = Che.findCheByShortName("AGV01", getYrd1111());
            Che agv2 = Che.findCheByShortName("AGV02", getYrd1111());

            Che asc1 = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "AS01W");

            WorkAssignment agv1OldWa = WorkAssignment.create(agv1);
            WorkAssignment agv2OldWa = WorkAssignment.create(agv2);

            // create a bare bone wi to be part of active che swap
            String unitId = "TSTU0000010";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, "4200", getYrd1111().getLocId());
            WorkInstruction wi = ControlTestUtils.planUnitYardMoveRegardlessOfSlot(uyv, "SomeYardLoc");

            // create an active che swap between agv1 and agv2
            CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
            return swap.getPrimaryKey();
        }).getResult()).longValue();


        // A new provider is needed because the first one's map already holds both workers and
        // would not reflect the skip.
        AhtWorkerProvider workerProviderNew = new AhtWorkerProvider();
        workerProviderNew.setConfigProvider(configProvider);

        int numberOfAgvsFound = (Integer)sessionForYard1111().invokeCallable(() -> {
            workerProviderNew.initWorkers();
            return workerProviderNew.getRegisteredWorkers().size();
        }).getResult();

        // verify if active che swap is working
        assertEquals("incorrect number of agvs", 0, numberOfAgvsFound);

        // reset the setting
        sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "DO_NOT_ALLOW"));
    }

    /**
     * Does not set the swap setting, and expects the swap check to be off so that Ches in an
     * active swap still register.
     */
    public void testAgvWithActiveCheSwapNotSkippedWhenCheSwapDisabled() {
        sessionForYard1111().invokeCallable(() -> {
            ControlTestUtils.initAgvChe("AGV01");
            ControlTestUtils.initAgvChe("AGV02");

            return null;
        });

        AhtWorkerProvider workerProvider = new AhtWorkerProvider();
        IAhtSchedulerConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        workerProvider.setConfigProvider(configProvider);

        ((Long)sessionForYard1111().invokeCallable(() -> {
            workerProvider.initWorkers();

            int numberOfWorkersBeforeSwap = workerProvider.getRegisteredWorkers().size();
            assertEquals("incorrect number of agvs", 2, numberOfWorkersBeforeSwap);

            // find the 2 agvs, create an asc and work assignments for the agvs
            Che agv1 = Che.findCheByShortName("AGV01", getYrd1111());
            Che agv2 = Che.findCheByShortName("AGV02", getYrd1111());

            Che asc1 = ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "AS01W");

            WorkAssignment agv1OldWa = WorkAssignment.create(agv1);
            WorkAssignment agv2OldWa = WorkAssignment.create(agv2);

            // create a bare bone wi to be part of active che swap
            String unitId = "TSTU0000010";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, "4200", getYrd1111().getLocId());
            WorkInstruction wi = ControlTestUtils.planUnitYardMoveRegardlessOfSlot(uyv, "SomeYardLoc");

            // create an active che swap between agv1 and agv2
            CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
            return swap.getPrimaryKey();
        }).getResult()).longValue();


        // A fresh provider again starts from empty maps, so the count reflects only this
        // initWorkers call.
        AhtWorkerProvider workerProviderNew = new AhtWorkerProvider();
        workerProviderNew.setConfigProvider(configProvider);

        int numberOfAgvsFound = (Integer)sessionForYard1111().invokeCallable(() -> {
            workerProviderNew.initWorkers();
            return workerProviderNew.getRegisteredWorkers().size();
        }).getResult();

        // verify if we ignore active che swap
        assertEquals("incorrect number of agvs", 2, numberOfAgvsFound);
    }
}
