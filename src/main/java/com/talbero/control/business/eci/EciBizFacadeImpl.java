package com.talbero.control.business.eci;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.IEciBizFacade;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciBizFacadeImpl implements IEciBizFacade {
    /**
     * Load Work Assignment field values for a given WA gkey
     */
    @Override
    @Nullable
    public ValueObject loadWaValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                    @NotNull Long inWaGkey, @NotNull MetafieldId... inDesiredFields) {
        // An unknown gkey yields null rather than an exception.
        WorkAssignment wa = (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
        if (wa == null) {
            return null;
        }
        return wa.getValueObject(new MetafieldIdList(inDesiredFields));
    }

    /**
     * Finds the active Work Assignment values for a given Che shortname
     */
    @Override
    @Nullable
    public ValueObject loadActiveWaValuesForCheId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector
            , @NotNull String inCheShortName, @NotNull MetafieldId... inDesiredFields) {
        // Null is returned for an unknown CHE, for a CHE with no active work assignment, or after
        // a BizViolation. In the last case the violation is added to the collector, not rethrown.
        Che che = Che.findCheByShortNameProxy(inCheShortName);
        if (che != null) {
            try {
                IControlFinder controlFinderPea = (IControlFinder) Roastery.getBean("controlFinder");
                WorkAssignment wa = controlFinderPea.findActiveWorkAssignmentForChe(che);
                if (wa == null) {
                    return null;
                }
                return wa.getValueObject(new MetafieldIdList(inDesiredFields));
            } catch (BizViolation inViolation) {
                inMessageCollector.appendMessage(inViolation);
            }
        }
        return null;
    }

    /**
     * Looks up the work assignment for a Container with a given id.
     *
     * @param inUserContext The current user context
     * @param inMessageCollector Collector of messages during processing
     * @param inCntrRefId The id of the container for which to find the WA
     * @param inDesiredFields Fields that should be included in the result value object
     * @return an ValueObject representing the found Work Assignment, or null if none can be found
     */
    @Nullable
    @Override
    public ValueObject loadWaValuesForCntrRefId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inCntrRefId, @NotNull MetafieldId... inDesiredFields) {
        IControlFinder controlFinderPea = (IControlFinder) Roastery.getBean("controlFinder");
        // Lookup is by container reference id. Null means no work assignment was found.
        WorkAssignment wa = controlFinderPea.findWorkAssignment(inCntrRefId);
        if (wa == null) {
            return null;
        }
        return wa.getValueObject(new MetafieldIdList(inDesiredFields));
    }

    @Nullable
    @Override
    public ValueObject loadCheValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inCheShortName, @NotNull MetafieldId... inDesiredFields) {
        // An unknown CHE short name yields null.
        Che che = Che.findCheByShortNameProxy(inCheShortName);
        if (che == null) {
            return null;
        }
        return che.getValueObject(new MetafieldIdList(inDesiredFields));
    }

    /**
     * To get Work Instruction values for a given Work Assignment gkey
     */
    @Override
    @NotNull
    public List<ValueObject> loadWiValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                          @NotNull Serializable inWaGkey, @NotNull MetafieldId... inDesiredFields) {
        // An unknown gkey yields an empty list rather than null, matching the @NotNull contract.
        WorkAssignment wa = (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
        if (wa == null) {
            return Collections.emptyList();
        }
        List<WorkInstruction> wis = ControlUtils.listWisForWa(wa);
        List<ValueObject> valueObjects = new ArrayList<ValueObject>(wis.size());
        for (WorkInstruction wi : wis) {
            valueObjects.add(wi.getValueObject(new MetafieldIdList(inDesiredFields)));
        }
        return valueObjects;
    }

    /**
     * To get a Unit Facility Visit gkey for a given ECS unit Reference
     */
    @Override
    @Nullable
    public Long getUfvGkeyForEcsCntrRefId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                          @NotNull String inEcsUnitReference) {
        IControlFinder controlFinderPea = (IControlFinder) Roastery.getBean("controlFinder");
        // The finder's result is returned as is and may be null.
        return controlFinderPea.findUfvGkeyWithEcsUnitReference(inEcsUnitReference);
    }

    /**
     * loadValuesForWis - Load the Work Instruction values for a given Work Instruction keys
     *
     * @param inWiGkeys - List of Work Instruction gkeys for which field values retrieved.
     * @param inDesiredFields - Expected Work Instruction fields
     * @return - list of retrieved values
     */
    @Nullable
    @Override
    public List<ValueObject> loadValuesForWis(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
                                                              @NotNull List<String> inWiGkeys, @NotNull MetafieldId... inDesiredFields) {
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
        dq.addDqPredicate(PredicateFactory.in(MovesField.WI_GKEY, inWiGkeys));
        dq.addDqFields(new MetafieldIdList(inDesiredFields));
        // Results follow ascending gkey order, not the order of inWiGkeys.
        dq.addDqOrdering(Ordering.asc(MovesField.WI_GKEY));
        // Full left outer join keeps work instructions whose requested fields reach related
        // entities that are absent. Those fields come back as null.
        dq.setFullLeftOuterJoin(true);
        QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
        List<ValueObject> valueObjects = new ArrayList<ValueObject>(qr.getTotalResultCount());
        for (int index = 0; index < qr.getTotalResultCount(); index++) {
            // Each result row is copied into a fresh "WorkInstruction" value object holding only
            // the requested fields. No primary key is set on it.
            ValueObject vo = new ValueObject("WorkInstruction");
            for (MetafieldId mf : inDesiredFields) {
                vo.setFieldValue(mf, qr.getValue(index, mf));
            }
            valueObjects.add(vo);
        }
        return valueObjects;
    }
}
