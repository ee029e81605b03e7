/*
 * Writes a test-built quay crane inventory model into the database as persisted domain entities.
 * writeModelToDatabase first waits for crane positions to load. It then runs a chain of steps,
 * each in its own PersistenceTemplate transaction: a one-time vessel visit setup, apron block
 * creation, creation and activation of load and discharge work queues on the crane's point of
 * work, one work instruction per move, twin linking and point-of-work pool assignment. Steps pass
 * state to each other through gkey fields and look entities up again by gkey through getEntity.
 * Each move builder receives the gkey of the work instruction created for it, and twinning later
 * reads it.
 */
package com.talbero.control.business.craneinventory.builder;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.craneinventory.model.QcPositionFactory;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.portal.ICraneSlotOccupantPositionLoader;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.testharness.che.CheBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Translates from the test oriented initialization to domain classes in the database.
 */
public class QuayCraneInventoryModelWriter implements N4Resolver {
    private static final Logger LOGGER = Logger.getLogger(QuayCraneInventoryModelWriter.class);
    /**
     * Static, so the vessel visit setup runs at most once per JVM across all writer instances;
     * later instances reuse the static vessel visit gkey it stored.
     */
    private static final AtomicBoolean ONE_TIME_SETUP = new AtomicBoolean();
    /**
     * The counters are static, so numbers keep rising across instances in the same JVM, starting
     * at 1.
     */
    private static final AtomicInteger QC_TRAN_ID = new AtomicInteger();
    /**
     * Each setupWorkQueues call takes two numbers, for example 1 and 2 on the first run and 3 and
     * 4 on the next, so queue names never repeat within a JVM.
     */
    private static final AtomicInteger WQ_NUMBER = new AtomicInteger();
    /**
     * Static because only the one-time setup assigns it; every later writer instance must see the
     * gkey that the first instance stored.
     */
    private static Long _vesselVisitGkey;
    private final UserContext _userContext;

    /**
     * Source of the crane, moves, CHE model and yard model that the steps below read and update.
     */
    private final QuayCraneInventoryModelBuilder _model;

    /**
     * The gkeys carry entities from one transaction to the next, because each step of
     * writeModelToDatabase runs in a separate PersistenceTemplate call.
     */
    private Long _loadWqGkey;
    private Long _dischargeWqGkey;
    private Long _powGkey;
    private Long _qcGkey;

    /**
     * Chooses between the two vessel visit setups. It only matters if it is set before the first
     * writeModelToDatabase call in the JVM, because oneTimeSetup never runs again after that.
     */
    private boolean _setupVesselVisitFromDefaultShipFile;

    /**
     * Bare vessel slot, used as the default load destination slot and as the default discharge
     * last-known slot.
     */
    private static final String DEFAULT_VESSEL_POS = "010201";
    private static final String VV_ID = "CIVV";
    private static final String YARD_WQ = "TEST-WQ";
    public static final String APRON_BLOCK_ID = "APRN";
    /**
     * Vessel visit id that setupVesselVisitFromDefaultShipFile creates, and the id of the vessel
     * class built from the ship file.
     */
    public static final String VV_ID_FROM_DEFAULT_SHIP_FILE = "CGBO";
    public static final String SLOT_ID_FROM_DEFAULT_SHIP_FILE = "932072";
    /**
     * Ship file read to build a vessel class with a bin model when the ship-file setup is
     * selected.
     */
    private static final String DEFAULT_SHIP_FILE_LOCATION = "testdata/CMA.CGBO.CMA CGM BOUGAINVILLE.nsd";


    /**
     * Only stores the model and user context; nothing touches the database until
     * writeModelToDatabase.
     */
    public QuayCraneInventoryModelWriter(final QuayCraneInventoryModelBuilder inModel, final UserContext inUserContext) {
        _model = inModel;
        _userContext = inUserContext;
    }

    private Integer nextQcTranId() {
        return QC_TRAN_ID.incrementAndGet();
    }

    private Integer nextWqNumber() {
        return WQ_NUMBER.incrementAndGet();
    }

    /**
     * Fluent setter that returns this, so it can be chained before writeModelToDatabase.
     */
    public QuayCraneInventoryModelWriter setUpVesselVisitFromDefaultShipFile() {
        _setupVesselVisitFromDefaultShipFile = true;
        return this;
    }

    /**
     * Setup tests, Fails if setup called in transaction
     *
     * @throws InterruptedException - if the test thread is interrupted
     * @throws TimeoutException - if the database fails to load the QC
     * @throws ExecutionException - if the database failed to load the QC (in a manner outside the normal timeout)
     */
    public void writeModelToDatabase() throws InterruptedException, TimeoutException, ExecutionException {
        // Each step below opens its own PersistenceTemplate transaction, so the call is refused
        // while this thread already has a bound transaction.
        Preconditions.checkState(!TransactionParms.isBound(), "cannot be called from inside a transaction");
        // Crane positions are loaded before anything is written. This blocks for up to 15 seconds
        // and propagates timeout or execution failures.
        loadCranePositions();
        // compareAndSet lets exactly one caller win, even across threads. The flag is set before
        // the setup runs, so if that setup fails, later calls do not retry it.
        if (ONE_TIME_SETUP.compareAndSet(false, true)) {
            new PersistenceTemplate(_userContext).invokeRunnable(this::oneTimeSetup).throwIfError();
        }

        // The point-of-work gkey comes from the crane builder; setupWorkQueues and
        // assignPowChePool both load the point of work with it.
        _powGkey = (Long) _model.getCrane().getValue(CheBuilder.POW_GKEY);
        // The order matters. Work queues must exist before createMoves reads their gkeys, and
        // createMoves stores the work instruction gkeys that twinUpMoves reads. throwIfError stops
        // the chain at the first failed transaction.
        new PersistenceTemplate(_userContext).invokeRunnable(this::setupApron).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::setupWorkQueues).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::createMoves).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::twinUpMoves).throwIfError();
        new PersistenceTemplate(_userContext).invokeRunnable(this::assignPowChePool).throwIfError();
    }

    private void loadCranePositions() throws InterruptedException, TimeoutException, ExecutionException {
        // The loader is fetched by bean name from the application context.
        final ICraneSlotOccupantPositionLoader slotOccupantPositionLoader = (ICraneSlotOccupantPositionLoader) PortalApplicationContext.getBean("craneSlotOccupantPositionLoader");

        final CompletableFuture<Void> cf = slotOccupantPositionLoader.loadCranePositionsForAllActiveYards(_userContext, MessageCollectorFactory.createMessageCollector());

        // get with a timeout throws TimeoutException if loading is not finished within 15 seconds,
        // and ExecutionException if loading failed.
        cf.get(15, TimeUnit.SECONDS);
        if (!cf.isDone()) {
            Assert.fail("Crane positions not loaded");
        }
    }


    /**
     * The flag picks the vessel visit source. A BizViolation from the ship-file path is turned
     * into a test failure instead of being propagated.
     */
    private void oneTimeSetup() {
        if (_setupVesselVisitFromDefaultShipFile) {
            try {
                setupVesselVisitFromDefaultShipFile();
            } catch (BizViolation inBizViolation) {
                Assert.fail("Failed to setup vessel visit from default ship file " + inBizViolation.getMessage());
            }
        } else {
            setupVesselVisit();
        }
    }

    private void setupApron() {
        YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);
    }

    private void setupWorkQueues() {
        final PointOfWork pow = getEntity(PointOfWork.class, _powGkey);
        // Use different work queues per run.
        final String loadQueueName = "CIVV-loadwq-" + nextWqNumber();
        // On a first run the names are, for example, CIVV-loadwq-1 and CIVV-dischwq-2, because
        // each call to nextWqNumber advances the shared counter.
        final String dischargeQueueName = "CIVV-dischwq-" + nextWqNumber();
        final WorkQueue loadWq = InventoryTestUtils.findOrCreateWorkQueue(loadQueueName, WqTypeEnum.LOAD);
        org.junit.Assert.assertNotNull(loadWq);
        _loadWqGkey = loadWq.getWqGkey();
        // Activation ties the queue to the crane's point of work through a work shift. The
        // discharge queue follows the same path below.
        activateWq("LoadWs", loadWq, pow);


        final WorkQueue dischargeWq = InventoryTestUtils.findOrCreateWorkQueue(dischargeQueueName, WqTypeEnum.DISCH);
        org.junit.Assert.assertNotNull(dischargeWq);
        _dischargeWqGkey = dischargeWq.getWqGkey();
        activateWq("DischargeWs", dischargeWq, pow);
    }

    private void activateWq(@NotNull final String inWsName, @NotNull final WorkQueue inWq, @NotNull final PointOfWork inPow) {
        // The shift starts now and lasts 8 hours, passed as 28,800,000 milliseconds.
        final WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift(inWsName, inPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
        workShift.setWorkshiftVisit("CIVV");
        // Both the shift entity and its pkey are recorded on the queue.
        inWq.updateWqFirstRelatedShift(workShift);
        inWq.updateWqFirstRelatedShiftPkey(workShift.getWorkshiftPkey());
        inWq.updateWqPow(inPow);
        inWq.updateWqPosLocType(LocTypeEnum.VESSEL);
        inWq.updateWqPosLocId("CIVV");
        // The queue becomes active only after its shift, point of work and vessel location are
        // set.
        inWq.setActive(Boolean.TRUE);
    }

    /**
     * Creates a vessel visit on the default vessel class, advances it to ARRIVED if needed, places
     * it on a newly created berth and keeps its gkey in the static field.
     */
    private void setupVesselVisit() {
        final VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
        final CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(VV_ID, vesselClass.getVesclassId(),
                "POPEYE", ContextHelper.getThreadFacility());

        // Only CREATED and INBOUND visits are advanced to ARRIVED; a visit in any other phase
        // keeps its phase.
        if (vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
            vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        }

        final Berth berth = ControlTestUtils.createBerth();
        ControlTestUtils.placeVesselVisitOnBerth(vesselVisit, berth);
        _vesselVisitGkey = vesselVisit.getCvGkey();
    }

    /**
     * Static because it touches only static state. It follows the same path as setupVesselVisit,
     * but the vessel class and its bin model come from the ship file, and it throws BizViolation
     * if that load fails.
     */
    private static void setupVesselVisitFromDefaultShipFile() throws BizViolation {
        final VesselClass vesselClass = ControlTestUtils.setUpVesselClassWithBinModelFromShipFile(VV_ID_FROM_DEFAULT_SHIP_FILE, DEFAULT_SHIP_FILE_LOCATION, ContextHelper.getThreadUserContext());

        final CarrierVisit carrierVisit = BaseArgoTestCase.createTestVesselVisit(VV_ID_FROM_DEFAULT_SHIP_FILE, vesselClass.getVesclassId(),
                "POPEYE", ContextHelper.getThreadFacility());

        if (carrierVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || carrierVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
            carrierVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        }

        final Berth berth = ControlTestUtils.createBerth();
        ControlTestUtils.placeVesselVisitOnBerth(carrierVisit, berth);
        _vesselVisitGkey = carrierVisit.getCvGkey();
    }


    /**
     * Create moves and record the work instruction gkey on each move builder.
     *
     * @throws BizViolation - just in case things go wrong
     */
    private void createMoves() throws BizViolation {
        // Moves are handled in list order. Any move kind other than load, discharge or yard move
        // is skipped and gets no work instruction gkey.
        for (final QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder : _model.getMoves()) {
            final WiMoveKindEnum moveKind = (WiMoveKindEnum) moveBuilder.getValue(QuayCraneInventoryModelBuilder.WI_MOVE_KIND);
            if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                createLoadMove(moveBuilder);
            } else if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                createDischargeMove(moveBuilder);
            } else if (WiMoveKindEnum.YardMove.equals(moveKind)) {
                createYardMove(moveBuilder);
            }
        }
    }


    /**
     * Makes the unit outbound on the vessel visit, sets its door direction and weight, and can
     * first put it in the crane's back reach. It then creates a PLANNED VeslLoad work instruction
     * in the load queue, aimed at a vessel slot.
     */
    private void createLoadMove(final QuayCraneInventoryModelBuilder.QcMoveBuilder inMove) throws BizViolation {
        final CarrierVisit vesselVisit = getEntity(CarrierVisit.class, _vesselVisitGkey);
        final WorkQueue loadQueue = getEntity(WorkQueue.class, _loadWqGkey);
        final EquipBasicLengthEnum ctrLength = (EquipBasicLengthEnum) inMove.getValue(QuayCraneInventoryModelBuilder.CTR_LENGTH);
        final UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfv().getUfvGkey());
        Assert.assertNotNull(ufv);
        ufv.updateObCv(vesselVisit);
        // findResource falls back to the given default, so an unset current door direction becomes
        // SOUTH.
        ufv.updateCurrentDoorDir((DoorDirectionEnum) inMove.findResource(QuayCraneInventoryModelBuilder.CURRENT_DOOR_DIRECTION, DoorDirectionEnum.SOUTH));
        ufv.getUfvUnit().updateGoodsAndCtrWtKg(inMove.getGrossContainerWeightInKg());

        // A missing backreach property is treated as false.
        final Boolean shouldMoveToBr = (Boolean) inMove.getValue(QuayCraneInventoryModelBuilder.MOVE_TO_BACKREACH);
        if (shouldMoveToBr != null && shouldMoveToBr) {
            ufv.updateLastKnownPosition(getDefaultBackReachLane(), new Date());
        }

        // Without SLOT_ON_VESSEL the destination slot is 010201, and without
        // PLANNED_DOOR_DIRECTION the door is AFT.
        final String vesselSlot = (String) inMove.findResource(QuayCraneInventoryModelBuilder.SLOT_ON_VESSEL, DEFAULT_VESSEL_POS);
        final DoorDirectionEnum plannedDoorDirection = (DoorDirectionEnum) inMove.findResource(QuayCraneInventoryModelBuilder.PLANNED_DOOR_DIRECTION, DoorDirectionEnum.AFT);
        final LocPosition destination = LocPosition.createLocPosition(vesselVisit, vesselSlot, plannedDoorDirection.getKey());
        final WorkInstruction carryWi = InventoryTestUtils.createWorkInstruction(
            ufv.getUyvForYard(loadQueue.getWqYard()),
            loadQueue,
            WiMoveKindEnum.VeslLoad,
            WiMoveStageEnum.PLANNED,
            destination);
        org.junit.Assert.assertNotNull(carryWi);
        carryWi.setEstimatedMoveTime(Calendar.getInstance().getTime());
        carryWi.updateWiPushrateTimeOffset(0L);
        carryWi.updateWiDoorDirection((DoorDirectionEnum) inMove.findResource(QuayCraneInventoryModelBuilder.PLANNED_DOOR_DIRECTION, DoorDirectionEnum.AFT));
        // The Boolean.FALSE default keeps the unboxing below from seeing null when STRICT_LOADING
        // is unset.
        final boolean strictLoading = (Boolean) inMove.findResource(QuayCraneInventoryModelBuilder.STRICT_LOADING, Boolean.FALSE);
        carryWi.updateWiIsStrictLoad(strictLoading);
        carryWi.setFieldValue(MovesField.WI_XPS_OBJECT_VERSION, 1L);
        // The builder records the fixed full default vessel position string.
        inMove.withPosOnVessel(getDefaultVesselPosition());
        // twinUpMoves reads this gkey to load the instruction again in a later transaction.
        inMove.setWiGkey(carryWi.getWiGkey());
        LOGGER.debug("created load work instruction: " + carryWi.describeWi() + " for move " + inMove);
    }

    /**
     * Rectifies the unit to inbound S20 on the vessel visit and puts it either in the back reach
     * or on a vessel slot. It then creates a VeslDisch work instruction in the discharge queue,
     * aimed at a yard position.
     */
    private void createDischargeMove(final QuayCraneInventoryModelBuilder.QcMoveBuilder inMove) throws BizViolation {
        final CarrierVisit vesselVisit = getEntity(CarrierVisit.class, _vesselVisitGkey);
        final WorkQueue dischargeQueue = getEntity(WorkQueue.class, _dischargeWqGkey);
        final EquipBasicLengthEnum ctrLength = (EquipBasicLengthEnum) inMove.getValue(QuayCraneInventoryModelBuilder.CTR_LENGTH);
        final UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfv().getUfvGkey());
        Assert.assertNotNull(ufv);
        // Rectifying with these parms sets the inbound carrier and the transit state in one call.
        final RectifyParms rectifyParms = new RectifyParms();
        rectifyParms.setIbCv(vesselVisit);
        rectifyParms.setUfvTransitState(UfvTransitStateEnum.S20_INBOUND);
        ufv.rectify(rectifyParms);
        ufv.getUfvUnit().updateGoodsAndCtrWtKg(inMove.getGrossContainerWeightInKg());

        // posOnVessel reads POS_ON_VESSEL and falls back to the full position string, and
        // defaultVesselSlot reads SLOT_ON_VESSEL and falls back to the bare slot 010201.
        final String posOnVessel = (String) inMove.findResource(QuayCraneInventoryModelBuilder.POS_ON_VESSEL, getDefaultVesselPosition());
        final String defaultVesselSlot = (String) inMove.findResource(QuayCraneInventoryModelBuilder.SLOT_ON_VESSEL, DEFAULT_VESSEL_POS);
        final DoorDirectionEnum ufvDoor = (DoorDirectionEnum) inMove.findResource(QuayCraneInventoryModelBuilder.CURRENT_DOOR_DIRECTION, DoorDirectionEnum.SOUTH);
        final Boolean shouldMoveToBr = (Boolean) inMove.getValue(QuayCraneInventoryModelBuilder.MOVE_TO_BACKREACH);
        // With the backreach flag set the unit starts in the crane's back reach; otherwise it
        // starts on the vessel at the chosen slot and door.
        if (shouldMoveToBr != null && shouldMoveToBr) {
            ufv.updateLastKnownPosition(getDefaultBackReachLane(), new Date());
        }
        else
        {
            ufv.updateLastKnownPosition(LocPosition.createVesselPosition(vesselVisit, defaultVesselSlot, ufvDoor.getKey()), new Date());
        }
        ufv.updateCurrentDoorDir(ufvDoor);
        // The builder's coordinate is used if it has one; otherwise the default stack at block A
        // is used.
        final LocPosition destination = getDestinationYardPosition(inMove, ctrLength);
        // The move stage defaults to PLANNED when WI_MOVE_STAGE is unset; otherwise the builder's
        // stage is used as given.
        final WiMoveStageEnum moveStage = (inMove.getValue(QuayCraneInventoryModelBuilder.WI_MOVE_STAGE) == null) ? WiMoveStageEnum.PLANNED
                : (WiMoveStageEnum) inMove.getValue(QuayCraneInventoryModelBuilder.WI_MOVE_STAGE);
        final WorkInstruction carryWi = InventoryTestUtils.createWorkInstruction(
            ufv.getUyvForYard(dischargeQueue.getWqYard()),
            dischargeQueue, WiMoveKindEnum.VeslDisch,
            moveStage,
            destination);
        org.junit.Assert.assertNotNull(carryWi);
        carryWi.setEstimatedMoveTime(Calendar.getInstance().getTime());
        carryWi.updateWiPushrateTimeOffset(0L);
        carryWi.updateWiDoorDirection((DoorDirectionEnum) inMove.findResource(QuayCraneInventoryModelBuilder.PLANNED_DOOR_DIRECTION, DoorDirectionEnum.AFT));
        carryWi.setFieldValue(MovesField.WI_XPS_OBJECT_VERSION, 1L);
        // The builder records the position read from POS_ON_VESSEL or its default, which can
        // differ from the slot used as the last-known position.
        inMove.withPosOnVessel(posOnVessel);
        inMove.setWiGkey(carryWi.getWiGkey());
        LOGGER.debug("created discharge work instruction: " + carryWi.describeWi() + " for move " + inMove);
    }

    /**
     * Plans a move within the thread's yard through the TEST-WQ queue to the destination slot,
     * without any vessel visit. Unlike the vessel moves, it also records the yard-measured weight,
     * and the planned door defaults to SOUTH instead of AFT.
     */
    private void createYardMove(final QuayCraneInventoryModelBuilder.QcMoveBuilder inMove) throws BizViolation {

        final EquipBasicLengthEnum ctrLength = (EquipBasicLengthEnum) inMove.getValue(QuayCraneInventoryModelBuilder.CTR_LENGTH);
        final UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfv().getUfvGkey());
        Assert.assertNotNull(ufv);
        final DoorDirectionEnum ufvDoor = (DoorDirectionEnum) inMove.findResource(QuayCraneInventoryModelBuilder.CURRENT_DOOR_DIRECTION, DoorDirectionEnum.SOUTH);
        ufv.updateCurrentDoorDir(ufvDoor);
        ufv.getUfvUnit().updateGoodsAndCtrWtKg(inMove.getGrossContainerWeightInKg());
        ufv.getUfvUnit().updateUnitGoodsAndCtrWtKgYardMeasured(inMove.getYardMeasuredContainerWeightInKg());

        final LocPosition destination = getDestinationYardPosition(inMove, ctrLength);
        // Only the destination slot string is passed, taken from a position built for the
        // container length.
        final WorkInstruction wi = ControlTestUtils.planUnitYardMove(ufv.getUyvForYard(ContextHelper.getThreadYard()),
                destination.getPosSlot(), YARD_WQ);
        Assert.assertNotNull(wi);
        wi.setEstimatedMoveTime(Calendar.getInstance().getTime());
        wi.updateWiPushrateTimeOffset(0L);
        wi.updateWiDoorDirection((DoorDirectionEnum) inMove.findResource(QuayCraneInventoryModelBuilder.PLANNED_DOOR_DIRECTION, DoorDirectionEnum.SOUTH));
        wi.updateWiOriginalFromQual("Y");
        wi.setFieldValue(MovesField.WI_XPS_OBJECT_VERSION, 1L);
        inMove.setWiGkey(wi.getWiGkey());
        LOGGER.debug("Planned yard move work instruction: " + wi.describeWi() + " for move " + inMove);
    }

    /**
     * For each move that has a twin, loads both work instructions by the gkeys from createMoves,
     * marks them PREV and NEXT, and copies the move's tran id to the twin. If A and B name each
     * other, the first pass gives B A's tran id. The second pass then gives A B's tran id, which
     * is A's own, so both end up equal.
     */
    private void twinUpMoves() {
        for (final QuayCraneInventoryModelBuilder.QcMoveBuilder move : _model.getMoves()) {
            final QuayCraneInventoryModelBuilder.QcMoveBuilder twinMove = move.getTwinMove();
            if (twinMove == null) {
                continue;
            }
            final WorkInstruction wi = getEntity(WorkInstruction.class, move.getWiGkey());
            final WorkInstruction twinWi = getEntity(WorkInstruction.class, twinMove.getWiGkey());
            Tuple<TwinWithEnum, TwinWithEnum> twinTuple = resolveTwinWithEnum(wi, twinWi);
            wi.updateWiTwinWith(twinTuple.getFirst());
            twinWi.updateWiTwinWith(twinTuple.getSecond());
            // The tran id is written only on the builder, not on any entity.
            twinMove.withProperty(QuayCraneInventoryModelBuilder.TRAN_ID, move.getTranId());
        }
    }

    /**
     * The first ITV the CHE model finds lends its pool as the point-of-work owner pool; if there
     * is no ITV, the pool is left as it was.
     */
    private void assignPowChePool() {
        final PointOfWork pow = getEntity(PointOfWork.class, _powGkey);
        final CheBuilder itv = _model.getCheModel().findOneItv();
        if (itv != null) {
            final Che itvChe = getEntity(Che.class, itv.getCheGkey());
            pow.updatePointofworkOwnerPool(itvChe.getChePool());
        }
    }

    /**
     * The two sequences must differ by exactly 1 in either direction, otherwise a programming
     * failure is thrown after logging both instructions.
     */
    private static Tuple<TwinWithEnum, TwinWithEnum> resolveTwinWithEnum(final WorkInstruction inWi, final WorkInstruction inTwinWi) {

        final Long wiSeq = inWi.getWiSequence();
        final Long twinWiSeq = inTwinWi.getWiSequence();
        if (Math.abs(wiSeq - twinWiSeq) != 1) {
            LOGGER.error("Moves cannot be twinned" + inWi.describeWi() + "<>" + inTwinWi.describeWi());
            throw BizFailure.createProgrammingFailure("Moves cannot be twinned, they are not subsequent in workqueue");
        }

        // The instruction with the higher sequence is marked PREV and its twin NEXT. For example,
        // sequences 5 and 4 give (PREV, NEXT), and 4 and 5 give (NEXT, PREV).
        return wiSeq > twinWiSeq ? Tuple.create(TwinWithEnum.PREV, TwinWithEnum.NEXT): Tuple.create(TwinWithEnum.NEXT, TwinWithEnum.PREV);
    }



    // Notes, this fails if there is not an active cassette, the test should choose a position in the qc house.
    private LocPosition getDefaultBackReachLane() throws BizViolation {
        // Resolves a transfer-point position from the crane name; the BizViolation it may raise
        // passes up to the move creators.
        return ControlUtils.getQcTpLocPosition(_model.getCraneName());
    }

    private String getMainTrolleyPosition() {

        // Builds the main waterside high bollard position for the model's crane and returns it as
        // a string.
        return QcPositionFactory.createMainWatersideHighBollard(_model.getCraneName()).getEciQcPosition();
    }

    private String getDefaultEquipType(final EquipBasicLengthEnum inBasicLengthEnum) {
        // BASIC40 maps to "4000"; any other length, including null, maps to "2100".
        return EquipBasicLengthEnum.BASIC40.equals(inBasicLengthEnum) ? "4000" : "2100";
    }

    /**
     * Full position string on the CIVV vessel, used as the default POS_ON_VESSEL for discharges
     * and recorded for every load.
     */
    private static String getDefaultVesselPosition() {
        return "VESSEL.CIVV.01.02.01"; // Use the most basic vessel position for now.
    }

    private LocPosition getDefaultVesselPositionForLoad() {
        final CarrierVisit vv = getEntity(CarrierVisit.class, _vesselVisitGkey);
        // Same default slot and AFT door that load moves fall back to, built on the stored vessel
        // visit.
        return LocPosition.createVesselPosition(vv, DEFAULT_VESSEL_POS, DoorDirectionEnum.AFT.getKey());
    }

    private LocPosition getDefaultYardPositionForDischarge(final EquipBasicLengthEnum inLength) {
        // Use /APRON or something? Nonsense yard position for now (need to derive from crane position, extract assertions and move to ControlTestUtils)
        final IBlockRange range = new BasicBlockRange("A", 1, 1, 1, 1, 1, 1, null);
        final BasicCoordinate c1 = new BasicCoordinate(range);
        YardStack yardStack = RtgTestUtils.getYardStackForCoordinate(c1);
        // The test fails here if block A has no stack at that coordinate.
        Assert.assertNotNull(yardStack);

        // The tier comes from the coordinate's first tier index.
        return (LocPosition.createYardPosition(ContextHelper.getThreadYard(), yardStack, "",
            inLength, Long.valueOf(c1.getFirstTierIndex())));
    }

    /**
     * Returns the DESTINATION_YARD_POSITION coordinate converted to a yard position when the
     * builder has one, or the block A default when it does not.
     */
    private LocPosition getDestinationYardPosition(@NotNull final QuayCraneInventoryModelBuilder.QcMoveBuilder inDischargeMove, final EquipBasicLengthEnum inLength) {
        final Optional<ICoordinate> optional = inDischargeMove.findResourceOptional(QuayCraneInventoryModelBuilder.DESTINATION_YARD_POSITION);
        if (!optional.isPresent()) {
            return getDefaultYardPositionForDischarge(inLength);
        }
        return convertToLocPosition(optional.get(), inLength);
    }

    private LocPosition convertToLocPosition(@NotNull final ICoordinate inCoordinate, final EquipBasicLengthEnum inLength) {
        // The yard model maps the coordinate to the gkey of a persisted bin, which is then loaded.
        final Long binGkey = _model.getYardModel().getCoordinateGkey(inCoordinate);
        final AbstractBin bin = getEntity(AbstractBin.class, binGkey);
        // A tier is passed only for a single-tier coordinate; a multi-tier coordinate passes null
        // and leaves the tier unset.
        return (LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin, "", inLength,
                inCoordinate.isSingleTier() ? Long.valueOf(inCoordinate.getFirstTierIndex()) : null));
    }
}
