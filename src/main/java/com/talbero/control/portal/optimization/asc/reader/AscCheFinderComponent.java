/*
 * Turns equipment records that have zones in the main stowage block into the crane workers of an
 * ASC model snapshot. beforeProcess copies the stowage block, yard bin model, waypoint factory,
 * the model's worker collection and the layout into fields, and doRun relies on all of them. doRun
 * filters each che and builds a worker from its job step state, status, clamped block ranges and
 * last known position. It then assigns home waypoints by transfer-zone association and derives
 * kinematic constants from the home waypoint. Only after that are missing last known waypoints
 * filled in from the home waypoints.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class AscCheFinderComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);

        // The three context lookups use getOptionalProperty, but doRun and the waypoint helpers
        // use these fields without null checks, so the reader context must supply all three
        // properties.
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _yardBinModel = (YardBinModel) inContext.getOptionalProperty("YARD_BIN_MODEL_ENTITY");
        _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
        _registeredWorkers = inContext.getModel().getWorkers();
        _layout = inContext.getModel().getASCLayout();
    }

    /**
     * Adds the IAscWorkers to the IAscModel.
     */
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        // Every che returned here is a candidate; filtering and the range check below decide which
        // ones become workers in _registeredWorkers.
        Collection<Che> ches = controlFinder.findChesWithZonesInBlock(_mainStowageBlock);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("query finds " + ches.size() + " ches with zones in this block");
        }

        for (Che myChe: ches) {

            if (filterChe(myChe)) {
                LOGGER.debug("Che has been filtered out: " + myChe);
                continue;
            }

            LOGGER.debug("creating worker for che: " + myChe + " status=" + myChe.getCheStatusEnum().getName());
            // The worker is keyed by the che gkey and short name; state, ranges and waypoints are
            // set on it step by step before it is registered.
            BasicAscWorker myWorker = new BasicAscWorker(myChe.getCheGkey(), myChe.getCheShortName());

            CheJobStepStateEnum cheJobStepStateEnum = myChe.getCheJobStepStateEnum();
            myWorker.setJobStepStateEnum(cheJobStepStateEnum);

            CheStatusEnum cheStatusEnum = myChe.getCheStatusEnum();
            myWorker.setCheStatusEnum(cheStatusEnum);

            findAndSetCheRanges(myWorker, myChe);
            Collection<IAscBlockRange> ranges = myWorker.getRanges();
            // The range check comes before the waypoint lookup, so a che with no usable zone never
            // reaches the waypoint factory and is never registered.
            assertNotNull("failed to set che ranges", ranges);

            if (ranges.isEmpty()) {
                LOGGER.warn("che must have at least one che zone and will be skipped: " + myChe);
                continue;
            }

            findWorkerLastKnownWaypoint(myWorker, myChe);

            _registeredWorkers.add(myWorker);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("added worker to snapshot: " + myWorker);
            }
        }

        // Home waypoints are resolved only after every worker is registered, because the
        // two-worker case compares the workers against each other.
        findWorkerHomeWaypoints();
        // Must run after findWorkerHomeWaypoints, since getKinematicConstants reads each worker's
        // home waypoint coordinates.
        findWorkerKinematicConstants();

        // This default comes last so that findWorkerHomeWaypoints sees only positions taken from
        // the che itself when it orders two cranes by last known bay coordinate.
        for (IAscWorker worker : _registeredWorkers) {
            if (worker.getLastKnownWaypoint() == null) {
                LOGGER.warn("last known waypoint not found, setting it to match home waypoint: " + worker.getHomeWaypoint());
                worker.getMutator().setLastKnownWaypoint(worker.getHomeWaypoint());
            }
        }
    }

    /**
     * Builds one range per che zone whose block exists in the layout and whose rows and columns
     * overlap that block, then replaces the worker's ranges with the result, which may be empty.
     */
    protected void findAndSetCheRanges(IAscWorker inWorker, Che inChe) {
        Collection<IAscBlockRange> ranges = new LinkedList<IAscBlockRange>();

        for (CheZone z: AscSchedulerUtils.getCheZones(inChe)) {

            // The zone's block name is trimmed before lookup, so trailing blanks in the stored
            // name still match the layout block.
            String blockName = z.getChezoneSelBlock().trim();
            IAscBlock myBlock = _layout.getBlock(blockName);
            if (myBlock == null) {
                LOGGER.warn("layout does not contain block named " + blockName + ", this che zone will be skipped: " + z);
                continue;
            }

            // Zone bounds are clamped to the block's logical indices: a zone with rows 0..40 on a
            // block with bays 1..30 yields rows 1..30, while rows 35..40 give min 35 and max 30
            // and the zone is skipped below.
            int minRow = Math.max(z.getChezoneOrdFirstRow().intValue(), myBlock.getFirstBayIndex());
            int maxRow = Math.min(z.getChezoneOrdLastRow().intValue(), myBlock.getLastBayIndex());
            int minCol = Math.max(z.getChezoneOrdFirstColumn().intValue(), myBlock.getFirstCellIndex());
            int maxCol = Math.min(z.getChezoneOrdLastColumn().intValue(), myBlock.getLastCellIndex());

            if (maxRow < minRow || maxCol < minCol) {
                LOGGER.error("che range lies outside of logical block indices and will be skipped: " + z);
                continue;
            }

            TZBlockAssociationEnum tzAssociation = myBlock.getTzAssociation();
            // Only rows and columns come from the zone; the tier span and transfer-zone
            // association are always the whole block's.
            IAscBlockRange myRange = new BasicAscBlockRange(myBlock.getBlockName(), minRow, maxRow, minCol, maxCol, myBlock.getFirstTierIndex(), myBlock.getLastTierIndex(), tzAssociation);

            ranges.add(myRange);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("adding che range to snapshot: " + myRange);
            }
        }

        inWorker.getMutator().setRanges(ranges);
    }

    /**
     * Leaves the last known waypoint untouched unless the che has a position whose location type
     * is not UNKNOWN and which names a bin; doRun later fills any gap with the home waypoint.
     */
    protected void findWorkerLastKnownWaypoint(IAscWorker inWorker, Che inChe) {

        LocPosition cheLastKnownPosition = inChe.getCheLastKnownLocPos();
        if (cheLastKnownPosition != null && !LocTypeEnum.UNKNOWN.equals(cheLastKnownPosition.getPosLocType()) && cheLastKnownPosition.getPosBin() != null) {
            LOGGER.debug("found che last known loc position: " + cheLastKnownPosition);
            IAscWaypoint waypoint = _waypointFactory.createWaypointForLocPosition(cheLastKnownPosition);
            inWorker.getMutator().setLastKnownWaypoint(waypoint);
        } else {
            LOGGER.warn("cannot locate che last known loc position for che: " + inChe);
        }
    }

    /**
     * Filters out Ches whose Suspend Auto Dispatch flag is set.
     *
     * @param inChe the che to check
     * @return true if the che should not become a worker
     */
    protected boolean filterChe(Che inChe) {

        Boolean autoDispatchFlag = inChe.getCheSuspendAutoDispatch();
        // Comparing through Boolean.TRUE.equals makes a null flag count as not suspended, so such
        // a che is kept.
        if (Boolean.TRUE.equals(autoDispatchFlag)) {
            LOGGER.debug("Che is not included as a worker, because the Suspend Auto Dispatch flag is 'true' [che gkey" + inChe.getCheGkey() + "; flag=" + autoDispatchFlag + "]");
            return true;
        }
        return false;
    }

    /**
     * With no workers nothing is assigned, with one or two a home waypoint is set for each, and
     * with more than two it fails.
     */
    protected void findWorkerHomeWaypoints() {

        int nWorkers = _registeredWorkers.size();

        if (nWorkers == 1) {

            IAscWorker myWorker = _registeredWorkers.iterator().next();

            // The argument order is the priority: a column-side range is preferred over a row-end
            // range, and NONE is the last choice.
            IAscBlockRange r = findFirstMatchingCheRange(myWorker,
                    TZBlockAssociationEnum.COLHIGH, TZBlockAssociationEnum.COLLOW,
                    TZBlockAssociationEnum.ROWHIGH, TZBlockAssociationEnum.ROWLOW, TZBlockAssociationEnum.NONE);
            TZBlockAssociationEnum tzEnum = r.getTzAssociation();

            IAscWaypoint homeWaypoint;

            if (TZBlockAssociationEnum.COLHIGH.equals(tzEnum) || TZBlockAssociationEnum.COLLOW.equals(tzEnum)) {
                // Default to the low end of the block if the single crane is positioned next to a long side.
                homeWaypoint = createHomeWaypoint(r, TZBlockAssociationEnum.ROWLOW);
            } else if (TZBlockAssociationEnum.ROWHIGH.equals(tzEnum) || TZBlockAssociationEnum.ROWLOW.equals(tzEnum)) {
                // A single crane with a row-end transfer zone parks at that same end.
                homeWaypoint = createHomeWaypoint(r, tzEnum);
            } else {
                LOGGER.warn("worker has no transfer zones: " + myWorker);
                homeWaypoint = createHomeWaypoint(r, TZBlockAssociationEnum.ROWLOW);
            }

            myWorker.getMutator().setHomeWaypoint(homeWaypoint);

        } else if (nWorkers == 2) {

            IAscWorker lowWorker = null;
            IAscWorker highWorker = null;

            // A worker becomes high when it has a ROWHIGH range and the other worker does not;
            // otherwise it becomes low when only it has a ROWLOW range. If both or neither have
            // ROWHIGH, the ROWLOW test decides.
            for (IAscWorker worker : _registeredWorkers) {

                IAscWorker otherWorker = getOtherWorker(worker);

                if (findFirstMatchingCheRange(worker, TZBlockAssociationEnum.ROWHIGH) != null
                        && findFirstMatchingCheRange(otherWorker, TZBlockAssociationEnum.ROWHIGH) == null) {
                    highWorker = worker;
                } else if (findFirstMatchingCheRange(worker, TZBlockAssociationEnum.ROWLOW) != null
                        && findFirstMatchingCheRange(otherWorker, TZBlockAssociationEnum.ROWLOW) == null) {
                    lowWorker = worker;
                }
            }

            // One deduced side is enough, because the other side then goes to the remaining
            // worker.
            if (lowWorker != null && highWorker == null) {
                highWorker = getOtherWorker(lowWorker);
            }
            if (highWorker != null && lowWorker == null) {
                lowWorker = getOtherWorker(highWorker);
            }

            // With two workers the two variables can be equal only when both are still null,
            // meaning the transfer zones did not tell the cranes apart.
            if (lowWorker == highWorker) {
                LOGGER.warn("cannot calculate home positions from transfer zones alone, looking at last known waypoints");

                // Example: last known bay coordinates 120.0 and 40.0 make the second worker low;
                // with equal coordinates the strict comparison keeps the first worker in iteration
                // order.
                double minCoord = Double.POSITIVE_INFINITY;
                for (IAscWorker worker : _registeredWorkers) {
                    IAscWaypoint lastKnownWaypoint = worker.getLastKnownWaypoint();
                    assertNotNull("cannot determine the orientation of the cranes without last known waypoint", lastKnownWaypoint);
                    double testCoord = lastKnownWaypoint.getCoordinates().getBayCoord();
                    if (testCoord < minCoord) {
                        minCoord = testCoord;
                        lowWorker = worker;
                    }
                }
                highWorker = getOtherWorker(lowWorker);
            }

            // The high worker prefers a ROWHIGH range but falls back through column and NONE
            // ranges to ROWLOW; its home is still placed at the high end of whatever range is
            // found.
            IAscBlockRange range = findFirstMatchingCheRange(highWorker, TZBlockAssociationEnum.ROWHIGH, TZBlockAssociationEnum.COLHIGH, TZBlockAssociationEnum.COLLOW, TZBlockAssociationEnum.NONE, TZBlockAssociationEnum.ROWLOW);
            highWorker.getMutator().setHomeWaypoint(createHomeWaypoint(range, TZBlockAssociationEnum.ROWHIGH));

            // The same priority mirrored: the low worker looks for ROWLOW first and its home is
            // placed at the low end of the chosen range.
            IAscBlockRange range1 = findFirstMatchingCheRange(lowWorker, TZBlockAssociationEnum.ROWLOW, TZBlockAssociationEnum.COLHIGH, TZBlockAssociationEnum.COLLOW, TZBlockAssociationEnum.NONE, TZBlockAssociationEnum.ROWHIGH);
            lowWorker.getMutator().setHomeWaypoint(createHomeWaypoint(range1, TZBlockAssociationEnum.ROWLOW));

        } else if (nWorkers > 2) {
            fail("AscScheduler not configured to handle " + nWorkers + " cranes");
        }

        for (IAscWorker worker : _registeredWorkers) {
            assertNotNull("could not locate home waypoint for worker: " + worker);
            LOGGER.debug("located home waypoint for worker " + worker + ": " + worker.getHomeWaypoint());
        }
    }

    /**
     * The outer loop runs over the requested associations, so argument order wins over range
     * order: for ranges [COLLOW, ROWHIGH] and arguments (ROWHIGH, COLHIGH), the ROWHIGH range is
     * returned although it comes second. Returns null when no range matches any argument.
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

    /**
     * Compares references and returns the first other worker, or null when the collection holds
     * only the given worker.
     */
    private IAscWorker getOtherWorker(IAscWorker inWorker) {
        for (IAscWorker w : _registeredWorkers) {
            if (w != inWorker) {
                return w;
            }
        }
        return null;
    }

    /**
     * The home waypoint is the bin at the range's first tier index in the first existing stack
     * found from the chosen end.
     */
    private IAscWaypoint createHomeWaypoint(IAscBlockRange inRange, TZBlockAssociationEnum inTzEnum) {
        YardStack stack = findValidYardStack(inRange, inTzEnum);
        return _waypointFactory.createWaypointForBin(stack, inRange.getFirstTierIndex());
    }

    /**
     * Example for ROWLOW with rows 1..30 and columns 1..6: rows 1, 2 and so on are tried, each
     * through columns 1..6, and the first stack found is returned; any other association starts at
     * row 30 and moves down.
     */
    private YardStack findValidYardStack(IAscBlockRange inRange, TZBlockAssociationEnum inTzEnum) {
        StackBlock block = StackBlock.findStackBlock(_yardBinModel, inRange.getBlockName());

        // For a low-end transfer zone, scan rows upward from the first bay; otherwise scan rows downward
        // from the last bay. Columns are always scanned in increasing order; the first existing stack wins.
        if (TZBlockAssociationEnum.ROWLOW.equals(inTzEnum)) {
            for (int row = inRange.getFirstBayIndex(); row <= inRange.getLastBayIndex(); row++) {
                for (int col = inRange.getFirstCellIndex(); col <= inRange.getLastCellIndex(); col++) {

                    YardStack stack = AscSchedulerUtils.findYardStack(block, row, col);
                    if (stack != null) {
                        return stack;
                    }
                }
            }
        } else {
            for (int row = inRange.getLastBayIndex(); row >= inRange.getFirstBayIndex(); row--) {
                for (int col = inRange.getFirstCellIndex(); col <= inRange.getLastCellIndex(); col++) {

                    YardStack stack = AscSchedulerUtils.findYardStack(block, row, col);
                    if (stack != null) {
                        return stack;
                    }
                }
            }
        }

        // Reached only when no row and column pair in the range has a stack in the yard bin model.
        fail("could not locate any valid yard stacks in block range: " + inRange);
        return null;
    }

    /**
     * Each worker's constants depend on its own home waypoint, so all home waypoints must be set
     * before this loop.
     */
    protected void findWorkerKinematicConstants() {

        for (IAscWorker myWorker : _registeredWorkers) {
            IAscKinematicConstants kConstants = getKinematicConstants(myWorker, _layout);
            myWorker.getMutator().setKinematicConstants(kConstants);
        }

    }

    protected IAscKinematicConstants getKinematicConstants(IAscWorker inWorker, IAscLayout inLayout) {
        IAscBlock stowageBlock = inLayout.getStowageBlock();
        int maxTierIndex = stowageBlock.getLastTierIndex();
        // The height scales with the stowage block's last tier index: index 5 gives 5 * 8.5 + 9.0
        // = 51.5 feet, which is 51.5 * 30.48 = 1569.72 cm.
        double heightFeet = (maxTierIndex * 8.5 + 9.0);
        double spreaderHeightCm = heightFeet * 30.48;

        // The association is read from the home waypoint's coordinates, not from the worker's
        // ranges, so the waypoint factory's coordinates decide which constant set applies.
        TZBlockAssociationEnum tzAssociation = inWorker.getHomeWaypoint().getCoordinates().getTzAssociation();
        IAscKinematicConstants constants;

        // Cranes homed on a column side get the first constant set and all others get the second;
        // only the spreader height is computed, and every other value is fixed.
        if (TZBlockAssociationEnum.COLHIGH.equals(tzAssociation) || TZBlockAssociationEnum.COLLOW.equals(tzAssociation)) {
            constants = new BasicAscKinematicConstants(2.5, 2.5, 2.5, 2.5, 1.5, 1.5, 0.67, 0.67, spreaderHeightCm, null);
        } else {
            constants = new BasicAscKinematicConstants(4.25, 4.25, 4.25, 4.25, 1.0, 1.0, 0.67, 0.67, spreaderHeightCm, null);
        }

        return constants;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Block whose ches are queried in doRun.
     */
    protected StackBlock _mainStowageBlock;
    /**
     * Bin model used to find the stack block for home waypoints.
     */
    protected YardBinModel _yardBinModel;
    /**
     * Collection taken from the model in beforeProcess; workers added here are the ones the home
     * and kinematic steps iterate over.
     */
    protected IndexSet<IAscWorker> _registeredWorkers;
    /**
     * Converts che positions and yard stacks into waypoints.
     */
    protected AscBinModelWaypointFactory _waypointFactory;
    /**
     * Layout used to resolve che zone block names and the stowage block height.
     */
    protected IAscLayout _layout;

    private static final Logger LOGGER = Logger.getLogger(AscCheFinderComponent.class);
}
