package com.talbero.control.business.ycbalancer.reader;

import com.google.common.collect.Maps;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.yard.business.layout.IBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Pins AGT-TP units in the model to new blocks if they are moving to new lanes via lane change plans.
 */
public class LaneChangePinningComponent extends AbstractYcBalancerDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger(LaneChangePinningComponent.class);

	@Override
	protected void doRun() {
		// uniqueIndex throws on a duplicate or null che gkey, so each crane's gkey must appear
		// exactly once in the model.
		Map<Long, IYcBalancerCrane> cranesByGkey = Maps.uniqueIndex(
				getModel().getCranes(),
				crane -> crane.getCheGkey());

		// Returning early also avoids querying with an empty gkey list.
		if (cranesByGkey.isEmpty()) {
			LOGGER.debug("No cranes detected to pin.");
			return;
		}

		for (LaneChangePlan plan : findActiveLaneChangePlansForCranes(cranesByGkey.keySet())) {
			// Each plan's che is one of the queried gkeys, so the crane lookup finds a match.
			pinCraneInModel(cranesByGkey.get(plan.getLcpCheGkey()), plan);
		}
	}

	/**
	 * Pins the specified <tt>inCrane</tt> in the model to their active lane change plan from <tt>inPlan</tt>.
	 *
	 * @param inCrane
	 * 		The specified AGT-TP
	 * @param inPlan
	 * 		An active lane change plan
	 */
	protected void pinCraneInModel(IYcBalancerCrane inCrane, LaneChangePlan inPlan) {
		List<IYcBalancerBlock> pinnedBlocks = new ArrayList<>();
		Map<String, IYcBalancerBlock> balancerBlockMap = getModel().getBalancerBlocks();

		IYcBalancerBlock currentBlock = balancerBlockMap.get(inCrane.getLastKnownPosition().getBlockName());
		IBlock originBaseBlock = getModel().getLayout().findBlockContaining(inPlan.getLcpOriginBlockGkey());

		// If either end of the plan cannot be found, the crane is left unpinned and the plan is
		// left unchanged.
		if (originBaseBlock == null) {
			LOGGER.error("Could not find origin block with gkey " +
					inPlan.getLcpOriginBlockGkey() +
					" + skipping block pinning for " +
					inCrane);
			return;
		}

		IBlock destinationBaseBlock = getModel().getLayout().findBlockContaining(inPlan.getLcpDestinationBlock().getAbnGkey());

		if (destinationBaseBlock == null) {
			LOGGER.error("Could not find block with gkey " +
					inPlan.getLcpDestinationBlock() +
					" + skipping block pinning for " +
					inCrane);
			return;
		}

		IYcBalancerBlock originBlock = balancerBlockMap.get(originBaseBlock.getBlockName());
		IYcBalancerBlock destinationBlock = balancerBlockMap.get(destinationBaseBlock.getBlockName());

		// Cancel the plan if the crane is available and in neither the origin nor the destination lane
		inPlan.getLcpChe();
		// A cancelled plan returns before pinning, so the crane is not pinned and gets no lcp
		// gkey.
		if (Che.isCheAvailableToDispatch(inPlan.getLcpChe().getCheStatusEnum())
				&& !currentBlock.isSameLane(originBlock)
				&& !currentBlock.isSameLane(destinationBlock)) {
			LOGGER.debug("Canceling " + inPlan + " because crane is not in start or end lane");
			inPlan.setLcpStatus(LaneChangePlanStatusEnum.CANCELED);
			return;
		}

		// The pinned sequence is the current block if the plan is confirmed, then a null gap when
		// the crane is not yet in the destination lane, then the destination block. For example, a
		// confirmed plan in another lane gives [current, null, destination], and a dispatched plan
		// already in the destination lane gives [destination].
		if (LaneChangePlanStatusEnum.CONFIRMED.equals(inPlan.getLcpStatus())) {
			pinnedBlocks.add(currentBlock);
		}

		if (!currentBlock.isSameLane(destinationBlock)) {
			pinnedBlocks.add(null);
		}

		pinnedBlocks.add(destinationBlock);
		LOGGER.debug("Pinning " + inCrane.getCheName() + " based on active lane change plan");

		getModel().pinCraneInModel(inPlan.getLcpCheGkey(), pinnedBlocks);
		// The plan gkey is recorded on the crane only after the model pin.
		inCrane.setLcpGkey(inPlan.getLaneChangePlanGkey());
	}

	/**
	 * Finds active lane change plans for the given crane GKeys.
	 * @param inCraneGkeys Crane GKeys to consider
	 * @return All active lane change plans
	 */
	protected List<LaneChangePlan> findActiveLaneChangePlansForCranes(Collection<Long> inCraneGkeys) {
		// Only confirmed or dispatched plans for the given cranes count as active.
		DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan");
		dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_CHE, inCraneGkeys));
		dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_STATUS,
				new Object[]{LaneChangePlanStatusEnum.CONFIRMED,
						LaneChangePlanStatusEnum.DISPATCHED}));
		return getHibernateApi().findEntitiesByDomainQuery(dq);
	}
}
