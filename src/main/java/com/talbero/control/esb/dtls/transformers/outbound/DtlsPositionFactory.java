package com.talbero.control.esb.dtls.transformers.outbound;

import com.google.common.base.Optional;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisCombination;
import com.talbero.control.beans.dtls.ChassisDefinition;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ChassisPosition;
import com.talbero.control.beans.dtls.ChassisRelativePositionEnum;
import com.talbero.control.beans.dtls.ChassisTypeEnum;
import com.talbero.control.beans.dtls.EquipmentID;
import com.talbero.control.beans.dtls.FixedLane;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.beans.dtls.QCPosition;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.TransferPointLane;
import com.talbero.control.beans.dtls.TruckPosition;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.outbound.BaseTlsPositionFactory;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.esb.dtls.transformers.DtlsPositionOnTruckUtil;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the DTLS position objects for outbound TLS messages: slot, quay crane, chassis, truck and
 * transfer-point positions. Most builders return null when the input can't be resolved, and log
 * why.
 */
class DtlsPositionFactory extends BaseTlsPositionFactory {

	/**
	 * Injectable methods to construct instances of this factory class
	 * @param inControlManager the control manager
	 * @param inControlFinder the control finder
	 * @return a new instance of this class (never null)
	 */
	@NotNull
	public static DtlsPositionFactory getInstance(@NotNull IControlManager inControlManager,

												  @NotNull IControlFinder inControlFinder) {
		return new DtlsPositionFactory(inControlManager, inControlFinder);
	}

	/**
	 * Private constructor
	 * @param inControlManager the control manager
	 * @param inControlFinder the control finder
	 */
	private DtlsPositionFactory(@NotNull IControlManager inControlManager,
								@NotNull IControlFinder inControlFinder) {
		super(inControlManager, inControlFinder);
	}

	/**
	 * Built a SlotPosition attribute for WorkInstruction target position.
	 *
	 * @param inPosition Target position
	 * @param inCompassDir Door direction
	 * @return SlotPosition optional contributed attribute.
	 */
	@Nullable
	public SlotPosition createSlotPosition(
			@Nullable LocPosition inPosition,
			@Nullable CompassDirectionEnum inCompassDir
	) throws BizViolation {
		if (inPosition == null) {
			return null;
		}
		AbstractBin wiPosBin = inPosition.getPosBin();
		if (wiPosBin == null) {
			DtlsTransformerUtils.logAtInfo(LOGGER, "can't create SlotPosition since position(%s) does not resolve to a bin", inPosition);
			return null;
		}
		// The ancestor at level 2 must be a yard block. Any other kind of bin ends with a null
		// result, not an exception.
		AbstractBin blockBin = wiPosBin.findAncestorBinAtLevel(2L);

		// If position is not on a block, no SlotPosition can be created
		if ((blockBin == null) || (!AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class))) {
			DtlsTransformerUtils.logAtInfo(LOGGER, "can't create SlotPosition since bin(%s) is not a yard stack", wiPosBin);
			return null;
		}

		AbstractYardBlock ayBlock = (AbstractYardBlock) Roastery.getHibernateApi().downcast(blockBin, AbstractYardBlock.class);
		YardStack wiToStack = YardStack.downcast(wiPosBin);
		String schemeString = ayBlock.getAyblkLabelSchemeHost();
		// Without a host label scheme on the block, slot strings can't be split into row and
		// column, so no position is built.
		PositionLabelScheme posFormatter = schemeString == null ? null : new PositionLabelScheme(schemeString);
		if (posFormatter == null) {
			DtlsTransformerUtils.logAtError(LOGGER, "Parking positions are not properly configured, schemeString: (%s)", schemeString);
			return null;
		}
		SlotPosition slotPosition = new SlotPosition();
		FixedStack stack = new FixedStack();

		String posSlot;
		// A truck position carries no usable slot string here, so the name of the stack bin is
		// parsed as the slot instead.
		if (inPosition.isTruckPosition()) {
			posSlot = wiToStack.getAbnName();
		} else {
			posSlot = inPosition.getPosSlot();
		}

		// On straddle and transfer-zone straddle blocks the scheme's column becomes the bay and
		// its row the lane. Other blocks use the reverse, so swapping these branches would swap
		// bay and lane in the message.
		if (YardBlockTypeEnum.STRADDLE.equals(ayBlock.getAyblkBlockType())
				|| YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(ayBlock.getAyblkBlockType())) {
			stack.setBayID(posFormatter.getColumnStringFromSlotString(posSlot));
			stack.setLaneID(posFormatter.getRowStringFromSlotString(posSlot));
		} else {
			stack.setBayID(posFormatter.getRowStringFromSlotString(posSlot));
			stack.setLaneID(posFormatter.getColumnStringFromSlotString(posSlot));
		}
		stack.setAreaID(wiToStack.getOwningBlock().getAbnName());

		// The tier is taken from the slot name first. Only when that yields nothing does it fall
		// back to the position's tier, where null and 0 both become tier 1.
		String tierName = LocPosition.getTierNameFromSlotName(posSlot);
		if (StringUtils.isEmpty(tierName)) {
			Long tier = inPosition.getPosTier();
			tier = tier != null && tier != 0L ? tier : 1L;
			tierName = blockBin.getTierName(tier);
		}

		slotPosition.setTier(tierName);
		slotPosition.setStack(stack);
		slotPosition.setDoorOrientation(DtlsCompassDirectionUtil.convertCompass2Cardinal(inCompassDir));

		return slotPosition;
	}

	/**
	 * Builds a SlotPosition for a quay crane target. It has the same preconditions as
	 * createSlotPosition, but the stack is a FixedLane with an area, a lane and a tier.
	 */
	@Nullable
	public SlotPosition createQcSlotPosition(
			@Nullable LocPosition inPosition,
			@Nullable CompassDirectionEnum inCompassDir
	) throws BizViolation {

		if (inPosition == null) {
			return null;
		}
		AbstractBin wiPosBin = inPosition.getPosBin();
		AbstractBin blockBin = wiPosBin != null ? wiPosBin.findAncestorBinAtLevel(Long.valueOf(2)) : null;

		// If position is not on a block, no SlotPosition can be created
		if ((blockBin == null) || (!AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class))) {
			DtlsTransformerUtils.logAtInfo(LOGGER, "can't create SlotPosition since bin(%s) is not a yard stack", wiPosBin);
			return null;
		}

		AbstractYardBlock ayBlock = (AbstractYardBlock) Roastery.getHibernateApi().downcast(blockBin, AbstractYardBlock.class);
		YardStack wiToStack = YardStack.downcast(wiPosBin);
		String schemeString = ayBlock.getAyblkLabelSchemeHost();
		PositionLabelScheme posFormatter = schemeString == null ? null : new PositionLabelScheme(schemeString);
		if (posFormatter == null) {
			LOGGER.error("Parking positions are not configured");
			return null;
		}

		SlotPosition slotPosition = new SlotPosition();
		// The QC slot position describes a lane only, with no bay.
		FixedLane stack = new FixedLane();

		String posSlot;
		if (inPosition.isTruckPosition()) {
			posSlot = wiToStack.getAbnName();
		} else {
			posSlot = inPosition.getPosSlot();
		}

		// The lane mapping matches createSlotPosition: the row on straddle blocks, the column on
		// all others.
		if (YardBlockTypeEnum.STRADDLE.equals(ayBlock.getAyblkBlockType()) ||
				YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(ayBlock.getAyblkBlockType())) {
			stack.setLaneID(posFormatter.getRowStringFromSlotString(posSlot));
		} else {
			stack.setLaneID(posFormatter.getColumnStringFromSlotString(posSlot));
		}
		stack.setAreaID(wiToStack.getOwningBlock().getAbnName());

		String tierName = LocPosition.getTierNameFromSlotName(posSlot);
		if (StringUtils.isEmpty(tierName)) {
			Long tier = inPosition.getPosTier();
			tier = tier != null && tier != 0L ? tier : 1L;
			tierName = blockBin.getTierName(tier);
		}

		slotPosition.setTier(tierName);
		slotPosition.setStack(stack);
		slotPosition.setDoorOrientation(DtlsCompassDirectionUtil.convertCompass2Cardinal(inCompassDir));
		return slotPosition;
	}

	/**
	 * Looks up the IN truck visit details, then constructs a ChassisPosition object from the
	 * chassis profile.
	 *
	 * @param inWi The (OTR) {@link WorkInstruction}. Should not be null.
	 * @param inTargetDoorInfo The calculated target door info (for OCR/CHECK), if available
	 * @return The requested {@link ChassisPosition} object, the empty truck case, or null
	 *			if none or invalid.
	 * @throws BizViolation
	 */
	@Nullable
	public PositionBase createChassisPosition(@NotNull WorkInstruction inWi,@Nullable final TlsTargetDoorInfo inTargetDoorInfo) throws BizViolation {
		TruckTransaction tran = TruckTransaction.loadByGkey(inWi.getWiTranGkeyOrNull());
		// A transaction that can't be loaded ends with a warning and a null result, not an
		// exception.
		if (tran == null) {
			LOGGER.warn("createChassisPosition() unable to find TruckTransaction for " + inWi.describeWi() + ", WiTranGkey = " + inWi.getWiTranGkey());
			return null;
		}

		ChassisPosition chassisPos = null;
		TruckVisitDetails tv = tran.getTranTruckVisit();
		// With no truck visit or no chassis profile, chassisPos stays null and the method returns
		// null.
		if (tv == null) {
			// Shouldn't happen, but let's be safe
			LOGGER.warn(String.format("Should be impossible but no TV found for %s", tran));
		} else {
			ChassisProfile otrChassisProfile = tv.getTvdtlsChassisProfile();
			if (otrChassisProfile != null) {
				ChassisCombination combi = new ChassisCombination();
				EquipmentID eqId = new EquipmentID();
				eqId.setValue(tv.getTruckLicenseNbr());
				combi.setEquipmentID(eqId);
				combi.setType(ChassisTypeEnum.ROAD_TRUCK);
				String chassisId = otrChassisProfile.getChproId();
				// Chassis 1 of the profile is reported as the front chassis and chassis 2 as the
				// back. Either one is skipped if its TEU length is null or out of range.
				addChassisDefinition(combi, chassisId, ChassisRelativePositionEnum.FRONT, otrChassisProfile.getChproChassis1Teu(), otrChassisProfile.getChproChassis1Crane());
				addChassisDefinition(combi, chassisId, ChassisRelativePositionEnum.BACK, otrChassisProfile.getChproChassis2Teu(), otrChassisProfile.getChproChassis2Crane());
				if (otrChassisProfile.getChproLengthOverall() != null) {
					// The overall length is rounded to the nearest whole number; when it is absent
					// the field stays unset.
					combi.setOverallLength(Math.round(otrChassisProfile.getChproLengthOverall()));
				}

				chassisPos = new ChassisPosition();
				chassisPos.setChassisCombination(combi);
				chassisPos.setTransferPoint(createTransferPointLane(tv));
				chassisPos.setPositionOnChassis(DtlsPositionOnTruckUtil.convertPot2Poc(tran.getPositionOnTruck()));
				chassisPos.setDoorOrientation(getDoorDirectionAtTruckGrid(tran,inTargetDoorInfo));
			}
		}
		return chassisPos;
	}

	/**
	 * Constructs a TruckPosition object from the {@link WorkInstruction}'s target position;
	 * <b>not</b> from the container's position. This is used in that case of 'empty-truck scenario',
	 * where no actual container exists.
	 *
	 * @param inWi The WorkInstruction. Should not be null.
	 * @return The requested {@link TruckPosition} object, or null if none.
	 * @throws BizViolation
	 */
	@Nullable
	public PositionBase createTruckPosition(@NotNull WorkInstruction inWi) throws BizViolation {
		LocPosition pos = inWi.getWiPosition();
		// Only truck positions are accepted; any other WI position ends with a warning and null.
		if (!pos.isTruckPosition()) {
			LOGGER.warn("createTruckPosition() is only usable for truck positions, not for " + inWi.describeWi());
			return null;
		}

		TruckPosition truckPos = new TruckPosition();
		truckPos.setEquipmentID(pos.getPosLocId());
		// The position on chassis is always "1" and the door direction unknown, because no
		// container exists to supply them.
		truckPos.setPositionOnChassis("1");
		truckPos.setDoorDirection(CardinalDirectionEnum.UNKNOWN);
		return truckPos;
	}

	/**
	 * Creates the TransferPointLane object if possible.
	 *
	 * @param inTv The truck visit; should not be null, but may be defensive
	 * @return the TransferPointLane, or null if it can't be established
	 * @throws BizViolation
	 */
	@Nullable
	protected TransferPointLane createTransferPointLane(@NotNull TruckVisitDetails inTv) throws BizViolation {
		ExchangeLane lane = inTv.getTruckExchangeLane();

		if (lane == null) {
			LOGGER.error(String.format("No Exchange lane found for %s while TV arrived on position %s; " +
											   "TransferPointLane not created!", inTv, inTv.getTvdtlsPosition().getPosSlot()));
			return null;
		}

        AbstractBin ysBin = lane.getYardStack();
        // The lane id is the row name of the section that owns the exchange lane's stack, not the
        // name of the stack itself.
        YardSection ysn = YardSection.downcast(ysBin.getAbnParentBin());

		TransferPointLane tpLane = new TransferPointLane();
		tpLane.setAreaID(lane.getXchlnXcharea().getXchareaId());
		tpLane.setLaneID(ysn.getRowName(BinNameTypeEnum.STANDARD));

		return tpLane;
	}

	/**
	 * Constructs the QCPosition object
	 * @param inWi the active WorkInstruction
	 * @param inWorkQueue the WorkQueue associated with the QuayCrane transaction is being contributed
	 * @return the QCPosition object
	 * @throws BizViolation
	 */
	@Nullable
	public QCPosition createQcPosition(
			@NotNull WorkInstruction inWi,@NotNull WorkQueue inWorkQueue) throws BizViolation {

		QCPosition position = new QCPosition();
		position.setQCID(getQcId(inWorkQueue));

		CarrierVisit cv = inWorkQueue.getOwnerFromLocation();
		// A missing carrier visit throws instead of returning null. The vessel visit id itself is
		// still read from the work queue's location id.
		if (cv == null) {
			// Erroring out here - no CarrierVisit for the WQ
			throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
									  String.format("could not create TLS request due to missing CarrierVisit in WQ %s", inWorkQueue));
		}
		position.setVesselVisitID(inWorkQueue.getWqPosLocId());
		position.setBayID(determineVesselBayID(inWi,inWorkQueue));
		position.setWorkQueueID(inWorkQueue.getWqName());
		position.setDoorOrientation(getPlannedDoorDirectionOnVessel(inWi));
		WorkInstruction wiTwinComp = inWi.getTwinCompanion();
		// The twin relative position is only set when the WI has a twin companion; single moves
		// leave it unset.
		if (wiTwinComp != null) {
			position.setTwinRelativePosition(getTwinTargetVsCompanionCardinal(QCPOSITION_TWIN_RELATIVE_POSITION, inWi, wiTwinComp));
		}
		return position;
	}

	/**
	 * Determines the twin relationship between the specified target and companion WIs.
	 * @param inFieldDescription the field being contributed - for logging
	 * @param inWiTarget the candidate target WI
	 * @param inWiComp the input companion WI
	 * @return the twin relationship between the specified target and companion WIs
	 */
	public CardinalDirectionEnum getTwinTargetVsCompanionCardinal(
			@NotNull String inFieldDescription,
			@NotNull WorkInstruction inWiTarget,
			@NotNull WorkInstruction inWiComp) {
		return DtlsCompassDirectionUtil.convertCompass2Cardinal(getTwinTargetVsCompanionDirection(inFieldDescription, inWiTarget, inWiComp));
	}

	/**
	 * Adds one chassis to the combination, or nothing when its length is null or not 1 to 3 TEU.
	 */
	private void addChassisDefinition(@NotNull ChassisCombination inChassisCombi,
	                                  @NotNull String inProfileId,
	                                  @NotNull ChassisRelativePositionEnum inRelPos,
	                                  @Nullable Integer inLengthTEU,
	                                  @Nullable Boolean inHasCrane) {
		// A null TEU length means there is no chassis at this relative position, so nothing is
		// added.
		if (inLengthTEU == null) {
			return;
		}
		ChassisDefinition chassis = new ChassisDefinition();
		// The id is the profile id, a dot, then the relative position's value, so the front and
		// back chassis of one profile get distinct ids.
		chassis.setChassisID(inProfileId + '.' + inRelPos.value());
		chassis.setRelativePosition(inRelPos);

		// The TEU count maps to the chassis length: 1 is 20 ft, 2 is 40 ft and 3 is 60 ft. Any
		// other count returns before the add, so that chassis is left out of the combination.
		switch (inLengthTEU) {
			case 1:
				chassis.setLength(ChassisLengthEnum.FEET_20);
				break;
			case 2:
				chassis.setLength(ChassisLengthEnum.FEET_40);
				break;
			case 3:
				chassis.setLength(ChassisLengthEnum.FEET_60);
				break;
			default:
				return;
		}

		// A null crane flag counts as having no side loaders.
		chassis.setSideLoaders(Optional.fromNullable(inHasCrane).or(false));
		inChassisCombi.getChassisDefinition().add(chassis);
	}

	/**
	 * Converts the WorkInstruction input container's intended (or planned or specified) door direction to a TLS compatible value.
	 *
	 * @param inWi the WorkInstruction object ("the vehicle driver's call for work")
	 * @return the applicable TLS door orientation value
	 */
	private CardinalDirectionEnum getPlannedDoorDirectionOnVessel(
			@NotNull WorkInstruction inWi) {

		CompassDirectionEnum compassDir = getControlManager().getPlannedDoorDirectionOnVessel(inWi);
		return DtlsCompassDirectionUtil.convertCompass2Cardinal(compassDir);
	}

	/**
	 * Converts the truck transaction's container door direction at the truck grid to a TLS compatible value.
	 *
	 * @param inTran the truck transaction
	 * @param inTargetDoorInfo the calculated target door info, if available
	 * @return the applicable TLS door orientation value
	 */
	private CardinalDirectionEnum getDoorDirectionAtTruckGrid(@NotNull TruckTransaction inTran,@Nullable final TlsTargetDoorInfo inTargetDoorInfo) {
		// if the targetDoorInfo is sent along, then use that information
		CompassDirectionEnum compassDir = BaseTlsCompassDirectionUtil.getCompassDirection(inTran.getTranCtrDoorDirection(),inTran.getTranTruckVisit().getTvdtlsPosition());
		// The caller's door info is read and also written. With no pick direction set, it is
		// filled in with the direction taken from the transaction, so later users of the same
		// object see it. With a known pick direction, that direction replaces the transaction's
		// one. When it is set but marked unknown, the transaction's direction is kept.
		if(null != inTargetDoorInfo)
		{
			if(null == inTargetDoorInfo.getPickCompassDir())
			{
				inTargetDoorInfo.setPickCompass(compassDir);
			}
			else if(false == inTargetDoorInfo.isPickCompassUnknown())
			{
				compassDir = inTargetDoorInfo.getPickCompassDir();
			}
		}

		return DtlsCompassDirectionUtil.convertCompass2Cardinal(compassDir);
	}

	//--------------------------------------------------- private members

	private static final Logger LOGGER = Logger.getLogger(DtlsPositionFactory.class);

	/**
	 * Used for logging
	 */
	private static final String QCPOSITION_TWIN_RELATIVE_POSITION = "QCPosition.twinRelativePosition";

}
