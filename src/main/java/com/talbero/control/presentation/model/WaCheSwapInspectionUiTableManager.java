/*
 * Narrows the inherited CHE swap query to events linked to the source work assignment key,
 * matching on any of five work assignment fields: from-CHE old or new, to-CHE old or new, or
 * related CHE new.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlField;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.Serializable;

public class WaCheSwapInspectionUiTableManager extends CheSwapSharedUiTableManager {
	@Override
	public DataQuery createQuery() {
		DomainQuery query = (DomainQuery) super.createQuery();
		Serializable waGkey = getSourcePrimaryKey();
		// The disjunction makes a row match when any single one of the five fields equals the key.
		query.addDqPredicate(PredicateFactory.disjunction().
				add(PredicateFactory.eq(ControlField.CSW_FROM_CHE_OLD_WA, waGkey)).
				add(PredicateFactory.eq(ControlField.CSW_FROM_CHE_NEW_WA, waGkey)).
				add(PredicateFactory.eq(ControlField.CSW_TO_CHE_OLD_WA, waGkey)).
				add(PredicateFactory.eq(ControlField.CSW_TO_CHE_NEW_WA, waGkey)).
				add(PredicateFactory.eq(ControlField.CSW_RELATED_CHE_NEW_WA, waGkey)));
		return query;
	}
}
