package com.talbero.control.business.api;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum;
import com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.Position;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.operation.CellSection;
import com.talbero.vessel.business.operation.CellStack;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.util.Arrays;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum.LANDSIDE;
import static com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum.WATERSIDE;
import static com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum.CENTER;
import static com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD;
import static com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD;
import static com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum.UNKNOWN;

/**
 * This class houses methods used in generating the spreader and hoist orientation at discharge and load for a containerized unit carrier visit.
 */
public final class SpreaderOrientationResolver {

    /**
     * Get a SpreaderOrientation. An orientation describes the desired spreader position and hoist position.
     *
     * @param inWorkInstruction WorkInstruction used to determine spreader position
     * @return SpreaderOrientation
     */
    @NotNull
    public static SpreaderOrientation getSpreaderOrientation(@NotNull final WorkInstruction inWorkInstruction) {
        // Spreader and hoist are resolved independently, so either one may be UNKNOWN or CENTER
        // while the other is known.
        final SpreaderPositionEnum relativeSpreaderPosOnCarrier = findSpreaderPosition(inWorkInstruction);
        final HoistPositionEnum relativeHoistPosOnCarrier = findHoistPos(inWorkInstruction);
        return new SpreaderOrientation(relativeSpreaderPosOnCarrier, relativeHoistPosOnCarrier);
    }

    /**
     * Computes the "vessel orientation" for the given CarrierVisit.
     *
     * @param inCarrierVisit CarrierVisit
     * @return true iff the carrier visit has high bollard to fwd (normal) vessel orientation, false iff low bollard is fwd, null iff indeterminate
     */
    @Nullable
    public static Boolean getHighBollardForwardIndicatorFor(@NotNull final CarrierVisit inCarrierVisit) {
        final VesselVisitBerthing vvb = getVesselVisitBerthing(inCarrierVisit);
        if (vvb == null) {
            return null;
        }
        // The control manager bean is looked up on every call.
        final IControlManager controlManager = (IControlManager)Roastery.getBean("controlManager");
        return controlManager.getHighBollardForwardIndicator(vvb);
    }

    /**
     * Returns an indicator which is true if the fwd twin/tandem position is the fwd(lower sequence) position.
     * Note: indicator is false if the fwd twin/tandem position is the aft(higher sequence) position. Note also that
     * indicator can be null if we can't determine the answer
     * @param inWiLocPosition the positionId to_position.
     * @param inTwinWiLocPosition the Twin/Tandem positionId to_position.
     * @return true if the fwd twin/tandem position is the fwd, false if the aft twin/tandem position is the aft, and null if indeterminate.
     */
    @Nullable
    public static Boolean isPosForwardToTwinPos(@NotNull final Position inWiLocPosition, @NotNull final Position inTwinWiLocPosition) {
        // An empty comparison is folded into 0, so "no answer" and "same section" both lead to
        // null below. A negative value means this position has the lower section index, i.e. it is
        // forward.
        final int compare = BinModelHelper.compareSectionIndex(inWiLocPosition, inTwinWiLocPosition).orElse(0);
        if (compare < 0) {
            return Boolean.TRUE;
        } else if (compare > 0) {
            return Boolean.FALSE;
        }
        if (ourLogger.isDebugEnabled()) {
            ourLogger.debug("cannot determine twin orientation for positions: " + Arrays.asList(inWiLocPosition, inTwinWiLocPosition));
        }
        return null;
    }

    /**
     * Returns an indicator which is true if the row is forwards of the twin row position
     * @param inRowIndex the row index
     * @param inTwinRowIndex the Twin/Tandem row index.
     * @return true if the fwd twin/tandem position is the fwd row, false if the aft twin/tandem position is the aft row
     */
    @NotNull
    public static Boolean isRowForwardToTwinRow(long inRowIndex, long inTwinRowIndex) {
        // Equal row indexes give false, never an indeterminate answer.
        return inRowIndex < inTwinRowIndex;
    }

    /**
     * convert forwardness indicators to the appropriate spreader position.
     * @param inIsHighBollardForward @code{true} iff high bollard is fwd
     * @param inPosIsForward         @code{true} iff position is fwd
     * @return the SpreaderPositionEnum
     */
    @NotNull
    public static SpreaderPositionEnum getSpreaderPositionEnum(@NotNull final Boolean inIsHighBollardForward, @NotNull final Boolean inPosIsForward) {
        // HIGHBOLLARD when both indicators agree, otherwise LOWBOLLARD. If high bollard is forward
        // and the position is forward, the result is HIGHBOLLARD. If low bollard is forward and
        // the position is aft, the result is also HIGHBOLLARD.
        return inPosIsForward.equals(inIsHighBollardForward) ? HIGHBOLLARD : LOWBOLLARD;
    }

    private SpreaderOrientationResolver() {
        // never
    }

    /**
     * Returns either @code{SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD} or @code{SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD}
     * if the the work instruction's slot and the movekind can be used in conjunction with the berth orientation knowledge to determine
     * or infer which bollard is facing the crane ashore. Returns SpreaderPositionEnum.CENTER if the move does not involve a twin lift.
     * @param inWorkInstruction the work instruction for which we may determine the spreader position
     * @return the spreader position
     */
    @NotNull
    private static SpreaderPositionEnum findSpreaderPosition(@NotNull final WorkInstruction inWorkInstruction) {
        final LocPosition wiPos = getPosition(inWorkInstruction);
        if (null == wiPos) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("wiPos is null for (%s)", inWorkInstruction.describeWi()));
            }
            return UNKNOWN;
        }

        if (!wiPos.isVesselPosition()) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("wiPos is not a Vessel Position (%s)", inWorkInstruction.describeWi()));
            }
            return UNKNOWN;
        }

        // A missing persistent object is logged and then handled like an unresolved carrier visit,
        // giving UNKNOWN.
        CarrierVisit cv = null;
        try {
            cv = getCarrierVisit(wiPos, inWorkInstruction);
        } catch (ObjectNotFoundException inEx) {
            ourLogger.error(inEx);
        }

        if (null == cv) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("cv is null for (%s)", inWorkInstruction.describeWi()));
            }
            return UNKNOWN;
        }

        // Position and carrier visit are checked first, so a single lift on a non-vessel position
        // still yields UNKNOWN rather than CENTER.
        if (!inWorkInstruction.isTwinLiftAtQCIntended()) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("(%s) is planned as single lift/fetch", inWorkInstruction.describeWi()));
            }
            return CENTER;
        }

        final WorkInstruction twinWi = inWorkInstruction.getTwinCompanion();
        if (null == twinWi) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("twinWi is null for (%s)", inWorkInstruction.describeWi()));
            }
            return CENTER;
        }

        final LocPosition twinWiPos = getPosition(twinWi);
        if (null == twinWiPos) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("twinWiPos is null for (%s)", inWorkInstruction.describeWi()));
            }
            return CENTER;
        }

        // Both the position comparison and the twin-link fallback need the bollard orientation, so
        // an indeterminate value ends here with UNKNOWN.
        final Boolean isHighBollardForwardIndicator = getHighBollardForwardIndicatorFor(cv);
        if (null == isHighBollardForwardIndicator) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug("indeterminate container high bollard forward indicator for CarrierVisit: " + cv);
            }
            return UNKNOWN;
        }

        final Boolean posForwardIndicator = isPosForwardToTwinPos(wiPos, twinWiPos);
        if (null == posForwardIndicator) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("null position forward for (%s), so trying to get spreader position from vessel orientation and from twin orientaion", inWorkInstruction.getPrimaryKey()));
            }
            // The fallback relies on the twin link recorded on the instruction when the positions
            // cannot be ordered.
            final TwinWithEnum wiTwinWith = inWorkInstruction.getWiTwinWith();
            if (TwinWithEnum.NONE.equals(wiTwinWith)) {
                if (ourLogger.isDebugEnabled()) {
                    ourLogger.debug(String.format("indeterminate wiTwinWith(%s) for (%s)", TwinWithEnum.NONE, inWorkInstruction.describeWi()));
                }
                return UNKNOWN;
            }
            // Only NEXT counts as twin forward. Any other value except NONE is treated as twin
            // aft.
            final boolean twinIsFwd = TwinWithEnum.NEXT.equals(wiTwinWith);
            // With high bollard forward, twin NEXT gives HIGHBOLLARD. With low bollard forward,
            // twin NEXT gives LOWBOLLARD.
            if (Boolean.TRUE.equals(isHighBollardForwardIndicator)) {
                return twinIsFwd ? HIGHBOLLARD : LOWBOLLARD;
            } else {
                return twinIsFwd ? LOWBOLLARD : HIGHBOLLARD;
            }
        }

        return getSpreaderPositionEnum(isHighBollardForwardIndicator, posForwardIndicator);
    }

    /**
     * Returns the hoist orientation for the work instruction. Returns HoistPositionEnum.CENTER if the move did not involve a tandem lift
     * @param inLoadWorkInstruction the work instruction for which to determine the hoist orientation
     * @return the hoist orientation
     */
    @NotNull
    private static HoistPositionEnum findHoistPos(@NotNull final WorkInstruction inLoadWorkInstruction) {
        final LocPosition wiPos = getPosition(inLoadWorkInstruction);
        if (wiPos == null) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("wiPos is null for (%s)", inLoadWorkInstruction.describeWi()));
            }
            return HoistPositionEnum.UNKNOWN;
        }

        if (!wiPos.isVesselPosition()) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("wiPos is not a Vessel Position (%s)", inLoadWorkInstruction.describeWi()));
            }
            return HoistPositionEnum.UNKNOWN;
        }

        CarrierVisit cv = null;
        try {
            cv = getCarrierVisit(wiPos, inLoadWorkInstruction);
        } catch (ObjectNotFoundException inEx) {
            ourLogger.error(inEx);
        }
        if (cv == null) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("cv is null for (%s)", inLoadWorkInstruction.describeWi()));
            }
            return HoistPositionEnum.UNKNOWN;
        }

        // An empty set means no tandem lift, so the hoist stays CENTER.
        final Set<WorkInstruction> tandemSet = inLoadWorkInstruction.getOtherWorkInstructionsInTandemSet();
        // A lift with no tandem partners skips the berthing lookup entirely.
        if (tandemSet.isEmpty()) {
            return HoistPositionEnum.CENTER;
        }

        // The twin shares the tandem set, so it is removed to leave only the tandem partner. If
        // only the twin was present, the result is CENTER.
        final WorkInstruction twinWi = inLoadWorkInstruction.getTwinCompanion();
        if (twinWi != null) {
            tandemSet.remove(twinWi);
        }

        // Only one remaining instruction is used. With several, which one is picked follows the
        // set's iteration order.
        final WorkInstruction tandemWi = tandemSet.iterator().hasNext() ? tandemSet.iterator().next() : null;
        if (tandemWi == null) {
            return HoistPositionEnum.CENTER;
        }

        final LocPosition tandemWiPos = getPosition(tandemWi);
        if (tandemWiPos == null) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("tandemWiPos is null for (%s)", tandemWi.describeWi()));
            }
            return HoistPositionEnum.UNKNOWN;
        }

        final VesselVisitBerthing vvb = getVesselVisitBerthing(cv);
        if (vvb == null) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug(String.format("vvb is null for (%s)", cv));
            }
            return HoistPositionEnum.UNKNOWN;
        }
        final BerthSideTypeEnum berthSideTypeEnum = vvb.getBrthgShipSideTo();
        // This is checked only with assertions enabled. Without them, a null side fails both enum
        // checks in getTandemHoistOrientation and yields UNKNOWN.
        assert berthSideTypeEnum != null;

        return getTandemHoistOrientation(berthSideTypeEnum, wiPos, tandemWiPos);
    }

    /**
     * Maps ship side and the two cell-stack column indexes to the hoist facing this lift. Any
     * missing cell stack gives UNKNOWN.
     */
    @NotNull
    private static HoistPositionEnum getTandemHoistOrientation(@NotNull final BerthSideTypeEnum inBerthSideTypeEnum, @NotNull Position inPosition, @NotNull Position inTandemPosition) {

        // Only the two ship sides can be mapped to a hoist. Any other berth side yields UNKNOWN.
        if (!BerthSideTypeEnum.PORTSIDE.equals(inBerthSideTypeEnum) && !BerthSideTypeEnum.STARBOARD.equals(inBerthSideTypeEnum)) {
            ourLogger.error("Cannot resolve hoist position for " + inBerthSideTypeEnum);
            return HoistPositionEnum.UNKNOWN;
        }

        final CellStack wiCellStack = getCellStack(inPosition);
        if (wiCellStack == null) {
            ourLogger.error(String.format("wiCellStack is null for position(%s)", inPosition));
            return HoistPositionEnum.UNKNOWN;
        }

        final CellStack tandemWiCellStack = getCellStack(inTandemPosition);
        if (tandemWiCellStack == null) {
            ourLogger.error(String.format("tandemWiCellStack is null for position(%s)", inTandemPosition));
            return HoistPositionEnum.UNKNOWN;
        }

        final long columnIndexForWi = wiCellStack.getAstColIndex();
        final long columnIndexForTandemWi = tandemWiCellStack.getAstColIndex();
        // Column parity decides which hoist handles this lift. Both starboard branches work out as
        // follows: columns 3 and 1 give LANDSIDE, 2 and 4 give LANDSIDE, 1 and 2 give LANDSIDE,
        // and 2 and 1 give WATERSIDE.
        final boolean isColumnIndexOdd = columnIndexForWi % 2 == 1;
        final boolean isColumnIndexOddForTandem = columnIndexForTandemWi % 2 == 1;

        if (BerthSideTypeEnum.STARBOARD.equals(inBerthSideTypeEnum)) {
            // Consider a vessel berthed to starboard, a STS crane is pointing to the vessel and hoist is on the waterside

            // note that the column index numbering base(first column) is 1 in ASTs
            if (isColumnIndexOdd != isColumnIndexOddForTandem) {
                // With mixed parity, only the question of whether this lift is in column 1
                // matters, so a pair such as 3 and 4 resolves to WATERSIDE.
                return (columnIndexForWi == 1) ? LANDSIDE : WATERSIDE;
            }

            if (isColumnIndexOdd) {
                return (columnIndexForWi > columnIndexForTandemWi) ? LANDSIDE : WATERSIDE;
            } else {
                return (columnIndexForWi < columnIndexForTandemWi) ? LANDSIDE : WATERSIDE;
            }
        }

        // Only PORTSIDE reaches this point. Every outcome here is the mirror of the starboard
        // rules above.
        if (isColumnIndexOdd != isColumnIndexOddForTandem) {
            return (columnIndexForWi == 1) ? WATERSIDE : LANDSIDE;
        }

        if (isColumnIndexOdd) {
            return (columnIndexForWi < columnIndexForTandemWi) ? LANDSIDE : WATERSIDE;
        } else {
            return (columnIndexForWi > columnIndexForTandemWi) ? LANDSIDE : WATERSIDE;
        }
    }

    /**
     * Uses the visit's last berthing, so orientation follows the most recent berth. Returns null
     * if either lookup fails.
     */
    @Nullable
    private static VesselVisitBerthing getVesselVisitBerthing(@NotNull final CarrierVisit inCarrierVisit) {
        final VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inCarrierVisit);
        if (vvd == null) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug("Unable to resolve carrier visit " + inCarrierVisit + " to VesselVisitDetails");
            }
            return null;
        }

        // Only the last berthing is considered; earlier berthings of the same visit are ignored.
        final VesselVisitBerthing vvb = vvd.getLastBerthing();
        if (vvb == null) {
            if (ourLogger.isDebugEnabled()) {
                ourLogger.debug("Could not find VesselVisitBerthing for " + vvd);
            }
            return null;
        }
        return vvb;
    }

    /**
     * The vessel slot comes from the move kind. A load uses the to-position, a discharge uses the
     * unit's arrive position, and every other kind gives null.
     */
    @Nullable
    private static LocPosition getPosition(@NotNull WorkInstruction inWorkInstruction) {
        final WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();
        LocPosition position;

        if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
            position = inWorkInstruction.getWiToPosition();
        } else if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
            final UnitFacilityVisit unitFacilityVisit = inWorkInstruction.getWiUfv();
            // This is enforced only when assertions are enabled.
            assert unitFacilityVisit != null : "unitFacilityVisit is null";
            position = unitFacilityVisit.getUfvArrivePosition();
        } else {
            position = null;
        }

        if (position == null && ourLogger.isDebugEnabled()) {
            ourLogger.debug("could not find spreader orientation because locPosition is null for wiGkey(" + inWorkInstruction.getWiGkey() + ")");
        }
        return position;
    }

    /**
     * A load resolves the outbound visit and a discharge resolves the inbound visit, matching the
     * position chosen in getPosition. Other move kinds give null.
     */
    @Nullable
    private static CarrierVisit getCarrierVisit(@NotNull LocPosition inPosition, @NotNull WorkInstruction inWorkInstruction) {
        final WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();

        CarrierVisit cv;
        if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
            cv = inPosition.resolveOutboundCarrierVisit();
        } else if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
            cv = inPosition.resolveInboundCarrierVisit();
        } else {
            cv = null;
        }

        if (cv == null) {
            ourLogger.warn("Cannot resolve Carrier Visit from LocPosition: " + inPosition);
            return null;
        }
        return cv;
    }

    @Nullable
    private static AbstractBin getPosBin(@NotNull Position inPosition) {
        AbstractBin bin = inPosition.getPosBin();
        if (bin == null) {
            ourLogger.debug("Pos bin is null for : " + inPosition);
            return null;
        }
        return bin;
    }

    /**
     * Returns a stack only when the bin is at level 4 and is a CellStack. Otherwise it returns
     * null.
     */
    @Nullable
    private static CellStack getCellStack(@NotNull Position inPosition) {
        final AbstractBin bin = getPosBin(inPosition);

        if (bin != null && 4 == bin.getBinLevel() && AbstractBin.isBinInstanceOf(bin, CellStack.class)) {
            return (CellStack) HibernateApi.getInstance().downcast(bin, CellStack.class);
        }

        return null;
    }

    /**
     * Returns the parent of the cell stack only when it is at level 3 and is a CellSection.
     * Otherwise it returns null.
     */
    @Nullable
    private static CellSection getCellSection(@NotNull Position inPosition) {
        final CellStack cst = getCellStack(inPosition);
        if (cst == null) {
            return null;
        }

        final AbstractBin cellSectionBin = cst.getAbnParentBin();
        if (cellSectionBin != null && 3 == cellSectionBin.getBinLevel() && AbstractBin.isBinInstanceOf(cellSectionBin, CellSection.class)) {
            return (CellSection) HibernateApi.getInstance().downcast(cellSectionBin, CellSection.class);
        }

        return null;
    }

    private static final Logger ourLogger = Logger.getLogger(SpreaderOrientationResolver.class);
}
