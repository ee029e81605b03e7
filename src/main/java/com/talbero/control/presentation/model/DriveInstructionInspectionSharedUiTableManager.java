/*
 * Lists the drive instructions of a single work assignment by narrowing the inherited query to
 * rows whose work assignment equals the gkey the parent command carries. The gkey is read while
 * the query is built, so the "parent" attribute must be set before createQuery runs.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *  Shared ui table manager for the drive instructions of a work assignment
 */
public class DriveInstructionInspectionSharedUiTableManager extends DefaultSharedUiTableManager {
    /**
     * @return Data Query.
     * @see com.talbero.framework.presentation.view.ISharedUiTableManager#createQuery
     */
    @Override
    public DataQuery createQuery() {
        DomainQuery query = (DomainQuery)super.createQuery();
        // Adds an equality predicate on DI_WORK_ASSIGNMENT on top of any filters the base query
        // already has.
        query.addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_ASSIGNMENT, getWorkAssignmentGkey()));
        return query;
    }
    /*
        Retrieve the work assignment gkey passed as source of the parent command
     */
    private Serializable getWorkAssignmentGkey() {
        List<Serializable> gkeys = new ArrayList<Serializable>();
        // The parent must be a VariformUiCommand whose "source" attribute holds the selected
        // gkeys; only the first is used, so a source of [42, 57] filters on 42.
        Object parent = getAttribute("parent");
        if(parent != null &&  parent instanceof VariformUiCommand) {
            VariformUiCommand parentCommand = (VariformUiCommand) parent;
            gkeys = (List<Serializable>) parentCommand.getAttribute("source");
        }
        // With no such parent the list stays empty, and get(0) throws IndexOutOfBoundsException.
        return gkeys.get(0);
    }

    @Override
    public boolean isGrantedBySecurity(UserAction inAction) {
        return super.isGrantedBySecurity(inAction);
    }
}
