/*
 * Writes a test work-instruction model into the database so that control tests start from known
 * yard, X-ray and rail moves. writeModelToDatabase runs a fixed sequence of separate transactions:
 * a once-per-JVM track setup, then rail entity creation, move writing, twinning and pool
 * assignment. Rail entities created in the first phase are kept only as gkeys in instance fields,
 * and later phases reload them by key. Each written move records its new work-instruction gkey on
 * its WiBuilder, which the twinning and pool phases read back, so the phases must run in this
 * order.
 */
package com.talbero.control.testharness.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.Railroad;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.testharness.che.CheBuilder;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WiModelWriter implements N4Resolver {

    private static final Logger LOGGER = Logger.getLogger(WiModelWriter.class);
    /**
     * Name of the work queue that yard moves are planned into by planUnitYardMove.
     */
    private static final String YARD_WQ_NAME = "TEST";
    /**
     * Name of the work queue that X-ray moves are planned into, kept apart from the yard queue.
     */
    private static final String XRAY_WQ_NAME = "XRAY_TEST";

    /**
     * Static, so the track plan and transfer zone setup runs at most once across all writer
     * instances in the JVM, not once per model.
     */
    private final static AtomicBoolean ONE_TIME_SETUP = new AtomicBoolean();

    private final UserContext _userContext;
    private final WiModel _model;

    /**
     * These four gkeys are filled by createRailEntities and read by the rail move writers and
     * assignPowChePool in later transactions; they stay null until createRailEntities has run.
     */
    private Long _genericRailVisitGkey;
    private Long _railDischargeQueueGkey;
    private Long _railLoadQueueGkey;
    private Long _rgcGkey;

    public WiModelWriter(WiModel inModel, UserContext inUserContext) {
        this._model = inModel;
        this._userContext = inUserContext;
    }

    public void writeModelToDatabase() throws InterruptedException, TimeoutException, ExecutionException {
        // Each phase below opens its own transaction, so this must start outside any bound
        // transaction.
        Preconditions.checkState(!TransactionParms.isBound(), "cannot be called from inside a transaction");

        // compareAndSet lets only the first caller flip the flag and run the setup; every later
        // call, from any instance, skips it.
        if (ONE_TIME_SETUP.compareAndSet(false, true)) {
            new PersistenceTemplate(_userContext)
                    .invokeRunnable(this::oneTimeSetup)
                    .throwIfError();
        }

        // Rail entities must exist before writeMoves, because the rail load and discharge writers
        // look up the railcar visit, queues and RGC by the gkeys stored here.
        new PersistenceTemplate(_userContext)
                .invokeRunnable(this::createRailEntities)
                .throwIfError();

        new PersistenceTemplate(_userContext)
                .invokeRunnable(this::writeMoves)
                .throwIfError();

        // Twinning runs after all moves are written, since it needs every builder's
        // work-instruction gkey and sequence.
        new PersistenceTemplate(_userContext)
                .invokeRunnable(this::twinUpMoves)
                .throwIfError();

        // Runs last because it reads the first move's work instruction and the RGC gkey written by
        // earlier phases.
        new PersistenceTemplate(_userContext)
                .invokeRunnable(this::assignPowChePool)
                .throwIfError();
    }

    /**
     * Dispatches each model move to a writer by its move kind; a vessel load is accepted only when
     * DEST_XRAY is present and true, so a plain VeslLoad, or any other kind, fails with a
     * programming failure.
     */
    private void writeMoves() throws BizViolation {
        for (WiModel.WiBuilder moveBuilder : _model.getMoves()) {
            final WiMoveKindEnum moveKind = (WiMoveKindEnum) moveBuilder.getValue(WiModel.WI_MOVE_KIND);
            if (WiMoveKindEnum.YardMove.equals(moveKind)) {
                writeInterBlockMove(moveBuilder);
            } else if (WiMoveKindEnum.RailLoad.equals(moveKind)) {
                writeRailLoad(moveBuilder);
            } else if (WiMoveKindEnum.RailDisch.equals(moveKind)) {
                writeRailDischarge(moveBuilder);
            } else if (WiMoveKindEnum.VeslLoad.equals(moveKind) && moveBuilder.containsKey(WiModel.DEST_XRAY) && (Boolean)moveBuilder.getValue(WiModel.DEST_XRAY)) {
                writeXrayMove(moveBuilder);
            } else {
                throw BizFailure.createProgrammingFailure("Unsupported move kind: " + moveKind);
            }
        }
    }

    /**
     * For each move that names a twin, reloads both work instructions by the gkeys set in
     * writeMoves and marks them as each other's PREV or NEXT twin.
     */
    private void twinUpMoves() {
        for (WiModel.WiBuilder move : _model.getMoves()) {
            WiModel.WiBuilder twinMove = move.getTwinMove();

            if (twinMove == null) {
                continue;
            }

            WorkInstruction wi = getEntity(WorkInstruction.class, move.getWiGkey());
            WorkInstruction twinWi = getEntity(WorkInstruction.class, twinMove.getWiGkey());

            Tuple<TwinWithEnum, TwinWithEnum> twinTuple = resolveTwinWithEnum(wi, twinWi);
            wi.updateWiTwinWith(twinTuple.getFirst());
            twinWi.updateWiTwinWith(twinTuple.getSecond());
        }
    }

    /**
     * This function creates an inter-block move for the UFV and corresponding WI
     *
     * @param inWiBuilder the model that is used to build the move
     */
    private void writeInterBlockMove(@NotNull WiModel.WiBuilder inWiBuilder) throws BizViolation {
        final EquipBasicLengthEnum ctrLength = (EquipBasicLengthEnum) inWiBuilder.getValue(WiModel.CTR_LENGTH);

        // The UFV is reloaded in this transaction from the gkey held by the model's UFV builder.
        UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inWiBuilder.getUfv().getUfvGkey());
        Assert.assertNotNull(ufv);

        // Initialize current door direction and weight of the UFV.
        ufv.updateCurrentDoorDir(inWiBuilder.findResource(WiModel.CURRENT_DOOR_DIRECTION, DoorDirectionEnum.AFT));
        ufv.getUfvUnit().updateGoodsAndCtrWtKg(inWiBuilder.getGrossContainerWeightInKg());

        // The destination must already be set on the builder; resolveYardDestination asserts this.
        final LocPosition destination = resolveYardDestination(inWiBuilder, ctrLength);

        // create a planned work instruction with specified door direction and estimated move time.
        WorkInstruction wi = ControlTestUtils.planUnitYardMove(
                ufv.getUyvForYard(ContextHelper.getThreadYard()), destination.getPosSlot(), YARD_WQ_NAME);
        org.junit.Assert.assertNotNull(wi);


        // The planned door direction falls back to AFT when the model does not give one, just like
        // the UFV's current door direction above.
        wi.updateWiDoorDirection(inWiBuilder.findResource(WiModel.PLANNED_DOOR_DIRECTION, DoorDirectionEnum.AFT));
        wi.setEstimatedMoveTime(inWiBuilder.getEstimatedMoveTime());

        // Stores the new gkey on the builder so twinUpMoves and resolvePow can find this work
        // instruction later.
        inWiBuilder.setWiGkey(wi.getWiGkey());

        LOGGER.debug("Planned yard move work instruction: " + wi.describeWi() + " for move " + inWiBuilder);
    }

    private void writeXrayMove(@NotNull WiModel.WiBuilder inWiBuilder) {
        final EquipBasicLengthEnum ctrLength = (EquipBasicLengthEnum) inWiBuilder.getValue(WiModel.CTR_LENGTH);

        UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inWiBuilder.getUfv().getUfvGkey());
        Assert.assertNotNull(ufv);

        // Initialize current door and position of the UFV.
        ufv.updateCurrentDoorDir(inWiBuilder.findResource(WiModel.CURRENT_DOOR_DIRECTION, DoorDirectionEnum.AFT));
        // The carriage slot may be absent; in that case null is written as the slot on carriage.
        String slot = (String) inWiBuilder.findResource(WiModel.ITV_POS_SLOT_ON_CARRIAGE, null);
        ufv.getUfvLastKnownPosition().setPosSlotOnCarriage(slot);

        // Every X-ray move goes to the same fixed stack in block XRY, not to a position taken from
        // the model.
        final LocPosition destination = getDefaultXrayPositionForLoads(ctrLength);

        // create a planned work instruction with specified door direction and move kind.
        WorkInstruction wi = ControlTestUtils.planUnitYardMove(
                ufv.getUyvForYard(ContextHelper.getThreadYard()), destination.getPosSlot(), XRAY_WQ_NAME);
        org.junit.Assert.assertNotNull(wi);


        wi.updateWiDoorDirection(inWiBuilder.findResource(WiModel.PLANNED_DOOR_DIRECTION, DoorDirectionEnum.AFT));
        // Overwrites the kind set by planUnitYardMove with the model's kind, which writeMoves only
        // lets through as VeslLoad.
        wi.updateWiMoveKind(inWiBuilder.getValue(WiModel.WI_MOVE_KIND));

        inWiBuilder.setWiGkey(wi.getWiGkey());

        LOGGER.debug("Planned Xray move work instruction: " + wi.describeWi() + " for move " + inWiBuilder);
    }

    private void oneTimeSetup() throws BizViolation {
        // Initializes the track plan and transfer zone that the rail track position A-1 used in
        // createRailEntities sits on.
        ControlRailTestUtils.initializeTrackPlanAndTransferZone("TRPL", "78RM");
    }

    /**
     * Builds or finds one shared rail scenario: a railroad, a through train visit that is arrived
     * now, one flat railcar visit placed on track A-1, load and discharge work queues, and one
     * working RGC whose point of work owns both queues. Most lookups use findOrCreate, so names
     * and codes are reused when they already exist.
     */
    protected void createRailEntities() throws BizViolation {
        Facility fcy = ContextHelper.getThreadFacility();

        // Creates the railroad.
        Railroad rr = Railroad.findOrCreateRailroad("SPN", "Spoornet");

        // Finds the carrier itinerary.
        CarrierItinerary itinerary = CarrierItinerary.findOrCreateCarrierItinerary("SA1", null);

        // Finds the carrier service.
        CarrierService service = CarrierService.findOrCreateCarrierService("SA1", "Southern Africa 1", LocTypeEnum.TRAIN, itinerary);

        // Sets up the train visit details
        TrainVisitDetails rvdIn = TrainVisitDetails.findOrCreateTrainVisit(fcy, "T-IN", rr, service, itinerary, TrainDirectionEnum.THROUGH);
        rvdIn.arriveTrain(ArgoUtils.timeNow());

        String railCarId = "car1";

        // Creates a new railcar type and a new railcar.
        RailcarType railCarType = RailcarType.createFlatCarType("STD", 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
        Railcar railCar1 = Railcar.findOrCreateRailcar(railCarId, railCarType, rr);

        // Creates the routing points.
        RoutingPoint dur = RoutingPoint.findOrCreateRoutingPoint("DUR", "ZADUR");
        RoutingPoint har = RoutingPoint.findOrCreateRoutingPoint("HAR", "ZIHAR");

        // Creates the railcar visit.
        RailManager railmgr = (RailManager) Roastery.getBean("railManager");
        // The railcar visit runs from routing point DUR to HAR and is the single visit every rail
        // load and discharge move uses.
        RailcarVisit genericRailVisit = railmgr.findOrCreateActiveRailcarVisit(rvdIn, null, railCar1, dur, har, 1L, null);

        // Set railcar position
        LocPosition railcarPosition = LocPosition.createYardRailTrackPosition(genericRailVisit, "A-1", false);
        genericRailVisit.updateRcarvPosition(railcarPosition);
        // Only the gkey is kept, since the entity belongs to this transaction and writeRailLoad
        // and writeRailDischarge reload it in their own.
        _genericRailVisitGkey = genericRailVisit.getRcarvGkey();

        WorkQueue railLoadQueue = InventoryTestUtils.findOrCreateWorkQueue("RAIL_LOAD", WqTypeEnum.LOAD);
        WorkQueue railDischargeQueue = InventoryTestUtils.findOrCreateWorkQueue("RAIL_LOAD", WqTypeEnum.DISCH);
        Che rgc = ControlRailTestUtils.initRgcChe("RGC1", "AGV_RAIL", "RGC1", CheStatusEnum.WORKING);

        // Both shifts start now and last eight hours, and both sit on the RGC's point of work.
        WorkShift rgcWorkShiftDischarge = InventoryTestUtils.findOrCreateWorkShift("RailDsch", rgc.getChePointOfWork(), ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
        WorkShift rgcWorkShiftLoad = InventoryTestUtils.findOrCreateWorkShift("RailLoad", rgc.getChePointOfWork(), ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));

        // Connect workQueues, WorkShifts and RGC
        railLoadQueue.updateWqFirstRelatedShift(rgcWorkShiftLoad);
        railLoadQueue.updateWqPow(rgc.getChePointOfWork());

        railDischargeQueue.updateWqFirstRelatedShift(rgcWorkShiftDischarge);
        railDischargeQueue.updateWqPow(rgc.getChePointOfWork());

        _railLoadQueueGkey = railLoadQueue.getWqGkey();
        _railDischargeQueueGkey = railDischargeQueue.getWqGkey();
        _rgcGkey = rgc.getCheGkey();
    }

    /**
     * Plans a rail load from the UFV's current yard position onto the shared railcar visit,
     * placing it in the rail load queue and nominating the RGC.
     */
    protected void writeRailLoad(@NotNull WiModel.WiBuilder inWiBuilder) {
        RailcarVisit railcarVisit = getEntity(RailcarVisit.class, _genericRailVisitGkey);
        WorkQueue loadQueue = getEntity(WorkQueue.class, _railLoadQueueGkey);
        Che rgc = getEntity(Che.class, _rgcGkey);

        UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inWiBuilder.getUfv().getUfvGkey());
        final EquipBasicLengthEnum length = inWiBuilder.getValue(WiModel.CTR_LENGTH);
        // The destination has no slot details; it only copies the bin of the railcar's track
        // position so the work instruction targets that spot on A-1.
        final LocPosition destinationPosition = LocPosition.createRailcarPosition(railcarVisit, null, null);
        destinationPosition.setPosBin(railcarVisit.getRcarvPosition().getPosBin());

        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(
                ufv.getUyvForYard(ContextHelper.getThreadYard()),
                loadQueue,
                WiMoveKindEnum.RailLoad,
                WiMoveStageEnum.PLANNED,
                destinationPosition
        );

        // The estimated move time is the current time, unlike yard moves, which take it from the
        // builder.
        wi.setEstimatedMoveTime(new Date());
        wi.updateWiNominatedChe(rgc);
        inWiBuilder.setWiGkey(wi.getWiGkey());
        // Records the RGC's point of work gkey on the builder so callers can find the rail point
        // of work for this move.
        inWiBuilder.setRailPowGkey(rgc.getChePointOfWork().getPointofworkGkey());
        LOGGER.debug("Created rail load work instruction: " + wi.describeWi() + " for move " + inWiBuilder);
    }

    /**
     * Plans a rail discharge: first moves the UFV onto the shared railcar, then plans its move to
     * the yard destination given in the model, in the discharge queue with the RGC nominated.
     */
    private void writeRailDischarge(@NotNull WiModel.WiBuilder inWiBuilder) throws BizViolation {
        RailcarVisit railcarVisit = getEntity(RailcarVisit.class, _genericRailVisitGkey);
        WorkQueue dischargeQueue = getEntity(WorkQueue.class, _railDischargeQueueGkey);
        Che rgc = getEntity(Che.class, _rgcGkey);

        UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inWiBuilder.getUfv().getUfvGkey());
        final EquipBasicLengthEnum length = inWiBuilder.getValue(WiModel.CTR_LENGTH);
        final LocPosition originPosition = LocPosition.createRailcarPosition(railcarVisit, null, null);
        originPosition.setPosBin(railcarVisit.getRcarvPosition().getPosBin());
        // The UFV's position is corrected onto the railcar before planning, so the work
        // instruction's origin is the railcar rather than the unit's previous location.
        ufv.correctPosition(originPosition, false);

        final LocPosition destinationPosition = resolveYardDestination(inWiBuilder, length);
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(
                ufv.getUyvForYard(ContextHelper.getThreadYard()),
                dischargeQueue,
                WiMoveKindEnum.RailDisch,
                WiMoveStageEnum.PLANNED,
                destinationPosition
        );

        wi.setEstimatedMoveTime(new Date());
        wi.updateWiNominatedChe(rgc);
        inWiBuilder.setWiGkey(wi.getWiGkey());
        inWiBuilder.setRailPowGkey(rgc.getChePointOfWork().getPointofworkGkey());
        LOGGER.debug("Created rail discharge work instruction: " + wi.describeWi() + " for move " + inWiBuilder);
    }

    /**
     * Turns the builder's destination coordinate into a yard position by asking the model's yard
     * for the bin gkey and loading that bin.
     */
    private LocPosition resolveYardDestination(@NotNull WiModel.WiBuilder inWiBuilder, EquipBasicLengthEnum inLength) {
        Optional<ICoordinate> optional = inWiBuilder.findResourceOptional(WiModel.DESTINATION_YARD_POSITION);
        Assert.assertTrue("Destination not set", optional.isPresent());

        final ICoordinate coordinate = optional.get();
        final Long binGkey = _model.getYard().getCoordinateGkey(coordinate);
        final AbstractBin bin = getEntity(AbstractBin.class, binGkey);
        // A tier index is only passed for a single-tier coordinate; otherwise the tier is left
        // null.
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin, "", inLength, coordinate.isSingleTier() ? new Long(coordinate.getFirstTierIndex()) : null);
    }

    /**
     * Returns the TwinWithEnum pair for the first and second work instruction based on their queue
     * sequences. For example, sequences 5 and 4 give PREV for the first and NEXT for the second,
     * while sequences 4 and 5 give NEXT and PREV.
     */
    private static Tuple<TwinWithEnum, TwinWithEnum> resolveTwinWithEnum(WorkInstruction inWi, WorkInstruction inTwinWi) {
        Long wiSeq = inWi.getWiSequence();
        Long twinWiSeq = inTwinWi.getWiSequence();

        // Twinned moves must be adjacent in the work queue.
        if (Math.abs(wiSeq - twinWiSeq) != 1) {
            LOGGER.error("Moves cannot be twinned" + inWi.describeWi() + "<>" + inTwinWi.describeWi());
            throw BizFailure.createProgrammingFailure("Moves cannot be twinned, they are not subsequent in workqueue");
        }

        return wiSeq > twinWiSeq ? Tuple.create(TwinWithEnum.PREV, TwinWithEnum.NEXT) : Tuple.create(TwinWithEnum.NEXT, TwinWithEnum.PREV);
    }

    /**
     * Picks an ITV and assigns its pool as owner pool of the first move's POW (in A4 dispatch mode)
     * and of the RGC's POW.
     * If no itv is available no pool will be assigned.
     */
    private void assignPowChePool() {
        // Fails if the model has no moves, since resolvePow reads the first move.
        PointOfWork pow = resolvePow();

        CheBuilder itv = _model.getCheModel().findOneItv();
        if (itv != null) {
            Che itvChe = getEntity(Che.class, itv.getCheGkey());
            pow.updatePointofworkOwnerPool(itvChe.getChePool());
            // The dispatch mode is set to A4 only when an ITV is found; without one the point of
            // work keeps its mode and owner pool.
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

            // The RGC's point of work gets the same ITV pool, but only when createRailEntities has
            // stored an RGC gkey.
            if (_rgcGkey != null) {
                Che rgc = getEntity(Che.class, _rgcGkey);
                rgc.getChePointOfWork().updatePointofworkOwnerPool(itvChe.getChePool());
            }
        }
    }

    private LocPosition getDefaultXrayPositionForLoads(EquipBasicLengthEnum inLength) {
        // A range with every bound at 1 in block XRY picks the single first stack of that block,
        // first tier included.
        IBlockRange range = new BasicBlockRange("XRY", 1, 1, 1, 1, 1, 1, TZBlockAssociationEnum.ROWHIGH);
        BasicCoordinate c1 = new BasicCoordinate(range);
        YardStack yardStack = RtgTestUtils.getYardStackForCoordinate(c1);
        Assert.assertNotNull(yardStack);
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), yardStack, "", inLength, Long.valueOf(c1.getFirstTierIndex()));
    }


    private PointOfWork resolvePow() {
        // Uses the point of work of the first move's queue shift, so the first move decides which
        // point of work assignPowChePool updates.
        WorkInstruction wi = getEntity(WorkInstruction.class, _model.getMoves().get(0).getWiGkey());
        PointOfWork pow = wi.getWiWqShiftPow();
        Assert.assertNotNull(pow);
        return pow;
    }

}
