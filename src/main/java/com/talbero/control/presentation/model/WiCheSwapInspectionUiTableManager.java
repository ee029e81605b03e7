package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.inventory.MovesField;

import java.io.Serializable;

/**
 * Creates a query for swap events related to a given WI: events whose related WI is the given WI,
 * events involving the WI's ITV work assignment, or events whose related CHE new work assignment
 * is the WI's CHE work assignment.
 */
public class WiCheSwapInspectionUiTableManager extends CheSwapSharedUiTableManager {

	public DataQuery createQuery() {
		// The source key is a work instruction. Its ITV and CHE work assignments are looked up
		// from that entity.
		Serializable wiGkey = getSourcePrimaryKey();
		Serializable itvWaGkey = (Serializable)FrameworkPresentationUtils.getEntityFieldValue("WorkInstruction", wiGkey, MovesField.WI_ITV_WORK_ASSIGNMENT);
		Serializable cheWaGkey = (Serializable)FrameworkPresentationUtils.getEntityFieldValue("WorkInstruction", wiGkey, MovesField.WI_CHE_WORK_ASSIGNMENT);

		// The related-work-instruction clause is always present, so the disjunction is never empty
		// even when the instruction has no assignments.
		Junction j = PredicateFactoryBase.disjunction().
				add(PredicateFactory.eq(ControlField.CSW_RELATED_WI_GKEY, wiGkey));
		// Absent assignments add no clauses, so no equality test is made against a null key.
		if (itvWaGkey != null) {
			j.add(PredicateFactory.eq(ControlField.CSW_FROM_CHE_OLD_WA, itvWaGkey)).
					add(PredicateFactory.eq(ControlField.CSW_FROM_CHE_NEW_WA, itvWaGkey)).
					add(PredicateFactory.eq(ControlField.CSW_TO_CHE_OLD_WA, itvWaGkey)).
					add(PredicateFactory.eq(ControlField.CSW_TO_CHE_NEW_WA, itvWaGkey));
		}
		if (cheWaGkey != null) {
			j.add(PredicateFactory.eq(ControlField.CSW_RELATED_CHE_NEW_WA, cheWaGkey));
		}

		// The finished disjunction is added to the parent's query as one predicate.
		DomainQuery query = (DomainQuery) super.createQuery();
		query.addDqPredicate(j);
		return query;
	}
}
