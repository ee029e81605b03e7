package com.talbero.control.simulation.automation.model.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BasicAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.HousekeepingInfo;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimPositionable;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.automation.service.RehandleDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.ZoneUsePlannerServiceAgent;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryField;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Reads from the Sim model to create an Asc Time Bucket snapshot
 */
public class AscLTSchedulerSimModelReader extends AscSchedulerSimModelReader {

    /**
     * Constructs an instance of this class
     *
     * @param inController The instance of the simulation controller
     * @param inStowageBlock the stowage block for the ASC scheduler
     */
    public AscLTSchedulerSimModelReader(ISimulationController inController,
                                        SimBin inStowageBlock) {
        super(inController, inStowageBlock);
        // The snapshot gets the bucket set before any bucket exists, and createBuckets fills it
        // afterwards.
        _snapshot.setTimeBuckets(_buckets);
        createBuckets();
    }

    /**
     * Reads the units in the stowage block for housekeeping moves. Since
     * housekeeping moves don't exist in the Sim model, we create those based
     * on the data in the ufv itself.
     */
    @Override
    protected void readHousekeeping() {
        SortedMap<HousekeepingInfo, SimUnit> hks = new TreeMap<HousekeepingInfo, SimUnit>(new Comparator<HousekeepingInfo>() {
        @Override
	       public int compare(HousekeepingInfo inO1, HousekeepingInfo inO2) {
                // Orders by gain, future score minus current score, highest first. A unit going
                // from 10 to 50 (gain 40) sorts before one going from 20 to 40 (gain 20), because
                // 50 + 20 > 40 + 10. It never returns 0, so units with equal gains are all kept as
                // separate entries rather than replacing each other. Lookups by key would find
                // nothing, so the map is only iterated.
                return 	inO1.getFutureScore() + inO2.getCurrentScore() > inO2.getFutureScore() + inO1.getCurrentScore() ? -1 : 1;
        }
        });
        for (SimUnit simUnit : _worldModel.getUnits()) {
            if (!simUnit.getLocation().getBlock().equals(_stowageBlock) ||
                    !simUnit.getPlans().isEmpty()) {
                continue;
            }

            // Read the housekeeping values of the unit and evaluate possible housekeeping moves
            ValueObject vo = simUnit.getValueObject();
            String futureSlot = (String) vo.getFieldValue(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT);
            if (futureSlot != null && !futureSlot.isEmpty()) {
                SimBin futureBin = simUnit.getLocation().getBlock();
                HousekeepingInfo hkInfo = new HousekeepingInfo();
                hkInfo.setCurrentSlot(addWaypoint(simUnit.getLocation()));
                hkInfo.setFutureSlot(addWaypoint(futureBin));
                hkInfo.setCurrentScore((Long) vo.getFieldValue(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE));
                hkInfo.setFutureScore((Long) vo.getFieldValue(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE));

                hks.put(hkInfo, simUnit);
            }
        }
        int maxHkCount = _modelConfig.getMaximumHousekeepingCount();
        int hkCount = 0;
        // Only the highest-gain entries are registered, up to the configured maximum. A maximum of
        // zero or less registers no housekeeping move.
        for (Map.Entry<HousekeepingInfo, SimUnit> hk : hks.entrySet()) {
            if (hkCount >= maxHkCount) {
                break;
            }
            _registeredMoves.add(addMove(hk.getValue(), hk.getKey()));
            hkCount++;
        }
    }

    /**
     * Reads moves from the Sim data model and adds them to the internal {@link IndexSet}
     * of registered moves
     */
    @Override
    protected void readMoves() {
        Collection<SimWork> workList = findActiveWork();

        List<BasicAscMove> moveList = new ArrayList<BasicAscMove>();
        for (SimWork work : workList) {
            BasicAscMove move = addMove(work);
            // The imminent bucket sits at the base index, the candidates follow it, and the
            // far-ahead bucket is last. With base b and three candidates, imminent is b,
            // candidates are b+1 to b+3, and far ahead is b+4, so lastCandidate is b+3. With no
            // candidates, firstCandidate is the far-ahead bucket and lastCandidate is the imminent
            // one.
            IAscTimeBucket imminentBucket = _buckets.getByIndex(_buckets.getBaseIndex());
            IAscTimeBucket firstCandidate = _buckets.getByIndex(imminentBucket.getIndex() + 1);
            IAscTimeBucket farAheadBucket = _buckets.getByIndex(_buckets.getBaseIndex() + _buckets.size() - 1);
            IAscTimeBucket lastCandidate = _buckets.getByIndex(farAheadBucket.getIndex() - 1);
            Date bucketTime = getScheduledAscMoveTime(work);

            IAscTimeBucket bucket = findBucketForTime(bucketTime); // this might be farAhead

            ControlAscTimeHorizonEnum horizon = (ControlAscTimeHorizonEnum) work.getAttribute("workHorizon");
            // If move was dispatched or is Imminent, put it into the imminent bucket
            boolean imminent = isDispatchable(work) || ControlAscTimeHorizonEnum.IMMINENT.equals(horizon);
            // Precedence for the current bucket. Without a horizon attribute the time-based bucket
            // is used, only moved out of the imminent slot. Dispatched or IMMINENT work goes to
            // the imminent bucket, and FAR_AHEAD work goes to the far-ahead bucket. Any other work
            // has its time-based bucket clamped into the candidate range. Dispatched work without
            // a horizon attribute is therefore not forced into the imminent bucket.
            if (horizon == null){
                if (bucket.isImminent()) { // There should not be any mismatches but we securely guard this case anyway ...
                    move.setCurrentBucket(firstCandidate);
                } else {
                    move.setCurrentBucket(bucket);
                }
            } else if (imminent) {
                move.setCurrentBucket(imminentBucket);
            } else if (ControlAscTimeHorizonEnum.FAR_AHEAD.equals(horizon)) {
                move.setCurrentBucket(farAheadBucket);
            } else if (bucket.isImminent()) { // There should not be any mismatches but we securely guard this case anyway ...
                move.setCurrentBucket(firstCandidate);
            } else if (bucket.isFarAhead()) { // There should not be any mismatches but we securely guard this case anyway ...
                move.setCurrentBucket(lastCandidate);
            } else {
                move.setCurrentBucket(bucket);
            }

            // The target bucket is always the time-based one, so it can differ from the current
            // bucket chosen above.
            move.setTargetBucket(bucket);
            // The horizon follows the current bucket, not the work attribute.
            move.setTimeHorizon(move.getCurrentBucket().getHorizonEnum());
            LOGGER.debug(move.getNameKey() + " move time=" +
                    (bucketTime.getTime() - _startTime.getTime()) / 1000 +
                    " bucket=" + move.getTargetBucket().getNameKey() +
                    " in " + (horizon == null ? "" : horizon.getName()));

            moveList.add(move);

            // addMove sets the transport id and sequence together, and only for vessel load and
            // discharge, so the sequence is present whenever the id is. Imminent and rehandle
            // moves are left without them.
            if (!move.isImminent() && !(WaMovePurposeEnum.REHANDLE.equals(move.getMovePurpose())) &&
                    move.getOptionalProperty("TRANSPORT_ID") != null) {
                move.setTransportId((String) move.getOptionalProperty("TRANSPORT_ID"));
                move.setTransportSequence((Integer) move.getOptionalProperty("TRANSPORT_SEQUENCE"));
            }
        }

        // Sorts by current bucket index, earliest first. Collections.sort is stable, so moves in
        // the same bucket keep the order of the work list.
        Collections.sort(moveList, new Comparator<IAscMove>() {
            @Override
            public int compare(IAscMove inMove1, IAscMove inMove2) {
                int result = inMove1.getCurrentBucket().getIndex() > inMove2.getCurrentBucket().getIndex() ? 1 : -1;
                return inMove1.getCurrentBucket().getIndex() == inMove2.getCurrentBucket().getIndex() ? 0 : result;
            }
        });

        for (BasicAscMove move : moveList) {
            // Among moves sharing a gkey, the first in sorted order is kept, and a move already
            // registered is never replaced.
            if (!_registeredMoves.containsKey(move.getGkey())) {
                _registeredMoves.add(move);
                LOGGER.debug("added move " + move);
            }
        }
    }

    /**
     * Finds and returns all work instructions to include in this snapshot. Planned
     * {@link SimWork} are considered if the corresponding {@link SimUnit} is
     * assigned to the current ASC.
     * @return List of {@link SimWork} for the snapshot
     */
    @Override
    protected Collection<SimWork> findActiveWork() {
        ZoneUsePlannerServiceAgent zupAgent = (ZoneUsePlannerServiceAgent) _controller.getAgent("ZONE_USE_PLANNER_SERVICE");

        // Get all planned work instructions belonging to units assigned to this Asc's block
        Set<SimWork> workSet = new HashSet<SimWork>();
        // Candidates are the block's occupants plus the work currently assigned to every ASC
        // assigned to this block. The set below drops work that is reached both ways.
        Collection<SimPositionable> positionables = _stowageBlock.getOccupants();
        for (SimChe che : _worldModel.getChes()) {
            if (che.isAsc() && che.getAssignedLocations().contains(_stowageBlock)) {
                SimAssignment currentAssignment = che.getCurrentAssignment();
                if (currentAssignment != null) {
                    positionables.addAll(currentAssignment.getAssignedWork());
                }
            }
        }
        for (SimPositionable pos : positionables) {
            SimWork work = null;
            if (pos instanceof SimWork) {
                work = (SimWork) pos;
            }
            if (pos instanceof SimUnit) {
                SimUnit unit = (SimUnit) pos;
                // Only a unit's first plan is considered.
                if (!unit.getPlans().isEmpty()) {
                    work = unit.getPlans().get(0);
                }
            }
            if (work != null &&
                    !WiMoveStageEnum.COMPLETE.equals(work.getAttribute("workMoveStage"))) {
                // Planned rehandle moves outside the IMMINENT horizon are removed from the model
                if ("Rehandle".equals(work.getQueue().getId()) &&
                        !ControlAscTimeHorizonEnum.IMMINENT.equals(work.getAttribute("workHorizon")) &&
                        WiMoveStageEnum.PLANNED.equals(work.getAttribute("workMoveStage"))) {
                    // This changes the sim model. The plan is taken off the unit and its location,
                    // and a pending ASC assignment is dropped too, so this work is not read into
                    // the snapshot.
                    boolean removed = work.getUnit().getPlans().remove(work);
                    if (removed) {
                        work.getLocation().removeOccupant(work);
                        LOGGER.debug("Rehandle removed " + work);
                    }
                    SimAssignment cheAssignment = work.getCheAssignment();
                    if (cheAssignment != null && cheAssignment.getChe().isAsc()) {
                        removed = cheAssignment.getChe().getPendingAssignments().remove(cheAssignment);
                        if (removed) {
                            LOGGER.debug("Assignment removed " + cheAssignment);
                        }
                    }
                } else {
                    // Other work reaches the snapshot only if it has a ZUP appointment and
                    // filterWork does not exclude it.
                    if (hasZupAppointment(work, zupAgent) && !filterWork(work)) {
                        workSet.add(work);
                    }
                }
            }
        }
        // Rehandle works returned by the decker are added without the ZUP and filterWork checks
        // applied above.
        List<SimWork> rehandleWorks = invokeOtherDecker(workSet);
        workSet.addAll(rehandleWorks);
        return new ArrayList<SimWork>(workSet);
    }

    @Override
    protected boolean filterWork(SimWork inWork) {
        /*
         * Filters the work instruction as being excluded from this
         * snapshot model reader. A work instruction is excluded if:
         *   1.) workMoveStage = Complete
         *   2.) workMoveKind = Receive or Deliver
         */
        if (WiMoveStageEnum.COMPLETE.equals(inWork.getAttribute("workMoveStage"))) {
            return true;
        }
        WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
        if (WiMoveKindEnum.Receival.equals(moveKind) || WiMoveKindEnum.Delivery.equals(moveKind)) {
            return true;
        }
        // Work planned to its own from location
        if (inWork.getFromLocation().equals(inWork.getToLocation())) {
            LOGGER.debug("filtering work instruction, work is planned to from location " + inWork);
            return true;
        }
        // Yard queue moves are only accepted from this block
        if (WiMoveKindEnum.YardMove.equals(moveKind) && "Yard".equals(inWork.getQueue().getId()) &&
                !inWork.getFromLocation().getBlock().equals(_stowageBlock)) {
            return true;
        }
        Date estimatedMoveTime = getScheduledAscMoveTime(inWork);
        if (estimatedMoveTime == null) {
            LOGGER.debug("filtering work instruction, because it does not contain an Estimated Move Time " + inWork);
            return true;
        }
        Date timeFrameEnd = getSnapshotRelativeTime(_modelConfig.getGrandModelTimeFrameEnd());
        // A move time exactly at the end is kept. The end comes from the same configured value
        // that ends the far-ahead bucket.
        if (estimatedMoveTime.after(timeFrameEnd)) {
            LOGGER.debug("filtering work instruction, because it has an estimated move time outside the configured time frame " + inWork);
            return true;
        }
        return false;
    }


    /**
     * Checks whether the work has been dispatched, i.e. it is neither complete nor planned
     *
     * @param inWork the work instruction to check
     * @return <code>true</code> if work has been dispatched, <code>false</code> otherwise
     */
    @Override
    protected boolean isDispatchable(SimWork inWork) {
        // A null move stage also counts as dispatched, since neither comparison matches it.
        return !WiMoveStageEnum.COMPLETE.equals(inWork.getAttribute("workMoveStage")) &&
                !WiMoveStageEnum.PLANNED.equals(inWork.getAttribute("workMoveStage"));
    }

    /**
     * Returns the time bucket that has been created in the snapshot starting from
     * the given inTime and that's nearest to it
     *
     * @param inTime time used to find the bucket
     * @return time bucket that matches the given inTime
     */
    private IAscTimeBucket findBucketForTime(Date inTime) {
        // A null time maps to the far-ahead bucket. A time before the imminent start maps to the
        // imminent bucket.
        if (inTime == null) {
            return Iterables.getLast(_buckets);
        }
        IAscTimeBucket imminentBucket = _buckets.getByIndex(_buckets.getBaseIndex());
        if (imminentBucket.getBucketStart().after(inTime)) {
            return imminentBucket;
        }
        for (IAscTimeBucket b : _buckets) {
            // The first bucket in index order that contains the time is returned. A time past the
            // last bucket end falls through to the far-ahead bucket.
            if (b.containsDate(inTime)) {
                return b;
            }
        }
        return Iterables.getLast(_buckets); // We should never hit this code.
    }

    /**
     * Maps the data from {@link SimWork} to the ASC parameter.
     * @param inWork work instruction that contains the move data
     * @return a {@link com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove} that models the given work
     */
    @Override
    protected BasicAscMove addMove(SimWork inWork) {
        // The name key and the gkey are both the work id.
        BasicAscMove theMove = new BasicAscMove(inWork.getId(), inWork.getId());

        // Unit
        IAscUnit unit = addUnit(inWork.getUnit());
        theMove.setUnit(unit);
        WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
        WaMovePurposeEnum movePurposeEnum;
        if ("Rehandle".equals(inWork.getQueue().getId())) {
            movePurposeEnum = WaMovePurposeEnum.REHANDLE;
        } else {
            movePurposeEnum = calculateMovePurpose(inWork);
        }
        theMove.setMovePurpose(movePurposeEnum);
        // Written back so that later reads of the work see the purpose derived here.
        inWork.setAttribute("workMovePurpose", movePurposeEnum);

        // Start Waypoint
        //   (work instructions from QC could go to the TZ)
        SimBin fromLocation = inWork.getFromLocation();
        // A start in an external block is replaced by a transfer zone chosen from the work's
        // preferred transfer location. The assertion below requires that result to lie within the
        // ASC block.
        if (isExternalBlock(fromLocation)) {
            TransferLocationEnum transferLocation = (TransferLocationEnum)
                    inWork.getAttribute("workPreferredXferLocation");
            fromLocation = findRelevantAssociatedTZs(inWork, moveKind, transferLocation, movePurposeEnum);

        }

        IAscWaypoint startWaypoint = addWaypoint(fromLocation);
        assertFalse("The start waypoint must be contained within the Asc Block.",
                isExternalBlock(fromLocation));
        theMove.setStartWaypoint(startWaypoint);
        // Transfer Type
        ITransferType transferType = calculateTransferType(inWork);
        theMove.setTransferType(transferType);

        // End Waypoint
        //   (work instructions could be for external blocks)
        SimBin bin = inWork.getToLocation();
        // The end uses the unit's preferred transfer location, not the work's.
        if (!bin.isTZ() && (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurposeEnum))) {
            TransferLocationEnum unitPreferredTransferLocation = (TransferLocationEnum)
                    inWork.getUnit().getAttribute("unitPreferredXferLocation");
            bin = findRelevantAssociatedTZs(inWork, moveKind, unitPreferredTransferLocation, movePurposeEnum);

        }

        IAscWaypoint endWaypoint = addWaypoint(bin);
        theMove.setEndWaypoint(endWaypoint);

        // Transport Interchange Time
        Date transportInterchangeTime = calculateInterchangeTime(inWork);
        theMove.setTransportInterchangeTime(transportInterchangeTime);

        // Block
        theMove.setBlockGkey(startWaypoint.getCoordinates().getBlockName());

        Date estimatedMoveTime = getEstimatedMoveTime(inWork);

        // Optional Property: ESTIMATED_MOVE_TIME
        if (estimatedMoveTime != null) {
            theMove.setOptionalProperty("ESTIMATED_MOVE_TIME", estimatedMoveTime);
        }

        theMove.setWiGkey(inWork.getId());

        // Store the kind as an optional property to later detect ASC WI of dedicated kinds
        theMove.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", inWork.getAttribute("workMoveKind"));

        if (WiMoveKindEnum.VeslLoad.equals(moveKind) ||
                WiMoveKindEnum.VeslDisch.equals(moveKind)) {
            SimWork transportWork = inWork.getUnit().getTransportWork();
            if (transportWork != null) {
                SimWorkQueue workQueue = transportWork.getQueue();
                if (workQueue != null) {
                    // The sequence is the position of the transport work in its queue, or -1 if
                    // indexOf does not find it.
                    int sequence = workQueue.getWork().indexOf(transportWork);
                    theMove.setOptionalProperty("TRANSPORT_ID", workQueue.getId());
                    theMove.setOptionalProperty("TRANSPORT_SEQUENCE", sequence);
                }
            }
        }

        return theMove;
    }

    /**
     * Creates an Asc Move from the given inUnit. Used to create moves for Housekeeping
     *
     * @param inUnit source unit to create the move
     * @param inHkInfo HK info created from the unit
     * @return BasicAscMove Asc move for the give inUnit and inHkInfo
     */
    protected BasicAscMove addMove(SimUnit inUnit, HousekeepingInfo inHkInfo) {
        // Housekeeping moves are keyed by the unit id, since no work instruction exists for them.
        BasicAscMove theMove = new BasicAscMove(inUnit.getId(), inUnit.getId());

        // Unit
        IAscUnit unit = addUnit(inUnit);
        theMove.setUnit(unit);

        // Start Waypoint
        IAscWaypoint startWaypoint = addWaypoint(inUnit.getLocation());
        assertFalse("The start waypoint must be contained within the Asc Block.", isExternalBlock(inUnit.getLocation()));
        theMove.setStartWaypoint(startWaypoint);

        //MovePurpose
        WaMovePurposeEnum movePurposeEnum = WaMovePurposeEnum.HOUSEKEEPING;
        theMove.setMovePurpose(movePurposeEnum);

        // TransferType
        ITransferType transferType = new BasicTransferType("Void");
        theMove.setTransferType(transferType);

        // End Waypoint
        IAscWaypoint endWaypoint = inHkInfo.getFutureSlot();
        theMove.setEndWaypoint(endWaypoint);

        theMove.setTransportInterchangeTime(null);

        // Block
        theMove.setBlockGkey(startWaypoint.getCoordinates().getBlockName());

        //Bucket and Horizon
        theMove.setCurrentBucket(findBucketForTime(null));
        theMove.setTargetBucket(findBucketForTime(null));
        theMove.setTimeHorizon(ControlAscTimeHorizonEnum.FAR_AHEAD);

        return theMove;
    }


    /**
     * Delegates to create the {@link com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket} items
     * in the snapshot.
     */
    private void createBuckets() {
        // Order matters. Candidates start from the imminent bucket's end, and the far-ahead bucket
        // starts from the last bucket created so far.
        createImminentBucket();
        createCandidateBuckets();
        createFarAheadBucket();
    }

    /**
     * Concrete method to create the 'imminent' time bucket
     */
    private void createImminentBucket() {
        Date startTime = getSnapshotRelativeTime(0);
        Date endTime = getSnapshotRelativeTime(_modelConfig.getImminentBucketDurationSeconds());

        BasicAscTimeBucket myBucket = new BasicAscTimeBucket("imminent bucket");
        myBucket.setStartDate(startTime);
        myBucket.setEndDate(endTime);
        myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.IMMINENT);
        _buckets.add(myBucket);
    }

    /**
     * Called by {@link #createBuckets()} to create the 'candidate' time buckets.
     */
    private void createCandidateBuckets() {
        IAscTimeBucket imminentBucket = _buckets.getByIndex(_buckets.getBaseIndex());
        // Candidates are contiguous, each starting where the previous one ends. With a 300 s
        // imminent bucket and three candidates of 600 s, they cover 300–900, 900–1500 and
        // 1500–2100 s after the imminent start.
        Date bucketTime = imminentBucket.getBucketEnd();
        int n = _modelConfig.getCandidateBucketCount();
        for (int i = 0; i < n; i++) {
            String name = "candidate bucket " + (i + 1);
            BasicAscTimeBucket myBucket = new BasicAscTimeBucket(name);

            Date startDate = getRelativeTime(bucketTime, 0);
            Date endDate = getRelativeTime(startDate, _modelConfig.getCandidateBucketDurationSeconds());
            bucketTime = endDate;
            myBucket.setStartDate(startDate);
            myBucket.setEndDate(endDate);
            myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.CANDIDATE);
            _buckets.add(myBucket);
        }
    }

    /**
     * Called by {@link #createBuckets()} to create the 'far ahead' time bucket.
     */
    private void createFarAheadBucket() {
        // With no candidate buckets this starts at the imminent bucket's end. It ends at the grand
        // model time frame end, counted from the snapshot time.
        IAscTimeBucket lastBucket = Iterables.getLast(_buckets);
        Date startTime = getRelativeTime(lastBucket.getBucketEnd(), 0);
        Date endTime = getRelativeTime(_snapshotTime, _modelConfig.getGrandModelTimeFrameEnd());
        BasicAscTimeBucket myBucket = new BasicAscTimeBucket("far ahead bucket");
        myBucket.setStartDate(startTime);
        myBucket.setEndDate(endTime);
        myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.FAR_AHEAD);
        _buckets.add(myBucket);
    }

    /**
     * Finds and returns a list of {@link SimWork} instructions found by the rehandle
     * decker. Only work whose unit is located in an ASC location is passed on as a candidate.
     * @param inSimWorks the list of matching work instructions from {@link #findActiveWork()}
     * @return {@link List} of rehandle work instructions
     */
    @Override
    protected List<SimWork> invokeOtherDecker(Collection<SimWork> inSimWorks) {
        List<SimWork> rehandleCandidate = new ArrayList<SimWork>();
        List<SimWork> rehandleWorks = new ArrayList<SimWork>();

        for (SimWork move : inSimWorks) {
            // Only works whose unit stands in an ASC-flagged location go to the decker. When there
            // are none the decker is not called and an empty list is returned.
            if (Boolean.TRUE.equals(move.getUnit().getLocation().getAttribute("isAsc"))) {
                rehandleCandidate.add(move);
            }
        }
        if (!rehandleCandidate.isEmpty()) {
            RehandleDeckerServiceAgent agent = (RehandleDeckerServiceAgent)
                    _controller.getAgent("REHANDLE_DECKER_SERVICE");
            rehandleWorks = agent.findRehandles(_stowageBlock, rehandleCandidate);
        }
        return rehandleWorks;
    }

    /**
     * Assigns the supply and demand categories to moves in the snapshot.
     */
    @Override
    protected void assignCategories() {
        super.assignCategories();
        ZoneUsePlannerServiceAgent zupAgent = (ZoneUsePlannerServiceAgent)
                _controller.getAgent("ZONE_USE_PLANNER_SERVICE");

        for (IAscMove move : _registeredMoves) {
            IZupPeriod zupPeriod = getZupPeriod(move, zupAgent);

            if (zupPeriod != null) {
                Date zupStart = zupPeriod.getPeriodStartTime();
                Date zupEnd = zupPeriod.getPeriodEndTime();
                for (IAscTimeBucket ascBucket : _buckets) {
                    double rate = 0d;
                    double bucketLength = ascBucket.getBucketDurationSeconds();

                    if (ascBucket.containsDate(zupStart) && ascBucket.containsDate(zupEnd)) {
                        rate = 1d;
                    }
                    if (ascBucket.containsDate(zupStart) && !(ascBucket.containsDate(zupEnd))) {
                        rate = TimeUnit.MILLISECONDS.toSeconds(ascBucket.getBucketEnd().getTime() - zupStart.getTime()) / bucketLength;
                    }
                    if (!(ascBucket.containsDate(zupStart)) && ascBucket.containsDate(zupEnd)) {
                        rate = TimeUnit.MILLISECONDS.toSeconds(zupEnd.getTime() - ascBucket.getBucketStart().getTime()) / bucketLength;
                    }
                }
            }
        }
    }

    /**
     * Checks to see if the given {@link SimWork} has a ZUP Move assignment with an ASC Visit for the
     * time of the snapshot.
     * @param inWork the source work instruction
     * @param inAgent the ZUP agent used to look for the resulting ZUP model
     * @return <code>true</code> if the work instruction matches an ASC Visit for the snapshot time
     */
    private boolean hasZupAppointment(SimWork inWork, ZoneUsePlannerServiceAgent inAgent) {
        // Without a ZUP agent, or without a ZUP result that has a snapshot time, every work
        // passes.
        if (inAgent == null) {
            return true;
        }
        IZupModel zupModel = inAgent.getResultModel();
        if (zupModel != null && zupModel.getSnapshotTime() != null) {
            // The ZUP move is found by the unit's first non-Transfer plan, not by this work's own
            // id.
            String zupMoveId = findMoveId(inWork);
            IZupMove move = zupModel.getMoves().findByNameKey(zupMoveId);
            if (move == null) {
                return false;
            }

            Date bucketEnd = Iterables.getLast(_buckets).getBucketEnd();
            // Only the first ASC visit for this block decides. It passes if its assigned period
            // ends no later than the far-ahead bucket end, and fails if it has no assigned period.
            // Having no such visit, or no ZUP move, also fails.
            for (IZupVisit visit : move.getVisits()) {
                if (CheKindEnum.ASC.equals(visit.getCheKind()) && _stowageBlock.getId().equals(visit.getStackBlockGkey())) {
                    if (visit.getAssignedPeriod() != null) {
                        Date visitEnd = visit.getAssignedPeriod().getPeriodEndTime();
                        return !visitEnd.after(bucketEnd);
                    } else {
                        break;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Extracts the move id from a Sim work instruction. Returns the id of the first plan
     * of the unit whose queue is not the 'Transfer' queue.
     * @param inWork source work instruction
     * @return id of the move
     */
    private static String findMoveId(SimWork inWork) {
        // Plans are checked in the unit's plan order. The result is null when there are no plans
        // or all of them are Transfer-queue plans.
        for (SimWork work : inWork.getUnit().getAllPlans()) {
            if (!work.getQueue().getId().equals("Transfer")) {
                return work.getId();
            }
        }
        return null;
    }

    /**
     * Finds and returns the matching {@link IZupPeriod} for the {@link IAscMove}
     * in the {@link IZupModel}.
     * @param inMove the input {@link IAscMove}
     * @param inAgent the {@link ZoneUsePlannerServiceAgent} from which the {@link IZupModel} may be retrieved
     * @return the matching {@link IZupPeriod}, or <code>null</code> if the move does not travel into the ASC block
     */
    private IZupPeriod getZupPeriod(IAscMove inMove, ZoneUsePlannerServiceAgent inAgent) {
        if (inAgent == null) {
            return null;
        }
        IZupModel zupModel = inAgent.getResultModel();
        if (zupModel != null && zupModel.getSnapshotTime() != null) {
            // Unlike hasZupAppointment, this lookup uses the move's own name key, which for work
            // moves is the work id.
            IZupMove zupMove = zupModel.getMoves().findByNameKey(inMove.getNameKey());
            if (zupMove == null) {
                return null;
            }
            for (IZupVisit visit : zupMove.getVisits()) {
                if (CheKindEnum.ASC.equals(visit.getCheKind()) && _stowageBlock.getId().equals(visit.getStackBlockGkey())) {
                    // The first matching visit decides, and its assigned period may be null.
                    return visit.getAssignedPeriod();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private IndexSet<IAscTimeBucket> _buckets = new IndexSet<IAscTimeBucket>(1);

    protected static final String LONG_TERM_MOVES = "LongTermMoves";

    private final static Logger LOGGER = Logger.getLogger(AscLTSchedulerSimModelReader.class);
}
