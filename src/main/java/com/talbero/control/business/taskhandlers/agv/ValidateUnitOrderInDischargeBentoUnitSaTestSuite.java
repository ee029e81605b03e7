package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCaseForTwins;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Tests the order of units discharged from an AGV carrying twinned containers
 */
public class ValidateUnitOrderInDischargeBentoUnitSaTestSuite extends BaseTaskHandlerTestCaseForTwins {


    /**
     * Passes the test name through to the base test case.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ValidateUnitOrderInDischargeBentoUnitSaTestSuite(String inS) {
        super(inS);
    }

    @BeforeTest
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Only this suite's logger is raised to DEBUG. Other loggers keep their levels.
        LOGGER.setLevel(Level.DEBUG);
    }

    @AfterTest
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @Override
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        // The yard and CHEs must be initialized before the data is activated in
        // createTestEntities.
        BaseTwinCntrMoveTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        data.initYardAndChes();
        return data;
    }

    /**
     * Uses two sessions. The first purges moves and history and creates the units, and ending it
     * makes that state visible to the second. The second dispatches the twinned carry work
     * instruction. Each test calls this first, so no test sees moves left by another.
     */
    void createTestEntities() {
        try {
            // Setup
            startHibernateAtYard1111();

            activateInitializedGlobalData();
            _data.purgeMovesAndHistory();
            _data.initUnits();
            endHibernate();

            startHibernateAtYard1111();
            _data.dispatchTwinnedCarryWi();
            WorkAssignment wa = _data.getCarryWaFromWi();
            // Every case runs with this move purpose on the carry work assignment.
            wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);

        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        } finally {
            // Ends the second session even when dispatch fails, so the next session can start.
            endHibernate();
        }
    }

    /**
     * 1st unit front facing, 2nd unit rear facing. Only 1st inward. Order should be unit 1, unit 2
     * @throws BizViolation problem
     */
    public void testFirstAtFrontFacingInward() throws BizViolation {
        // Each case passes two AGV positions and the unit ids in the order dischargeUnit is
        // expected to receive them.
        createTestEntities();

        // Check the orientation
        dischargeAndAssertUnitOrder( "AGV.AGV01.F.R",
                                     "AGV.AGV01.R.R",
                                     _data.getUnit1Id(),
                                     _data.getUnit2Id());
    }

    /**
     * 1st unit rear facing, 2nd unit front facing. Only 1st inward. Order should be unit 1, unit 2
     * @throws BizViolation problem
     */
    public void testFirstAtRearFacingInward() throws BizViolation {
        createTestEntities();

        dischargeAndAssertUnitOrder( "AGV.AGV01.R.F",
                                     "AGV.AGV01.F.F",
                                     _data.getUnit1Id(),
                                     _data.getUnit2Id());
    }

    /**
     * 1st unit front facing, 2nd unit rear facing. Only 2nd inward. Order should be unit 2, unit 1
     * @throws BizViolation problem
     */
    public void testSecondAtRearFacingInward() throws BizViolation {
        createTestEntities();

        dischargeAndAssertUnitOrder( "AGV.AGV01.F.F",
                                     "AGV.AGV01.R.F",
                                     _data.getUnit2Id(),
                                     _data.getUnit1Id());
    }

    /**
     * 1st unit rear facing, 2nd unit front facing. Only 2nd inward. Order should be unit 2, unit 1
     * @throws BizViolation problem
     */
    public void testSecondAtFrontFacingInward() throws BizViolation {
        createTestEntities();

        dischargeAndAssertUnitOrder("AGV.AGV01.R.R",
                "AGV.AGV01.F.R",
                _data.getUnit2Id(),
                _data.getUnit1Id());
    }

    /**
     * 1st unit rear facing, 2nd unit front facing. Both outward. Order should be unit 1, unit 2
     * @throws BizViolation problem
     */
    public void testBothFacingOutward() throws BizViolation {
        createTestEntities();

        dischargeAndAssertUnitOrder( "AGV.AGV01.R.R",
                                     "AGV.AGV01.F.F",
                                     _data.getUnit1Id(),
                                     _data.getUnit2Id());
    }

    /**
     * 1st unit front facing, 2nd unit rear facing. Both inward. Order should be unit 1, unit 2
     * @throws BizViolation problem
     */
    public void testBothFacingInward() throws BizViolation {
        createTestEntities();

        // for inward direction order will remain same as vertical positions
        dischargeAndAssertUnitOrder( "AGV.AGV01.F.R",
                                     "AGV.AGV01.R.F",
                                     _data.getUnit1Id(),
                                     _data.getUnit2Id());
    }

    /**
     * Puts the two containers at the given AGV positions and runs a twin-lift discharge. The check
     * passes only if exactly two units reach dischargeUnit, in the expected order.
     */
    private void dischargeAndAssertUnitOrder( @NotNull String inCtr1PosOnAgv,
                                              @NotNull String inCtr2PosOnAgv,
                                              @NotNull String inExpectedUnitId1,
                                              @NotNull String inExpectedUnitId2) throws BizViolation {
        dischargeContainersOnAgv(inCtr1PosOnAgv, inCtr2PosOnAgv);

        // Records the transaction info that the discharge logic passes to the mocked
        // dischargeUnit.
        Capture<LoadDischargeTransactionInfo> inDischargeData = new Capture<>();
        AgvTasks agvTasks = getMockAgvTasks(inDischargeData);

        // throwIfError rethrows failures from inside the session, so they fail the test instead of
        // being lost.
        sessionForYard1111().invokeRunnable(() -> agvTasks.dischargeUnitsOnAgv(_data.getCarryChe(), EciCraneLiftMode.TWIN)).throwIfError();

        // assert order of units
        List<LoadDischargeUnitInfo> unitIds = inDischargeData.getValue().getUnits();
        // Check the count first so that a wrong number of units fails here rather than on the
        // index below.
        assertEquals(2, unitIds.size());

        assertEquals(inExpectedUnitId1, unitIds.get(0).getEquipID());
        assertEquals(inExpectedUnitId2, unitIds.get(1).getEquipID());
    }

    @NotNull
    protected AgvTasks getMockAgvTasks(Capture<LoadDischargeTransactionInfo> inDischargeData) throws BizViolation {
        // This is a partial mock. Only dischargeUnit is replaced, so the ordering logic in the
        // rest of AgvTasks runs for real.
        AgvTasks agvTasks = EasyMock.createMockBuilder(AgvTasks.class).addMockedMethod("dischargeUnit").createMock();

        // let mock class allow call to any method except dischargeUnit
        agvTasks.dischargeUnit(EasyMock.capture(inDischargeData));
        // A second call fails as unexpected. A missing call surfaces when getValue finds nothing
        // captured.
        EasyMock.expectLastCall().once();

        // Expectations must be recorded before replay. The mock must be in replay state before the
        // discharge runs.
        EasyMock.replay(agvTasks);
        return agvTasks;
    }

    protected void dischargeContainersOnAgv(@NotNull String inOpsPosId1, @NotNull String inOpsPosId2) {
        // The QC unload to the AGV must happen before the put events are registered.
        handleQcUnloadedToAgv();

        // Simulate QcPutEvents
        sessionForYard1111().invokeRunnable(() -> {
            // Dispatch order is always 1 then 2. The cases expecting unit 2 first therefore check
            // that the container positions, not the dispatch order, decide the result.
            _data.getCarryWi1().updateWiItvDispatchOrder(1L);
            _data.getCarryWi2().updateWiItvDispatchOrder(2L);

            createQcPutEvent(inOpsPosId1, inOpsPosId2);

            // History CHEs are updated only after both put events exist.
            getControlManager().updateHistoryChesForCarry(_data.getCarryWaFromWi());
        }).throwIfError();
    }


    protected void createQcPutEvent(@NotNull String inOpsPosId1, @NotNull String inOpsPosId2) {

        EciPosition eciPos1 = getEciPositionFor(inOpsPosId1);
        EciPosition eciPos2 = getEciPositionFor(inOpsPosId2);

        // Both put events are registered against the work assignment of the first carry work
        // instruction.
        WorkAssignment fetchWa = _data.getCarryWi1().getWiCheWorkAssignment();

        // One QCPL event per unit, each carrying that unit's own position.
        getControlManager().registerEcEvent("QCPL", ArgoUtils.timeNow(),
                fetchWa, _data.getUnit1Id(), eciPos1.getLocPosition());

        getControlManager().registerEcEvent("QCPL", ArgoUtils.timeNow(),
                fetchWa, _data.getUnit2Id(), eciPos2.getLocPosition());
    }

    private static final Logger LOGGER = Logger.getLogger(ValidateUnitOrderInDischargeBentoUnitSaTestSuite.class);
}
