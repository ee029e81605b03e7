/*
 * Looks up QC move records through domain queries on the Hibernate API. The queries filter by
 * crane, work queue, planned container, work instruction or work assignment, and sort by estimated
 * start time so the earliest match comes first. The single-result finders take the first row of
 * that sorted list, or return null when the list is empty. findRelatedQcMove builds on the
 * work-instruction finder, trying the instruction itself, then its twin companion, then each other
 * instruction in its tandem set. The projection method then uses the found move's work assignment
 * to read job step projections and picks a start or end time from one of them.
 */
package com.talbero.control.business.qc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.model.QcMove;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QcMoveManagerPea extends BaseSessionPea implements IQcMoveManager {
	private static final Logger LOGGER = Logger.getLogger(QcMoveManagerPea.class);

	@Override
	public List<QcMove> findQcMovesByQueueAndChe(Long inQcCheGkey, Long inWqGkey) {
		// Returns every move for this crane within the given queue, earliest estimated start
		// first; the list may be empty.
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_QC_GKEY, inQcCheGkey))
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_WORK_QUEUE_GKEY, inWqGkey))
				.addDqOrdering(Ordering.asc(ControlField.QCMOVE_EST_START_TIME));
		return (List<QcMove>) _hibernateApi.findEntitiesByDomainQuery(dq);
	}

	@Override
	public List<QcMove> findQcMovesByChe(Long inQcCheGkey) {
		// Same query without the queue filter, so moves from all of the crane's queues are mixed
		// together in start-time order.
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_QC_GKEY, inQcCheGkey))
				.addDqOrdering(Ordering.asc(ControlField.QCMOVE_EST_START_TIME));
		return (List<QcMove>) _hibernateApi.findEntitiesByDomainQuery(dq);
	}

	@Override
	public QcMove findQcMoveByWqAndScheduledSeq(Long inWqGkey, Long inScheduledSeq) {
		// This query has no predicate on scheduled sequence. Every move in the work queue is
		// loaded, and the one with the requested sequence is picked in memory.
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_WORK_QUEUE_GKEY, inWqGkey))
				.addDqOrdering(Ordering.asc(ControlField.QCMOVE_EST_START_TIME));
		List<QcMove> moves = (List<QcMove>) _hibernateApi.findEntitiesByDomainQuery(dq);

		QcMove result = null;
		for (QcMove move : moves) {
			// Keeps the first move, by start time, whose scheduled sequence equals the requested
			// one. If no move has that sequence, null is returned.
			if (result == null && inScheduledSeq.equals(move.getQcmoveScheduledSequence())) {
				result = move;
			}
		}
		return result;
	}

	@Override
	public QcMove findQcMoveByWqAndPlannedCtr(Long inWqGkey, String inPlannedCtrId) {
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_WORK_QUEUE_GKEY, inWqGkey))
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_PLANNED_CTR_ID, inPlannedCtrId))
				.addDqOrdering(Ordering.asc(ControlField.QCMOVE_EST_START_TIME));
		List<QcMove> moves = (List<QcMove>) _hibernateApi.findEntitiesByDomainQuery(dq);

		// Because of the ordering, get(0) is the earliest-starting move when several moves in the
		// queue share the planned container id.
		return (!moves.isEmpty()) ? moves.get(0) : null;
	}

	@Override
	public QcMove findQcMoveByWorkInstruction(Long inWiGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_WORK_INSTRUCTION_GKEY, inWiGkey))
				.addDqOrdering(Ordering.asc(ControlField.QCMOVE_EST_START_TIME));
		List<QcMove> moves = (List<QcMove>) _hibernateApi.findEntitiesByDomainQuery(dq);
		// Returning null rather than throwing lets findRelatedQcMove fall through to the twin and
		// tandem instructions.
		return (!moves.isEmpty()) ? moves.get(0) : null;
	}

	@Override
	public QcMove findQcMoveByWorkAssignment(@NotNull final Long inWaGkey) {

		DomainQuery dq = QueryUtils.createDomainQuery("QcMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_QC_WORK_ASSIGNMENT_GKEY, inWaGkey))
				.addDqOrdering(Ordering.asc(ControlField.QCMOVE_EST_START_TIME));
		List<QcMove> moves = (List<QcMove>) _hibernateApi.findEntitiesByDomainQuery(dq);

		return (!moves.isEmpty()) ? moves.get(0) : null;
	}

	/**
	 * Deletes all QcMoves.
	 */
	@Override
	public void purgeAllMoves() {
		// The query has no predicate, so every QcMove row is loaded and then deleted one at a time
		// through the Hibernate API.
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove");

		List<QcMove> moves = (List<QcMove>) _hibernateApi.findEntitiesByDomainQuery(dq);

		for (QcMove move : moves) {
			_hibernateApi.delete(move);
		}
	}

	@Override
	public QcMove findRelatedQcMove(@NotNull WorkInstruction inWorkInstruction) {
		QcMove move;
		// Basic try to find by the WI's own key
		move = findMoveByKeyOrSeq(inWorkInstruction);
		if (move != null) {
			return move;
		}

		//If above fails then find associated companion twin's move or tandem WI's move
		WorkInstruction twin = inWorkInstruction.getTwinCompanion();
		if (twin != null) {
			move = findMoveByKeyOrSeq(twin);
		}

		// The move is still null here when there is no twin, so control falls through to the
		// tandem set. The first hit in this order wins.
		if (move != null) {
			return move;
		}

		Set<WorkInstruction> tandems = inWorkInstruction.getOtherWorkInstructionsInTandemSet();

		// When more than one tandem instruction has a move, the set's iteration order decides
		// which of those moves is returned.
		for (WorkInstruction wi : tandems) {
			move = findMoveByKeyOrSeq(wi);
			if (move != null) {
				return move;
			}
		}

		return null;

	}

	private QcMove findMoveByKeyOrSeq(final WorkInstruction inWorkInstruction) {
		QcMove result = null;

		// Only the instruction's gkey is used for the lookup.
		result = findQcMoveByWorkInstruction(inWorkInstruction.getWiGkey());

		return result;
	}

	@Nullable
	@Override
	public Date getValidatedEstimatedMoveTimeProjection(@NotNull final WorkInstruction inWorkInstruction) {

		QcMove move = findRelatedQcMove(inWorkInstruction);
		if (move != null) {
			// A stale move yields no projection and falls through to the warning below.
			if (!move.isStale()) {
				//grab the projected move time for the wi by finding the jobstepprojection using the work
				//  assignment
				List<JobStepProjection> jsps =
						JobStepProjection.findJobStepProjections(move.getQcmoveQcWorkAssignmentGkey(),
								new CheJobStepStateEnum[]{CheJobStepStateEnum.PORTALTROLLEYPUT});
				// The portal-trolley put step is preferred; the main-trolley put step is queried
				// only when the portal lookup returns nothing.
				if (jsps.isEmpty()) {
					jsps = JobStepProjection.findJobStepProjections(move.getQcmoveQcWorkAssignmentGkey(),
							new CheJobStepStateEnum[]{CheJobStepStateEnum.MAINTROLLEYPUT});
				}

				if (!jsps.isEmpty()) {
					JobStepProjection jsp = jsps.get(0);
					// For a vessel load the put step's start time is returned, and for any other
					// move kind its end time. For example, a VeslLoad instruction gets
					// jsp.getStartTime().
					return WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())
							? jsp.getStartTime() : jsp.getEndTime();
				}
			}
			// Reached for a stale move, and also for a non-stale move when neither query finds a
			// projection; both paths then return null.
			LOGGER.warn("Could not obtain estimated move time projection from the stale QC move: " + move);
		}
		// Also returned, without logging, when no related move is found.
		return null;
	}

	private static IControlFinder getControlFinder() {
		// Fetches the bean registered as "controlFinder" from Roastery and casts it to the finder
		// interface.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}
}
