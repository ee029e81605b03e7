package com.talbero.control.business.asc.reader.carmg;

import com.google.common.collect.Lists;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Logic to determine the "che" zones from the yard zones.
 * It also rearranges the workers to be in order of the stowage block from lowest rows to highest rows.
 */
public class CarmgCheFinderComponent
		extends AscCheFinderComponent
		implements Comparator<IAscWorker> {
	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		super.doRun(inContext);
		// The ordering below uses only non-transfer ranges, so each worker's single stowage-block
		// zone is checked before any sorting.
		checkCheZonesInMainStowageBlock();
		// A tie between any two distinct workers means the order cannot be taken from che ranges.
		// Three workers fail, two fall back to home waypoints, and any other count keeps the
		// existing order.
		String sortMessage = getSortMessageMaybeNull();
		if (sortMessage == null) {
			sortRegisteredWorkersByCheRange();
		}
		else if (_registeredWorkers.size() == 3) {
			fail(sortMessage);
		}
		else if (_registeredWorkers.size() == 2) {
			sortRegisteredWorkersByHomeWaypoints();
		}
		// A single worker has no order worth logging.
		if (_registeredWorkers.size() > 1 && LOGGER.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("order of workers on the block (from low row to high row): ");
			for (IAscWorker w : _registeredWorkers) {
				sb.append(w.getNameKey()).append(',');
			}
			LOGGER.debug(sb.toString());
		}
	}

	/**
	 * Validates the ranges of the workers. Each worker must have exactly one che zone
	 * in the main stowage block that is not a transfer zone.
	 */
	protected void checkCheZonesInMainStowageBlock() {
		for (IAscWorker w : _registeredWorkers) {
			int count = 0;
			for (IAscBlockRange r : w.getRanges()) {
				// determine if it is a che zone that uses the stowage block
				if (!r.isTransferZone()) {
					count++;
				}
			}
			if (count != 1) {
				fail("requires exactly one che zone in main stowage block (" + w + ") " + w.getRanges());
			}
		}
	}

	/**
	 * Sort the two workers by the existing home waypoints
	 */
	protected void sortRegisteredWorkersByHomeWaypoints() {
		if (_registeredWorkers.size() != 2) {
			LOGGER.warn("method should only be called when there are two workers");
			return;
		}
		// Calls the base version directly because this class overrides findWorkerHomeWaypoints to
		// do nothing.
		super.findWorkerHomeWaypoints(); // populate the home waypoints
		List<IAscWorker> workers = Lists.newArrayList(_registeredWorkers);
		// Equal bay coordinates keep the current order.
		if (workers.get(0).getHomeWaypoint().getCoordinates().getBayCoord() > workers.get(1).getHomeWaypoint().getCoordinates()
				.getBayCoord()) {
			// the first worker has a higher bay than the second one
			_registeredWorkers.clear();
			_registeredWorkers.addAll(Lists.reverse(workers));
		}
		// Home waypoints are filled only to compare the two workers and are cleared again
		// afterwards.
		for (IAscWorker w : _registeredWorkers) {
			// reset back to null
			w.getMutator().setHomeWaypoint(null);
		}
	}

	protected String getSortMessageMaybeNull() {
		for (IAscWorker w1 : _registeredWorkers) {
			for (IAscWorker w2 : _registeredWorkers) {
				// Each pair is tested in both orders, so the first tying pair in iteration order
				// is the one reported.
				if (w1 != w2 && compare(w1, w2) == 0) {
					return "cannot determine orientation between "
							+ w1.getNameKey() + " and " + w2.getNameKey()
							+ " ranges: " + w1.getRanges() + " " + w2.getRanges();
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected boolean isValidCheRange(IAscWorker inWorker) {
		// A worker with no range over the stowage block is rejected here, before the base checks
		// run.
		if (inWorker.getRangeOverStowageBlock() == null) {
			LOGGER.warn("worker must have at least one che range covering the " +
					"main stowage block, and will be skipped: " + inWorker);
			return false;
		}
		return super.isValidCheRange(inWorker);
	}

	/**
	 * Re-orders the registered workers by their che ranges.
	 */
	protected void sortRegisteredWorkersByCheRange() {
		// Copies first, because clearing _registeredWorkers would otherwise empty the list being
		// sorted.
		List<IAscWorker> workers = new ArrayList<IAscWorker>(_registeredWorkers.getCollection());
		_registeredWorkers.clear();
		Collections.sort(workers, this);
		_registeredWorkers.addAll(workers);
	}

	/**
	 * Compare orientation of two sideloaders along the main stowage block.
	 * {@inheritDoc}
	 */
	@Override
	public int compare(IAscWorker inWorkerOne, IAscWorker inWorkerTwo) {
		// Orders by smallest, then largest, non-transfer bay index. For example, ranges 0-10 and
		// 0-12 put the first worker before the second; 0-10 against 0-10 gives 0, which counts as
		// undeterminable.
		int myCompare = Integer.compare(
				findSmallestBayIndexInCheRange(inWorkerOne),
				findSmallestBayIndexInCheRange(inWorkerTwo));
		if (myCompare == 0) {
			// same smallest bay index, so compare the largest bay index
			myCompare = Integer.compare(
					findLargestBayIndexInCheRange(inWorkerOne),
					findLargestBayIndexInCheRange(inWorkerTwo));
		}
		return myCompare;
	}

	protected int findSmallestBayIndexInCheRange(IAscWorker inWorker) {
		// A worker with no non-transfer range yields MAX_VALUE and sorts last.
		int minIndex = Integer.MAX_VALUE;
		for (IAscBlockRange r : inWorker.getRanges()) {
			if (!r.isTransferZone() && minIndex > r.getFirstBayIndex()) {
				minIndex = r.getFirstBayIndex();
			}
		}
		return minIndex;
	}

	protected int findLargestBayIndexInCheRange(IAscWorker inWorker) {
		// A worker with no non-transfer range yields MIN_VALUE.
		int maxIndex = Integer.MIN_VALUE;
		for (IAscBlockRange r : inWorker.getRanges()) {
			if (!r.isTransferZone() && maxIndex < r.getLastBayIndex()) {
				maxIndex = r.getLastBayIndex();
			}
		}
		return maxIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void findWorkerHomeWaypoints() {
		// do nothing
	}

	@Override
	protected void setLastKnownWaypointsIfAbsent() {
		for (IAscWorker w : _registeredWorkers) {
			if (w.getLastKnownWaypoint() == null) {
				IAscBlockRange range = w.getRangeOverStowageBlock();
				// With no last known waypoint, a stack at the ROWLOW end of the worker's
				// stowage-block range is used as the default.
				YardStack yardStack = findValidYardStack(range, TZBlockAssociationEnum.ROWLOW);
				IAscWaypoint waypoint = _waypointFactory.createWaypointForBin(yardStack, 1);
				w.getMutator().setLastKnownWaypoint(waypoint);
				LOGGER.info("last known waypoint is null, using default value instead: " + waypoint);
			}
		}
	}

	/**
	 * If a Z_MAXIMUM_SPREADER_HEIGHT is not already set in the configuration, then
	 * this setting is calculated based on the stowage block.
	 * {@inheritDoc}
	 */
	@Override
	protected IAscKinematicConstants getKinematicConstants(IAscWorker inWorker,
														   IAscLayout inLayout,
														   IAscConfigurationProvider inAscConfigProvider) {
		IAscBlock stowageBlock = inLayout.getStowageBlock();
		int maxTierIndex = stowageBlock.getLastTierIndex();
		// For example, last tier index 4 gives 4 * 8.5 + 9 = 43 ft, and 43 * 30.48 = 1310.64 cm. A
		// configured maximum spreader height is never overwritten.
		double heightFeet = (maxTierIndex * 8.5) + 9.0;
		double spreaderHeightCm = heightFeet * 30.48;
		IAscKinematicConstants constants = inAscConfigProvider.getKinematicsForSideLoadingCrane();
		if (!constants.containsMaximumGantrySpreaderHeight()) {
			constants.setKinematicProperty("Z_MAXIMUM_SPREADER_HEIGHT", spreaderHeightCm);
		}
		return constants;
	}

	private static final Logger LOGGER = Logger.getLogger(CarmgCheFinderComponent.class);

}
