/*
 * Narrows the configured query of a CHE swap inspection table to the one work instruction that the
 * swap refers to, by reading the swap's related work instruction gkey.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.inventory.MovesField;

import java.io.Serializable;

public class CheSwapRelWiInspectionUiTableManager extends DefaultSharedUiTableManager {

    public CheSwapRelWiInspectionUiTableManager() {
        super();
    }

    /**
     * Returns the resultant dataquery based on query configuration.
     *
     * @return DataQuery related work instruction based on query configuration
     */
    @Override
    public DataQuery createQuery() {

        // The source primary key is the gkey of the CheSwap whose field is read on the next line.
        Serializable cheSwapGkey = getSourcePrimaryKey();
        Serializable relWiGkey = (Serializable)
                FrameworkPresentationUtils.getEntityFieldValue("CheSwap", cheSwapGkey, ControlField.CSW_RELATED_WI_GKEY);

        DomainQuery query = (DomainQuery)super.createQuery();
        // Added to the predicates of the configured query, so its other conditions still apply
        // alongside this one.
        query.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, relWiGkey));

        return query;

    }
}
