/*
 * Reruns the ASH push rate suite with push rate time enabled, making it a push rate offset suite.
 * setUp replaces the parent's model with a different one, and tearDown switches push rate time off
 * again. Five inherited tests are overridden with empty bodies. The twin-load test is
 * reimplemented: it builds two work queues of twinned load moves, with the second move of the
 * first queue bypassed. It then applies a push rate of 2 through the offset preparation and
 * expects exactly two registered moves.
 */
package com.talbero.control.portal.optimization.ash.advanced;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * SA test cases for ASH Advanced Push Rate Offset functionality
 *
 */
public class AshPushRateOffsetSaTestSuite extends AshPushRateSaTestSuite {

    public AshPushRateOffsetSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // super.setUp() has already loaded the parent suite's model, so this call replaces it with
        // the model used for offset testing.
        changeModelForYard1111("1384632");
        ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), true);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Reset after super.tearDown(), so push rate time does not stay enabled for suites that
        // run later.
        ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), false);
    }

    @Override
    protected AhtSchedulerTypeEnum getSchedulerType() {
        return AhtSchedulerTypeEnum.ASH_ADVANCED;
    }

    @Override
    protected String getProblemSolutionDesc() {
        return "Advanced ASH";
    }

    @Override
    protected IAhtProblemSnapshot initSnapshotFromSchedulerModelConfiguration() throws BizViolation{
        return AgvModelHelper.readAgvModelConfiguration("AshModelAdvancedConfigurationReader");
    }

    /**
     * Only delegates to the parent. The parent relabels AGVs as ASH and sets up racks on the
     * transfer zone bins named by _dschList and _loadList.
     */
    @Override
    protected void completeDataSetup() {
        super.completeDataSetup();
    }

    /**
     * This test and the four after it are overridden with empty bodies, so they pass in this suite
     * without checking anything.
     */
    @Override
    public void testPushRateToggle() {
        // Do nothing for this test.
    }

    @Override
    public void testZeroPushRateDischargesYieldNoMoves() {
        // Do nothing for this test.
    }

    @Override
    public void testMovesNotInPlannedStateNotIncludedInUpdate() throws Exception {
        // Do nothing for this test.
    }

    @Override
    public void testEmtWhenFirstFewWiAreBypassed() throws BizViolation {
        // Do nothing for this test.
    }

    @Override
    public void testAgvMoveEmtUpdateForDispatchedMoves() throws BizViolation {
        // Do nothing for this test.
    }

    @Override
    public void testTwinLoadsFromDiffWqNotIncludedMovesAfterLimit() throws Exception {

        // The moves for this test are drawn from the AHT pool named AHTMAXPM.
        ControlTestUtils.setAhtPoolName("AHTMAXPM");

        // Loads move data from a test file. The code below reads indices 0 to 3 of the load list,
        // so the file must yield at least four load moves.
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMovesTwoWqsSameQC01.xml", null, null,
                                                                                           null, null, null, null, null);
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();
        _allTwinMoveList = testdataProvider.getAllTwinMoveList();

        Set<IAhtMove> agvMovesList = new HashSet<>();

        final long pushRate = 2;

        // This must follow the assignment of _loadList above, because the parent's
        // completeDataSetup iterates _loadList to find transfer zone blocks.
        completeDataSetup();

        sessionForYard1111().invokeRunnable(((Runnable)() -> {
            assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
            // Max PM is set to 10 so it does not limit a case that expects only two moves.
            setMaxPmForAllTesting(10L);

            getDbHelper();
            setPushRateForAllTesting(pushRate);

            WorkInstruction wi0 = _loadList.get(0).getCarryWi();
            WorkInstruction wi1 = _loadList.get(1).getCarryWi();
            // The first work queue gets order 1.0. wi1 joins it and is twinned with wi0, then
            // bypassed, so only one move of this pair remains active.
            wi0.getWiWorkQueue().updateWqOrder(1.0);
            wi1.updateWiWorkQueue(wi0.getWiWorkQueue());
            ControlTestUtils.twinUpPlans(wi0, wi1);
            wi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

            WorkInstruction wi2 = _loadList.get(2).getCarryWi();
            WorkInstruction wi3 = _loadList.get(3).getCarryWi();
            // The second work queue gets order 2.0 and holds the twinned pair wi2/wi3. Neither of
            // these is bypassed.
            wi2.getWiWorkQueue().updateWqOrder(2.0);
            wi3.updateWiWorkQueue(wi2.getWiWorkQueue());

            ControlTestUtils.twinUpPlans(wi2, wi3);
        })).throwIfError();

        // Prepares all moves for offset testing with the same push rate of 2 used above, passing
        // null as the third argument.
        prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);

        sessionForYard1111().invokeRunnable((Runnable)(() -> {

            Collection<IAhtMove> registeredMoves = null;
            // A BizViolation from collecting the registered moves becomes a test failure that
            // carries its message, so the assertions below only run on success.
            final IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
            try {
                registeredMoves = getRegisteredMoves(true, configProvider);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            }

            assertNotNull(registeredMoves);
            // With a push rate of 2, exactly two of the prepared moves are expected to be
            // registered.
            assertEquals("There should be 2 moves registered", 2, registeredMoves.size());
        })).throwIfError();

    }
}
