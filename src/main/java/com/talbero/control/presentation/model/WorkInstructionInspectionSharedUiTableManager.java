/*
 * Builds the WorkInstruction query for a work instruction inspection table, scoped to the work
 * assignment whose gkey is the first entry of the parent command's "source" attribute. createQuery
 * reads the assignment's CHE kind, status and automation flag, and uses them to choose a filter.
 * An automated CHE that is pending dispatch is filtered by the work instruction gkeys on its
 * AscMove rows. Other cases are filtered and ordered by the ITV or CHE work assignment fields.
 */
package com.talbero.control.presentation.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared table manager for work instruction inspection tables
 *
 */
public class WorkInstructionInspectionSharedUiTableManager extends DefaultSharedUiTableManager {

    /**
     * There are three outcomes. An automated CHE in PENDING_DISPATCH with at least one non-null
     * gkey on its AscMove rows gets an IN filter with no ordering. Otherwise, if Che.isItv returns
     * true for the kind, the query filters by the ITV assignment and sorts by ITV dispatch order.
     * Any other kind uses the CHE assignment and CHE dispatch order.
     */
    @Override
    public DataQuery createQuery() {
        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkInstruction");

        Serializable workAssignmentGkey = getWorkAssignmentGkey();

        MetafieldIdList metafieldIds = new MetafieldIdList();
        metafieldIds.add(ControlCompoundField.WA_CHE_KIND_ENUM);
        metafieldIds.add(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        metafieldIds.add(ControlCompoundField.WA_CHE_IS_AUTOMATED);
        // One field lookup fetches all three values that select the branch below, and the casts
        // assume these metafields hold these types.
        ValueObject values = FrameworkPresentationUtils.getEntityFieldValues("WorkAssignment", workAssignmentGkey, metafieldIds, false);
        CheKindEnum cheKindEnum = (CheKindEnum)values.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        WaStatusEnum waStatusEnum = (WaStatusEnum)values.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        // The flag is kept as a Boolean, and the check below uses Boolean.TRUE.equals, so a null
        // flag counts as not automated and leads to the dispatch-order query.
        Boolean isAutomatedChe = (Boolean)values.getFieldValue(ControlCompoundField.WA_CHE_IS_AUTOMATED);

        // Query for ASC moves. For ASC, it is possible to have one Moves with twin lift or two Moves that can only be done by one Chassis
        // and then we need to display two WI. So just use Moves.WI_CHE_WORK_ASSIGNMENT is not enough
        if (Boolean.TRUE.equals(isAutomatedChe) && WaStatusEnum.PENDING_DISPATCH == waStatusEnum) {
            DomainQuery ascMoveDq = QueryUtils.createDomainQuery("AscMove")
                .addDqField(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY)
                .addDqField(ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY)
                .addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY, getWorkAssignmentGkey()));
            // Each AscMove row can add up to two gkeys, its own WI and its twin lift WI, so the
            // list can be longer than the row count used as its initial capacity. For example,
            // rows (10, 11) and (12, null) give [10, 11, 12].
            QueryResult queryResult = FrameworkPresentationUtils.processQuery(ascMoveDq);
            if (queryResult.getCurrentResultCount() > 0) {
                List<Serializable> wiGkeys = new ArrayList<>(queryResult.getCurrentResultCount());
                for (int i = 0; i < queryResult.getCurrentResultCount(); i++) {
                    Serializable wiGkey = (Serializable) queryResult.getValue(i, ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY);
                    if (wiGkey != null) {
                        wiGkeys.add(wiGkey);
                    }
                    Serializable twinLiftWiGkey = (Serializable) queryResult.getValue(i, ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY);
                    if (twinLiftWiGkey != null) {
                        wiGkeys.add(twinLiftWiGkey);
                    }
                }
                // If every collected gkey was null, the ASC branch is dropped and the ITV or CHE
                // filter below applies instead.
                if (!wiGkeys.isEmpty()) {
                    domainQuery.addDqPredicate(PredicateFactory.in(MovesField.WI_GKEY, wiGkeys.toArray()));
                    return domainQuery;
                }
            }
        }

        // This is also reached for an automated, pending-dispatch CHE that has no AscMove rows.
        boolean isItv = Che.isItv(cheKindEnum);
        if (isItv) {
            domainQuery.addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, workAssignmentGkey));
            domainQuery.addDqOrdering(Ordering.asc(MovesField.WI_ITV_DISPATCH_ORDER));
        } else {
            domainQuery.addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, workAssignmentGkey));
            domainQuery.addDqOrdering(Ordering.asc(MovesField.WI_CHE_DISPATCH_ORDER));
        }
        return domainQuery;
    }

    /**
     * The precondition is that the "parent" attribute is a VariformUiCommand whose "source" list
     * is non-empty. Otherwise gkeys stays empty and get(0) throws IndexOutOfBoundsException. Only
     * the first element is used.
     */
    private Serializable getWorkAssignmentGkey() {
        //Get the WA Gkey from the parent command's "source" attribute
        List<Serializable> gkeys = new ArrayList<Serializable>();
        Object parent = getAttribute("parent");
        if (parent != null && parent instanceof VariformUiCommand) {
            VariformUiCommand parentCommand = (VariformUiCommand)parent;
             gkeys = (List)parentCommand.getAttribute("source");
        }
        return gkeys.get(0);
    }
}
