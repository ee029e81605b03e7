package com.talbero.control.esb.dtls.transformers.outbound;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.dtls.CompositionMembers;
import com.talbero.control.beans.dtls.FailedToDeckPosition;
import com.talbero.control.beans.dtls.NoPosition;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.beans.dtls.QCPosition;
import com.talbero.control.beans.dtls.SequencingInformation;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SingleTwinBuildTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.TargetBase;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.basetls.transformers.outbound.BaseTlsTargetFactory;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Concrete factory for creating Target objects and all subclasses for the DTLS adapter.
 */
class DtlsTargetFactory extends BaseTlsTargetFactory {

    /**
     * Builds a new factory on every call; no instance is cached or shared between callers.
     */
    @NotNull
    public static DtlsTargetFactory getInstance(@NotNull IControlManager inControlManager,
                                                @NotNull IControlFinder inControlFinder) {
        return new DtlsTargetFactory(inControlManager, inControlFinder);
    }

    private DtlsTargetFactory(@NotNull IControlManager inControlManager, @NotNull IControlFinder inControlFinder) {
        super(inControlManager, inControlFinder);
    }

    /**
     * Constructs the targets, composition members, and single/twin build composite targets for a TOS Work Instruction (WI).
     * Wrapper without a WI position override, always adding sequencing information.
     *
     * @param inWi               The TOS Work Instruction being transformed.
     * @param inMeterMark        Pass null for WI/STS move/block loads, or for WI/STS discharges pass a meter mark in mm.
     * @param inTargetDoorInfo   Door information for the container.
     * @param inPositionOverride Does not override position if null.
     * @param inAdapterId        The adapter id that provides for request event.
     * @return A subclass of TargetBase or null, if a TargetBase could not be determined from the WI.
     * @throws BizViolation if the WI could not be converted to a target.
     */

    @Nullable
    public TargetBase createTargetSubclass(@NotNull WorkInstruction inWi, @Nullable Long inMeterMark,
                                           @NotNull TlsTargetDoorInfo inTargetDoorInfo, @Nullable PositionBase inPositionOverride,
                                           @NotNull String inAdapterId)
            throws BizViolation {
        // Passes no WI position override and always asks for sequencing information, so the WI's
        // own to-position is used unless inPositionOverride is given.
        return createTargetSubclass(inWi, null, inTargetDoorInfo, true, inMeterMark, inPositionOverride, inAdapterId);
    }

    /**
     * Constructs the targets, composition members, and single/twin build composite targets for a TOS Work Instruction (WI).  Main delegator.
     *
     * @param inWi             The TOS Work Instruction.
     * @param inWiPosOverride  Override for WI instance's position.  May be null, in which case the WI instance is used.
     * @param inTargetDoorInfo Door information for the container, if any (may be null).
     * @param inAddSeqInfo     Boolean to add seq info.
     * @param inMeterMark      Pass null for WI/STS move/block loads, or for WI/STS discharges pass a meter mark in mm.
     * @param inPositionOverride Does not override position if null.
     * @return The constructed Base Target object or null if no position exists for the WI.
     * @throws BizViolation if the WI could not be converted to a Target.
     */
    @Nullable
    public TargetBase createTargetSubclass(@NotNull WorkInstruction inWi, @Nullable LocPosition inWiPosOverride,
                                           @Nullable TlsTargetDoorInfo inTargetDoorInfo, boolean inAddSeqInfo,
                                           @Nullable Long inMeterMark, @Nullable PositionBase inPositionOverride,
                                           @NotNull String inAdapterId) throws BizViolation {
        // Get the WorkQueue for this container so we can access the relevant POW.
        WorkQueue workQueue = inWi.getWiWorkQueue();
        inWi.getWiUfv();

        // An explicit position override wins over every other rule: the WI's to-position is not
        // checked, and a target is built even if the WI has none.
        if (inPositionOverride != null) {
            return createSingleTarget(inWi, inPositionOverride, inAddSeqInfo, inMeterMark);
        }

        // Now check the position
        LocPosition locPos = (inWiPosOverride != null) ? inWiPosOverride : inWi.getWiToPosition();
        // A WI with no to-position gives no target, so callers must handle null.
        if (locPos == null) {
            return null;
        }
        // Failed to deck container.
        if (locPos.isFailToDeck()) {
            // The position checks run in order and the first match wins. Fail-to-deck is tested
            // before truck, QC, equipment and yard positions.
            FailedToDeckPosition fldPos = new FailedToDeckPosition();
            return createSingleTarget(inWi, fldPos, inAddSeqInfo, inMeterMark);
        }

        // Truck exchange
        // Deliver to a ChassisPosition if possible, else a TruckPosition.
        if (DtlsTransformerUtils.isTruckExchangePosition(locPos)) {
            // A chassis position is tried first, and a truck position only if no chassis position
            // can be built.
            PositionBase position = getPositionFactory().createChassisPosition(inWi, inTargetDoorInfo);
            if (position == null) {
                LOGGER.warn("No ChassisPosition could be determined so switch back to a TruckPosition");
                position = getPositionFactory().createTruckPosition(inWi);
            }

            // Only when both chassis and truck positions fail is the truck exchange given no
            // target at all.
            if (position == null) {
                LOGGER.warn("No ChassisPosition nor TruckPosition could be determined, no position and therefore no target provided!");
                return null;
            }

            return createSingleTarget(inWi, position, inAddSeqInfo, inMeterMark);
        }

        // QC accessible
        // Create a QCPosition or a SingleTwinBuildTarget.
        if (locPos.isQcAccessiblePosition()) {
            // A QC-accessible WI whose QC position cannot be built gets no target, not a
            // SingleTarget with another position.
            QCPosition qcPos = getPositionFactory().createQcPosition(inWi, workQueue);
            if (qcPos == null) {
                return null;
            }

            // Create a SingleTwinBuildTarget if the WI is twinnable for DTLS and its twin companion can be found.
            if (isTwinnableForDtls(inWi)) {
                // A twinnable WI whose companion is missing falls through to the plain
                // SingleTarget below, after the warning.
                WorkInstruction wiComp = inWi.getTwinCompanion();
                if (wiComp != null) {
                    BaseTlsTransformerUtils.logAtDebug(LOGGER, "createTargetSubclass() found che = %s with %s twinned with %s %s: ",
                            inWi.getWiItv(), inWi.describeWi(), wiComp.getWiTwinWith(), wiComp.describeWi());
                    QCPosition qcPosComp = getPositionFactory().createQcPosition(wiComp, workQueue);
                    if (qcPosComp != null) {
                        return createSingleTwinBuildTarget(inWi, qcPos, wiComp, qcPosComp, inAddSeqInfo, inMeterMark);
                    }
                }
                LOGGER.warn(inWi.describeWi() + " is " + inWi.getWiTwinWith() + ", but twin companion cannot be found inside createTargetSubclass()," +
                        " will proceed to create SingleTarget");
            }
            return createSingleTarget(inWi, qcPos, inAddSeqInfo, inMeterMark);
        }

        // Equipment position or no bin
        if (locPos.isEQPC() || locPos.getPosBin() == null) {
            // This check comes after the QC check, so a QC-accessible position with no bin still
            // gets a QCPosition rather than a NoPosition.
            NoPosition noPos = new NoPosition();
            return createSingleTarget(inWi, noPos, inAddSeqInfo, inMeterMark);
        }

        // In yard
        if (locPos.isYardPosition()) {
            // The WI's door direction is used unless the door info supplies a non-null first-UFV
            // direction, which then overrides it.
            DoorDirectionEnum doorDir = inWi.getWiDoorDirection();
            if (inTargetDoorInfo != null && inTargetDoorInfo.getUfv1DoorDir() != null) {
                doorDir = inTargetDoorInfo.getUfv1DoorDir();
            }

            CompassDirectionEnum doorCompass = BaseTlsCompassDirectionUtil.getCompassDirection(doorDir, locPos);
            SlotPosition slotPos = getPositionFactory().createSlotPosition(locPos, doorCompass);
            if (slotPos == null) {
                return null;
            }
            return createSingleTarget(inWi, slotPos, inAddSeqInfo, inMeterMark);
        }

        // Any position not matched above, such as a non-yard position with a bin, gives no target.
        return null;
    }

    /**
     * For cases in which the TOS presents a Work Instruction inside a yard position, but DTLS expects a slot position rather than a bay.
     *
     * @param inPos A location position corresponding to a yard position.
     * @return The corresponding SlotPosition.
     */
    @NotNull
    public SlotPosition createSlotPosForYardPos(@NotNull LocPosition inPos) throws BizViolation {
        // Unlike createTargetSubclass, this method throws instead of returning null, both for a
        // non-yard position and when no SlotPosition can be built.
        if (!inPos.isYardPosition()) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                    String.format("createSlotPosForYardPos: Expected a yard position, found %s", inPos));
        }

        // The door direction here comes from the position's own orientation, not from a WI.
        DoorDirectionEnum doorDir = DoorDirectionEnum.getEnum(inPos.getPosOrientation());
        CompassDirectionEnum doorCompass = BaseTlsCompassDirectionUtil.getCompassDirection(doorDir, inPos);
        SlotPosition slotPos = getPositionFactory().createSlotPosition(inPos, doorCompass);
        if (slotPos == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                    String.format("createSlotPosForYardPos: Unable to construct SlotPosition for %s", inPos));
        }
        return slotPos;
    }

    /**
     * Only the first handling position is marked. For a twin build that is the primary target's
     * position; the composition member is left unchanged. Null and other target types are ignored.
     */
    public void setTargetPositionTentative(@Nullable TargetBase inTarget, boolean inTentative) {
        if (inTarget != null) {
            if (inTarget instanceof SingleTarget) {
                ((SingleTarget) inTarget).getHandlingPosition().get(0).setTentative(inTentative);
            }
            else if (inTarget instanceof SingleTwinBuildTarget) {
                ((SingleTwinBuildTarget) inTarget).getTarget().getHandlingPosition().get(0).setTentative(inTentative);

            }

        }
    }

    /**
     * Checks if a WI has a type that's relevant for DTLS twins and it's in a twin with another WI that's also relevant for DTLS.
     *
     * @param inWi A Work Instruction.
     * @return True if the WI is twinned (with another WI) in a manner that's relevant for DTLS.
     */
    public boolean isTwinnableForDtls(@NotNull WorkInstruction inWi) {
        // Must have a twin relationship with the previous or next WI.
        boolean twinnable = TwinWithEnum.NEXT.equals(inWi.getWiTwinWith()) || TwinWithEnum.PREV.equals(inWi.getWiTwinWith());
        // Must be one of the move kinds twinnable for DTLS.
        twinnable = twinnable && Arrays.asList(MOVE_KINDS_TWINNABLE_FOR_DTLS).contains(inWi.getWiMoveKind());

        // Both conditions must hold: a NEXT or PREV twin relationship, and a move kind listed in
        // MOVE_KINDS_TWINNABLE_FOR_DTLS. With that list holding only VeslLoad, a twinned discharge
        // is not twinnable here.
        return twinnable;
    }

    /**
     * Creates a new SingleTarget from the given work instruction and position,  and if present, the passed target.
     *
     * @param inTarget                    An optional SingleTarget whose fields will be added to.
     * @param inWi                        The associated Work Instruction.
     * @param inPos                       The position to create the target to.
     * @param inAddSequencingInformation  A flag.  True if this target should contain sequencing information.
     * @param inMeterMark                 Pass null for STS move/block loads, or pass a meter mark in mm.
     * @return A newly constructed SingleTarget object.
     */
    @NotNull
    private SingleTarget createSingleTarget(@Nullable SingleTarget inTarget, @NotNull WorkInstruction inWi, @NotNull PositionBase inPos,
                                            boolean inAddSequencingInformation, @Nullable Long inMeterMark) {
        // A passed target is filled in place and returned, so a subclass instance such as
        // CompositionMembers comes back with its own type.
        SingleTarget single = inTarget != null ? inTarget : new SingleTarget();

        // Handling position
        single.getHandlingPosition().add(0, inPos);

        // Container ID of the target
        single.setContainerID(DtlsTransformerUtils.createContainerID(inWi.getPrimaryEqId()));

        // Sequencing information
        boolean isQcPos = inPos instanceof QCPosition;
        // Whether the position is a QCPosition decides whether meter mark, stow factor and weight
        // margin go into the sequencing information.
        if (inAddSequencingInformation) {
            single.setSequencingInformation(createSequencingInformation(inWi, isQcPos, inMeterMark));
        }

        return single;
    }

    /**
     * This overload always starts from a fresh SingleTarget.
     */
    @NotNull
    private SingleTarget createSingleTarget(@NotNull WorkInstruction inWi, @NotNull PositionBase inPos,
                                            boolean inAddSequencingInformation, @Nullable Long inMeterMark) {
        return createSingleTarget(new SingleTarget(), inWi, inPos, inAddSequencingInformation, inMeterMark);
    }

    /**
     * Creates a SingleTwinBuildTarget from a single and a composition target.
     *
     * @param inWi                       The WI to use for the primary target.
     * @param inPos                      The queue's position.
     * @param inWiComp                   The associated composition's work instruction (the companion - twin mate).
     * @param inPosComp                  The composition's position.
     * @param inAddSequencingInformation A flag.  True if this target should contain sequencing information about the loads.
     * @param inMeterMark                Pass null for QC STS move loads, or pass a meter mark in mm.
     * @return A newly constructed SingleTwinBuildTarget object.
     */
    @NotNull
    private SingleTwinBuildTarget createSingleTwinBuildTarget(@NotNull WorkInstruction inWi, @NotNull PositionBase inPos,
                                                              @NotNull WorkInstruction inWiComp, @NotNull PositionBase inPosComp,
                                                              boolean inAddSequencingInformation, @Nullable Long inMeterMark) {
        SingleTwinBuildTarget twinBuild = new SingleTwinBuildTarget();

        SingleTarget target = createSingleTarget(inWi, inPos, inAddSequencingInformation, inMeterMark);
        // The cast holds because createSingleTarget returns the same CompositionMembers instance
        // it was given. The companion gets the same meter mark and sequencing flag as the primary
        // WI.
        CompositionMembers comp = (CompositionMembers) createSingleTarget(new CompositionMembers(), inWiComp, inPosComp, inAddSequencingInformation, inMeterMark);

        // Relative position onto the twin target (the primary WI in the composition members)
        comp.setRelativePosition(getPositionFactory().getTwinTargetVsCompanionCardinal("SingleTwinBuildTarget.relativePosition", inWiComp, inWi));

        twinBuild.setTarget(target);
        twinBuild.setCompositionMembers(comp);

        return twinBuild;
    }

    /**
     * Computes the sequencing information for a particular Work Instruction.
     *
     * @param inWi                 A Work Instruction
     * @param inIsQcPosition       Indicates whether the associated wi is in the QC position.
     * @param inVesselQcMeterMark  Pass null for WI/STS move/block loads, or for WI/STS discharges pass a meter mark in mm.
     * @return The overall sequencing information of the WI.
     */
    @NotNull
    private SequencingInformation createSequencingInformation(@NotNull WorkInstruction inWi, boolean inIsQcPosition, @Nullable Long inVesselQcMeterMark) {
        // These checks throw a NullPointerException, not a BizViolation, so a WI without a work
        // queue or named POW fails outside the declared BizViolation path.
        WorkQueue wq = inWi.getWiWorkQueue();
        Preconditions.checkNotNull(wq, "No WorkQueue available in WI %s", inWi.describeWi());
        PointOfWork pow = wq.getWqPowViaWorkShift();
        Preconditions.checkNotNull(pow, "Expect POW to be validated before");
        Preconditions.checkNotNull(pow.getPointofworkName(), "Expect POW to have a name");

        SequencingInformation seqInfo = new SequencingInformation();

        // Virtual buffer ID
        if (inWi.getWiMoveKind() == WiMoveKindEnum.RailLoad || inWi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
            // Rail moves use the nominated CHE's short name as the virtual buffer. If no CHE is
            // nominated, the POW name is used, as for every other move kind.
            Che nominatedChe = inWi.getWiNominatedChe();
            if (nominatedChe == null) {
                LOGGER.warn("WiNominatedChe == null for a rail " + inWi.describeWi() + ", will set SequencingInformation.VirtualBufferID to the POW " +
                        pow.getPointofworkName());
                seqInfo.setVirtualBufferID(pow.getPointofworkName());
            } else {
                // A CHE that is not an RMG is only logged; its short name is still used.
                if (nominatedChe.getCheKindEnum() != CheKindEnum.RMG) {
                    LOGGER.warn(
                            "WiNominatedChe == " + nominatedChe + " has an unexpected CHE kind for a rail move, but continuing to use it for SequencingInformation.VirtualBufferID");
                }
                seqInfo.setVirtualBufferID(nominatedChe.getCheShortName());
            }
        } else {
            seqInfo.setVirtualBufferID(pow.getPointofworkName());
        }

        // Queue ID
        seqInfo.setQueueID(wq.getWqName());

        // Queue sequence - falls back to 0 when the WQ has no order.
        if (wq.getWqOrder() == null) {
            // A missing work queue order becomes queue sequence 0.0 rather than leaving the field
            // unset.
            LOGGER.warn("createSequencingInformation(" + wq + ") found null QueueSequence, will set SequencingInformation.QueueSequence to 0 ");
            seqInfo.setQueueSequence(0.0);
        } else {
            seqInfo.setQueueSequence(wq.getWqOrder());
        }

        // Sequence
        seqInfo.setSequence(inWi.getWiSequence());

        // Logical predecessor, skipped for a DTLS twin WI that is twinned with its previous WI.
        WorkInstruction logicalPredecessor = getControlFinder().findLogicalPredecessorForWiInWq(inWi, null);
        // Only the WI that is DTLS-twinned with its previous WI skips the predecessor. The NEXT
        // member of the pair still reports its logical predecessor.
        if (logicalPredecessor != null && !(TwinWithEnum.PREV.equals(inWi.getWiTwinWith()) && isTwinnableForDtls(inWi))) {
            seqInfo.setLogicalPredecessor(DtlsTransformerUtils.createContainerID(logicalPredecessor.getPrimaryEqId()));
        }

        // These fields are set only for QC positions. A given meter mark wins over the work
        // queue's bay offset in mm.
        if (inIsQcPosition) {
            // Meter mark
            seqInfo.setMeterMark(inVesselQcMeterMark != null ? inVesselQcMeterMark : getPositionFactory().calculateWqBayOffsetInMm(wq));

            // Stow factor
            seqInfo.setStowFactor(calculateStowFactor(inWi));

            // Weight margin
            seqInfo.setWeightMargin(calculateWeightMargin(inWi));
        }

        return seqInfo;
    }

    /**
     * The position factory is fetched on every call rather than held in a field.
     */
    public DtlsPositionFactory getPositionFactory() {
        return DtlsPositionFactory.getInstance(getControlManager(), getControlFinder());
    }

    // Currently only vessel load moves are twinnable for DTLS.
    public static final WiMoveKindEnum[] MOVE_KINDS_TWINNABLE_FOR_DTLS = {WiMoveKindEnum.VeslLoad};
    private static final Logger LOGGER = Logger.getLogger(DtlsTargetFactory.class);
    private static final String FLD_COMPOSITION_ORIENTATION = "CompositionOrientation";
    private static final String FLD_TWIN_RELATIVE_POSITION = "TwinRelativePosition";
    private static final String DEFAULT_DRIVETIME_QUERY_ID = "1";
}
