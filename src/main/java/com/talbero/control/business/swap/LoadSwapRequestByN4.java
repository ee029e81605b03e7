/*
 * Evaluates a swap request for one load work instruction, given the QC's last fetch or put event
 * and its last known ECI position. The constructor takes the actual spreader orientation from the
 * ECI position and the planned one from the WI. It then queries for earlier fetch events to decide
 * whether this is the first lift of the work assignment, and from these values picks the swap
 * timing. Later queries compare hoist positions and check trolley and position type. They also
 * search the other load WIs currently on the QC platform for the tandem partner.
 */
package com.talbero.control.business.swap;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A swap request comprises a work instruction which is either BEING picked up from platform or put off on it.
 * The primary purpose if this class is to determine 3 things:
 * 1. What is the timing of the Swap (first lift - by main, after put completed)
 * 2. Determines the position of the sprdr before fetch/put starts or ends
 * 3. Have a complete picture of all the work instructions on the platform which are part of a swap
 */
public class LoadSwapRequestByN4 implements ILoadSwapRequest {

    public LoadSwapRequestByN4(@NotNull WorkInstruction inWi, @NotNull EciPosition inLastKnownEciPos, @NotNull EcEvent inLastRecordedEcEvent) {
        // Only QCFL or QCPL events pass; any other event makes Guava's checkArgument throw
        // IllegalArgumentException before any field is set.
        Preconditions.checkArgument(isQcFetchOrPutEvent(inLastRecordedEcEvent), String.format("Invalid EcEvent (%s), only QCFL and QCPL allowed", inLastRecordedEcEvent));
        _wi = inWi;
        _lastKnownEciPos = inLastKnownEciPos;
        // Falling back to the unknown orientation keeps both orientation fields non-null, so
        // hoist-position comparisons never dereference null.
        _actualSpreaderOrientation = MoreObjects.firstNonNull(_lastKnownEciPos.getQcSpreaderOrientation(), SpreaderOrientation.getUnknownSpreaderOrientation());
        _plannedSpreaderOrientation = MoreObjects.firstNonNull(getSpreaderOrientation(inWi), SpreaderOrientation.getUnknownSpreaderOrientation());
        _lastRecordedEcEvent = inLastRecordedEcEvent;
        // These two must run last and in this order: the first-lift query reads
        // _lastRecordedEcEvent, and the timing reads the first-lift flag, _wi and the actual
        // orientation.
        _isFirstLiftOfQcWa = setIsFirstLiftOfQcWa();
        _loadSwapTiming = determineLoadSwapTiming();
    }

    @Override
    public LoadSwapInitiator getSwapInitiator() {
        return LoadSwapInitiator.N4;
    }

    @Override
    public WorkInstruction getPrimaryWi() {
        return _wi;
    }

    @Override
    public Che getQcChe() {
        return _wi.getWiChe();
    }

    @Override
    public String describeSwap() {
        return "LoadSwapRequestByN4(" + ControlUtils.describeWi(_wi) + ")";
    }

    public WorkInstruction getWorkInstruction() {
        return _wi;
    }

    public SpreaderOrientation getActualSpreaderOrientation() {
        return _actualSpreaderOrientation;
    }

    public SpreaderOrientation getPlannedSpreaderOrientation() {
        return _plannedSpreaderOrientation;
    }

    public boolean isPlannedAsTandem() {
        return _wi.isPartOfTandemSet();
    }

    public LoadSwapTimingEnum getLoadSwapTimingEnum() {
        return _loadSwapTiming;
    }

    public boolean doesActualHoistPosMatchPlanned() {
        LOGGER.debug(String.format("Actual hoist orientation - (%s), Planned hoist orientation - (%s)", _actualSpreaderOrientation.getHoistPosition(), _plannedSpreaderOrientation.getHoistPosition()));
        return _actualSpreaderOrientation.getHoistPosition().equals(_plannedSpreaderOrientation.getHoistPosition());
    }

    public boolean isLastRecordedEciPosPlatform() {
        return EciPosType.QCPLATFORM == _lastKnownEciPos.getEciPosType();
    }

    public boolean isLastRecordedEciPosMainTrolley() {
        return EciCraneTrolleyType.MAIN == _lastKnownEciPos.getQcTrolley();
    }

    public boolean isLastRecordedEciPosPortalTrolley() {
        return EciCraneTrolleyType.PORTAL == _lastKnownEciPos.getQcTrolley();
    }

    public boolean isTandemLiftedByMainTrolley() {
        // A main-trolley position whose hoist is off center is read as a tandem lift by the main
        // trolley.
        return isLastRecordedEciPosMainTrolley() && !SpreaderOrientation.HoistPositionEnum.CENTER.equals(_actualSpreaderOrientation.getHoistPosition());
    }

    public boolean isFirstLiftOfQcWa() {
        return _isFirstLiftOfQcWa;
    }

    @Nullable
    public WorkInstruction getTandemPlatformOccupant() {
        // Only WIs with a put underway on this QC's platform are searched, excluding this
        // request's own WI.
        List<WorkInstruction> inOtherOccupants = getOtherLoadWisOnPlatform();
        for (WorkInstruction wi : inOtherOccupants) {
            // The partner is the first other occupant sharing this WI's twin-with value; null
            // means no such occupant.
            if (_wi.getWiTwinWith().equals(wi.getWiTwinWith())) {
                return wi;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return String.format("LoadSwapRequestByN4 - %s - %s - %s", _wi == null ? "<no WI>" : ControlUtils.describeWi(_wi), _lastRecordedEcEvent, _lastKnownEciPos);
    }


    static boolean isQcFetchOrPutEvent(@NotNull EcEvent inEcEvent) {
        return isQcFetchEvent(inEcEvent) || isQcPutEvent(inEcEvent);
    }

    static boolean isQcFetchEvent(@NotNull EcEvent inEcEvent) {
        return "QCFL".equals(inEcEvent.getEceventTypeDescription());
    }

    static boolean isQcPutEvent(@NotNull EcEvent inEcEvent) {
        return "QCPL".equals(inEcEvent.getEceventTypeDescription());
    }

    boolean setIsFirstLiftOfQcWa() {
        DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent");
        // Counts QCFL events for the same CHE and work assignment as the last recorded event.
        ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, _lastRecordedEcEvent.getEceventCheId()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, _lastRecordedEcEvent.getEceventWorkAssignmentGkey()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "QCFL"));
        // For a fetch event, only strictly earlier fetches count. With last QCFL gkey 50, an
        // earlier QCFL at 40 makes this false and none makes it true. For a put event, any fetch
        // on the assignment makes it false.
        if (isQcFetchEvent(_lastRecordedEcEvent)) {
            ecEventsDq.addDqPredicate(PredicateFactory.lt(ArgoField.ECEVENT_GKEY, _lastRecordedEcEvent.getEceventGkey()));
        }
        boolean earlierFetchEventExists = HibernateApi.getInstance().existsByDomainQuery(ecEventsDq);
        return !earlierFetchEventExists;
    }


    List<WorkInstruction> getOtherLoadWisOnPlatform() {
        Che qcChe = _wi.getWiCheWorkAssignment().getWorkassignmentChe();
        List<WiMoveStageEnum> wiMoveStageEnums = Collections.singletonList(WiMoveStageEnum.PUT_UNDERWAY);
        List<WorkInstruction> wiOnPlatform = getControlFinder().findWorkInstructionsOnQcPlatform(qcChe, wiMoveStageEnums);
        LOGGER.debug(String.format("Work instructions found on platform (%s) ", wiOnPlatform));
        // More than four occupants is only logged; the full list is still used.
        if (wiOnPlatform.size() > 4) {
            LOGGER.error("Found more than 4 work instructions found on platform, which is not supported.");
        }
        // Drops this request's own WI so only the other occupants remain.
        wiOnPlatform.remove(_wi);
        return wiOnPlatform;
    }


    IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    SpreaderOrientation getSpreaderOrientation(@NotNull WorkInstruction inWi) {
        return SpreaderOrientationResolver.getSpreaderOrientation(inWi);
    }

    private LoadSwapTimingEnum determineLoadSwapTiming() {
        // In effect, TANDEM_PAIR_ON_PLATFORM is chosen only for a WI planned as tandem that is not
        // both lifted by the main trolley and the first lift of the work assignment. A tandem WI
        // whose first lift is taken by the main trolley off center, and any non-tandem WI, get
        // FIRST_LIFT_OF_QC_WA.
        if (isPlannedAsTandem() && (!isPlannedAsTandem() || !isTandemLiftedByMainTrolley() || !isFirstLiftOfQcWa())) {
            return LoadSwapTimingEnum.TANDEM_PAIR_ON_PLATFORM;
        }
        return LoadSwapTimingEnum.FIRST_LIFT_OF_QC_WA;
    }

    private final WorkInstruction _wi;
    private final EciPosition _lastKnownEciPos;
    private final EcEvent _lastRecordedEcEvent;
    private final SpreaderOrientation _actualSpreaderOrientation;
    private final SpreaderOrientation _plannedSpreaderOrientation;
    private final LoadSwapTimingEnum _loadSwapTiming;
    private final boolean _isFirstLiftOfQcWa;

    private static final Logger LOGGER = Logger.getLogger(LoadSwapRequestByN4.class);

}
