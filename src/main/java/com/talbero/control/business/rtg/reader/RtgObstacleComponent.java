/*
 * Removes cranes that cannot be scheduled because of yard obstacles, and trims the CHE ranges of
 * the remaining cranes. doRun reads the obstacles and stops at once if there are none. Otherwise
 * it loads the layout resources into fields and drops each crane whose last known x is within
 * tolerance of an obstacle's center. It then tags each crane with its nearest obstacle on each
 * side, removes or clips the ranges that lie beyond those obstacles, and finally drops cranes left
 * with no ranges. Every other method reads the fields that doRun sets, so they only work after
 * doRun has filled them.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.math.DoubleMath;
import com.talbero.control.business.rtg.Obstacle;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Raise warnings for cranes that are located too close to obstacles.
 * Adjust CHE ranges for cranes blocked by obstacles, removing ranges that
 * cannot be reached.
 */
public class RtgObstacleComponent extends AbstractRtgDataProviderComponent {
    private static final Logger LOGGER = Logger.getLogger(RtgObstacleComponent.class);

    /**
     * Used with max to pick the left obstacle whose upper bound is greatest, which is the nearest
     * one to the crane's left.
     */
    static final Comparator<Obstacle> UPPER_BOUND = Comparator.comparingDouble(Obstacle::getUpperBound);
    /**
     * Used with min to pick the right obstacle whose lower bound is smallest, which is the nearest
     * one to the crane's right.
     */
    static final Comparator<Obstacle> LOWER_BOUND = Comparator.comparingDouble(Obstacle::getLowerBound);

    /**
     * Written onto each crane by findLeftAndRightObstacle and read back by adjustRangeLeft and
     * adjustRangeRight.
     */
    static final TypedKey<Obstacle> OBSTACLE_LEFT = TypedKey.create("OBSTACLE_LEFT", Obstacle.class);
    static final TypedKey<Obstacle> OBSTACLE_RIGHT = TypedKey.create("OBSTACLE_RIGHT", Obstacle.class);

    /**
     * Serves twice: as the tolerance for the centered-on-obstacle test, and as the margin that
     * widens each obstacle's restricted area.
     */
    static final double X_COORD_TOLERANCE_CM = 50.0;

    IBlockGroup _blockGroup;
    IBinCoordinateProvider _coordProvider;
    List<Obstacle> _obstacles;
    AffineTransformation _affineTransformation;
    /**
     * A lower index counts as further left: findBlocksToLeft takes the entries before a block and
     * findBlocksToRight takes those after it.
     */
    List<IBlock> _sortedStowageBlocks;
    /**
     * Layout sections after the affine transform, grouped by block name, so their x coordinates
     * can be compared with the obstacle bounds.
     */
    Multimap<String, ICoordinate> _sections;

    @Override
    protected void doRun() {
        _obstacles = findResource(IRtgDataProviderContext.OBSTACLES);
        // Returning here leaves every other field unset, so no step below may run without
        // obstacles.
        if (_obstacles.isEmpty()) {
            LOGGER.debug("no obstacle coordinates found");
            return;
        }

        _coordProvider = findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
        _blockGroup = _coordProvider.getBlockGroup();
        _affineTransformation = findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
        _sortedStowageBlocks = findResource(IRtgDataProviderContext.SORTED_STOWAGE_BLOCKS);
        // Must come after the coordinate provider and the transform are loaded, because
        // initSections uses both.
        _sections = initSections();

        final List<IRtgCrane> cranes = getRtgModel().getCranes();
        // Runs before tagging, so cranes that sit on an obstacle get no left or right obstacle and
        // are not adjusted.
        removeCranesCenteredOnObstacles(cranes);
        cranes.forEach(this::findLeftAndRightObstacle);

        for (final IRtgCrane crane : getRtgModel().getCranes()) {
            // Left and right adjustments are both applied, each removing or clipping ranges
            // independently.
            adjustRangeLeft(crane);
            adjustRangeRight(crane);
        }
        // Clipping and block removal can empty a crane's range list, and such cranes are dropped
        // here.
        removeCranesWithoutRanges(cranes);
    }

    /**
     * Removes cranes that have no remaining che ranges, logging a warning for each.
     */
    protected void removeCranesWithoutRanges(final List<IRtgCrane> inCranes) {
        // Removes through the iterator so the list can change while it is being walked.
        for (final Iterator<IRtgCrane> it = inCranes.iterator(); it.hasNext();) {
            final IRtgCrane crane = it.next();
            if (crane.getCheRanges().isEmpty()) {
                LOGGER.warn("crane has no remaining che ranges, cannot be considered for scheduling: " + crane);
                it.remove();
            }
        }
    }

    /**
     * index groups every section under its block name, so a block with several sections maps to
     * all of them.
     */
    protected Multimap<String, ICoordinate> initSections() {
        return FluentIterable.from(_coordProvider.getAllSections())
                .transform(c -> c.transform(_affineTransformation))
                .index(IBlockRange::getBlockName);
    }

    /**
     * If there is an obstacle to the left, remove all che ranges in blocks to the left of the obstacle's
     * stowage block. Adjust the ranges for that stowage block, clipping or removing any parts that reach
     * into the obstacle area.
     */
    protected void adjustRangeLeft(final IRtgCrane inCrane) {
        final Obstacle obstacle = inCrane.getValue(OBSTACLE_LEFT);
        // A crane with no obstacle to its left keeps all its ranges on that side.
        if (obstacle == null) {
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(inCrane.getNameKey() + " adjustRangeLeft() for " + obstacle);
        }
        // Blocks left of this stowage block are dropped entirely; the block itself is only
        // trimmed.
        final IBlock stowageBlock = getStowageBlockRelatedToObstacle(obstacle);

        final Collection<IBlock> inaccessibleBlocks = findBlocksToLeft(stowageBlock);
        removeInaccessibleBlocks(inCrane, inaccessibleBlocks);

        // Example: an upper bound of 1000 gives a restricted area of x ≤ 1050.
        final Range<Double> restrictedArea = Range.atMost(obstacle.getUpperBound() + X_COORD_TOLERANCE_CM);
        adjustRangesInBlock(inCrane, stowageBlock, restrictedArea);
    }

    /**
     * Mirror of adjustRangeLeft: drops blocks to the right of the obstacle's stowage block and
     * trims that block from the obstacle's lower bound minus the tolerance upward.
     */
    protected void adjustRangeRight(final IRtgCrane inCrane) {
        final Obstacle obstacle = inCrane.getValue(OBSTACLE_RIGHT);
        if (obstacle == null) {
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(inCrane.getNameKey() + " adjustRangeRight() for " + obstacle);
        }
        final IBlock stowageBlock = getStowageBlockRelatedToObstacle(obstacle);

        final Collection<IBlock> inaccessibleBlocks = findBlocksToRight(stowageBlock);
        removeInaccessibleBlocks(inCrane, inaccessibleBlocks);

        // Example: a lower bound of 2000 gives a restricted area of x ≥ 1950.
        final Range<Double> restrictedArea = Range.atLeast(obstacle.getLowerBound() - X_COORD_TOLERANCE_CM);
        adjustRangesInBlock(inCrane, stowageBlock, restrictedArea);
    }

    /**
     * Ranges whose block has no restricted span are left unchanged; a range wholly inside the span
     * is removed, and any other range is cut down by clipRows.
     */
    protected void adjustRangesInBlock(final IRtgCrane inCrane,
                                                 final IBlock inStowageBlock,
                                                 final Range<Double> inRestrictedArea) {
        // Check if any of the ranges for the stowage block are in the restricted area
        final Map<String, IBlockRange> restrictedRanges = findRestrictedBlockRanges(inStowageBlock, inRestrictedArea);
        // A ListIterator is used so ranges can be replaced or removed in place.
        for (final ListIterator<IBlockRange> cheRangeIterator = inCrane.getCheRanges().listIterator();
             cheRangeIterator.hasNext(); ) {
            final IBlockRange cheRange = cheRangeIterator.next();
            final IBlockRange restricted = restrictedRanges.get(cheRange.getBlockName());
            if (restricted == null) {
                continue;
            }
            if (restricted.contains(cheRange)) {
                LOGGER.debug("removing range because of obstacle: " + cheRange);
                cheRangeIterator.remove();
            }
            else {
                final IBlockRange clipped = clipRows(cheRange, restricted);
                LOGGER.debug("clipping range because of obstacle: " + clipped);
                cheRangeIterator.set(clipped);
            }
        }
    }

    /**
     * Return an IBlockRange for rows in inRange that falls outside inRestricted.
     */
    @NotNull
    protected IBlockRange clipRows(final IBlockRange inRange, final IBlockRange inRestricted) {
        // Keeps the part before the restricted bays if the range starts earlier, otherwise the
        // part after them. Example: bays 2–10 against restricted 6–12 give min(10, 5) = 5, so bays
        // 2–5 remain. Bays 8–15 against 3–12 give max(8, 13) = 13, so bays 13–15 remain. A range
        // that starts earlier and ends later keeps only its first part.
        if (inRange.getFirstBayIndex() < inRestricted.getFirstBayIndex()) {
            final int lastBay = Math.min(inRange.getLastBayIndex(), inRestricted.getFirstBayIndex() - 1);
            return inRange.rows(inRange.getFirstBayIndex(), lastBay);
        }
        else if (inRange.getLastBayIndex() > inRestricted.getLastBayIndex()) {
            final int firstBay = Math.max(inRange.getFirstBayIndex(), inRestricted.getLastBayIndex() + 1);
            return inRange.rows(firstBay, inRange.getLastBayIndex());
        }
        // Reached when the range's bays start no earlier and end no later than the restricted
        // bays.
        throw new IllegalArgumentException("inRange: " + inRange + ", inRestricted: " + inRestricted);
    }


    /**
     * A range is dropped when any inaccessible block contains it; passing IBlock values to
     * anyContains implies an IBlock is itself an IBlockRange.
     */
    protected void removeInaccessibleBlocks(final IRtgCrane inCrane,
                                            final Collection<IBlock> inNotAccessible) {
        for (final Iterator<IBlockRange> rangeIterator = inCrane.getCheRanges().iterator(); rangeIterator.hasNext(); ) {
            final IBlockRange r = rangeIterator.next();
            if (anyContains(inNotAccessible, r)) {
                rangeIterator.remove();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("removing che range, block is inaccessible due to obstacle: " + r);
                }
            }
        }
    }

    /**
     * Stops at the first range that contains the target.
     */
    protected boolean anyContains(final Iterable<? extends IBlockRange> inRanges, final IBlockRange inTarget) {
        for (final IBlockRange range : inRanges) {
            if (range.contains(inTarget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find all blocks that are to the left of the given stowage block. This includes all stowage blocks and
     * transfer zones to the left.
     */
    protected Collection<IBlock> findBlocksToLeft(final IBlock inStowageBlock) {
        // The given block must be in _sortedStowageBlocks; the block itself is excluded, and each
        // left stowage block brings its transfer zones with it.
        assert inStowageBlock.isStowageBlock();
        final List<IBlock> blocksToLeft = new ArrayList<>();

        final int index = _sortedStowageBlocks.indexOf(inStowageBlock);
        for (final IBlock leftBlock : _sortedStowageBlocks.subList(0, index)) {
            blocksToLeft.add(leftBlock);
            blocksToLeft.addAll(_blockGroup.getTransferZones(leftBlock));
        }
        return blocksToLeft;
    }

    /**
     * Find all blocks that are to the right of the given stowage block. This includes all stowage blocks and
     * transfer zones to the right.
     */
    protected Collection<IBlock> findBlocksToRight(final IBlock inStowageBlock) {
        assert inStowageBlock.isStowageBlock();
        final List<IBlock> blocksToRight = new ArrayList<>();

        final int index = _sortedStowageBlocks.indexOf(inStowageBlock);
        // The entries after the block's index are the ones to its right.
        for (final IBlock rightBlock : _sortedStowageBlocks.subList(index + 1, _sortedStowageBlocks.size())) {
            blocksToRight.add(rightBlock);
            blocksToRight.addAll(_blockGroup.getTransferZones(rightBlock));
        }
        return blocksToRight;
    }

    protected IBlock getStowageBlockRelatedToObstacle(final Obstacle inObstacle) {
        // The obstacle's block, looked up by name, is mapped to its related stowage block, and
        // that block is used for the left and right split.
        return _blockGroup.findRelatedStowageBlock(_blockGroup.block(inObstacle.getBlockName()));
    }

    /**
     * Find any block ranges in the given stowage block that are underneath the restricted area.
     * The stowage block and its transfer zones are checked.
     */
    protected Map<String, IBlockRange> findRestrictedBlockRanges(final IBlock inStowageBlock,
                                                                 final Range<Double> inRestrictedArea) {
        // For the stowage block and each of its transfer zones, the sections whose x lies in the
        // area are merged by span into one range per block name. Example: sections at x 900, 1000
        // and 1100 with area ≤ 1050 give the span of the first two. A block with no matching
        // section gets no entry.
        assert inStowageBlock.isStowageBlock();
        final Map<String, IBlockRange> restrictedRanges = new HashMap<>();
        final FluentIterable<IBlock> blocks = FluentIterable.of(inStowageBlock)
                .append(_blockGroup.getTransferZones(inStowageBlock));
        for (final IBlock block : blocks) {
            _sections.get(block.getBlockName()).stream()
                    .filter(c -> inRestrictedArea.contains(c.getXCoord()))
                    .map(IBlockRange.class::cast)
                    .reduce(IBlockRange::span)
                    .ifPresent(r -> {
                        final IBlockRange range = restrictedRanges.put(r.getBlockName(), r);
                    });
        }
        return restrictedRanges;
    }

    protected void findLeftAndRightObstacle(final IRtgCrane inCrane) {
        // The last known position is the only crane location the obstacle search uses.
        final ICoordinate lastKnown = inCrane.getLastKnownPosition();
        final double craneX = lastKnown.getXCoord();

        // Left candidates have a center strictly below the crane's x. Example: for a crane at
        // 5000, obstacles centered at 3000 (upper 3200) and 4500 (upper 4600) give the 4500 one.
        _obstacles.stream()
                .filter(o -> o.getCenter() < craneX)
                .max(UPPER_BOUND)
                .ifPresent(o -> inCrane.putValue(OBSTACLE_LEFT, o));

        // Right candidates have a center strictly above the crane's x; an obstacle whose center
        // equals the crane's x is on neither side.
        _obstacles.stream()
                .filter(o -> o.getCenter() > craneX)
                .min(LOWER_BOUND)
                .ifPresent(o -> inCrane.putValue(OBSTACLE_RIGHT, o));
    }

    /**
     * Removes through the iterator for the same reason as removeCranesWithoutRanges.
     */
    protected void removeCranesCenteredOnObstacles(final List<IRtgCrane> inCranes) {
        final Iterator<IRtgCrane> craneIterator = inCranes.iterator();
        while (craneIterator.hasNext()) {
            final IRtgCrane crane = craneIterator.next();
            if (isCraneCenteredOnObstacle(crane)) {
                LOGGER.warn("crane is in an area blocked by obstacle, and cannot be considered for scheduling: " + crane);
                craneIterator.remove();
            }
        }
    }

    protected boolean isCraneCenteredOnObstacle(final IRtgCrane inCrane) {
        final double lastKnownX = inCrane.getLastKnownPosition().getXCoord();
        // Example: a crane at x 1030 and an obstacle centered at 1000 differ by 30, which is
        // within 50, so the crane counts as centered.
        return _obstacles.stream().anyMatch(o -> DoubleMath.fuzzyEquals(lastKnownX, o.getCenter(), X_COORD_TOLERANCE_CM));
    }
}
