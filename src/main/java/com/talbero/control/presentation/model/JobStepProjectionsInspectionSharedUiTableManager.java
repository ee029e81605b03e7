/*
 * Shows the job step projections of one work assignment, filtered to the gkey passed by the parent
 * command and ordered by start time, earliest first.
 */
package com.talbero.control.presentation.model;

import com.talbero.argo.ArgoField;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JobStepProjectionsInspectionSharedUiTableManager extends DefaultSharedUiTableManager {

    /**
     * @return Data Query.
     * @see com.talbero.framework.presentation.view.ISharedUiTableManager#createQuery
     */
    @Override
    public DataQuery createQuery() {

        DomainQuery query = (DomainQuery)super.createQuery();
        // The work assignment gkey is read when the query is built, so the "parent" attribute must
        // already be set.
        query.addDqPredicate(PredicateFactory.eq(ArgoField.JSP_WORK_ASSIGNMENT, getWorkAssignmentGkey()));
        query.setOrderings(new Ordering[] { Ordering.asc(ArgoField.JSP_START_TIME) });
        return query;
    }

    /**
     * Takes the first entry of the parent VariformUiCommand's "source" list, so a source of [7, 9]
     * yields 7. Without such a parent the list is empty, and get(0) throws
     * IndexOutOfBoundsException.
     */
    private Serializable getWorkAssignmentGkey() {
        List<Serializable> gkeys = new ArrayList<Serializable>();
        Object parent = getAttribute("parent");
        if(parent != null &&  parent instanceof VariformUiCommand) {
            VariformUiCommand parentCommand = (VariformUiCommand) parent;
            gkeys = (List<Serializable> ) parentCommand.getAttribute("source");
        }
        return gkeys.get(0);
    }
}
