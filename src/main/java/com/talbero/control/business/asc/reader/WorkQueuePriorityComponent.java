package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Marks vessel load moves whose AGV has arrived and whose work instruction is among the next load work instructions
 * of its work queue with the work queue priority property.
 */
public class WorkQueuePriorityComponent extends AbstractAscModelReaderComponent implements Predicate<ICandidateMove> {

	private static final Logger LOGGER = Logger.getLogger(WorkQueuePriorityComponent.class);

	/**
	 * Maximum number of load work instructions per WQ that are considered; zero disables the component
	 */
	protected int _loadWiThresholdNbr = 0;

	/**
	 * The relevant moves for the purpose of this component should have move time within this interval
	 */
	protected long _loadWiMoveTimeThresholdSeconds = TimeUnit.MINUTES.toSeconds(5);


	//---- computed properties
	protected Date _snapshotTime;
	/**
	 * Cache of the relevant load work instructions, keyed by work queue gkey. It is recreated in
	 * beforeProcess, so entries never carry over between runs.
	 */
	protected ListMultimap<Long, WorkInstruction> _wisByActiveLoadWQGkeys;

	/**
	 * Enabled when threshold number is non-zero.
	 *
	 * @param inContext context for current processing ( Context provided by ASC-RT)
	 * @return true/false if the component should run
	 */
	@Override
	public boolean isEnabled(IAscModelReaderContext inContext) {
		// The default is 0, so the component stays off until setLoadWiThresholdNbr is called with
		// a non-zero value.
		return _loadWiThresholdNbr != 0;
	}

	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		// Snapshot time is the reference for isAgvArrived.
		_snapshotTime = inContext.getModel().getSnapshotTime();
		_wisByActiveLoadWQGkeys = ArrayListMultimap.create();
	}

	/**
	 * Apply current priority to all candidate moves by using {@link #setWorkQueuePriority(ICandidateMove)}
	 *
	 * @param inContext Context specific for this ASC-RT invocation
	 * @throws BizViolation if any exception occurs
	 */
	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		// This component is its own filter; see apply.
		for (ICandidateMove candidateMove : inContext.getCandidateMoves().filter(this)) {
			setWorkQueuePriority(candidateMove);
		}
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	public WorkQueuePriorityComponent setLoadWiThresholdNbr(int inLoadWiThresholdNbr) {
		_loadWiThresholdNbr = inLoadWiThresholdNbr;
		return this;
	}

	/**
	 * @param inLoadWiMoveTimeThresholdSeconds limit for difference between load WI move time and snapshot time
	 * @return this instance
	 */
	public WorkQueuePriorityComponent setLoadWiMoveTimeThreshold(long inLoadWiMoveTimeThresholdSeconds) {
		_loadWiMoveTimeThresholdSeconds = inLoadWiMoveTimeThresholdSeconds;
		return this;
	}

	/**
	 * Looks up and caches the relevant load work instructions of the move's work queue if not cached yet.
	 * If the AGV work instruction of inMove is among them and the AGV has arrived, sets the work queue priority
	 * property on the snapshot move.
	 *
	 * @param inMove candidate move for which priority needs to be set
	 */
	protected void setWorkQueuePriority(ICandidateMove inMove) {
		WorkInstruction agvWorkInstruction = inMove.getRelatedAgvWi();

		// Non-null here because apply admits only moves with a related AGV work instruction.
		if (WiMoveKindEnum.VeslLoad.equals(agvWorkInstruction.getWiMoveKind())) {
			final WorkQueue loadWorkQueue = agvWorkInstruction.getWiWorkQueue();
			if (loadWorkQueue == null) {
				return;
			}

			final Long activeLoadWorkQueueGkey = loadWorkQueue.getWqGkey();
			// ArrayListMultimap returns an empty list, never null, for an unknown key.
			List<WorkInstruction> relevantWIsInWQ = _wisByActiveLoadWQGkeys.get(activeLoadWorkQueueGkey);
			// An empty list means "not cached yet". A queue whose query matches nothing therefore
			// stays empty and is queried again for each of its moves.
			if (relevantWIsInWQ.isEmpty()) {
				relevantWIsInWQ = getWisForActiveLoadWq(loadWorkQueue);
				_wisByActiveLoadWQGkeys.putAll(activeLoadWorkQueueGkey, relevantWIsInWQ);
			}

			//If relevant load wi list contains the AGV wi of inMove and the AGV has arrived then set its priority
			if (relevantWIsInWQ.contains(agvWorkInstruction) && isAgvArrived(inMove)) {
				// Set only when the work instruction is among the first N by move time and the AGV
				// has arrived.
				inMove.getSnapshotMove().setOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.TRUE);
				inMove.addAuditMessage(Level.DEBUG, "Setting work queue priority for load move " + loadWorkQueue);
			}
		}
	}

	/**
	 * Checks whether the target time of the snapshot move lies before the snapshot time.
	 * @param inMove instance to consider
	 * @return true if target time is in the past
	 */
	protected boolean isAgvArrived(ICandidateMove inMove) {
		Date targetTime = inMove.getSnapshotMove().getTargetTime();
		// A move without a target time never counts as arrived.
		if (targetTime == null) {
			return false;
		}
		// Strictly before; a target time equal to the snapshot time does not count as arrived.
		return targetTime.before(_snapshotTime);
	}

	/**
	 * Finds the incomplete work instructions of the given WQ whose move time lies within the threshold, ordered by
	 * move time and limited to the threshold number.
	 *
	 * @param inWq load WQ to lookup
	 * @return List of matching work instructions in the WQ
	 */
	protected List<WorkInstruction> getWisForActiveLoadWq(final WorkQueue inWq) {
		IWiMoveTimePredicateProvider moveTimePredicateProvider =
				(IWiMoveTimePredicateProvider) Roastery.getBean("wiMoveTimePredicateProvider");
		PointOfWork pow = inWq.getWqPowViaWorkShift();
		// The window opens ten cycle times back; e.g. a cycle time of 120 s gives -1200. The 0
		// fallback is never used because the no-POW branch below ignores it.
		long startLimit = pow != null ? (-10 * PushrateOffsetUtils.getCycleTimeInSeconds(pow.getPointofworkPushRate())) : 0;
		DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
								   .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()))
								   .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE));
		if (pow != null) {
			// Relative bounds: from startLimit up to _loadWiMoveTimeThresholdSeconds, evaluated
			// for the queue's point of work.
			dq.addDqPredicate(moveTimePredicateProvider.getWiMoveTimeInRangePredicate(inWq.getWqPowViaWorkShift(), startLimit, _loadWiMoveTimeThresholdSeconds));
		} else {
			dq.addDqPredicate(moveTimePredicateProvider.getWiMoveTimeWithinHorizonPredicate(inWq, _loadWiMoveTimeThresholdSeconds));
		}
		// Ascending move time, so the max-results cap below keeps the earliest work instructions.
		dq.addDqOrdering(Ordering.asc(moveTimePredicateProvider.getWiMoveTimeFieldForOrdering()));
		dq.setDqMaxResults(_loadWiThresholdNbr);
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	/**
	 * Accepts candidate moves that are accepted AGV moves with a related AGV work instruction
	 *
	 * @param inCandidateMove candidate move to be evaluated for application
	 * @return true iff predicate conditions are true
	 */
	@Override
	public boolean apply(ICandidateMove inCandidateMove) {
		// The related AGV work instruction must be non-null because setWorkQueuePriority
		// dereferences it without a check.
		return inCandidateMove.getState() == CandidateMoveState.ACCEPTED &&
				inCandidateMove.isTransportTypeAgv() &&
				inCandidateMove.getRelatedAgvWi() != null;
	}
}
