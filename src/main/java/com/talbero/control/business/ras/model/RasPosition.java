/*
 * Represents one container slot on a railcar platform, built from a railcar visit and a slot name,
 * together with the planning state that auto-stow callers set on it. The main constructor checks
 * the visit and slot and finds the platform from the slot's first character. It then creates
 * location positions for the slot and its paired slot, both on the same tier and in the visit's
 * bin. Static helpers list every slot name of a railcar with the container sizes each slot takes,
 * and a comparator orders positions by track, tier, car sequence, platform and slot. Slot names
 * follow one of two schemes chosen by RailConfig settings read from the thread's user context, so
 * names must be built and read back under the same settings.
 */
package com.talbero.control.business.ras.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.control.business.atoms.RailCarPositionAllowedSizeEnum;
import com.talbero.control.business.ras.IRailAutoStowDataAccessorProvider;
import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.rail.RailConfig;
import com.talbero.rail.business.atoms.WorkPatternEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarPlatformDetails;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.RouteRestriction;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * This class represents a slot, or a position, on a railcar platform.
 */
public class RasPosition {

	/**
	 * Builds a bare position that carries only the fail-to-deck flag; railcar, platform, visit and
	 * location positions stay null.
	 */
	public RasPosition(boolean inIsFailToDeck) {
		_isFailToDeck = inIsFailToDeck;
	}

	/**
	 * Checks run in order: empty slot, missing railcar, missing max-20s setting, then no matching
	 * platform. The first failure throws BizViolation, so an object built here always has a
	 * railcar, a platform and both location positions.
	 */
	public RasPosition(@NotNull RailcarVisit inRailcarVisit, int inRailCarOrder, @NotNull String inSlot,
	                   @NotNull RailCarPositionAllowedSizeEnum inAllowedSizeEnum) throws BizViolation {
		if (inSlot.length() < 1) {
			String msg = String.format("Empty position slot for %s, will not create RasPosition", inRailcarVisit.getRcarvId());
			throw BizViolation.create(BizFailure.create(msg));
		}

		if (inRailcarVisit.getRcarvRailcar() == null) {
			String msg = "Railcar null for " + inRailcarVisit.getRcarvId();
			throw BizViolation.create(BizFailure.create(msg));
		}

		_railcar = inRailcarVisit.getRcarvRailcar();
		if (_railcar.getRcarRailcarDetails() == null ||
		    _railcar.getRcarRailcarDetails().getRcdMax20sPerPlatform() == null) {
			String msg = String.format("Max 20s per platform is not set for railcar %s", inRailcarVisit.getRcarvId());
			throw BizViolation.create(BizFailure.create(msg));
		}

		_max20sPerPlatform = _railcar.getRcarRailcarDetails().getRcdMax20sPerPlatform();
		findRailcarPlatform(inSlot);

		if (_railcarPlatform == null) {
			String msg = String.format("Did not find platform for railcar %s and slot %s", inRailcarVisit.getRcarvId(), inSlot);
			throw BizViolation.create(BizFailure.create(msg));
		}

		// Must be set before createRailCarPosition runs at the end, which reads the visit's
		// position for the bin.
		_railcarVisit = inRailcarVisit;
		_putCheIndex = -1;
		_preferedSequence = 0;
		_stowPositionIndex = 0;
		_cachedFutureTrainStackTotalWeight = 0;
		_rasPosWq = null;
		_estMoveTime = null;
		_rasUnit = null;
		_isRasPlanned = false;
		_isChassisBin = false;
		// This constructor always clears the flag; only the boolean constructor can mark a
		// position as fail-to-deck.
		_isFailToDeck = false;
		_is20NotAllowed = false;
		_isWiPlanned = false;
		_isPairedSlotWiPlanned = false;
		_allowedPositionSizeEnum = inAllowedSizeEnum;
		_railCarOrder = inRailCarOrder;
		_railCarLoadPattern = inRailcarVisit.getRcarvLoadPattern();
		// Must be assigned before the next line, because isHighCubesMatterInSort reads this field.
		_railCarDischPort = inRailcarVisit.getRcarvDischargePoint();
		_isHighCubesMatterInSort = isHighCubesMatterInSort(inRailcarVisit);
		createRailCarPosition(inSlot);
	}


	/**
	 * Get the RailcarPlatform for the given slot. The first character of the slot identifies the platform.
	 * If RAIL_PLATFORM_LABEL_FOR_SLOT is on, it is compared with the platform label, otherwise with the platform sequence.
	 * @param inSlot The position slot String
	 */
	private void findRailcarPlatform(@NotNull String inSlot) {
		// Only the first character is matched, so slot "2T1" looks for the platform whose sequence
		// (or label, under the setting) is "2". The first match in the set's iteration order wins,
		// and no match leaves _railcarPlatform null for the constructor to reject.
		String slotPltfLabel = inSlot.substring(0, 1);

		Set<RailcarPlatform> platforms = _railcar.getRcarPlatforms();
		for (RailcarPlatform platform : platforms) {
			final RailcarPlatformDetails platformDetails = platform.getRcarplfRailcarPlatformDetails();
			// A platform without details has no label or sequence to compare, so it is skipped.
			if (platformDetails == null) {
				continue;
			}

			String plfLabel = platformDetails.getPlfdLabel();
			String plfSequence = platformDetails.getPlfdSequence().toString();

			String pltfId = RailConfig.RAIL_PLATFORM_LABEL_FOR_SLOT.isOn(ContextHelper.getThreadUserContext()) ? plfLabel : plfSequence;

			if (slotPltfLabel.equals(pltfId)) {
				_railcarPlatform = platform;
				break;
			}
		}
	}

	/**
	 * Returns every slot name of the railcar mapped to the sizes it takes. A railcar without
	 * platforms gives an empty map. Keys are slot names, so for columns that produce the same name
	 * the first column is kept. Under TBFR with 4 columns, tier 1 yields only
	 * xF and xR, and every tier 2 column yields xT.
	 */
	@NotNull
	public static Map<String, RailCarPositionAllowedSizeEnum> getRailCarSlots(@NotNull RailcarVisit inRailcarVisit) {
		final Railcar rasRailcar = inRailcarVisit.getRcarvRailcar();
		final Set rcarPlatforms = rasRailcar.getRcarPlatforms();
		// A null or empty platform set gives an empty map instead of an exception.
		if (rcarPlatforms == null || rcarPlatforms.isEmpty()) {
			LOGGER.error("Railcar " + rasRailcar.getRcarId() +
					" is badly configured. It has no platforms defined. getRailCarPositionSlots() returning an empty list");
			return Collections.emptyMap();
		}

		final RailcarDetails rcarDetails = rasRailcar.getRcarRailcarDetails();
		final Long max20sPerPltf = rcarDetails.getRcdMax20sPerPlatform();
		final Long maxTiers = rcarDetails.getRcdMaxTiersPerPlatform();
		inRailcarVisit.getRcarvPosition();

		final UserContext userContext = ContextHelper.getThreadUserContext();
		final boolean isSlotUsesPlatformLabel = RailConfig.RAIL_PLATFORM_LABEL_FOR_SLOT.isOn(userContext);
		final boolean isTbfrNamingConvention = RailConfig.RAIL_RCAR_SLOT_NAMING_CONVENTION.isSetTo("TBFR", userContext);

		// A HashMap, so the returned slots come in no set order.
		Map<String, RailCarPositionAllowedSizeEnum> railcarPositions = new HashMap<>();
		for (Iterator itr = rcarPlatforms.iterator(); itr.hasNext(); ) {
			RailcarPlatform rcarPlf = (RailcarPlatform) itr.next();
			final RailcarPlatformDetails railcarPlatformDetails = rcarPlf.getRcarplfRailcarPlatformDetails();

			// Example, non-TBFR, platform sequence 1, 2 tiers, 2 per platform: 1B1, 1B2, 1T1, 1T2.
			// Column 2 is the last column, so 1B2 takes at most 20s and 1T2 takes NONE.
			for (long tierNbr = 1; tierNbr <= maxTiers; tierNbr++) {
				for (int column = 1; column <= max20sPerPltf; column++) {
					String slot = getRailcarPositionSlot(rasRailcar, rcarPlf, tierNbr, column, isSlotUsesPlatformLabel, isTbfrNamingConvention);
					RailCarPositionAllowedSizeEnum allowedPositionSizeEnum = getAllowedPositionSizeForSlot(railcarPlatformDetails, tierNbr, column, slot, max20sPerPltf);
					// Under TBFR with 4 columns, F keeps column 1's size and R keeps column 2's,
					// so the last-column rule for column 4 is dropped; xT keeps column 1's size.
					railcarPositions.putIfAbsent(slot, allowedPositionSizeEnum);
				}
			}
		}

		return railcarPositions;
	}

	/**
	 * Creates the railcar position and its paired position for the given slot.
	 *
	 * @param inPosSlot
	 */
	private void createRailCarPosition(@NotNull String inPosSlot) {
		String pairedSlot;
		long tier;
		if (inPosSlot.length() == 3) {
			// assumed format for inPosSlot - xyz where x - platform, y - tier (top or bottom), z - 20' position on the platform
			char slotChar = inPosSlot.charAt(2);
			// Example: "1T2" yields tier 2 and a paired slot of "1T" followed by what
			// getPairedSlotNumStr returns for '2' on a platform of this length.
			String pairedSlotNumStr = RailAutoStowUtils.getPairedSlotNumStr(slotChar, _max20sPerPlatform);
			pairedSlot = inPosSlot.substring(0, 2).trim().concat(pairedSlotNumStr);
			// Tier is 2 only when the second character is 'T'; any other character, 'B' included,
			// gives tier 1.
			tier = TOP_POSITION.charAt(0) == inPosSlot.charAt(1) ? 2L : 1L;
		}
		else if (inPosSlot.length() == 2) {
			// TBFR format xy: x - platform, y - F or R, the front or rear 20' position on the bottom
			// tier, or T, the top tier, whose one slot name stands for both its 20' positions, so it
			// pairs with itself
			pairedSlot = RailAutoStowUtils.getPairedSlot(inPosSlot, _max20sPerPlatform);
			// "1T" gives tier 2; "1F" and "1R" give tier 1.
			tier = TOP_POSITION.equals(inPosSlot.substring(1)) ? 2L : 1L;
		}
		else { // other slot: the first character is taken as the 20' position, bottom tier
			// Names of one character or longer than three characters come here. They always get
			// tier 1.
			LOGGER.warn(" pos slot < 3 characters: " + inPosSlot);
			char slotChar = inPosSlot.charAt(0);
			// Here the paired slot is only the utility's result, with no platform or tier prefix.
			pairedSlot = RailAutoStowUtils.getPairedSlotNumStr(slotChar, _max20sPerPlatform);
			tier = 1L;
		}

		// Both positions are built on the same visit and get the same tier and the bin of the
		// visit's own position, so a slot and its pair always share a tier.
		_locPosition = LocPosition.createRailcarPosition(_railcarVisit, inPosSlot, "A");
		_pairedLocPosition = LocPosition.createRailcarPosition(_railcarVisit, pairedSlot, "A");
		_locPosition.setPosTier(tier);
		_pairedLocPosition.setPosTier(tier);
		_locPosition.setPosBin(_railcarVisit.getRcarvPosition().getPosBin());
		_pairedLocPosition.setPosBin(_railcarVisit.getRcarvPosition().getPosBin());
		LOGGER.debug("Created railCar position " + _locPosition + " and paired position " + _pairedLocPosition + " for " + _railcar.getRcarId());
	}


	@NotNull
	public static String getRailcarPositionSlot(@NotNull Railcar inRailcar,
	                                            @NotNull RailcarPlatform inPlf,
	                                            long inTierNbr,
	                                            long inPosition20s,
	                                            boolean inIsSlotUsesPlatformLabel,
	                                            boolean inIsTbfrNamingConvention) {

		final RailcarPlatformDetails rcarPlfDetails = inPlf.getRcarplfRailcarPlatformDetails();
		final String plfLabel = rcarPlfDetails.getPlfdLabel();
		final String plfSequence = rcarPlfDetails.getPlfdSequence().toString();
		inRailcar.getRcarRailcarDetails().getRcdMaxTiersPerPlatform();

		final String plfId = inIsSlotUsesPlatformLabel ? plfLabel : plfSequence;
		final StringBuilder slotStr = new StringBuilder();
		if (inIsTbfrNamingConvention) {
			if (inTierNbr == 1) {
				// Odd columns are front and even columns are rear, so with 4 columns, columns 1
				// and 3 both map to F, and 2 and 4 both map to R.
				String pos20Str = inPosition20s % 2 == 0 ? TBFR_REAR_POSITION : TBFR_FRONT_POSITION;
				slotStr.append(pos20Str);
				slotStr.insert(0, plfId);
				return slotStr.toString();
			}
			else {
				// Any tier other than 1, tier 3 included, maps to the single top name.
				slotStr.append(TOP_POSITION);
				slotStr.insert(0, plfId);
				return slotStr.toString();
			}
		}

		// slot name is platform id, tier and 20' position, e.g. 1B2
		slotStr.append(Long.toString(inPosition20s));
		// Example: platform label "A" with labels on, tier 2, column 3 gives "AT3"; every tier
		// above 1 gives T.
		String tierStr = inTierNbr == 1 ? BOTTOM_POSITION : TOP_POSITION;
		slotStr.insert(0, tierStr);
		slotStr.insert(0, plfId);
		return slotStr.toString();
	}


	private static boolean isSinglePlatformCar(@NotNull Railcar inRailcar) {
		// A null platform set also gives false.
		final Set rcarPlfs = inRailcar.getRcarPlatforms();
		// true when exactly one railcar platform is defined
		return (rcarPlfs != null && 1 == rcarPlfs.size());
	}

	/**
	 * The accessor is looked up from the application context on the first call and kept in a
	 * static field shared by all instances; later calls reuse it.
	 */
	private static IRailAutoStowDataAccessor getRasDataAccessor() {
		if (_rasDataAccessor != null) {
			return _rasDataAccessor;
		}

		IRailAutoStowDataAccessorProvider dataAccessorProvider = (IRailAutoStowDataAccessorProvider) PortalApplicationContext.getBean("railAutoStowDataAccessorProvider");
		_rasDataAccessor = dataAccessorProvider.getRasDataAccessor();

		return _rasDataAccessor;
	}

	private boolean isHighCubesMatterInSort(@NotNull RailcarVisit inRailcarVisit) {
		// Height matters only when the visit's route restriction has a height limit, its hub B is
		// this visit's discharge point, and the limit is above zero. A limit of 0 or a different
		// hub gives false.
		RouteRestriction rr = RailAutoStowUtils.findRouteRestrictionForRailcarVisit(inRailcarVisit);

		if (rr != null && rr.getRoutresHeightLimit() != null) {
			if (_railCarDischPort == null) {
				LOGGER.warn("No discharge port for rail car visit " + inRailcarVisit);
				// A restriction with no discharge point to compare against is treated as not
				// affecting the sort.
				return false;
			}

			boolean routeRestrictionExistsForFinalDestination = _railCarDischPort.equals(rr.getRoutresHubB());
			boolean heightLimitMatterForDestination = Double.compare(rr.getRoutresHeightLimit(), 0d) > 0;
			if (routeRestrictionExistsForFinalDestination && heightLimitMatterForDestination) {
				LOGGER.warn(_railCarDischPort.getPointId() + " has a route restriction for high cubes for " + inRailcarVisit);
				return true;
			}
		}

		return false;
	}

	private static RailCarPositionAllowedSizeEnum getAllowedPositionSizeForSlot(@NotNull RailcarPlatformDetails inPlfDetails,
	                                                                            Long inTier,
	                                                                            int inColumn,
	                                                                            @NotNull String inSlot,
	                                                                            Long inMax20sPerPlf) {
		boolean firstTier = inTier.longValue() == 1L;
		// Tier 1 reads the lower-deck flags, and every other tier reads the upper-deck flags.
		boolean canTake20s = firstTier ? inPlfDetails.getPlfdIsLower20() : inPlfDetails.getPlfdIsUpper20();
		boolean canTake40s = firstTier ? inPlfDetails.getPlfdIsLower40() : inPlfDetails.getPlfdIsUpper40();

		RailCarPositionAllowedSizeEnum allowedSizeEnum = RailCarPositionAllowedSizeEnum.NONE;
		// Example, 3 per platform: column 3 on tier 2 gives NONE whatever the flags say; column 3
		// on tier 1 gives ONLY_20 only when lower 20s are allowed.
		if (inColumn == inMax20sPerPlf.intValue()) { // the last column only takes 20s, and only on the first tier
			allowedSizeEnum = firstTier && canTake20s ? RailCarPositionAllowedSizeEnum.ONLY_20 : RailCarPositionAllowedSizeEnum.NONE;
		} else {
			allowedSizeEnum = getAllowedSizeEnum(canTake20s, canTake40s);
		}

		// Logged at info level once for each slot in each getRailCarSlots call.
		LOGGER.info("The slot " + inSlot + " will take " + allowedSizeEnum.getName());
		return allowedSizeEnum;
	}

	/**
	 * Both flags give BOTH_20_40, one flag gives only that size, and neither gives NONE.
	 */
	private static RailCarPositionAllowedSizeEnum getAllowedSizeEnum(boolean inCanTake20s, boolean inCanTake40s) {
		if (inCanTake20s && inCanTake40s) {
			return RailCarPositionAllowedSizeEnum.BOTH_20_40;
		} else if (inCanTake20s) {
			return RailCarPositionAllowedSizeEnum.ONLY_20;
		} else if (inCanTake40s) {
			return RailCarPositionAllowedSizeEnum.ONLY_40;
		} else {
			return RailCarPositionAllowedSizeEnum.NONE;
		}
	}

	public WorkQueue getRasPosWq() {
		return _rasPosWq;
	}

	public void setRasPosWq(@Nullable WorkQueue inRCarWorkQueue) {
		_rasPosWq = inRCarWorkQueue;
	}

	/**
	 * Estimated move time for this position.
	 *
	 * @return - the estimated move time, or null if not set
	 */
	public Long getEstMoveTime() {
		return _estMoveTime;
	}

	public void setEstMoveTime(@Nullable Long inEstMoveTime) {
		_estMoveTime = inEstMoveTime;
	}

	public long getMax20sPerPlatform() {
		return _max20sPerPlatform;
	}

	@Nullable
	public RasUnit getRasUnit() {
		return _rasUnit;
	}

	public void setRasUnit(@Nullable RasUnit inRasUnit) {
		_rasUnit = inRasUnit;
	}

	@NotNull
	public Railcar getRailcar() {
		return _railcar;
	}

	@NotNull
	public RailcarPlatform getRailcarPlatform() {
		return _railcarPlatform;
	}

	public WorkPatternEnum getRailCarLoadPattern() {
		return _railCarLoadPattern;
	}

	public boolean isIs20NotAllowed() {
		return _is20NotAllowed;
	}

	public boolean isOccupied() {
		return _isOccupied;
	}

	public void setOccupied(boolean inIsOccupied) {
		_isOccupied = inIsOccupied;
	}

	public boolean isRasPlanned() {
		return _isRasPlanned;
	}

	public void setRasPlanned(boolean inValue) {
		_isRasPlanned = inValue;
	}

	/**
	 * Paired-slot flags are not counted, so a free slot whose pair is occupied still reports
	 * false.
	 */
	public boolean isUsed() {
		return _isOccupied || _isRasPlanned || _isWiPlanned;
	}

	public boolean isHighCubesMatterInSort() {
		return _isHighCubesMatterInSort;
	}

	public int getPutCheIndex() {
		return _putCheIndex;
	}

	public int getPreferedSequence() {
		return _preferedSequence;
	}

	public int getRailCarOrder() {
		return _railCarOrder;
	}

	public RoutingPoint getRailCarDischPort() {
		return _railCarDischPort;
	}

	public int getStowPositionIndex() {
		return _stowPositionIndex;
	}

	@Nullable
	public Long getUfvGkey() {
		return _ufvGkey;
	}

	public void setUfvGkey(@NotNull Long inGKey) {
		_ufvGkey = inGKey;
	}

	public int getCachedFutureTrainStackTotalWeight() {
		return _cachedFutureTrainStackTotalWeight;
	}

	public void setCachedFutureTrainStackTotalWeight(int inCachedFutureTrainStackTotalWeight) {
		_cachedFutureTrainStackTotalWeight = inCachedFutureTrainStackTotalWeight;
	}

	public RailCarPositionAllowedSizeEnum getAllowedPositionSizeEnum() {
		return _allowedPositionSizeEnum;
	}

	public void setAllowedPositionSizeEnum(@NotNull RailCarPositionAllowedSizeEnum inAllowedPositionSizeEnum) {
		_allowedPositionSizeEnum = inAllowedPositionSizeEnum;
	}

	@NotNull
	public LocPosition getLocPosition() {
		return _locPosition;
	}

	public void setLocPosition(LocPosition inLocPosition) {
		_locPosition = inLocPosition;
	}

	@NotNull
	public RailcarVisit getRailcarVisit() {
		return _railcarVisit;
	}

	public boolean isFailToDeck() {
		return _isFailToDeck;
	}

	@Nullable
	public RasPosition getPrevAssignment() {
		return _prevAssignment;
	}

	public void setPrevAssignment(RasPosition inValue) {
		_prevAssignment = inValue;
	}

	public double getRasDeckingScore() {
		return _rasDeckingScore;
	}

	public void setRasDeckingScore(double inRasDeckingScore) {
		_rasDeckingScore = inRasDeckingScore;
	}

	public double getUnitSlotXcoord() {
		return _unitSlotXcoord;
	}

	public void setUnitSlotXcoord(double inValue) {
		_unitSlotXcoord = inValue;
	}

	public double getCarSlotXcoord() {
		return _carSlotXcoord;
	}

	public void setCarSlotXcoord(double inValue) {
		_carSlotXcoord = inValue;
	}

	public boolean isChassisBin() {
		return _isChassisBin;
	}

	@NotNull
	public LocPosition getPairedLocPosition() {
		return _pairedLocPosition;
	}

	public void setPairedSlotOccupied(boolean inPairedSlotOccupied) {
		_isPairedSlotOccupied = inPairedSlotOccupied;
	}

	public boolean isPairedSlotOccupied() {
		return _isPairedSlotOccupied;
	}

	/**
	 * Compares the number of 20-foot positions per platform: 2, 3 and 4 mean 40, 60 and 80 feet.
	 */
	public boolean is40FtPlatform() {
		return _max20sPerPlatform == 2;
	}

	public boolean is60FtPlatform() {
		return _max20sPerPlatform == 3;
	}

	public boolean is80FtPlatform() {
		return _max20sPerPlatform == 4;
	}

	public boolean isWiPlanned() {
		return _isWiPlanned;
	}

	public void setWiPlanned(boolean inWiPlanned) {
		_isWiPlanned = inWiPlanned;
	}

	public boolean isPairedSlotWiPlanned() {
		return _isPairedSlotWiPlanned;
	}

	public void setPairedSlotWiPlanned(boolean inPairedSlotWiPlanned) {
		_isPairedSlotWiPlanned = inPairedSlotWiPlanned;
	}

	/**
	 * ONLY_20, NONE and an unset size all give false.
	 */
	public boolean is40FooterAllowed() {
		return RailCarPositionAllowedSizeEnum.BOTH_20_40.equals(_allowedPositionSizeEnum) ||
				RailCarPositionAllowedSizeEnum.ONLY_40.equals(_allowedPositionSizeEnum);
	}

	@Nullable
	public RasPosition findPairedRasPosition(@NotNull List<RasPosition> inRasPositionList) {
		// Matching uses LocPosition.equals against the paired location and returns the first hit
		// or null. A TBFR top slot pairs with itself, so the result can be a position at this same
		// location, possibly this one.
		return inRasPositionList.stream()
				.filter(rasPosition -> rasPosition.getLocPosition().equals(_pairedLocPosition))
				.findFirst()
				.orElse(null);
	}

	/**
	 * The unit's back-link is cleared before setRasUnit(null) drops the reference. Occupancy and
	 * WI flags are left untouched, so isUsed can still be true afterwards.
	 */
	public void unplanRasPosition() {
		RasUnit rasUnit = getRasUnit();
		if (rasUnit != null) {
			rasUnit.setRasStowedPosition(null);
			rasUnit.setRasUnitAlreadyStowed(false);
		}

		this.setPrevAssignment(null);
		this.setRasPlanned(false);
		this.setRasUnit(null);
		this.setEstMoveTime(null);
	}

	public double calcAbsGantryDistance() {
		// Unsigned, unlike the distance printed by toString.
		return Math.abs(_unitSlotXcoord - _carSlotXcoord);
	}

	@Override
	public String toString() {
		String posName = getLocPosition().getPosName();
		String unitInfo = null;
		// With no unit or no previous assignment, the matching parts print as the text "null".
		String prevAssmnt = (_prevAssignment == null) ? null : _prevAssignment.getLocPosition().getPosName();

		if (_rasUnit != null) {
			String unitId = _rasUnit.getRasUnitId();
			String unitStackName = _rasUnit.getRasUnitStack().getAbnName();
			// Signed, one decimal: a unit at 12.0 and a car slot at 15.5 print "-3.5".
			String gantryDistance = String.format("%.1f", _unitSlotXcoord - _carSlotXcoord);
			unitInfo = unitId + " " + unitStackName + " " + gantryDistance;
		}
		return posName + " " + unitInfo + " " + prevAssmnt;
	}

	/**
	 * Prefers the outbound sequence and falls back to the inbound one with a warning; when both
	 * are null, the result is null.
	 */
	@Nullable
	private static Long getValidRailcarSequence(@NotNull RasPosition inRasPos) {
		if (inRasPos.getRailcarVisit().getRcarvOutSeq() != null) {
			return inRasPos.getRailcarVisit().getRcarvOutSeq();
		}

		String msg = String.format("Null out sequence for %s, will use in seq %d - this is supposed to happen for tests only",
				inRasPos.getRailcarVisit().getRcarvId(),
				inRasPos.getRailcarVisit().getRcarvInSeq());

		LOGGER.warn(msg);
		return inRasPos.getRailcarVisit().getRcarvInSeq();
	}

	public static class TrackTierCarPlatformSlotComparator implements Comparator<RasPosition> {
		@Override
		public int compare(RasPosition inRasPos1, RasPosition inRasPos2) {
			// Order: track, then tier, then car sequence, then platform sequence, then slot name.
			String track1Str = inRasPos1.getRailcarVisit().getRcarvTrack();
			String track2Str = inRasPos2.getRailcarVisit().getRcarvTrack();

			// A null track throws BizFailure and aborts the sort.
			if (track1Str == null || track2Str == null) {
				throw BizFailure.create("null track for RasPosition");
			}

			// Track names compare as strings, so "10" sorts before "9".
			int tracks = track1Str.compareTo(track2Str);
			if (tracks != 0) {
				return tracks;
			}

			Long tier1 = inRasPos1.getLocPosition().getPosTier();
			Long tier2 = inRasPos2.getLocPosition().getPosTier();

			// The bottom tier (1) sorts before the top tier (2) on the same track.
			int tiers = tier1.compareTo(tier2);
			if (tiers != 0) {
				return tiers;
			}

			Long car1Seq = getValidRailcarSequence(inRasPos1);
			Long car2Seq = getValidRailcarSequence(inRasPos2);
			if (car1Seq == null || car2Seq == null) {
				String errMsg = String.format("Null sequence for %s or %s", inRasPos1.getRailcarVisit().getRcarvId(),
						inRasPos2.getRailcarVisit().getRcarvId());
				LOGGER.error(errMsg);
				// A missing car sequence is logged and the two positions are treated as equal.
				return 0;
			}

			int carSeqs = car1Seq.compareTo(car2Seq);
			if (carSeqs != 0) {
				return carSeqs;
			}

			Long pltf1Seq = inRasPos1.getRailcarPlatform().getRcarplfRailcarPlatformDetails().getPlfdSequence();
			Long pltf2Seq = inRasPos2.getRailcarPlatform().getRcarplfRailcarPlatformDetails().getPlfdSequence();
			int pltfSeqs = pltf1Seq.compareTo(pltf2Seq);
			if (pltfSeqs != 0) {
				return pltfSeqs;
			}
			String slot1 = inRasPos1.getLocPosition().getPosSlot();
			String slot2 = inRasPos2.getLocPosition().getPosSlot();
			// Slot names also compare as strings, so "1B10" sorts before "1B2".
			return slot1.compareTo(slot2);
		}
	}


	private Map<WorkQueue, List<RasPosition>> _rasWqRailCarPositions = new LinkedHashMap<>();
	private RasUnit _rasUnit;
	private RailCarPositionAllowedSizeEnum _allowedPositionSizeEnum;

	private Railcar _railcar;
	private RailcarPlatform _railcarPlatform;
	private RailcarVisit _railcarVisit;
	private RoutingPoint _railCarDischPort;
	private WorkPatternEnum _railCarLoadPattern;

	private WorkQueue _rasPosWq;
	private boolean _is20NotAllowed;
	private boolean _isRasPlanned;
	private boolean _isChassisBin;
	private boolean _isHighCubesMatterInSort;
	private boolean _isPairedSlotWiPlanned;
	private boolean _isPairedSlotOccupied;
	private boolean _isWiPlanned;
	private boolean _isOccupied;
	/**
	 * Final and set only by a constructor; only the boolean constructor can make it true.
	 */
	private final boolean _isFailToDeck;

	private double _rasDeckingScore;
	private double _unitSlotXcoord;
	private double _carSlotXcoord;

	private RasPosition _prevAssignment;
	private Long _estMoveTime;
	private LocPosition _locPosition;
	private LocPosition _pairedLocPosition;
	private int _cachedFutureTrainStackTotalWeight;
	private int _preferedSequence;
	/**
	 * The main constructor sets it to -1, and this class has no setter for it.
	 */
	private int _putCheIndex;
	private int _railCarOrder;
	private int _stowPositionIndex;
	/**
	 * Number of 20-foot positions per platform, read from the railcar details. It sets the last
	 * column in the size rules, the slot pairing and the platform length checks.
	 */
	private long _max20sPerPlatform;
	private Long _ufvGkey;

	/**
	 * Used both to build slot names and to read the tier back from a slot's second character, so
	 * changing it affects both.
	 */
	private static final String TOP_POSITION = "T";
	private static final String BOTTOM_POSITION = "B";

	private static final String TBFR_FRONT_POSITION = "F";
	private static final String TBFR_REAR_POSITION = "R";

	/**
	 * Filled lazily by getRasDataAccessor and shared by every instance.
	 */
	private static IRailAutoStowDataAccessor _rasDataAccessor;
	private static final Logger LOGGER = Logger.getLogger(RasPosition.class);

}
