/*
 * Runs as an RTG data provider step for one lane in two passes. The first pass finds DISPATCHED
 * lane change plans whose destination is a stowage block of this lane. It marks each plan
 * COMPLETED when its crane is already in the model, and makes that crane available if it is
 * non-automated and not in a sequenceable status. The second pass gives each working crane with no
 * che ranges a new che zone for every block of the lane, and adds those blocks to the crane's
 * ranges. doRun must load _blockGroup first because both passes read it. The plan pass must run
 * before the range pass because it fills _soonToBeWorkingChes, which the range pass consults.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.model.StackBlock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class LaneEntryAutomationComponent
		extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(LaneEntryAutomationComponent.class);
	/**
	 * The lane's block group, read from the RTG_LANE resource at the start of doRun. It is null
	 * until then.
	 */
	IBlockGroup _blockGroup;
	/**
	 * Ches that were made available while their plan was completed. The range pass treats them as
	 * working even though their status was not sequenceable when checked.
	 */
	protected Set<Che> _soonToBeWorkingChes = new HashSet<>();

	@Override
	protected void doRun() {
		_blockGroup = findResource(IRtgDataProviderContext.RTG_LANE);

		completeEligibleLaneChangePlans();
		// This runs after plan completion so that cranes just made available are already in
		// _soonToBeWorkingChes.
		getRtgModel().getCranes().forEach(c -> maybeUpdateCheRangesForOneChe(c));
	}

	/**
	 * Completes the dispatched lane change plans ending in this lane whose crane is already part of the model.
	 */
	protected void completeEligibleLaneChangePlans() {
		List<LaneChangePlan> plans = findActiveLaneChangePlansEndingInThisLane();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("findActiveLaneChangePlansEndingInThisLane finds: "+plans);
		}
		// Holds the che gkeys of the cranes in this lane's model, used to test whether a plan's
		// crane has arrived.
		Set<Long> currentCranes = getRtgModel().getCranes().stream().map(IRtgCrane::getCheGkey).collect(Collectors.toSet());
		plans.forEach(plan -> maybeCompleteLaneChangePlan(currentCranes, plan));
	}

	protected void maybeCompleteLaneChangePlan(Set<Long> inCurrentCranes, LaneChangePlan inPlan) {
		// Plans whose crane is not in the model are left DISPATCHED, so a later run can complete
		// them.
		Long craneGkey = inPlan.getLcpCheGkey();
		// verify this crane is in the model of this lane
		if (inCurrentCranes.contains(craneGkey)) {
			completeLaneChangePlan(inPlan);
			maybeUpdateCheStatus(getEntity(Che.class, craneGkey));
		}
	}

	protected void completeLaneChangePlan(LaneChangePlan inPlan) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("completing lane change plan: "+inPlan);
		}
		inPlan.setLcpStatus(LaneChangePlanStatusEnum.COMPLETED);
		// Flushes so the COMPLETED status is written to the database right away.
		getHibernateApi().flush();
	}

	/**
	 * Makes a non-automated crane available if its status is not sequenceable and remembers it as soon to be working.
	 */
	protected void maybeUpdateCheStatus(Che inChe) {
		if (!inChe.isAutomatedChe() && !Che.SEQUENCEABLE_CHE_STATUSES.contains(inChe.getCheStatusEnum())) {
			LOGGER.debug("calling makeCheAvailable for " + inChe);
			IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
			// A BizViolation is only logged. The che is still added to _soonToBeWorkingChes, so it
			// can get ranges in this run.
			try {
				controlManager.makeCheAvailable(inChe.getCheGkey());
			} catch (BizViolation bv) {
				LOGGER.error("while calling makeCheAvailable "+bv.toString());
			}
			_soonToBeWorkingChes.add(inChe);
		}
	}

	/**
	 * A working crane whose model has no che ranges gets che zones covering every block of the lane.
	 */
	protected void maybeUpdateCheRangesForOneChe(IRtgCrane inCrane) {
		Che craneChe = getEntity(Che.class, inCrane.getCheGkey());
		// Both conditions must hold. A crane that already has ranges is left alone, as is one that
		// is neither sequenceable nor soon-working.
		if (((Che.SEQUENCEABLE_CHE_STATUSES.contains(craneChe.getCheStatusEnum()) || _soonToBeWorkingChes.contains(craneChe))
			 && inCrane.getCheRanges().isEmpty())) {
			// Deletes the che's existing zones in the thread's yard before new ones are created,
			// so old and new zones do not pile up for the same che.
			CheZone.deleteCheZonesInYardByCheId(craneChe.getCheId(), ContextHelper.getThreadYardKey());
			LOGGER.debug("creating new che ranges for " + craneChe);
			// Each block in the group gets one persisted che zone, and the same block is added to
			// the crane's ranges in the model.
			_blockGroup.forEach(b -> { createCheZone(craneChe, b); inCrane.getCheRanges().add(b);});
		}
	}

	protected CheZone createCheZone(Che inChe, IBlock inBlock) {
		StackBlock stackBlock = getEntity(StackBlock.class, inBlock.getBlockGkey());
		// The zone spans the block's full bay and cell index range, from first to last.
		CheZone zone = new CheZone(inChe,
								   ContextHelper.getThreadYard(),
								   stackBlock,
								   Long.valueOf(inBlock.getFirstBayIndex()),
								   Long.valueOf(inBlock.getLastBayIndex()),
								   Long.valueOf(inBlock.getFirstCellIndex()),
								   Long.valueOf(inBlock.getLastCellIndex()));
		getHibernateApi().save(zone);
		return zone;
	}

	protected List<LaneChangePlan> findActiveLaneChangePlansEndingInThisLane() {
		// Only stowage blocks of the lane count as plan destinations.
		List<Long>stowageBlocks = _blockGroup.getStowageBlocks().stream().map(IBlock::getBlockGkey).collect(Collectors.toList());
		DomainQuery dq = QueryUtils.createDomainQuery(LaneChangePlan.class.getSimpleName());
		dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_DESTINATION_BLOCK, stowageBlocks));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.LCP_STATUS, LaneChangePlanStatusEnum.DISPATCHED));
		return getHibernateApi().findEntitiesByDomainQuery(dq);
	}
}
