package com.talbero.control.business.rtg;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains code for updating assignment data after RTG sequence updates
 * AutoRTGs are unique in that sequencing data is not stored in the RTG itself.  Rather, it is stored
 * in the work instructions.
 */
public class AutoRtgWiAssignmentUpdater implements N4Resolver {

	private static final Logger LOGGER = Logger.getLogger(AutoRtgWiAssignmentUpdater.class);
	/**
	 * Sequence indexes are 1-based, so 0 means no position. Whenever the CHE gkey is null, the
	 * written sequence is null regardless of this value.
	 */
	private static final long UNDEFINED_SEQ_INDEX = 0L;

	private final List<IRtgCrane> _rtgCranes;
	/**
	 * Caps how many assignments per crane get a sequence written. With the no-arg constructor it
	 * is 0, so update() only clears and writes nothing.
	 */
	private final long _maxSeqForUpdates;

	public AutoRtgWiAssignmentUpdater(List<IRtgCrane> inRtgCranes, long inMaxSeqForUpdates) {
		_rtgCranes = inRtgCranes;
		_maxSeqForUpdates = inMaxSeqForUpdates;
	}

	/**
	 * Basic initialization without crane assignments.
	 */
	AutoRtgWiAssignmentUpdater() {
		this(Collections.<IRtgCrane>emptyList(), 0L);
	}

	/**
	 * Clears assignment data for CRANES THAT ARE NOT ONLINE
	 */
	public void clearAssignmentDataForOfflineCranes() {
		// Offline cranes lose both their crane reference and their sequence on every WI still
		// pointing at them.
		findWiWithAssignmentDataForOfflineCranes().forEach(wi -> updateAssignmentDataForOneWi(wi, null, UNDEFINED_SEQ_INDEX));
	}

	/**
	 * Clears and updates WorkInstruction assignment data for all cranes assigned to this Updater.
	 */
	public void update() {
		// Clearing must run first. WIs that dropped out of a crane's list, or fall past the cap,
		// would otherwise keep stale crane and sequence data. Clearing after the update would wipe
		// the new data.
		clearAssignmentDataForCraneChes();
		updateAssignmentDataForCraneChes();
	}

	/**
	 * Clears assignment data ONLY FOR CHE'S ASSOCIATED WITH AVAILABLE RTG CRANES in the most basic way possible:
	 * Database query for WorkInstructions that need 'clearing', then set them all to undefined cranes and sequence
	 */
	protected void clearAssignmentDataForCraneChes() {
		List<Long> assignedCraneGkeys = _rtgCranes.stream().map(IRtgCrane::getCheGkey).collect(Collectors.toList());

		List<WorkInstruction> wiPrevAssigned = findWiWithAssignmentDataForAssignedCranes(assignedCraneGkeys);
		wiPrevAssigned.forEach(wi -> updateAssignmentDataForOneWi(wi, null, UNDEFINED_SEQ_INDEX));
	}

	/**
	 * Updates the RTG crane assignment data for WorkInstructions
	 */
	protected void updateAssignmentDataForCraneChes() {
		long seqIndex;
		// Every crane restarts at 1, so sequences are per crane and not unique across cranes.
		long minSeqForUpdates = 1L;
		for (IRtgCrane rtgCrane : _rtgCranes) {
			seqIndex = minSeqForUpdates;

			for (IRtgAssignment assignment : rtgCrane.getAssignments()) {
				// With a cap of 5, assignments 1 to 5 are written and the rest stay cleared from
				// the earlier clear step.
				if (seqIndex > _maxSeqForUpdates) {
					break;
				}
				IRtgMove rtgMove = assignment.getMove();
				Long liftWiGkey = rtgMove.getLiftWiGkey();
				Long cheGkey = rtgCrane.getCheGkey();
				updateAssignmentDataForCraneChe(liftWiGkey, cheGkey, seqIndex++);
			}

			// This counts sequence numbers used, not WIs changed. A lift WI that is not found
			// still consumes its number.
			LOGGER.debug("Changed " + (seqIndex - minSeqForUpdates) + " WI for " + rtgCrane.getCheName());
		}
	}

	/**
	 * An RTG can handle both a Lift WI and its associated Drop WI
	 *
	 * @param inLiftWiGkey Lift Wi GKey, for dual cycle lifts
	 * @param inCheGkey    cheGkey to assign this WI to, or null for unassignedCrane
	 * @param inSeqIndex   Sequence index, 1-based, or UNDEFINED_SEQ_INDEX
	 */
	protected void updateAssignmentDataForCraneChe(Long inLiftWiGkey, @Nullable Long inCheGkey, long inSeqIndex) {
		// A null gkey or a missing entity only logs. The caller has already advanced the sequence,
		// so a gap is left.
		WorkInstruction liftWi = inLiftWiGkey == null ? null : getEntity(WorkInstruction.class, inLiftWiGkey);
		if (liftWi != null) {
			updateAssignmentDataForOneWi(liftWi, inCheGkey, inSeqIndex);
		} else {
			LOGGER.debug("Lift WI not found for gkey, " + inLiftWiGkey);
		}
	}

	/**
	 * Updates a given WiWiv.  If assignedCrane==UNASSIGNED, then both assignment data and seq will be null
	 *
	 * @param inWi         WorkInstruction to be updated
	 * @param inCheGkey    cheGkey to assign this WI to, or null for unassignedCrane
	 * @param inSeqIndex   Sequence index, 1-based, or UNDEFINED_SEQ_INDEX
	 */
	protected void updateAssignmentDataForOneWi(@NotNull WorkInstruction inWi, @Nullable Long inCheGkey, long inSeqIndex) {
		Long newCraneSeq = null;
		Che newCrane = null;
		if (inCheGkey != null) {
			newCrane = getEntity(Che.class, inCheGkey);
			newCraneSeq = inSeqIndex;
		}

		inWi.updateAssignedYardCrane(newCrane);
		inWi.updateYardCraneSequence(newCraneSeq);
	}

	/**
	 * Finds all WorkInstructions whose cheGkey (yard crane) is currently assigned to a CHE that is offline.
	 *
	 * @return Matching WorkInstructions, or empty list for none found.
	 */
	@NotNull
	protected List<WorkInstruction> findWiWithAssignmentDataForOfflineCranes() {
		Serializable[] craneCheGkeys = findOfflineAutomatedCraneGkeys();
		// Returning early avoids building an IN predicate with no values.
		if (craneCheGkeys.length == 0) {
			return Collections.emptyList();
		}
		DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
								   .addDqPredicate(PredicateFactory.in(MovesField.WI_ASSIGNED_YARD_CRANE, (Object[]) craneCheGkeys));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	/**
	 * Finds all Automated cranes matching criteria.
	 *
	 * @return Cranes cheGkeys for Automated cranes matching criteria, or empty array if none found.
	 */
	@NotNull
	protected Serializable[] findOfflineAutomatedCraneGkeys() {
		DomainQuery dq = QueryUtils.createDomainQuery(Che.class.getSimpleName())
								   .addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM,
											 CheKindEnum.RTG,
											 CheKindEnum.ASC,
											 CheKindEnum.RMG))
								   .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, true))
								   .addDqPredicate(PredicateFactory.not(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.SEQUENCEABLE_CHE_STATUSES)));
		return HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq);
	}

	/**
	 * Finds all WorkInstructions whose cheGkey (yard crane) is currently assigned to one of a given list of CHE's
	 *
	 * @param inCraneGkeys cheGkeys to search on
	 * @return Matching WorkInstructions, or empty list for none found.
	 */
	@NotNull
	protected List<WorkInstruction> findWiWithAssignmentDataForAssignedCranes(List<Long> inCraneGkeys) {
		// Same early return as above, so no empty IN predicate is built.
		if (inCraneGkeys.isEmpty()) {
			return Collections.emptyList();
		}
		DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
								   .addDqPredicate(PredicateFactory.in(MovesField.WI_ASSIGNED_YARD_CRANE, inCraneGkeys));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}
}
