package com.talbero.control.esb.tls.transformers.outbound;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ChassisLengthEnum;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.ChassisRelativePositionEnum;
import com.talbero.control.beans.tls.ChassisTypeEnum;
import com.talbero.control.beans.tls.DriveTimeDynamicStackPosition;
import com.talbero.control.beans.tls.DriveTimeFixedStackPosition;
import com.talbero.control.beans.tls.DriveTimePositionBase;
import com.talbero.control.beans.tls.DriveTimeSTSPosition;
import com.talbero.control.beans.tls.FixedLane;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.PositionBase;
import com.talbero.control.beans.tls.QCPosition;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.outbound.BaseTlsPositionFactory;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.control.esb.tls.transformers.TlsPositionOnTruckUtil;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds TLS position beans from Argo positions, work instructions and truck data. getInstance
 * returns a new factory on every call.
 */
class TlsPositionFactory extends BaseTlsPositionFactory {

  @NotNull
  public static TlsPositionFactory getInstance(@NotNull IControlManager inControlManager, @NotNull IControlFinder inControlFinder) {
    return new TlsPositionFactory(inControlManager, inControlFinder);
  }

  private TlsPositionFactory(@NotNull IControlManager inControlManager, @NotNull IControlFinder inControlFinder) {

    super(inControlManager, inControlFinder);
  }

  /**
   * Creates TLS position for Slot (with only block.row.bay position)
   * @param inPosition Argo position to create TLS position from
   * @param inCompassDir Compass direction
   * @return Created TLS position
   * @throws BizViolation Thrown relevant for scheme translation errors
   */
  @Nullable
  public SlotPosition createSlotPosition(@Nullable LocPosition inPosition, @Nullable CompassDirectionEnum inCompassDir) throws BizViolation {

    if (inPosition == null) {
      return null;
    }
    AbstractBin wiPosBin = inPosition.getPosBin();
    // With assertions disabled, a null bin fails with NullPointerException on the next line.
    // Unlike createQcSlotPosition, there is no null check here.
    assert wiPosBin != null;
    // The yard block is taken as the level-2 ancestor of the position bin. If that ancestor is
    // missing or is not a yard block, no slot position is produced.
    AbstractBin blockBin = wiPosBin.findAncestorBinAtLevel(2L);
    if ((blockBin == null)
        || !(AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class))) {

      // not an Argo yard block
      TlsTransformerUtils.logAtInfo(LOGGER, "can't create SlotPosition since bin(%s) is not a yard stack", wiPosBin);
      return null;
    }

    AbstractYardBlock ayBlock = (AbstractYardBlock)Roastery.getHibernateApi().downcast(blockBin, AbstractYardBlock.class);
    YardStack wiToStack = YardStack.downcast(wiPosBin);

    // Get position label schemes
    String schemeString = ayBlock.getAyblkLabelSchemeHost();
    // posFormatter is null only when the block has no host label scheme. In that case nothing is
    // created.
    PositionLabelScheme posFormatter = (schemeString == null) ? null : new PositionLabelScheme(schemeString);
    if (posFormatter == null) {
      TlsTransformerUtils.logAtError(LOGGER, "Parking positions are not properly configured, schemeString: (%s)", schemeString);
      return null;
    }

    SlotPosition slotPosition = new SlotPosition();
    FixedStack stack = new FixedStack();

    String posSlot;
    // For truck positions the slot name is the stack bin's own name, not the position's slot.
    if (inPosition.isTruckPosition()) {
      posSlot = wiToStack.getAbnName();
    } else {
      posSlot = inPosition.getPosSlot();
    }
    if ((YardBlockTypeEnum.STRADDLE.equals(ayBlock.getAyblkBlockType()) || (YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(ayBlock.getAyblkBlockType())))) {
      // for straddle blocks, bay values are stored in column portion of the slot name
      stack.setBayID(posFormatter.getColumnStringFromSlotString(posSlot));
      stack.setLaneID(posFormatter.getRowStringFromSlotString(posSlot));
    } else {
      // by standard, row is the external row name (bay) and bay is the external column name (lane)
      stack.setBayID(posFormatter.getRowStringFromSlotString(posSlot));
      stack.setLaneID(posFormatter.getColumnStringFromSlotString(posSlot));
    }

    stack.setAreaID(wiToStack.getOwningBlock().getAbnName());

    String tierName = LocPosition.getTierNameFromSlotName(posSlot);
    if (StringUtils.isEmpty(tierName)) {
      Long tier = inPosition.getPosTier();
      // A missing tier or tier 0 is treated as tier 1, so tier 0 yields the block's name for tier
      // 1.
      tier = (tier == null || tier == 0) ? 1 : tier;
      tierName = blockBin.getTierName(tier);
    }

    slotPosition.setTier(tierName);
    slotPosition.setStack(stack);
    slotPosition.setDoorOrientation(TlsCompassDirectionUtil.convertCompass2Orientation(inCompassDir));

    return slotPosition;
  }

  /**
   * Creates TLS position for Qc Slot (with only block.lane position)
   * @param inPosition Argo position to create TLS position from
   * @param inCompassDir Compass direction
   * @return Created TLS position
   * @throws BizViolation Thrown relevant for scheme translation errors
   */
  @Nullable
  public SlotPosition createQcSlotPosition(@Nullable LocPosition inPosition, @Nullable CompassDirectionEnum inCompassDir) throws BizViolation {

    if (inPosition == null) {
      return null;
    }

    AbstractBin wiPosBin = inPosition.getPosBin();
    AbstractBin blockBin = (wiPosBin != null) ? wiPosBin.findAncestorBinAtLevel(2l) : null;
    if ((blockBin == null)
        || !(AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class))) {

      // not an Argo yard block
      TlsTransformerUtils.logAtInfo(LOGGER, "can't create SlotPosition since bin(%s) is not a yard stack", wiPosBin);
      return null;
    }

    AbstractYardBlock ayBlock = (AbstractYardBlock)Roastery.getHibernateApi().downcast(blockBin, AbstractYardBlock.class);
    YardStack wiToStack = YardStack.downcast(wiPosBin);

    // Get position label schemes
    String schemeString = ayBlock.getAyblkLabelSchemeHost();
    PositionLabelScheme posFormatter = (schemeString == null) ? null : new PositionLabelScheme(schemeString);
    if (posFormatter == null) {
      LOGGER.error("Parking positions are not configured");
      return null;
    }

    SlotPosition slotPosition = new SlotPosition();
    // A QC slot carries only area and lane, with no bay.
    FixedLane stack = new FixedLane();

    String posSlot;
    if (inPosition.isTruckPosition()) {
      posSlot = wiToStack.getAbnName();
    } else {
      posSlot = inPosition.getPosSlot();
    }
    if ((YardBlockTypeEnum.STRADDLE.equals(ayBlock.getAyblkBlockType()) || (YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(ayBlock.getAyblkBlockType())))) {
      // for straddle blocks, bay values are stored in column portion of the slot name
      stack.setLaneID(posFormatter.getRowStringFromSlotString(posSlot));
    } else {
      // The non-straddle lane is the column part of the slot, matching createSlotPosition.
      stack.setLaneID(posFormatter.getColumnStringFromSlotString(posSlot));
    }

    stack.setAreaID(wiToStack.getOwningBlock().getAbnName());

    String tierName = LocPosition.getTierNameFromSlotName(posSlot);
    if (StringUtils.isEmpty(tierName)) {
      Long tier = inPosition.getPosTier();
      // if inPos is a TZ position with unspecified tier, use tier 1
      tier = (tier == null || tier == 0) ? 1 : tier;
      tierName = blockBin.getTierName(tier);
    }

    slotPosition.setTier(tierName);
    slotPosition.setStack(stack);
    slotPosition.setDoorOrientation(TlsCompassDirectionUtil.convertCompass2Orientation(inCompassDir));

    return slotPosition;
  }

  /**
   * Creates drive time position from given work instruction position and WI phase
   * @param inWi Work instruction to create drive time position for
   * @param inJobType Work instruction phase
   * @return Created position (null if unknown or error)
   */
  @Nullable
  public DriveTimePositionBase createDriveTimePosition(@NotNull WorkInstruction inWi, @NotNull JobTypeEnum inJobType) {
    try {
      LocPosition locPos;
      // Only PICK and GROUND have a position. Every other job type yields null.
      switch (inJobType) {
        case PICK:
          locPos = inWi.getWiFromPosition();
          break;
        case GROUND:
          locPos = inWi.getWiToPosition();
          break;
        default:
          // currently, job plans only for pick and ground
          locPos = null;
          break;
      }
      if (locPos == null) {
        return null;
      } else if (locPos.isYardPosition() && !locPos.isWatersideTransferPoint()) {

        List<StackBlock> tzBlocks = getControlManager().findPreferredTzBlocksForWi(inWi);
        // With no preferred transfer zone block, execution falls through to the checks below. A
        // plain yard position then ends in the fixed stack branch with area, lane and bay from its
        // own slot.
        if (tzBlocks == null || tzBlocks.isEmpty()) {
          // no preferred transfer zone block for this work instruction
        } else {
          StackBlock tzBlock = tzBlocks.get(0);
          // bay must be defined when transferring to land side
          YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, tzBlock.getMinRow());
          Preconditions.checkNotNull(section, "Finding section failed for locPos(%s), tzBlock(%s)", locPos, tzBlock);

          DriveTimeFixedStackPosition dtPos = new DriveTimeFixedStackPosition();

          FixedStack fixedStack = new FixedStack();
          dtPos.setAreaID(tzBlock.getBlockName());
          dtPos.setLaneID(section.getAsnRowNameStandard());
          return dtPos;
        }
      }
      // The QC transfer zone and apron check comes before the vessel and yard checks. A position
      // that is both a yard position and a QC transfer zone position is handled here.
      if (locPos.isQcTransferZonePosition() || locPos.isApron()) {

        WorkQueue wq = inWi.getWiWorkQueue();
        // A null result means the point of work has no QC transfer zone block. The position then
        // falls back to the STS crane id, and to null if the crane is unknown as well.
        QCPosition qcPos = createQcPosition(inWi, wq);

        if (qcPos == null) {
          // no qc transfer zone area for this work queue
          String qcId = getQcId(wq);
          if (qcId == null) {
            // crane not known
            return null;
          }

          // STS crane exists
          DriveTimeSTSPosition dtPos = new DriveTimeSTSPosition();
          dtPos.setSTSID(qcId);
          return dtPos;

        } else {
          SlotPosition slotPos = createSlotPosition(locPos, null);
          if (slotPos == null) {
            return null;
          }
          // This cast holds because createSlotPosition always sets a FixedStack.
          FixedStack slotStack = (FixedStack)slotPos.getStack();

          DriveTimeDynamicStackPosition dtPos = new DriveTimeDynamicStackPosition();
          // The area and offset come from the crane's transfer zone; only the lane comes from the
          // work instruction slot.
          dtPos.setAreaID(qcPos.getAreaID());
          dtPos.setLaneID(slotStack.getLaneID());
          dtPos.setOffset(qcPos.getOffset());
          return dtPos;
        }
      } else if (locPos.isVesselPosition() || locPos.isQcPlatformPosition()) {


        WorkQueue wq = inWi.getWiWorkQueue();
        String qcId = getQcId(wq);
        if (qcId == null) {
          // crane not known
          return null;
        }

        DriveTimeSTSPosition dtPos = new DriveTimeSTSPosition();
        dtPos.setSTSID(qcId);
        return dtPos;
      } else if (locPos.isYardPosition()) {

        DriveTimeFixedStackPosition dtPos = new DriveTimeFixedStackPosition();

        SlotPosition slotPos = createSlotPosition(locPos, null);
        if (slotPos == null) {
          return null;
        }
        FixedStack stack = (FixedStack)slotPos.getStack();

        dtPos.setAreaID(stack.getAreaID());
        dtPos.setLaneID(stack.getLaneID());
        dtPos.setBayID(stack.getBayID());
        return dtPos;
      } else {
        return null;
      }
    } catch (BizViolation inBizViolation) {
      LogUtils.forceLogAtInfo(LOGGER, "Creating DriveTimePositon failed, reason: " + inBizViolation);
      return null;
    }
  }

  /**
   * Creates TLS position based on the given given LocPosition and UFV
   * @param inUfv Unit facility visit
   * @param inPos Unit work instruction position
   * @param inTran Truck transaction
   * @param inYardPos Yard position
   * @param inTargetDoorInfo Target door direction
   * @param inAdapterId Adapter #
   * @return Created TLS position (null if position is null or position area can't be calculated)
   */
  @Nullable
  public PositionBase createChassisPosition(@NotNull UnitFacilityVisit inUfv, @NotNull LocPosition inPos, @Nullable TruckTransaction
      inTran, @Nullable LocPosition inYardPos, @Nullable TlsTargetDoorInfo inTargetDoorInfo, @NotNull String inAdapterId)
      throws BizViolation {

    // When no transaction is passed, the latest active truck transaction for the primary equipment
    // id is used. That transaction may also be null.
    String primaryEqId = inUfv.getPrimaryEqId();
    TruckTransaction tran;
    if (inTran != null) {
      tran = inTran;
    } else {
      tran = TruckTransaction.findLatestTruckTransactionByCtrNbr(primaryEqId, TruckVisitDetails.ACTIVE_STATUSES, TruckTransaction.ACTIVE_STATUSES);
    }

    ChassisPosition chassisPos = null;

    // When a transaction exists, the chassis comes only from its truck visit's chassis profile.
    // With no truck visit or no profile, chassisPos stays null and the result is the plain slot
    // position at the end. The yard chassis and placeholder branch below runs only when there is
    // no transaction at all.
    if (tran != null) {
      TruckVisitDetails tv = tran.getTranTruckVisit();
      if (tv != null) {
        ChassisProfile otrChassisProfile = tv.getTvdtlsChassisProfile();
        if (otrChassisProfile != null) {
          chassisPos = new ChassisPosition();
          // addChassis skips a null TEU or one outside 1..3. The profile may therefore add zero,
          // one or two chassis.
          addChassis(chassisPos, ChassisRelativePositionEnum.FRONT, ChassisTypeEnum.ROAD_TRUCK,
                     otrChassisProfile.getChproChassis1Teu(), otrChassisProfile.getChproChassis1Crane());
          addChassis(chassisPos, ChassisRelativePositionEnum.BACK, ChassisTypeEnum.ROAD_TRUCK,
                     otrChassisProfile.getChproChassis2Teu(), otrChassisProfile.getChproChassis2Crane());

          // If OTR door direction is not set use default direction provided
          CompassDirectionEnum compassDir =
              BaseTlsCompassDirectionUtil.getCompassDirection(tran.getTranCtrDoorDirection(), inPos);


          // If a targetDoorInfo is available then on the first pick compass direction or subsequent drop compass direction
          if (inTargetDoorInfo != null) {
            //If no compass direction exists then populate with current door direction
            if (inTargetDoorInfo.getPickCompassDir() == null) {
              // This call changes the caller's target door info. The first call records its own
              // direction as the pick direction. Later calls replace their direction with that
              // recorded one unless it is marked unknown.
              inTargetDoorInfo.setPickCompass(compassDir);
            } else if (!inTargetDoorInfo.isPickCompassUnknown()) {
              //Else if the picked compass is locSensitive then override current direction with pick compass direction
              compassDir = inTargetDoorInfo.getPickCompassDir();
            }
          }

          // The door orientation is set here, so the default door logic below runs only if this
          // conversion gives null or UNKNOWN.
          chassisPos.setDoorOrientation(TlsCompassDirectionUtil.convertCompass2Orientation(compassDir));
          chassisPos.setPositionOnChassis(TlsPositionOnTruckUtil.convertPOT2POC(chassisPos.getChassis(), tran.getPositionOnTruck()));
        }
      }
    } else {
      Chassis chs = findChassisInPosition(inPos);
      if (chs != null) {
        chassisPos = new ChassisPosition();
        addChassis(chassisPos, chs);
      } else {
        // In decoupled truck operation no placeholder is added, so chassisPos stays null and a
        // slot position is returned instead.
        if (!ArgoXpsUtils.isDecoupledTruckOperation()) {
          chassisPos = new ChassisPosition();
          // bogus chassis
          addChassis(chassisPos, ChassisRelativePositionEnum.FRONT, ChassisTypeEnum.BOMBCART, 2, false);
        }
      }
      if (chassisPos != null) {

        String posSlotOnCarriage = inPos.getPosSlotOnCarriage();

        // If positionOnChassis is unknown assume a default to it
        // 1 => For 20' units and 2 => otherwise
        if (StringUtils.isEmpty(posSlotOnCarriage) || "0".equals(posSlotOnCarriage.trim())) {
          // An empty or zero slot on carriage defaults by unit length. A 20' unit gets "1"; any
          // other length gets "2".
          posSlotOnCarriage = EquipBasicLengthEnum.BASIC20.equals(inUfv.getBasicLength()) ? "1" : "2";

          LogUtils.forceLogAtInfo(LOGGER,
              "Using default position on chassis " + posSlotOnCarriage + " for " + primaryEqId + " because slot on carriage is null for position " + inPos);
        }

        // Only the zero check above trims the value. The string is parsed as it stands, so a
        // padded or non-numeric value throws NumberFormatException, which this method does not
        // catch.
        Integer posOnTruck = Integer.valueOf(posSlotOnCarriage);
        chassisPos.setPositionOnChassis(TlsPositionOnTruckUtil.convertPOT2POC(chassisPos.getChassis(), posOnTruck));
      }
    }

    // The door orientation is still missing here, so fall back to the unit's current door
    // direction resolved against the position. The same target door rules as above apply.
    if (chassisPos != null) {
      // If Door direction is not available add default compass direction
      if (chassisPos.getDoorOrientation() == null || chassisPos.getDoorOrientation().equals(CardinalDirectionEnum.UNKNOWN)) {

        // Use the UFV's current door direction, resolved against the position
        DoorDirectionEnum doorDir = BaseTlsCompassDirectionUtil.getCurrentDoorDirection(inUfv);

        CompassDirectionEnum compassDir = BaseTlsCompassDirectionUtil.getCompassDirection(doorDir, inPos);


        if (inTargetDoorInfo != null) {
          //If no compass direction exists then populate with current door direction
          if (inTargetDoorInfo.getPickCompassDir() == null) {
            inTargetDoorInfo.setPickCompass(compassDir);
          } else if (!inTargetDoorInfo.isPickCompassUnknown()) {
            //Else if the picked compass is locSensitive then override current direction with pick compass direction
            compassDir = inTargetDoorInfo.getPickCompassDir();
          }
        }

        chassisPos.setDoorOrientation(TlsCompassDirectionUtil.convertCompass2Orientation(compassDir));
      }

      // The lane may be null when the position is not in a yard block or the block has no label
      // scheme.
      chassisPos.setLane(createChassisPositionLane(inPos));
      return chassisPos;
    } else {
      // No chassis could be determined, so the container is reported at its slot, without a door
      // orientation.
      SlotPosition slotPos = createSlotPosition(inPos, null);
      return slotPos;
    }
  }

  /**
   * Creates TLS position for qc assigned in given work queue
   * @param inWi Work instruction
   * @param inWorkQueue Work queue
   * @return Created TLS position (null if area id can't be calculated from given work queue)
   * @throws BizViolation Thrown relevant for position calculation errors
   */
  @Nullable
  public QCPosition createQcPosition(@NotNull WorkInstruction inWi, @NotNull WorkQueue inWorkQueue) throws BizViolation {

    QCPosition position = new QCPosition();

    String areaId = null;
    // The point of work is found through the work shift. Without it, or without a QC transfer zone
    // block for it, no area is found and null is returned.
    PointOfWork pointOfWork = inWorkQueue.getWqPowViaWorkShift();
    if (pointOfWork != null) {
      StackBlock qcTz = ControlUtils.getQcTransferZoneBlock(pointOfWork.getPointofworkName());
      if (qcTz != null) {
        areaId = qcTz.getBlockName();
      }
    }

    if (areaId == null) {
      TlsTransformerUtils.logAtInfo(LOGGER, "Can't create SlotPosition, since areaId can't be calculated for work instruction (%s)",
                                    inWi.describeWi());
      return null;
    }

    position.setAreaID(areaId);
    position.setOffset(calculateWqBayOffsetInMm(inWorkQueue));

    return position;
  }

  //--------------------------------------------------
  // Private
  //--------------------------------------------------

  /**
   * Finds chassis in specified position if there is any. Chassis must be active (currently in yard - not in land side)
   * @param inPosition Yard position to find chassis from
   * @return Chassis in specified position (null if there's no chassis around)
   */
  @Nullable
  private Chassis findChassisInPosition(@NotNull LocPosition inPosition) {
    Chassis chassis = null;

    AbstractBin posBin = inPosition.getPosBin();

    // Only yard stack bins are searched; other bins give null.
    if (AbstractBin.isBinInstanceOf(posBin, YardStack.class)) {

      // Only the unit id and equipment class are loaded, which is enough to filter chassis.
      MetafieldIdList fieldList = new MetafieldIdList(new MetafieldId[] {UnitField.UNIT_ID, UnitField.UNIT_EQ_CLASS});

      IYardInventoryFinder finder = (IYardInventoryFinder)Roastery.getBean("yardInventoryFinder");
      List<IPositionable> positionables = finder.findVisiblePositionablesForYardStacks(
          Collections.singletonList(posBin.getAbnGkey()), TimeFrame.CURRENT, fieldList);

      // Units other than chassis are skipped. If several chassis are in the stack, the last one
      // iterated is kept.
      for (IPositionable positionable : positionables) {
        if (positionable.isUfv() && positionable.getValueObject() != null &&
            EquipClassEnum.CHASSIS.equals(positionable.getValueObject().getFieldValue(UnitField.UNIT_EQ_CLASS))) {
          UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(positionable.getUfvGkey());
          Equipment eq = ufv.getUfvUnit().getUnitEquipment();
          chassis = Chassis.resolveChsFromEq(eq);
        }
      }
    }

    return chassis;
  }

  /**
   * Adds chassis information to given chassis position based on given parameters
   * @param inChassisPos Chassis pos to add chassis info
   * @param inPOL Relative position - whether given chassis is in front or in back
   * @param inType Chassis type
   * @param inLengthTEU Chassis length in TEUs
   * @param inHasCrane If given chassis has side loader crane
   */
  private void addChassis(@NotNull ChassisPosition inChassisPos, @NotNull ChassisRelativePositionEnum inPOL,
                          @NotNull ChassisTypeEnum inType, @Nullable Integer inLengthTEU, @Nullable Boolean inHasCrane) {

    // A null length adds nothing to the position.
    if (inLengthTEU == null) {
      return;
    }
    com.talbero.control.beans.tls.Chassis chassis = new com.talbero.control.beans.tls.Chassis();

    chassis.setRelativePosition(inPOL);
    chassis.setType(inType);
    // TEU to length: 1 is 20', 2 is 40', 3 is 60'. Any other value returns before the add, so no
    // chassis is added without a length.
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
        return; // unknown TEU
    }
    // A null crane flag counts as no side loaders.
    chassis.setSideLoaders(Optional.fromNullable(inHasCrane).or(false));

    inChassisPos.getChassis().add(chassis);
  }

  /**
   * Adds chassis information to given chassis position based on the given chassis equipment
   * @param inChassisPos Chassis pos to add chassis info
   * @param inChassis Chassis details
   */
  private void addChassis(@NotNull ChassisPosition inChassisPos, @NotNull Chassis inChassis) {

    com.talbero.control.beans.tls.Chassis chassis = new com.talbero.control.beans.tls.Chassis();

    chassis.setRelativePosition(ChassisRelativePositionEnum.FRONT);
    chassis.setType(convertEquipType2ChassisType(inChassis));
    chassis.setLength(convertNominalLength2ChassisLength(inChassis));
    chassis.setSideLoaders(false); // assuming no side loaders for flat beds
    chassis.setID(inChassis.getEqIdFull());
    chassis.setMeasuredLength(inChassis.getEqLengthMm());
    chassis.setMeasuredHeight(inChassis.getEqHeightMm());

    inChassisPos.getChassis().add(chassis);
  }

  /**
   * Converts Argo's equipment type to Tls's chassis type
   * @param inChassis Chassis whose type to be converted
   * @return Chassis type in Tls standard (defaults to road truck if we can't figure it out)
   */
  @NotNull
  private ChassisTypeEnum convertEquipType2ChassisType(@NotNull Chassis inChassis) {
    if (inChassis.getEqEquipType() == null) {
      return ChassisTypeEnum.ROAD_TRUCK;
    }

    EquipType eqpType = inChassis.getEqEquipType();
    // The checks run in order, so a type matching more than one kind gets the first match:
    // cassette, then bomb cart, then flatbed.
    if (eqpType.isCassette()) {
      return ChassisTypeEnum.CASETTE;
    }
    if (eqpType.isBombCart()) {
      return ChassisTypeEnum.BOMBCART;
    }
    if (eqpType.isChassis()) {
      return ChassisTypeEnum.FLATBED;
    }
    // defaults to road truck just to be safe
    return ChassisTypeEnum.ROAD_TRUCK;
  }

  /**
   * Converts Argo's equipment type nominal length to Tls's chassis length
   * @param inChassis Chassis which is to be converted
   * @return Chassis length in TLS standard (defaults to 40 if we can't figure it out)
   */
  @NotNull
  private ChassisLengthEnum convertNominalLength2ChassisLength(@NotNull Chassis inChassis) {

    // TODO Add more chassis length support if necessary
    if (inChassis.getEqEquipType() == null) {
      return ChassisLengthEnum.FEET_40;
    }

    EquipType eqpType = inChassis.getEqEquipType();
    // NOM20, NOM40, NOM45 and NOM60 map directly. Any other nominal length falls through to 40'.
    if (eqpType.getEqtypNominalLength().equals(EquipNominalLengthEnum.NOM20)) {
      return ChassisLengthEnum.FEET_20;
    }
    if (eqpType.getEqtypNominalLength().equals(EquipNominalLengthEnum.NOM40)) {
      return ChassisLengthEnum.FEET_40;
    }
    if (eqpType.getEqtypNominalLength().equals(EquipNominalLengthEnum.NOM45)) {
      return ChassisLengthEnum.FEET_45;
    }

    if (eqpType.getEqtypNominalLength().equals(EquipNominalLengthEnum.NOM60)) {
      return ChassisLengthEnum.FEET_60;
    }
    // assume 40' if we can't figure it out
    return ChassisLengthEnum.FEET_40;
  }

  /**
   * Creates TLS lane/stack position from block.row.bay position
   * @param inPosition Argo position for which we want to create the block.row.bay position from
   * @return Created TLS position
   */
  @Nullable
  private StackBase createChassisPositionLane(@Nullable LocPosition inPosition) {
    if (inPosition == null) {
      return null;
    }
    AbstractBin wiPosBin = inPosition.getPosBin();
    assert wiPosBin != null;
    AbstractBin blockBin = wiPosBin.findAncestorBinAtLevel(2L);
    if ((blockBin == null)
        || !(AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class))) {

      // not an Argo yard block
      TlsTransformerUtils.logAtInfo(LOGGER, "can't create SlotPosition since bin(%s) is not a yard stack", wiPosBin);
      return null;
    }

    AbstractYardBlock ayBlock = (AbstractYardBlock)Roastery.getHibernateApi().downcast(blockBin, AbstractYardBlock.class);
    YardStack wiToStack = YardStack.downcast(wiPosBin);

    // Get position label schemes
    String schemeString = ayBlock.getAyblkLabelSchemeHost();
    PositionLabelScheme posFormatter = (schemeString == null) ? null : new PositionLabelScheme(schemeString);
    if (posFormatter == null) {
      LOGGER.error("Parking positions are not configured");
      return null;
    }

    String posSlot;
    if (inPosition.isTruckPosition()) {
      posSlot = wiToStack.getAbnName();
    } else {
      posSlot = inPosition.getPosSlot();
    }
    String areaId = wiToStack.getOwningBlock().getAbnName();

    // Transfer zone transtainer blocks give a FixedStack with a bay. The lane is the stack's
    // column name and the bay is the row part of the slot. All other block types give a FixedLane
    // with a lane only.
    if (YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER.equals(ayBlock.getAyblkBlockType())) {

      FixedStack stack = new FixedStack();

      stack.setAreaID(areaId);
      stack.setLaneID(wiToStack.getColumnName(BinNameTypeEnum.STANDARD));
      stack.setBayID(posFormatter.getRowStringFromSlotString(posSlot));

      return stack;

    } else {

      FixedLane stack = new FixedLane();
      stack.setAreaID(areaId);

      if ((YardBlockTypeEnum.STRADDLE.equals(ayBlock.getAyblkBlockType()) || (YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(ayBlock.getAyblkBlockType())))) {
        // for straddle blocks, bay values are stored in column portion of the slot name
        stack.setLaneID(posFormatter.getRowStringFromSlotString(posSlot));
      } else {
        // by standard, row is the external row name (bay) and bay is the external column name (lane)
        stack.setLaneID(posFormatter.getColumnStringFromSlotString(posSlot));
      }

      return stack;
    }
  }

  //------------------------------------------------
  // Constants
  //------------------------------------------------

  private static final Logger LOGGER = Logger.getLogger(TlsPositionFactory.class);
}
