/*
 * Provides a base validator that decides whether a unit capture may proceed, plus helpers that
 * subclasses can build on. All inputs come from a property map keyed by
 * TransferAllowedValidatorPropKey. The default check accepts only three of the OCR event types.
 * The tank check chains several steps: it finds the crane's point of work and current work queue,
 * collects the unit references of unidentified main-trolley lifts since the queue's first related
 * shift started, fetches the same number of planned vessel discharge work instructions, and pairs
 * the two lists by position. Where a lookup finds nothing, the steps return empty collections and
 * the check ends as false.
 */
package com.talbero.external.control;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.eci.EciPosition;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unit-Capture implementations use this class
 * for information contained in Abstract UnitTransferAllowedValidator
 *
  */
public class AbstractUnitTransferAllowedValidator extends AbstractExtensionCallback implements EUnitTransferAllowedValidator {


    /**
     * Returns true only when the OCR_EVENT_TYPE property equals UNIT_CAPTURE_IDENTIFY,
     * UNIT_CAPTURE_IMAGE or UNIT_CAPTURE_UPDATE. UNIT_CAPTURE_MISIDENTIFY, any other value, and a
     * missing key (whose lookup gives null) all yield false. Because equals is called on the enum
     * constants, a null value cannot throw here.
     */
    @Override
    public boolean validateUnitTransferAllowed(@NotNull Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
        if (!TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY.equals(inProperties.get(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE)) &&
            !TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IMAGE.equals(inProperties.get(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE)) &&
            !TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_UPDATE.equals(inProperties.get(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE))){
            return false;
        }
        return true;
    }

    /**
     * Casts the WORK_ASSIGNMENT property and returns null when the key is absent; a value of
     * another type fails the cast with ClassCastException. getUnitFacilityVisit below works the
     * same way for UNIT_FACILITY_VISIT.
     */
    protected static WorkAssignment getWorkAssignment(Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
        return (WorkAssignment) getProperty(inProperties, TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.WORK_ASSIGNMENT);
    }

    protected static UnitFacilityVisit getUnitFacilityVisit(Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {
        return (UnitFacilityVisit) getProperty(inProperties, TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.UNIT_FACILITY_VISIT);
    }

    /**
     * Returns the visit's next work instruction, or null when the visit is null or has no next
     * instruction.
     */
    protected static WorkInstruction getWorkInstructionFromUfv(@Nullable UnitFacilityVisit inUfv) {
        if(inUfv == null){
            return null;
        }
        WorkInstruction wi = inUfv.getNextWorkInstruction();
        if(wi == null){
            return null;
        }
        return wi;
    }
    /**
     * The typed getters all read the property map through this method.
     */
    protected static Object getProperty(Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties,
                                        TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey inPropertyKey) {
        return inProperties.get(inPropertyKey);
    }



    /**
     * Determines whether the unit captured by the crane's main trolley is a tank that still needs inspection.
     * The position of the unit reference among the unidentified main-trolley lifts of the current shift is matched
     * against the same position among the planned vessel discharge work instructions of the current work queue.
     * @return true if the matching planned unit is a tank without known tank rail information,
     *         false if it is not or if no match can be determined.
     */
    protected boolean performTankValidationForImageCapture(Che inChe, String inUnitRef) {

        // The point of work is looked up by the crane's id within the current thread's yard, and
        // the workFinder bean resolves its current work queue.
        PointOfWork pow = PointOfWork.findPointOfWorkByCheId(inChe.getCheId(), ContextHelper.getThreadYardKey());
        IWorkFinder workFinder = (IWorkFinder) Roastery.getBean("workFinder");
        WorkQueue wq = workFinder.findCurrentWorkQueueForPOW(pow);
        // Without a work queue there is no shift start or planned work to compare against, so the
        // check gives false.
        if(wq == null){
            log(Level.DEBUG, "IsTank validation : Cannot find unidentified unit references for WorkQueue["
                        + wq + "], returning false");
            return false;
        }

        List<String> unIdentifiedCtrs = getUnidentifiedContainers(inChe, wq);



        log(Level.DEBUG, "IsTank validation : Unidentified UnitRefs for "
                + inChe + ", " + wq + ": " + unIdentifiedCtrs);

        // Only as many planned instructions are fetched as there are unidentified references,
        // since positions beyond that cannot be paired.
        Map<Integer, Boolean> tankSequenceMap = getSequenceOfTankInDischWorkQueue(wq, unIdentifiedCtrs.size());
        // Example: unidentified refs [A, B, C] and unit ref B give index 1, and if the planned
        // instructions map to {0=false, 1=true, 2=false}, the result is true. A ref missing from
        // the list gives index -1, which has no map entry, so the warning below is logged and
        // false is returned. The same happens when fewer usable instructions than refs were found.
        Integer liftSequenceOfUnitRef = unIdentifiedCtrs.indexOf(inUnitRef);
        Boolean result = tankSequenceMap.get(liftSequenceOfUnitRef);
        if(result == null){
            log(Level.WARN,
                    "IsTank validation : Cannot determine sequence of tank, liftSequenceOfUnitRef=" +
                            liftSequenceOfUnitRef + ", tankSequenceMap=" + tankSequenceMap + ", returning false");
            return false;
        }
        return result;
    }


    /**
     * Maps each position, counted from 0, to whether the unit of the planned vessel discharge
     * instruction at that position is a tank without tank rail information. Instructions come from
     * the given queue in ascending estimated move time, up to inNumberOfWiToLookup, and a count
     * below 1 returns an empty map without querying.
     */
    private Map<Integer, Boolean> getSequenceOfTankInDischWorkQueue(WorkQueue inWq, int inNumberOfWiToLookup) {
        Map<Integer, Boolean> wiSeqIsTankMap = new LinkedHashMap<Integer, Boolean>();

        if(inNumberOfWiToLookup < 1){
            log(Level.DEBUG, "IsTank validation : Number of work instructions to look up is " + inNumberOfWiToLookup);
            return wiSeqIsTankMap;
        }
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WORK_QUEUE, inWq.getWqGkey()))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED))
                .addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME))
                .setDqMaxResults(inNumberOfWiToLookup);

        List<WorkInstruction> workInstructions = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        if(workInstructions.isEmpty()){
            log(Level.DEBUG, "IsTank validation : No planned work instructions found in [" + inWq + "]");
            return wiSeqIsTankMap;
        }
        int index = 0;

        // Instructions without a unit facility visit or unit are skipped without using up an
        // index, so each skipped instruction shifts every later one down by one position.
        for(WorkInstruction wi : workInstructions){
            UnitFacilityVisit ufv = wi.getWiUfv();
            if(ufv == null){
                continue;
            }
            if(ufv.getUfvUnit()== null){
                continue;
            }
            wiSeqIsTankMap.put(index++, isUnitTankWithoutTankRailInfo(ufv));
        }
        log(Level.DEBUG, "IsTank validation : " + wiSeqIsTankMap);
        return wiSeqIsTankMap;
    }

    /**
     * Non-tanks give false. For a tank, the result is false only when its container record is
     * found and has tank rails other than null or UNKNOWN; a tank whose container cannot be found
     * keeps the initial true.
     */
    protected static boolean isUnitTankWithoutTankRailInfo(@NotNull UnitFacilityVisit inUfv) {
        boolean isTank = inUfv.getUfvUnit().isPrimaryEqTank();
        boolean isTankNeedingInspection = isTank;
        if(isTank) {
            Container ctr = Container.findContainer(inUfv.getUfvUnit().getUnitId());
            if(ctr != null) {
                TankRailTypeEnum unitTankRailEnum = ctr.getEqTankRails();
                if(unitTankRailEnum != null && !TankRailTypeEnum.UNKNOWN.equals(unitTankRailEnum)){
                    // known tank rails mean no inspection is needed
                    isTankNeedingInspection = false;
                } else{
                    isTankNeedingInspection = true;
                }
            }
        }
        return isTankNeedingInspection;
    }

    private List<String> getUnidentifiedContainers(@NotNull Che inChe, @NotNull WorkQueue inWorkQueue){
        Date workshiftStartTime = inWorkQueue.getWqFirstRelatedShift().getWorkshiftStartTime();
        QueryResult  results = getUnidentifiedDischCtrsLiftedByMainTrolley(inChe, workshiftStartTime);

        // The LinkedHashSet keeps the query's order (timestamp, then gkey) while dropping repeated
        // unit references, so each reference keeps the position of its first lift. That position
        // is what performTankValidationForImageCapture pairs with the instruction sequence.
        Set<String> unidentifiedLiftedByMainTrolley = new LinkedHashSet<String>();
        if(results != null) {
            for(int i = 0; i < results.getCurrentResultCount(); i++) {
                ValueHolder event = results.getValueHolder(i);

                String unitReference = (String) event.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE);
                String opsPosId = (String) event.getFieldValue(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID);
                // Events without an operational position id are skipped. For the rest, an
                // EciPosition is built from the id with the 20-foot basic length, and only
                // references whose position reports the MAIN trolley are kept.
                if(opsPosId != null){
                    UserContext userContext = ContextHelper.getThreadUserContext();
                    EciPosition eciPosition = new EciPosition(userContext, opsPosId, EquipBasicLengthEnum.BASIC20);

                    if(EciCraneTrolleyType.MAIN.equals(eciPosition.getQcTrolley())){
                        unidentifiedLiftedByMainTrolley.add(unitReference);
                    }
                }
            }

            if(unidentifiedLiftedByMainTrolley.isEmpty()){
                log(Level.DEBUG, "IsTank validation : getUnidentifiedContainers found no UnitRefs for "
                        + inChe + ", " + inWorkQueue +
                        "; QueryResult count = " + results.getTotalResultCount()  );
            }

        } else{
            log(Level.DEBUG, "IsTank validation : getUnidentifiedContainers found no results for "+ inChe + ", "
                        + inWorkQueue + ", firstRelatedShiftStartTime = " + workshiftStartTime);
        }
        return new ArrayList<String>(unidentifiedLiftedByMainTrolley);
    }

    private QueryResult getUnidentifiedDischCtrsLiftedByMainTrolley(@NotNull Che inChe, @NotNull Date inDate){
        // Correlated subquery that matches when the outer event's unit reference also has a QCPL
        // event at a VESSEL location; the outer query excludes such references.
        DomainQuery ignorePutOnVessel = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "QCPL"))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_LOC_TYPE, LocTypeEnum.VESSEL))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, OuterQueryMetafieldId.valueOf(ArgoField.ECEVENT_UNIT_REFERENCE)));

        // Correlated subquery that matches when the outer event's unit reference has any UCID
        // event; such references are excluded as well.
        DomainQuery ignoreIdentified = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "UCID"))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, OuterQueryMetafieldId.valueOf(ArgoField.ECEVENT_UNIT_REFERENCE)));

        // Selects the unit reference and operational position id of QCFL events for this crane
        // that have no unit id name and occur at or after the given time. Results are ordered by
        // timestamp with gkey as tie-breaker, so equal timestamps still give a stable order.
        // Trolley filtering happens in the caller, not here.
        DomainQuery ecEventDq = QueryUtils.createDomainQuery("EcEvent")
                .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
                .addDqField(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID)
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "QCFL"))
                .addDqPredicate(PredicateFactory.isNull(ArgoField.ECEVENT_UNIT_ID_NAME))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inChe.getCheId()))
                .addDqPredicate(PredicateFactory.ge(ArgoField.ECEVENT_TIMESTAMP, inDate))
                .addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(ignorePutOnVessel)))
                .addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(ignoreIdentified)))
                .addDqOrderings(Ordering.asc(ArgoField.ECEVENT_TIMESTAMP), Ordering.asc(ArgoField.ECEVENT_GKEY));

        return HibernateApi.getInstance().findValuesByDomainQuery(ecEventDq);
    }

}
