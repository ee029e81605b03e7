/*
 * Gathers the inputs for a rail auto-stow solve: the railcar visits to load and their tracks, one
 * RasPosition per railcar slot, the yard containers as RasUnits grouped by yard section, the
 * train's starting and maximum weight, and the load work queues. initRasDataProvider runs the
 * build steps in a fixed order because later steps read state that earlier ones fill. The cached
 * car distances feed the track lengths. The railcar visit list feeds the track list, the positions
 * and the discharge-hub filter on units. The positions are split across work queues last. Results
 * stay in instance collections that the solver reads through the getters and
 * initializeRasProblemData.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.RoutingPointHbr;
import com.talbero.control.business.atoms.RailAutoStowModeEnum;
import com.talbero.control.business.atoms.RailCarPositionAllowedSizeEnum;
import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.model.RailAutoStowSortingComparator;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.control.portal.ras.IRailAutoStowConfigProvider;
import com.talbero.control.portal.ras.IRailAutoStowDataProvider;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.RailcarVisitHbr;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * initialize must run before initRasDataProvider, because every build step reads the data accessor
 * and solve context that initialize caches.
 */
public class RailAutoStowDataProvider extends AbstractDataProvider implements IRailAutoStowDataProvider {

    public void initialize() {
        // The accessor provider is looked up by bean name from the portal context, not injected.
        IRailAutoStowDataAccessorProvider dataAccessorProvider = (IRailAutoStowDataAccessorProvider) PortalApplicationContext.getBean("railAutoStowDataAccessorProvider");
        _rasDataAccessor = dataAccessorProvider.getRasDataAccessor();
        _solveContext = getSolveContext();
    }

    @Override
    public void initRasDataProvider(@NotNull IRailAutoStowConfigProvider inRasConfigProvider) {
        // Resolves the config flags first, then runs the build steps. Each later step depends on
        // what the earlier steps produced, so the call order below must be kept.
        _rasConfigProvider = inRasConfigProvider;
        _rasSequenceOutboundOrder = _rasConfigProvider.isSequenceOutboundOrderEnforced();
        //Sequence outbound order flow is not supported on top of the advanced work pattern
        if(_rasSequenceOutboundOrder && _rasConfigProvider.isRasAdvancedWorkPatternsAndTrackOrder()){
            _rasSequenceOutboundOrder = false;
            LOGGER.warn("Outbound Ordering of cars is not honored because RASTNT (advanced work patterns) is TRUE");
        }

        //When outbound Ordering is being honored, RASSTOWS 20s is automatically considered to be FALSE.
        _rasStow20sFirst = _rasConfigProvider.isStow20sFirst();
        if (_rasSequenceOutboundOrder) {
            LOGGER.warn("Rail Auto Stow will be done by SequenceOutboundOrder and setting Stow20sFirst to FALSE");
            _rasStow20sFirst = false;
        }

        // Track-wise planning needs TRACK mode, no sequence-outbound ordering, hub-wise planning
        // not strict, multi-track stowing on, and track changes allowed. If any one of these
        // fails, planning is not track-wise, which changes how railcars are sorted in
        // buildRasRailcarPositions.
        _isTrackWisePlanning = !_rasSequenceOutboundOrder &&
                RailAutoStowModeEnum.TRACK.equals(_solveContext.getRailAutoStowMode())
                && !_rasConfigProvider.isStrictHubWisePlanning()
                && _rasConfigProvider.isStowMultiTracksConcurrently()
                && _rasConfigProvider.isTrackChangeAllowed();
        // Stays 1 unless the track stow flow pattern is 2, which makes it -1. In this class it is
        // only logged.
        _rasSlotSequenceIterator = 1;
        if (_rasConfigProvider.getTrackStowFlowPattern() == 2) {
            _rasSlotSequenceIterator = -1;
        }

        LOGGER.info("Ras sequence outbound order is " + _rasSequenceOutboundOrder + ", Slot sequence iterator type: " + _rasSlotSequenceIterator);
        // Car distances must be cached before the track lengths are built, and railcar visits must
        // exist before tracks, positions and units. Queue assignment needs the finished position
        // list.
        calcInitialTrainWeight();
        buildCachedCarDistance();
        buildRasRailcarVisitList();
        buildRasRailTrackOrderList();
        buildRasRailcarPositions();
        buildRasTrackLengthOccupied();
        buildRasUfvsAndItsProperties();
        doCreateQueuesAndAddPositions();

    }

    @Override
    public void buildRasUfvsAndItsProperties() {
        // Runs once. _rasUfvsPopulated is only set when at least one unit group was built, so an
        // empty result lets a later call try again.
        if (_rasUfvsPopulated) {
            LOGGER.info("RAS containers already populated");
            return;
        }

        List<Long> ufvGKeys = _solveContext.getRasContainerGKeys();
        // Loads the positionables for all keys in one call; createAndAddRasUnit then reads each
        // one back from the accessor.
        _rasDataAccessor.populateUfvPositionables(ufvGKeys);

        for (Long ufvKey : ufvGKeys) {
            createAndAddRasUnit(ufvKey);
        }

        // Grouping reads _rasCarVisitList for the allowed discharge hubs, so railcar visits must
        // already be built.
        createRasUnitGroup(new ArrayList<>(_rasUnits.values()));
    }

    @Override
    public void buildRasRailcarVisitList() {
        // Skips only when visits were marked populated and the list still has entries.
        if (_rasRailcarsPopulated && !_rasCarVisitList.isEmpty()) {
            LOGGER.info("Ras railcar visits already populated");
            return;
        }

        RailAutoStowModeEnum railAutoStowMode = _solveContext.getRailAutoStowMode();
        // UNKNOWN mode leaves the list empty, so _rasRailcarsPopulated stays false and
        // buildRasRailcarPositions later logs an error and builds nothing.
        if (RailAutoStowModeEnum.UNKNOWN.equals(railAutoStowMode)) {
            LOGGER.error("Invalid RailAutoStow mode " + railAutoStowMode.getName());
            return;
        }

        List<RailcarVisit> railcarVisits;
        // In RAILCAR mode visits come straight from the given keys. In other modes they come from
        // every car of the train visit on each listed track. Visits that cannot be found are
        // dropped as nulls.
        if (RailAutoStowModeEnum.RAILCAR.equals(railAutoStowMode)) {
            LOGGER.info("Adding rail car visits using railcar visit GKeys");
            List<Long> railcarVisitGKeys = _solveContext.getRasRailcarVisitGKeys();
            railcarVisits = railcarVisitGKeys.stream()
                    .map(GKey -> {
                        LOGGER.info("Adding rail car visit for " + GKey);
                        return _rasDataAccessor.getRailCarVisit(GKey);
                    })
                    .filter(rcv -> rcv != null)
                    .collect(Collectors.toList());
        } else {
            LOGGER.info("Adding rail car visits using RailTracks");
            List<String> rasRailTrackList = _solveContext.getRasRailTrackList();
            Serializable tvGKey = _solveContext.getTrainVisitGKey();
            railcarVisits = rasRailTrackList.stream()
                    .flatMap(trackName -> {
                        LOGGER.info("Adding rail car visit from " + trackName);
                        return _rasDataAccessor.getRailCarVisitsOnTrack(trackName, tvGKey).stream();
                    })
                    .filter(rcv -> rcv != null)
                    .collect(Collectors.toList());
        }

        addRailcarVisits(railcarVisits);
    }

    @Override
    public void buildRasRailTrackOrderList() {
        RailAutoStowModeEnum railAutoStowMode = _solveContext.getRailAutoStowMode();
        if (RailAutoStowModeEnum.UNKNOWN.equals(railAutoStowMode)) {
            LOGGER.error("Invalid RailAutoStow mode " + railAutoStowMode.getName());
            return;
        }

        List<RailTrack> railTrackList;
        // In TRACK mode tracks come from the given names. Otherwise they come from the track of
        // each accepted railcar visit, so this must run after buildRasRailcarVisitList.
        if (RailAutoStowModeEnum.TRACK.equals(_solveContext.getRailAutoStowMode())) {
            LOGGER.info("Adding rail car tracks using given track names");
            List<String> rasRailTrackList = _solveContext.getRasRailTrackList();
            railTrackList = rasRailTrackList.stream()
                    .map(trackName -> {
                        LOGGER.info("Adding rail track for " + trackName);
                        return _rasDataAccessor.getRailTrackForTrackName(trackName);
                    })
                    .filter(railtrack -> railtrack != null)
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            LOGGER.info("Adding rail car tracks using given rail cars");
            railTrackList = _rasCarVisitList
                    .stream()
                    .filter(rcv -> rcv != null)
                    .map(rcv -> {
                        LOGGER.info("Adding rail track for railcar " + rcv.getRcarvId());
                        return _rasDataAccessor.getRailTrackForRCarVisit(rcv.getRcarvGkey());
                    })
                    .distinct()
                    .collect(Collectors.toList());
        }

        railTrackList.stream().distinct().forEach(rt -> _rasRailTrackOrderList.put(rt, 2L));
    }


    /**
     * Generate all possible railcar positions.
     */
    @Override
    public void buildRasRailcarPositions() {
        // Positions are only built when at least one valid railcar visit was added.
        if (!_rasRailcarsPopulated) {
            LOGGER.error("buildRasRailcarPositions: Ras railcar visits not populated ");
            return;
        }

        // Sorting decides position order and car numbering. Outbound sequence is used first, then
        // car distance alone for track-wise planning, else track and then distance.
        if (_rasSequenceOutboundOrder) {
            _rasCarVisitList.sort(new RailcarVisit.OutboundSeqComparator());
        } else {
            if (_isTrackWisePlanning) {
                _rasCarVisitList.sort(new RailAutoStowSortingComparator.RailCarDistanceComparator());
            } else {
                _rasCarVisitList.sort(new RailAutoStowSortingComparator.RailCarTrackAndDistanceComparator());
            }
        }
        // Counts only cars that have slots, and is passed to each position as the car's number.
        // For example, cars A with 4 slots, B with none and C with 2 give A's positions number 1
        // and C's number 2.
        int i = 0;
        for (RailcarVisit rcv : _rasCarVisitList) {
            Map<String, RailCarPositionAllowedSizeEnum> railCarSlots = RasPosition.getRailCarSlots(rcv);

            List<String> posList = new ArrayList<>(railCarSlots.keySet());
            if (!posList.isEmpty()) {
                i++;
            }

            List<HibernatingEntity> plannedLoads = rcv.findPlannedWiToLoad();
            // Maps slot to the key of the unit already on board, so existing loads mark positions
            // as occupied.
            Map<String, Long> ufvsOnBoardSlots = _rasDataAccessor.getAllOccupiedSlotsAndUfvGKeysForRailcarVisit(rcv.getRcarvGkey());
            Map<String, Long> preplanSlots = new HashMap<>();

            //Prepare the planned slots
            plannedLoads.stream()
                    .filter(Objects::nonNull)
                    .filter(entity -> entity instanceof WorkInstruction)
                    .filter(entity -> ((WorkInstruction) entity).getWiUfv() != null)
                    .forEach(entity -> {
                        WorkInstruction wi = (WorkInstruction) entity;
                        String slot1 = wi.getWiToPosition().getPosSlot();
                        preplanSlots.put(slot1, wi.getWiUfv().getUfvGkey());
                        if (EquipBasicLengthEnum.BASIC40.equals(wi.getWiUfv().getBasicLength())) {
                            long max20sPerPlatform = rcv.getRcarvRailcar().getRcarRailcarDetails().getRcdMax20sPerPlatform();
                            String pairedSlot = RailAutoStowUtils.getPairedSlot(slot1, max20sPerPlatform);
                            if(slot1.length() < 3) {
                                LOGGER.warn(" pos slot < 3 characters: " + slot1);
                            }
                            preplanSlots.put(pairedSlot, wi.getWiUfv().getUfvGkey());
                        }
                    });

            //Create a position for each slot of the railcar
            Iterator<String> slotItr = posList.iterator();
            while (slotItr.hasNext()) {
                String slot = slotItr.next();

                RailCarPositionAllowedSizeEnum allowedSizeEnum = railCarSlots.get(slot);
                RasPosition rcarPos = null;
                // If creating a position fails for a slot, that slot is logged and skipped; the
                // car's other slots are still built.
                try {
                    rcarPos = new RasPosition(rcv, i, slot, allowedSizeEnum);
                } catch (BizViolation bv) {
                    String errMsg = String.format("RAS position not created for rail car %s, slot %s - violation %s", rcv.getRcarvId(), slot, bv);
                    LOGGER.error(errMsg);
                    continue;
                }

                // If a slot is both on board and preplanned, the preplanned unit key set below
                // replaces the on-board key. The paired-slot flags only mark the neighbour; they
                // do not set a unit key.
                if (!ufvsOnBoardSlots.isEmpty()) {
                    if (ufvsOnBoardSlots.containsKey(slot)) {
                        rcarPos.setOccupied(true);
                        Long ufvGkey = ufvsOnBoardSlots.get(slot);
                        rcarPos.setUfvGkey(ufvGkey);
                    }
                    if (ufvsOnBoardSlots.containsKey(rcarPos.getPairedLocPosition().getPosSlot())) {
                        rcarPos.setPairedSlotOccupied(true);
                    }
                }

                if (!preplanSlots.isEmpty()) {
                    if (preplanSlots.containsKey(slot)) {
                        rcarPos.setWiPlanned(true);
                        rcarPos.setUfvGkey(preplanSlots.get(slot));
                    }
                    if (preplanSlots.containsKey(rcarPos.getPairedLocPosition().getPosSlot())) {
                        rcarPos.setPairedSlotWiPlanned(true);
                    }
                }

                LOGGER.debug("Adding railcar position " + slot + " for " + rcv + " which accepts " + allowedSizeEnum);

                _rasCarPositions.add(rcarPos);
            }
        }
    }

    /**
     * Drop all units without a yard section or discharge hub, or whose discharge hub is not the discharge hub of any of the available rail cars.
     * Sort the remaining units by yard position or by ascending weight and group them by yard section.
     */
    @Override
    public void createRasUnitGroup(@NotNull List<RasUnit> inRasUnitList) {
        // Holds the discharge point ids of all chosen railcars. A unit is kept only if its port of
        // discharge is among them and it has both a yard section and a discharge hub.
        List<String> rcvDischPorts = _rasCarVisitList.stream()
                .map(RailcarVisitHbr::getRcarvDischargePoint)
                .map(RoutingPointHbr::getPointId)
                .collect(Collectors.toList());
        List<RasUnit> acceptedList = new ArrayList<>();
        for (RasUnit rasu : inRasUnitList) {
            LOGGER.debug("Considering " + rasu.getRasUnitId());
            YardSection yc = rasu.getRasUnitSection();
            String dh = rasu.getRasUnitPod();
            boolean accepted = true;
            if (yc == null) {
                LOGGER.debug("yard section null");
                accepted = false;
            }
            if (dh == null) {
                LOGGER.debug("discharge hub null");
                accepted = false;
            }
            if (!rcvDischPorts.contains(rasu.getRasUnitPod())) {
                LOGGER.debug("not in discharge hubs");
                accepted = false;
            }

            // Each check runs even after an earlier one fails, so a unit can log several reasons
            // before it is skipped.
            if (!accepted) {
                continue;
            }
            acceptedList.add(rasu);
        }


        Stream<RasUnit> acceptedListStream = null;
        // Sorting by position compares slot strings, which is a text order, so "A10" comes before
        // "A9". The weight sort puts the lightest unit first.
        if (_rasConfigProvider.sortRasUnitGroupsByPosition()) {
            acceptedListStream = acceptedList.stream().sorted(Comparator.comparing(rasUnit -> rasUnit.getRasUfv().getUfvLastKnownPosition().getPosSlot()));
            LOGGER.info("RAS units are ordered by yard position ascending");
        } else {
            acceptedListStream = acceptedList.stream().sorted(Comparator.comparingDouble(rc -> rc.getRasUnitWeightKg()));
            LOGGER.info("RAS units are ordered by weight ascending");
        }
        // groupingBy into a LinkedHashMap keeps sections in the order their first sorted unit
        // appears, and each group's list keeps the sorted order.
        _rasUnitGroups = acceptedListStream.collect(Collectors.groupingBy(RasUnit::getRasUnitSection, LinkedHashMap::new, Collectors.toList()));

        LOGGER.info("Units are grouped by yard section " + _rasUnitGroups);
        // An empty grouping leaves the populated flag false.
        if (!_rasUnitGroups.isEmpty()) {
            _rasUfvsPopulated = true;
        }
    }

    @Override
    public
    @NotNull
    Map<YardSection, List<RasUnit>> getRasContainerGroupList() {
        // Returns the live map, not a copy.
        return _rasUnitGroups;
    }

    @Override
    public @NotNull
    List<RasPosition> getRasCarPositions() {
        // Returns the live list, which doCreateQueuesAndAddPositions has already sorted.
        return _rasCarPositions;
    }

    @Override
    public RailAutoStowProblemData initializeRasProblemData(@NotNull RasUnit inContainerToDeck, @NotNull List<RasPosition> inRailcarPositionList) {
        List<RasPosition> filteredRailcarPositions = inRailcarPositionList.stream().filter(rCarSlot -> !rCarSlot.isUsed()).collect(Collectors.toList());
        RailAutoStowProblemData problemData = new RailAutoStowProblemData(inContainerToDeck, filteredRailcarPositions, inRailcarPositionList, 1);
        problemData.setRasSequenceOutboundOrder(_rasSequenceOutboundOrder);
        return problemData;
    }

    @Override
    public boolean isTrackWisePlanning() {
        return _isTrackWisePlanning;
    }

    @Override
    public double getCurrentTrainWeightKg() {
        return _currentTrainWeightKg;
    }

    @Override
    public void setCurrentTrainWeightKg(double inCurrentTrainWeightKg) {
        _currentTrainWeightKg = inCurrentTrainWeightKg;
    }

    @Override
    public double getMaxTrainWeightKg() {
        return _maxTrainWeightKg;
    }

    /**
     * put one WQ per putche task.  Queues must be tied to the train
     */
    protected void doCreateQueuesAndAddPositions() {

        //By default, try to create one WorkQueue per put CHE.
        //First, right size the putche count
        int putCheCount = Math.max(1, _rasConfigProvider.getMaximumPutChesLimit());
        // Without the multiple-queues setting only one queue is made, but targetCount still
        // divides by putCheCount. Since there is no next queue, all positions go to that one
        // queue.
        int rasQueuesCount = _rasConfigProvider.isRasUsesMultipleQueuesByDefault() ? putCheCount : 1;

        List<WorkQueue> rasWqList = new ArrayList<>();

        Serializable yardGKey = ContextHelper.getThreadYardKey();
        TrainVisitDetails trainVisitDetails = _rasDataAccessor.getRasTrainVisit(_solveContext.getTrainVisitGKey());
        CarrierVisit trainCv = trainVisitDetails.getCvdCv();
        String rasWqName = trainVisitDetails.getCarrierVehicleName();

        for (int i = 1; i <= rasQueuesCount; i++) {
            //Queue name rule: QueueName-LOAD#
            //If there is only one queue (because of just one CHE), then don't append number to the WorkQueue
            String queueNum = rasQueuesCount == 1 ? "" : Integer.toString(i);
            // Queues are named from the carrier vehicle name, such as Name-LOAD1, Name-LOAD2. A
            // single queue gets Name-LOAD with no number.
            WorkQueue wq = findOrCreateRasWq(yardGKey, rasWqName + "-LOAD" + queueNum, trainCv);
            rasWqList.add(wq);
        }
        //Split the positions across the queues in consecutive chunks.
        int targetCount = _rasCarPositions.size() / putCheCount;
        Iterator wqItr = rasWqList.iterator();
        WorkQueue wq = (WorkQueue) wqItr.next();
        int currentCount = 0;
        for (RasPosition rcarPos : _rasCarPositions) {
            rcarPos.setRasPosWq(wq);
            if (++currentCount >= targetCount && wqItr.hasNext()) {
                wq = (WorkQueue) wqItr.next();
                currentCount = 0;
            }
        }

        // The sort runs after the queues are assigned, so queue chunks follow the earlier railcar
        // order, not this final order.
        _rasCarPositions.sort(new RailAutoStowSortingComparator.RailCarPositionComparator());
    }


    /**
     * Starts from the tare of every car on the train. It adds the weight of units already on
     * board, then the weight of units with a planned load instruction. Instructions without a unit
     * are skipped. Missing weights count as zero.
     */
    private void calcInitialTrainWeight() {
        boolean debugEnabled = LOGGER.isDebugEnabled();

        TrainVisitDetails trainVisitDetails = _rasDataAccessor.getRasTrainVisit(_solveContext.getTrainVisitGKey());

        double initialTrainWeightKg = 0.0d;
        Collection<RailcarVisit> rcarVisits = RailcarVisit.findRailcarsOnTrain(trainVisitDetails);
        for (RailcarVisit rcv : rcarVisits) {
            Railcar rc = rcv.getRcarvRailcar();
            RailcarDetails rcd = rc.getRcarRailcarDetails();
            double carTareWeightKg = zeroIfNull(rcd.getRcdTareWeightKg());
            initialTrainWeightKg += carTareWeightKg;

            List<UnitFacilityVisit> onboards = rcv.findAllUfvOnBoard();
            for (UnitFacilityVisit ufv : onboards) {
                double ufvWeightKg = zeroIfNull(ufv.getUfvUnit().getUnitGoodsAndCtrWtKg());
                initialTrainWeightKg += ufvWeightKg;
            }


            List<HibernatingEntity> loads = rcv.findPlannedWiToLoad();
            for (HibernatingEntity he : loads) {
                // The cast assumes every entity returned by findPlannedWiToLoad is a
                // WorkInstruction; any other type throws ClassCastException.
                WorkInstruction wi = (WorkInstruction) he;
                UnitFacilityVisit ufv = wi.getWiUfv();
                if (ufv == null) {
                    continue;
                }

                double wiWeightKg = zeroIfNull(ufv.getUfvUnit().getUnitGoodsAndCtrWtKg());
                initialTrainWeightKg += wiWeightKg;
            }
        }

        _currentTrainWeightKg = initialTrainWeightKg;
        _maxTrainWeightKg = zeroIfNull(trainVisitDetails.getRvdtlsMaxWeightKg());

        if (debugEnabled) {
            LOGGER.debug("initial train weight " + initialTrainWeightKg);
            LOGGER.debug("max train weight " + _maxTrainWeightKg);
        }
    }

    public @NotNull
    List<RailcarVisit> getRasCarVisitList() {
        return _rasCarVisitList;
    }

    @Override
    public @NotNull Map<RailTrack, Long> getRasRailTrackOrderList() {
        return _rasRailTrackOrderList;
    }

    /**
     * distinct relies on RailcarVisit equality. Valid visits are appended to any visits already in
     * the list.
     */
    protected void addRailcarVisits(@NotNull List<RailcarVisit> inRailcarVisits) {
        inRailcarVisits
                .stream()
                .distinct()
                .forEach(railcarVisit -> {
                    if (isValidRailcarVisit(railcarVisit)) {
                        LOGGER.info("Adding railcar visit " + railcarVisit + " to the RAS railcar visit list");
                        _rasCarVisitList.add(railcarVisit);
                    }
                });

        // The populated flag is only set when the list is non-empty after adding.
        if (!_rasCarVisitList.isEmpty()) {
            _rasRailcarsPopulated = true;
        }
    }

    /**
     * Rejects null or damaged cars, and cars whose position bin is not a RailTrack. Also rejects
     * cars on the track named C, compared without regard to case.
     */
    protected boolean isValidRailcarVisit(@Nullable RailcarVisit inRailcarVisit) {
        if (inRailcarVisit == null) {
            LOGGER.error("inRailcarVisit is null");
            return false;
        }

        if (inRailcarVisit.getRcarvRailcarState().getRcarsttIsDamaged()) {
            LOGGER.warn("Rail car is damaged, skipping " + inRailcarVisit.getRcarvRailcar());
            return false;
        }
        AbstractBin railTrackBin = inRailcarVisit.getRcarvPosition().getPosBin();
        //The community track is named C
        if (railTrackBin != null && AbstractBin.isBinInstanceOf(railTrackBin, RailTrack.class)) {
            if (railTrackBin.getAbnName().equalsIgnoreCase("C")) {
                LOGGER.error(inRailcarVisit.getRcarvRailcar() + " has community track specified -- please associate with an actual track before stowing");
                return false;
            } else {
                return true;
            }
        } else {
            LOGGER.error("Invalid Rail Track bin for Railcar " + inRailcarVisit.getRcarvRailcar());
            return false;
        }

    }

    protected void createAndAddRasUnit(@NotNull Long inUfvGKey) {

        // Reads the positionable that populateUfvPositionables loaded earlier. A missing
        // positionable or value object means the unit is skipped.
        IPositionable ufvPositionable = getRailAutoStowDataAccessor().getUfvPositionable(inUfvGKey);

        if (ufvPositionable == null || ufvPositionable.getValueObject() == null) {
            LOGGER.error("createAndAddRasUnit: null positionable for UFV GKey " + inUfvGKey);
            return;
        }

        RasUnit rasUnit = createRasUnit(ufvPositionable);
        if (rasUnit == null) {
            LOGGER.error("Could not create RAS unit for " + inUfvGKey);
            return;
        }


        // Unless the solve context includes special-handling containers, units in a temporarily
        // blocked stack are left out. So are units with a rail hold, stopped units, OOG units and
        // live reefers.
        if (!getSolveContext().isIncludeSpecialHandlingContainers()) {
            if (rasUnit.isRasUnitIsInTempBlockedStack()) {
                LOGGER.info("Skipping unit from temp blocked stack " + rasUnit.getRasUnitId());
                return;
            }
            if (rasUnit.isRasUnitHasRailHold()) {
                LOGGER.info("Skipping unit has a rail hold " + rasUnit.getRasUnitId());
                return;
            }
            if (rasUnit.isRasUnitIsStopped()) {
                LOGGER.info("Skipping unit has a stop sign " + rasUnit.getRasUnitId());
                return;
            }
            if (rasUnit.isRasUnitIsOog()) {
                LOGGER.info("Skipping unit is OOG " + rasUnit.getRasUnitId());
                return;
            }
            if (rasUnit.isRasUnitIsReefer()) {
                LOGGER.info("Skipping unit a live reefer " + rasUnit.getRasUnitId());
                return;
            }
        }

        // Keyed by UFV key, so a repeated key replaces the unit but keeps its first insertion
        // position.
        _rasUnits.put(inUfvGKey, rasUnit);
    }

    protected
    @Nullable
    RasUnit createRasUnit(@NotNull IPositionable inUfvPositionable) {
        // Returns null when the unit has no yard bin, or when the row/column, stack, section or
        // block cannot be resolved for that bin.
        ValueObject posVO = inUfvPositionable.getValueObject();
        Long ufvGkey = (Long) inUfvPositionable.getUfvGkey();
        assert posVO != null;

        //The IPositionable should already have UFV_GKEY set, but just in case, double check now
        if (ufvGkey != null && posVO.getFieldValue(UnitField.UFV_GKEY) == null) {
            posVO.setFieldValue(UnitField.UFV_GKEY, ufvGkey);
        }

        assert posVO != null;
        Long ufvBinGkey = posVO.getFieldLong(UnitField.UFV_POS_BIN);
        String unitId = posVO.getFieldString(InvField.UNIT_ID);

        if (ufvBinGkey == null) {
            LOGGER.error(String.format("unit %s does not have a valid yard bin", unitId));
            return null;
        }

        Tuple<Integer, Integer> rowColumn = _rasDataAccessor.getStackRowColumn(ufvBinGkey);
        YardStack yardStack = _rasDataAccessor.getYardStack(ufvBinGkey);
        YardSection yardSection = _rasDataAccessor.getYardSection(ufvBinGkey);
        StackBlock stackBlock = _rasDataAccessor.getStackBlock(ufvBinGkey);

        if (rowColumn == null || stackBlock == null || yardSection == null || yardStack == null) {
            LOGGER.error(String.format("unit %s does not have a valid yard position", unitId));
            return null;
        }

        boolean isTempBlocked = _rasDataAccessor.isTempBlockedStack(ufvBinGkey);

        Long posTier = posVO.getFieldLong(UnitField.UFV_POS_TIER);
        IYardInventoryFinder finder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
        // Units above the unit's tier in the same stack are passed as rehandles. A missing tier is
        // treated as tier 1.
        List<UnitFacilityVisit> rehandleUfvs = finder.findUfvsListForYardStackAboveTier(ufvBinGkey, posTier == null ? 1 : posTier.intValue());
        // Only the second value of the row/column tuple is passed to RasUnit.
        return new RasUnit(posVO, rowColumn.getSecond(), yardStack, yardSection, stackBlock, isTempBlocked, rehandleUfvs);
    }

    /**
     * A track's cached length is the largest value of cached car distance plus car length divided
     * by 100, over the chosen cars on that track. It needs buildCachedCarDistance to have run
     * first.
     */
    protected void buildRasTrackLengthOccupied() {
        _rasRailTrackOrderList.entrySet().stream().distinct().forEach(entry -> {
            RailTrack track = entry.getKey();
            double trackLength = 0.0d;
            for (RailcarVisit rcv : _rasCarVisitList) {
                if (track.getTrackName().equals(rcv.getRcarvTrack())) {
                    Railcar rcar = rcv.getRcarvRailcar();
                    Double carLengthInCm = rcar.getRcarRailcarDetails().getRcdLengthCm();
                    // A missing or zero car length falls back to max 20s per platform times the
                    // 20-foot length in cm. Unlike buildCachedCarDistance, this does not multiply
                    // by the platform count.
                    if (carLengthInCm == null || carLengthInCm == 0) {
                        LOGGER.error("RailcarLength is undefined for the Railcar " + rcar.getRcarId());
                        carLengthInCm = ((rcar.getRcarRailcarDetails().getRcdMax20sPerPlatform() * LENGTH_20_FEET_IN_CM));
                    }

                    double cachedCarDistanceAndLengthInCm = rcv.getRasCachedCarDistanceInCm();
                    cachedCarDistanceAndLengthInCm += carLengthInCm / 100;
                    trackLength = Math.max(trackLength, cachedCarDistanceAndLengthInCm);
                }
            }
            track.setRasCachedTrackLength(trackLength);
        });
    }

    /**
     * Walks every railcar on every track of the yard, not just the chosen ones, in
     * RailCarComparator order. Each car gets a running distance.
     */
    protected void buildCachedCarDistance() {
        Yard yard = ContextHelper.getThreadYard();
        assert yard != null;
        AbstractBin yardModel = yard.getYrdBinModel();
        List<RailTrack> railTracks = RailTrack.getRailTracksInYard((yardModel.getAbnGkey()));
        //Safety check against a missing or empty track list
        if (railTracks == null || railTracks.isEmpty()) {
            LOGGER.error("Found empty RailTracks in the yard");
            return;
        }
        LOGGER.info("Total number of railtracks in the yard is " + railTracks.size());
        //For each RailTrack of the yard let's fetch all railcars on this track
        //These cars are used to calculate the cached car distance, which is later used to know track length
        List<RailcarVisit> railcarVisits = new ArrayList<>();
        for (RailTrack track : railTracks) {
            Collection<RailcarVisit> rcvCollection = RailcarVisit.findRailcarsOnTrack((track.getTrackName()));
            railcarVisits.addAll(new ArrayList<>(rcvCollection));
        }
        LOGGER.info("Total number of railcars in the yard is " + railcarVisits.size());
        railcarVisits.sort(new RailAutoStowSortingComparator.RailCarComparator());
        // The running total carries across all cars. Each car's distance is the larger of the
        // total and its own track x-coordinate, and a missing x-coordinate counts as 0. For
        // example, a first car at x 0 with length 1500 cm gets 0 and raises the total to 15. A
        // next car with no x-coordinate then gets 15.
        long carDistanceInCm = 0L;
        //The car distance is derived from the track x-coordinate and the summed length of the preceding cars
        for (RailcarVisit rcv : railcarVisits) {
            long tracXCoord = rcv.getRcarvRailTrackXCoord() == null ? 0 : rcv.getRcarvRailTrackXCoord();
            carDistanceInCm = Math.max(carDistanceInCm, tracXCoord);
            rcv.setRasCachedCarDistanceInCm(carDistanceInCm);
            LOGGER.debug("Ras railcar " + rcv.getRcarvId() + " distance is " + carDistanceInCm);
            Railcar rcar = rcv.getRcarvRailcar();
            Double railcarLengthDouble = rcar.getRcarRailcarDetails().getRcdLengthCm();
            double railcarLength = zeroIfNull(railcarLengthDouble);
            //When railcar length is not defined, derive it from rcd_max_20s_per_platform * number of platforms * 20ft length
            if (railcarLength == 0) {
                LOGGER.warn("Railcar length is not set for " + rcar.getRcarId() + ", using platforms to get railcar length");
                railcarLength = rcar.getRcarRailcarDetails().getRcdMax20sPerPlatform() * rcar.getRcarPlatforms().size() * LENGTH_20_FEET_IN_CM;
            }
            // Car length is divided by 100 before it is added to the running total, and the result
            // is truncated to a long.
            carDistanceInCm += (long) (railcarLength / 100);
        }
    }

    protected @NotNull
    IRailAutoStowDataAccessor getRailAutoStowDataAccessor() {
        return _rasDataAccessor;
    }

    protected @NotNull
    RailAutoStowSolveContext getSolveContext() {
        // Reads the context from the problem solver each call; initialize caches the result in
        // _solveContext.
        return (RailAutoStowSolveContext) getProblemSolver().getSolveContext();
    }

    /**
     * Replaces the config provider without recalculating the flags that initRasDataProvider
     * derived from it.
     */
    protected void setSolveRasConfigProvider(@NotNull IRailAutoStowConfigProvider inRasConfigProvider) {
        _rasConfigProvider = inRasConfigProvider;
    }

    protected @NotNull
    WorkQueue findOrCreateRasWq(@NotNull Serializable inYardGKey, @NotNull String inWqName, @NotNull CarrierVisit inTrainCv) {
        // A queue found by name is returned unchanged. Only a newly created queue is set up as an
        // inactive LOAD queue placed on the train carrier visit.
        WorkQueue wq = null;

        wq = WorkQueue.findWorkQueue(inWqName);
        if (wq != null) {
            return wq;
        }

        wq = WorkQueue.findOrCreateWorkQueue(inYardGKey, inWqName);
        wq.updateWqType(WqTypeEnum.LOAD);
        wq.updateWqPosLocType(LocTypeEnum.TRAIN);
        wq.updateWqPosLocType(inTrainCv.getCvCarrierMode());
        wq.updateWqPosLocId(inTrainCv.getCvId());
        wq.setActive(false);

        return wq;
    }

    /**
     * Treats null as 0.0; any other value, including 0.0 itself, comes back as its numeric value.
     */
    private static double zeroIfNull(@Nullable Double inValue) {
        return (inValue == null || inValue.compareTo(0.0d) == 0) ? 0.0d : inValue;
    }

    /**
     * Railcar visits chosen for stowing, in insertion order until buildRasRailcarPositions sorts
     * them.
     */
    private final List<RailcarVisit> _rasCarVisitList = new ArrayList<>();
    /**
     * Tracks involved in the solve, each mapped to order value 2, in first-seen order.
     */
    private final Map<RailTrack, Long> _rasRailTrackOrderList = new LinkedHashMap<>();
    /**
     * One entry per railcar slot. Each is assigned a work queue and then sorted by
     * RailCarPositionComparator.
     */
    private final List<RasPosition> _rasCarPositions = new ArrayList<>();
    /**
     * Accepted RAS units keyed by UFV key, in the order their keys were processed.
     */
    private final Map<Long, RasUnit> _rasUnits = new LinkedHashMap<>();
    /**
     * Units grouped by yard section; createRasUnitGroup replaces the whole map.
     */
    private Map<YardSection, List<RasUnit>> _rasUnitGroups = new LinkedHashMap<>();
    /**
     * Used as the length of one 20-foot slot when a railcar length is missing.
     */
    private static final double LENGTH_20_FEET_IN_CM = 610.0d;


    /**
     * Set only when grouping produced at least one section; guards buildRasUfvsAndItsProperties
     * against running twice.
     */
    private boolean _rasUfvsPopulated;
    /**
     * Set once at least one valid railcar visit was added; buildRasRailcarPositions requires it.
     */
    private boolean _rasRailcarsPopulated;

    /**
     * Forced false whenever outbound sequence ordering is honoured.
     */
    private boolean _rasStow20sFirst;

    /**
     * Forced false when advanced work patterns and track order are on; also passed to each problem
     * data object.
     */
    private boolean _rasSequenceOutboundOrder;

    private boolean _isTrackWisePlanning;
    /**
     * Changes during the solve through setCurrentTrainWeightKg.
     */
    private double _currentTrainWeightKg;
    private double _maxTrainWeightKg;
    private int _rasSlotSequenceIterator;

    private IRailAutoStowDataAccessor _rasDataAccessor;
    private RailAutoStowSolveContext _solveContext;
    private IRailAutoStowConfigProvider _rasConfigProvider;

    private static final Logger LOGGER = Logger.getLogger(RailAutoStowDataProvider.class);
}
