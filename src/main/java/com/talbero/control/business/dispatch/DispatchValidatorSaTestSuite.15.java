package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.CheFact;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import java.util.Arrays;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for the unladen and laden dispatch validators against yard 1111 test data. They cover temp
 * blocked transfer points, door directions, containers that would float or are over stowed in a
 * transfer zone, a missing AHT dispatch, and CHE weight limits.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

    private Che _agv3;
    private TlsInterblockJobTestData _tlsInterblockJobTestData;

    /*
        1. Marks the stack at the carry WI's destination as temp blocked and validates the unladen dispatch.
        The unladen dispatch is expected to pass without a violation.

     */
    public void testDispatchValidationForUnladenAshDispatchedToTempBlockedTP() throws BizViolation {
        // Each step runs in its own session through invokeRunnable. throwIfError turns a failure
        // inside the runnable into a test failure.
        sessionForYard1111().invokeRunnable(() -> {
            _tlsInterblockJobTestData = TlsInterblockJobTestData.getTestData();
            _tlsInterblockJobTestData.reset();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            Yard yard = ContextHelper.getThreadYard();
            assertNotNull(yard);
            LocPosition toPosition = _tlsInterblockJobTestData.getCarryWi().getWiToPosition();
            assertNotNull(toPosition);
            // The destination bin is blocked before any dispatch. The unladen validator must still
            // allow the CHE to set off toward it.
            StackStatusUtils.markStackTempBlocked(yard, toPosition.getPosBin(), "");
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            BizViolation bv = _unladenDispatchValidator.validateDispatch(_tlsInterblockJobTestData.getCarryChe(), _tlsInterblockJobTestData.getCarryWi());
            assertNull(bv);
        }).throwIfError();
    }

    /*
        2. Marks the stack at the carry WI's origin as temp blocked after the container is loaded and validates the laden dispatch.
        So, drop off operation should not fail for a blocked location.

     */
    public void testDispatchValidationForLadenAshDispatchedFromTempBlockedTP() throws BizViolation {
        sessionForYard1111().invokeRunnable(() -> {
            _tlsInterblockJobTestData = TlsInterblockJobTestData.getTestData();
            _tlsInterblockJobTestData.reset();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            // start the carry CHE at the origin transfer zone position
            String originTzName = _tlsInterblockJobTestData.getOriginTzPosition();
            // The carry CHE is placed at the origin transfer zone so the dispatch and load steps
            // start from there.
            LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), originTzName, null, EquipBasicLengthEnum.BASIC20, false);
            _tlsInterblockJobTestData.getCarryChe().setCheLastKnownLocPos(originPos);
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            _tlsInterblockJobTestData.dispatchCarryWi();
            _tlsInterblockJobTestData.arriveAgvAtAscToLoad();
            _tlsInterblockJobTestData.completeAscLoadContainerOnAgv();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            Yard yard = ContextHelper.getThreadYard();
            assertNotNull(yard);
            LocPosition fromPosition = _tlsInterblockJobTestData.getCarryWi().getWiFromPosition();
            assertNotNull(fromPosition);
            // The origin is blocked only after the container is on the AGV. That way the load
            // itself is unaffected, and only the laden dispatch away from a blocked bin is
            // checked.
            StackStatusUtils.markStackTempBlocked(yard, fromPosition.getPosBin(), "");

        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            BizViolation bv = _ladenDispatchValidator.validateDispatch(_tlsInterblockJobTestData.getCarryChe(), _tlsInterblockJobTestData.getCarryWi());
            // Only the message text is checked. Any violation is accepted as long as it is not
            // about a blocked destination.
            assertFalse(bv.getMessage().contains("destination location"));
            assertFalse(bv.getMessage().contains("blocked"));
        }).throwIfError();
    }

    public void testAshDispatchForInvalidDoorDirections() throws BizViolation {
        changeModelForYard1111("774561");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        // start testing by changing planned door direction to unknown and current one to forward ...
        // These dispatches are not valid
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.UNKNOWN);
        // Flushed so the validator reads the updated door directions rather than the earlier ones.
        _hibernateApi.flush();
        // A single predispatch is done. The same work assignment is reused for every door
        // direction combination below.
        WorkAssignment unladenWa = predispatchCarryWis(Arrays.asList(new WorkInstruction[]{interBlockJobTestData.getCarryWi()}), interBlockJobTestData.getCarryChe());
        assertNotNull(unladenWa);

        BizViolation violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid planned door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_PLANNED_DOOR_DIR_INVALID));

        // A planned direction of ANY is rejected just like UNKNOWN.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.ANY);
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid planned door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_PLANNED_DOOR_DIR_INVALID));

        // With the arguments swapped, the current direction is now invalid, so the expected key
        // changes to the current-door error.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid current door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_CUR_DOOR_DIR_INVALID));

        // A current direction of ANY is rejected just like UNKNOWN.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.ANY, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertTrue("No dispatch validation error reported while dispatching a move with invalid current door direction",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_CUR_DOOR_DIR_INVALID));

        // Only when both directions are concrete and equal does the dispatch pass.
        interBlockJobTestData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        violation = runUnladenDispatchValidator((Long) interBlockJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) interBlockJobTestData.getCarryWiGkey());
        assertNoViolation(violation);
        endHibernate();
    }

    public void testNoDvFailForInvalidDoorForCtrOnVessel() throws BizViolation {
        changeModelForYard1111("813711");
        TlsVesselDischargeJobTestData dischargeJobTestData = TlsVesselDischargeJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        dischargeJobTestData.reset();

        // A -> An ASH should not realize a DV error for container that it is not carrying as its planned location is VESSEl
        // B -> Since UNKNOWN is not being validated for curr location, as it will be same as the true location for planned vessel moves
        // So this validation will just run with out any DV error
        dischargeJobTestData.updateDoorDirections(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.FWD);
        _hibernateApi.flush();
        WorkAssignment unladenWa = predispatchCarryWis(Arrays.asList(new WorkInstruction[]{dischargeJobTestData.getCarryWi()}), dischargeJobTestData.getCarryChe());
        assertNotNull(unladenWa);

        BizViolation violation = runUnladenDispatchValidator((Long) dischargeJobTestData.getCarryCheGkey(),
                unladenWa.getWorkassignmentGkey(),
                (Long) dischargeJobTestData.getCarryWiGkey());
        assertNoViolation(violation);
        endHibernate();
    }

    /**
     * Setup: a transfer plan puts the container on tier B of W09A01 with nothing planned below it.
     * An outbound dispatch of the fetch CHE must therefore report that the container would float
     * in the transfer zone.
     */
    public void testAscOutboundDispatchForFloatingCtr() throws BizViolation {
        changeModelForYard1111("807751");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        // creating inblock plan to create a floater (SETUP)
        LocPosition tier2Pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W09A01.B", null, EquipBasicLengthEnum.BASIC40, true);

        WorkInstruction transferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(interBlockJobTestData.getCarryWi(),
                transferQueue,
                tier2Pos,
                true);
        assertNotNull("Null transfer WI", transferWi);


        BizViolation violation = _unladenDispatchValidator.validateDispatch(interBlockJobTestData.getFetchChe(), transferWi);
        assertTrue("Asc should not be dispatched for an outbound move as the container would float in TZ",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_CONTAINER_FLOATS_IN_TZ));
        endHibernate();
    }

    public void testRtgOutboundDispatchForFloatingCtr() throws BizViolation {
        initiateTestRtgOutboundDispatchForFloatingCtr(CheKindEnum.RTG);
    }

    public void testRmgOutboundDispatchForFloatingCtr() throws BizViolation {
        initiateTestRtgOutboundDispatchForFloatingCtr(CheKindEnum.RMG);
    }

    /**
     * The fetch CHE is switched to the given kind and marked automated. RTG and RMG are expected
     * to raise the same ASC floating-container key as an ASC.
     */
    private void initiateTestRtgOutboundDispatchForFloatingCtr(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
        changeModelForYard1111("807751");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        // creating inblock plan to create a floater (SETUP)
        LocPosition tier2Pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W09A01.B", null, EquipBasicLengthEnum.BASIC40, true);


        WorkInstruction transferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(interBlockJobTestData.getCarryWi(),
                transferQueue,
                tier2Pos,
                true);
        assertNotNull("Null transfer WI", transferWi);

        Che yardCrane = interBlockJobTestData.getFetchChe();
        yardCrane.updateCheKindEnum(inCheKindEnum);
        yardCrane.setCheIsAutomated(true);

        BizViolation violation = _unladenDispatchValidator.validateDispatch(yardCrane, transferWi);
        assertTrue("RTG should not be dispatched for an outbound move as the container would float in TZ",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_CONTAINER_FLOATS_IN_TZ));
        endHibernate();
    }


    /**
     * The unit on tier B is created first so that it sits on top of the tier A unit. The move is
     * then planned for the lower unit, which is therefore over stowed.
     */
    public void testAshDispatchForOverStowedCtr() throws BizViolation {
        changeModelForYard1111("807752");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        // creating inblock plan to create an over stow in TZ (SETUP)
        ControlTestUtils.createUnitInYard("KRKW8077524","4200","W09A01.B");
        UnitYardVisit moveUfv = ControlTestUtils.createUnitInYard("KRKW8077534","4200","W09A01.A");

        // Plan the move of the lower unit to the TZ position
        WorkInstruction workInstruction = ControlTestUtils.planUnitYardMove(UnitYardVisit.hydrate(moveUfv.getUyvGkey()),
                interBlockJobTestData.getDestinationTzPosition());
        assertNotNull("Null WI", workInstruction);

        BizViolation violation = _unladenDispatchValidator.validateDispatch(interBlockJobTestData.getCarryChe(), workInstruction);
        assertTrue("ASH should not be dispatched for outbound move as there is an another container over stowed on it",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASH_CONTAINER_OVER_STOWED_IN_TZ));
        endHibernate();
    }

    /**
     * Same over stow setup in W10A01. Here the lower unit is planned inbound through the transfer
     * queue at the put CHE's point of work, so the put CHE must be refused.
     */
    public void testAscInboundDispatchForOverStowedCtr() throws BizViolation {
        changeModelForYard1111("807752");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // Need to reset test data after starting the transaction
        interBlockJobTestData.reset();

        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        // creating inblock plan to create an over stow in TZ (SETUP)
        ControlTestUtils.createUnitInYard("KRKW8077524","4200","W10A01.B");
        UnitYardVisit moveUfv = ControlTestUtils.createUnitInYard("KRKW8077534","4200","W10A01.A");
        WorkInstruction transferWi = ControlTestUtils.planUnitYardMove(UnitYardVisit.hydrate(moveUfv.getUyvGkey()),
                interBlockJobTestData.getDestination(), transferQueue,
                interBlockJobTestData.getPutChe().getChePointOfWork());
        assertNotNull("Null transfer WI", transferWi);

        BizViolation violation = _unladenDispatchValidator.validateDispatch(interBlockJobTestData.getPutChe(), transferWi);
        assertTrue("Asc should not be dispatched for an inbound move as there is an another container over stowed on it",
                assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_INBOUND_CONTAINER_OVER_STOWED_IN_TZ));
        endHibernate();
    }

    public void testRtgInboundDispatchForOverStowedCtr() throws BizViolation {
        initiateTestInboundDispatchForOverStowedCtr(CheKindEnum.RTG);
    }

    public void testRmgInboundDispatchForOverStowedCtr() throws BizViolation {
        initiateTestInboundDispatchForOverStowedCtr(CheKindEnum.RMG);
    }

    /**
     * The put CHE is switched to the given kind and marked automated. The expected key is still
     * the ASC inbound over stow key.
     */
    private void initiateTestInboundDispatchForOverStowedCtr(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {
        changeModelForYard1111("807752");
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        startHibernateAtYard1111();

        // The finally block ends the session even when an assertion fails.
        try {
            // Need to reset test data after starting the transaction
            interBlockJobTestData.reset();

            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
            // creating inblock plan to create an over stow in TZ (SETUP)
            ControlTestUtils.createUnitInYard("KRKW8077524", "4200", "W10A01.B");
            UnitYardVisit moveUfv = ControlTestUtils.createUnitInYard("KRKW8077534", "4200", "W10A01.A");
            WorkInstruction transferWi = ControlTestUtils.planUnitYardMove(UnitYardVisit.hydrate(moveUfv.getUyvGkey()),
                    interBlockJobTestData.getDestination(), transferQueue,
                    interBlockJobTestData.getPutChe().getChePointOfWork());
            assertNotNull("Null transfer WI", transferWi);

            Che yardCrane = interBlockJobTestData.getPutChe();
            yardCrane.updateCheKindEnum(inCheKindEnum);
            yardCrane.setCheIsAutomated(true);

            BizViolation violation = _unladenDispatchValidator.validateDispatch(yardCrane, transferWi);
            assertTrue("RTG / RMG should not be dispatched for an inbound move as there is an another container over stowed on it",
                       assertSpecificError(violation, ControlPropertyKeys.DISPATCH_VALIDATE_ASC_INBOUND_CONTAINER_OVER_STOWED_IN_TZ));
        } finally {
            endHibernate();
        }
    }

    public void testDvFailureErrorWhenTransferInDispatchedEarlier() throws BizViolation {
        AscTestUtils.setLogsMoreVerbose();
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        startHibernateAtYard1111();

        testData.reset();
        StackBlock ascBlock = StackBlock.findStackBlock(testData.getDestinationAscBlockName());
        assertNotNull(ascBlock);

        // The session is ended and restarted right after the reset, so the dispatch steps below
        // run in a fresh session.
        endHibernate();
        startHibernateAtYard1111();

        testData.dispatchCarryWi();
        testData.processAgvTravelToQcToLoad();

        WorkAssignment fetchWa = testData.initiateQcMove();
        testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
        testData.completeAgvLoadedAtQc();

        // attempting a laden ITV dispatch
        WorkAssignment ladenWa = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
        assertNotNull(ladenWa);
        // The live positionable cache is rebuilt before the session ends, so the ASC scheduler run
        // below sees the AGV's current position.
        YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
        endHibernate();

        // Running an asc scheduling to assign an itv work assignment to the asc
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), ascBlock.getPrimaryKey());
        startHibernateAtYard1111();

        // clear the carry WI's ITV work assignment and attach the ASC work assignment to the next work instruction
        testData.getCarryWi().updateWiItvWorkAssignment(null);
        WorkInstruction ascWi = testData.getCarryWi().getNextWorkInstruction();
        assertNotNull(ascWi);

        WorkAssignment ascWa = getControlFinder().findFirstPendingWorkAssignmentForChe(testData.getPutChe(), WaMovePurposeEnum.TRANSFER_IN);
        assertNotNull(ascWa);

        ascWi.updateWiCheWorkAssignment(ascWa);
        endHibernate();

        // Now to simulate no AHT is dispatched for move on ASC, dispatching the unladen wi for asc wi.
        startHibernateAtYard1111();
        YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());

        // The WI is looked up again in the new session instead of reusing the object loaded in the
        // session that has ended.
        ascWi = testData.getCarryWi().getNextWorkInstruction();
        BizViolation ascDispatchViolation = _unladenDispatchValidator.validateDispatch(testData.getPutChe(), ascWi);

        assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_AGV_NOT_DISPATCHED_FOR_INBOUND_MOVE, ascDispatchViolation.getMessageKey());
        // The gkey goes through %,d, so it is printed with grouping separators. For example,
        // 1234567 becomes "GKEY=1,234,567" in an English locale. The expected text must match the
        // validator's localized message exactly.
        String localMsg = String.format("Cannot dispatch Che[GKEY=%,d: Name=" + testData.getPutCheName()
                                                + "] until an AHT has been dispatched for Work Instruction[GKEY="
                                                + ascWi.getPrimaryKey() + ":Unit=" + testData.getUnitId()
                                                + ":From=" + ascWi.getWiFromPosition().toString()
                                                + ", To=" + ascWi.getWiToPosition().toString() + "]", testData.getPutCheGkey());

        assertEquals("Error Message is not correct ", localMsg, ascDispatchViolation.getLocalizedMessage());
    }

    public void testDvFailureErrorForValidationOnCheMaxWeightAsh() throws BizViolation {
        startHibernateAtYard1111();
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        interBlockJobTestData.reset();
        // The unit weight is raised above the CHE maximum configured by the weight limit settings
        // below.
        interBlockJobTestData.getUfv().getUfvUnit().updateGoodsAndCtrWtKg(34001d);

        // The facts are built while the session is open. Validation runs after the session has
        // ended.
        ICheFact che = new CheFact(interBlockJobTestData.getCarryChe());
        IWorkInstructionFact wi = new WorkInstructionFact(interBlockJobTestData.getCarryWi());
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

        endHibernate();

        BizViolation bv = validateDispatch(_unladenDispatchValidator, che, wi);
        assertSpecificError(bv, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT);
    }

    /**
     * Worked numbers: 30000 + 45000 = 75000 kg carried as a twin must exceed the CHE maximum.
     * Carried as a single, 30000 kg alone must pass.
     */
    public void testDispatchSingleAsTwinCarryExceedsMaxWeightAllowance() throws BizViolation {

        CheFact che = new CheFact(_agv3);
        MockWorkInstruction twinWi = new MockWorkInstruction();
        twinWi.setUfvGrossWeight(45000d);

        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setUfvGrossWeight(30000d);

        wi.setTwinIntendedCarry(true);
        wi.setTwinWi(twinWi);

        startHibernateAtYard1111();
        InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

        // Purging first lets createUnitInYard reuse the same unit ids when the test runs again.
        ControlTestUtils.purgeUnit("DDVL0000001");
        // The real units get the same weights as the mocks, so the weight check reads 30000 and
        // 45000 kg whichever source it uses.
        UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard("DDVL0000001", "2200", "AD0251.1");
        uyv1.getUyvUfv().getUfvUnit().updateGoodsAndCtrWtKg(30000d);
        wi.setUyv(uyv1);

        ControlTestUtils.purgeUnit("DDVL0000002");
        UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard("DDVL0000002", "2200", "AD0271.1");
        uyv2.getUyvUfv().getUfvUnit().updateGoodsAndCtrWtKg(45000d);
        twinWi.setUyv(uyv2);

        endHibernate();

        // Validation runs after the session ends, against the mocks that now hold the created
        // units.
        validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT);
        wi.setTwinIntendedCarry(false);
        validateUnladenDispatchSuccess(che, wi);
    }

    /**
     * Worked numbers: a 30000 - 20000 = 10000 kg difference exceeds the 5000 kg twin allowance, so
     * the twin dispatch fails. With twin carry off, no difference is checked and the dispatch
     * passes.
     */
    public void testDispatchSingleAsTwinCarryExceedsWeightDiffAllowance() throws BizViolation {
        MockChe che = new MockChe(_agv3);
        che.setCheTwinDiffWgtAllowanceKg(5000d);

        MockWorkInstruction twinWi = new MockWorkInstruction();
        twinWi.setUfvGrossWeight(30000d);

        MockWorkInstruction wi = new MockWorkInstruction();
        wi.setUfvGrossWeight(20000d);
        wi.setTwinIntendedCarry(true);
        wi.setTwinWi(twinWi);

        validateUnladenDispatchSpecificFailure(che, wi, ControlPropertyKeys.DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE);
        wi.setTwinIntendedCarry(false);
        validateUnladenDispatchSuccess(che, wi);
    }

}
