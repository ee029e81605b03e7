/*
 * Decides, on each run, which lane change plans for the cranes in the current RTG model can be
 * carried out. doRun first loads the plans that are CONFIRMED or DISPATCHED for the model's cranes
 * and lane, along with the candidate moves, the shared illegal-assignments resource and the
 * dispatch-message setting. It then handles confirmed plans before dispatched ones. A confirmed
 * plan whose execution criteria are met is dispatched: the operator may be messaged, the CHE is
 * made unavailable unless automated, its zones are deleted and its status is set to DISPATCHED. A
 * plan still waiting on required jobs instead adds illegal assignments that bind those jobs to its
 * crane, and cranes with a DISPATCHED plan are removed from the model's crane list.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.LaneChangeExecutionCriteria;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.ITranslationContext;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RtgLaneChangeComponent extends AbstractRtgDataProviderComponent {

	private final static Logger LOGGER = Logger.getLogger(RtgLaneChangeComponent.class);

	/**
	 * Plans loaded at the start of each run that have status CONFIRMED or DISPATCHED; the status
	 * filters and the free-crane check all read from this list.
	 */
	protected List<LaneChangePlan> _activeLaneChangePlans;

	protected List<IRtgCandidateMove> _candidateMoves;

	/**
	 * Shared resource taken from the run context; restrictJobsAllowed adds its entries here, so
	 * the restrictions reach whatever reads the same resource.
	 */
	protected IllegalAssignments<IRtgCandidateMove, IRtgCrane> _illegalAssignments;

	protected MessageTranslator _messageTranslator;

	/**
	 * Read from the config provider on every run; when false, dispatch goes ahead without
	 * messaging the operator.
	 */
	protected boolean _isSendLaneChangePlanDispatchMessage;

	protected IControlManager _controlManager;

	@Override
	protected void doRun() {

		// With no cranes the run returns before any field is refreshed, so no plan is queried or
		// changed.
		if (getRtgModel().getCranes().isEmpty()) {
			LOGGER.debug("No cranes found in model, skipping lane change plan evaluation.");
			return;
		}

		List<Long> craneGkeys = getRtgModel().getCranes().stream().map(IRtgCrane::getCheGkey)
			.collect(Collectors.toList());
		_activeLaneChangePlans = findActiveLaneChangePlansForCranes(craneGkeys);
		_candidateMoves = getCandidateMoves();
		_illegalAssignments = (IllegalAssignments) findResource(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS);
		_isSendLaneChangePlanDispatchMessage = getConfigProvider().isSendLaneChangePlanDispatchMessage();

		// Confirmed plans go first because a status change writes to the same objects held in
		// _activeLaneChangePlans. A plan dispatched in this run therefore already counts as
		// DISPATCHED in the next step, and its crane is removed in the same run.
		processConfirmedLaneChangePlans();

		processDispatchedLaneChangePlans();

	}

	protected void processConfirmedLaneChangePlans() {
		List<LaneChangePlan> plans = findConfirmedLaneChangePlans();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("processing LaneChangePlans with status CONFIRMED: " + plans);
		}

		for (LaneChangePlan lcp : plans) {
			if (isReadyToDispatch(lcp)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("attempting to dispatch " + lcp + " for crane " + lcp.getLcpChe());
				}
				if (_isSendLaneChangePlanDispatchMessage) {
					// The boolean result is ignored, so a failed message only logs a warning and
					// dispatch still goes ahead.
					sendLaneChangePlanDispatchMessage(lcp);
				} else {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("LCP Dispatch Message is NOT going to be sent to Che Operator");
					}
				}
				// The CHE is made unavailable before its zones are deleted.
				try {
					maybeMakeCheUnavailable(lcp);
				} catch (BizViolation inViolation) {
					LOGGER.error("Error making CHE available for " + lcp + " for CHE " + lcp.getLcpCheGkey() + " - " + inViolation.toString());
					// The plan stays CONFIRMED and is tried again on a later run; its zones are
					// left as they are.
					continue;
				}
				// If zones fail to delete, abort lane change plan transition and parent Lane Change Plan remains CONFIRMED.
				try {
					getControlManager().deleteAllZonesForChe(lcp.getLcpCheGkey());
				} catch (BizViolation inViolation) {
					LOGGER.error("Skipping " + lcp + " because CheZones could NOT be deleted due to error " + inViolation.getLocalizedMessage());
					continue;
				}
				// If the lane change plan transition succeeds, set status to DISPATCHED, otherwise remains CONFIRMED.
				lcp.setLcpStatus(LaneChangePlanStatusEnum.DISPATCHED);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Successfully dispatched Lane Change Plan " + lcp + " for crane " + lcp.getLcpChe());
				}


			}
		}

	}

	/**
	 * Looks up the CHE entity by the plan's CHE gkey and asks the control manager to make it
	 * unavailable only when that CHE is not automated.
	 */
	protected void maybeMakeCheUnavailable(LaneChangePlan inLcp) throws BizViolation {
		// automated CHEs are left as they are
		Che che =  (Che) getEntity(Che.class, inLcp.getLcpCheGkey());
		if (che.isAutomatedChe()) {
			return;
		}
		getControlManager().makeCheUnavailable(inLcp.getLcpCheGkey());
	}


	/**
	 * Builds the localized text and sends it to the plan's CHE, returning true on success and
	 * false when a BizViolation is caught and logged.
	 */
	protected boolean sendLaneChangePlanDispatchMessage(LaneChangePlan inLcp) {
		try {
			String lcpDispatchMessage = getLcpDispatchMessageToCheOperator(inLcp);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("LCP Dispatch Message to CheOperator: " + lcpDispatchMessage);
			}
			getControlManager().messageChe(inLcp.getLcpCheGkey(), lcpDispatchMessage);
			return true;
		} catch (BizViolation inViolation) {
			LOGGER.warn("LaneChangePlan Dispatch message could not be sent to Che Operator due to error " + inViolation.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Returns true when the plan has no criteria, or when its criteria do not require jobs. It
	 * also returns true when no required work remains. It returns false when the criteria cannot
	 * be parsed or the plan's CHE is not among the model's cranes. It also returns false when
	 * required work remains, and in that case it first restricts assignments so the crane finishes
	 * that work.
	 */
	protected boolean isReadyToDispatch(LaneChangePlan inLcp) {

		String rawCriteria = inLcp.getLcpExecutionCriteria();
		if (StringUtils.isEmpty(rawCriteria)) {
			// no criteria - ready to dispatch
			return true;
		}
		// if we do have criteria, attempt to de-serialize
		Optional<LaneChangeExecutionCriteria> criteria = inLcp.getExecutionCriteria();
		if (!criteria.isPresent()) {
			// if we cannot parse the execution criteria, do not dispatch the lcp
			LOGGER.error("Error parsing execution criteria in " + inLcp + " - lane change cannot be executed");
			return false;
		}
		// otherwise, evaluate the criteria

		Optional<IRtgCrane> movingCrane = getRtgModel().getCranes().stream()
				.filter(rtg -> inLcp.getLcpCheGkey().equals(rtg.getCheGkey()))
				.findFirst();
		if (!movingCrane.isPresent()) {
			LOGGER.error("Could not find Che for LCP " + inLcp + " in lane.");
			return false;
		}
		if (criteria.get().areRequiredJobsActive()) {
			List<IRtgCandidateMove> remainingWork = findRemainingWork(movingCrane.get(), criteria.get());
			if (!remainingWork.isEmpty()) {
				restrictJobsAllowed(movingCrane.get(), inLcp, remainingWork);
				return false;
			}
		}

		return true;
	}

	/**
	 * Example: cranes A (moving), B and C, remaining work [m1], candidates m1 and m2. The result
	 * is that m1 is illegal for B and C, and m2 is illegal for A, so A is held to m1 and B and C
	 * may only take m2.
	 */
	protected void restrictJobsAllowed(IRtgCrane inMovingCrane,
									   LaneChangePlan inLcp,
									   List<IRtgCandidateMove> inRemainingWork) {
		List<IRtgCrane> otherCranes = new ArrayList<>(getRtgModel().getCranes());
		// Removes by equals, so the moving crane must be the same element the model returned.
		otherCranes.remove(inMovingCrane);

		for (IRtgCandidateMove move : getCandidateMoves()) {
			if (inRemainingWork.contains(move)) {
				//mark job as restricted for all but moving crane
				for (IRtgCrane otherCrane : otherCranes) {
					_illegalAssignments.addIllegalAssignment(move, otherCrane, "JOB_CLAIMED_BY_LCP_CHE");
				}
			} else {
				//mark all other jobs as restricted for moving crane
				_illegalAssignments.addIllegalAssignment(move, inMovingCrane, "CHE_RESTRICTED_TO_LCP_REQUIREMENTS");
			}
		}
	}

	/**
	 * True as soon as one model crane has no CONFIRMED or DISPATCHED plan in this run's list;
	 * false for an empty crane list.
	 */
	protected boolean atLeastOneCraneNotInActiveLCP() {
		for (IRtgCrane crane : getRtgModel().getCranes()) {
			if (_activeLaneChangePlans.stream().noneMatch(inLaneChangePlan -> inLaneChangePlan.getLcpCheGkey().equals(crane.getCheGkey()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A required job can be skipped only if no truck is dispatched for it, it is inbound or
	 * outbound, and some crane not tied to a lane change could still take it.
	 */
	protected boolean isSkipMoveAllowed(IRtgCandidateMove inMove) {
		return !inMove.isTruckDispatched() && (inMove.isInbound() || inMove.isOutbound()) && atLeastOneCraneNotInActiveLCP();
	}

	/**
	 * Returns the required jobs that still hold the lane change back. It starts from the
	 * candidates whose lift WI gkey is listed in the criteria and that cannot be skipped, then
	 * releases inbound yard moves another crane can cover.
	 */
	protected List<IRtgCandidateMove> findRemainingWork(IRtgCrane inMovingCrane, LaneChangeExecutionCriteria inCriteria) {
		// required moves that may not be skipped
		List<IRtgCandidateMove> potentialBlockers = getCandidateMoves().stream()
			.filter(candidate -> candidate.getLiftWi() != null)
			.filter(candidate -> inCriteria.getRequiredJobs().contains(candidate.getLiftWi().getWiGkey()))
			.filter(candidate -> !isSkipMoveAllowed(candidate))
			.collect(Collectors.toList());
		// inbound yard moves that another crane than the moving crane can take over no longer block the lane change
		List<IRtgCandidateMove> inboundYardMoves = potentialBlockers.stream()
			.filter(IRtgMoveCommon::isInbound)
			.filter(candidate -> WiMoveKindEnum.YardMove.equals(candidate.getWiMoveKind()))
			.collect(Collectors.toList());

		for(IRtgCandidateMove move : inboundYardMoves) {
			List<IRtgCrane> potentialCranes = getRtgModel().getCranes().stream()
					.filter(crane -> crane != inMovingCrane)
					.filter(crane -> crane.isAccessible(move.getStowageBlockCoordinate()))
					.collect(Collectors.toList());
			// Example: the move is in block X and the moving crane is in X. The move stays
			// blocking unless another crane that can access it is also in X. If the move were in
			// block Y, any other crane with access would release it.
			if (move.getStowageBlockCoordinate().isSameBlock(inMovingCrane.getLastKnownPosition())) {
				// if the move is in the same block as the moving crane, stop waiting only if one of the other
				// accessible cranes is in that block too
				if (potentialCranes.stream().anyMatch(crane -> move.getStowageBlockCoordinate().isSameBlock(crane.getLastKnownPosition()))) {
					potentialBlockers.remove(move);
				}
			} else if (!potentialCranes.isEmpty()) {
				// if the move is in a different block, only wait around if there are no other cranes accessible
				potentialBlockers.remove(move);
			}
		}
		return potentialBlockers;
	}


	protected void processDispatchedLaneChangePlans() {
		// Holds the CHE gkeys of the dispatched plans, not plan gkeys, so they can be compared
		// with each crane's CHE gkey.
		Set<Long> planGkeys = findDispatchedLaneChangePlans().stream()
			.map(LaneChangePlan::getLcpCheGkey)
			.collect(Collectors.toSet());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("processing LaneChangePlans with status DISPATCHED: " + planGkeys);
		}
		// Removes through the iterator of the list returned by getCranes, so matched cranes drop
		// out of that list while it is being walked.
		for (Iterator<IRtgCrane> it = getRtgModel().getCranes().iterator(); it.hasNext(); ) {
			IRtgCrane crane = it.next();
			if (planGkeys.contains(crane.getCheGkey())) {
				LOGGER.debug("crane has a DISPATCHED LaneChangePlan, and will not be available for scheduling " + crane);
				it.remove();
			}
		}
	}

	protected List<LaneChangePlan> findConfirmedLaneChangePlans() {
		return _activeLaneChangePlans.stream()
			.filter(l -> l.getLcpStatus() == LaneChangePlanStatusEnum.CONFIRMED)
			.collect(Collectors.toList());
	}

	protected List<LaneChangePlan> findDispatchedLaneChangePlans() {
		return _activeLaneChangePlans.stream()
			.filter(l -> l.getLcpStatus() == LaneChangePlanStatusEnum.DISPATCHED)
			.collect(Collectors.toList());
	}

	/**
	 * Limits plans to the given CHEs, to an origin lane equal to the run's BIN_GROUP_GKEY
	 * resource, and to CONFIRMED or DISPATCHED status.
	 */
	protected List<LaneChangePlan> findActiveLaneChangePlansForCranes(List<Long> inCraneGkeys) {
		Long laneGkey = (Long) findResource(IRtgDataProviderContext.BIN_GROUP_GKEY);
		DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan");
		dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_CHE, inCraneGkeys));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.LCP_ORIGIN_LANE, laneGkey));
		dq.addDqPredicate(PredicateFactory
				.in(ControlField.LCP_STATUS,
					new Object[]{LaneChangePlanStatusEnum.CONFIRMED,
						LaneChangePlanStatusEnum.DISPATCHED})
			);
		return getHibernateApi().findEntitiesByDomainQuery(dq);
	}

	/**
	 * Uses the message key with path text when the plan has a path message, and the plain key
	 * otherwise; the destination block's name is always the first argument.
	 */
	protected String getLcpDispatchMessageToCheOperator(LaneChangePlan inLcp) {
		StackBlock stackBlock = (StackBlock) loadEntity(StackBlock.class, inLcp.getLcpDestinationBlock().getAbnGkey());
		String lcpDispatchMessage;
		if(inLcp.getLcpPathMessage() == null) {
			lcpDispatchMessage = getMessageTranslator().getMessage(ControlPropertyKeys.RTG_SEQUENCER_LCP_DISPATCH_MESSAGE_TO_CHE_OPERATOR,
					new Object[]{stackBlock.getBlockName()
					});
		} else {
			lcpDispatchMessage = getMessageTranslator().getMessage(ControlPropertyKeys.RTG_SEQUENCER_LCP_WITH_PATH_DISPATCH_MESSAGE_TO_CHE_OPERATOR,
					new Object[]{stackBlock.getBlockName(),inLcp.getLcpPathMessage()
					});
		}
		return lcpDispatchMessage;
	}

	/**
	 * Created on first use from the user context of the calling thread and then reused for the
	 * life of this component.
	 */
	protected MessageTranslator getMessageTranslator() {
		if (_messageTranslator == null) {
			ITranslationContext translationContext =
					TranslationUtils.getTranslationContext(ContextHelper.getThreadUserContext());
			_messageTranslator = translationContext.getMessageTranslator();
		}
		return _messageTranslator;
	}


	/**
	 * Looked up lazily by the bean name controlManager and cached in _controlManager.
	 */
	protected IControlManager getControlManager() {
		if (_controlManager == null) {
			_controlManager = (IControlManager) getRoasteryBean("controlManager");
		}
		return _controlManager;
	}

}
