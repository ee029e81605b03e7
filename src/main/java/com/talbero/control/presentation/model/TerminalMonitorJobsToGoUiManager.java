package com.talbero.control.presentation.model;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

/**
 * This is the UiManager for the jobs-to-go table of the terminal monitor view. It lists CHE work instructions (in
 * order of sequence to be completed) for the point of work selected in the source table.
 *
 */
public class TerminalMonitorJobsToGoUiManager extends DefaultSharedUiTableManager {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataQuery createQuery() {
		// The source primary key must be a Long; any other type fails the cast, and null reaches
		// the predicate unchanged.
		return getPointofworkJobsToGoQuery((Long) getSourcePrimaryKey());
	}

	// Handles creation of the domain query to generate the job to go list

	private DomainQuery getPointofworkJobsToGoQuery(Long inPointOfWorkGkey) {

		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		// Filters through each instruction's work queue to the selected point of work, so
		// instructions from several queues can appear together.
		dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW,
											  inPointOfWorkGkey));
		// Don't display completed work instructions
		dq.addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE,
											  WiMoveStageEnum.COMPLETE));
		// Sort on work queue order, then job order within work queue
		Ordering[] orderings = {Ordering.asc(MovesCompoundField.WI_WQ_ORDER), Ordering.asc(MovesField.WI_SEQUENCE)};

		// Queue order ranks first; sequence only breaks ties within one queue.
		dq.addDqOrderings(orderings);

		return dq;
	}
}
