/*
 * Static helpers for rail auto-stow that find the unit facility visit occupying a position, group
 * positions by platform, and derive a slot's sequence number or its paired 20-foot slot from the
 * slot string. They also look up the route restriction for a railcar's outbound service and
 * debug-log positions with their average gantry distance. anySlotOnPlatformHas40ftUnit chains
 * findUfvOnSlot into is40ftUnit, and getPairedSlot builds on getPairedSlotNumStr. The data
 * accessor is held in one static field shared by all callers and is fetched from the application
 * context on first use.
 */
package com.talbero.control.business.ras.autostow;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ras.IRailAutoStowDataAccessorProvider;
import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.RouteRestriction;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailAutoStowUtils {

	private static final Logger LOGGER = Logger.getLogger(RailAutoStowUtils.class);

	private static final String TBFR_FRONT_POSITION = "F";
	private static final String TBFR_REAR_POSITION = "R";

	/**
	 * Filled by the first successful getRasDataAccessor call and reused afterwards.
	 */
	private static IRailAutoStowDataAccessor _rasDataAccessor;

	public enum PlatformPartSeq {
		FIRST, SECOND;
	}

	private RailAutoStowUtils() {
		// this method is hidden
	}

	/**
	 * Returns null for an unused position. For a used one it hydrates by gkey when a gkey is
	 * present, otherwise it takes the UFV of the attached RasUnit. It throws a BizViolation naming
	 * the position when neither source yields a unit.
	 */
	@Nullable
	public static UnitFacilityVisit findUfvOnSlot(@NotNull RasPosition inRasPosition) throws BizViolation {

		UnitFacilityVisit pairedSlotUfv = null;

		if (inRasPosition.isUsed()) {
			// A used position may carry no UFV, therefore below code is hydrating UFV from ufvGkey.
			Long ufvGkey = inRasPosition.getUfvGkey();

			// The gkey wins over the RasUnit, so a position carrying both is resolved by
			// hydration.
			if (ufvGkey != null) {
				pairedSlotUfv = UnitFacilityVisit.hydrate(ufvGkey);
			}
			else {
				RasUnit rasUnit = inRasPosition.getRasUnit();
				if (rasUnit != null) {
					pairedSlotUfv = rasUnit.getRasUfv();
				}
			}

			// A position marked used must resolve to a unit; an empty result is treated as
			// inconsistent data rather than returned.
			if (pairedSlotUfv == null) {
				throw BizViolation.create(ControlPropertyKeys.CANNOT_FIND_UNIT_FOR_SLOT_MARKED_OCCUPIED, null, inRasPosition.getLocPosition().getPosName());
			}
		}

		return pairedSlotUfv;
	}

	/**
	 * Both checks compare references, so only the same platform object counts. The current
	 * position itself is left out. Input order is kept, and the result is an empty list when
	 * nothing else shares the platform.
	 */
	@NotNull
	public static List<RasPosition> getOtherPosOnCurrPlatform(@NotNull List<RasPosition> inAllPlatformsPosList, @NotNull RasPosition inCurrPos) {

		List<RasPosition> otherPosOnPlatform = new ArrayList<RasPosition>();

		for (RasPosition position : inAllPlatformsPosList) {
			if (position != inCurrPos && position.getRailcarPlatform() == inCurrPos.getRailcarPlatform()) {
				otherPosOnPlatform.add(position);
			}
		}

		return otherPosOnPlatform;
	}

	/**
	 * Reads only the last character of the slot as one digit, so "A 2" gives 2 and "12" also gives
	 * 2. A non-digit last character becomes a BizViolation.
	 */
	@NotNull
	public static Integer findSlotSeqOnPlatform(@NotNull RasPosition inRasPosition) throws BizViolation {

		final String posSlot = inRasPosition.getLocPosition().getPosSlot();
		Integer slotPosition = null;

		try {
			final char ch = posSlot.charAt(posSlot.length() - 1);
			slotPosition = Integer.parseInt(String.valueOf(ch));
		}
		catch (NumberFormatException e) {
			throw BizViolation.create(ControlPropertyKeys.CANNOT_FIND_PLTFM_POSITION_FOR_WEIGHT_VALIDATION, null);
		}

		return slotPosition;
	}

	/**
	 * Stops at the first 40-foot unit, and an empty list gives false. A used slot with no
	 * resolvable unit throws before later slots are checked.
	 */
	public static boolean anySlotOnPlatformHas40ftUnit(@NotNull List<RasPosition> inPlatformPosList) throws BizViolation {

		for (RasPosition position : inPlatformPosList) {
			UnitFacilityVisit ufv = findUfvOnSlot(position);
			if (is40ftUnit(ufv)) return true;
		}

		return false;
	}

	/**
	 * Null-safe: an empty slot counts as not 40-foot. Only the unit's basic length is compared
	 * against BASIC40.
	 */
	public static boolean is40ftUnit(@Nullable UnitFacilityVisit inUnitFacilityVisit) {
		if (inUnitFacilityVisit == null) {
			return false;
		}
		else if (EquipBasicLengthEnum.BASIC40.equals(inUnitFacilityVisit.getUfvUnit().getBasicLength())) {
			return true;
		}
		return false;
	}

	/**
	 * Pairs a slot with its neighbour, stepping down only from the highest slot. With a max of 2,
	 * '1' gives "2" and '2' gives "1". With a max of 4, '3' gives "4" and '4' gives "3".
	 */
	@NotNull
	public static String getPairedSlotNumStr(char inSlotChar, long inMax20sPerPlatform) {
		final int slotNum = Character.getNumericValue(inSlotChar);
		final int pairedSlotNum = slotNum == inMax20sPerPlatform ? slotNum - 1 : slotNum + 1;
		return Integer.toString(pairedSlotNum);
	}

	/**
	 * A three-character slot keeps its first two characters, trimmed, as a prefix and pairs the
	 * third. "A 1" with a max of 2 gives "A2". A two-character TBFR slot keeps its platform and
	 * pairs F with R, so "1F" gives "1R"; the top slot "1T" pairs with itself. Any other length
	 * pairs only the first character.
	 */
	@NotNull
	public static String getPairedSlot(@NotNull String inSlot, long inMax20sPerPlatform) {
		String pairedSlot = null;

		// check if inSlot has length of 3
		if (inSlot.length() == 3) {
			// retrieve slot number
			final char slotChar = inSlot.charAt(2);

			// calculate paired slot number
			final String pairedSlotNum = getPairedSlotNumStr(slotChar, inMax20sPerPlatform);

			//update paired slot
			pairedSlot = inSlot.substring(0, 2).trim() + pairedSlotNum;
		}
		else if (inSlot.length() == 2) {
			// TBFR format xy: x - platform, y - F or R, the front or rear 20' position, or T, the top slot
			final String posStr = inSlot.substring(1);
			// F becomes R and R becomes F; any other second character, such as T, is kept, so the
			// slot pairs with itself.
			pairedSlot = inSlot.substring(0, 1) + (TBFR_FRONT_POSITION.equals(posStr) ? TBFR_REAR_POSITION : TBFR_REAR_POSITION.equals(posStr) ? TBFR_FRONT_POSITION : posStr);
		}
		else {
			// retrieve slot number
			final char slotChar = inSlot.charAt(0);

			// calculate paired slot number
			pairedSlot = getPairedSlotNumStr(slotChar, inMax20sPerPlatform);
		}

		return pairedSlot;
	}

	/**
	 * Returns null, with a warning, when there is no outbound train visit, no carrier service, or
	 * either routing point is missing. Otherwise it asks the data accessor for the restriction
	 * keyed by the service, the facility's routing point and the railcar's discharge point. A
	 * missing restriction is logged only at trace level.
	 */
	@Nullable
	public static RouteRestriction findRouteRestrictionForRailcarVisit(@NotNull RailcarVisit inRailcarVisit) {

		final TrainVisitDetails trainVisitDetails = inRailcarVisit.getRcarvTrainVisitOutbound();
		if (trainVisitDetails == null) {
			LOGGER.warn("No outbound train visit for " + inRailcarVisit);
			return null;
		}

		final CarrierService carrierService = trainVisitDetails.getCvdService();
		if (carrierService == null) {
			LOGGER.warn("No carrier service for train visit for " + trainVisitDetails.getCvdCv());
			return null;
		}

		// The facility comes from the calling thread's context, so the result depends on which
		// facility that thread is bound to.
		RoutingPoint hubA = ContextHelper.getThreadFacility().getFcyRoutingPoint();
		RoutingPoint hubB = inRailcarVisit.getRcarvDischargePoint();

		if (hubA == null || hubB == null) {
			LOGGER.warn("Facility routing point or railcar visit discharge port is not set");
			return null;
		}

		final RouteRestriction routeRestriction = getRasDataAccessor().getRouteRestriction(carrierService, hubA, hubB);
		if (routeRestriction == null) {
			LOGGER.trace("No route restriction for " + inRailcarVisit);
			return null;
		}
		else {
			return routeRestriction;
		}
	}

	/**
	 * Looks up the provider bean by name on first use and caches the accessor it returns. If the
	 * provider returns null, the lookup is repeated on the next call.
	 */
	public static IRailAutoStowDataAccessor getRasDataAccessor() {
		if (_rasDataAccessor != null) {
			return _rasDataAccessor;
		}
		IRailAutoStowDataAccessorProvider dataAccessorProvider =
				(IRailAutoStowDataAccessorProvider) PortalApplicationContext.getBean("railAutoStowDataAccessorProvider");
		_rasDataAccessor = dataAccessorProvider.getRasDataAccessor();
		return _rasDataAccessor;
	}

	/**
	 * Logs each position and sums their absolute gantry distances, then prints the average over
	 * every position, zero-distance ones included. For example, distances 10, 0 and 5 print "5.0".
	 */
	public static void logRasPositions(@NotNull List<RasPosition> inRasPositions) {
		// execute logs only if log level is enabled with debug mode
		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		double totalGantryDistance = 0;
		for (RasPosition rasPos : inRasPositions) {
			LOGGER.debug(rasPos);
			totalGantryDistance += rasPos.calcAbsGantryDistance();
		}

		// An empty list leaves the total at 0, so this guard also keeps the average from dividing
		// by a size of zero.
		if (Double.compare(totalGantryDistance, 0) > 0) {
			final String averageGantryDistance = String.format("%.1f", totalGantryDistance / inRasPositions.size());
			LOGGER.debug("Average gantry distance " + averageGantryDistance);
		}
	}
}
