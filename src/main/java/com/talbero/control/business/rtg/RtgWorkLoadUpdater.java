package com.talbero.control.business.rtg;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the work load of each RTG up to date, both on the cranes of the model and on the Ches of automated cranes.
 */
public class RtgWorkLoadUpdater {
	/**
	 * Log output is at debug level only, and each crane and reset Che gets one line per call.
	 */
	private static final Logger LOGGER = Logger.getLogger(RtgWorkLoadUpdater.class);

	protected IRtgModel _model;

	public RtgWorkLoadUpdater(@NotNull IRtgModel inModel) {
		_model = inModel;
	}

	/**
	 * updates the workload (both standard and predeck) for each crane in model
	 */
	public void updateCheWorkload() {
		for (IRtgCrane rtgCrane : _model.getCranes()) {
			Che che = Che.hydrate(rtgCrane.getCheGkey());
			long predeckCount = 0L;
			long progressingCount = 0L;
			for (IRtgAssignment assignment : rtgCrane.getAssignments()) {
				IRtgMove move = assignment.getMove();
				// A move counts as predeck only while no truck is dispatched for it and it is not
				// intrastack. Every other queued move counts toward the standard workload.
				if (!move.isTruckDispatched() && !move.isIntrastack()) {
					predeckCount++;
				} else {
					progressingCount++;
				}
			}
			// The current assignment adds one standard move on top of the queued ones. For
			// example, two dispatched assignments plus a current one give 3.
			if (rtgCrane.getCurrentAssignment() != null) {
				progressingCount++;
			}
			// Only automated Ches get the counts stored on the Che. Every crane, automated or not,
			// gets them on the model below.
			if (che.isAutomatedChe()) {
				che.setCheWorkLoad(progressingCount);
				che.setCheWorkLoadPredeck(predeckCount);
			}
			rtgCrane.putValue(IRtgCrane.WORKLOAD, progressingCount);
			rtgCrane.putValue(IRtgCrane.WORKLOAD_PREDECK, predeckCount);
			LOGGER.debug("setting workloads for " + rtgCrane + " - standard = " + progressingCount + "; predeck = "
			                     + predeckCount);
		}
	}

	/**
	 * resets the workload (standard and predeck) of Ches that are not sequenceable (offline) and have a workload defined on them
	 */
	public void resetCheWorkloadForOfflineCranes() {
		List<Che> offlineCranesWithWorkload = findOfflineCranesWithWorkload();
		for (Che crane : offlineCranesWithWorkload) {
			LOGGER.debug("resetting workload to 0 for " + crane);
			crane.setCheWorkLoad(0L);
			crane.setCheWorkLoadPredeck(0L);
		}
	}

	/**
	 * the RTG, ASC and RMG CHEs of the current yard that have a ChE Status not in {@link Che#SEQUENCEABLE_CHE_STATUSES}
	 * and still have a workload
	 */
	@NotNull
	protected List<Che> findOfflineCranesWithWorkload() {
		Serializable yardGkey = ContextHelper.getThreadYardKey();
		DomainQuery dq = QueryUtils.createDomainQuery("Che")
		                           .addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, new Object[]{CheKindEnum.RTG, CheKindEnum.ASC, CheKindEnum.RMG}))
		                           .addDqPredicate(PredicateFactory.not(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.SEQUENCEABLE_CHE_STATUSES)))
		                           .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_YARD, yardGkey));
		// Ches with both fields at zero are not fetched, so a reset never rewrites a Che that is
		// already clear.
		dq.addDqPredicate(PredicateFactoryBase.disjunction()
		                                    .add(PredicateFactory.gt(ArgoField.CHE_WORK_LOAD, 0L))
		                                    .add(PredicateFactory.gt(ArgoField.CHE_WORK_LOAD_PREDECK, 0L)));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}
}
