/*
 * Narrows the configured query of a CHE swap inspection table to the work assignments that the
 * swap refers to. It reads five work assignment gkeys from the swap: old and new for the from-CHE,
 * old and new for the to-CHE, and new for the related CHE. It then adds one disjunction on the
 * work assignment gkey.
 */
package com.talbero.control.presentation.model;

import com.talbero.argo.ArgoField;
import com.talbero.control.ControlField;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;

import java.io.Serializable;

public class CheSwapWaInspectionUiTableManager extends DefaultSharedUiTableManager {

    public CheSwapWaInspectionUiTableManager() {
        super();
    }


    /**
     * Returns the resultant dataQuery based on query configuration.
     *
     * @return DataQuery related work assignments based on query configuration
     */
    @Override
    public DataQuery createQuery() {

        // Each field is read with its own lookup by the entity name "CheSwap" and this gkey, five
        // lookups in all.
        Serializable cheSwapGkey = getSourcePrimaryKey();
        Serializable fromCheOldWaGkey = (Serializable)
                FrameworkPresentationUtils.getEntityFieldValue("CheSwap", cheSwapGkey, ControlField.CSW_FROM_CHE_OLD_WA);
        Serializable fromCheNewWaGkey = (Serializable)
                FrameworkPresentationUtils.getEntityFieldValue("CheSwap", cheSwapGkey, ControlField.CSW_FROM_CHE_NEW_WA);
        Serializable toCheOldWaGkey = (Serializable)
                FrameworkPresentationUtils.getEntityFieldValue("CheSwap", cheSwapGkey, ControlField.CSW_TO_CHE_OLD_WA);
        Serializable toCheNewWaGkey = (Serializable)
                FrameworkPresentationUtils.getEntityFieldValue("CheSwap", cheSwapGkey, ControlField.CSW_TO_CHE_NEW_WA);

        Serializable relCheNewWaGkey = (Serializable)
                FrameworkPresentationUtils.getEntityFieldValue("CheSwap", cheSwapGkey, ControlField.CSW_RELATED_CHE_NEW_WA);

        DomainQuery query = (DomainQuery) super.createQuery();

        // A row matches when its gkey equals any of the five values; for example, with from-CHE
        // old 10 and to-CHE new 20, rows 10 and 20 both qualify. The disjunction is added to the
        // configured predicates, so those conditions must also hold.
        query.addDqPredicate(PredicateFactory.disjunction()
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, fromCheOldWaGkey))
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, fromCheNewWaGkey))
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, toCheOldWaGkey))
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, toCheNewWaGkey))
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, relCheNewWaGkey)));


        return query;
    }

}
