/*
 * Holds position fields in memory and builds positions only through the plain createLocPosition
 * path. Yard, bin and crane checks read stored bins and beans through HibernateApi,
 * TransferZoneAssociation and Roastery. Most resolver, formatting and classification methods throw
 * UnsupportedOperationException.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's LocPosition: only what this module calls. */
public class LocPosition implements java.io.Serializable, com.talbero.spatial.business.model.Position {
    private Long _abnGkey;
    private String _blockName;
    private com.talbero.argo.business.atoms.LocTypeEnum _locTypeEnum;
    private com.vividsolutions.jts.geom.Point _posAnchor;
    private com.talbero.spatial.business.model.AbstractBin _posBin;
    private Long _posBinGkey;
    private Long _posLocGkey;
    private String _posLocId;
    private com.talbero.argo.business.atoms.LocTypeEnum _posLocType;
    private String _posName;
    private String _posOperationalPosId;
    private String _posOrientation;
    private Object _posOrientationDegrees;
    private String _posSlot;
    private String _posSlotOnCarriage;
    private Long _posTier;

    /** @return the AbnGkey value held. */
    public Long getAbnGkey() {
        return _abnGkey;
    }

    /** @return the BlockName value held. */
    public String getBlockName() {
        return _blockName;
    }

    /** @return the LocTypeEnum value held. */
    public com.talbero.argo.business.atoms.LocTypeEnum getLocTypeEnum() {
        return _locTypeEnum;
    }

    /** @return the PosAnchor value held. */
    public com.vividsolutions.jts.geom.Point getPosAnchor() {
        return _posAnchor;
    }

    /** Keeps the PosAnchor value. */
    public void setPosAnchor(final com.vividsolutions.jts.geom.Point inValue) {
        _posAnchor = inValue;
    }

    /** @return the PosBin value held. */
    public com.talbero.spatial.business.model.AbstractBin getPosBin() {
        return _posBin;
    }

    /** Keeps the PosBin value. */
    public void setPosBin(final com.talbero.spatial.business.model.AbstractBin inValue) {
        _posBin = inValue;
    }

    /** @return the PosBinGkey value held. */
    public Long getPosBinGkey() {
        return _posBinGkey;
    }

    /** @return the PosLocGkey value held. */
    public Long getPosLocGkey() {
        return _posLocGkey;
    }

    /** @return the PosLocId value held. */
    public String getPosLocId() {
        return _posLocId;
    }

    /** @return the PosLocType value held. */
    public com.talbero.argo.business.atoms.LocTypeEnum getPosLocType() {
        return _posLocType;
    }

    /** Keeps the PosLocType value. */
    public void setPosLocType(final com.talbero.argo.business.atoms.LocTypeEnum inValue) {
        _posLocType = inValue;
    }

    /** @return the PosName value held. */
    public String getPosName() {
        return _posName;
    }

    /** Keeps the PosName value. */
    public void setPosName(final String inValue) {
        _posName = inValue;
    }

    /** @return the PosOperationalPosId value held. */
    public String getPosOperationalPosId() {
        return _posOperationalPosId;
    }

    /** Keeps the PosOperationalPosId value. */
    public void setPosOperationalPosId(final String inValue) {
        _posOperationalPosId = inValue;
    }

    /** @return the PosOrientation value held. */
    public String getPosOrientation() {
        return _posOrientation;
    }

    /** Keeps the PosOrientation value. */
    public void setPosOrientation(final String inValue) {
        _posOrientation = inValue;
    }

    /** Keeps the PosOrientationDegrees value. */
    public void setPosOrientationDegrees(final Object inValue) {
        _posOrientationDegrees = inValue;
    }

    /** @return the PosSlot value held. */
    public String getPosSlot() {
        return _posSlot;
    }

    /** Keeps the PosSlot value. */
    public void setPosSlot(final String inValue) {
        _posSlot = inValue;
    }

    /** @return the PosSlotOnCarriage value held. */
    public String getPosSlotOnCarriage() {
        return _posSlotOnCarriage;
    }

    /** Keeps the PosSlotOnCarriage value. */
    public void setPosSlotOnCarriage(final String inValue) {
        _posSlotOnCarriage = inValue;
    }

    /** @return the PosTier value held. */
    public Long getPosTier() {
        return _posTier;
    }

    /** Keeps the PosTier value. */
    public void setPosTier(final Long inValue) {
        _posTier = inValue;
    }

    /** Host operation buildPosName; not available outside the host platform. */
    public String buildPosName() {
        throw new UnsupportedOperationException("buildPosName needs the host platform");
    }

    /** Host operation createLocPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createLocPosition(final Object inCv, final String inVesselSlot, final String inKey) {
        throw new UnsupportedOperationException("createLocPosition needs the host platform");
    }

    /** @return a position at the location (type, id and key), slot and orientation given */
    public static com.talbero.argo.business.model.LocPosition createLocPosition(final com.talbero.argo.business.atoms.LocTypeEnum inPosLocType, final String inPosLocId, final Object inPosLocGkey, final String inPosSlot, final String inKey) {
        // Passes null as the slot on carriage, so the argument named inKey becomes the
        // orientation.
        return createLocPosition(inPosLocType, inPosLocId, inPosLocGkey, inPosSlot, inKey, null);
    }

    /** @return a position at the location (type, id and key), slot, orientation and slot on the carriage given */
    public static com.talbero.argo.business.model.LocPosition createLocPosition(final com.talbero.argo.business.atoms.LocTypeEnum inLocType, final Object inLocId, final Object inLocGkey, final String inSlot, final String inOrientation, final String inSlotOnCarriage) {
        final LocPosition pos = new LocPosition();
        pos._posLocType = inLocType;
        pos._posLocId = inLocId == null ? null : inLocId.toString();
        // The key goes through its text form, so 42L and "42" both give 42, while text that is not
        // a whole number makes Long.valueOf throw NumberFormatException.
        pos._posLocGkey = inLocGkey == null ? null : Long.valueOf(inLocGkey.toString());
        pos._posSlot = inSlot;
        pos._posOrientation = inOrientation;
        pos._posSlotOnCarriage = inSlotOnCarriage;
        return pos;
    }

    /** Host operation createRailcarPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createRailcarPosition(final com.talbero.rail.business.entity.RailcarVisit inRailcarVisit, final String inPosOnRailCar, final Object inArg2) {
        throw new UnsupportedOperationException("createRailcarPosition needs the host platform");
    }

    /** Host operation createTrainPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createTrainPosition(final com.talbero.argo.business.model.CarrierVisit inOutboundCv, final String inSlotName, final Object inArg2, final Object inArg3) {
        throw new UnsupportedOperationException("createTrainPosition needs the host platform");
    }

    /** Host operation createTruckPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createTruckPosition(final com.talbero.argo.business.model.CarrierVisit inTruckVisit, final String inSlotName, final String inKey) {
        throw new UnsupportedOperationException("createTruckPosition needs the host platform");
    }

    /** Host operation createTruckPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createTruckPosition(final Object inTruckVisit, final String inSlotName, final Object inArg2, final String inArg3) {
        throw new UnsupportedOperationException("createTruckPosition needs the host platform");
    }

    /** @return a position on the vessel of the visit, at the slot (or none) with the orientation (or none) */
    public static com.talbero.argo.business.model.LocPosition createVesselPosition(final com.talbero.argo.business.model.CarrierVisit inCv, final String inContainerLocation, final String inKey) {
        // Reads the visit's id and key, so a null visit throws NullPointerException; inKey is
        // stored as the orientation, and the slot on carriage stays null.
        return createLocPosition(com.talbero.argo.business.atoms.LocTypeEnum.VESSEL, inCv.getCvId(), inCv.getCvGkey(), inContainerLocation, inKey, null);
    }

    /** Host operation createVesselPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createVesselPosition(final com.talbero.argo.business.model.CarrierVisit inUfvObCv, final String inDestination, final String inKey, final boolean inArg3) {
        throw new UnsupportedOperationException("createVesselPosition needs the host platform");
    }

    /**
     * @return a position in the yard at the slot, with the orientation, in the stored bin named as the slot where there is
     * one; none for a blank slot name
     */
    public static com.talbero.argo.business.model.LocPosition createYardPosition(final com.talbero.argo.business.model.Yard inYard, final String inSlotName, final String inPosOrientation, final com.talbero.xpscache.business.atoms.EquipBasicLengthEnum inEquipBasicLength, final boolean inArg4)
            throws com.talbero.framework.util.BizViolation {
        // A null or blank slot name gives null rather than a position, and inEquipBasicLength and
        // inArg4 are ignored throughout.
        if (inSlotName == null || inSlotName.trim().isEmpty()) {
            return null;
        }
        final LocPosition pos = createLocPosition(com.talbero.argo.business.atoms.LocTypeEnum.YARD, inYard.getYrdId(), inYard.getYrdGkey(), inSlotName.trim(), inPosOrientation, null);
        // Scans every stored AbstractBin with no break, so when several bins share the trimmed
        // slot name the last one found wins. With no match, the bin and its key stay null.
        for (Object bin : com.talbero.framework.persistence.HibernateApi.getInstance().findEntitiesByDomainQuery(com.talbero.framework.portal.QueryUtils.createDomainQuery("AbstractBin"))) {
            if (pos._posSlot.equals(((com.talbero.spatial.business.model.AbstractBin) bin).getAbnName())) {
                pos._posBin = (com.talbero.spatial.business.model.AbstractBin) bin;
                pos._posBinGkey = pos._posBin.getAbnGkey();
            }
        }
        return pos;
    }

    /** A yard position in the given bin at the given tier. Not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createYardPosition(final com.talbero.argo.business.model.Yard inYard, final com.talbero.spatial.business.model.AbstractBin inBin, final String inPosOrientation, final com.talbero.xpscache.business.atoms.EquipBasicLengthEnum inEquipBasicLength, final Long inTier) {
        throw new UnsupportedOperationException("createYardPosition needs the host platform");
    }

    /** Host operation createYardRailTrackPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition createYardRailTrackPosition(final Object inThreadYard, final String inFormattedRailCarVisitPosition, final boolean inArg2) {
        throw new UnsupportedOperationException("createYardRailTrackPosition needs the host platform");
    }

    /** Host operation getBinNameFromSlotName; not available outside the host platform. */
    public static String getBinNameFromSlotName(final String inPosSlot) {
        throw new UnsupportedOperationException("getBinNameFromSlotName needs the host platform");
    }

    /** Host operation getBinNameTypeEnumFromEquipBasicLengthEnum; not available outside the host platform. */
    public static com.talbero.spatial.business.atoms.BinNameTypeEnum getBinNameTypeEnumFromEquipBasicLengthEnum(final com.talbero.xpscache.business.atoms.EquipBasicLengthEnum inBasicLength) {
        throw new UnsupportedOperationException("getBinNameTypeEnumFromEquipBasicLengthEnum needs the host platform");
    }

    /** Host operation getPositionPrefixChar; not available outside the host platform. */
    public static String getPositionPrefixChar(final com.talbero.argo.business.atoms.LocTypeEnum inLocType) {
        throw new UnsupportedOperationException("getPositionPrefixChar needs the host platform");
    }

    /** Host operation getTierNameFromSlotName; not available outside the host platform. */
    public static String getTierNameFromSlotName(final String inPosSlot) {
        throw new UnsupportedOperationException("getTierNameFromSlotName needs the host platform");
    }

    /** Host operation getUnknownPosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition getUnknownPosition() {
        throw new UnsupportedOperationException("getUnknownPosition needs the host platform");
    }

    /** @return whether the position is in the yard, in a stored bin that is or lies in a block of the apron purpose */
    public boolean isApron() {
        // Walks from the position's bin up through its parent bins. A position that is not in the
        // yard, or one with no bin, gives false.
        for (com.talbero.spatial.business.model.AbstractBin bin = isYardPosition() ? _posBin : null; bin != null; bin = bin.getAbnParentBin()) {
            if (bin instanceof com.talbero.yard.business.model.AbstractYardBlock && com.talbero.yard.business.atoms.YardBlockPurposeEnum.APRN
                    .equals(((com.talbero.yard.business.model.AbstractYardBlock) bin).getAyblkBlockPurpose())) {
                return true;
            }
        }
        return false;
    }

    /** Host operation isAscBin; not available outside the host platform. */
    public boolean isAscBin() {
        throw new UnsupportedOperationException("isAscBin needs the host platform");
    }

    /** Host operation isAsynchronousTp; not available outside the host platform. */
    public boolean isAsynchronousTp() {
        throw new UnsupportedOperationException("isAsynchronousTp needs the host platform");
    }

    /** Host operation isAutoMannedStradExchangeYardPosition; not available outside the host platform. */
    public boolean isAutoMannedStradExchangeYardPosition() {
        throw new UnsupportedOperationException("isAutoMannedStradExchangeYardPosition needs the host platform");
    }

    /** Host operation isBackReach; not available outside the host platform. */
    public boolean isBackReach() {
        throw new UnsupportedOperationException("isBackReach needs the host platform");
    }

    /** Host operation isCantileverTransferPoint; not available outside the host platform. */
    public boolean isCantileverTransferPoint() {
        throw new UnsupportedOperationException("isCantileverTransferPoint needs the host platform");
    }

    /** Host operation isCarrierPosition; not available outside the host platform. */
    public boolean isCarrierPosition() {
        throw new UnsupportedOperationException("isCarrierPosition needs the host platform");
    }

    /** Host operation isEQPC; not available outside the host platform. */
    public boolean isEQPC() {
        throw new UnsupportedOperationException("isEQPC needs the host platform");
    }

    /** Host operation isFailToDeck; not available outside the host platform. */
    public boolean isFailToDeck() {
        throw new UnsupportedOperationException("isFailToDeck needs the host platform");
    }

    /** Host operation isGrounded; not available outside the host platform. */
    public boolean isGrounded() {
        throw new UnsupportedOperationException("isGrounded needs the host platform");
    }

    /** Host operation isLandsideTransferPoint; not available outside the host platform. */
    public boolean isLandsideTransferPoint() {
        throw new UnsupportedOperationException("isLandsideTransferPoint needs the host platform");
    }

    /** Host operation isMaintenance; not available outside the host platform. */
    public boolean isMaintenance() {
        throw new UnsupportedOperationException("isMaintenance needs the host platform");
    }

    /** Host operation isParallelBuffer; not available outside the host platform. */
    public boolean isParallelBuffer() {
        throw new UnsupportedOperationException("isParallelBuffer needs the host platform");
    }

    /** Host operation isPosFirstTier; not available outside the host platform. */
    public boolean isPosFirstTier() {
        throw new UnsupportedOperationException("isPosFirstTier needs the host platform");
    }

    /** Host operation isProtectedAutoStradYardPosition; not available outside the host platform. */
    public boolean isProtectedAutoStradYardPosition() {
        throw new UnsupportedOperationException("isProtectedAutoStradYardPosition needs the host platform");
    }

    /** @return whether the position is in the yard, in a block worked by automated equipment (its bin's block, as stored, is of type ASC) */
    public boolean isProtectedYardPosition() {
        // Only the ancestor at level 2 is passed to the check, and a yard position without a bin
        // gives false.
        return isYardPosition() && _posBin != null
                && com.talbero.yard.business.model.AbstractYardBlock.isBlockAutomated(_posBin.findAncestorBinAtLevel(2L));
    }

    /** Host operation isQcAccessiblePosition; not available outside the host platform. */
    public boolean isQcAccessiblePosition() {
        throw new UnsupportedOperationException("isQcAccessiblePosition needs the host platform");
    }

    /** @return whether the position is in the yard, in a bin where a stored crane slot of the platform type lies */
    public boolean isQcPlatformPosition() {
        // The held bin key is preferred, and the bin's own key is used only when it is null. For
        // example, a held key of 7 with a bin whose key is 9 queries bin 7.
        final Long binGkey = _posBinGkey != null ? _posBinGkey : _posBin == null ? null : _posBin.getAbnGkey();
        if (!isYardPosition() || binGkey == null) {
            return false;
        }
        for (com.talbero.yard.business.model.CraneSlotOccupant slot : ((com.talbero.yard.business.api.ICraneInventoryManager)
                com.talbero.framework.business.Roastery.getBean("craneInventoryManager")).findByBin(binGkey)) {
            if (com.talbero.yard.business.atoms.CraneSlotTypeEnum.Platform.equals(slot.getCsoSlotType())) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the position is a quay crane's platform position in a transfer zone */
    public boolean isQcTransferZonePosition() {
        return isQcPlatformPosition() && isTransferZone();
    }

    /** Host operation isRack; not available outside the host platform. */
    public boolean isRack() {
        throw new UnsupportedOperationException("isRack needs the host platform");
    }

    /** @return whether the position is on a railcar */
    public boolean isRailPosition() {
        return com.talbero.argo.business.atoms.LocTypeEnum.RAILCAR.equals(_posLocType);
    }

    /** Host operation isRailTransferPoint; not available outside the host platform. */
    public boolean isRailTransferPoint() {
        throw new UnsupportedOperationException("isRailTransferPoint needs the host platform");
    }

    /** Host operation isRailTransferPointForTrackPlan; not available outside the host platform. */
    public boolean isRailTransferPointForTrackPlan(final java.io.Serializable inTrackPlanGkey) {
        throw new UnsupportedOperationException("isRailTransferPointForTrackPlan needs the host platform");
    }

    /** Host operation isRecharge; not available outside the host platform. */
    public boolean isRecharge() {
        throw new UnsupportedOperationException("isRecharge needs the host platform");
    }

    /** Host operation isSameBin; not available outside the host platform. */
    public boolean isSameBin(final com.talbero.argo.business.model.LocPosition inPos2) {
        throw new UnsupportedOperationException("isSameBin needs the host platform");
    }

    /** Host operation isSameBlock; not available outside the host platform. */
    public boolean isSameBlock(final com.talbero.argo.business.model.LocPosition inWiPosition) {
        throw new UnsupportedOperationException("isSameBlock needs the host platform");
    }

    /** Host operation isSameLocation; not available outside the host platform. */
    public boolean isSameLocation(final com.talbero.argo.business.model.LocPosition inUfvLastKnownPosition) {
        throw new UnsupportedOperationException("isSameLocation needs the host platform");
    }

    /** @return whether the other position is at the same location (type and id) and slot */
    public boolean isSamePosition(final com.talbero.argo.business.model.LocPosition inWiToPosition) {
        // Orientation, tier and bin are not compared, so two positions in the same slot with
        // opposite orientations count as the same. Each null field matches only null.
        return inWiToPosition != null && java.util.Objects.equals(_posLocType, inWiToPosition._posLocType)
                && java.util.Objects.equals(_posLocId, inWiToPosition._posLocId) && java.util.Objects.equals(_posSlot, inWiToPosition._posSlot);
    }

    /** @return whether the position is in the yard, in a stored bin that is or lies in a transfer-zone block */
    public boolean isTransferZone() {
        if (!isYardPosition()) {
            return false;
        }
        for (com.talbero.spatial.business.model.AbstractBin bin = _posBin; bin != null; bin = bin.getAbnParentBin()) {
            if (bin instanceof com.talbero.spatial.business.model.block.AbstractBlock
                    && ((com.talbero.spatial.business.model.block.AbstractBlock) bin).isTransferZoneBlock()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the position is a transfer zone: in a transfer-zone block, or in the yard in a bin that a stored
     * transfer-zone association names as its transfer zone
     */
    public boolean isTransferZoneWithAssociations() {
        if (isTransferZone()) {
            return true;
        }
        // Only yard positions enter the walk. Each ancestor bin's primary key is queried, so one
        // association anywhere up the chain gives true.
        for (com.talbero.spatial.business.model.AbstractBin bin = isYardPosition() ? _posBin : null; bin != null; bin = bin.getAbnParentBin()) {
            if (!com.talbero.yard.business.model.TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(bin.getPrimaryKey()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Host operation isTruckPosition; not available outside the host platform. */
    public boolean isTruckPosition() {
        throw new UnsupportedOperationException("isTruckPosition needs the host platform");
    }

    /** Host operation isTruckPositionInExchangeLane; not available outside the host platform. */
    public boolean isTruckPositionInExchangeLane() {
        throw new UnsupportedOperationException("isTruckPositionInExchangeLane needs the host platform");
    }

    /** @return whether the position is on a vessel */
    public boolean isVesselPosition() {
        return com.talbero.argo.business.atoms.LocTypeEnum.VESSEL.equals(_posLocType);
    }

    /** Host operation isWatersideTransferPoint; not available outside the host platform. */
    public boolean isWatersideTransferPoint() {
        throw new UnsupportedOperationException("isWatersideTransferPoint needs the host platform");
    }

    /** Host operation isWheeled; not available outside the host platform. */
    public boolean isWheeled() {
        throw new UnsupportedOperationException("isWheeled needs the host platform");
    }

    /** Host operation isXray; not available outside the host platform. */
    public boolean isXray() {
        throw new UnsupportedOperationException("isXray needs the host platform");
    }

    /** @return whether the position is in the yard */
    public boolean isYardPosition() {
        return com.talbero.argo.business.atoms.LocTypeEnum.YARD.equals(_posLocType);
    }

    /** Host operation requiresTransferZoneAccess; not available outside the host platform. */
    public boolean requiresTransferZoneAccess() {
        throw new UnsupportedOperationException("requiresTransferZoneAccess needs the host platform");
    }

    /** Host operation resolveInboundCarrierVisit; not available outside the host platform. */
    public com.talbero.argo.business.model.CarrierVisit resolveInboundCarrierVisit() {
        throw new UnsupportedOperationException("resolveInboundCarrierVisit needs the host platform");
    }

    /** Host operation resolveOutboundCarrierVisit; not available outside the host platform. */
    public com.talbero.argo.business.model.CarrierVisit resolveOutboundCarrierVisit() {
        throw new UnsupportedOperationException("resolveOutboundCarrierVisit needs the host platform");
    }

    /** Host operation resolvePosition; not available outside the host platform. */
    public static com.talbero.argo.business.model.LocPosition resolvePosition(final com.talbero.argo.business.model.Facility inThreadFacility, final com.talbero.argo.business.atoms.LocTypeEnum inLocType, final String inYrdId, final String inLocSlot, final String inCurOrientation, final com.talbero.xpscache.business.atoms.EquipBasicLengthEnum inEquipBasicLength) {
        throw new UnsupportedOperationException("resolvePosition needs the host platform");
    }

    /** Host operation resolveYard; not available outside the host platform. */
    public com.talbero.argo.business.model.Yard resolveYard() {
        throw new UnsupportedOperationException("resolveYard needs the host platform");
    }

    /** Host operation synchronizePosNameWithBin; not available outside the host platform. */
    public void synchronizePosNameWithBin(final Object inBasicLength) {
        throw new UnsupportedOperationException("synchronizePosNameWithBin needs the host platform");
    }

    /** Host operation updateBinAndTierFromAncestorAndInternalSlotName; not available outside the host platform. */
    public void updateBinAndTierFromAncestorAndInternalSlotName(final com.talbero.spatial.business.model.AbstractBin inShipBinModel, final String inTernalSlotName) {
        throw new UnsupportedOperationException("updateBinAndTierFromAncestorAndInternalSlotName needs the host platform");
    }

    /** Updates the held posName value. */
    public void updatePosName(final String inPosName) {
        setPosName(inPosName);
    }

    /** Updates the held posOperationalPosId value. */
    public void updatePosOperationalPosId(final String inFormattedPosition) {
        setPosOperationalPosId(inFormattedPosition);
    }

    /** Updates the held posSlotOnCarriage value. */
    public void updatePosSlotOnCarriage(final String inSlotOnCarriage) throws com.talbero.framework.util.BizViolation {
        // BizViolation is declared but never thrown here.
        setPosSlotOnCarriage(inSlotOnCarriage);
    }
}
