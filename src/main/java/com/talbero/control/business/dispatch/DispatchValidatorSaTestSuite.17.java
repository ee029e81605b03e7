package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.log4j.Logger;

/**
 * Dispatch validator scenarios for automated transfer zones. Each test sets up moves across
 * sessions, then checks the BizViolation returned by the unladen dispatch or transfer claim
 * validator.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {
    private final AgvTasks _agvTasks = new AgvTasks();

    private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);

    /**
     * Two discharge units and one load unit share a single rack TP lane. Checks the
     * competing-claim violation and, with the occupied-TP setting on, that the load fetch is
     * rejected until both discharge units have left the TP bin.
     */
    public void testDvFailureWhenTwoWisDeckedToSameLaneWithUfvLKPSZeroTierInTP() throws Exception, BizViolation {
        changeModelForYard1111("676861");
        ControlTestUtils.setAhtPoolName("ASCID");
        //*************************************************************************************
        // Test data setup
        // Vessel load move and twin vessel discharge moves in the same block
        //*************************************************************************************
        ContainerMoveTestDataProvider testdataProvider =
                new ContainerMoveTestDataProvider(
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_SameBlock.xml",
                        null);
        //Data for Vessel load move
        final BasicVesselLoadJobTestData loadData = (BasicVesselLoadJobTestData) testdataProvider.getVesselLoadMoveList().get(0);
        //Data for vessel discharge move
        final BasicVesselTwinDschJobTestData dischData = (BasicVesselTwinDschJobTestData) testdataProvider.getVesselDischargeTwinMoveList().get(0);

		/*
         * dispatch the twinned carry for the discharge ufvs and load them at the QC
		 */
        sessionForYard1111().invokeRunnable(() -> {
            dischData.dispatchTwinnedCarryWi();

            dischData.processAgvTravelToQcToLoad();
            WorkAssignment[] fetchWa = dischData.dispatchQcMove();
            dischData.moveContainerFromVesselToAgvViaPlatform(fetchWa);

            WorkAssignment carryWiFromWa = dischData.getCarryWaFromWi();
            // A TWIN lift loads both discharge containers onto the AGV at once. After it, both
            // carry WIs must request a laden dispatch.
            _agvTasks.processAhtLoadedAtQc(carryWiFromWa, Calendar.getInstance().getTime(), EciCraneLiftMode.TWIN);

            assertTrue("isLadenDispatchRequested", dischData.getCarryWi1().isLadenDispatchRequested());
            assertTrue("isLadenDispatchRequested", dischData.getCarryWi2().isLadenDispatchRequested());
        }).throwIfError();


		/*
		 * Dispatch ITV_DELIVER to the TP
		 */
        AtomicReference<Serializable> itvDeliverWaGkey = new AtomicReference<>();
        // Each invokeRunnable runs in its own session. Lambdas cannot assign locals, so the WA
        // gkey is carried in an AtomicReference and the later step hydrates it again.
        sessionForYard1111().invokeRunnable(() -> {
            // The laden dispatch must yield one ITV_DELIVER assignment that sends both twin carry
            // WIs to a transfer zone.
            WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(dischData.getCarryChe());

            assertNotNull(itvDeliverWa);
            itvDeliverWaGkey.set(itvDeliverWa.getWorkassignmentGkey());

            assertEquals("Unexpected move purpose", WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
            assertTrue("Expected the to position to a TP", dischData.getCarryWi1().getWiPosition().isTransferZone());
            assertTrue("Expected the to position to a TP", dischData.getCarryWi2().getWiPosition().isTransferZone());
        }).throwIfError();


		/*
		 * Find or create the transfer wi for the load wi
		 */
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> wiList = new ArrayList<>();
            wiList.add(loadData.getCarryWi());
            Collection<QueueJob> updatedReservations = new ArrayList<>();
            // Makes sure the load WI has a transfer WI into the TP. No reservations are expected
            // to change, and the later check that the load WI's to position is a TZ depends on
            // this step.
            List<WorkInstruction> tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
                    Integer.valueOf(0),
                    QueueServerClass.getAsynchronousTransferTypeRequest(false),
                    null, false, null, null, QueueJob.JobUrgency.UNDEFINED);


            assertTrue(updatedReservations.isEmpty());
            assertNotNull(tzWiList);

        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction ascWiIn = dischData.getUfv1().getLastWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiIn);
            LOGGER.debug("ascWiIn" + ascWiIn.describeWi());
            LocPosition tpPos = ascWiIn.getWiFromPosition();
            assertTrue("From position should be the transfer zone ", tpPos.isTransferZone());
            WorkInstruction ascWiOut = (WorkInstruction) loadData.getUfv().getCurrentWiList(false).get(0);
            assertNotNull("Expecting a work instruction", ascWiOut);
            assertTrue("To position should be the transfer zone ", ascWiOut.getWiToPosition().isTransferZone());
            //needs from position and to position should be same
            ascWiOut.updateWiPosition(tpPos);
            assertEquals(ascWiOut.getWiToPosition().getPosBin(), ascWiIn.getWiFromPosition().getPosBin());

            // Writes the stack status of the shared TP bin before any dispatch validation in this
            // test reads it.
            setStackStatusForBin(tpPos.getPosBin(), "      R");
        }).throwIfError();


        /**
         * Pre-dispatch the carry and fetch work assignments
         */
        sessionForYard1111().invokeRunnable(() -> {
            predispatchCarryWis(Arrays.asList(loadData.getCarryWi()), loadData.getCarryChe());
            WorkInstruction ascWiIn1 = dischData.getUfv1().getLastWorkInstruction();
            // Twin flags are set NEXT/PREV before pre-dispatch, so both discharge fetches go to
            // the same fetch CHE as a twin pair.
            ascWiIn1.updateWiTwinWith(TwinWithEnum.NEXT);
            WorkAssignment fetchWa1 = preDispatchFetchWi(ascWiIn1, dischData.getFetchChe1());
            assertNotNull("Asc work assignment not pre-dispatched", fetchWa1);

            //also for ufv2
            WorkInstruction ascWiIn2 = dischData.getUfv2().getLastWorkInstruction();
            ascWiIn2.updateWiTwinWith(TwinWithEnum.PREV);
            WorkAssignment fetchWa2 = preDispatchFetchWi(ascWiIn2, dischData.getFetchChe1());
            assertNotNull("Asc work assignment not pre-dispatched", fetchWa2);

			/*
			 * pre-dispatch fetch for the load ufv
			 */
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList();
            WorkAssignment fetchWa3 = preDispatchFetchWi(ufvWis.get(0), loadData.getFetchChe());
            assertNotNull("Asc work assignment not pre-dispatched", fetchWa3);
        }).throwIfError();


        //AGV arrives at the ASC and unloads, then is placed in the TP slot
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment itvDeliverWa = WorkAssignment.hydrate(itvDeliverWaGkey.get());
            dischData.arriveAgvAtAscToUnload(itvDeliverWa);
            completeAgvArriveAtAscToUnload(itvDeliverWa);
            completeAgvUnloadedAtAsc(itvDeliverWa);
            Che theAgv = itvDeliverWa.getWorkassignmentChe();
            // After unloading, the AGV is placed at a yard position instead of remaining at the
            // TP.
            LocPosition ascPos1 = LocPosition.createYardPosition(getYrd1111(), "030423.1", null, EquipBasicLengthEnum.BASIC20, true);
            theAgv.setCheLastKnownLocPos(ascPos1);
        }).throwIfError();


        //validate transfer claim for the load carry che
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            // Index 1 of the load unit's WI list is the WI validated against the carry CHE further
            // down, and index 0 the one validated against the fetch CHE. The claim is expected to
            // fail because the discharge twins already hold the same lane.
            BizViolation violation = runTransferClaimValidator((Long) loadData.getCarryCheGkey(), null, ufvWis.get(1).getWiGkey());
            assertViolation(violation);
            assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE, violation.getMessageKey());
        });


        sessionForYard1111().invokeRunnable(() -> {
            // The put CHE may still be dispatched to either discharge WI. Only the load-side fetch
            // is affected by the occupied TP.
            BizViolation bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv1().getLastWorkInstruction());
            assertNoViolation(bv);
            bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv2().getLastWorkInstruction());
            assertNoViolation(bv);
        }).throwIfError();


        // With the container-occupied rack TP validation still off, the fetch dispatch passes even
        // though the discharge units sit in the TP.
        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            //rack TP occupied validation not enabled - will succeed
            assertNoViolation(bv);
        }).throwIfError();


        /**
         * Enable the dispatch validation to a container occupied rack TP
         */
        sessionForYard1111().invokeRunnable(() -> {
            // Stays enabled for the rest of this test. Every later rack TP check runs with this
            // validation on, so the passing check just above must come before it.
            setSetting(ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP, true);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertViolation(bv);
            assertEquals("Expected Property Key", ControlPropertyKeys.DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED, bv.getMessageKey());
        }).throwIfError();


        //clear the twin relation of both discharge wis
        sessionForYard1111().invokeRunnable(() -> {
            // Removing the twin link must not change the outcome: the occupied rack TP violation
            // is still expected below.
            dischData.getUfv1().getLastWorkInstruction().updateWiTwinWith(TwinWithEnum.NONE);
            dischData.getUfv2().getLastWorkInstruction().updateWiTwinWith(TwinWithEnum.NONE);
        }).throwIfError();

        //Do the same validations as above
        sessionForYard1111().invokeRunnable(() -> {
            BizViolation bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv1().getLastWorkInstruction());
            assertNoViolation(bv);
            bv = _unladenDispatchValidator.validateDispatch(dischData.getPutChe1(), dischData.getUfv2().getLastWorkInstruction());
            assertNoViolation(bv);
        }).throwIfError();


        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertViolation(bv);
            assertEquals("Expected Property Key", ControlPropertyKeys.DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED, bv.getMessageKey());
        }).throwIfError();

        //change the lkp of the first discharge ufv and validate again
        sessionForYard1111().invokeRunnable(() -> {
            //update ufv lkp
            LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), "030423.1", null, EquipBasicLengthEnum.BASIC20, true);
            // Moves only the first discharge unit off the TP. The second still occupies the bin,
            // so the violation below is still expected.
            dischData.getUfv1().updateLastKnownPositionForCargo(tpPos);
        });

        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertViolation(bv);
            assertEquals("Expected Property Key", ControlPropertyKeys.DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED, bv.getMessageKey());
        }).throwIfError();


        //Now change other UFV's lkp and validate again
        sessionForYard1111().invokeRunnable(() -> {
            //update ufv lkp
            LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), "030423.1", null, EquipBasicLengthEnum.BASIC20, true);
            // Once both discharge units report this position, nothing is left in the TP bin. Both
            // the carry and the fetch dispatch for the load unit are then expected to pass.
            dischData.getUfv2().updateLastKnownPositionForCargo(tpPos);
        });

        sessionForYard1111().invokeRunnable(() -> {
            List<WorkInstruction> ufvWis = loadData.getUfv().getCurrentWiList(false);
            assertNotNull("Expecting a work instruction", ufvWis);
            BizViolation bv = _unladenDispatchValidator.validateDispatch(loadData.getCarryChe(), ufvWis.get(1));
            assertNoViolation(bv);
            bv = _unladenDispatchValidator.validateDispatch(loadData.getFetchChe(), ufvWis.get(0));
            assertNoViolation(bv);
        }).throwIfError();
    }

    //Transfer claim - for a unit in the same lane
    public void testTransferClaimForUnitInSameLane() throws BizViolation {
        //set up test data
        DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
        assertNotNull(testData);

        Long wiGkey = null;

        startHibernateAtYard1111();
        try {
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

            WorkInstruction loadWi1 = WorkInstruction.hydrate(testData.getLoadWi1Gkey());
            wiGkey = (Long) testData.getLoadWi1Gkey();
            //Clear the twin relation of the load wi
            loadWi1.updateWiTwinWith(TwinWithEnum.NONE);

            //transfer zone positions for load and discharge
            LocPosition straddleTzPosLoad = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001001.1", null, EquipBasicLengthEnum.BASIC20, true);

            LocPosition straddleTzPosDisch = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S001005.1", null, EquipBasicLengthEnum.BASIC20, true);

            WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());

            //create transfer wi for discharge
            WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
            WorkInstruction transferPlanForDisch = TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, straddleTzPosDisch, true);
            // The transfer plan gets move number 1.0 and the discharge WI 2.0, so the transfer
            // into the TZ is ordered before the discharge carry.
            transferPlanForDisch.updateWiMoveNumber(1.0);
            dischWi1.updateWiMoveNumber(2.0);
            StackStatus stackStatusDi = YardTestUtils.findOrCreateStackStatus(straddleTzPosDisch.getPosBin());
            // Marks the discharge TZ bin as not a rack, so the rack TP occupancy rules do not
            // apply to it.
            StackStatusUtils.updateRackStatus(stackStatusDi, false);

            // create transfer plan wi
            WorkInstruction transferPlanForLoad = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadWi1, transferQueue, straddleTzPosLoad, true);

            // Flushes the new transfer plans before dispatching, so the dispatch calls below work
            // on persisted WIs.
            HibernateApi.getInstance().flush();

            // associate asc with the transfer plan for load
            Che asc = Che.hydrate(testData.getAsc1Gkey());
            asc.setCheLastKnownLocPos(straddleTzPosLoad);
            WorkAssignment ascLoadWa = dispatchCarryWis(Arrays.asList(transferPlanForLoad), asc);
            // The ASC's load transfer is finished and the ASC is left LADENTOROW. Its earlier
            // claim on the load TZ should no longer count as competing.
            ascLoadWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            transferPlanForLoad.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            asc.setCheJobStepStateEnum(CheJobStepStateEnum.LADENTOROW);


            UnitFacilityVisit loadUFv = loadWi1.getWiUfv();
            loadUFv.updateLastKnownPositionForCargo(straddleTzPosLoad);

            // associate itv with discharge on plan for transfer zone
            UnitFacilityVisit ufv1 = dischWi1.getWiUfv();
            ufv1.updateLastKnownPositionForCargo(straddleTzPosDisch);
            Che agv1 = Che.hydrate(testData.getAgv1Gkey());
            agv1.setCheLastKnownLocPos(straddleTzPosDisch);

            WorkAssignment itvWa = dispatchCarryWis(Arrays.asList(transferPlanForDisch), agv1);
            assertNotNull(itvWa);
            itvWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            transferPlanForDisch.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
            //predispatch fetch for load unit
            preDispatchAgv(agv1, loadWi1);

            HibernateApi.getInstance().flush();

            // dispatch asc on discharge
            asc.setCheLastKnownLocPos(straddleTzPosDisch);
            // The ASC moves on to carry the discharge unit, so the only active claim in the lane
            // belongs to the discharge, not the load unit.
            dispatchCarryWis(Arrays.asList(dischWi1), asc);
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

        } finally {
            endHibernate();
        }

        // Validation runs in a fresh session, after the setup session has ended.
        startHibernateAtYard1111();
        try {
            BizViolation violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, wiGkey);
            assertNoViolation(violation);
        } finally {
            endHibernate();
        }

    }

    /**
     * Builds the discharge in one session and validates the pre-dispatched carry CHE in a new one.
     */
    public void testDispatchShuttleToPickOverstowedCtrFromBackreach() throws BizViolation {
        TlsVesselDischargeJobTestData dischargeData = TlsVesselDischargeJobTestData.getTestData();

        startHibernateAtYard1111();
        dischargeData.reset();

        WorkAssignment wa = preDispatchAgv(dischargeData.getCarryChe(), dischargeData.getCarryWi());
        assertNotNull(wa);
        Long waGkey = wa.getWorkassignmentGkey();

        // dispatch qc and move the container from vessel to the qc lane
        dischargeData.completeQcMoveKnownCtrFromVesselToQcLane(dischargeData.dispatchQcMove());

        // create over-stowed unit
        ControlTestUtils.createUnitInYard("TEST1270412", "4100", "QC10211.2");
        endHibernate();

        // validate unladen dispatch of the carry che
        startHibernateAtYard1111();
        BizViolation violation = runUnladenDispatchValidator((Long) dischargeData.getCarryCheGkey(), waGkey, (Long) dischargeData.getCarryWiGkey());
        assertNoViolation(violation);
        endHibernate();
    }

    /**
     * An inter-block delivery and a vessel load use the same TP lane. The load side's fetch claim
     * must still succeed.
     */
    public void testTransferOutWhenTwoAgvsCompeteForSameLane() throws Exception, BizViolation {
        changeModelForYard1111("676861");
        ControlTestUtils.setAhtPoolName("ASCID");

        //Test data for Vessel load move
        ContainerMoveTestDataProvider testdataProvider =
                new ContainerMoveTestDataProvider(
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
                        null,
                        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml",
                        null,
                        null,
                        null,
                        null,
                        null);
        final BasicVesselLoadJobTestData loadData = (BasicVesselLoadJobTestData) testdataProvider.getVesselLoadMoveList().get(0);
        //Data for inter block move
        final BasicInterBlockJobTestData interTestData = (BasicInterBlockJobTestData) testdataProvider.getInterBlockMoveList().get(0);

        sessionForYard1111().invokeRunnable(() -> {
            interTestData.dispatchCarryWi();

            interTestData.arriveAgvAtAscToLoad();
            interTestData.completeAscLoadContainerOnAgv();

            assertTrue("isLadenDispatchRequested", interTestData.getCarryWi().isLadenDispatchRequested());
        }).throwIfError();


		/*
		 * Dispatch ITV_DELIVER to the TP
		 */
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(interTestData.getCarryChe());
            assertNotNull(itvDeliverWa);
            assertEquals("Unexpected move purpose", WaMovePurposeEnum.ITV_DELIVER, itvDeliverWa.getWorkassignmentMovePurposeEnum());
            assertTrue("Expected the to position to a TP", interTestData.getCarryWi().getWiPosition().isTransferZone());

            // The inter-block AGV's deliver assignment is marked ACCEPTED. The TP lane is
            // therefore already taken when the load AGV is dispatched to the same position.
            itvDeliverWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        }).throwIfError();


        final AtomicReference<Serializable> itvWa2Gkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            //And now we can dispatch for load
            WorkAssignment itvWa2 = loadData.dispatchCarryWi();
            assertNotNull(itvWa2);
            itvWa2Gkey.set(itvWa2.getWorkassignmentGkey());
            loadData.processAhtTravelToAscToLoad(itvWa2);
        }).throwIfError();


        //the load AGV arrives at the ASC to load at the TP position
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction ascWiIn = interTestData.getUfv().getLastWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiIn);

            LocPosition tpPos = ascWiIn.getWiFromPosition();
            assertTrue("From position should be the transfer zone ", tpPos.isTransferZone());

            final WorkInstruction ascWiOut = loadData.getUfv().getNextWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiOut);
            assertTrue("To position should be the transfer zone ", ascWiOut.getWiToPosition().isTransferZone());
            //from position and to position should be the same
            ascWiOut.updateWiPosition(tpPos);

            UserContext userContext = ContextHelper.getThreadUserContext();

            WorkAssignment itvWa2 = WorkAssignment.hydrate(itvWa2Gkey.get());

            // Reports the load AGV at the ASC at the shared TP position, using the current time.
            _agvTasks.processAhtAtAscToLoad(itvWa2, new EciPosition(userContext, tpPos), ArgoUtils.timeNow());
        }).throwIfError();


        // Despite the accepted delivery by the other AGV, the fetch CHE's transfer claim for the
        // load WI must produce no violation.
        sessionForYard1111().invokeRunnable(() -> {
            //We must be able to claim - no violations
            final WorkInstruction ascWiOut = loadData.getUfv().getNextWorkInstruction();
            assertNotNull("Expecting a work instruction", ascWiOut);
            BizViolation violation = runTransferClaimValidator((Long) loadData.getFetchCheGkey(), null, ascWiOut.getWiGkey());
            assertNoViolation(violation);
        }).throwIfError();
    }
}
