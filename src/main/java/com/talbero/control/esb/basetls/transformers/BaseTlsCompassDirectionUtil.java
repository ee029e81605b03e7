package com.talbero.control.esb.basetls.transformers;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for deriving compass and door directions.
 */
@SuppressWarnings("unchecked")
public class BaseTlsCompassDirectionUtil {

	/**
	 * Finds the compass direction found in inbound ASC WI in the chain
	 * the given AGV WI belongs to.
	 * @param inAgvWi AGV WI belonging to the given WI chain.
	 * @return Inbound ASC compass direction.
	 */
	@NotNull
	public static CompassDirectionEnum findInboundAscPlannedCompass(@NotNull WorkInstruction inAgvWi){
		WorkInstruction inboundAscWi = findInboundAscWi(inAgvWi);
		logWiMoveChain("findInboundAscPlannedCompass", inAgvWi);
		// A missing WI or target position yields UNKNOWN, never null, which keeps the @NotNull
		// contract.
		if (null == inboundAscWi) {
			return getUnknownCompassDirection("inbound ASC WI not found");
		} else {
			LocPosition inboundAscWiToPosition = inboundAscWi.getWiToPosition();

			if (null == inboundAscWiToPosition) {
				return getUnknownCompassDirection("inboundAscWiToPosition is null");
			}

			DoorDirectionEnum ascWiDoorDirection = inboundAscWi.getWiDoorDirection();
			return getCompassDirection(ascWiDoorDirection, inboundAscWiToPosition);
		}
	}

	/**
	 * Returns the compass direction based on the 'designation' of the inLocPos and the inDoorDir.
	 * Cardinal or Relative (Fwd or Aft).
	 *
	 * @param inDoorDir cardinal (North | South | West | East), relative (Fwd | Aft) or Unknown door direction.
	 * @param inLocPos target LocPosition of the CHE to which we want to go.
	 * @return UNKNOWN if direction can't be calculated, Cardinal CompassDirectionEnum otherwise.
	 */
	public static CompassDirectionEnum getCompassDirection(@NotNull DoorDirectionEnum inDoorDir, @Nullable LocPosition inLocPos){
		// A cardinal door needs no position. Only relative or undetermined doors depend on where
		// the target is.
		CompassDirectionEnum stackCompass = convertCardinalDoorToCompassDirection(inDoorDir);
		if (stackCompass != null){
			return stackCompass;
		}
		if (inLocPos == null) {
			LOGGER.error("getCompassDirection().inLocPos == null, cannot calculate CompassDirectionEnum from relative DoorDirection");
			return CompassDirectionEnum.UNKNOWN;
		}
		return getCompassDirection(inDoorDir, inLocPos.getPosBin());
	}

	/**
	 *
	 * @param inDoorDir See getCompassDirection(@NotNull DoorDirectionEnum inDoorDir, @Nullable LocPosition inLocPos)
	 * @param inPosBin bin of the target position.
	 * @return Cardinal CompassDirectionEnum.
	 */
	public static CompassDirectionEnum getCompassDirection(@NotNull DoorDirectionEnum inDoorDir, @Nullable AbstractBin inPosBin){
		CompassDirectionEnum stackCompass = convertCardinalDoorToCompassDirection(inDoorDir);
		if (stackCompass != null){
			return stackCompass;
		}
		if (inPosBin == null) {
			LOGGER.error("getCompassDirection().inPosBin == null, cannot calculate CompassDirectionEnum");
			return CompassDirectionEnum.UNKNOWN;
		}
		// The base direction comes from the StackBlock at bin level 2 above the target bin. It is
		// UNKNOWN when no such block exists.
		stackCompass = getDefaultCompassDirectionForBin(inPosBin);

    IArgoYardUtils argoYardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
    SectionDoorDirectionEnum sectionDoor = argoYardUtils.getYardSectionDirection(inPosBin.getAbnParentBin());

    //taking into account door directions
		if(DoorDirectionEnum.AFT.equals(inDoorDir)){
			// AFT always reverses the block direction: a NORTH block gives SOUTH.
			return CompassDirectionUtils.getOppositeDirection(stackCompass);
		} else if(DoorDirectionEnum.UNKNOWN.equals(inDoorDir) && SectionDoorDirectionEnum.OPPOSITE.equals(sectionDoor)){
			// An UNKNOWN door reverses only when the section door is OPPOSITE.
			return CompassDirectionUtils.getOppositeDirection(stackCompass);
		} else {
			// FWD, and UNKNOWN in a non-OPPOSITE section, keep the block direction.
			return stackCompass;
		}
	}

	/**
	 * This conversions assumes that inDoorDir is CardinalXY: North | South | East | West |
	 * -otherwise, returns null.
	 * @param inDoorDir our Cardinal direction.
	 * @return null if not a Cardinal direction, so either a relative direction, or undefined,
	 * or something very very unexpected.
	 */
	@Nullable
	protected static CompassDirectionEnum convertCardinalDoorToCompassDirection(@NotNull DoorDirectionEnum inDoorDir){
		// Only the four cardinal values map. Every other value returns null, which callers take as
		// the signal to resolve against a position.
		if(DoorDirectionEnum.NORTH.equals(inDoorDir)){
			return CompassDirectionEnum.NORTH;
		} else if(DoorDirectionEnum.SOUTH.equals(inDoorDir)){
			return CompassDirectionEnum.SOUTH;
		} else if(DoorDirectionEnum.WEST.equals(inDoorDir)){
			return CompassDirectionEnum.WEST;
		} else if(DoorDirectionEnum.EAST.equals(inDoorDir)){
			return CompassDirectionEnum.EAST;
		} else {
			return null;
		}
	}

	public static CompassDirectionEnum getDefaultCompassDirectionForLocPosition(@Nullable LocPosition inLocPos){
		if(inLocPos == null){
			return getUnknownCompassDirection("no inLocPos given");
		}

		// This is null when the position has no bin, the bin is above level 2, or the level-2
		// ancestor is not a StackBlock.
		StackBlock stackBlock = getAncestorEntityForAbstractBin(inLocPos.getPosBin(), 2L, StackBlock.class);
		if (null == stackBlock) {
			LOGGER.error("stackBlock is null when determining the compass direction");
			return CompassDirectionEnum.UNKNOWN;
		}

		return stackBlock.getStkblkDirection();
	}

	public static CompassDirectionEnum getDefaultCompassDirectionForBin(@Nullable AbstractBin inPosBin){
		if(inPosBin == null){
			return getUnknownCompassDirection("no inPosBin given");
		}
		StackBlock stackBlock = getAncestorEntityForAbstractBin(inPosBin, 2L, StackBlock.class);
		if (null == stackBlock) {
			LOGGER.error(String.format("stackBlock is null when determining the compass direction for posBin %s", inPosBin));
			return CompassDirectionEnum.UNKNOWN;
		}

		return stackBlock.getStkblkDirection();
	}

	/**
	 * Null and any non-cardinal compass value map to DoorDirectionEnum.UNKNOWN.
	 */
	public static DoorDirectionEnum convertCompass2DoorDirection(@Nullable CompassDirectionEnum inCompass){
		if(inCompass == null){
			return DoorDirectionEnum.UNKNOWN;
		}
		if(CompassDirectionEnum.NORTH.equals(inCompass)){
			return DoorDirectionEnum.NORTH;
		} else if(CompassDirectionEnum.SOUTH.equals(inCompass)){
			return DoorDirectionEnum.SOUTH;
		} else if(CompassDirectionEnum.EAST.equals(inCompass)){
			return DoorDirectionEnum.EAST;
		} else if(CompassDirectionEnum.WEST.equals(inCompass)){
			return DoorDirectionEnum.WEST;
		} else {
			return DoorDirectionEnum.UNKNOWN;
		}
	}

	public static boolean cheMayFlipDoorDirections(@NotNull WorkInstruction inWi){
		return ControlUtils.isItvSuitablePlan(inWi);
	}

	public static DoorDirectionEnum getCurrentDoorDirection(@NotNull UnitFacilityVisit inUfv){
		DoorDirectionEnum doorDir = inUfv.getUfvDoorDirection();
		BaseTlsTransformerUtils.logAtTrace(LOGGER, "getCurrentDoorDirection@inUfv.getUfvDoorDirection() = %s", doorDir);
		// Only a door direction that is neither cardinal nor FWD/AFT falls back to the last WI's
		// move chain.
		if(isUndeterminedDoorDirection(inUfv.getUfvDoorDirection())){
			BaseTlsCompassDirectionUtil.logWiMoveChain("getCurrentDoorDirection@noUfv.DoorDir", inUfv.getLastWorkInstruction());
			if(inUfv.getLastWorkInstruction() != null){
				for (Object obj : inUfv.getLastWorkInstruction().getWiMoveChain()) {
					if (!(obj instanceof WorkInstruction)) {
						continue;
					}
					WorkInstruction wi = (WorkInstruction) obj;
					// Every WI ending at the UFV's last known position overwrites doorDir, so the
					// last match in chain order wins. The block direction at that WI's
					// from-position is used. With no match, the undetermined value is returned
					// unchanged.
					if(wi.getWiToPosition() != null && wi.getWiToPosition().isSamePosition(inUfv.getUfvLastKnownPosition())){
						doorDir = BaseTlsCompassDirectionUtil.convertCompass2DoorDirection(BaseTlsCompassDirectionUtil.getDefaultCompassDirectionForLocPosition(wi.getWiFromPosition()));
					}
				}
			}
			return doorDir;
		} else {
			return doorDir;
		}
	}
	/**
	 * Traces the given WI and every WI of its move chain; a null WI is traced as such.
	 * @param inPfx prefix identifying the caller in the log.
	 * @param inWi WI whose move chain is logged.
	 */
	public static void logWiMoveChain(String inPfx, WorkInstruction inWi){
		if (inWi != null) {
			BaseTlsTransformerUtils.logAtTrace(LOGGER, "logWi(%s)->wi=(%s), door=(%s)", inPfx, inWi.describeWiInclDispatchStateInfo(), inWi.getWiDoorDirection());
			for (Object obj : inWi.getWiMoveChain()) {
				if (!(obj instanceof WorkInstruction)) {
					continue;
				}
				WorkInstruction wi = (WorkInstruction) obj;
				BaseTlsTransformerUtils.logAtTrace(LOGGER, "  logWi(%s-WiMoveChain)->wi=(%s), door=(%s)", inPfx, wi.describeWiInclDispatchStateInfo(), wi.getWiDoorDirection());
			}
			inWi.getWiMoveChain();
		} else {
			BaseTlsTransformerUtils.logAtTrace(LOGGER, "logWi(%s)->wi=(null)", inPfx);
		}
	}

	public static boolean isRelativeDoorDirection(@Nullable DoorDirectionEnum inDoorDir){
		return inDoorDir != null && (
				   DoorDirectionEnum.FWD.equals(inDoorDir)
				|| DoorDirectionEnum.AFT.equals(inDoorDir));
	}

	/**
	 * Anything that is neither cardinal nor FWD/AFT counts as undetermined.
	 */
	public static boolean isUndeterminedDoorDirection(@Nullable DoorDirectionEnum inDoorDir){
		return !InventoryControlUtils.isCardinalDoorDirection(inDoorDir) && !isRelativeDoorDirection(inDoorDir);
	}

	/**
	 * Finds inbound ASC wi from the wi chain.
	 * <p/>
	 * Walks the chain until a WI goes to a rail position, a rail transfer point or an ASC stack block;
	 * stops with null when a WI has no target position or no stack block.
	 *
	 * @param wiChainHead first WI of the chain.
	 *
	 * @return Inbound ASC WI from the chain.
	 */
	@Nullable
	private static WorkInstruction findInboundAscWi(@Nullable WorkInstruction wiChainHead) {
		WorkInstruction currentWi = wiChainHead;
		while (null != currentWi) {
			LocPosition wiToPosition = currentWi.getWiToPosition();
			if (null == wiToPosition) {
				return null;
			}

			// Rail targets are checked first, so they end the search even without a stack block.
			if (wiToPosition.isRailPosition() || wiToPosition.isRailTransferPoint()) {
				return currentWi;
			}

			StackBlock stackBlock = getAncestorEntityForAbstractBin(wiToPosition.getPosBin(), 2L, StackBlock.class);
			// A target without a level-2 StackBlock stops the walk, and later WIs are not
			// inspected.
			if (null == stackBlock) {
				return null;
			}

			if (YardBlockTypeEnum.ASC.equals(stackBlock.getAyblkBlockType())) {
				return currentWi;
			}

			// Non-ASC blocks are passed over by following the next WI.
			currentWi = currentWi.getNextWorkInstruction();
		}

		return null;
	}


	@Nullable
	public static <T> T getAncestorEntityForAbstractBin(@Nullable AbstractBin inAbstractBin, long inBinLevel, @NotNull Class<T> inEntityClass) {
		if (null == inAbstractBin) {
			return null;
		}

		long binLevel = inAbstractBin.getBinLevel();
		// A requested level greater than the bin's own level cannot be an ancestor.
		if (inBinLevel > binLevel) {
			return null;
		}

		AbstractBin ancestorAbstractBin;
		if (inBinLevel == binLevel) {
			ancestorAbstractBin = inAbstractBin;
		} else {
			ancestorAbstractBin = inAbstractBin.findAncestorBinAtLevel(inBinLevel);
			if (null == ancestorAbstractBin) {
				return null;
			}
		}

		// A wrong entity class is logged at error and yields null rather than a
		// ClassCastException.
		if (!AbstractBin.isBinInstanceOf(ancestorAbstractBin, inEntityClass)) {
			BaseTlsTransformerUtils.logAtError(LOGGER, "expected class is [%s], but found [%s]", inEntityClass.getName(), ancestorAbstractBin.getClass().getName());
			return null;
		}

		// The downcast goes through the Hibernate API because the loaded bin may be a proxy that a
		// plain Java cast would reject.
		return (T) Roastery.getHibernateApi().downcast(ancestorAbstractBin, inEntityClass);
	}

	@NotNull
	static CompassDirectionEnum getUnknownCompassDirection(@NotNull String inComplaint) {
		BaseTlsTransformerUtils.logAtDebug(LOGGER, "returning unknown compass direction (%s)", inComplaint);
		return CompassDirectionEnum.UNKNOWN;
	}

	protected BaseTlsCompassDirectionUtil() {
	}

	protected static final Logger LOGGER = Logger.getLogger(BaseTlsCompassDirectionUtil.class);

}
