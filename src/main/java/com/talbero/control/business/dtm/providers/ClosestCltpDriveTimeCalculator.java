package com.talbero.control.business.dtm.providers;

import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AhtTzStack;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.DtmCltpBlockProvider;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class computes the quasi-accurate drive time from closest cantilever transfer point.
 * This is to provide quasi-accurate drive time when there is no direct drive time value associated with the necessary
 * combination of origin and destination waypoints and one or both of them are cantilevered transfer points.
 * Examples of the above condition could be:
 * (1) Transfer Zone <---> Square(Non-CantileverCtpPb or Non-CTP)
 * (2) One Transfer Zone's bin <---> Another Transfer Zone's bin
 * (3) One Transfer Zone <---> Another Transfer Zone
 */
public class ClosestCltpDriveTimeCalculator {

	private static final Logger LOGGER = Logger.getLogger(ClosestCltpDriveTimeCalculator.class);
	public static final String BEAN_ID = "closestCltpDriveTimeCalculator";
	private static final String INVALID_ECI_NAME = "INVALID_ECI_NAME";
	/**
	 * Sentinel returned whenever no substitute is found: 100 * 1e6 = 1.0e8.
	 */
	private static final double INVALID_DRIVE_TIME = 100 * 1e6;

	/**
	 * Returns the drive time from the closest cantilevered tranfser point in the block (of origin or destination)
	 * @param inOrigWp - The origin waypoint
	 * @param inDestWp - The destination waypoint
	 * @param inYardGkey - The yard
	 * @return - Drive time from closest cantilevered transfer point or invalid value
	 */
	public double getClosestCltpDriveTime(@NotNull IAhtWaypoint inOrigWp, @NotNull IAhtWaypoint inDestWp,
	                                      @NotNull Serializable inYardGkey) {
		// Every lookup below reads the drive time cache, so no substitute can be found without it.
		if (!DriveTimeCacheAccessor.isCacheReady(inYardGkey)) {
			LOGGER.info("Attempting to obtain drive data when cache is not ready, hence falling back to N4 Drive Time");
			return INVALID_DRIVE_TIME;
		}
		LOGGER.trace("Attempting to find nearest available substitute from: " + inOrigWp + " to: " + inDestWp);
		// The both-CLTP case must be tested first; the single-sided branches would otherwise take
		// it.
		if (isCltpBinBackedAhtWp(inOrigWp) && isCltpBinBackedAhtWp(inDestWp)) {
			return getClosestDtBetweenCltps((BinBackedAhtWaypoint) inOrigWp, (BinBackedAhtWaypoint) inDestWp, inYardGkey);
		} else if (isCltpBinBackedAhtWp(inOrigWp)) {
			return getClosestDtFromCltpToNonCltp((BinBackedAhtWaypoint) inOrigWp, inDestWp, inYardGkey);
		} else if (isCltpBinBackedAhtWp(inDestWp)) {
			return getClosestDtFromNonCltpToCltp(inOrigWp, (BinBackedAhtWaypoint) inDestWp, inYardGkey);
		}
		LOGGER.trace("At least one among origin(" + inOrigWp + ") and destination(" + inDestWp +
				") must be a binbacked cantilever transfer point to enable substitution with closest CLTP"  +
				", falling back to N4 drive time");
		return INVALID_DRIVE_TIME;
	}

	/**
	 * Returns the drive time from closest cantilever tranfser point associated with origin to the cantilever transfer
	 * point associated with destination.
	 * @param inOrigWp - The origin waypoint
	 * @param inDestWp - The destination waypoint
	 * @param inYardKey - The yard gkey
	 * @return - Drive time from closest cantilevered transfer point or invalid value
	 */
	private static double getClosestDtBetweenCltps(@NotNull BinBackedAhtWaypoint inOrigWp,
	                                               @NotNull BinBackedAhtWaypoint inDestWp, @NotNull Serializable inYardKey) {

		final String origTzName = inOrigWp.getParentName();
		final String destTzName = inDestWp.getParentName();
		// Same block is decided by parent TZ name.
		boolean origAndDestFromSameBlock = origTzName.equals(destTzName);

		List<AhtTzStack> origBlockCltps = getRowWiseSortedCltpsInBlock(inOrigWp);
		// In the same block both sides share one list instance, so an index from either list
		// applies to both.
		List<AhtTzStack> destBlockCltps = origAndDestFromSameBlock ? origBlockCltps : getRowWiseSortedCltpsInBlock(inDestWp);

		if (origBlockCltps.isEmpty() || destBlockCltps.isEmpty()) {
			return INVALID_DRIVE_TIME;
		}

		final int origIndex = findIndexOfTpInList(inOrigWp, origBlockCltps);
		final int destIndex = findIndexOfTpInList(inDestWp, destBlockCltps);

		if (origIndex == -1 || destIndex == -1) {
			LOGGER.debug("Either one or both among origin and destination not found in list of CLTPs, " +
					"can't compute nearest neighbors for " + inOrigWp + " and " + inDestWp +
					", hence falling back to N4 Drive Time.");
			return INVALID_DRIVE_TIME;
		}

		final DtmCltpBlockProvider dtmCltpBlockProvider = (DtmCltpBlockProvider) PortalApplicationContext.getBean("dtmCltpBlockProvider");
		// Without an active link between the two TZs there is nothing to substitute.
		if (!dtmCltpBlockProvider.areCltzsLinked(origTzName, destTzName, inYardKey)) {
			LOGGER.debug("No active link from TZ: " + origTzName + " to TZ: " + destTzName);
			return INVALID_DRIVE_TIME;
		}

		// Only positions with an active link in this direction count as representatives on each
		// side.
		List<String> validEciPosInOrigTz = dtmCltpBlockProvider.getTpsInOrigLinkedToDest(origTzName, destTzName, inYardKey);
		List<String> validEciPosInDestTz = dtmCltpBlockProvider.getTpsInDestLinkedFromOrig(origTzName, destTzName, inYardKey);

		List<AhtTzStack> validOrigTzNeighbors = getValidCltpNeighbors(origBlockCltps, validEciPosInOrigTz);
		List<AhtTzStack> validDestTzNeighbors = getValidCltpNeighbors(destBlockCltps, validEciPosInDestTz);

		LOGGER.trace("Origin block CLTPs with active links: " + getAhtTzStackNameStr(validOrigTzNeighbors) +
				"; Destination block CLTPs with active links: " + getAhtTzStackNameStr(validDestTzNeighbors));
		// Row index comes from the full block list, since the waypoint itself need not be a
		// representative.
		Long origRowIndex = origBlockCltps.get(origIndex).getRowIndex();
		Long destRowIndex = destBlockCltps.get(destIndex).getRowIndex();

		int origClosestIndex = findIndexOfClosestTpInList(origRowIndex, validOrigTzNeighbors);
		int destClosestIndex = findIndexOfClosestTpInList(destRowIndex, validDestTzNeighbors);

		// Negative only when a side has no representative with an active link.
		if (origClosestIndex < 0 || destClosestIndex < 0) {
			LOGGER.warn("Unable to determine closest neighbors among valid origin CLTPs: " +
					getAhtTzStackNameStr(validOrigTzNeighbors) + " and destination CLTPs: " +
					getAhtTzStackNameStr(validDestTzNeighbors) + " from " + inOrigWp + " to " + inDestWp);
			return INVALID_DRIVE_TIME;
		}

		/*
		 * When origin and destination lie in the same block and are both closest to the same representative CLTP,
		 * the drive time is searched between that common CLTP and its next closest representative neighbours.
		 */
		AhtTzStack closestOrigAhtStack = validOrigTzNeighbors.get(origClosestIndex);
		if (origAndDestFromSameBlock && closestOrigAhtStack.equals(validDestTzNeighbors.get(destClosestIndex))) {
			LOGGER.debug("Origin: " + inOrigWp.getNameKey() + " and destination: " + inDestWp.getNameKey() +
					" are both closest to the same representative CLTP: " + closestOrigAhtStack.getAbnName());
			return getDtBtwnCltpsClosestToSameValidCltp(origBlockCltps.get(origIndex), destBlockCltps.get(destIndex),
					validOrigTzNeighbors, validDestTzNeighbors, closestOrigAhtStack);
		}
		// Fixes origin's closest representative and searches destination representatives outward
		// from the one nearest the destination's row.
		return getDtFromOrigToClosestDestTp(closestOrigAhtStack.getAbnName(), destRowIndex,
				destClosestIndex, validDestTzNeighbors);
	}

	/**
	 * Returns the drive time from the cantilever transfer point associated with origin to the closest destination
	 * @param inOrigWp - The origin waypoint
	 * @param inDestWp - The destination waypoint
	 * @param inYardKey - The yard gkey
	 * @return - drive time from closest cantilevered transfer point or invalid value
	 */
	private static double getClosestDtFromCltpToNonCltp(@NotNull BinBackedAhtWaypoint inOrigWp,
	                                                    @NotNull IAhtWaypoint inDestWp, @NotNull Serializable inYardKey) {
		List<AhtTzStack> origBlockCltps = getRowWiseSortedCltpsInBlock(inOrigWp);
		if (origBlockCltps.isEmpty()) {
			return INVALID_DRIVE_TIME;
		}

		final int origIndex = findIndexOfTpInList(inOrigWp, origBlockCltps);
		if (origIndex == -1) {
			LOGGER.debug("Origin not found in list of CLTPs, can't compute nearest neighbors for " + inOrigWp +
					", hence falling back to N4 Drive Time.");
			return INVALID_DRIVE_TIME;
		}

		// A block linked to itself gives the representative positions used for lookups to or from
		// a non-CLTP waypoint.
		List<String> validEciPosInOrigTz = findRepresentativeCltpsInBlock(inOrigWp.getParentName(), inYardKey);
		List<AhtTzStack> validOrigTzNeighbors = getValidCltpNeighbors(origBlockCltps, validEciPosInOrigTz);
		LOGGER.trace("Origin block CLTPs with active links: " + getAhtTzStackNameStr(validOrigTzNeighbors));
		Long origRowIndex = origBlockCltps.get(origIndex).getRowIndex();
		int origClosestIndex = findIndexOfClosestTpInList(origRowIndex, validOrigTzNeighbors);
		if (origClosestIndex < 0) {
			LOGGER.warn("Unable to determine closest neighbors among valid origin CLTPs: " +
					getAhtTzStackNameStr(validOrigTzNeighbors));
			return INVALID_DRIVE_TIME;
		}

		// Destination is fixed here; origin representatives are searched outward from the one
		// nearest the origin's row.
		return getDtFromClosestOrigTpToDestTp(inDestWp.getNameKey(), origRowIndex, origClosestIndex,
				validOrigTzNeighbors);
	}

	/**
	 * Returns the drive time from the origin to the cantilever transfer point associated with destination
	 * @param inOrigWp - The origin waypoint
	 * @param inDestWp - The destination waypoint
	 * @param inYardKey - The yard gkey
	 * @return - drive time from closest cantilevered transfer point or invalid value
	 */
	private static double getClosestDtFromNonCltpToCltp(@NotNull IAhtWaypoint inOrigWp,
	                                                    @NotNull BinBackedAhtWaypoint inDestWp, @NotNull Serializable inYardKey) {
		List<AhtTzStack> destBlockCltps = getRowWiseSortedCltpsInBlock(inDestWp);
		if (destBlockCltps.isEmpty()) {
			return INVALID_DRIVE_TIME;
		}

		final int destIndex = findIndexOfTpInList(inDestWp, destBlockCltps);
		if (destIndex == -1) {
			LOGGER.debug("Destination not found in list of CLTPs, can't compute nearest neighbors for " +
					inOrigWp.getNameKey() + " and " + inDestWp.getNameKey() +
					", hence falling back to N4 Drive Time.");
			return INVALID_DRIVE_TIME;
		}

		List<String> validEciPosInDestTz = findRepresentativeCltpsInBlock(inDestWp.getParentName(), inYardKey);
		List<AhtTzStack> validDestTzNeighbors = getValidCltpNeighbors(destBlockCltps, validEciPosInDestTz);
		LOGGER.trace("Destination block CLTPs with active links: " + getAhtTzStackNameStr(validDestTzNeighbors));
		Long destRowIndex = destBlockCltps.get(destIndex).getRowIndex();
		int destClosestIndex = findIndexOfClosestTpInList(destRowIndex, validDestTzNeighbors);
		if (destClosestIndex < 0) {
			LOGGER.warn("Unable to determine closest neighbors among valid destination CLTPs: " +
					getAhtTzStackNameStr(validDestTzNeighbors) + "; from " + inOrigWp.getNameKey() + " to "+
					inDestWp.getNameKey());
			return INVALID_DRIVE_TIME;
		}

		// Origin waypoint is fixed; destination representatives are searched outward from the one
		// nearest the destination's row.
		return getDtFromOrigToClosestDestTp(inOrigWp.getNameKey(), destRowIndex, destClosestIndex, validDestTzNeighbors);
	}

	/**
	 * If origin and destination are both closest to the same valid cantilever transfer point, then the closest drive
	 * time is searched between that common CLTP and its next closest representative CLTPs. The direction of each
	 * lookup follows the position of origin relative to destination: if origin's row is lower than destination's,
	 * the common CLTP is used as origin for neighbours with higher rows and as destination for neighbours with lower
	 * rows, and vice versa.
	 * @param inOrigStack - The representative cantilevered tranfser point of the originating block
	 * @param inDestStack - The representative cantilevered transfer point of the destination block
	 * @param inValidOrigNeighbors - The list of representative CLTPs of the origin block
	 * @param inValidDestNeighbors - The list of representative CLTPs of the destination block
	 * @param inClosestCltp - The common closest cantilevered transfer point
	 * @return - drive time from closest cantilevered transfer point or invalid value
	 */
	private static double getDtBtwnCltpsClosestToSameValidCltp(@NotNull AhtTzStack inOrigStack, @NotNull AhtTzStack inDestStack,
	                                                           @NotNull List<AhtTzStack> inValidOrigNeighbors,
	                                                           @NotNull List<AhtTzStack> inValidDestNeighbors, @NotNull AhtTzStack inClosestCltp) {
		final boolean isOrigRowLtDestRow = inOrigStack.getRowIndex() < inDestStack.getRowIndex();
		final long closestTzRowIndex = inClosestCltp.getRowIndex();
		List<AhtTzStack> validCltps;
		// Differing lists are merged and re-sorted by row, since the HashSet used in the merge
		// loses order. The merged list is new, so the removal below leaves both inputs untouched.
		if (!inValidOrigNeighbors.equals(inValidDestNeighbors)) {
			LOGGER.warn("Inconsistent drive times populated for block: " + inClosestCltp.getOwningBlockName() +
					", active origin links: " + getAhtTzStackNameStr(inValidOrigNeighbors) +
					"; active destination links: " + getAhtTzStackNameStr(inValidDestNeighbors) + "; but continuing...");
			validCltps = getSortedMergedCltpList(inValidOrigNeighbors, inValidDestNeighbors);
		} else {
			validCltps = inValidOrigNeighbors;
		}

		// Located by row rather than identity; a row distance of 0 ends the scan at the first
		// stack with that row. The common CLTP was taken from the origin neighbours, so it is
		// always in validCltps and -1 only follows an empty list.
		int indexOfCommonAhtTz = findIndexOfClosestTpInList(inClosestCltp.getRowIndex(), validCltps);
		if (indexOfCommonAhtTz == -1) {
			LOGGER.error("Unable to find CLTP: " + inClosestCltp.getAbnName() + ", in " + getAhtTzStackNameStr(validCltps));
			return INVALID_DRIVE_TIME;
		}

		int lhsIndex = indexOfCommonAhtTz - 1;
		// rhsIndex deliberately equals the common CLTP's own index; it only names the right-hand
		// neighbour once the common CLTP is removed below.
		int rhsIndex = lhsIndex + 1;

		// Removes the common CLTP so the indices set above line up. With rows [2, 5, 9] and the
		// common CLTP at index 1, lhs is 0 (row 2) and rhs is 1, which after removal points to row
		// 9. When the lists were equal, this removes from the caller's origin neighbour list; the
		// caller returns right after, so nothing there reads it again.
		validCltps.remove(inClosestCltp);
		LOGGER.trace("Common closest CLTP: " + inClosestCltp.getAbnName() + ", other representative CLTPs considered: "
				+ getAhtTzStackNameStr(validCltps));
		AhtTzStack closestLhsStack = lhsIndex >= 0 ? validCltps.get(lhsIndex) : null;
		AhtTzStack closestRhsStack = rhsIndex < validCltps.size() ? validCltps.get(rhsIndex) : null;
		// No other representative CLTP to search from
		if (closestLhsStack == null && closestRhsStack == null) {
			// No lookup was made, hence zero accesses.
			LOGGER.warn("Could not determine drive time. Total DTM accesses: 0");
			return INVALID_DRIVE_TIME;
		}

		// Prefers the left neighbour on a tie or when there is no right one, because a missing
		// right side scores Long.MAX_VALUE.
		boolean isNextClosestLhs = closestLhsStack != null && 
				getAbsRowDifference(closestTzRowIndex, closestLhsStack) <= getAbsRowDifference(closestTzRowIndex, closestRhsStack);
		int preferredIndex = isNextClosestLhs ? lhsIndex : rhsIndex;
		// The common CLTP's own row is the endpoint, so the search fans out from it; NONE makes
		// the direction of each lookup depend on isOrigRowLtDestRow.
		return getClosestCltpDtFromOrigToDest(inClosestCltp.getAbnName(), closestTzRowIndex, preferredIndex, validCltps,
				FixedWaypoint.NONE, isOrigRowLtDestRow);
	}

	/**
	 * Returns a list of sorted merged unique representative CLTPs of both blocks associated with origin and destination
	 * @param inListA - The list of representative CLTPs of the origin block
	 * @param inListB - The list of representative CLTPs of the destination block
	 * @return - Merged sorted list of representative CLTPs of origin and destination blocks
	 */
	private static List<AhtTzStack> getSortedMergedCltpList(@NotNull List<AhtTzStack> inListA, @NotNull List<AhtTzStack> inListB) {
		// Stacks present in both lists collapse into one by AhtTzStack equality.
		Set<AhtTzStack> cltpSet = new HashSet<>(inListA);
		cltpSet.addAll(inListB);
		List<AhtTzStack> cltpList = new ArrayList<>(cltpSet);
		cltpList.sort(new AscendingRowWiseCltpComparator());
		return cltpList;
	}

	/**
	 * Returns true if the input waypoint is cantilevered transfer point, false otherwise
	 * @param inWp - The input waypoint
	 * @return true if the input waypoint is cantilevered transfer point, false otherwise
	 */
	private static boolean isCltpBinBackedAhtWp(@NotNull IAhtWaypoint inWp) {
		if (!(inWp instanceof BinBackedAhtWaypoint)) {
			LOGGER.trace("Waypoint(" + inWp + ") not a BinBackedAhtWaypoint.");
			return false;
		}

		if (!ZoneLocationGroupType.CANTILEVER.equals(inWp.getTransferPositionType())) {
			LOGGER.trace("Waypoint(" + inWp + ") not a cantilever transfer point.");
			return false;
		}

		return true;
	}

	/**
	 * Returns the list of representative ECI positions of the block
	 * @param inBlockName - The block name
	 * @param inYardKey - The yard gkey
	 * @return - List of representative ECI positions of the block
	 */
	private static List<String> findRepresentativeCltpsInBlock(@NotNull String inBlockName, @NotNull Serializable inYardKey) {
		DtmCltpBlockProvider dtmCltpBlockProvider = (DtmCltpBlockProvider) PortalApplicationContext.getBean("dtmCltpBlockProvider");
		// Origin and destination block are the same, so this returns the block's positions linked
		// within itself.
		return dtmCltpBlockProvider.getTpsInOrigLinkedToDest(inBlockName, inBlockName, inYardKey);
	}

	/**
	 * Returns the list of valid cantilever transfer points of the block
	 * @param inBlockCltps - The list of cantilever transfer points of the block
	 * @param inValidEciPosInOrigTz - The ECI position names of the cantilever transfer points with active links
	 * @return - List of valid cantilever transfer points of the block
	 */
	@NotNull
	private static List<AhtTzStack> getValidCltpNeighbors(@NotNull List<AhtTzStack> inBlockCltps, @NotNull List<String> inValidEciPosInOrigTz) {
		List<AhtTzStack> validTzNeighbors = new ArrayList<>();
		for (AhtTzStack ahtTzStack : inBlockCltps) {
			// Stacks keep their order from the row-sorted block list, so the result stays sorted
			// by row.
			if (inValidEciPosInOrigTz.contains(getEciNameForAhtStack(ahtTzStack))) {
				validTzNeighbors.add(ahtTzStack);
			}
		}
		return validTzNeighbors;
	}

	/**
	 * Returns the list of cantilevered transfer points of the block sorted by row index, or an empty list if the block
	 * is unknown or any of its transfer points has no row index
	 * @param inWp - InputWaypoint whose bin-based block is to be extracted
	 * @return - List of cantilevered transfer points of the block sorted by row index
	 */
	private static List<AhtTzStack> getRowWiseSortedCltpsInBlock(@NotNull IAhtWaypoint inWp) {
		// Callers only pass waypoints that passed isCltpBinBackedAhtWp, which makes this cast
		// hold.
		Serializable blockGkey = ((BinBackedAhtWaypoint) inWp).getBlockKey();
		if (blockGkey == null) {
			LOGGER.debug("Waypoint (" + inWp + ") must have non null block gkey");
			return Collections.emptyList();
		}

		List<AhtTzStack> blockCltps = AgvModelHelper.createAhtTzStacksForTzBlock(blockGkey);
		// One null row voids the whole block, because sorting and every row distance unbox the row
		// index.
		if (hasStackWithoutRowIndex(blockCltps)) {
			return Collections.emptyList();
		}
		// Sorts in place, so the list from createAhtTzStacksForTzBlock must be modifiable.
		blockCltps.sort(new AscendingRowWiseCltpComparator());
		return blockCltps;
	}

	/**
	 * Returns true if one of the input cantilevered transfer point has null row index.
	 * @param inBlockCltps - The list of cantilevered transfer points
	 * @return - true if one of the input cantilevered transfer point has null row index.
	 */
	private static boolean hasStackWithoutRowIndex(@NotNull List<AhtTzStack> inBlockCltps) {
		for (AhtTzStack ahtTzStack : inBlockCltps) {
			if (ahtTzStack.getRowIndex() == null) {
				LOGGER.warn("Unable to determine row index of ahtTzStack: " + ahtTzStack.getAbnName() +
						", hence falling back to N4 drive time");
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the shortest drive time amongst the cantilevered transfer points from the origin to the input closest
	 * row wise cantilevered transfer point of the destination block
	 * @param inOrigWpName - The name of origin waypoint
	 * @param inDestRowIndex - The row index of destination
	 * @param inPreferredDestIndex - Index of the preferred (or closest) cantilevered transfer point of the destination
	 * @param inActiveDestNeighbors - List of cantilevered transfer points of the destination
	 * @return - shortest drive time amongst the cantilevered transfer points from the origin to the input closest
	 * row wise cantilevered transfer point of the destination block
	 */
	private static double getDtFromOrigToClosestDestTp(@NotNull String inOrigWpName, @NotNull Long inDestRowIndex,
	                                                   int inPreferredDestIndex, @NotNull List<AhtTzStack> inActiveDestNeighbors) {
		return getClosestCltpDtFromOrigToDest(inOrigWpName, inDestRowIndex, inPreferredDestIndex,
				inActiveDestNeighbors, FixedWaypoint.ORIGIN, null);
	}

	/**
	 * Returns the shortest drive time amongst the cantilevered transfer points from the input closest row wise
	 * cantilevered transfer point of the origin to the destination
	 * @param inDestWpName - The name of destination
	 * @param inOrigRowIndex - The row index of origin waypoint
	 * @param inPreferredOrigIndex - Index of the preferred (or closest) cantilevered transfer point of the origin
	 * @param inActiveOrigNeighbors - List of cantilevered transfer points of the origin
	 * @return - shortest drive time amongst the active cantilevered transfer points from the input closest row wise
	 * cantilevered transfer point of the origin to the destination
	 */
	private static double getDtFromClosestOrigTpToDestTp(@NotNull String inDestWpName, @NotNull Long inOrigRowIndex,
	                                                     int inPreferredOrigIndex, @NotNull List<AhtTzStack> inActiveOrigNeighbors) {
		return getClosestCltpDtFromOrigToDest(inDestWpName, inOrigRowIndex, inPreferredOrigIndex,
				inActiveOrigNeighbors, FixedWaypoint.DESTINATION, null);
	}

	/**
	 * Returns the shortest drive time amongst the active cantilevered transfer points from the origin to the destination
	 * @param inFixedWpName - The name of the fixed waypoint, value can either be origin or destination
	 * @param inEndpointTpRowIndex - The row index of the endpoint cantilevered transfer point, value can either be
	 *                             origin or destination
	 * @param inPreferredIndex - The index of (or closest) the origin or destination cantilevered transfer point
	 * @param inActiveNeighbors - List of active cantilevered transfer points of the origin or destination
	 * @param inFixedWp - Whether the fixed waypoint is origin or destination
	 * @param inIsOrigRowLtDestRow - Whether origin's row index is less than destination's. Required when applying for
	 *                             closest cantilevered transfer point common to origin and destination waypoint
	 * @return - shortest drive time amongst the active cantilevered transfer points from the origin to the destination
	 */
	private static double getClosestCltpDtFromOrigToDest(@NotNull String inFixedWpName, @NotNull Long inEndpointTpRowIndex,
	                                                     int inPreferredIndex, @NotNull List<AhtTzStack> inActiveNeighbors,
	                                                     @NotNull FixedWaypoint inFixedWp, @Nullable Boolean inIsOrigRowLtDestRow) {

		// Resolved once up front; without an ECI name for the fixed waypoint, every probe in the
		// loop would miss.
		String fixedWpEciName = getEciName(inFixedWpName);
		if (INVALID_ECI_NAME.equals(fixedWpEciName)) {
			LOGGER.warn("Unable to determine the eci name for: "  + inFixedWpName +
					", hence not attempting to find the closest drive time, as it would lead to unproductive DTM accesses");
			return INVALID_DRIVE_TIME;
		}
		// The preferred stack starts the left cursor when its row is below the endpoint's,
		// otherwise the right cursor. With rows [2, 6, 10], endpoint row 7 and preferred index 1,
		// lhs is 1 and rhs is 2, so row 6 is probed first. An equal row goes to the right cursor,
		// which still probes the preferred stack first.
		boolean isNextClosestLhs = inEndpointTpRowIndex > inActiveNeighbors.get(inPreferredIndex).getRowIndex();
		int lhsIndex = isNextClosestLhs ? inPreferredIndex : inPreferredIndex - 1;
		int rhsIndex = lhsIndex + 1;

		int countOfDtmHits = 0;

		AhtTzStack closestLhsStack = lhsIndex >= 0 ? inActiveNeighbors.get(lhsIndex) : null;
		AhtTzStack closestRhsStack = rhsIndex < inActiveNeighbors.size() ? inActiveNeighbors.get(rhsIndex) : null;
		while (closestLhsStack != null || closestRhsStack != null) {
			boolean useFixedWpAsOrig;
			final String nextClosestWpEciName;
			if (closestLhsStack != null && isNextClosestLhs) {
				// For a left-hand neighbour, a fixed origin is always the origin of the lookup and
				// a fixed destination never is. With NONE, the common CLTP is the origin only when
				// origin's row is not below destination's.
				useFixedWpAsOrig = FixedWaypoint.ORIGIN.equals(inFixedWp) ||
						FixedWaypoint.NONE.equals(inFixedWp) && Boolean.FALSE.equals(inIsOrigRowLtDestRow);
				nextClosestWpEciName = getEciNameForAhtStack(closestLhsStack);
				lhsIndex--;
			} else if (closestRhsStack != null && !isNextClosestLhs) {
				// Mirror of the left-hand rule: with NONE, the common CLTP is the origin only when
				// origin's row is below destination's. The null flag passed for ORIGIN and
				// DESTINATION matches neither Boolean constant.
				useFixedWpAsOrig = FixedWaypoint.ORIGIN.equals(inFixedWp) ||
						FixedWaypoint.NONE.equals(inFixedWp) && Boolean.TRUE.equals(inIsOrigRowLtDestRow);
				nextClosestWpEciName = getEciNameForAhtStack(closestRhsStack);
				rhsIndex++;
			} else {
				LOGGER.warn("Could not determine drive time. Total DTM accesses: " + countOfDtmHits);
				return INVALID_DRIVE_TIME;
			}

			countOfDtmHits += 1;
			// Uses the yard key from AbstractDriveDataProvider rather than the yard gkey given to
			// the public method.
			final double driveTime = useFixedWpAsOrig ?
					DriveTimeCacheAccessor.getWatersideDriveTime(AbstractDriveDataProvider.getYardKey(), fixedWpEciName, nextClosestWpEciName, false) :
					DriveTimeCacheAccessor.getWatersideDriveTime(AbstractDriveDataProvider.getYardKey(), nextClosestWpEciName, fixedWpEciName, false);
			String origName = useFixedWpAsOrig ? fixedWpEciName : nextClosestWpEciName;
			String destName = useFixedWpAsOrig ? nextClosestWpEciName : fixedWpEciName;
			// The first valid value found wins; it belongs to a substitute pair, not the requested
			// one.
			if (AbstractEciDriveDataProvider.isValidDriveTimeValue(driveTime)) {
				LOGGER.info("Closest drive time from " + origName + " to " + destName + " with drive time: " + driveTime +
						", with total DTM accesses: " + countOfDtmHits);
				return driveTime;
			}
			LOGGER.debug("Could not determine drive time from " + origName + " to " + destName + ", returned drive time: " + driveTime);
			closestLhsStack = lhsIndex >= 0 ? inActiveNeighbors.get(lhsIndex) : null;
			closestRhsStack = rhsIndex < inActiveNeighbors.size() ? inActiveNeighbors.get(rhsIndex) : null;
			// Picks the nearer remaining side by row distance, with ties going left; a missing
			// right side counts as Long.MAX_VALUE. In the example above, after row 6 fails, row 10
			// (distance 3) is tried before row 2 (distance 5). Each probe consumes one stack, so
			// there are at most as many DTM accesses as active neighbours.
			isNextClosestLhs = closestLhsStack != null &&
					getAbsRowDifference(inEndpointTpRowIndex, closestLhsStack) <= getAbsRowDifference(inEndpointTpRowIndex, closestRhsStack);
		}
		LOGGER.info("Could not determine drive time. Total DTM accesses: " + countOfDtmHits);
		return INVALID_DRIVE_TIME;
	}

	/**
	 * Returns the absolute difference between the referential endpoint row index and the row index of the input tz
	 * stack, or Long.MAX_VALUE if there is no stack
	 * @param inDestRowIndex - Referential endpoint row index
	 * @param inAhtTzStack - The input tz stack
	 * @return - Absolute difference between the referential endpoint row index and the row index of the input tz stack
	 */
	private static long getAbsRowDifference(@NotNull Long inDestRowIndex, @Nullable AhtTzStack inAhtTzStack) {
		if (inAhtTzStack == null) {
			// A missing stack loses every distance comparison.
			return Long.MAX_VALUE;
		}
		return Math.abs(inAhtTzStack.getRowIndex() - inDestRowIndex);
	}

	/**
	 * Returns the name of ECI position of the input tz stack
	 * @param inAhtTzStack - The input tz stack
	 * @return - The name of ECI position of the input tz stack
	 */
	private static String getEciNameForAhtStack(@NotNull AhtTzStack inAhtTzStack) {
		return getEciName(inAhtTzStack.getAbnName());
	}

	/**
	 * Returns the name of ECI position associated with the input waypoint name
	 * @param inWaypointName - The name of the input waypoint
	 * @return - Name of ECI position associated with the input waypoint name
	 */
	private static String getEciName(@NotNull String inWaypointName) {
		IAhtWaypoint waypoint = getWaypointForName(inWaypointName);
		if (waypoint == null) {
			LOGGER.debug("Unable to find waypoint for " + inWaypointName);
			return INVALID_ECI_NAME;
		}
		// Only ECI-decorated waypoints carry an ECI name; anything else yields the
		// INVALID_ECI_NAME marker.
		if (!(waypoint instanceof AbstractEciDriveDataProvider.EciDecoratedBinBackedWaypoint)) {
			LOGGER.debug("Unable to find Eci Name for " + inWaypointName);
			return INVALID_ECI_NAME;
		}
		return ((AbstractEciDriveDataProvider.EciDecoratedBinBackedWaypoint) waypoint).getEciName();
	}

	/**
	 * Returns the waypoint associated with the input waypoint name
	 * @param inWpName - The name of waypoint
	 * @return - IAhtWaypoint associated with the input waypoint name
	 */
	@Nullable
	private static IAhtWaypoint getWaypointForName(@NotNull String inWpName) {
		IDriveDataProvider dataProvider = (PbEnabledEciDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
		return dataProvider.getWaypoint(inWpName);
	}

	/**
	 * Returns the search index of the input ahtTzStack from the list of ahtTzStacks
	 * @param inTpWaypoint - The waypoint to look for in the list
	 * @param inAhtTzStacks - The list of ahtTzStacks
	 * @return - The search index of the input ahtTzStack from the list of ahtTzStacks
	 */
	private static int findIndexOfTpInList(@NotNull IAhtWaypoint inTpWaypoint, @NotNull List<AhtTzStack> inAhtTzStacks) {
		for (AhtTzStack ahtTzStack : inAhtTzStacks) {
			// Matches the waypoint name key against the stack's ABN name; the first match wins.
			if (inTpWaypoint.getNameKey().equals(ahtTzStack.getAbnName())) {
				return inAhtTzStacks.indexOf(ahtTzStack);
			}
		}
		return -1;
	}

	/**
	 * Returns the search index of the cantilevered transfer point closest to the row index of input waypoint
	 * @param inRowIndex - The row index of waypoint to look for in the list of representative cantilevered transfer points
	 * @param inAhtTzStacks - The list of representative cantilevered transfer points
	 * @return - The search index of the cantilevered transfer point closest to the row index of input waypoint
	 */
	private static int findIndexOfClosestTpInList(@NotNull Long inRowIndex, @NotNull List<AhtTzStack> inAhtTzStacks) {
		long minDiff = Long.MAX_VALUE;
		int minDiffIndex = -1;
		// Stops at the first exact row match; the strict comparison keeps the earlier, lower-row
		// stack on ties. Rows [3, 7] with target 5 give index 0. Returns -1 only for an empty
		// list.
		for (int i = 0; i < inAhtTzStacks.size() && minDiff > 0; i++) {
			Long rowIndex = inAhtTzStacks.get(i).getRowIndex();
			// Unboxes rows; lists reaching here come from getRowWiseSortedCltpsInBlock, which
			// rejects blocks with any null row.
			if (minDiff > Math.abs(inRowIndex - rowIndex)) {
				minDiff = Math.abs(inRowIndex - rowIndex);
				minDiffIndex = i;
			}
		}
		return minDiffIndex;
	}

	/**
	 * Returns the list of cantilevered transfer point names from the list of representative cantilevered transfer points
	 * @param inAhtTzStacks - The list of representative cantilevered transfer points
	 * @return - The list of cantilevered transfer point names from the list of representative cantilevered transfer points
	 */
	private static String getAhtTzStackNameStr(@NotNull List<AhtTzStack> inAhtTzStacks) {
		StringBuilder strBuilder = new StringBuilder();
		for (AhtTzStack ahtTzStack : inAhtTzStacks) {
			if (strBuilder.length() > 0) {
				strBuilder.append(", ");
			}
			strBuilder.append(ahtTzStack.getAbnName());
		}
		return strBuilder.toString();
	}

	/**
	 * A comparator to compare cantilevered transfer points as per the row indices
	 */
	private static class AscendingRowWiseCltpComparator implements Comparator<AhtTzStack> {

		@Override
		public int compare(AhtTzStack inAhtTzStack1, AhtTzStack inAhtTzStack2) {
			Long row1 = inAhtTzStack1.getRowIndex();
			Long row2 = inAhtTzStack2.getRowIndex();
			// Ascending by row; rows are non-null because blocks with a null row are rejected
			// before sorting.
			return row1.compareTo(row2);
		}
	}

	/**
	 * Specifies the positional hierarchy.
	 *
	 * One of the elements of the hierarchy is passed as an argument, either to specify a hierarchically preferred
	 * element, or to specify a hierarchically neutral relationship between origin and destination. The value of NONE
	 * which constitutes the hierarchically neutral relationship is set only when the drive time searched is with respect
	 * to ranked closest cantilevered transfer points of the origin and the destination both
	 */
	private enum FixedWaypoint {
		ORIGIN,
		DESTINATION,
		NONE
	}
}
