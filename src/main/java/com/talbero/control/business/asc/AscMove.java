package com.talbero.control.business.asc;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.hbr.AscMoveHbr;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscMove extends AscMoveHbr implements IJobStepModelInstruction, Auditable {

    public AscMove() {
        super();
        // Every instance starts as a YARD move; the compound constructor inherits this through
        // this().
        setAscmoveMoveType(ControlAscMoveTypeEnum.YARD);
    }

    /**
     * Hydrate method.
     *
     * @param inGkey - gkey of this entity.
     * @return - hydrated entity.
     */
    public static AscMove hydrate(Serializable inGkey) {
        // Unlike get, this is not documented to return null for an unknown gkey.
        return (AscMove) HibernateApi.getInstance().load(AscMove.class, inGkey);
    }

    /**
     * Get method.  Can return null.
     *
     * @param inGkey - gkey of this entity.
     * @return - instance of this class with specified gkey, null if not found.
     */
    @Nullable
    public static AscMove get(Serializable inGkey) {
        return (AscMove) HibernateApi.getInstance().get(AscMove.class, inGkey);
    }

    /**
     * Is the assignment unordered?
     *
     * @param inMovePurpose the move purpose
     * @return boolean
     */
    public static boolean isUnordered(@NotNull final WaMovePurposeEnum inMovePurpose) {
        return WorkAssignment.isUnorderedWorkAssignment(inMovePurpose);
    }

    /**
     * Is inbound?
     *
     * @param inMovePurpose the move purpose
     * @return boolean
     */
    public static boolean isInbound(@NotNull final WaMovePurposeEnum inMovePurpose) {
        // Split and plain transfers in both count as inbound.
        return WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose) || WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(inMovePurpose);
    }

    /**
     * Is outbound?
     *
     * @param inMovePurpose the move purpose
     * @return boolean
     */
    public static boolean isOutbound(@NotNull final WaMovePurposeEnum inMovePurpose) {
        // Split and plain transfers out both count as outbound.
        return WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurpose) || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(inMovePurpose);
    }

    /**
     * Is intrastack?
     *
     * @param inMovePurpose the move purpose
     * @return boolean
     */
    public static boolean isIntrastack(@NotNull final WaMovePurposeEnum inMovePurpose) {
        return INTRA_MOVE_PURPOSES.contains(inMovePurpose);
    }

    /**
     * Take input that might be XPS kind of move purpose and return the matching CHE instruction type describing the ASC move.
     * Uses WA terms as input but returns ASC instruction type.
     * can return null.
     *
     * @param inMovePurpose waMoveTypeEnum describing XPS move.
     * @return ASC instruction type.
     */
    public static CheInstructionTypeEnum getAscInstructionTypeMaybeNull(WaMovePurposeEnum inMovePurpose) {

        // The three purpose groups are disjoint, so the order of these checks does not change the
        // result. A null purpose matches none of them and yields null.
        if (isInbound(inMovePurpose)) {
            return CheInstructionTypeEnum.ASC_INBOUND;
        }
        if (isOutbound(inMovePurpose)) {
            return CheInstructionTypeEnum.ASC_OUTBOUND;
        }
        if (isIntrastack(inMovePurpose)) {
            return CheInstructionTypeEnum.ASC_INTRASTACK;
        }
        return null;
    }

    /**
     * Returns true if input move purpose can generate valid ASC CHE instuction type.
     *
     * @param inMovePurpose waMoveTypeEnum describing XPS move.
     * @return true if should build ASC instuction from this move type.
     */
    public static boolean isRecognizedAscMovePurpose(WaMovePurposeEnum inMovePurpose) {
        // False for null and for any purpose outside the transfer-in, transfer-out and intrastack
        // groups.
        return getAscInstructionTypeMaybeNull(inMovePurpose) != null;
    }


    /**
     * Compound constructor.
     *
     * @param inYard
     * @param inBlockGkey
     * @param inTimeHorizon
     * @param inTransferType
     * @param inOriginStackGkey
     * @param inOriginTier      - the tier on the origin stack. Can be null.
     * @param inDestStackGkey
     * @param inDestTier        - the tier on the destination stack. Can be null.
     * @param inMovePurpose
     */
    public AscMove(Yard inYard,
                   Long inBlockGkey,
                   ControlAscTimeHorizonEnum inTimeHorizon,
                   ControlHorizTransferTypeEnum inTransferType,
                   Long inOriginStackGkey,
                   Long inOriginTier,
                   Long inDestStackGkey,
                   Long inDestTier,
                   WaMovePurposeEnum inMovePurpose) {
        this();
        setAscmoveYard(inYard);
        setAscmoveBlockGkey(inBlockGkey);
        setAscmoveTimeHorizon(inTimeHorizon);
        setAscmoveTransferType(inTransferType);
        setAscmoveOriginYardStackGkey(inOriginStackGkey);
        setAscmoveOriginTier(inOriginTier);
        setAscmoveDestYardStackGkey((inDestStackGkey));
        setAscmoveDestTier(inDestTier);
        setAscmovePurpose(inMovePurpose);
    }

    /**
     * Assigns this move to a crane at the given sequence index.
     *
     * @param inCheId
     * @param inSequenceIndex
     */
    public void setAssignedCrane(Long inCheId, Long inSequenceIndex) {
        // Crane and sequence index are set together so an assigned move always carries its
        // position in the crane's sequence.
        setAscmoveCraneGkey(inCheId);
        setAscmoveSequenceIndex(inSequenceIndex);
    }

    /**
     * Is this move assigned yet?
     *
     * @return true if we have assigned the move to a crane.
     */
    public boolean isAssigned() {
        // Only the crane gkey decides assignment; the sequence index is not checked.
        return getAscmoveCraneGkey() != null;
    }

    @NotNull
    public boolean isInitiated() {
        // An unset flag counts as not initiated.
        return Boolean.TRUE.equals(getAscmoveIsInitiated());
    }

    /**
     * Should we create WI for intrastack move to the destination position.
     *
     * @return boolean
     */
    public boolean isCreateWiToDestination() {
        // An unset flag means no WI is created to the destination.
        return Boolean.TRUE.equals(getAscmoveCreateWiToDestination());
    }

    /**
     * Does this ASC move point to a work instruction??
     *
     * @return true if this AscMove points to a work instruction.
     */
    public boolean hasWorkInstruction() {
        return getAscmoveWorkInstructionGkey() != null;
    }

    /**
     * Does the move object have a valid UFV??
     *
     * @return true if this AscMove points to valid UFV.
     */
    public boolean hasUfv() {
        return getAscmoveUfvGkey() != null;
    }

    public boolean isRehandle() {
        return WaMovePurposeEnum.REHANDLE.equals(getAscmovePurpose());
    }

    /**
     * All three kinds of move are done in relation to the stowage block.
     *
     * @return true if move takes place inside stowage block??
     */
    public boolean isMoveOriginInStowageBlock() {
        // Outbound and intrastack moves begin in the stowage block; inbound moves only end there.
        return isOutbound() || isIntrastack();
    }

    public boolean isMoveDestinationInStowageBlock() {
        // Inbound and intrastack moves end in the stowage block; outbound moves only begin there.
        return isInbound() || isIntrastack();
    }


    /**
     * This returns either the UFV attached to the related work instruction, or the
     * UFV stored on the ASC move itself if the WI is not specified.
     *
     * @return gkey of the UFV associated with this move.
     */
    @Nullable
    public Serializable getUfvGkey() {
        // Once a work instruction gkey is set, the stored UFV gkey is never consulted: a missing
        // WI or a WI without a UFV yields null. getUfv instead falls back to the stored UFV gkey
        // when the WI is not found.
        if (hasWorkInstruction()) {
            WorkInstruction wi = getAscmoveWorkInstruction();
            if (wi == null) {
                return null;
            }
            UnitFacilityVisit ufv = wi.getWiUfv();
            if (ufv == null) {
                return null;
            }
            return ufv.getUfvGkey();
        }
        return getAscmoveUfvGkey();
    }

    /**
     * Returns the UFV of this move's work instruction if there is one,
     * otherwise the UFV stored on the move itself.
     *
     * @return hydrated UFV.
     */
    @Nullable
    public UnitFacilityVisit getUfv() {
        // Uses the main WI and UFV gkey fields; the WI's UFV wins over the stored one.
        return getUfvFromWiOrUfvGkey(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, ControlField.ASCMOVE_UFV_GKEY);
    }

    /*
     * UFV attached to twinlift wi (for ASC)?
     */
    @Nullable
    public UnitFacilityVisit getTwinUfv() {
        // Same lookup as getUfv but on the twin lift WI and UFV fields.
        return getUfvFromWiOrUfvGkey(ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY, ControlField.ASCMOVE_TWIN_LIFT_UFV_GKEY);
    }

    @Nullable
    public UnitYardVisit getAscmoveUyv() {
        // Same WI-first lookup as getUfv, returning the yard visit instead.
        return getUyvFromWiOrUfvGkey(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, ControlField.ASCMOVE_UFV_GKEY);
    }

    @Nullable
    public UnitYardVisit getAscmoveTwinUyv() {
        // Twin lift counterpart of getAscmoveUyv.
        return getUyvFromWiOrUfvGkey(ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY, ControlField.ASCMOVE_TWIN_LIFT_UFV_GKEY);
    }

    @Nullable
    public WorkInstruction getAscmoveWorkInstruction() {
        return WorkInstruction.hydrate(getAscmoveWorkInstructionGkey());
    }

    @Nullable
    public WorkInstruction getAscmoveTwinWorkInstruction() {
        return WorkInstruction.hydrate(getAscmoveTwinLiftWiGkey());
    }

    @Nullable
    public WorkAssignment getAscmoveWorkAssignment() {
        // A null gkey returns null without a lookup.
        Serializable waGkey = getAscmoveWorkAssignmentGkey();
        if (waGkey != null) {
            return (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
        }
        return null;
    }

    /**
     * @return the tier name on the given stack, or null when the tier is null or zero.
     */
    @Nullable
    private String deriveTierName(@NotNull YardStack inYardStack, Long inTier) {
        // Zero is treated like null, so tier 0 has no name.
        if (inTier == null || inTier == 0) {
            return null;
        }
        return inYardStack.getTierName(inTier);
    }

    /**
     * @return LocPosition Created with values for yard, yardStack, Tier.  Length and Orientation have to come from UFV.
     */
    @Nullable
    public LocPosition createAscmoveOriginLocPosition() {
        // Returns null when the move has no UFV, since length comes from the UFV.
        YardStack yardStack = YardStack.hydrate(getAscmoveOriginYardStackGkey());
        UnitFacilityVisit ufv = getUfv();
        return createOriginLocPosition(yardStack, ufv);
    }

    /**
     * @return a LocPosition representing the origin of a twin lift move, if there is one.
     */
    @Nullable
    public LocPosition createAscmoveTwinOriginLocPosition() {
        // Returns null when no twin UFV can be found.
        YardStack twinYardStack = YardStack.hydrate(getAscmoveTwinLiftOrigYardStackGkey());
        UnitFacilityVisit twinUfv = getTwinUfv();
        return createOriginLocPosition(twinYardStack, twinUfv);
    }

    /**
     * @return LocPosition Created with values for yard, yardStack, Tier.  Length and Orientation have to come from UFV.
     */
    @Nullable
    public LocPosition createAscmoveDestinationLocPosition() {
        YardStack yardStack = YardStack.hydrate(getAscmoveDestYardStackGkey());
        UnitFacilityVisit ufv = getUfv();
        return createDestinationLocPosition(yardStack, ufv);
    }

    /**
     * @return a LocPosition representing the dest of a twin lift move, if there is one.
     */
    @Nullable
    public LocPosition createAscmoveTwinDestinationLocPosition() {
        YardStack twinYardStack = YardStack.hydrate(getAscmoveTwinLiftDestYardStackGkey());
        UnitFacilityVisit twinUfv = getTwinUfv();
        return createDestinationLocPosition(twinYardStack, twinUfv);
    }

    public String getAscmoveWorkInstructionDesc(){
        WorkInstruction wi = getAscmoveWorkInstruction();
        if (wi != null) {
            return wi.describeWi();
        }
        // An empty string, never null, when no WI is found.
        return "";
    }

    public String getAscmoveRelatedWorkInstructionDesc(){
        WorkInstruction wi = getAscmoveRelatedWorkInstruction();
        if (wi != null) {
            return wi.describeWi();
        }
        // An empty string, never null, when there is no related WI.
        return "";
    }

    public String getAscmoveOriginYardStack(){
        return getAscMoveYardStackAndTier(getAscmoveOriginYardStackGkey(),getAscmoveOriginTier());
    }

    public String getAscmoveDestYardStack(){
        return getAscMoveYardStackAndTier(getAscmoveDestYardStackGkey(),getAscmoveDestTier());
    }

    public String getAscmoveTwinLiftOrigYardStack(){
        // The twin stack is paired with this move's own origin tier; no separate twin tier is read
        // here.
        return getAscMoveYardStackAndTier(getAscmoveTwinLiftOrigYardStackGkey(),getAscmoveOriginTier());
    }

    public String getAscmoveTwinLiftDestYardStack(){
        // The twin stack is paired with this move's own destination tier.
        return getAscMoveYardStackAndTier(getAscmoveTwinLiftDestYardStackGkey(),getAscmoveDestTier());
    }

    public String getAscMoveYardStackAndTier(Long inYardStackGkey,Long inTier){
        YardStack   yardStack = (YardStack) Roastery.getHibernateApi().get(YardStack.class, inYardStackGkey);
        if(yardStack != null){
            // Yields an empty string when the stack is not found; the tier is passed on unchanged,
            // including null or zero.
            return yardStack.getAbnName() + "." + yardStack.getTierName(inTier);
        }
        return "";
    }

    /**
     * Retrieve the related work instruction. Legacy moves may not have a related work instruction.
     *
     * @return WorkInstruction Associated with this move.
     */
    @Nullable
    public WorkInstruction getAscmoveRelatedWorkInstruction() {
        // A null related WI gkey returns null without a lookup.
        Serializable wiGkey = getAscmoveRelatedWiGkey();
        if (wiGkey != null) {
            return (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
        }
        return null;
    }


    public boolean isInbound() {
        return isInbound(getAscmovePurpose());
    }

    public boolean isOutbound() {
        return isOutbound(getAscmovePurpose());
    }

    public boolean isIntrastack() {
        return isIntrastack(getAscmovePurpose());
    }

    public boolean isTwinLiftAscMove() {
        // Either twin field alone marks the move as a twin lift; clearAscTwinLiftMoveFields resets
        // both.
        return (getAscmoveTwinLiftWiGkey() != null || getAscmoveTwinLiftUfvGkey() != null);
    }

    public CheInstructionTypeEnum getAscmoveCheInstructionTypeEnum() {
        // Null for any purpose outside the three ASC groups.
        return getAscInstructionTypeMaybeNull(getAscmovePurpose());
    }

    protected boolean shouldCheckDirty() {
        return false;
    }

    // --------------------------------------------------
    // Immutable and default Auditable implementations
    // --------------------------------------------------

    @Override
    @Nullable
    public BizViolation validateDeletion() {
        // A read-only move throws a BizFailure here instead of returning a BizViolation, so the
        // deletion is aborted outright.
        if (_readOnly) {
            throw BizFailure.create("AscMove is not modifiable, delete operation not permitted" + " [gkey=" + getAscmoveGkey() + "]");
        }
        return super.validateDeletion();
    }

    @Override
    @Nullable
    public BizViolation validateChanges(final FieldChanges inChanges) {
        // An empty change set is let through even on a read-only move, so a save with no field
        // changes does not fail.
        if (_readOnly && !inChanges.getFieldSet().isEmpty()) {
            throw BizFailure.create("AscMove is not modifiable [gkey=" + getAscmoveGkey()
                    + "][changes=" + inChanges + "]");
        }
        return super.validateChanges(inChanges);
    }

    @Override
    public AuditEvent vetAuditEvent(final AuditEvent inAuditEvent) {
        // Audit events pass through unchanged.
        return inAuditEvent;
    }



    /**
     * Set the read only flag. When set to read only, the business entity must not allow further modifications.
     *
     * @param inReadOnly - true to made entity read only
     */
    public void setReadOnly(final boolean inReadOnly) {
        // The read-only flag only moves one way: false to true and repeated sets are allowed, true
        // to false throws. The flag is transient, so it is not persisted and an instance loaded
        // again starts modifiable.
        if (_readOnly && !inReadOnly) {
            throw new IllegalStateException("an attempt was made to convert a read only move to a modifiable move");
        }
        _readOnly = inReadOnly;
    }

    /**
     * @return true if the move is flagged as promoted.
     */
    public boolean isPromoted() {
        // An unset flag counts as not promoted.
        return Boolean.TRUE.equals(getAscmovePromoted());
    }

    /**
     * Is the time horizon IMMINENT?
     *
     * @return boolean
     */
    public boolean isImminent() {
        return ControlAscTimeHorizonEnum.IMMINENT.equals(getAscmoveTimeHorizon());
    }

    /**
     * Is the move managed by the imminent dispatch scheduler, i.e. is its time horizon IMMINENT?
     *
     * @return boolean
     */
    public boolean isManagedByImminentDispatchScheduler() {
        return isImminent();
    }

    /**
     * Is the move managed by the grand model scheduler, i.e. is its time horizon CANDIDATE or FAR_AHEAD?
     *
     * @return boolean
     */
    public boolean isManagedByGrandModelScheduler() {
        ControlAscTimeHorizonEnum horizonEnum = getAscmoveTimeHorizon();
        return ControlAscTimeHorizonEnum.CANDIDATE.equals(horizonEnum) || ControlAscTimeHorizonEnum.FAR_AHEAD.equals(horizonEnum);
    }

    public boolean isReadOnly() {
        return _readOnly;
    }

    /**
     * Copies the container id, UFV, WI and origin/destination stack gkeys of the twin move onto this move's twin lift fields.
     *
     * @param inTwinAscMove - the other ASC move of the twin lift.
     */
    public void updateAscTwinLiftMoveFields(@NotNull IAscMove inTwinAscMove) {
        // The twin move must have a unit and both waypoints. Its UFV gkey, WI gkey and bin gkeys
        // are cast to Long, so any other key type fails with a ClassCastException.
        setAscmoveTwinLiftContainerId(inTwinAscMove.getUnit().getUnitId());
        setAscmoveTwinLiftUfvGkey((Long) inTwinAscMove.getUnit().getUfvGkey());
        setAscmoveTwinLiftWiGkey((Long) inTwinAscMove.getWiGkey());
        setAscmoveTwinLiftOrigYardStackGkey((Long) inTwinAscMove.getStartWaypoint().getBinGkey());
        setAscmoveTwinLiftDestYardStackGkey((Long) inTwinAscMove.getEndWaypoint().getBinGkey());
    }

    /**
     * After this all five twin fields are null and isTwinLiftAscMove returns false.
     */
    public void clearAscTwinLiftMoveFields() {
        setAscmoveTwinLiftContainerId(null);
        setAscmoveTwinLiftUfvGkey(null);
        setAscmoveTwinLiftWiGkey(null);
        setAscmoveTwinLiftOrigYardStackGkey(null);
        setAscmoveTwinLiftDestYardStackGkey(null);
    }

    @Override
    public String toString() {
        WaMovePurposeEnum purposeEnum = getAscmovePurpose();
        ControlAscTimeHorizonEnum horizonEnum = getAscmoveTimeHorizon();
        // Null purpose or horizon prints as "null" rather than failing.
        return "AscMove[" +
                "gkey=" + getAscmoveGkey() +
                ", purpose=" + (purposeEnum == null ? null : purposeEnum.getName()) +
                ", wiGkey=" + getAscmoveWorkInstructionGkey() +
                ", waGkey=" + getAscmoveWorkAssignmentGkey() +
                ", ufvGkey=" + getAscmoveUfvGkey() +
                ", horizon=" + (horizonEnum == null ? null : horizonEnum.getName()) +
                "]";
    }

    /*
     * LocPosition for destination/end waypoint.
     */
    @Nullable
    private LocPosition createDestinationLocPosition(@NotNull YardStack inYardStack, @Nullable UnitFacilityVisit inUfv) {
        // Without a UFV there is no basic length, so no position is built.
        if (inUfv == null) {
            return null;
        }
        EquipBasicLengthEnum length = inUfv.getBasicLength();
        String orientation = "";
        // Only an intrastack move keeps the unit's current yard orientation at its destination;
        // inbound destinations get an empty orientation.
        if (isIntrastack()) {
            LocPosition position = inUfv.getUfvLastKnownPosition();
            orientation = position == null || !position.isYardPosition() ? "" : position.getPosOrientation();
        }
        // The position is built in the thread yard, not in this move's yard field.
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), inYardStack, orientation, length, getAscmoveDestTier());
    }

    /*
     * LocPosition for origin waypoint.
     */
    @Nullable
    private LocPosition createOriginLocPosition(@NotNull YardStack inYardStack, @Nullable UnitFacilityVisit inUfv) {
        if (inUfv == null) {
            return null;
        }
        EquipBasicLengthEnum length = inUfv.getBasicLength();
        String orientation = "";
        // Only outbound and intrastack moves start from a stack the unit already sits in, so only
        // they take the orientation of the last known yard position; other moves, and positions
        // outside the yard, get an empty orientation.
        if (isIntrastack() || isOutbound()) {
            LocPosition position = inUfv.getUfvLastKnownPosition();
            orientation = position == null || !position.isYardPosition() ? "" : position.getPosOrientation();
        }
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), inYardStack, orientation, length, getAscmoveOriginTier());
    }

    @Nullable
    private UnitFacilityVisit getUfvFromWiOrUfvGkey(@NotNull MetafieldId inWiGkeyFieldId, @NotNull MetafieldId inUfvGkeyFieldId) {
        Long wiGkey = getFieldLong(inWiGkeyFieldId);
        // A WI gkey whose row no longer exists falls through to the stored UFV gkey rather than
        // returning null.
        if (wiGkey != null) {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            if (wi != null) {
                return wi.getWiUfv();
            }
        }
        Long ufvGkey = getFieldLong(inUfvGkeyFieldId);
        if (ufvGkey == null) {
            return null;
        }
        return (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
    }

    @Nullable
    private UnitYardVisit getUyvFromWiOrUfvGkey(@NotNull MetafieldId inWiGkeyFieldId, @NotNull MetafieldId inUfvGkeyFieldId) {
        Long wiGkey = getFieldLong(inWiGkeyFieldId);
        // If the WI is found, its UYV is returned as is, even when null, and nothing is logged;
        // the error below is logged only when neither the WI nor the UFV can be loaded.
        if (wiGkey != null) {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            if (wi != null) {
                return wi.getWiUyv();
            }
        }
        Long ufvGkey = getFieldLong(inUfvGkeyFieldId);
        if (ufvGkey != null) {
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
            if (ufv != null) {
                // The UYV is taken for this move's own yard, not the thread yard used when
                // building positions.
                return ufv.getUyvForYard(getAscmoveYard());
            }
        }
        LOGGER.error("cannot locate uyv from work instruction or ufv for " + this);
        return null;
    }


// ----------------------------------------------------------------------------------
// CONSTANTS & ENUMERATIONS
// ----------------------------------------------------------------------------------

    public static final Collection<WaMovePurposeEnum> INTRA_MOVE_PURPOSES = ImmutableSet.of(
            WaMovePurposeEnum.SPLIT_INTRASTACK, WaMovePurposeEnum.REHANDLE, WaMovePurposeEnum.PREPOSITION, WaMovePurposeEnum.INTRASTACK,
            WaMovePurposeEnum.HOUSEKEEPING, WaMovePurposeEnum.ASC_UNORDERED);

    private static final Logger LOGGER = Logger.getLogger(AscMove.class);

    // ----------------------------------------------------------------------------------
    // TRANSIENT FIELDS
    // ----------------------------------------------------------------------------------

    private transient boolean _readOnly;


}
