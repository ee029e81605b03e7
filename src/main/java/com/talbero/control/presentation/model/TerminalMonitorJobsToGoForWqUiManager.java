package com.talbero.control.presentation.model;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.presentation.view.ISharedUiTableManager;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

/**
 * This is the UiManager for the jobs-to-go table of the terminal monitor view. It lists CHE work instructions (in
 * order of sequence to be completed) for the work queue of the row selected in the source table.
 */
public class TerminalMonitorJobsToGoForWqUiManager extends DefaultSharedUiTableManager {

	/**
	 * create data query for the jobs-to-go table
	 * @return the query
	 */
	@Override
	public DataQuery createQuery() {
		return getPointofworkJobsToGoQuery((Long) getSourcePrimaryKey());
	}

	// Handles creation of the domain query to generate the job to go list

	private DomainQuery getPointofworkJobsToGoQuery(Long inPointOfWorkGkey) {
		// get the row selected in the source table

		ISharedUiTableManager sourceManager = (ISharedUiTableManager) getAttribute("sourceTableSharedUiManager");
		// Uses only the first selected row of the source table. An empty selection fails here, and
		// the "sourceTableSharedUiManager" attribute must hold an ISharedUiTableManager.
		ValueHolder valueHolder = (ValueHolder) sourceManager.getCurrentSelection().get(0);

		// Rows come from the selected row's current work queue gkey rather than from the method
		// argument. A null gkey goes into the equality predicate as is.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		//Apply queue gkey to narrow results to queue
		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, valueHolder.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE_GKEY)));
		// Don't display completed work instructions
		dq.addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE));
		// Sort on work queue order, then job order within work queue
		Ordering[] orderings = {Ordering.asc(MovesCompoundField.WI_WQ_ORDER), Ordering.asc(MovesField.WI_SEQUENCE)};

		// Orderings apply in array order, so sequence only ranks instructions that share the same
		// work queue order.
		dq.addDqOrderings(orderings);

		return dq;
	}

}
