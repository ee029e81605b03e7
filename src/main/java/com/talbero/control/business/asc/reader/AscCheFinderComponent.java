package com.talbero.control.business.asc.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.COLHIGH;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.COLLOW;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.NONE;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.ROWHIGH;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.ROWLOW;

/**
 * Creates workers for the physical ASCs which exist for a particular block.
 */
public class AscCheFinderComponent extends AbstractAscModelReaderComponent {

    private static final Logger LOGGER = Logger.getLogger(AscCheFinderComponent.class);

    protected StackBlock _mainStowageBlock;
    protected YardBinModel _yardBinModel;
    protected IndexSet<IAscWorker> _registeredWorkers;
    protected AscBinModelWaypointFactory _waypointFactory;
    protected IAscLayout _layout;
    protected boolean _inExcludeCheFromDifferentBlock;

    /**
     * @param inExcludeCheFromDifferentBlock Will determine whether the component should disregard cranes which
     *                                       have last known locations outside the block even though they have che zones
     *                                       in the block.
     */
    public void setExcludeCheFromDifferentBlock(boolean inExcludeCheFromDifferentBlock) {
        _inExcludeCheFromDifferentBlock = inExcludeCheFromDifferentBlock;
    }

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _yardBinModel = (YardBinModel) inContext.getOptionalProperty("YARD_BIN_MODEL_ENTITY");
        _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
        _registeredWorkers = inContext.getModel().getWorkers();
        _layout = inContext.getModel().getASCLayout();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Filtering happens before any worker exists, so a che dropped here never reaches the
        // ranges, waypoints or the ALL_CHES_IN_BLOCK count check later.
        Collection<Che> ches = findChesForBlock();
        for (Che myChe : ches) {
            // Apply business rules to filter out some cranes
            if (filterChe(myChe)) {
                LOGGER.debug("Che has been filtered out: " + myChe);
                continue;
            }

            // Create workers for this crane
            LOGGER.debug("creating worker for che: " + myChe + " status=" + myChe.getCheStatusEnum().getName() + " auto suspend= " + myChe.getCheSuspendAutoDispatch());
            
            // A worker is built for each ASC che, but it is only added to the model once its
            // ranges pass isValidCheRange.
            BasicAscWorker myWorker = new BasicAscWorker(myChe.getCheGkey(), myChe.getCheShortName());

            CheJobStepStateEnum cheJobStepStateEnum = myChe.getCheJobStepStateEnum();
            myWorker.setJobStepStateEnum(cheJobStepStateEnum);

            CheStatusEnum cheStatusEnum = myChe.getCheStatusEnum();
            myWorker.setCheStatusEnum(cheStatusEnum);
            
            // Calculate which block ranges this crane can work on
            findAndSetCheRanges(myWorker, myChe);

            // Make sure that ranges can be processed further
            if (!isValidCheRange(myWorker)) {
                continue;
            }

            // Try to find out where this crane was before the scheduling shift
            findWorkerLastKnownWaypoint(myWorker, myChe);

            // The value could be null or set to a 'yes' or 'no' value
            myWorker.setOptionalProperty("CHE_SUSPEND_AUTO_DISPATCH", myChe.getCheSuspendAutoDispatch());

            // The value could be null or set to a 'yes' or 'no' value
            myWorker.setOptionalProperty("ASC_TWIN_LIFT_CAPABLE", myChe.getCheTwinLiftCapable());

            // If everything was found, we may proceed by adding the worker to the model
            _registeredWorkers.add(myWorker);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("added worker to snapshot: " + myWorker);
            }
        }

        // Make sure that at least one of the cranes has a che range over a transfer lane:
        checkTransferZoneCoverage();

        // Figure out where each worker should go (derived from the transfer zones of its che ranges)
        findWorkerHomeWaypoints();

        // Evaluate the kinematic constants for each crane
        setKinematicConstants(inContext.getConfigProvider());

        // Fall back to the home waypoint for workers without a last known waypoint
        setLastKnownWaypointsIfAbsent();

        // This runs last because it compares home waypoints and may clear and re-add the workers.
        orderTwoWorkersByHomeWaypoint();
    }

    /**
     * Can be overridden for context.
     */
    protected boolean isValidCheRange(IAscWorker inWorker) {
        // Null and empty are told apart only for the log message; both skip the worker.
        Collection<IAscBlockRange> ranges = inWorker.getRanges();
        if (ranges == null) {
            LOGGER.warn("che ranges were not set (null), worker will be skipped: " + inWorker);
            return false;
        }
        if (ranges.isEmpty()) {
            LOGGER.warn("che must have at least one che zone and will be skipped: " + inWorker);
            return false;
        }
        return true;
    }

    /**
     * Get ASCs with their zones information.
     */
    protected Collection<Che> findChesForBlock() {
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");

        // The ids are recorded next, before filterChesForBlock removes any che, so
        // ALL_CHES_IN_BLOCK also lists ches that get dropped.
        Collection<Che> ches = controlFinder.findChesWithZonesInBlock(_mainStowageBlock);

        // Record the ids of all ches that have zones in the block, before any filtering
        List<Long> cheIds = new ArrayList<Long>();
        for (Che tmpChe : ches) {
            cheIds.add(tmpChe.getCheId());
        }
        getContext().setOptionalProperty("ALL_CHES_IN_BLOCK", cheIds);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("query finds " + ches.size() + " ches with zones in this block");
        }

        // This removes entries from the collection the finder returned; the same, now smaller,
        // collection is returned.
        filterChesForBlock(ches, _mainStowageBlock);
        return ches;
    }

    protected void filterChesForBlock(Collection<Che> inOutChes, StackBlock inBlock) {
		// Removal goes through the iterator so the collection can shrink while it is walked.
		Iterator<Che> it = inOutChes.iterator();
		while (it.hasNext()) {
			Che c = it.next();
			if (_inExcludeCheFromDifferentBlock) {
				LocPosition lastKnownPos = c.getCheLastKnownLocPos();
				// A che with no position, or with the unknown position, is kept: only a known
				// position outside the block excludes it.
				if (lastKnownPos != null && !LocPosition.getUnknownPosition().equals(lastKnownPos)) {
					if (!isPositionAnywhereInBlock(lastKnownPos)) {
						LOGGER.error("che has last known position outside of block and will be ignored: " + c + ", " + lastKnownPos);
						it.remove();
					}
				}
			}
		}
	}

	protected void findAndSetCheRanges(IAscWorker inWorker, Che inChe) {
        Collection<IAscBlockRange> ranges = new LinkedList<IAscBlockRange>();
        for (CheZone z : AscSchedulerUtils.getCheZones(inChe)) {
            // The block name is trimmed before the layout lookup, so padded names still match.
            String blockName = z.getChezoneSelBlock().trim();
            IAscBlock myBlock = _layout.getBlock(blockName);
            if (myBlock == null) {
                LOGGER.warn("layout does not contain block named " + blockName + ", this che zone will be skipped: " + z);
                continue;
            }

            // The zone is clipped to the block's own indices. For example, zone rows 0..40 on a
            // block with bays 1..30 give rows 1..30.
            int minRow = Math.max(z.getChezoneOrdFirstRow().intValue(), myBlock.getFirstBayIndex());
            int maxRow = Math.min(z.getChezoneOrdLastRow().intValue(), myBlock.getLastBayIndex());
            int minCol = Math.max(z.getChezoneOrdFirstColumn().intValue(), myBlock.getFirstCellIndex());
            int maxCol = Math.min(z.getChezoneOrdLastColumn().intValue(), myBlock.getLastCellIndex());

            // An empty intersection means the zone lies wholly outside the block, so it yields no
            // range.
            if (maxRow < minRow || maxCol < minCol) {
                LOGGER.error("che range lies outside of logical block indices and will be skipped: " + z);
                continue;
            }

            TZBlockAssociationEnum tzAssociation = myBlock.getTzAssociation();

            // A range always spans every tier of the block; only rows and columns come from the
            // zone.
            IAscBlockRange myRange = new BasicAscBlockRange(myBlock.getBlockName(), minRow, maxRow, minCol, maxCol, myBlock.getFirstTierIndex(), myBlock.getLastTierIndex(), tzAssociation);
            ranges.add(myRange);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("adding che range to snapshot: " + myRange);
            }
        }
        // This may set an empty list when every zone was skipped; isValidCheRange then rejects the
        // worker.
        inWorker.getMutator().setRanges(ranges);
    }

    protected void findWorkerLastKnownWaypoint(IAscWorker inWorker, Che inChe) {
        LocPosition cheLastKnownPosition = inChe.getCheLastKnownLocPos();
        // Without a bin no waypoint can be built, so the worker is left without one here.
        if (cheLastKnownPosition == null || LocTypeEnum.UNKNOWN.equals(cheLastKnownPosition.getPosLocType()) || cheLastKnownPosition.getPosBin() == null) {
            LOGGER.warn("cannot locate che last known loc position for che: " + inChe);
            return;
        }
        
        LOGGER.debug("found che last known loc position: " + cheLastKnownPosition);

        IAscWaypoint waypoint = _waypointFactory.createWaypointForLocPosition(cheLastKnownPosition);
        inWorker.getMutator().setLastKnownWaypoint(waypoint);
    }

    protected boolean filterChe(Che inChe) {
        if (!CheKindEnum.ASC.equals(inChe.getCheKindEnum())) {
            LOGGER.info("There exists a che zone associated with a che which is not an asc. " +
                "This che will not be considered by the ASC Scheduler [" + inChe + ":" + inChe.getCheKindEnum() + "]");
            return true;
        }

        return false;
    }

    /**
     * If the worker has a null last known waypoint (a problem), set it to the home waypoint.
     */
    protected void setLastKnownWaypointsIfAbsent() {
        for (IAscWorker worker : _registeredWorkers) {
            if (worker.getLastKnownWaypoint() == null) {
                LOGGER.warn("last known waypoint not found, setting it to match home waypoint: " + worker.getHomeWaypoint());
                // After this every registered worker has a non-null last known waypoint, as long
                // as its home waypoint was set.
                worker.getMutator().setLastKnownWaypoint(worker.getHomeWaypoint());
            }
        }
    }

    /**
     * If there is one worker, then its home waypoint is derived from its transfer zone.
     * If there are two workers, then the worker towards the low rows homes at the low row end and the
     * worker towards the high rows homes at the high row end.
     */
    protected void findWorkerHomeWaypoints() {
        final int nWorkers = _registeredWorkers.size();
        if (nWorkers == 1) {
            IAscWorker myWorker = _registeredWorkers.iterator().next();
            // The argument order is a preference: a column transfer zone wins over a row one, and
            // NONE comes last.
            IAscBlockRange r = findFirstMatchingCheRange(myWorker, COLHIGH, COLLOW, ROWHIGH, ROWLOW, NONE);
            IAscWaypoint homeWaypoint;
            TZBlockAssociationEnum tzEnum = r.getTzAssociation();
            if (COLHIGH.equals(tzEnum) || COLLOW.equals(tzEnum)) {
                // A crane whose transfer zone is on a column side homes at the low row end of that
                // range.
                homeWaypoint = createHomeWaypoint(r, ROWLOW);
            } else if (ROWHIGH.equals(tzEnum) || ROWLOW.equals(tzEnum)) {
                homeWaypoint = createHomeWaypoint(r, tzEnum);
            } else {
                LOGGER.warn("worker has no transfer zones: " + myWorker);
                homeWaypoint = createHomeWaypoint(r, ROWLOW);
            }
            myWorker.getMutator().setHomeWaypoint(homeWaypoint);
        } else if (nWorkers == 2) {
            // figure out which is low and which is high from the transfer zones, falling back to the last known waypoints
            IAscWorker lowWorker = null;
            IAscWorker highWorker = null;
            // A worker is high only if it alone has a ROWHIGH range, and low only if it alone has
            // a ROWLOW range. If both or neither have one, nothing is decided.
            for (IAscWorker worker : _registeredWorkers) {
                IAscWorker otherWorker = getOtherWorker(worker);
                if (findFirstMatchingCheRange(worker, ROWHIGH) != null && findFirstMatchingCheRange(otherWorker, ROWHIGH) == null) {
                    highWorker = worker;
                } else if (findFirstMatchingCheRange(worker, ROWLOW) != null && findFirstMatchingCheRange(otherWorker, ROWLOW) == null) {
                    lowWorker = worker;
                }
            }
            if (lowWorker != null && highWorker == null) {
                // no high worker was found
                highWorker = getOtherWorker(lowWorker);
            }
            if (highWorker != null && lowWorker == null) {
                // no low worker was found
                lowWorker = getOtherWorker(highWorker);
            }

            // This holds only when both are still null, since any single match above already fills
            // in the other worker.
            if (lowWorker == highWorker) {
                LOGGER.warn("cannot calculate home positions from transfer zones alone, looking at last known waypoints");
                double minCoord = Double.POSITIVE_INFINITY;
                for (IAscWorker worker : _registeredWorkers) {
                    IAscWaypoint lastKnownWaypoint = worker.getLastKnownWaypoint();
                    // Each of the two workers needs a last known waypoint here; the fallback home
                    // waypoint is not set yet.
                    assertNotNull("cannot determine the orientation of the cranes without last known waypoint", lastKnownWaypoint);
                    double testCoord = lastKnownWaypoint.getCoordinates().getBayCoord();
                    // The strict comparison means that, on equal bay coordinates, the first worker
                    // in iteration order becomes the low one.
                    if (testCoord < minCoord) {
                        minCoord = testCoord;
                        lowWorker = worker;
                    }
                }
                highWorker = getOtherWorker(lowWorker);
            }

            // now we know which crane is towards the low rows and which is towards the high rows
            IAscBlockRange range = findFirstMatchingCheRange(highWorker, ROWHIGH, COLHIGH, COLLOW, NONE, ROWLOW);
            highWorker.getMutator().setHomeWaypoint(createHomeWaypoint(range, ROWHIGH));

            range = findFirstMatchingCheRange(lowWorker, ROWLOW, COLHIGH, COLLOW, NONE, ROWHIGH);
            lowWorker.getMutator().setHomeWaypoint(createHomeWaypoint(range, ROWLOW));
        } else if (nWorkers > 2)  {
            fail("AscScheduler not configured to handle " + nWorkers + " cranes");
        }
        for (IAscWorker worker : _registeredWorkers) {
            assertNotNull("could not locate home waypoint for worker: [" + worker + "].", worker.getHomeWaypoint());
            LOGGER.debug("located home waypoint for worker " + worker + ": " + worker.getHomeWaypoint());
        }
    }

    /**
     * Sort two workers by looking at their home waypoints. Workers must have already
     * have their home waypoints. Workers are sorted based on their home waypoints with
     * the lower bay coordinate first. If the home waypoints haven't been computed, the order
     * of workers is not changed
     */
    protected void orderTwoWorkersByHomeWaypoint() {
        // Don't sort if there is not exactly two cranes
        if (_registeredWorkers.size() != 2) {
            LOGGER.trace("No need to sort workers by waypoint unless there are two ASCs");
            return;
        }
        // Indices start at 1 here, so these are the first and second worker.
        IAscWorker workerOne = _registeredWorkers.getByIndex(1);
        IAscWorker workerTwo = _registeredWorkers.getByIndex(2);

        // If we don't have a home waypoint yet, don't compare
        if (workerOne.getHomeWaypoint() == null || workerTwo.getHomeWaypoint() == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Null home waypoint on " + workerOne + " or " + workerTwo + " not sorting by home waypoint");
            }
            return;
        }

        // Sort the workers by home positions based on the bay coordinate. lowest one first
        if (workerOne.getHomeWaypoint().getCoordinates().getBayCoord() > workerTwo.getHomeWaypoint().getCoordinates().getBayCoord()) {
            // The workers are cleared and re-added rather than swapped in place, so the set
            // assigns new indices in the new order.
            _registeredWorkers.clear();
            _registeredWorkers.add(workerTwo);
            _registeredWorkers.add(workerOne);
        }
    }

    /**
     * The loop runs over the enum values outside and the ranges inside, so the earlier argument
     * wins even if a matching range comes later. It returns null when no range matches.
     */
    private static IAscBlockRange findFirstMatchingCheRange(IAscWorker inWorker, TZBlockAssociationEnum... inValues) {
        for (TZBlockAssociationEnum e : inValues) {
            for (IAscBlockRange r : inWorker.getRanges()) {
                if (e.equals(r.getTzAssociation())) {
                    return r;
                }
            }
        }
        return null;
    }

    private IAscWorker getOtherWorker(IAscWorker inWorker) {
        for (IAscWorker w : _registeredWorkers) {
            // Workers are compared by identity; null comes back when the given worker is the only
            // one.
            if (w != inWorker) {
                return w;
            }
        }
        return null;
    }

    private IAscWaypoint createHomeWaypoint(IAscBlockRange inRange, TZBlockAssociationEnum inTzEnum) {
        YardStack stack = findValidYardStack(inRange, inTzEnum);
        // The home waypoint is placed at the range's lowest tier.
        return _waypointFactory.createWaypointForBin(stack, inRange.getFirstTierIndex());
    }

    protected void setKinematicConstants(@NotNull IAscConfigurationProvider inConfigProvider) {
        for (IAscWorker myWorker : _registeredWorkers) {
            IAscKinematicConstants kConstants = getKinematicConstants(myWorker, _layout, inConfigProvider);
            myWorker.getMutator().setKinematicConstants(kConstants);
        }
    }

    /**
     * Gets crane kinematic values, but will override the maximum spreader height if it is unset
     *
     * @param inAscConfigProvider to query
     * @return the kinematics
     */
    protected IAscKinematicConstants getKinematicConstants(IAscWorker inWorker, IAscLayout inLayout, IAscConfigurationProvider inAscConfigProvider) {
        IAscBlock stowageBlock = inLayout.getStowageBlock();
        int maxTierIndex = stowageBlock.getLastTierIndex();
        // For example, a last tier index of 5 gives 5 * 8.5 + 9.0 = 51.5 feet.
        final double heightFeet = maxTierIndex * 8.5 + 9.0;
        // feet to centimetres
        double spreaderHeightCm = heightFeet * 30.48;

        IAscKinematicConstants constants;
        if (inWorker.isSideLoadingCrane()) {
            constants = inAscConfigProvider.getKinematicsForSideLoadingCrane();
        } else {
            constants = inAscConfigProvider.getKinematicsForEndLoadingCrane();
        }

        // A configured maximum spreader height is kept; the derived height is written into the
        // returned constants only when none is present.
        if (!constants.containsMaximumGantrySpreaderHeight()) {
            constants.setKinematicProperty("Z_MAXIMUM_SPREADER_HEIGHT", spreaderHeightCm);
        }
        return constants;
    }

    /**
     * If there is at least one worker, we require at least one of the cranes to have at least one transfer zone, otherwise, we throw an exception.
     *
     * @throws IllegalStateException
     */
    protected void checkTransferZoneCoverage() {
        // With no workers there is nothing to cover, so the check passes.
        if (_registeredWorkers.isEmpty()) {
            return;
        }
        for (IAscWorker w : _registeredWorkers) {
            for (IAscBlockRange r : w.getRanges()) {
                if (r.isTransferZone()) {
                    return;
                }
            }
        }
        throw new IllegalStateException("none of the cranes have a che range over a transfer zone, " + _mainStowageBlock + ", " + Iterables.toString(_registeredWorkers));
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
