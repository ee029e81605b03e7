/*
 * Abstract base for outbound TLS transformers that derive position data from work queues and work
 * instructions. It computes a work queue's bay offset along the berth in millimetres, the quay
 * crane name, vessel bay names and indices, and the compass directions of vessel bow, berth, and a
 * twin target relative to its companion. The control manager and finder are injected once at
 * construction and reached by subclasses through protected getters; most lookups go through the
 * manager. BizViolations and missing data are logged and replaced by defaults such as 0, "0",
 * UNKNOWN or the work queue row, rather than propagated.
 */
package com.talbero.control.esb.basetls.transformers.outbound;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IWqBerthDetails;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.vessel.business.operation.CellSection;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTlsPositionFactory {

    /**
     * Constructor for initializing manager and finder references.
     *
     * @param inControlManager Control Manager.
     * @param inControlFinder  Control Finder.
     */
    protected BaseTlsPositionFactory(@NotNull IControlManager inControlManager, @NotNull IControlFinder inControlFinder) {
        this._controlManager = inControlManager;
        this._controlFinder = inControlFinder;
    }

    /**
     * A BizViolation from the lookup gives 0, and a negative result is clamped to 0 before the
     * conversion. Example: 12345 cm becomes 123450 mm, while -50 cm becomes 0.
     */
    public long calculateWqBayOffsetInMm(@NotNull WorkQueue inWq) {
        long wqBayBerthLocCm;
        try {
            wqBayBerthLocCm = getControlManager().findWQBayBerthLocationCm(inWq);
        } catch (BizViolation inBizViolation) {
            BaseTlsTransformerUtils.logAtWarn(LOGGER, "Not able to produce berthLocation for Wq %s, reason: %s", inWq, inBizViolation);
            wqBayBerthLocCm = 0;
        }

        if (wqBayBerthLocCm < 0) {
            BaseTlsTransformerUtils.logAtWarn(LOGGER, String.format("WorkQueue bay berth location resulted in %s cm, will be adjusted to '0' for (%s).", wqBayBerthLocCm, inWq.getWqName()));
            wqBayBerthLocCm = 0;
        }

        return wqBayBerthLocCm * 10; // centimeters to millimeters
    }

    /**
     * The crane identifier is the name of the point of work reached through the queue's work
     * shift. It is null, with an info log, when there is no point of work.
     */
    @Nullable
    public String getQcId(@NotNull WorkQueue inWq) {
        PointOfWork pointOfWork = inWq.getWqPowViaWorkShift();
        if (pointOfWork == null) {
            BaseTlsTransformerUtils.logAtInfo(LOGGER, "Cannot determine point of work for WQ (%s)", inWq.getWqName());
            return null;
        }
        return pointOfWork.getPointofworkName();
    }

    /**
     * The vessel position's bin has a cell section as its parent, and the bay name is taken from
     * that section. 40-foot units use the ALTERNATE row name, while any other length, including
     * null, uses STANDARD. A non-vessel position gives "0" and an error log.
     */
    public String extractBayNameFromVesselCell(@NotNull LocPosition inVesselPos, @Nullable EquipBasicLengthEnum inLength) {
        String bay = "0";
        if (inVesselPos.isVesselPosition()) {
            CellSection section = (CellSection) Roastery.getHibernateApi().downcast(inVesselPos.getPosBin().getAbnParentBin(), CellSection.class);
            bay = section.getUserRowName(EquipBasicLengthEnum.BASIC40.equals(inLength) ? BinNameTypeEnum.ALTERNATE : BinNameTypeEnum.STANDARD);
        } else {
            BaseTlsTransformerUtils.logAtError(LOGGER, "Expecting LocTypeEnum.VESSEL for vesselPosition %s!", inVesselPos);
        }

        return bay;
    }

    /**
     * The WI's own vessel to-position wins, named according to its unit's basic length. Otherwise
     * the berth details' bay identifier is used, with an empty string when it is null. A
     * BizViolation anywhere in the try falls back to the work queue row.
     */
    public String determineVesselBayID(@NotNull WorkInstruction inWi, @NotNull WorkQueue inWq) {
        try {
            LocPosition wiToPosition = inWi.getWiToPosition();

            if (wiToPosition != null && wiToPosition.isVesselPosition()) {
                return extractBayNameFromVesselCell(wiToPosition, inWi.getWiUfv().getBasicLength());
            }

            IWqBerthDetails wqBerthDetails = getControlManager().getWqBerthDetails(inWq);
            String wqBdBayIdentifier = wqBerthDetails.getBayIdentifier();
            return (wqBdBayIdentifier != null ? wqBdBayIdentifier : "");

        } catch (BizViolation inBizViolation) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "Failed to determine bayID using wqBerthDetails (using wqRow as alternative now), reason: %s", inBizViolation.getMessage());
            return inWq.getWqRow();
        }
    }

    /**
     * Gives UNKNOWN when the WI has no work queue, or when finding the berthing or its bow
     * direction throws a BizViolation.
     */
    @NotNull
    public CompassDirectionEnum getVesselBowDirection(@NotNull WorkInstruction inWi) {
        WorkQueue wq = inWi.getWiWorkQueue();
        if (wq == null) {
            LOGGER.error("Can't determine wi.workQueue, getVesselBowDirection returning UNKNOWN");
            return CompassDirectionEnum.UNKNOWN;
        }

        CompassDirectionEnum vesselDir;
        try {
            VesselVisitBerthing vvb = getControlManager().findBerthingForVesselWorkQueue(wq);
            vesselDir = getControlManager().getVesselCompassDirection(vvb);
        } catch (BizViolation inBizViolation) {
            vesselDir = CompassDirectionEnum.UNKNOWN;
            LOGGER.error("Can't determine vessel bow direction, reason: " + inBizViolation);
        }

        return vesselDir;
    }

    /**
     * Follows the same path as getVesselBowDirection but asks for the berth's compass direction
     * instead of the vessel's.
     */
    @NotNull
    public CompassDirectionEnum getBerthDirection(@NotNull WorkInstruction inWi) {
        WorkQueue wq = inWi.getWiWorkQueue();
        if (wq == null) {
            LOGGER.error("Can't determine wi.workQueue, getBerthDirection returning UNKNOWN");
            return CompassDirectionEnum.UNKNOWN;
        }

        CompassDirectionEnum berthDir;
        try {
            VesselVisitBerthing vvb = getControlManager().findBerthingForVesselWorkQueue(wq);
            berthDir = getControlManager().getBerthCompassDirection(vvb);
        } catch (BizViolation inBizViolation) {
            berthDir = CompassDirectionEnum.UNKNOWN;
            LOGGER.error("Can't determine berth direction, reason: " + inBizViolation);
        }

        return berthDir;
    }

    /**
     * If the target bay index is at least the companion's, the result is the vessel bow heading;
     * otherwise it is the opposite heading. Example: target bay 14 and companion bay 12 give the
     * bow heading, while 12 against 14 give its opposite; equal bays give the bow heading. A
     * missing to-position on either WI gives UNKNOWN.
     */
    public CompassDirectionEnum getTwinTargetVsCompanionDirection(@NotNull String inFieldDescription, @NotNull WorkInstruction inWiTarget, @NotNull WorkInstruction inWiComp) {
        final LocPosition wiToPos = inWiTarget.getWiToPosition();
        final LocPosition wiCompToPos = inWiComp.getWiToPosition();

        if (wiToPos == null || wiCompToPos == null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("Can't determine %s because 1 or both wi.toPosition == null (wiToPos=%s, wiCompToPos=%s)", inFieldDescription, wiToPos, wiCompToPos));
            return CompassDirectionEnum.UNKNOWN;
        }

        final CompassDirectionEnum vesselDir = getVesselBowDirection(inWiTarget);
        final long bayTarg = extractBayIndexFromVesselCell(wiToPos);
        final long bayComp = extractBayIndexFromVesselCell(wiCompToPos);

        CompassDirectionEnum twinCompass = bayTarg >= bayComp ? vesselDir : CompassDirectionUtils.getOppositeDirection(vesselDir);
        BaseTlsTransformerUtils.logAtDebug(LOGGER, "%s for target-wi(%s)=(%s), based on: vesselbow heading=(%s),target-bayIdx=(%s),twin-bayIdx=(%s)",
                inFieldDescription, inWiTarget.describeWi(), twinCompass, vesselDir, bayTarg, bayComp);

        return twinCompass;
    }

    /**
     * The bay index is the row index of the cell section above the position's bin. A non-vessel
     * position, or any index of 0 or below, yields 0, so such a position compares as the lowest
     * bay.
     */
    private static long extractBayIndexFromVesselCell(@NotNull LocPosition inVesselPos) {
        long bayIdx = -1;
        if (inVesselPos.isVesselPosition()) {
            CellSection section = (CellSection) Roastery.getHibernateApi().downcast(inVesselPos.getPosBin().getAbnParentBin(), CellSection.class);
            bayIdx = section.getAsnRowIndex();
        } else {
            BaseTlsTransformerUtils.logAtError(LOGGER, "Expecting LocTypeEnum.VESSEL for vesselPosition %s!", inVesselPos);
        }

        if (bayIdx <= 0) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "Can't extract proper bayIdx(%s) from vesselPosition %s", bayIdx, inVesselPos);
            bayIdx = 0L;
        }

        return bayIdx;
    }

    /**
     * The manager and finder are set once by the constructor and shared by all methods of the
     * instance.
     */
    @NotNull
    protected IControlManager getControlManager() {
        return _controlManager;
    }

    @NotNull
    protected IControlFinder getControlFinder() {
        return _controlFinder;
    }

    private final static Logger LOGGER = Logger.getLogger(BaseTlsPositionFactory.class);

    public final static String STATIC_POS_ON_CHASSIS = "1";

    private IControlManager _controlManager;
    private IControlFinder _controlFinder;
}
