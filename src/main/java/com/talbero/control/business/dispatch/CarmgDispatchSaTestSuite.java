/*
 * Runs single-crane carmg dispatch scenarios end to end against the database. Most tests load a
 * spreadsheet scenario and persist it, which yields a block key. They then run the carmg scheduler
 * for that block, check how many AscMove rows it produced, run the CHE dispatcher, and read the
 * WorkAssignment status of a move: UNKNOWN is what the tests expect once a move has gone to the
 * crane, and PENDING_DISPATCH is what they expect while it is held back. Between those runs the
 * tests change yard state in their own Hibernate sessions to steer the dispatcher: parking UTRs at
 * TPs, rejecting or completing assignments, moving units, suspending instructions and changing
 * configuration. setUp rebuilds the shared _dataPathMap of scenario keys to files before each
 * test. Gkeys stored as optional properties on the model moves link the in-memory model to the
 * persisted rows.
 */
package com.talbero.control.business.dispatch;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveValidationResult;
import com.talbero.control.business.api.IAscMoveValidator;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.AscMoveRequestDataProvider;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.pools.Pool;
import com.talbero.inventory.business.pools.PoolMember;
import com.talbero.inventory.business.units.EquipmentState;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitEquipment;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.business.units.XpwPositionUpdateHandler;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Dispatch tests for single carmg use cases.
 */
public class CarmgDispatchSaTestSuite extends BaseCarmgDispatchDataTestCase {
    /**
     * Shared logger for this suite; setUp raises it to DEBUG at the start of each test.
     */
    private static final Logger LOGGER = Logger.getLogger(CarmgDispatchSaTestSuite.class);

    /**
     * Initialize test with the given name.
     *
     * @param inS test name
     */
    public CarmgDispatchSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        // The base setup runs first. The calls after it adjust configuration that every test in
        // this class then starts from.
        super.setUp();
        LOGGER.setLevel(Level.DEBUG);
        // The scenario map is rebuilt here, so tests fetch their spreadsheet by key. A key absent
        // from the map gives a null path from HashMap.get.
        createDataPathMap();
        // The transfer zone, the rear-loading-second sequence and coupled operations are common to
        // all tests. testPositionSlotOnCarriageUtrParkedAtAscMoveDest overrides the sequence with
        // rear-loading-first after this point.
        createStraddleTransferZone();
        setTtSeqForRearLoadingSecond();
        setAsCoupledOperations();
        //No parking tolerance by default
        setParkingTolerance(0);
    }


    /**
     * Test a successful dispatch of an intrastack AscMove.
     *
     * @throws Exception
     */
    public void testCarmgSuccessfulIntrablockDispatch() throws Exception {
        // The scenario is read into an in-memory model first. writeModelToDatabase then persists
        // it and returns the block key that the scheduler run and the move counts are scoped to.
        final String filePath = _dataPathMap.get("testAscMoveIntraStackSuccessfulDispatch");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // This check runs before scheduling, so a scenario that failed to produce its work
        // instructions is caught here rather than showing up later as a scheduler or dispatch
        // failure.
        assertWorkInstructionWrittenForEachMove(excelModel);
        runCarmgScheduler(blockGkey).assertSuccess();
        // Exactly one INTRASTACK move is expected for this block. Any other count means the
        // scheduler split the move or did not create it.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
        runCheDispatcher();
        //Find the Asc Move object for the container 04XY000003. This is needed to get the new Asc Move Gkey
        IAscMove move = excelModel.findFirstMoveForUnit("04XY000003");
        // The model move holds the gkey of the AscMove row created for it as an optional property.
        // The cast fails if something other than a Serializable was stored under that key, and a
        // missing property gives null here.
        Serializable moveGkey = (Serializable) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        // UNKNOWN is the status these tests expect once the dispatcher has handed the move to the
        // crane.
        assertWaStatusForAscMove(moveGkey, WaStatusEnum.UNKNOWN);
    }

    /**
     * Sets slot on carriage "0" on the unit's position before scheduling. It then checks that the
     * origin position rebuilt from the scheduled AscMove has no slot on carriage, and that the
     * move still dispatches.
     */
    public void testUfvPositionWithSlotOnCarriage() throws Exception {
        final String filePath = _dataPathMap.get("testAscMoveIntraStackSuccessfulDispatch");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        IAscMove move = excelModel.findFirstMoveForUnit("04XY000003");
        assertNotNull("An AscMove should exist for unit ", move);
        // Unlike the AscMove gkey, the UFV gkey is stored on the model move's unit rather than on
        // the move itself.
        Serializable ufvGkey = (Serializable) move.getUnit().getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        Serializable moveGkey = (Serializable) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        // The position is changed in a separate session that ends before the scheduler runs, so
        // the scheduler works from the altered position.
        startHibernateAtYard1111();
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
        LocPosition ufvPos = ufv.getUfvLastKnownPosition();
        // A new yard position is built from the current slot, orientation and the UFV's basic
        // length rather than by editing the existing position object.
        LocPosition newPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), ufvPos.getPosSlot(),
                ufvPos.getPosOrientation(), ufv.getBasicLength(), true);
        // "0" is written on the new position and the UFV is corrected to it. The null assertion
        // further down checks that this value does not reach the origin position built from the
        // AscMove.
        newPos.updatePosSlotOnCarriage("0");
        ufv.correctPosition(newPos, false);
        endHibernate();
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
        startHibernateAtYard1111();
        // The move is reloaded by the gkey read from the model, inside a fresh session after
        // scheduling.
        AscMove ascMove = AscMove.hydrate(moveGkey);
        LocPosition origin = ascMove.createAscmoveOriginLocPosition();
        // The UFV was given "0", yet the origin derived from the AscMove must report null for slot
        // on carriage.
        assertNull("Origin's slot position is null", origin.getPosSlotOnCarriage());
        endHibernate();
        // Dispatch has to reach UNKNOWN even with the altered unit position.
        runCheDispatcher();
        assertWaStatusForAscMove(moveGkey, WaStatusEnum.UNKNOWN);
    }

    /**
     * The ASC dispatch test for a receival of a single container from the yard met with success.
     *
     * @throws Exception
     */
    public void testCarmgSingleReceival() throws Exception {

        // Receival scenario. The scheduler must turn it into a single TRANSFER_IN move.
        final String filePath = _dataPathMap.get("testCarmgSingleReceival");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        runCarmgScheduler(blockGkey).assertSuccess();
        // A receival is expected to appear as exactly one TRANSFER_IN move for the block.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
        runCheDispatcher();

        // The model move for 04XY000003 supplies the AscMove gkey whose status is checked after
        // dispatch.
        IAscMove receivalMove = excelModel.findFirstMoveForUnit("04XY000003");
        Serializable receivalMoveGkey = (Serializable) receivalMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        assertWaStatusForAscMove(receivalMoveGkey, WaStatusEnum.UNKNOWN);
    }


    /**
     * Aborts an outbound move before the container is lifted and verifies that a new AscMove is created.
     */
    public void testAbortBeforeCtrLiftAndReDispatchForOutboundMove() throws Exception {

        // false selects an abort before the lift. Only the ASC-at-TZ-unladen event is sent before
        // the abort, and the stack impediment is cleared at the WI's from-position bin before
        // rescheduling.
        processCarmgAbortProcess(false, "S60161.1");
    }

    /**
     * Aborts an outbound move after the container is lifted, with a parking tolerance of 2, and verifies that a new
     * AscMove is created.
     */
    public void testAbortOnSetAndReDispatchForOutboundMove2() throws Exception {
        // The local is passed as the abort-on-set flag, so the container is reported as lifted
        // before the abort is sent.
        final boolean parkAscAtTZ = true;
        // Tolerance 2 replaces setUp's default of 0 before the shared abort flow runs. The next
        // test repeats the flow with the same TP and a tolerance of 12.
        setParkingTolerance(2);
        // S60201.1 is where UTR003 is parked at the start of the abort flow.
        processCarmgAbortProcess(parkAscAtTZ, "S60201.1");
    }


    /**
     * Aborts an outbound move after the container is lifted, with a parking tolerance of 12, and verifies that a new
     * AscMove is created.
     */
    public void testAbortOnSetAndReDispatchForOutboundMove3() throws Exception {
        // Same flow and TP as the tolerance-2 case; only the parking tolerance differs.
        setParkingTolerance(12);
        processCarmgAbortProcess(true, "S60201.1");
    }


    /**
     * Manual dispatch fails while the UTR is parked at a different TP and succeeds once it is at the right TP.
     *
     * @throws Exception
     */
    public void testManualDispDispatchedUtrInDifferentTp() throws Exception {

        // Uses the coupled outbound delivery scenario that the abort flow also uses. The scheduler
        // must create one TRANSFER_OUT move from it.
        final String filePath = _dataPathMap.get("testCoupledDispatchOutboundUtrMove");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        startHibernateWithAscUser();
        // findMoveForContainer returns the persisted AscMove for the container within the block.
        // checkNotNull throws NullPointerException if none was found, ending the test before any
        // gkey is read.
        AscMove outboundMove1 = Preconditions.checkNotNull(findMoveForContainer("06XY000001", blockGkey));
        Serializable wiGkey1 = outboundMove1.getAscmoveWorkInstructionGkey();
        Serializable ascMoveGkey1 = outboundMove1.getAscmoveGkey();
        // The transport CHE id names the UTR that has to be parked before the manual dispatch can
        // pass.
        String utrId1 = outboundMove1.getAscmoveTransportCheId();
        assertNotNull(wiGkey1);
        assertNotNull(ascMoveGkey1);
        assertNotNull(utrId1);
        //Find the CHE with the short name of C06XYE so that we can use its id to do a manual dispatch
        Che c06xye = Che.findCheByShortName("C06XYE", ContextHelper.getThreadYard());
        Long cheGkey = c06xye.getCheGkey();

        outboundMove1.setAscmoveStartTime(new Date());
        // The move's destination yard stack is the TP at which the UTR must stand for the second
        // manual dispatch.
        String tpPosSlot = outboundMove1.getAscmoveDestYardStack();
        endHibernate();
        // With tolerance 0 the UTR must be at the destination stack itself. The swapped-UTR test
        // shows that tolerance 2 lets a UTR at another TP satisfy a move.
        setParkingTolerance(0);

        //Park the UTR at a TP other than the move's destination
        String wrongTp = "S60141.1";
        // S60141.1 is not the move's destination, so under zero tolerance the first manual
        // dispatch is expected to be refused.
        arriveUtrAtTpForOutboundMove(utrId1, wrongTp);

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // Gkeys are passed as strings. The last argument is null here, while
        // testManualDispatchOfOutboundMove passes the WI pkey in that place.
        getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(), // userContext
                mc,                          // messageCollector
                String.valueOf(cheGkey),          // cheGkey
                String.valueOf(wiGkey1),      // wiGkey
                null);

        // should throw an error
        assertTrue("expecting an error ", mc.hasError());
        // The refusal arrives through the message collector under MANUAL_DISPATCH_FAILED. An
        // exception would end the test before these assertions.
        assertTrue(mc.containsMessage(ControlPropertyKeys.MANUAL_DISPATCH_FAILED));

        //So move it to the correct TP and repeat the dispatch
        arriveUtrAtTpForOutboundMove(utrId1, tpPosSlot);

        // A new collector is created because the first one already holds the error. Passing the
        // old one would leave hasError true whatever the second call does.
        mc = MessageCollectorFactory.createMessageCollector();
        getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(), // userContext
                mc,                          // messageCollector
                String.valueOf(cheGkey),          // cheGkey
                String.valueOf(wiGkey1),      // wiGkey
                null);
        assertFalse("Not expecting any error ", mc.hasError());


        startHibernateWithAscUser();
        // The crane CHE is reloaded in the new session from the gkey saved while the earlier
        // session was open.
        Che c06xye1 = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
        assertNotNull(c06xye1);

        // Check that there is a work assignment for the CHE
        WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(c06xye1);
        assertNotNull(wa);
        endHibernate();
    }


    /**
     * Delivery counterpart of testCarmgSingleReceival. One TRANSFER_OUT move for 04XY000004 is
     * scheduled, and the dispatcher must bring its work assignment to UNKNOWN.
     */
    public void testCarmgSingleDelivery() throws Exception {
        final String filePath = _dataPathMap.get("testCarmgSingleDelivery");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        runCheDispatcher();

        IAscMove deliverMove = excelModel.findFirstMoveForUnit("04XY000004");
        Serializable deliverMoveGkey = (Serializable) deliverMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        assertWaStatusForAscMove(deliverMoveGkey, WaStatusEnum.UNKNOWN);
    }


    /**
     * The scenario holds two moves from the same block, a receival for 05XY000001 and a delivery
     * for 05XY000002. The receival's WI is suspended to show that the delivery then stays
     * undispatched.
     */
    public void testDispatchFailsForDeliveryBeforeReceival() throws Exception {
        final String filePath = _dataPathMap.get("testDispatchFailsForDeliveryBeforeReceival");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        runCarmgScheduler(blockGkey).assertSuccess();
        // Both moves are counted together for the block, without a purpose filter.
        assertAscMoveCountInDatabase(2, blockGkey);

        IAscMove receivalMove = excelModel.findFirstMoveForUnit("05XY000001");
        // The WorkInstruction gkey is read here, not the AscMove gkey, because the suspend state
        // is set on the WI.
        Serializable receivalWiGkey = (Serializable) receivalMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(receivalWiGkey);

        // Suspend the crane receival WI.
        startHibernateWithAscUser();
        WorkInstruction receivalWi = WorkInstruction.hydrate(receivalWiGkey);
        // BYPASS is applied and the session ends before the dispatcher runs, so that run sees the
        // suspended receival.
        receivalWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        endHibernate();

        runCheDispatcher();
        // The work instruction for this move should still be pending dispatch because the receival wi was suspended.
        IAscMove deliverMove = excelModel.findFirstMoveForUnit("05XY000002");
        Serializable deliverMoveGkey = (Serializable) deliverMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        assertWaStatusForAscMove(deliverMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    }


    /**
     * An inbound coupled move stays PENDING_DISPATCH until its UTR is at the TP. After the
     * arrival, a second scheduler run and a second dispatcher run bring it to UNKNOWN.
     */
    public void testSingleUtrInboundMove() throws Exception {
        final String filePath = _dataPathMap.get("testSingleUtrInboundMove");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertWorkInstructionWrittenForEachMove(excelModel);

        //the test case only has one ASC move
        IAscMove inboundMove = excelModel.findFirstMoveForUnit("04XY000001");

        // Both gkeys come from the single model move. The WI gkey also identifies the UTR in
        // arriveUtrAtTpForInboundMove.
        Serializable wiGkey = (Serializable) inboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);

        startHibernateWithAscUser();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        UnitFacilityVisit ufv = wi.getWiUfv();
        // The TP slot is captured from the UFV's last known position before the unit is moved off
        // it. It is the slot the UTR later arrives at.
        String tpSlot = ufv.getUfvLastKnownPosition().getPosSlot();

        //Move the container from the TP to the vessel
        LocPosition vesselPosition = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()), null, null);
        // The unit is corrected onto the generic vessel visit of the thread complex. After this,
        // the slot captured above is the only record of the TP.
        ufv.correctPosition(vesselPosition, false);
        endHibernate();

        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        runCheDispatcher();
        //The work instruction for this move should now be pending dispatch, no CHE is arriving at parking location yet
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

        // The inbound arrival helper is keyed by WI gkey, unlike the outbound helper, which takes
        // the UTR short name.
        arriveUtrAtTpForInboundMove(wiGkey, tpSlot);

        // The scheduler runs again after the arrival, before the dispatcher; this test expects
        // UNKNOWN only after both runs.
        runCarmgScheduler(blockGkey).assertSuccess();

        runCheDispatcher();
        //The move should be dispatched.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);

    }

    /**
     * Like testSingleUtrInboundMove, but a chassis is attached to the unit as CARRIAGE with slot
     * on carriage "1". The test checks that a later yard position update keeps that value and that
     * the move still dispatches.
     */
    public void testSingleUtrInboundMoveHaveUfvSlotOnCarriage() throws Exception {
        // Chassis id used both for the purge and for the chassis created at the TP.
        String chsId = "CHASS011011";
        startHibernateAtYard1111();
        // Decoupled operations are turned off, and any unit under the chassis id is purged before
        // the scenario is written and the chassis is created.
        ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        ControlTestUtils.purgeUnit(chsId);
        endHibernate();
        final String filePath = _dataPathMap.get("testSingleUtrInboundMove");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertWorkInstructionWrittenForEachMove(excelModel);

        //the test case only has one ASC move
        IAscMove inboundMove = excelModel.findFirstMoveForUnit("04XY000001");

        Serializable wiGkey = (Serializable) inboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);

        startHibernateWithAscUser();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        UnitFacilityVisit ufv = wi.getWiUfv();
        String tpSlot = ufv.getUfvLastKnownPosition().getPosSlot();

        //Move the container from the TP to the vessel
        LocPosition vesselPosition = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()), null, null);
        ufv.correctPosition(vesselPosition, false);
        // The UFV gkey is kept as a primitive so the UFV can be rehydrated in each later session.
        long ufvGkey = ufv.getUfvGkey();
        endHibernate();

        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        startHibernateAtYard1111();
        // create chassis
        Chassis chs = findOrCreateTestChs(chsId);
        ufv = UnitFacilityVisit.hydrate(ufvGkey);
        InventoryTestUtils.createInYardUfv(chs, tpSlot);
        //attach chassis to the ufv.
        ufv.getUfvUnit().attachEquipment(chs, EqUnitRoleEnum.CARRIAGE, true);
        // Slot on carriage "1" is written onto the last known position and the UFV is saved. Every
        // later assertion in this test checks this value.
        ufv.getUfvLastKnownPosition().updatePosSlotOnCarriage("1");
        _hibernateApi.save(ufv);
        endHibernate();

        // The UTR has not arrived yet, so this run must leave the move pending even with a chassis
        // attached.
        runCheDispatcher();
        //The work instruction for this move should now be pending dispatch, no CHE is arriving at parking location yet
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

        arriveUtrAtTpForInboundMove(wiGkey, tpSlot);
        startHibernateAtYard1111();
        // The value is read before the position update below, to show it is "1" going in.
        String slotOnCarriage = ufv.getUfvLastKnownPosition().getPosSlotOnCarriage();
        assertEquals("1", slotOnCarriage);
        endHibernate();

        startHibernateAtYard1111();
        Yard yrd1111 = getYrd1111();
        ufv = UnitFacilityVisit.hydrate(ufvGkey);
        UnitYardVisit uyv = ufv.getUyvForYard(yrd1111);
        // The handler is built for the unit's yard visit in yard 1111 and set to report the same
        // TP slot, correction only, with slot on carriage 1L. It is then applied with a null
        // argument.
        XpwPositionUpdateHandler positionUpdater = new XpwPositionUpdateHandler(uyv);
        positionUpdater.setLocQualifier(LocTypeEnum.YARD);
        positionUpdater.setLocId(yrd1111.getLocId());
        positionUpdater.setLocSlot(tpSlot);
        positionUpdater.setCorrectionOnly(true);
        positionUpdater.setLocSlotOnCarriage(1L);
        positionUpdater.updatePosition(null);
        endHibernate();

        try {

            startHibernateAtYard1111();
            ufv = UnitFacilityVisit.hydrate(ufvGkey);
            Unit unit1 = ufv.getUfvUnit();
            // The carriage equipment must still be attached to the unit after the position update.
            UnitEquipment chsEquipment = unit1.getUnitCarriageUe();
            assertNotNull(chsEquipment);
            endHibernate();
        } finally {
            endHibernate();
        }
        //The slot on carriage should be kept after the position update.
        startHibernateAtYard1111();
        ufv = UnitFacilityVisit.hydrate(ufvGkey);
        String slotOnCarriage1 = ufv.getUfvLastKnownPosition().getPosSlotOnCarriage();
        // The string "1" written earlier must survive an update that supplied the slot on carriage
        // as the number 1L.
        assertEquals("1", slotOnCarriage1);
        endHibernate();

        // Scheduling and dispatch after the update must still bring the move to UNKNOWN.
        runCarmgScheduler(blockGkey).assertSuccess();

        runCheDispatcher();
        //The move should be dispatched.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);

    }


    /**
     * Outbound coupled move with no crane reposition. No rehandle may be dispatched, the move
     * waits for the UTR at the TP, and once the UTR arrives the WI goes to Y-YRD1111-S40051.1 with
     * slot on carriage "1".
     */
    public void testSingleUtrOutboundMoveWithoutReposition() throws Exception {
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveWithoutReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has two ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        // The scenario produces two AscMoves. This test follows only the one for 04XY000001.
        assertAscMoveCountInDatabase(2, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        // The transport id property names the UTR assigned to this move in the scenario. The tests
        // use it as the CHE short name when parking.
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        startHibernateWithAscUser();
        // The TP slot is derived from the model move's end waypoint for a BASIC20 unit, so the UTR
        // is parked where this move ends.
        String tpPosSlot = AscTestUtils.lookupSlotString(outboundMove.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
        endHibernate();

        runCheDispatcher();
        //assert that there is no rehandle order
        assertNoRepositionDispatchedForWi(cheName);

        //The UTR has not arrived yet, so the move cannot be dispatched.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
        // Arrival at the TP is the only change between the two dispatcher runs, so it is what
        // moves the status from PENDING_DISPATCH to UNKNOWN.
        arriveUtrAtTpForOutboundMove(utrId, tpPosSlot);

        runCheDispatcher();
        //The CHE dispatcher should see that a UTR is waiting there, and that the move is pending dispatch.
        //The ASC work assignment should now be UNKNOWN.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
        //assert that a WI has been dispatched to Y-YRD1111-S40051.1
        assertWiPositionDispatchedToAsc("1", "Y-YRD1111-S40051.1", cheName);
    }

    /**
     * Same scenario as testSingleUtrOutboundMoveWithoutReposition, but the UTR is parked at the
     * literal slot S40051.1 instead of a looked-up one. The dispatched position is still expected
     * as Y-YRD1111-S40051.1 with slot on carriage "1".
     */
    public void testUtrOutboundMoveWiDispatchedToSlotWithoutTier() throws Exception {
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveWithoutReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has two ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(2, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        runCheDispatcher();
        //The UTR has not arrived yet, so the move cannot be dispatched.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
        // The literal TP slot is given without the yard prefix; the dispatched position in the
        // assertion below carries it.
        arriveUtrAtTpForOutboundMove(utrId, "S40051.1");

        runCheDispatcher();
        //The CHE dispatcher should see that a UTR is waiting there, and that the move is pending dispatch.
        //The ASC work assignment should now be UNKNOWN.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
        //assert that a WI has been dispatched to Y-YRD1111-S40051.1
        assertWiPositionDispatchedToAsc("1", "Y-YRD1111-S40051.1", cheName);

    }

    /**
     * Switches to rear-loading-first on top of setUp's rear-loading-second. With the same
     * scenario, the dispatched WI is then expected at Y-YRD1111-N40051.1 with slot on carriage "3"
     * instead of "1".
     */
    public void testPositionSlotOnCarriageUtrParkedAtAscMoveDest() throws Exception {
        setTtSeqForRearLoadingFirst();
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveWithoutReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has two ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(2, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        startHibernateWithAscUser();
        // The move is loaded with AscMove.get and asserted non-null before its destination is
        // used.
        AscMove ascMove = AscMove.get(ascMoveGkey);
        assertNotNull(ascMove);
        // Here the TP comes from the persisted move's destination bin name rather than from the
        // model waypoint. The non-null bin assertion fails the test before getAbnName could throw.
        LocPosition pos = ascMove.createAscmoveDestinationLocPosition();
        assertNotNull( "Expecting a non null pos bin ",pos.getPosBin());
        String tpPosSlot = pos.getPosBin().getAbnName();
        endHibernate();

        runCheDispatcher();
        //assert that there is no rehandle order
        assertNoRepositionDispatchedForWi(cheName);

        //The UTR has not arrived yet, so the move cannot be dispatched.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
        // The UTR is parked at the destination bin name taken from the persisted move.
        arriveUtrAtTpForOutboundMove(utrId, tpPosSlot);

        runCheDispatcher();
        //The CHE dispatcher should see that a UTR is waiting there, and that the move is pending dispatch.
        //The ASC work assignment should now be UNKNOWN.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
        //assert that a WI has been dispatched to Y-YRD1111-N40051.1 with slot on carriage 3
        assertWiPositionDispatchedToAsc("3", "Y-YRD1111-N40051.1", cheName);
    }

    /**
     * Parks the UTR at the TP and then rejects its work assignment. With that assignment REJECTED
     * and the UTR IDLE, the move must stay PENDING_DISPATCH even though the UTR stands at the TP.
     */
    public void testSingleUtrOutboundMoveUtrWaRejectedAfterPark() throws Exception {
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveWithoutReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has two ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(2, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // Get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        startHibernateWithAscUser();
        String tpPosSlot = AscTestUtils.lookupSlotString(outboundMove.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
        endHibernate();

        runCheDispatcher();
        //Verify that no rehandle order is dispatched
        assertNoRepositionDispatchedForWi(cheName);

        //The UTR has not arrived yet, so the move cannot be dispatched.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
        arriveUtrAtTpForOutboundMove(utrId, tpPosSlot);
        //reject the UTR WA
        rejectUtrWorkAssignment(wiGkey);
        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    }

    /**
     * Setting only the UTR's last known position to the TP, without its job step state, leaves the
     * move PENDING_DISPATCH. The move reaches UNKNOWN only after the later
     * arriveUtrAtTpForOutboundMove call.
     */
    public void testSingleUtrOutboundMoveWithWrongJobStepState() throws Exception {
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveWithoutReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has two ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(2, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        startHibernateWithAscUser();
        String tpPosSlot = AscTestUtils.lookupSlotString(outboundMove.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
        // The transport id is also the UTR's CHE short name, so the CHE can be found from it in
        // the thread yard.
        Che che = Che.findCheByShortName(utrId, ContextHelper.getThreadYard());
        assertNotNull("Expecting to find a CHE with short name " + utrId, che);
        //Move the Che to the TP position without changing its job step state
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpPosSlot, null, EquipBasicLengthEnum.BASIC20, true);
        // Only the last known position changes here; the CHE's job step state is left as it was.
        che.setCheLastKnownLocPos(pos);
        endHibernate();

        runCheDispatcher();

        //The UTR is not in the expected job step state, so the move cannot be dispatched.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

        // The helper then performs the full arrival on the UTR that is already positioned at the
        // TP.
        arriveUtrAtTpForOutboundMove(utrId, tpPosSlot);
        runCheDispatcher();
        //The ASC work assignment should now be UNKNOWN.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
    }

    /**
     * With work queue sequence enforcement off, and the wait time for outbound moves to a coupled
     * carry CHE set to 1000, the dispatcher issues a crane reposition for the second move while
     * neither UTR has arrived. The second move then dispatches once its UTR parks at its TP.
     */
    public void testOutboundMoveAscProceedsToNextMoveAfterWaitTimeOut() throws Exception {
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveWithoutReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        // The configuration provider is changed here and passed only to this scheduler run; all
        // other scheduler calls use their default configuration.
        AscTestConfigurationProvider testConfig = getCarmgConfigProvider();
        testConfig.setWorkQueueSequenceEnforced(false);

        //The test case has two ASC moves
        runCarmgScheduler(blockGkey, testConfig).assertSuccess();
        assertAscMoveCountInDatabase(2, blockGkey);

        // Gkeys and the transport id are gathered for both moves, since the test acts on the
        // second move after waiting on the first.
        IAscMove outboundMove1 = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey1 = (Serializable) outboundMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey1 = (Serializable) outboundMove1.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId1 = (String) outboundMove1.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // Get the assigned CHE name for the outbound move
        String cheName = outboundMove1.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey1);
        assertNotNull(ascMoveGkey1);
        assertNotNull(utrId1);

        IAscMove outboundMove2 = excelModel.findFirstMoveForUnit("04XY000002");

        Serializable wiGkey2 = (Serializable) outboundMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey2 = (Serializable) outboundMove2.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId2 = (String) outboundMove2.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        assertNotNull(wiGkey2);
        assertNotNull(ascMoveGkey2);
        assertNotNull(utrId2);

        runCheDispatcher();
        //assert that there is no rehandle order
        assertNoRepositionDispatchedForWi(cheName);

        //The UTRs have not arrived yet, so the moves cannot be dispatched.
        assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.PENDING_DISPATCH);
        assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);

        // The anonymous provider overrides only the wait time for outbound moves to a coupled
        // carry CHE, returning 1000. The two dispatcher runs that follow both use it.
        ICheDispatchConfigurationProvider customConfigProvider = new TestCheDispatchConfigurationProvider() {
            @Override
            public long getWaitTimeForOutboundMovesToCoupledCarryChe() {
                return 1000;
            }
        };
        startHibernateWithAscUser();
        Che utr2 = Che.findCheByShortName(utrId2, ContextHelper.getThreadYard());
        // The second UTR's last job step transition is set to five seconds from now, in its own
        // session, before the first run with the custom configuration.
        utr2.setCheLastJobstepTransition(DateUtil.getDateSecondsFromNow(5));
        endHibernate();
        runCheDispatcher(customConfigProvider);
        //assert that there is a rehandle order
        assertRepositionDispatchedForWi(cheName, wiGkey2);
        assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);
        // A null completion slot makes completeRepositionWa place the crane at the drive
        // instruction's own position.
        completeRepositionWa(cheName, null);

        startHibernateWithAscUser();
        String tpPosSlot = AscTestUtils.lookupSlotString(outboundMove2.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
        endHibernate();
        // Only the second UTR is parked, at its own move's end-waypoint TP; the first UTR is not
        // moved in this test.
        arriveUtrAtTpForOutboundMove(utrId2, tpPosSlot);
        runCheDispatcher(customConfigProvider);
        // The same custom configuration is used for the final run, which must bring the second
        // move to UNKNOWN.
        assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.UNKNOWN);
    }



    /**
     * This test case simulates the dispatch of a WI with a different UTR that is parked at the ASC TP first.
     */
    public void testSingleUtrOutboundMoveDispatchedToAnotherUtr() throws Exception {
        // Two outbound moves whose UTRs are exchanged. The second move's UTR parks at the second
        // move's TP under tolerance 2, and the dispatcher uses it for the first move, swapping the
        // ITV work assignments between the two WIs.
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveDispatchedToAnotherUtr");
        // The AscMoves are looked up by container right after this call, so the scenario must
        // already have been turned into persisted moves when initializeData returns the block key.
        Serializable blockGkey = initializeData(filePath);

        startHibernateWithAscUser();

        // Get the first outbound move
        AscMove outboundMove1 = Preconditions.checkNotNull(findMoveForContainer("04XY000001", blockGkey));
        Serializable wiGkey1 = outboundMove1.getAscmoveWorkInstructionGkey();
        Serializable ascMoveGkey1 = outboundMove1.getAscmoveGkey();
        String utrId1 = outboundMove1.getAscmoveTransportCheId();
        assertNotNull(wiGkey1);
        assertNotNull(ascMoveGkey1);
        assertNotNull(utrId1);

        // Get second outbound move
        AscMove outboundMove2 = Preconditions.checkNotNull(findMoveForContainer("04XY000002", blockGkey));
        Serializable wiGkey2 = outboundMove2.getAscmoveWorkInstructionGkey();
        Serializable ascMoveGkey2 = outboundMove2.getAscmoveGkey();
        String utrId2 = outboundMove2.getAscmoveTransportCheId();
        assertNotNull(wiGkey2);
        assertNotNull(ascMoveGkey2);
        assertNotNull(utrId2);

        // Find the ITV work assignments of 1st & 2nd WIs
        WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey1));
        WorkInstruction wi2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey2));

        // The ITV WorkAssignment gkeys are captured before any dispatch, so the swap can be
        // checked by key afterwards.
        Long itvWaGkey1 = wi1.getWiItvWorkAssignment().getWorkassignmentGkey();
        Long itvWaGkey2 = wi2.getWiItvWorkAssignment().getWorkassignmentGkey();

        // The TP is the 2nd container's move's destination
        outboundMove1.setAscmoveStartTime(new Date());
        outboundMove2.setAscmoveStartTime(new Date());
        String tpPosSlot = outboundMove2.getAscmoveDestYardStack();
        endHibernate();
        // Tolerance 2 is set after the data is loaded and before the first dispatcher run.
        setParkingTolerance(2);


        runCheDispatcher();
        //No UTR has arrived yet, so the move stays pending dispatch.
        assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.PENDING_DISPATCH);

        // Simulate the arrival of second UTR within the tolerance to the ASC move
        arriveUtrAtTpForOutboundMove(utrId2, tpPosSlot);

        // Validate the UTR carry assignments
        assertWiMvhsCarryChe(wiGkey1, null);
        // Before dispatch, each WI is still linked to its own ITV assignment and UTR.
        assertWiItvWaCarryChe(wiGkey1, itvWaGkey1, utrId1);
        assertWiItvWaCarryChe(wiGkey2, itvWaGkey2, utrId2);

        // Dispatch the WI, and simulate the WA update
        runCheDispatcher();
        //The first move should be dispatched with the second UTR.
        assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.UNKNOWN);

        // Validate that the UTR carry assignments are swapped
        assertWiItvWaCarryChe(wiGkey1, itvWaGkey2, utrId2);
        // After the swap, the first WI points at the second ITV assignment and UTR, and the second
        // WI points at the first.
        assertWiItvWaCarryChe(wiGkey2, itvWaGkey1, utrId1);

        // Simulate of container offload
        completeAscMoveWithTaskHandlers(ascMoveGkey1);

        //Verify the assigned CHE is utr2
        arriveUtrAtTpForOutboundMove(utrId2, "S40051.1");
        // Once the move is completed and the second UTR re-arrives, the first WI's MVHS carry CHE
        // index and id must match the second UTR's CHE id and short name.
        assertWiMvhsCarryChe(wiGkey1, utrId2);
        assertWiItvWaCarryChe(wiGkey1, itvWaGkey2, utrId2);
        assertWiItvWaCarryChe(wiGkey2, itvWaGkey1, utrId1);

        // Simulate the arrival of UTR at the TP for the 2nd WI & validate the UTR carry assignments
        arriveUtrAtTpForOutboundMove(utrId1, tpPosSlot);
        startHibernateWithAscUser();
        WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey1));
        // The first WI is set to CARRY_UNDERWAY before the next run. That run must dispatch the
        // second move to UNKNOWN while the swapped links stay in place.
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        endHibernate();

        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.UNKNOWN);

        // Validate the UTR carry assignments
        assertWiItvWaCarryChe(wiGkey1, itvWaGkey2, utrId2);
        assertWiItvWaCarryChe(wiGkey2, itvWaGkey1, utrId1);
    }


    /**
     * A repositioning of the crane is dispatched before the outbound UTR move, which is dispatched once the UTR
     * arrives at the TP.
     *
     * @throws Exception
     */
    public void testUtrOutboundMoveWithCheReposition() throws Exception {

        // Uses the reposition scenario: the first dispatcher run issues a crane reposition ahead
        // of the single outbound move.
        final String filePath = _dataPathMap.get("testUtrOutboundMoveWithCheReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        // The test case has one outbound move
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // Get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        runCheDispatcher();

        // Validate that rehandle order is generated
        assertRepositionDispatchedForWi(cheName, wiGkey);
        //But the ASC work assignment status should still stay pending dispatch.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

        // Complete rehandle work assignment
        completeRepositionWa(cheName, null);

        //The ASC move should be pending dispatch, the UTR hasn't arrived at the TP.
        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

        startHibernateWithAscUser();
        // The TP slot is derived from the end waypoint for a BASIC20 unit, as in the tests without
        // reposition.
        String tpPosSlot = AscTestUtils.lookupSlotString(outboundMove.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
        endHibernate();

        arriveUtrAtTpForOutboundMove(utrId, tpPosSlot);
        // Verify that WI is dispatched
        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);

    }


    /**
     * After a reposition is completed at M40052.1 instead of its own target, the next dispatcher
     * run must not issue another reposition, and the move stays pending.
     */
    public void testNoRepositionWaPriorRepositionToDifferentDestination() throws Exception {

        final String filePath = _dataPathMap.get("testUtrOutboundMoveWithCheReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has one ASC move
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // Get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        runCheDispatcher();

        // Validate that rehandle order is generated
        assertRepositionDispatchedForWi(cheName, wiGkey);
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

        // Complete rehandle work assignment at a different slot
        completeRepositionWa(cheName, "M40052.1");

        // The crane now stands at M40052.1; this run shows the dispatcher does not send it back
        // with a new reposition.
        runCheDispatcher();

        //Verify there is no new rehandle order
        assertNoRepositionDispatchedForWi(cheName);
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

    }
    /**
     * A rejected reposition is not reissued by the next dispatcher run, and the move stays
     * pending.
     */
    public void testNoRepositionWaPriorRepositionRejected() throws Exception {

        final String filePath = _dataPathMap.get("testUtrOutboundMoveWithCheReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has one ASC move
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // Get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        runCheDispatcher();

        // Validate that rehandle order is generated
        assertRepositionDispatchedForWi(cheName, wiGkey);
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

        // Reject rehandle work assignment
        rejectRepositionWa(cheName);

        runCheDispatcher();

        //Verify there is no new rehandle order
        assertNoRepositionDispatchedForWi(cheName);
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

    }

    /**
     * If there is no UTR assigned for the move don't dispatch the UTR outbound move
     *
     * @throws Exception
     */
    public void testSingleUtrOutboundMoveNoUtrDispatchedForThisMove() throws Exception {

        // UTR002 is a second UTR placed in the first UTR's pool. Parking it at the TP must not
        // dispatch a move whose WI no longer has an ITV work assignment.
        String utrId2 = "UTR002";
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveNoUtrDispatchedForThisMove");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        // Get the outbound move
        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // Get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        startHibernateWithAscUser();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        assertNotNull(wi);

        // Break WI-WA relationship
        wi.updateWiItvWorkAssignment(null);

        // Get a sister UTR (UTR002) from same chepool
        Che utr1 = Che.findCheByShortName(utrId, ContextHelper.getThreadYard());
        assertNotNull(utr1);

        // The sister UTR is found or created as an ITV in the same pool and set WORKING, so it
        // differs from the first UTR only in its short name.
        Che utr2 = ControlTestUtils.findOrCreateChe(utrId2, CheKindEnum.ITV, utr1.getChePool(), null);
        utr2.setCheStatusEnum(CheStatusEnum.WORKING);

        // Move Pool of POW to match that of the UTRs
        WorkQueue wq = wi.getWiWorkQueue();
        PointOfWork pow = wq.getWqPowViaWorkShift();
        assertNotNull("POW should not be null", pow);
        // The point of work's owner pool is set to the UTRs' pool, so a pool mismatch cannot be
        // what keeps the move pending.
        pow.updatePointofworkOwnerPool(utr1.getChePool());
        endHibernate();

        runCheDispatcher();

        //Not expecting any rehandle order
        assertNoRepositionDispatchedForWi(cheName);
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);


        startHibernateWithAscUser();
        String tpPosSlot = AscTestUtils.lookupSlotString(outboundMove.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
        endHibernate();

        // The sister UTR parks at the move's TP. The status must stay PENDING_DISPATCH because the
        // WI has no UTR assignment.
        arriveUtrAtTpForOutboundMove(utrId2, tpPosSlot);
        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    }

    /**
     * Rejecting the UTR's work assignment before the first dispatcher run stops the crane
     * reposition that the same scenario yields in testUtrOutboundMoveWithCheReposition.
     */
    public void testUtrOutboundMoveNoRepositionForRejectedUtrWa() throws Exception {

        final String filePath = _dataPathMap.get("testUtrOutboundMoveWithCheReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        // The test case has one outbound move
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // Get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        rejectUtrWorkAssignment(wiGkey);
        runCheDispatcher();

        //Not expecting any rehandle order
        assertNoRepositionDispatchedForWi(cheName);
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    }

    /**
     * A move planned to transfer zone PAD1, with UTR01 arrived only at transfer zone S4XY, must
     * stay PENDING_DISPATCH after scheduling and dispatch.
     */
    public void testMovePlannedToStraddleTzShouldNotBeDispatchedBeforeUtrParks() throws Exception {
        final String filePath = _dataPathMap.get("testUtrOutboundMovePlannedToStraddleTz");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateAtYard1111();
        UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits("04XY000001");
        assertNotNull("UFV should not be null", ufv);

        // position unit to transfer zone
        final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "PAD1", null, ufv.getBasicLength(), true);
        assertNotNull("Position should not be null", pos);
        assertTrue("Position should be a transfer zone", pos.isTransferZone());
        // The WorkInstruction to PAD1 is planned for the unit's yard visit before the scheduler
        // runs, so the scheduled AscMove belongs to this WI.
        final WorkInstruction wi = ControlTestUtils.planUnitYardMove(ufv.getUyvForYard(ContextHelper.getThreadYard()), "PAD1");

        // assign UTR
        Che utrChe = ControlTestUtils.initUTRChe("UTR01");
        assertNotNull(utrChe);
        // A new WorkAssignment for UTR01 becomes the WI's ITV assignment, which gives the move its
        // UTR.
        WorkAssignment wa = WorkAssignment.create(utrChe);
        wi.updateWiItvWorkAssignment(wa);
        endHibernate();
        // The arrival is at a transfer zone name, not a TP slot; the helper asserts that S4XY
        // resolves to a transfer zone bin.
        arriveUtrAtTzForOutboundMove("UTR01", "S4XY");

        // check number of ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        // find ASC move
        startHibernateAtYard1111();
        // The AscMove is found through the WI created in this test rather than through the
        // spreadsheet model.
        AscMove ascMove = getAscMoveManager().findMoveByWorkInstruction(wi.getWiGkey());
        assertNotNull("AscMove should exist for unit ", ascMove);
        Serializable ascMoveGkey = ascMove.getAscmoveGkey();
        endHibernate();

        // Test - status should be PENDING DISPATCH
        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    }

    /**
     * Same setup as the previous test, except UTR01 is flagged HAS_A_TRAILER and parked at TP
     * S40091.1. The move must then reach UNKNOWN, with the WI dispatched to Y-YRD1111-S40091.1 at
     * slot on carriage "1".
     */
    public void testUtrOutboundMovePlannedToStraddleTz() throws Exception {

        final String filePath = _dataPathMap.get("testUtrOutboundMovePlannedToStraddleTz");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateAtYard1111();
        UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits("04XY000001");
        assertNotNull("UFV should not be null", ufv);

        // position unit to transfer zone
        final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "PAD1", null, ufv.getBasicLength(), true);
        assertNotNull("Position should not be null", pos);
        assertTrue("Position should be a transfer zone", pos.isTransferZone());
        final WorkInstruction wi = ControlTestUtils.planUnitYardMove(ufv.getUyvForYard(ContextHelper.getThreadYard()), "PAD1");

        // assign UTR
        Che utrChe = ControlTestUtils.initUTRChe("UTR01");
        assertNotNull(utrChe);
        // The trailer flag is stored as the long form of HAS_A_TRAILER's serial value.
        utrChe.setHasTrailer((long) HasTrailer.HAS_A_TRAILER.toSerialValue());
        WorkAssignment wa = WorkAssignment.create(utrChe);
        wi.updateWiItvWorkAssignment(wa);
        endHibernate();
        arriveUtrAtTpForOutboundMove("UTR01", "S40091.1");

        // check number of ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        // find ASC move
        startHibernateAtYard1111();
        AscMove ascMove = getAscMoveManager().findMoveByWorkInstruction(wi.getWiGkey());
        assertNotNull("AscMove should exist for unit ", ascMove);
        Serializable ascMoveGkey = ascMove.getAscmoveGkey();
        // The crane short name is read from the AscMove so the position assertion can target the
        // crane the move was scheduled on.
        String ascCheShortName = ascMove.getAscmoveCraneShortName();
        endHibernate();

        // Check status
        runCheDispatcher();
        // A short pause separates the dispatcher run from the status check.
        sleep(1);
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
        assertWiPositionDispatchedToAsc("1", "Y-YRD1111-S40091.1", ascCheShortName);
    }


    /**
     * Manual dispatch succeeds when the UTR is parked at the move's TP.
     *
     * @throws Exception
     */
    public void testManualDispDispatchedUtrInTp() throws Exception {
        // Uses the same data as the swapped-UTR test. The first move's UTR parks at that move's
        // own destination under tolerance 2, and manual dispatch to crane C04XYE must report no
        // error.
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveDispatchedToAnotherUtr");
        Serializable blockGkey = initializeData(filePath);

        startHibernateWithAscUser();

        // Get the first outbound move
        AscMove outboundMove1 = Preconditions.checkNotNull(findMoveForContainer("04XY000001", blockGkey));
        Serializable wiGkey1 = outboundMove1.getAscmoveWorkInstructionGkey();
        Serializable ascMoveGkey1 = outboundMove1.getAscmoveGkey();
        String utrId1 = outboundMove1.getAscmoveTransportCheId();
        assertNotNull(wiGkey1);
        assertNotNull(ascMoveGkey1);
        assertNotNull(utrId1);

        Che c04xye = Che.findCheByShortName("C04XYE", ContextHelper.getThreadYard());
        Long cheGkey = c04xye.getCheGkey();

        outboundMove1.setAscmoveStartTime(new Date());
        String tpPosSlot = outboundMove1.getAscmoveDestYardStack();
        endHibernate();

        // The tolerance is set after the session ends and before the arrival, matching the order
        // used in the swapped-UTR test.
        setParkingTolerance(2);
        //Simulate the arrival of UTR at the TP for the 1st WI
        arriveUtrAtTpForOutboundMove(utrId1, tpPosSlot);

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(),mc,String.valueOf(cheGkey),String.valueOf(wiGkey1), null);
        assertFalse("Not expecting any error ", mc.hasError());
    }

    /**
     * Creates chassis CHSU0000001 of type CH40, sets the type to fit 40-foot units only, and
     * attaches the chassis to the first move's UTR. It then checks the collector after a manual
     * dispatch of 04XY000001, changes the type to fit both lengths, and dispatches again.
     */
    public void testManualDispChecksChassisCompatibility() throws Exception {
        final String chsEqType = "CH40";
        final String chs01 = "CHSU0000001";
        startHibernateAtYard1111();
        // Any unit under the chassis id is purged before the chassis is created.
        ControlTestUtils.purgeUnit(chs01);
        // create chassis
        Chassis chs = InventoryTestUtils.createChassis(chs01, chsEqType);
        assertNotNull(chs);
        // The chassis gets an in-yard visit with an empty slot string.
        InventoryTestUtils.createInYardUfv(chs, "");
        // The chassis equipment operator is set to POPEYE, the same operator later given to the
        // container.
        EquipmentState.upgradeEqOperator(chs, LineOperator.findOrCreateLineOperator("POPEYE"), DataSourceEnum.TESTING);

        // The chassis type fits only 40' containers
        EquipType equipType = EquipType.findEquipType(chsEqType);
        // Fits-20 is false and fits-40 is true, so the chassis type accepts only 40-foot units.
        equipType.setFieldValue(ArgoRefField.EQTYP_FITS20, Boolean.FALSE);
        equipType.setFieldValue(ArgoRefField.EQTYP_FITS40, Boolean.TRUE);

        endHibernate();


        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveDispatchedToAnotherUtr");
        Serializable blockGkey = initializeData(filePath);

        startHibernateWithAscUser();

        // Get the first outbound move
        AscMove outboundMove1 = Preconditions.checkNotNull(findMoveForContainer("04XY000001", blockGkey));
        Serializable wiGkey1 = outboundMove1.getAscmoveWorkInstructionGkey();
        Serializable ascMoveGkey1 = outboundMove1.getAscmoveGkey();
        String utrId1 = outboundMove1.getAscmoveTransportCheId();
        assertNotNull(wiGkey1);
        assertNotNull(ascMoveGkey1);
        assertNotNull(utrId1);
        // attach chassis
        Che utrChe = Che.findCheByShortName(utrId1, ContextHelper.getThreadYard());
        // HAS_SPECIFIC_TRAILER together with the attached chassis id ties this UTR to chassis
        // CHSU0000001.
        utrChe.setHasTrailer((long) HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
        utrChe.setCheAttachedChassisId(chs01);

        Che c04xye = Che.findCheByShortName("C04XYE", ContextHelper.getThreadYard());
        Long cheGkey = c04xye.getCheGkey();

        outboundMove1.setAscmoveStartTime(new Date());
        String tpPosSlot = outboundMove1.getAscmoveDestYardStack();


        Pool pool = Pool.findOrCreatePool("POOL_ID", "UTR_POOL");
        pool.getPoolGkey();
        ScopedBizUnit poolLO = LineOperator.findOrCreateLineOperator("POPEYE");
        PoolMember.findPoolMember(pool, poolLO);
        UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits("04XY000001");
        Unit unit = ufv.getUfvUnit();
        // The container's line operator is changed to POPEYE and the unit is saved, matching the
        // chassis operator.
        unit.updateLineOperator(poolLO);
        _hibernateApi.save(unit);

        endHibernate();


        setParkingTolerance(2);
        //Simulate the arrival of UTR at the TP for the 1st WI
        arriveUtrAtTpForOutboundMove(utrId1, tpPosSlot);

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(),mc, String.valueOf(cheGkey), String.valueOf(wiGkey1), null);
        assertTrue("Not expecting any error ", mc.hasError());
        startHibernateAtYard1111();
        // Both fit flags are set true in their own session before the second manual dispatch.
        equipType = EquipType.findEquipType(chsEqType);
        equipType.setFieldValue(ArgoRefField.EQTYP_FITS20, Boolean.TRUE);
        equipType.setFieldValue(ArgoRefField.EQTYP_FITS40, Boolean.TRUE);
        endHibernate();
        getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(),mc, String.valueOf(cheGkey), String.valueOf(wiGkey1), null);
        assertTrue("Not expecting any error ", mc.hasError());
    }

    /**
     * Manually dispatch an ASC move to the ASC CHE
     */
    public void testManualDispatchOfOutboundMove() throws Exception {
        // Manually dispatches the outbound move of 04XY000001 to its crane after the UTR parks. It
        // then checks that the previous WI is marked dispatched with an UNKNOWN CHE work
        // assignment, and that it went to Y-YRD1111-S40051.1 at slot on carriage "1".
        final String filePath = _dataPathMap.get("testSingleUtrOutboundMoveWithoutReposition");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        //The test case has two ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(2, blockGkey);

        IAscMove outboundMove = excelModel.findFirstMoveForUnit("04XY000001");
        Serializable wiGkey = (Serializable) outboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        String utrId = (String) outboundMove.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");

        // get the assigned CHE name for the outbound move
        String cheName = outboundMove.getAssignedWorker().getNameKey();
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);
        assertNotNull(utrId);

        startHibernateWithAscUser();
        String tpPosSlot = AscTestUtils.lookupSlotString(outboundMove.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);

        AscMove ascMove = AscMove.hydrate(ascMoveGkey);
        // The crane gkey comes from the persisted AscMove, so the dispatch targets the crane the
        // scheduler chose.
        Serializable cheGkey = ascMove.getAscmoveCraneGkey();
        assertNotNull(cheGkey);

        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        // The WI pkey is passed as the last manualDispatch argument; the other manual dispatch
        // tests pass null there.
        Long wiPkey = wi.getWiPkey();
        endHibernate();

        arriveUtrAtTpForOutboundMove(utrId, tpPosSlot);

        // The collector is created inline and not inspected; the outcome is verified through the
        // work instructions below.
        getControlBizFacade().
                manualDispatch(getTestUserContextAtYrd1111(), MessageCollectorFactory.createMessageCollector(),
                        String.valueOf(cheGkey), String.valueOf(wiGkey), String.valueOf(wiPkey)
                );

        startHibernateAtYard1111();
        wi = WorkInstruction.hydrate(wiGkey);
        // The ASC work instruction is the previous WI of the carry WI whose gkey the model stored.
        WorkInstruction ascWi = wi.getPreviousWorkInstruction();
        assertNotNull("Expecting to find the ASC work instruction", ascWi);
        assertTrue("Work instruction should be marked as dispatched", ascWi.getWiEcStateDispatch());

        WorkAssignment cheWa = ascWi.getWiCheWorkAssignment();
        assertNotNull(cheWa);
        // UNKNOWN on the ASC WI's CHE assignment is the same dispatched status the automatic tests
        // check.
        assertEquals("Work assignment status should be ", WaStatusEnum.UNKNOWN, cheWa.getWorkassignmentStatusEnum());
        endHibernate();

        // Validate that a WI has been dispatched to Y-YRD1111-S40051.1 with slot 1
        assertWiPositionDispatchedToAsc("1", "Y-YRD1111-S40051.1", cheName);

    }

    /**
     * Twin coupled delivery in which 06XY000001 first gets a yard shift WI. After the shift is
     * marked COMPLETE, UTR003 parks at the destination of 06XY000002's move under tolerance 15 in
     * state ATROWTOCOLLECTCNTR, and the coupled-UTR-in-transfer-zone validation for 06XY000001's
     * WI must succeed.
     */
    public void testUtrOutboundMoveDispatchedAfterRehandle() throws Exception {

        // The path comes from getDataPathForTest with a key that is also present in the scenario
        // map.
        String filePath = getDataPathForTest("twinCoupledUnitDeliveryAfterRehandle");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertWorkInstructionWrittenForEachMove(excelModel);

        IAscMove ascMove1 = excelModel.findFirstMoveForUnit("06XY000001");
        assertNotNull(ascMove1);

        Serializable wiGkey1 = (Serializable) ascMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey1);

        startHibernateWithAscUser();

        Yard yard = ContextHelper.getThreadYard();
        WorkInstruction loadWi1 = WorkInstruction.hydrate(wiGkey1);
        assertNotNull("WorkInstruction not found", loadWi1);
        assertNotNull("UnitFacilityVisit not found", loadWi1.getWiUfv());
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(loadWi1.getWiUfv().getUfvGkey());
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        LocPosition position = LocPosition.createYardPosition(yard, "Y", null, ufv.getBasicLength(), false);

        // The rehandle WI is found or created toward the built position on the load WI's work
        // queue, with the load WI's gkey passed as the last argument.
        WorkInstruction shiftWi = WorkInstruction.findOrCreateWorkInstructionToPosition(uyv, position, loadWi1.getWiWorkQueue(), loadWi1.getWiGkey());
        endHibernate();

        startHibernateWithAscUser();
        // The rehandle must be a YardShift; the shift WI object created in the previous session is
        // checked in a new one.
        assertEquals("A rehandle was not created with a move kind as 'Yard Shift'", WiMoveKindEnum.YardShift, shiftWi.getWiMoveKind());

        // Complete rehandle
        shiftWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        _hibernateApi.saveOrUpdate(shiftWi);
        endHibernate();

        startHibernateWithAscUser();

        // Get the outbound move of the second container
        AscMove outboundMove1 = Preconditions.checkNotNull(findMoveForContainer("06XY000002", blockGkey));
        String tpPosSlot = outboundMove1.getAscmoveDestYardStack();
        endHibernate();
        // Tolerance 15 is set before UTR003 is parked at the second container's destination stack.
        setParkingTolerance(15);
        arriveUtrAtTpForOutboundMove("UTR003", tpPosSlot);

        startHibernateWithAscUser();
        Che utrTruck = Che.findCheByShortName("UTR003", yard);
        assertNotNull(utrTruck);
        // The job step state is set explicitly after the arrival, so the validator sees
        // ATROWTOCOLLECTCNTR.
        utrTruck.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        endHibernate();

        startHibernateWithAscUser();
        WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
        assertNotNull(wi1);

        // The validator bean is looked up by the name ascMoveValidator and called with a request
        // data provider built from the first container's WI.
        IAscMoveValidator ascMoveValidator = (IAscMoveValidator) Roastery.getBean("ascMoveValidator");
        IAscMoveValidationResult moveValidatorResult = ascMoveValidator.isCoupledUtrInTransferZoneToCollect(new AscMoveRequestDataProvider(wi1));
        String errorMsg = "No candidate ches found within ASCDRT allowable limit for";
        // The audit message must not contain the ASCDRT-limit text, and the result must be true.
        assertFalse("No error should be found", moveValidatorResult.getAuditMessage().contains(errorMsg));
        assertTrue("Validation should be success", moveValidatorResult.isTrue());
        endHibernate();
    }

    /**
     * An IB move is dispatched only if the work instruction is PLANNED.
     */
    public void testSingleUtrInboundMoveDispatchedOnlyIfWiIsPlanned() throws Exception {

        // Same scenario as testSingleUtrInboundMove, but after the UTR arrives the WI is moved to
        // CARRY_UNDERWAY, and the dispatcher must then leave the move PENDING_DISPATCH.
        final String filePath = _dataPathMap.get("testSingleUtrInboundMove");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertWorkInstructionWrittenForEachMove(excelModel);

        //the test case only has one ASC move
        IAscMove inboundMove = excelModel.findFirstMoveForUnit("04XY000001");

        Serializable wiGkey = (Serializable) inboundMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Serializable ascMoveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        assertNotNull(wiGkey);
        assertNotNull(ascMoveGkey);

        // A one-element array carries the TP slot out of the lambda, because Java lets a lambda
        // capture only effectively final locals.
        final String[] tpSlot = new String[1];
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
            tpSlot[0] = ufv.getUfvLastKnownPosition().getPosSlot();
        }).throwIfError();

        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, blockGkey);

        arriveUtrAtTpForInboundMove(wiGkey, tpSlot[0]);
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi3 = WorkInstruction.hydrate(wiGkey);
            // CARRY_UNDERWAY takes the WI out of the planned stage after the UTR has arrived, so
            // the arrival alone does not lead to UNKNOWN.
            wi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        }).throwIfError();

        runCheDispatcher();
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    }

    /**
     * Puts the named UTR at a transfer zone within one ASC-user session. The zone name is resolved
     * to a BASIC20 yard position, the position is asserted to have a bin and be a transfer zone,
     * and the UTR's active WorkAssignment is passed to AscTestUtils.arriveUtrAtTzForOutboundMove.
     */
    private void arriveUtrAtTzForOutboundMove(final String inUtrCheName, final String inTzName) throws BizViolation {
        startHibernateWithAscUser();
        Che che = Che.findCheByShortName(inUtrCheName, ContextHelper.getThreadYard());
        final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTzName, null, EquipBasicLengthEnum.BASIC20, true);
        assertNotNull(pos.getPosBin());
        // The assertion rejects a name that resolves to an ordinary slot, so callers must pass a
        // transfer zone such as S4XY.
        assertTrue("Position should be a cantilever transfer point ", pos.isTransferZone());
        final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
        AscTestUtils.arriveUtrAtTzForOutboundMove(che, pos, wa);
        endHibernate();

    }

    /**
     * Marks the WI's ITV WorkAssignment REJECTED and sets its CHE to IDLE in one session. The WI
     * must have an ITV assignment, since its CHE is read from that assignment.
     */
    private void rejectUtrWorkAssignment(final Serializable inWiGkey) {
        startHibernateWithAscUser();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        WorkAssignment wa = wi.getWiItvWorkAssignment();
        wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        Che che = wa.getWorkassignmentChe();
        che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        endHibernate();
    }

    /**
     * Finishes the crane's active reposition. The drive instruction is taken from the assignment,
     * processAscReposComplete is run, the CHE is placed at the given slot or else at the drive
     * instruction's position, and the drive instruction status is advanced to COMPLETE.
     */
    private void completeRepositionWa(final String inCheName, final String inCompletionSlot)
            throws BizViolation {
        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
            final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
            assertNotNull( "Expected to find a work assignment ", wa);
            // The DriveInstruction is looked up before the completion is processed; its position
            // is the fallback location below.
            DriveInstruction driveInstruction = DriveInstruction.findBy(wa);
            _ascTasks.processAscReposComplete(wa, new Date());
            assertNotNull(driveInstruction);

            LocPosition pos = null;
            // A completion slot puts the CHE somewhere other than the planned target;
            // testNoRepositionWaPriorRepositionToDifferentDestination uses M40052.1 this way.
            if (inCompletionSlot != null) {
                // The completion slot is turned into a BASIC20 yard position in the thread yard,
                // the same way the tests build TP positions.
                pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inCompletionSlot, null, EquipBasicLengthEnum.BASIC20, true);
            } else {
                pos = driveInstruction.getDiPosition();
            }
            che.setCheLastKnownLocPos(pos);
            //Milestone status to complete
            getControlManager().advanceDiStatusForWa(wa, null, DriveInstructionStatusEnum.COMPLETE);
        } finally {
            endHibernate();
        }
    }

    /**
     * With a null name, the WI's MVHS carry CHE index and id must both be null. Otherwise they
     * must equal the named CHE's id and short name.
     */
    private void assertWiMvhsCarryChe(final @NotNull Serializable inWiGkey, final String inUtrCheName) {

        startHibernateWithAscUser();
        WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey));
        if (inUtrCheName == null) {

            assertNull("Work instructions MVHS Carry CHE Index should be null", wi.getMvhsCarryCheIndex());
            assertNull("Work instructions MVHS Carry CHE Id should be null", wi.getMvhsCarryCheId());
            return;
        }

        Che che = Che.findCheByShortName(inUtrCheName, ContextHelper.getThreadYard());
        // The index is compared with the CHE id and the id with the CHE short name, so the two WI
        // fields are checked against different CHE attributes.
        assertEquals("Work instructions MVHS Carry CHE Index should be ", che.getCheId(), wi.getMvhsCarryCheIndex());
        assertEquals("Work instructions MVHS Carry CHE Id should be ", che.getCheShortName(), wi.getMvhsCarryCheId());
        endHibernate();
    }


    /**
     * Checks that the WI's ITV assignment is the WorkAssignment with the given gkey and that the
     * assignment's CHE is the named UTR. The tests use this to detect the assignment swap by key.
     */
    private void assertWiItvWaCarryChe(final @NotNull Serializable inWiGkey, final @NotNull Long inItvWaGkey, final @NotNull String inUtrCheName) {

        startHibernateWithAscUser();

        WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey));
        if (inUtrCheName == null) {
            assertNull("Work instructions MVHS Carry CHE Index should be null", wi.getMvhsCarryCheIndex());
            assertNull("Work instructions MVHS Carry CHE Id should be null", wi.getMvhsCarryCheId());
            return;
        }

        WorkAssignment itvWa = Preconditions.checkNotNull(WorkAssignment.hydrate(inItvWaGkey));
        // Equality with the hydrated assignment shows which of the two captured ITV assignments
        // the WI now points at.
        assertEquals("Unexpected WA linked with Wi ", itvWa, wi.getWiItvWorkAssignment());

        Che che = Che.findCheByShortName(inUtrCheName, ContextHelper.getThreadYard());
        assertEquals("Wrong Work instructions Carry CHE", che, itvWa.getWorkassignmentChe());
        endHibernate();
    }

    /*===================================+
    |            Helpers                 |
    +===================================*/



    private void processCarmgAbortProcess(final boolean inIsAbortOnSet, final String inTpSlot) throws Exception {

        // Shared abort flow. It schedules and dispatches the single TRANSFER_OUT move for
        // 06XY000001 with UTR003 parked at the given TP, then aborts the crane assignment and
        // checks that the scheduler creates no move straight after. It then removes the suspension
        // and changes the stack impediment, and expects one TRANSFER_OUT move again. The flag
        // selects whether the container is lifted before the abort.
        final String filePath = _dataPathMap.get("testCoupledDispatchOutboundUtrMove");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        final Serializable blockGkey = writeModelToDatabase(excelModel);

        assertWorkInstructionWrittenForEachMove(excelModel);
        // UTR003 is parked at the TP in state ATROWTOCOLLECTCNTR before scheduling, so the first
        // dispatcher run can bring the move to UNKNOWN.
        parkUtrAtTp("UTR003", inTpSlot, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //check number of ASC moves
        runCarmgScheduler(blockGkey).assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        runCheDispatcher();
        // The model move for 06XY000001 supplies both the AscMove gkey and the WI gkey.
        IAscMove receivalMove = excelModel.findFirstMoveForUnit("06XY000001");
        Serializable receivalMoveGkey = (Serializable) receivalMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        Serializable receivalWiGkey = (Serializable) receivalMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        assertWaStatusForAscMove(receivalMoveGkey, WaStatusEnum.UNKNOWN);
        startHibernateWithAscUser();
        AscMove moveEntity = AscMove.get(receivalMoveGkey);
        assertNotNull(moveEntity);

        // The crane WorkAssignment gkey from the AscMove is the key that the unladen, lifted and
        // abort events below are sent with.
        WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
        assertNotNull(wa);

        Long gkey = wa.getWorkassignmentGkey();
        Che c06xye = Che.findCheByShortName("C06XYE", ContextHelper.getThreadYard());
        assertNotNull(c06xye);
        Long c06xyeGkey = c06xye.getCheGkey();
        endHibernate();

        //ASC is at TZ unladen
        processAscAtTzUnladen(gkey);
        //For an abort on set, the container must have been lifted first
        if (inIsAbortOnSet) {
            processAscContainerLifted(gkey);
        }
        //Sending abort order
        abortTheOrder(gkey);
        // The entity was loaded in a closed session; only its primary key is used to read the
        // status, which must now be ABORTED.
        assertWaStatusForAscMove(moveEntity.getPrimaryKey(), WaStatusEnum.ABORTED);

        //execute the carmg scheduler, the aborted move should not be rescheduled yet.
        runCarmgScheduler(blockGkey).assertSuccess();
        // No TRANSFER_OUT move exists straight after the abort. One is expected again only after
        // the suspend state and the stack impediment are changed further down.
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        startHibernateWithAscUser();
        Che c06xye1 = (Che) HibernateApi.getInstance().get(Che.class, c06xyeGkey);
        assertNotNull(c06xye1);

        // Find the active work assignment for the CHE
        WorkAssignment wa1 = getControlFinder().findActiveWorkAssignmentForChe(c06xye1);
        endHibernate();

        //complete the in-progress AscMove so that the CRANE CHE can pick the container up again.
        if (inIsAbortOnSet) {
            completeInProgressAscMove(wa1.getWorkassignmentGkey());
        }
        startHibernateAtYard1111();
        // Pending changes are flushed before the active UFV is queried in this session.
        _hibernateApi.flush();

        UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits("06XY000001");
        assertNotNull(ufv);
        WorkInstruction wi = ufv.getNextWorkInstruction(); //the ASC WI
        StackStatus status;
        // After an abort on set the container has been lifted, so both the ASC WI and the next
        // (carry) WI are unsuspended, and the stack status is taken at the ASC WI's to-position
        // bin.
        if (inIsAbortOnSet) {
            WorkInstruction wi1 = wi.getNextWorkInstruction();
            wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
            wi1.updateWiSuspendState(WiSuspendStateEnum.NONE);  //this is the carry WI to proceed
            status = YardTestUtils.findOrCreateStackStatus(wi.getWiToPosition().getPosBin());
        } else {
            // Without a lift, only the ASC WI is unsuspended, and the stack status is taken at its
            // from-position bin.
            wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
            status = YardTestUtils.findOrCreateStackStatus(wi.getWiFromPosition().getPosBin());
        }
        // The chosen stack status gets the impediment value ' '; the scheduler run below is
        // expected to produce one TRANSFER_OUT move again after this.
        StackStatusUtils.updateImpedimentStatus(status, ' ');
        endHibernate();
        //Run the scheduler to reschedule the container move.
        runCarmgScheduler(blockGkey).assertSuccess();

        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    }

    /**
     * Builds the handler input for the WorkAssignment gkey with the current time and a null third
     * parameter, and passes it to orderAborted.
     */
    protected void abortTheOrder(Serializable inWaGkey) {
        Map<String, Object> map = handlerInputMap(getParam(inWaGkey, new Date(), null));
        orderAborted(map);
    }


    /**
     * Maps each scenario key to its spreadsheet path. Some keys share a file, such as
     * testSingleUtrOutboundMoveWithoutReposition and
     * testSingleUtrOutboundMoveDispatchedToAnotherUtr.
     */
    private void createDataPathMap() {
        // A new map is assigned on each setUp call, so a change one test makes to the map does not
        // carry into the next.
        _dataPathMap = new HashMap<>();
        _dataPathMap.put("testAscMoveIntraStackSuccessfulDispatch", "testdata/ascdata/dispatcher/carmg/singleTestCases/CarmgMovesForIntraStackSuccessfulDispatch.xlsx");
        _dataPathMap.put("testCarmgSingleReceival", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.singleUnitReceival.xlsx");
        _dataPathMap.put("testCarmgSingleDelivery", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.singleUnitDelivery.xlsx");
        _dataPathMap.put("testDispatchFailsForDeliveryBeforeReceival", "testdata/ascdata/carmg/singleTestCases/CarmgRoadMoveSaTestSuite.dualMoveFromSameBlock.xlsx");
        _dataPathMap.put("testSingleUtrInboundMove", "testdata/ascdata/dispatcher/carmg/singleTestCases/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
        // This file and the one under testSingleUtrOutboundMoveDispatchedToAnotherUtr are the
        // same, so tests under either key start from the same outbound data.
        _dataPathMap.put("testSingleUtrOutboundMoveWithoutReposition", "testdata/ascdata/dispatcher/carmg/singleTestCases/CarmgUtrMoveSaTestSuite.singleCoupledOutboundTruckInTransferZone.xlsx");
        _dataPathMap.put("testUtrOutboundMoveWithCheReposition", "testdata/ascdata/dispatcher/carmg/singleTestCases/CarmgUtrMoveSaTestSuite.singleCoupledOutboundTruckInTransferZoneReposition.xlsx");
        _dataPathMap.put("testSingleUtrOutboundMoveDispatchedToAnotherUtr", "testdata/ascdata/dispatcher/carmg/singleTestCases/CarmgUtrMoveSaTestSuite.singleCoupledOutboundTruckInTransferZone.xlsx");
        _dataPathMap.put("testSingleUtrOutboundMoveNoUtrDispatchedForThisMove", "testdata/ascdata/dispatcher/carmg/singleTestCases/CarmgUtrMoveSaTestSuite.singleCoupledOutboundNoTruckDispatched.xlsx");
        _dataPathMap.put("testDualUtrInboundMove","testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.dualCoupledInboundInTransferZone.xlsx");
        _dataPathMap.put("testDualUtrOutboundMove","testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.dualCoupledOutboundInTransferZone.xlsx");
        _dataPathMap.put("testUtrOutboundMovePlannedToStraddleTz", "testdata/ascdata/dispatcher/carmg/singleTestCases/CarmgUtrMoveSaTestSuite.singleCoupledOutboundMoveToStraddleTz.xlsx");
        _dataPathMap.put("testTwinInterstackFromSameBayToSameBay","testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.twinCoupledInterblockTruckInTransferZone.xlsx");
        // Scenario for the coupled outbound delivery used by processCarmgAbortProcess and
        // testManualDispDispatchedUtrInDifferentTp.
        _dataPathMap.put("testCoupledDispatchOutboundUtrMove", "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
        _dataPathMap.put("twinCoupledUnitDeliveryAfterRehandle","testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitDeliveryAfterRehandle.xlsx");
    }
}
