package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.EciPositionSerializer;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the data needed for discharge Bento planning, either for a QC transaction on the QC lane or for a laden ITV.
 * A QC transaction info can be split into separate single-unit instances via getInfoForDischargeAsASingle(String).
 */
@SuppressWarnings("deprecation")
public class DischargeEventInfo {
    // There are mainly 2 sequences: getInfoForQcTransaction() followed by collectUnitRefsAndQcWasInTransaction() followed by collectIdentifiedUnitsOnQcLaneInTransaction() followed by collectUfvsForBentoOnQcLane().

    // Second sequence: getInfoForLadenItv(), which includes collectUfvsForBentoOnItv().

    // When collecting UFVs for discharge on the QC lane, any WI with move stage CarryUnderway is excluded.

    private boolean _isDschOnItvInfo;

    // For discharge Bento planning on QC lane, _qcCheId/_qcCheName identifies the QC that discharged the transaction. For discharge Bento planning on ITV, _qcCheName identifies the QC linked to the carried WIs; it stays null if no WI is linked to a QC.
    private Long _qcCheId;
    private String _qcCheName;

    // _itvCheId/_itvCheName gets populated only for discharge Bento planning on ITV. On QC lane, it will always be null. All WIs on the specified ITV are collected in a single DischargeEventInfo instance for that ITV. If there are more than two WIs on one ITV, the logic skips that ITV.
    private Long _itvCheId;
    private String _itvCheName;

    // _cvCvd is only populated if _ufvsForDischarge.size() >= 1. If there are multiple UFVs on different CVs, the logic logs a warning and keeps the last one.
    private VisitDetails _cvCvd;

    private String _qcTranId;
    // Unit refs and WA gkeys of a QC transaction, populated only for discharge Bento planning on QC lane.
    private Set<String> _qcTranUnitRefs;
    private Set<Long> _qcTranWaGkeys;

    // Units put on the QC lane with their lane positions, used only for discharge Bento planning on QC lane.
    private Map<String, QcLanePos> _unitsOnQcLane;

    // _unitsForDischargeOnQcLane is only filtered down from _unitsOnQcLane.
    // _unitsForDischargeOnItv gets populated directly from work instructions being carried on the ITV.
    // _wisForDischarge and _ufvsForDischarge hold the WIs and UFVs eligible for discharge Bento, in the order they will be processed.
    private Map<String, QcLanePos> _unitsForDischargeOnQcLane;
    private Map<String, String> _unitsForDischargeOnItv;
    private List<WorkInstruction> _wisForDischarge;
    private List<UnitFacilityVisit> _ufvsForDischarge;

    // _someUnitLiftedByYardChe will always be false in the discharge Bento on ITV case. For discharge Bento on QC lane, this could be true or false.
    private boolean _someUnitLiftedByYardChe;

    private boolean _forceDbDataAccessor;
    private static final Logger LOGGER = Logger.getLogger(DischargeEventInfo.class);

    /**
     * Used for a QC transaction; the remaining fields are filled by the collect methods called from getInfoForQcTransaction().
     *
     * @param inQcCheId            QC CHE id for which this triggering transaction is recorded.
     * @param inQcCheName          QC CHE name.
     * @param inQcTranId           QC transaction id.
     * @param inForceDbDataAccessor if true, force DB call.
     */
    private DischargeEventInfo(Long inQcCheId, String inQcCheName, String inQcTranId, boolean inForceDbDataAccessor) {
        _forceDbDataAccessor = inForceDbDataAccessor;
        _isDschOnItvInfo = false;

        _qcCheId = inQcCheId;
        _qcCheName = inQcCheName;
        _qcTranId = inQcTranId;
    }

    /**
     * Use only for fetching unit ids for discharge Bento on ITV. This means that _itvCheName must be populated.
     *
     * @param inItvCheName name of the laden ITV.
     * @param inIsDschToItv true for ITV info.
     * @param inForceDbDataAccessor if true, force DB call.
     */
    private DischargeEventInfo(String inItvCheName, boolean inIsDschToItv, boolean inForceDbDataAccessor) throws BizViolation {
        _forceDbDataAccessor = inForceDbDataAccessor;
        // Only this constructor can set the ITV flag. Every other constructor builds QC lane info.
        _isDschOnItvInfo = inIsDschToItv;

        _itvCheName = inItvCheName;
    }

    /**
     * Builds the info for a single unit from its identified QC put event.
     */
    private DischargeEventInfo(EcEvent inIdentifiedQcPutEvent, boolean inForceDbDataAccessor) throws BizViolation {
        _forceDbDataAccessor = inForceDbDataAccessor;
        _isDschOnItvInfo = false;

        _qcCheId = inIdentifiedQcPutEvent.getEceventCheId();
        _qcCheName = inIdentifiedQcPutEvent.getEceventCheName();
        _qcTranId = inIdentifiedQcPutEvent.getEceventTransactionId();
        // _someUnitLiftedByYardChe is never set here.

        _qcTranWaGkeys = new LinkedHashSet<>(1);
        _qcTranWaGkeys.add(inIdentifiedQcPutEvent.getEceventWorkAssignmentGkey());
        _qcTranUnitRefs = new LinkedHashSet<>(1);
        _qcTranUnitRefs.add(inIdentifiedQcPutEvent.getEceventUnitReference());
        _unitsOnQcLane = new LinkedHashMap<>(1);
        _unitsForDischargeOnQcLane = new LinkedHashMap<>(1);
        _unitsForDischargeOnItv = new LinkedHashMap<>(1);
        _wisForDischarge = new ArrayList<>(1);
        QcLanePos pos = new QcLanePos(inIdentifiedQcPutEvent.getEceventLocSlot(), inIdentifiedQcPutEvent.getEceventPosOperationalPosId());
        _unitsOnQcLane.put(inIdentifiedQcPutEvent.getEceventUnitIdName(), pos);
        _unitsForDischargeOnQcLane.put(inIdentifiedQcPutEvent.getEceventUnitIdName(), pos);
        // The single unit goes through the same filtering as a whole transaction, so it can still
        // end up with no WI or UFV for discharge.
        collectUfvsForBentoOnQcLane();
    }

    /**
     * Creates a separate single-unit DischargeEventInfo instance for one unit of a QC transaction.
     *
     * @param inQcCheId - QC CHE id of the transaction
     * @param inQcCheName - QC CHE name of the transaction
     * @param inQcTranId - QC transaction id
     * @param inUnitId - id of the unit
     * @param inQcLanePos - lane position of the unit
     */
    private DischargeEventInfo(Long inQcCheId, String inQcCheName, String inQcTranId, String inUnitId, QcLanePos inQcLanePos) throws BizViolation {
        // Only the lane map is seeded here. _qcTranUnitRefs and _qcTranWaGkeys are not set, and
        // _forceDbDataAccessor keeps its default of false.
        _isDschOnItvInfo = false;

        _qcCheId = inQcCheId;
        _qcCheName = inQcCheName;
        _qcTranId = inQcTranId;
        // _someUnitLiftedByYardChe is never set here.

        _unitsOnQcLane = new LinkedHashMap<>(1);
        _unitsOnQcLane.put(inUnitId, inQcLanePos);
        collectUfvsForBentoOnQcLane();
    }

    /**
     * Read all the data for doing discharge Bento on QC lane for the units of a QC transaction.
     *
     * @param inQcCheId - QC CHE id
     * @param inQcCheName - QC CHE name
     * @param inQcTranId - QC transaction id
     */
    public static DischargeEventInfo getInfoForQcTransaction(Long inQcCheId, String inQcCheName, String inQcTranId) throws BizViolation {
        return getInfoForQcTransaction(inQcCheId, inQcCheName, inQcTranId, false);
    }

    /**
     * Read all the data for doing discharge Bento on ITV for the given laden ITV.
     */
    public static DischargeEventInfo getInfoForLadenItv(String inItvCheName) throws BizViolation {
        return getInfoForLadenItv(inItvCheName, false);
    }

    /**
     * Read all the data for doing discharge Bento on QC lane for the units of a QC transaction.
     *
     * @param inForceDbDataAccessor if true, force DB call.
     * @return instance of DischargeEventInfo for a QC transaction
     */
    public static DischargeEventInfo getInfoForQcTransaction(Long inQcCheId, String inQcCheName, String inQcTranId, boolean inForceDbDataAccessor) throws BizViolation {
        // Order matters: each collect step reads what the previous one filled. Unit refs feed the
        // event query, and lane puts feed the WI and UFV filtering.
        DischargeEventInfo info = new DischargeEventInfo(inQcCheId, inQcCheName, inQcTranId, inForceDbDataAccessor);
        info.collectUnitRefsAndQcWasInTransaction();
        info.collectIdentifiedUnitsOnQcLaneInTransaction();
        info.collectUfvsForBentoOnQcLane();
        // Now transaction info is ready in this DischargeEventInfo instance.

        return info;
    }

    /**
     * Builds the info for a single unit from its identified QC put event.
     */
    public static DischargeEventInfo getInfoForDischargeAsASingle(EcEvent inIdentifiedQcPutEvent) throws BizViolation {
        return getInfoForDischargeAsASingle(inIdentifiedQcPutEvent, false);
    }

    /**
     * Builds the info for a single unit from its identified QC put event; only that unit is on the QC lane in this instance.
     */
    public static DischargeEventInfo getInfoForDischargeAsASingle(EcEvent inIdentifiedQcPutEvent, boolean inForceDbDataAccessor) throws BizViolation {
        return new DischargeEventInfo(inIdentifiedQcPutEvent, inForceDbDataAccessor);
    }

    /**
     * Builds the info for a single unit of this QC transaction, using the unit's lane position.
     */
    public DischargeEventInfo getInfoForDischargeAsASingle(String inUnitId) throws BizViolation {
        // inUnitId is expected to be a key of _unitsOnQcLane. Any other id gives the new instance
        // a null lane position.
        return new DischargeEventInfo(_qcCheId, _qcCheName, _qcTranId, inUnitId, _unitsOnQcLane.get(inUnitId));
    }

    /**
     * Read all the data for doing discharge Bento on ITV for the given laden ITV.
     *
     * @param inForceDbDataAccessor if true, force DB call.
     * @return instance of DischargeEventInfo for a laden ITV
     */
    @SuppressWarnings("unused")
    public static DischargeEventInfo getInfoForLadenItv(String inItvCheName, boolean inForceDbDataAccessor) throws BizViolation {
        DischargeEventInfo info = new DischargeEventInfo(inItvCheName, true, inForceDbDataAccessor);
        info.collectUfvsForBentoOnItv();
        // Now ITV info is ready in this DischargeEventInfo instance.

        return info;
    }

    /**
     * Read unit refs and WA gkeys of the QC transaction.
     */
    private void collectUnitRefsAndQcWasInTransaction() {
        List<ValueHolder> queryResult = getDataAccessor().findUnitRefsAndQcWasInTransaction(_qcCheId, _qcTranId);
        // LinkedHashSet collapses repeated query rows. The unit count is therefore the number of
        // distinct unit refs, and insertion order is kept.
        _qcTranWaGkeys = new LinkedHashSet<>(2);
        _qcTranUnitRefs = new LinkedHashSet<>(2);
        ValueHolder result;
        for (Iterator iterator = queryResult.iterator(); iterator.hasNext(); ) {
            result = (ValueHolder) iterator.next();
            _qcTranWaGkeys.add((Long) result.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY));
            _qcTranUnitRefs.add((String) result.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
        }

        // Logged before the lane events are read. The expected count is the number of distinct
        // unit refs.
        LOGGER.debug("Expecting " + getCountOfUnitsInTransaction() + " units to be ready for discharge together for transaction id " + _qcTranId + " of QC CHE " + _qcCheName);
    }

    /**
     * Read the QCPL and FTCH events for the unit refs of the transaction: identified puts on the QC lane fill _unitsOnQcLane,
     * fetches without a WA mark that some unit was lifted by a yard CHE.
     */
    private void collectIdentifiedUnitsOnQcLaneInTransaction() {
        String[] typesWeWant = {"QCPL", "FTCH"};
        List<ValueHolder> queryResult = getDataAccessor().findEcEventsOfTypeForUnitRefs(typesWeWant, _qcTranUnitRefs);
        Long eventGkey, eventWaGkey;
        String eventType, eventUnitRef, eventLocSlot, eventOperationalPos;
        String eventUnitId;
        // Rebuilt on each call, so a repeated call does not keep puts from an earlier read.
        _unitsOnQcLane = new LinkedHashMap<>(2);
        ValueHolder result;
        Iterator iterator = queryResult.iterator();
        while (iterator.hasNext()) {
            result = (ValueHolder)iterator.next();
            eventGkey = (Long) result.getFieldValue(ArgoField.ECEVENT_GKEY);
            eventUnitRef = (String) result.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE);
            eventWaGkey = (Long) result.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY);
            eventType = (String) result.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION);
            eventUnitId = (String) result.getFieldValue(ArgoField.ECEVENT_UNIT_ID_NAME);
            eventLocSlot = (String) result.getFieldValue(ArgoField.ECEVENT_LOC_SLOT);
            eventOperationalPos = (String) result.getFieldValue(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
            LOGGER.debug( "Saw EcEvent[" + eventGkey + "] - " + eventType + " - " + eventUnitRef + "/" + eventUnitId + " - " + eventLocSlot + "/" + eventOperationalPos );

            if ("FTCH".equals(eventType)) {
                // If no WA gkey, then this is a fetch by a yard CHE.
                if (null == eventWaGkey) {
                    _someUnitLiftedByYardChe = true;
                    LOGGER.debug( " -- fetch by a yard CHE event" );
                }
                continue;
            }

            // Not a FTCH, so it is a QCPL.

            if (eventUnitId == null || eventUnitId.isEmpty()) {
                // No unit id yet, so the unit was not identified by this event.
                LOGGER.debug( " -- pre-reconciliation event" );
                continue;
            }
            if (eventOperationalPos == null) {
                LOGGER.debug(  " -- event is missing operational pos" );
                continue;
            }
            // Puts onto the QC platform are not lane puts. Only QCPL events with a non-platform
            // operational position reach _unitsOnQcLane.
            if (EciPositionSerializer.isSerializedPosOfType(eventOperationalPos, EciPosType.QCPLATFORM)) {
                LOGGER.debug(  " -- a put on QC platform event" );
                continue;
            }
            QcLanePos pos = new QcLanePos(eventLocSlot, eventOperationalPos);
            // Re-putting an existing key replaces the position but keeps the unit's original place
            // in the LinkedHashMap order. The last QCPL returned by the query wins.
            if (_unitsOnQcLane.containsKey(eventUnitId)) {
                // Never expected
                LOGGER.debug(" -- unusual: multiple puts of " + eventUnitId + " on QC lane, keeping put on " + pos + ", ignoring earlier put on " + _unitsOnQcLane.get(eventUnitId));
            }

            LOGGER.debug(" -- a put of identified unit on QC lane event");
            _unitsOnQcLane.put(eventUnitId, pos);
        } // while iterating over all EcEvents for the transaction
    }

    /**
     * Filter _unitsOnQcLane down into _unitsForDischargeOnQcLane of only units for which there is a discharge WI.
     * Also set _wisForDischarge and _ufvsForDischarge lists of the WI for the unit and UFV of the unit respectively.
     */
    private void collectUfvsForBentoOnQcLane() throws BizViolation {
        // On the QC lane path _unitsForDischargeOnItv is created but never filled. Only the lane
        // map, WIs and UFVs grow.
        _unitsForDischargeOnQcLane = new LinkedHashMap<>(_unitsOnQcLane.size());
        _unitsForDischargeOnItv = new LinkedHashMap<>(_unitsOnQcLane.size());
        _wisForDischarge = new ArrayList<>(_unitsOnQcLane.size());
        _ufvsForDischarge = new ArrayList<>(_unitsOnQcLane.size());
        WorkInstruction wi;
        UnitFacilityVisit ufv;
        String unitId;
        VisitDetails cvCvd;
        for (Map.Entry<String, QcLanePos> entry : _unitsOnQcLane.entrySet()) {
            unitId = entry.getKey();
            ufv = getUnitManager().findActiveUfvForUnitDigits(unitId);
            wi = ufv.getNextWorkInstruction();
            if (wi == null) {
                LOGGER.warn("no next WI found for " + ufv + ", will exclude from discharge Bento");
                continue;
            }
            // A filled actual sequence excludes the unit. This keeps one discharge from being
            // planned twice.
            if (!wi.isActualSequenceBlank()) {
                // In other words, the discharge Bento task was already set up and may be underway.
                LOGGER.warn("discharge Bento already processed for " + wi.describeWi() + ", skipping it");
                continue;
            }
            // A WI whose carry is already underway is left out on the QC lane. The ITV path has no
            // such check.
            if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage())) {
                // In other words, the same discharge Bento task may be underway.
                LOGGER.warn(wi.describeWi() + " has move stage: " + wi.getWiMoveStage() + " and not " + WiMoveStageEnum.CARRY_READY + ", hence not considering for discharge Bento on QC lane.");
                continue;
            }
            cvCvd = ufv.getCvCvd();
            if (cvCvd == null) {
                LOGGER.warn("Unable to trace CarrierVisit details, hence not considering" + wi.describeWi() + " for discharge Bento on QC lane.");
                continue;
            }
            // Differing CVs only log a warning. The last eligible unit's CV is the one kept in
            // _cvCvd.
            if (_cvCvd != null && !_cvCvd.equals(cvCvd)) {
                LOGGER.warn("Containers in the same transaction: " + _qcTranId + " have different CvCvds: " + _cvCvd + " and " + cvCvd + ", but continuing...");
            }
            _cvCvd = cvCvd;

            _unitsForDischargeOnQcLane.put(unitId, entry.getValue());
            _ufvsForDischarge.add(ufv);
            _wisForDischarge.add(wi);
        }
    }

    /**
     * Collect the WIs and UFVs carried by the ITV that was specified when creating this DischargeEventInfo.
     * If there are more than 2 WIs, this logic merely logs and refuses to Bento.
     *
     * For AGV/autotruck CHE kinds with more than one WI, the WIs are sorted based on relative door direction.
     */
    private void collectUfvsForBentoOnItv() throws BizViolation {
        // On the ITV path, all collections start out empty.
        _unitsForDischargeOnQcLane = new LinkedHashMap<>();
        _unitsForDischargeOnItv = new LinkedHashMap<>();
        _ufvsForDischarge = new ArrayList<>();
        _wisForDischarge = new ArrayList<>();

        // An unknown CHE name leaves every collection empty and _itvCheId null.
        ValueHolder itvCheVh = getDataAccessor().findCheByName(_itvCheName);
        if (itvCheVh == null) {
            LOGGER.warn("Invalid che name: " + _itvCheName + " for yard: " + ContextHelper.getThreadYard());
            return;
        }
        _itvCheId = (Long) itvCheVh.getFieldValue(ArgoField.CHE_ID);
        Long cheGkey = (Long) itvCheVh.getFieldValue(ArgoField.CHE_GKEY);
        ValueHolder activeWaVh = getDataAccessor().findFirstActiveWaForChe(cheGkey);
        if (activeWaVh != null) {
            WaMovePurposeEnum waMovePurpose = (WaMovePurposeEnum) activeWaVh.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
            // An active ITV receive assignment stops planning for this ITV entirely. An active
            // assignment with any other purpose only logs a warning.
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurpose)) {

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(getCheVhInfo(itvCheVh) + " has an active " + getWaVhInfo(activeWaVh) + ", hence skipping.");
                }
                return;
            } else {
                LOGGER.warn(getCheVhInfo(itvCheVh) + " has an active " + getWaVhInfo(activeWaVh) + ", but continuing...");
            }
        }
        CheKindEnum cheKind = (CheKindEnum) itvCheVh.getFieldValue(ArgoField.CHE_KIND_ENUM);
        // A missing CHE kind stops collection because the finder below needs a kind.
        if (cheKind == null) {
            // Never expected
            LOGGER.warn("Che kind is not populated for " + getCheVhInfo(itvCheVh));
            return;
        }
        // A missing automated flag reads as false, so the ITV is skipped.
        boolean isAutomated = Boolean.TRUE.equals(itvCheVh.getFieldValue(ArgoField.CHE_IS_AUTOMATED));
        if (!isAutomated) {
            // Never expected
            LOGGER.warn(getCheVhInfo(itvCheVh) + " is not automated");
            return;
        }

        List<WorkInstruction> wis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(_itvCheId, cheKind);
        String qcCheName;
        for (WorkInstruction wi : wis) {
            // The fetch CHE id of a carried WI is used as the QC name.
            qcCheName = wi.getMvhsFetchCheId();
            if (qcCheName == null) {
                LOGGER.warn(wi.describeWi() + " is carried by " + _itvCheName + " but not linked to the discharging QC, hence not considering for discharge Bento on ITV");
                continue;
            }
            if (_qcCheName != null && !_qcCheName.equals(qcCheName)) {
                LOGGER.warn("Containers on same ITV " + getCheVhInfo(itvCheVh) + " linked to different QCs: " + _qcCheName + " and " + qcCheName + ", but continuing...");
            }
            // _qcCheName is set here, before the actual sequence check, so a WI skipped below as
            // already processed can still decide the QC name. When WIs name different QCs, the
            // last one wins.
            _qcCheName = qcCheName;

            if (!wi.isActualSequenceBlank()) {
                // In other words, the discharge Bento task was already set up and may be underway.
                LOGGER.warn("Discharge Bento already processed for " + wi.describeWi() + ", skipping it.");
                continue;
            }

            _wisForDischarge.add(wi);
        }
        // Reached when the ITV carries nothing, or when every WI lacked a QC link or was already
        // sequenced.
        if (_wisForDischarge.isEmpty()) {
            // All WIs filtered out
            LOGGER.warn("No work instructions carried by " + getCheVhInfo(itvCheVh) + " to discharge.");
            return;
        }
        // More than two eligible WIs makes the whole ITV ineligible. The list is cleared, so
        // callers see no WIs and no UFVs rather than a partial set. The log lists every carried
        // WI, not only the eligible ones.
        if (_wisForDischarge.size() > 2) {
            LOGGER.warn(getCheVhInfo(itvCheVh) + " is laden with too many containers: " + WorkInstruction.listOfWisAsString(wis));
            _wisForDischarge.clear();
            return;
        }

        // Sorting happens before the CV check below, so the door-direction order also becomes the
        // order of _ufvsForDischarge. A single WI, or a CHE kind outside the AGV/autotruck set,
        // keeps the finder's order.
        if (_wisForDischarge.size() > 1 && Che.AGV_AUTOTRUCK_CHE_KINDS.contains(cheKind)) {
            LOGGER.debug("Sorting work instructions based on relative door direction...");
            _wisForDischarge.sort(getAgvTasks().getRelativeDoorDirComparator());
        }

        UnitFacilityVisit ufv;
        String unitId;
        VisitDetails cvCvd;

        // Removing through the iterator keeps _wisForDischarge and _ufvsForDischarge aligned index
        // by index, so the WI at position i always belongs to the UFV at position i. Skipping a WI
        // without removing it would shift every later pairing.
        for (Iterator<WorkInstruction> iter = _wisForDischarge.iterator(); iter.hasNext();) {
            WorkInstruction wi = iter.next();
            ufv = wi.getWiUfv();
            cvCvd = ufv.getCvCvd();
            if (cvCvd == null) {
                LOGGER.warn("Unable to trace CarrierVisit details, hence not considering " + wi.describeWi() + " for discharge Bento on ITV");
                iter.remove();
                continue;
            }
            if (_cvCvd != null && !_cvCvd.equals(cvCvd)) {
                // This really should never happen. Flag it.
                LOGGER.warn("Containers on same ITV " + getCheVhInfo(itvCheVh) + " have different CvCvds: " + _cvCvd + " and " + cvCvd + ", but continuing...");
            }
            _cvCvd = cvCvd;
            _ufvsForDischarge.add(ufv);
            unitId = ufv.getPrimaryEqId();
            // Keyed by the UFV's primary equipment id. Every value is this ITV's name.
            _unitsForDischargeOnItv.put(unitId, _itvCheName);
        }
    }

    @SuppressWarnings("unused")
    public Long getQcCheId() {
        return _qcCheId;
    }

    @SuppressWarnings("unused")
    public String getQcCheName() {
        return _qcCheName;
    }

    @SuppressWarnings("unused")
    public Long getItvCheId() {
        return _itvCheId;
    }

    @SuppressWarnings("unused")
    public String getItvCheName() {
        return _itvCheName;
    }

    public String getQcTranId() {
        return _qcTranId;
    }

    public int getCountOfUnitsInTransaction() {
        return _qcTranUnitRefs.size();
    }

    public int getCountOfUnitsOnItv() {
        // On the QC lane path this map is created empty and never filled, so the count is 0 there.
        return _unitsForDischargeOnItv.size();
    }

    @Nullable
    public Long getMaxWaGkey() {
        // Collections.max throws on an empty collection, so an empty or unset set returns null.
        // This is always the case on the ITV path, where the WA gkeys are never collected.
        if (_qcTranWaGkeys == null || _qcTranWaGkeys.isEmpty()) {
            return null;
        }
        // Example: WA gkeys {101, 205} give 205.
        return Collections.max(_qcTranWaGkeys);
    }

    /**
     * If true, some unit of the transaction was fetched by a yard CHE.
     */
    public boolean isSomeUnitLiftedByYardChe() {
        return _someUnitLiftedByYardChe;
    }

    /**
     *
     * @return true if this instance was built with ITV data
     */
    public boolean isDschOnItvInfo() {
        return _isDschOnItvInfo;
    }

    /**
     *
     * @return true if this instance was built with QC lane data
     */
    public boolean isDschOnQcLaneInfo() {
        // True for every instance built by a QC lane or single-unit constructor.
        return !_isDschOnItvInfo;
    }

    /**
     *
     * @return true if the transaction has units and at least as many units are on the QC lane eligible for discharge Bento.
     */
    public boolean allUnitsInTransactionAreIdentifiedAndGrounded() {
        // Both sides count distinct units. For example, 2 unit refs with 2 eligible lane units
        // gives true, and 2 refs with 1 eligible unit gives false. An empty transaction is never
        // considered grounded.
        return getCountOfUnitsInTransaction() > 0 && getUnitsWithLanePosForDischarge().size() >= getCountOfUnitsInTransaction();
    }

    /**
     *
     * @return true if the transaction has units, some unit was fetched by a yard CHE and processing of partially identified discharges is on.
     */
    public boolean shouldProcessAsSingles() {
        // Requires a non-empty transaction, a yard CHE fetch seen during event collection, and the
        // partially identified discharge setting turned on for the thread's user context.
        return getCountOfUnitsInTransaction() > 0 && isSomeUnitLiftedByYardChe() && ControlConfig.CONTROL_PROCESS_PARTIALLY_IDENTIFIED_DISCH.isOn(ContextHelper.getThreadUserContext());
    }

    /**
     * UFVs eligible for discharge Bento, as an unmodifiable list.
     */
    @NotNull
    public List<UnitFacilityVisit> getUfvsForDischarge() {
        // Read-only view. Callers cannot change the list, but they see later changes made by this
        // instance.
        return Collections.unmodifiableList(_ufvsForDischarge);
    }

    /**
     * @param inUnitId unit id
     * @return ufv for given unit id, if any (null otherwise)
     */
    @Nullable
    public UnitFacilityVisit getUfvForDischarge(String inUnitId) {
        for (UnitFacilityVisit ufv : _ufvsForDischarge) {
            if (inUnitId.equals(ufv.getPrimaryEqId())) {
                return ufv;
            }
        }
        return null;
    }

    /**
     * Return true if the two UFVs have the same door direction; if only 1 UFV, also return true. Return false otherwise.
     */
    public boolean ufvDoorsAreSame() {
        // A single UFV is always consistent with itself, so no door comparison is needed.
        if (_ufvsForDischarge.size() == 1) {
            return true;
        }
        // Precedence reads as (QC lane count != 2 && ITV count != 2) || UFV count != 2. So this
        // passes only with exactly two UFVs and at least one unit map holding two entries. For
        // example, two UFVs from an ITV with two units passes, but zero UFVs falls through to
        // false.
        if (_unitsForDischargeOnQcLane.size() != 2 && _unitsForDischargeOnItv.size() != 2 || _ufvsForDischarge.size() != 2) {
            // Don't expect this ever to happen
            LOGGER.warn("unexpected count of UFVs (" + _ufvsForDischarge.size() + ") in ufvDoorsAreSame(), returning false to trigger replan");
            return false;
        }

        DoorDirectionEnum ufv1DoorDirection = _ufvsForDischarge.get(0).getUfvDoorDirection();
        DoorDirectionEnum ufv2DoorDirection = _ufvsForDischarge.get(1).getUfvDoorDirection();

        // Enum identity comparison, so two null door directions also count as the same.
        return ufv1DoorDirection == ufv2DoorDirection;
    }

    /**
     * Return door direction for the unit. If UFV door direction is null, then return UNKNOWN.
     */
    @NotNull
    public DoorDirectionEnum getUfvDoorDirForDischarge(String inUnitId) {
        // inUnitId is expected to match the primary equipment id of one of the UFVs for discharge.
        UnitFacilityVisit ufv = getUfvForDischarge(inUnitId);

        DoorDirectionEnum ufvDoorDirection = ufv.getUfvDoorDirection();
        // A null door direction is reported as UNKNOWN, so callers never receive null.
        return ufvDoorDirection != null ? ufvDoorDirection : DoorDirectionEnum.UNKNOWN;
    }

    /**
     * Units on the QC lane eligible for discharge Bento, with their lane positions.
     */
    @NotNull
    public Map<String, QcLanePos> getUnitsWithLanePosForDischarge() {
        // Returns the live map rather than a copy. Changes made by a caller affect this instance.
        return _unitsForDischargeOnQcLane;
    }

    /**
     * Units on the ITV eligible for discharge Bento, mapped to the ITV name.
     */
    @NotNull
    public Map<String, String> getUnitsOnItvForDischarge() {
        return _unitsForDischargeOnItv;
    }

    /**
     * WIs eligible for discharge Bento.
     */
    @NotNull
    public List<WorkInstruction> getWisForDischarge() {
        // Returns the live list. Changes made by a caller also change the WIs that this instance
        // reports.
        return _wisForDischarge;
    }

    public VisitDetails getCvCvd() {
        return _cvCvd;
    }

    /**
     * Holds the slot and the serialized operational position of a unit put on the QC lane.
     */
    public static class QcLanePos {
        private String _locSlot;
        private String _opsPosId;

        QcLanePos(String inLocSlot, String inOpsPosId) {
            _locSlot = inLocSlot;
            _opsPosId = inOpsPosId;
        }

        /**
         * @return LocSlot string
         */
        public String getLocSlot() {
            return _locSlot;
        }

        /**
         * @return Serialized ops pos id.
         */
        public String getOpsPosId() {
            return _opsPosId;
        }

        /**
         * Figure out the lane for discharge Bento: the loc slot, or the name of the APRN logical block if the operational
         * position is an unknown AGV position.
         *
         * @return Lane id or name.
         * @throws BizViolation if the position cannot be built.
         */
        public String getLaneForDischargeBento() throws BizViolation {
            // The loc slot is the default lane. Only an operational position that parses to an
            // unknown AGV position is replaced by the APRN logical block name.
            String laneId = getLocSlot();
            if (getOpsPosId() != null) {
                // The 20-foot basic length is used only so the position can be built from the
                // serialized id.
                EciPosition pos = new EciPosition(ContextHelper.getThreadUserContext(), getOpsPosId(), EquipBasicLengthEnum.BASIC20);
                if (pos.isUnknownAgvPosition()) {
                    laneId = ControlUtils.getNameForLogicalBlock(YardBlockPurposeEnum.APRN);
                }
            }
            return laneId;
         }

         @Override
         public String toString() {
             // Null parts print as "null", for example "null/null".
             return _locSlot + "/" + _opsPosId;
         }
    }

    // ************************************************************************
    // ************** UTILITY AND HELPER METHODS ****************************
    // ************************************************************************

    /**
     * Describes a CHE value holder for logging.
     */
    @NotNull
    public static String getCheVhInfo(@NotNull ValueHolder inCheValueHolder) {
        return AbstractAutoQcDischargeBentoSenderDataAccessor.getCheValueHolderInfo(inCheValueHolder);
    }

    @NotNull
    public static String getWaVhInfo(@NotNull ValueHolder inWaValueHolder) {
        return AbstractAutoQcDischargeBentoSenderDataAccessor.getWaValueHolderInfo(inWaValueHolder);
    }

    @NotNull
    private UnitManager getUnitManager() {
        return (UnitManager) Roastery.getBean("unitManager");
    }

    private static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    private static IAgvTaskDelegate getAgvTasks() {
        return (IAgvTaskDelegate) Roastery.getBean("agvTasks");
    }

    // ************************************************************************
    // ****** END OF UTILITY AND HELPER METHODS, EXCEPT DATA_ACCESSOR ********
    // ************************************************************************

    private IAutoQcDischargeBentoSenderDataAccessor getDataAccessor() {
        // The provider is looked up on every call, and the accessor comes from the current
        // thread's user context and yard key. Results therefore follow the calling thread, not the
        // thread that created this instance.
        IAutoQcDischargeBentoSenderDataAccessorProvider dataAccessorProvider = (IAutoQcDischargeBentoSenderDataAccessorProvider) PortalApplicationContext.getBean("autoQcDischargeBentoSenderDataAccessorProvider");
        return dataAccessorProvider.getDataAccessor(ContextHelper.getThreadUserContext(), (Long) ContextHelper.getThreadYardKey(), _forceDbDataAccessor);
    }
}
