/*
 * Assigns yard container units to rail car slots, one unit at a time, through a
 * "railAutoStowDecker" bean, then returns the plan as a completion event. executeStrategy first
 * reads the providers, then getSolution walks the container groups in size and full/empty stages,
 * with findPositionForUnit and processAssignment marking slots as planned. If gantry distance is
 * configured, units whose slot is far from their yard position and out of order with an earlier
 * assignment are unplanned and redecked. reviewSolution then re-scores each kept position alone
 * and drops infeasible ones. The data provider's running train weight, the positions' planned
 * flags and the move-time clock are shared, changing state across all these steps.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ras.autostow.IRailAutoStowDecker;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.control.portal.ras.IRailAutoStowConfigProvider;
import com.talbero.control.portal.ras.IRailAutoStowDataProvider;
import com.talbero.control.portal.ras.IRailAutoStowSolveStrategy;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailAutoStowSolveStrategy extends AbstractSolveStrategy
        implements IRailAutoStowSolveStrategy {

    //This is the top level config provider
    private IRailAutoStowConfigProvider _configProvider;

    //Local reference to the solver's data provider
    private IRailAutoStowDataProvider _dataProvider;

    /**
     * Clock for estimated move times, in epoch milliseconds. getSolution sets it to the current
     * time, and each successful assignment moves it forward, including redecks made during gantry
     * fixing.
     */
    private long _rasLastEstMoveTime;

    /**
     * Moves per hour from configuration. A value of zero or less makes getNextEstMoveTime use the
     * wall clock instead of a fixed step.
     */
    private long _rasPowProductivity;

    /**
     * Stages 1 to 3 only admit units of one kind, checked in canProceed. The stage loop in
     * getSolution counts up to STAGE4_EVERYTHING_ELSE, so a stage numbered above it would never
     * run.
     */
    private static final int STAGE1_FULL40S = 1;

    private static final int STAGE2_FULL20S = 2;

    private static final int STAGE3_EMPTY40S = 3;

    //This MUST HAVE THE GREATEST NUMBER
    private static final int STAGE4_EVERYTHING_ELSE = 4;

    /**
     * Runs the initial RAS solve, optionally fixes gantry alignment crossings and then reviews the solution.
     */
    @Override
    public ISolveCompletionEvent executeStrategy() {


        LOGGER.isDebugEnabled();

        // The fields must be set before getSolution runs, because getSolution and the helpers it
        // calls read _configProvider and _dataProvider.
        _configProvider = (IRailAutoStowConfigProvider) getProblemSolver().getConfigurationProvider();

        _dataProvider = getDataProvider();

        // Initialization takes the config provider, so it has to follow the assignment above and
        // come before any decking.
        _dataProvider.initRasDataProvider(_configProvider);

        LOGGER.debug("***** Initial RAS run");
        List<RasPosition> solution = getSolution();

        if (solution.isEmpty()) {
            LOGGER.info("RASN4 could not find any feasible rail car slots for the given containers");
            // An event with no positions is returned when nothing could be decked, for example
            // when there are no rail car positions or no container groups.
            return new RailAutoStowSolveCompletionEvent();
        }

        LOGGER.debug("***** RAS initial solution");
        RailAutoStowUtils.logRasPositions(solution);

        //IF using gantry distance
        if (_configProvider.isGantryDistanceUsed()) {
            LOGGER.debug("***** Identify and fix gantry alignment issues");
            List<RasPosition> solutionToFix = solution;
            List<RasPosition> fixedSolution = null;

            RasPosition worstRasPos = null;
            RasUnit lastWorstUnit = null;
            int i = 0;
            // Repeats one fix per pass. The loop stops when no position with a crossing is found,
            // or when the same unit is picked twice in a row, meaning the last fix did not move it
            // out of the worst spot. It also stops after ten fixes: i runs 0 to 9 for fixes and
            // stops at 10.
            while (true) {

                worstRasPos = findPositionWithLongestGantryDistance(solutionToFix);
                if (worstRasPos == null) {
                    break;
                }

                //Check if stuck
                if (lastWorstUnit == worstRasPos.getRasUnit()) {
                    break;
                }

                if (i++ >= 10) {
                    break;
                }

                LOGGER.debug("Found pos with longest gantry distance " + worstRasPos);

                lastWorstUnit = worstRasPos.getRasUnit();

                fixedSolution = calcSolutionWithGantryAlighmentFixForStartingPosition(solutionToFix, worstRasPos);
                solutionToFix = fixedSolution;

                LOGGER.debug("***** RAS solution after gantry alignment");
                RailAutoStowUtils.logRasPositions(fixedSolution);
            }

            // Only taken when at least one fix ran and gave a non-empty list. Otherwise control
            // falls through to reviewing the initial solution.
            if (fixedSolution != null && !fixedSolution.isEmpty()) {

                LOGGER.debug("***** Review solution after gantry alignment");
                reviewSolution(fixedSolution);

                LOGGER.debug("***** RAS solution after gantry alignment and review");
                RailAutoStowUtils.logRasPositions(fixedSolution);
                return new RailAutoStowSolveCompletionEvent(fixedSolution, _configProvider);
            }
        }

        //Remove positions which became infeasible
        LOGGER.debug("***** Review solution");
        reviewSolution(solution);

        LOGGER.debug("***** RAS solution after review");
        RailAutoStowUtils.logRasPositions(solution);

        return new RailAutoStowSolveCompletionEvent(solution, _configProvider);
    }

    /**
     * Calculates RAS solution based on the data provider and configuration specified
     *
     * @return List This contains RasPosition objects that should be stowed
     */
    @NotNull
    private List<RasPosition> getSolution() {

        LOGGER.isDebugEnabled();

        // An empty result here makes executeStrategy return an empty event.
        List<RasPosition> railcarPositionList = _dataProvider.getRasCarPositions();
        if (railcarPositionList.isEmpty()) {
            LOGGER.error("No RAS railcar positions found");
            return new ArrayList<RasPosition>();
        }

        Map<YardSection, List<RasUnit>> containerGroups = _dataProvider.getRasContainerGroupList();
        if (containerGroups.isEmpty()) {
            LOGGER.error("No RAS container groups found");
            return new ArrayList<RasPosition>();
        }

        List<RasPosition> rasSolution = new ArrayList<RasPosition>(railcarPositionList.size());

        // Move times for this run start from now, and getNextEstMoveTime advances the clock from
        // this point.
        _rasLastEstMoveTime = ArgoUtils.timeNow().getTime();
        _rasPowProductivity = _configProvider.getRasPowProductivity();


        //if RasPosition is planned then add its ufv GKey to plannedUfvList
        List<Long> plannedUfvList = railcarPositionList.stream().
                filter(rasPostion -> rasPostion.isWiPlanned()).
                map(rasPostion -> rasPostion.getUfvGkey()).
                collect(Collectors.toList());


        boolean useFull40s20sEmpty40s20sOrder = _configProvider.useFull40s20sEmpty40s20sProcessingOrder();
        LOGGER.debug("useFull40s20sEmpty40s20sOrder " + useFull40s20sEmpty40s20sOrder);

        // With the ordered mode off, only stage 4 runs, so each unit is offered once. With it on,
        // every unit is checked in all four stages.
        int startingStage;
        if (useFull40s20sEmpty40s20sOrder) {
            startingStage = STAGE1_FULL40S;
        } else {
            startingStage = STAGE4_EVERYTHING_ELSE;
        }

        // Example: a full 40 that fails to deck in stage 1 has its stowed flag cleared by
        // processAssignment. It passes canProceed again in stage 4 and gets a second try. Units
        // decked earlier are skipped by the stowed check.
        for (int stage = startingStage; stage <= STAGE4_EVERYTHING_ELSE; stage++) {
            for (Map.Entry<YardSection, List<RasUnit>> entry : containerGroups.entrySet()) {
                for (RasUnit rasUnit : entry.getValue()) {
                    if (!canProceed(useFull40s20sEmpty40s20sOrder, stage, rasUnit, plannedUfvList)) {
                        continue;
                    }

                    RasPosition rasPos = findPositionForUnit(rasUnit, railcarPositionList);
                    // Failed positions are left out, so the list order is the order of successful
                    // assignments. setPreviousAssignments and the gantry fix rely on that order.
                    if (!rasPos.isFailToDeck()) {
                        rasSolution.add(rasPos);
                    }
                }
            }
        }

        setPreviousAssignments(rasSolution);

        return rasSolution;
    }

    /**
     * Links each position to the one before it in list order, and the first one to null.
     * calcSolutionWithGantryAlighmentFixForStartingPosition walks this chain backwards.
     */
    private void setPreviousAssignments(@NotNull List<RasPosition> inSolution) {
        LOGGER.debug("*** Setting previous assignments");
        RasPosition prevAssignment = null;
        for (RasPosition rasPos : inSolution) {
            rasPos.setPrevAssignment(prevAssignment);
            prevAssignment = rasPos;

            LOGGER.debug(rasPos);
        }
    }

    /**
     * Picks the position with the strictly largest absolute gantry distance; on ties the earliest
     * one in the list wins. It is returned only if it crosses at least one other position. The
     * method returns null when no distance is above zero or the longest one crosses nothing.
     */
    @Nullable
    private RasPosition findPositionWithLongestGantryDistance(@NotNull List<RasPosition> inSolution) {

        double longestGd = 0.;
        RasPosition longestGdPos = null;
        RasPosition retVal = null;

        //First find the longest gantry distance
        for (RasPosition rasPos : inSolution) {
            double gd = rasPos.calcAbsGantryDistance();

            if (Double.compare(gd, longestGd) > 0) {
                longestGdPos = rasPos;
                longestGd = gd;
            }
        }


        if (longestGdPos == null) {
            return null;
        }

        for (RasPosition otherPos : inSolution) {
            if (otherPos == longestGdPos) {
                continue;
            }

            //Check crossing
            if (isThereCrossingBetweenAssignments(longestGdPos, otherPos)) {
                retVal = longestGdPos;
                break;
            }
        }

        if (retVal == null) {
            LOGGER.warn("Did not find a crossing for the longest gantry distance pos " + longestGdPos);
        }

        return retVal;
    }

    /**
     * Copies positions in order until the starting position is reached. There the starting
     * position and a backward run of earlier assignments are unplanned and their units redecked.
     * Later positions are copied unchanged, and the previous-assignment chain is rebuilt at the
     * end.
     */
    private List<RasPosition> calcSolutionWithGantryAlighmentFixForStartingPosition(@NotNull List<RasPosition> inSolution,
                                                                                    @NotNull RasPosition inStartingPosition) {

        LOGGER.debug("*** Calculating solution with gantry alignment");

        List<RasPosition> areaPosList = new ArrayList<RasPosition>();
        List<RasUnit> areaUnitList = new ArrayList<RasUnit>();
        List<RasPosition> fixedSolution = new ArrayList<RasPosition>();

        for (RasPosition rasPos : inSolution) {

            LOGGER.debug("Considering " + rasPos);

            if (rasPos == inStartingPosition) {

                RasPosition prevAssignment = rasPos.getPrevAssignment();

                // The first assignment in the chain has no predecessor, so the input comes back
                // unchanged. The gantry loop then sees the same unit again and stops.
                if (prevAssignment == null) {
                    LOGGER.error("Previous assignment should not be null, cannot calculate gantry alignment");
                    return inSolution;
                }


                //Remove from fixedSolution
                fixedSolution.remove(rasPos);

                //Backtrack
                areaPosList.clear();
                areaUnitList.clear();

                areaPosList.add(rasPos);
                areaUnitList.add(rasPos.getRasUnit());

                //Collect the area positions and units
                while (true) {
                    areaPosList.add(prevAssignment);
                    areaUnitList.add(prevAssignment.getRasUnit());

                    prevAssignment = prevAssignment.getPrevAssignment();
                    if (prevAssignment == null) {
                        break;
                    }

                    //Found limit for the area = no crossing
                    if (!isThereCrossingBetweenAssignments(rasPos, prevAssignment)) {
                        break;
                    }
                }

                //unplan every entry in the area list
                for (RasPosition areaPos : areaPosList) {

                    RasUnit rasUnit = areaPos.getRasUnit();
                    // The unit is redecked below and its weight is added again then.
                    if (rasUnit != null) {
                        Double areaUnitWeightKg = rasUnit.getRasUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
                        if (areaUnitWeightKg != null) {
                            _dataProvider.setCurrentTrainWeightKg(_dataProvider.getCurrentTrainWeightKg() - areaUnitWeightKg);
                        }
                    }
                    if (rasUnit != null && EquipBasicLengthEnum.BASIC40.equals(rasUnit.getRasUnitBasicLen())) {
                        RasPosition areaPairedPos = areaPos.findPairedRasPosition(_dataProvider.getRasCarPositions());
                        if (areaPairedPos != null) {
                            areaPairedPos.unplanRasPosition();
                        } else {
                            LOGGER.error("Did not find paired position for " + areaPos.getLocPosition().getPosName());
                        }
                    }

                    areaPos.unplanRasPosition();
                }

                //remove all area pos from fixedSolution
                fixedSolution.removeAll(areaPosList);

                List<RasPosition> areaSolutionList = new ArrayList<RasPosition>();
                // Units are redecked in area order, starting unit first and then going back in
                // time, against all rail car positions, not only the freed ones. canProceed is not
                // applied here, so stowed flags do not block a redeck.
                for (RasUnit rasUnit : areaUnitList) {
                    RasPosition newPos = findPositionForUnit(rasUnit, _dataProvider.getRasCarPositions());
                    if (!newPos.isFailToDeck()) {
                        areaSolutionList.add(newPos);
                    }
                }

                // Reversing puts the earliest predecessor's new position first, so the appended
                // block follows the original order. Move times were handed out in decking order,
                // though, so they run opposite to the list.
                Collections.reverse(areaSolutionList);

                fixedSolution.addAll(areaSolutionList);
            } else {
                //Copy to resulting list
                fixedSolution.add(rasPos);
            }
        }

        setPreviousAssignments(fixedSolution);

        return fixedSolution;
    }

    /**
     * Two assignments cross when the order of their units' slot x-coordinates differs from the
     * order of their car slot x-coordinates. Example: unit x 100 vs 50 gives a positive
     * difference, car x 20 vs 80 a negative one, so they cross. A zero difference counts as not
     * positive, so equal x on both sides is not a crossing. Only the second argument is checked
     * for null.
     */
    private static boolean isThereCrossingBetweenAssignments(@NotNull RasPosition inAssignment1,
                                                             @Nullable RasPosition inAssignment2) {

        if (inAssignment2 == null) {
            return false;
        }

        if (inAssignment2.getRasUnit() == null) {
            LOGGER.warn("Null unit in assignment " + inAssignment2);
            return false;
        }

        double unitSlotXcoordDiff = inAssignment1.getUnitSlotXcoord() - inAssignment2.getUnitSlotXcoord();
        double carSlotXcoordDiff = inAssignment1.getCarSlotXcoord() - inAssignment2.getCarSlotXcoord();

        boolean unitDiffIsPositive = Double.compare(unitSlotXcoordDiff, 0.) > 0;
        boolean carDiffIsPositive = Double.compare(carSlotXcoordDiff, 0.) > 0;

        boolean crossing = unitDiffIsPositive != carDiffIsPositive;

        if (crossing && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found crossing between " + inAssignment1 + " and " + inAssignment2);
        }

        return crossing;
    }

    /**
     * Scores each position alone with the decker's review, then unplans every infeasible one and
     * removes it from the caller's list in place. The list is only changed after the loop, so
     * removal does not disturb iteration.
     */
    private void reviewSolution(@NotNull List<RasPosition> inSolution) {

        List<RasPosition> positionsToRemove = new ArrayList<RasPosition>();

        for (RasPosition rasPos : inSolution) {

            RasUnit rasUnit = rasPos.getRasUnit();
            // The assert only runs when Java assertions are enabled; otherwise a null unit reaches
            // the problem data.
            assert rasUnit != null;

            //Temporary problem data for the unit and the position given
            RailAutoStowProblemData problemData = new RailAutoStowProblemData(rasUnit, Collections.singletonList(rasPos),
                    _dataProvider.getRasCarPositions(), 2);

            problemData.setPenaltyParameters(_configProvider.getPenaltyParameters());
            problemData.setRasStrategyName(_configProvider.getDefaultDeckingStrategyName());

            IRailAutoStowDecker decker = (IRailAutoStowDecker) PortalApplicationContext.getBean("railAutoStowDecker");

            ObjectiveScore score = decker.executeReview(problemData);

            if (!score.isFeasible()) {

                String logMsg = String.format("%s-%s failed penalties, removing from the solution",
                        rasUnit.getRasUnitId(), rasPos.getLocPosition().getPosName());

                LOGGER.info(logMsg);

                rasPos.unplanRasPosition();

                if (EquipBasicLengthEnum.BASIC40.equals(rasUnit.getRasUnitBasicLen())) {

                    // The paired slot is searched among all rail car positions, so it is unplanned
                    // even when it is not in the solution.
                    RasPosition pairedRasPos = rasPos.findPairedRasPosition(_dataProvider.getRasCarPositions());

                    if (pairedRasPos != null) {
                        pairedRasPos.unplanRasPosition();
                        positionsToRemove.add(pairedRasPos);
                    }
                }

                positionsToRemove.add(rasPos);
            }
        }

        inSolution.removeAll(positionsToRemove);
    }

    //Finds best slot for a given unit
    @NotNull
    private RasPosition findPositionForUnit(@NotNull RasUnit inRasUnit,
                                            @NotNull List<RasPosition> inRailcarPositionList) {

        RailAutoStowProblemData problemData = initAndSetProblemData(inRasUnit, inRailcarPositionList);

        IRailAutoStowDecker decker = (IRailAutoStowDecker) PortalApplicationContext.getBean("railAutoStowDecker");

        RasPosition rasPos = decker.executeDecking(problemData);

        processAssignment(rasPos, inRasUnit, inRailcarPositionList);

        return rasPos;
    }

    /**
     * Stage 1 admits only full 40s, stage 2 only full 20s, stage 3 only empty 40s. Stage 4, or any
     * stage with ordering off, has no size or full/empty filter. In every stage a unit already
     * stowed in this run, or whose UFV already has a plan, is skipped.
     */
    private static boolean canProceed(boolean inUseFull40s20sEmpty40s20sOrder,
                                      int inStage,
                                      @NotNull RasUnit inRasUnit,
                                      List<Long> inPlannedUfvList) {

        if (inUseFull40s20sEmpty40s20sOrder) {
            if (inStage == STAGE1_FULL40S && (!EquipBasicLengthEnum.BASIC40.equals(inRasUnit.getRasUnitBasicLen())
                    || inRasUnit.isUnitEmpty())) {
                return false;
            }

            if (inStage == STAGE2_FULL20S && (!EquipBasicLengthEnum.BASIC20.equals(inRasUnit.getRasUnitBasicLen())
                    || inRasUnit.isUnitEmpty())) {
                return false;
            }

            if (inStage == STAGE3_EMPTY40S && (!EquipBasicLengthEnum.BASIC40.equals(inRasUnit.getRasUnitBasicLen())
                    || !inRasUnit.isUnitEmpty())) {
                return false;
            }
        }

        //Do not stow it again
        if (inRasUnit.isRasUnitAlreadyStowed()) {
            return false;
        }

        // The list holds boxed Longs, so contains compares values with equals.
        if (inPlannedUfvList.contains(inRasUnit.getRasUfvGKey())) {
            if (LOGGER.isInfoEnabled())
                LOGGER.info(inRasUnit.getRasUnitId() + " already has a plan");
            return false;
        }

        return true;
    }

    @NotNull
    private RailAutoStowProblemData initAndSetProblemData(@NotNull RasUnit inRasUnit,
                                                          @NotNull List<RasPosition> inRailcarPositionList) {

        // A new problem is built for each unit, and the current train weight is read when it is
        // built. That weight already includes every unit processAssignment has added so far, so
        // later units see the accumulated load.
        RailAutoStowProblemData problemData = _dataProvider.initializeRasProblemData(inRasUnit, inRailcarPositionList);

        problemData.setCurrentTrainWeightKg(_dataProvider.getCurrentTrainWeightKg());

        problemData.setMaxTrainWeightKg(_dataProvider.getMaxTrainWeightKg());

        // New iterators are made on every call, so each decking starts at the beginning of the
        // position list and of the track order.
        problemData.setRasOPTSCONextPosIterator(inRailcarPositionList.listIterator());

        problemData.setRasCachedTrackListIter(_dataProvider.getRasRailTrackOrderList().entrySet().iterator());

        problemData.setPenaltyParameters(_configProvider.getPenaltyParameters());

        problemData.setRasStrategyName(_configProvider.getDefaultDeckingStrategyName());

        return problemData;
    }

    private void processAssignment(@NotNull RasPosition inRasPos,
                                   @NotNull RasUnit inRasUnit,
                                   List<RasPosition> inRailcarPositionList) {

        boolean debugEnabled = LOGGER.isDebugEnabled();

        // A failure clears the unit's stowed state, which lets the stage 4 pass in getSolution try
        // the unit again.
        if (inRasPos.isFailToDeck()) {
            if (debugEnabled) {
                LOGGER.debug("*** RASN4 did not find a position for " + inRasUnit.getRasUnitId());
            }

            inRasUnit.setRasStowedPosition(null);
            inRasUnit.setRasUnitAlreadyStowed(false);
        } else {

            inRasUnit.setRasStowedPosition(inRasPos);
            inRasUnit.setRasUnitAlreadyStowed(true);

            Long estMoveTime = getNextEstMoveTime();

            LocPosition position = inRasPos.getLocPosition();

            markRasPositionAsPlanned(inRasPos, inRasUnit, estMoveTime);

            // A 40 takes two slots. The paired slot is marked with the same unit and move time so
            // later decking does not treat it as free.
            if (EquipBasicLengthEnum.BASIC40.equals(inRasUnit.getRasUnitBasicLen())) {
                RasPosition pairedRasPos = inRasPos.findPairedRasPosition(inRailcarPositionList);
                if (pairedRasPos != null) {
                    markRasPositionAsPlanned(pairedRasPos, inRasUnit, estMoveTime);
                } else {
                    String slot = position.getPosName();
                    String unitId = inRasUnit.getRasUnitId();

                    String msg = String.format("40 ft container %s paired slot is missing, unit's slot is %s",
                            unitId,
                            slot);

                    LOGGER.error(msg);
                }
            }

            if (debugEnabled) {
                LOGGER.debug("*** RASN4 chose " + inRasPos.getLocPosition() + " for " + inRasUnit.getRasUnitId());
            }

            updateCurrentTrainWeightInDataProvider(inRasUnit);
        }

        // The unit is marked as considered whether decking succeeded or failed.
        inRasUnit.setRasUnitAlreadyConsidered(true);
    }

    private static void markRasPositionAsPlanned(@NotNull RasPosition inRasPosition,
                                                 @NotNull RasUnit inRasUnit,
                                                 @NotNull Long inEstMoveTime) {
        inRasPosition.setRasPlanned(true);
        inRasPosition.setRasUnit(inRasUnit);
        inRasPosition.setEstMoveTime(inEstMoveTime);
    }

    /**
     * Casts the solver's providers, so a solver set up with other provider types throws
     * ClassCastException here.
     */
    protected IRailAutoStowDataProvider getDataProvider() {
        return (IRailAutoStowDataProvider) getProblemSolver().getDataProvider();
    }

    protected IRailAutoStowConfigProvider getConfigProvider() {
        return (IRailAutoStowConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    /**
     * Returns the next move time and advances _rasLastEstMoveTime to it, so each call within a run
     * is later than the previous one, as long as the clock does not go backwards.
     */
    protected Long getNextEstMoveTime() {

        long secsPerHour = 3600L;

        long moveDuration;

        if (_rasPowProductivity > 0) {
            // Productivity is moves per hour. With 30, each assignment adds 3600000 / 30 = 120000 ms.
            // Integer division means a productivity above 3600000 adds 0.
            moveDuration = secsPerHour * 1000L / _rasPowProductivity;
        } else {
            // Without productivity the result is simply the current time, since last plus (now
            // minus last) equals now.
            moveDuration = ArgoUtils.timeNow().getTime() - _rasLastEstMoveTime;
        }

        long moveTime = _rasLastEstMoveTime + moveDuration;

        _rasLastEstMoveTime = moveTime;

        return moveTime;
    }

    /**
     * Adds the unit's goods-and-container weight to the data provider's running total. A null or
     * zero weight is logged as an error and adds nothing.
     */
    private void updateCurrentTrainWeightInDataProvider(@NotNull RasUnit inRasUnit) {
        Double ufvWeightKg = inRasUnit.getRasUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
        if (ufvWeightKg != null && ufvWeightKg.compareTo(0.0) != 0) {
            _dataProvider.setCurrentTrainWeightKg(_dataProvider.getCurrentTrainWeightKg() + ufvWeightKg);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("current train weight " + _dataProvider.getCurrentTrainWeightKg());
                LOGGER.debug("unit weight " + ufvWeightKg);
                LOGGER.debug("updated train weight " + _dataProvider.getCurrentTrainWeightKg());
            }

        } else {
            LOGGER.error("null or zero weight for " + inRasUnit.getRasUnitId());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RailAutoStowSolveStrategy.class);
}
