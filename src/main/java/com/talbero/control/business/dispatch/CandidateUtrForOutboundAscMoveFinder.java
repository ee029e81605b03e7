package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To determine the Yard Truck swap for the WI where the ITV is parked at the transfer point
 */
public class CandidateUtrForOutboundAscMoveFinder {

	public CandidateUtrForOutboundAscMoveFinder(@NotNull WorkInstruction inWorkInstruction,
			CheJobStepStateEnum[] inExpectedJobStepStateEnums) {
		_wi = inWorkInstruction;
		_fromPosition = _wi.getWiFromPosition();
		_toPosition = _wi.getWiToPosition();
		_wiMoveKindEnum = _wi.getWiMoveKind();
		if (inExpectedJobStepStateEnums != null) {
			// Copied so that later changes to the caller's array do not alter the filter. A null
			// argument leaves the field null, and then no job step filter is applied.
			_expectedCheJobStepStates = Arrays.copyOf(inExpectedJobStepStateEnums, inExpectedJobStepStateEnums.length);
		}
		// The tolerance is read once, here. Later parameter changes do not affect an existing
		// finder.
		_allowedDeckingTolerance = RtgUtils.getAscdrtParameter();
	}

	/**
	 * Logic is used to determine the UTR with which we have to swap with for an Outbound ASC Move
	 * @return ITV
	 */
	@Nullable
	public Che selectCandidateItvParkedAtTpForOutboundMove() {
		// The filter order is: trucks parked in allowed TZ stacks, then trucks not awaiting
		// transfer, then trucks whose trailer can take the container. Each step only narrows the
		// list.
		List<Che> ches = findValidItvParkedAtTransferPointForMove();
		ches = filterUtrsAwaitingTransfer(ches);
		ches = filterCheByChassisCompatibility(ches);
		if (ches.isEmpty()) {
			LOGGER.info("Cannot determine the UTR to dispatch the outbound move - no UTR parked within the allowable stacks.");
			return null;
		}
		// A single candidate skips the ranking step.
		if (ches.size() == 1) {
			return ches.get(0);
		}
		// Now we have more than one candidate, we have to choose the best one we can make with
		return new CandidateUtrForOutboundAscMoveFinder.CandidateUtrSelector(ches).getBestCandidateChe();
	}

	/**
	 * We need to identify the proper TZ using the tran zone association table
	 * so that we know the transfer blocks. Then look up the UTRs parked in the
	 * allowable TZ stacks that can be swapped for this move.
	 *
	 * @return List<Che>
	 */
	@NotNull
	public List<Che> findValidItvParkedAtTransferPointForMove() {
		if (_fromPosition != null) {
			AbstractBin bin = _fromPosition.getPosBin();
			if (bin == null) {
				LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - position " + _fromPosition
						+ " does not have a valid bin");
				return Collections.emptyList();
			}
			// This row is stored in _wiFromPosRowIndex. It sets the row window for the stack
			// lookup and later the distance used for ranking.
			_wiFromPosRowIndex = getSectionRowIndex(_fromPosition.getPosBin());
			// Level 2 ancestor of the from bin. Its gkey keys the transfer zone association
			// lookup.
			_wiStowageBin = bin.findAncestorBinAtLevel(2L);
			if (_wiStowageBin == null) {
				LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - Stowage Block is null");
				return Collections.emptyList();
			}
			// Get the TZ stacks associated to the block within the allowed row range
			Long[] stackGkeys = getAllowableTzStacksForCheLookup();
			if (ArrayUtils.isEmpty(stackGkeys)) {
				return Collections.emptyList();
			}
			WorkAssignment itvWa = getItvWorkAssignment();
			if (itvWa == null) {
				LOGGER.debug(ControlUtils.describeWi(_wi) + " is not dispatched to an UTR, cannot determine a UTR to swap");
				return Collections.emptyList();
			}
			// Find the wi count of the ITV work assignment, this is required to decide whether more than
			// one move is participating
			int wiCount = getExpectedWiCount(itvWa);
			DomainQuery dq = buildSwapQuery(stackGkeys, itvWa, wiCount);
			// If there are more than one ITVs that can be used for swapping
			Set<Che> swappableUtrs = new HashSet<>();
			QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);
			for (int i = 0; i < result.getCurrentResultCount(); i++) {
				Serializable cheGkey = (Serializable)result.getValue(i, ArgoField.WORKASSIGNMENT_CHE);

				Che candidateUtr = Che.hydrate(cheGkey);
				// In some cases, the candidate UTR can be the assigned UTR Itself.
				if (itvWa.getWorkassignmentChe().getCheGkey().equals(candidateUtr.getCheGkey())) {
					// Reloads the assigned truck before the laden check below, so that check reads
					// the stored state rather than the in-session copy.
					HibernateApi.getInstance().refresh(candidateUtr);
				}
				// if the candidate UTR is not same as the assigned UTR, then it is
				// allowed for dispatching only if it doesn't carry a container
				// allowed if not a twin move or it's not carrying a container
				if (wiCount > 1 && !itvWa.getWorkassignmentChe().equals(candidateUtr) && ControlUtils.isTheCheLaden(candidateUtr)) {
					LOGGER.debug(String.format(
							"Filtering (%s); dispatched to a twin, already carrying a container, twin swaps allowed only for unladen trucks",
							candidateUtr));
				} else {
					swappableUtrs.add(candidateUtr);
				}
			}
			return new ArrayList<>(swappableUtrs);
		} else {
			LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - position is null");
			return Collections.emptyList();
		}

	}

	protected int getExpectedWiCount(WorkAssignment inItvWa) {
		DomainQuery countQuery = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, inItvWa.getWorkassignmentGkey()));
		int wiCount = HibernateApi.getInstance().findCountByDomainQuery(countQuery);
		LOGGER.debug("Found " + wiCount + " work instruction(s) dispatched in " + inItvWa.describeWa());
		return wiCount;
	}

	@Nullable
	protected WorkAssignment getItvWorkAssignment() {
		WorkAssignment itvWa = _wi.getWiItvWorkAssignment();
		// Fall back to the ITV work assignment of the next WI when it is an UTR WI
		if (itvWa == null && _wi.getNextWorkInstruction() != null) {
			WorkInstruction utrWi = _wi.getNextWorkInstruction();
			if (ControlUtils.isUtrWorkInstruction(utrWi)) {
				itvWa = utrWi.getWiItvWorkAssignment();
				LOGGER.debug(ControlUtils.describeWi(_wi) + " is an UTR WI , the associated UTR WA is : " + itvWa);
			}
		}
		return itvWa;
	}

	/**
	 * Build a DB query which selects all UTRs which are in any of the inBinGkeys.
	 *
	 * @param inItvWa        the work assignment of the currently assigned truck
	 * @param inExpectedWiCount it is used to check if the dispatched trucks has more than one move associates
	 * @return the query
	 */
	@NotNull
	protected DomainQuery buildSwapQuery(Serializable[] inBinGkeys, WorkAssignment inItvWa, int inExpectedWiCount) {
		DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
				.addDqField(ArgoField.WORKASSIGNMENT_CHE)
				.addDqField(ArgoField.WORKASSIGNMENT_GKEY)
				.addDqPredicate(PredicateFactory.in(ArgoCompoundField.WORKASSIGNMENT_CHE_STATUS_ENUM,
						ControlUtils.getOnlineCheStatusEnums()))

				.addDqPredicate(PredicateFactory.in(ArgoCompoundField.WORKASSIGNMENT_CHE_LAST_KNOWN_POS_BIN, (Object[]) inBinGkeys))
				.addDqPredicate(PredicateFactory.eq(ArgoCompoundField.WORKASSIGNMENT_CHE_LIFE_CYCLE_STATE,
						LifeCycleStateEnum.ACTIVE));

		addItvRelatedPredicates(dq);
		// A null or empty array means trucks in any job step state are accepted.
		if (!ArrayUtils.isEmpty(_expectedCheJobStepStates)) {
			dq.addDqPredicate(PredicateFactory.in(ArgoCompoundField.WORKASSIGNMENT_CHE_JOB_STEP_STATE_ENUM,
					Arrays.asList(_expectedCheJobStepStates)));
		}
		// check to ensure the candidate itvs in block have same wi count as target itv , unless target itv is carrying a container and it has a twin.
		DomainQuery subQuery = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT,
						OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));
		// Only work assignments carrying exactly as many work instructions as the target's do
		// qualify. For example, a target with a twin (2 WIs) matches only other assignments with 2
		// WIs, so single and twin trucks are never swapped with each other.
		dq.addDqPredicate(PredicateFactory.subQueryCountEq(subQuery, inExpectedWiCount));
		if (inExpectedWiCount > 1) {
			List<WorkInstruction> wis = ControlUtils.listWisForWa(inItvWa);
			boolean atLeastOneMoveInProgress = wis
					.stream()
					.anyMatch(WorkInstruction::isBeingCarried);
			if (atLeastOneMoveInProgress) {
				// Once any WI of a twin is being carried, the swap query can match only the
				// target's own work assignment. In effect, the currently assigned truck is the
				// only candidate.
				dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY, inItvWa.getPrimaryKey()));
			}
		}
		// Only the rows are read, so the total count query is skipped.
		dq.setRequireTotalCount(false);
		return dq;
	}

	/**
	 * Restricts the query to unknown-status work assignments of non-automated ITVs
	 *
	 * @param inDq
	 */
	protected void addItvRelatedPredicates(@NotNull DomainQuery inDq) {
		// Only assignments in UNKNOWN status, for manned (non-automated) ITVs, are selected.
		inDq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN))
				.addDqPredicate(PredicateFactory.eq(ArgoCompoundField.WORKASSIGNMENT_CHE_KIND_ENUM, CheKindEnum.ITV))
				.addDqPredicate(PredicateFactory.eq(ArgoCompoundField.WORKASSIGNMENT_CHE_IS_AUTOMATED, Boolean.FALSE));
	}

	protected List<Che> filterUtrsAwaitingTransfer(List<Che> inChes) {
		List<Che> filteredList = new ArrayList<>();
		for (Che che : inChes) {
			if (isUtrAwaitingTransfer(che)) {
				LOGGER.debug(String.format("Filtering (%s), as it is still awaiting transfer from ECN4", che));
			} else {
				filteredList.add(che);
			}
		}
		return filteredList;
	}

	/**
	 * This method is Verifying if there is any active In progress WIs committed to an ITV.
	 *
	 * @param inItv
	 * @return true if there is a JobStep committed to ITV false otherwise
	 */
	protected boolean isItvCommittedToAnyMove(@NotNull Che inItv) {
		List<WorkInstruction> wis = getControlFinder().findActiveInProgressWisDispatchedToItvOrChe(inItv);
		{
			if (wis == null || wis.isEmpty()) {
				return false;
			}
			for (WorkInstruction wi : wis) {
				WorkInstruction prevWi = wi.getPreviousWorkInstruction();
				if (prevWi != null && prevWi.isMovingToTransferZone()) {
					WorkAssignment yardCraneWa = prevWi.getWiCheWorkAssignment();
					if (isWaInProgressOrComplete(yardCraneWa)) {
						// Returns true at the first WI whose previous WI moves to the transfer
						// zone with a yard crane assignment that is active or completed.
						return true;
					}
				}
			}
			return false;
		}
	}

	protected boolean isWaInProgressOrComplete(@Nullable WorkAssignment inWa) {
		if (inWa == null) {
			return false;
		}
		// A null assignment counts as neither in progress nor complete.
		return inWa.hasSomeActiveStatus() ||
				inWa.getWorkassignmentStatusEnum() == WaStatusEnum.COMPLETED;
	}

	public static boolean isUtrAwaitingTransfer(@NotNull Che inUtrChe) {

		// A truck counts as awaiting transfer while any WI that is still PLANNED has the ITV
		// dispatch flag set and names this truck's id as its carry CHE.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction").addDqPredicate(
				PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, true))
				.addDqPredicate( PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED))
				.addDqPredicate( PredicateFactory.eq(MovesField.MVHS_CARRY_CHE_INDEX, inUtrChe.getCheId()));
		int wiAwaitingTransfer = HibernateApi.getInstance().findCountByDomainQuery(dq);
		return wiAwaitingTransfer > 0;
	}

	protected IControlFinder getControlFinder() {
		return (IControlFinder)Roastery.getBean("controlFinder");
	}

	/**
	 * Get the row index, which is used for bay row comparison.
	 *
	 * @param inBin
	 * @return int
	 */
	public static int getSectionRowIndex(AbstractBin inBin) {
		// Find the row index of the section containing the bin
		AbstractBin abstractSectionBin = inBin.findAncestorBinAtLevel(3L);
		// Rows are compared at the level 3 ancestor (the section), so bins in the same section
		// share a row index.
		AbstractSection section = HibernateApi.getInstance().downcast(abstractSectionBin, AbstractSection.class);
		return section.getAsnRowIndex().intValue();
	}

	@NotNull
	private Long[] getAllowableTzStacksForCheLookup() {
		// Filter the transfer zone assignments for where to look
		List<Long> tzGkeys = TransferZoneAssociation.findAllTransferZoneGkeysAssociatedToStowageBin(_wiStowageBin.getAbnGkey());
		if (CollectionUtils.isEmpty(tzGkeys)) {
			LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - Stowage Block [" + _wiStowageBin.getAbnName()
					+ "] does not have any TZ Associations");
			// An empty array rather than null, so callers can test with ArrayUtils.isEmpty.
			return ArrayUtils.EMPTY_LONG_OBJECT_ARRAY;
		}
		int minRowIndex = getMinRowIndex();
		int maxRowIndex = getMaxRowIndex();
		Long[] stackGkeys = YardStack.findStacksByBlockAndSectionRowIndexRange(tzGkeys.toArray(new Serializable[tzGkeys.size()])
				, minRowIndex, maxRowIndex);
		// Stacks that do not allow this WI's move kind are removed after the row range lookup.
		stackGkeys = MoveKindAllowed.filterStacksByMoveKindAllowed(stackGkeys, _wiMoveKindEnum);
		if (ArrayUtils.isEmpty(stackGkeys)) {
			LOGGER.debug("Cannot determine the UTR to dispatch the outbound move - No valid stacks found in transfer zone associated to the block ["
					+ _wiStowageBin.getAbnName()
					+ " for range minRowIndex [" + minRowIndex + "], maxRowIndex [" + maxRowIndex + "] and [" + _wiMoveKindEnum + "], Wi Gkey  [" + _wi.getPrimaryKey() + "]");
		}
		return stackGkeys;
	}


	private List<Che> filterCheByChassisCompatibility(List<Che> inCandidateChe) {
		List<Che> filteredList = new ArrayList<>();
		for (Che che : inCandidateChe) {
			try {
				// A BizViolation from the compatibility check drops the truck, the same as an
				// incompatible result.
				if (ControlUtils.canTrailerMarryContainer(che, _wi.getWiUfv())) {
					filteredList.add(che);
				}
			} catch (BizViolation inBizViolation) {
				LOGGER.debug("Filtering the " + che + ":" + inBizViolation.getLocalizedMessage(), inBizViolation);
			}
		}
		return filteredList;
	}

	private int getMinRowIndex() {
		// The row window is the WI's section row plus or minus the decking tolerance, floored at
		// 0. For example, row 5 with tolerance 1 gives 4..6, and row 0 gives 0..1. The upper bound
		// is not capped.
		int minRowIndex = _wiFromPosRowIndex - _allowedDeckingTolerance;
		minRowIndex = minRowIndex < 0 ? 0 : minRowIndex;
		return minRowIndex;
	}

	private int getMaxRowIndex() {
		return _wiFromPosRowIndex + _allowedDeckingTolerance;
	}

	protected int _allowedDeckingTolerance = 0;
	protected int _wiFromPosRowIndex;
	protected AbstractBin _wiStowageBin;
	protected final WorkInstruction _wi;
	protected final LocPosition _fromPosition;
	protected final LocPosition _toPosition;
	protected final WiMoveKindEnum _wiMoveKindEnum;
	protected CheJobStepStateEnum[] _expectedCheJobStepStates;
	private static final Logger LOGGER = Logger.getLogger(CandidateUtrForOutboundAscMoveFinder.class);

	/**
	 * Pick the best candidate for ITV parked at a TP for an Outbound Move
	 */
	private class CandidateUtrSelector implements Comparator<CheSectionHolder> {

		CandidateUtrSelector(List<Che> inChes) {
			_ches = inChes;
		}

		Che getBestCandidateChe() {
			if (_ches.isEmpty()) {
				return null;
			}
			// Ordered by this comparator. Holders that compare as 0 are treated as duplicates and
			// only one is kept, which is harmless because only the first element is read.
			Set<CheSectionHolder> cheSectionHolder = new TreeSet<>(this);
			for (Che che : _ches) {
				LocPosition pos = che.getCheLastKnownLocPos();
				int rowIndex = getSectionRowIndex(pos.getPosBin());
				cheSectionHolder.add(new CheSectionHolder(che, rowIndex));
			}
			// The first element is the truck closest in row to the WI's origin, with ties going to
			// the earlier last job step transition.
			CheSectionHolder cheHolder = cheSectionHolder.iterator().next();
			return cheHolder.getChe();
		}

		/**
		 * Comparison is made based on following criteria:
		 * <ol>
		 * <li>Find the difference  between  the row of a UTR at TP and the incoming WI's FM row</li>
		 * <li>UTRs are sorted by their LAST_JOBSTEP_TRANSITION field</li>
		 * </ol>
		 *
		 * @param inCheSectionHolder1
		 * @param inCheSectionHolder2
		 * @return a negative value if utr1 is more suitable than utr2, a positive value if utr2 is more suitable
		 */
		@Override
		public int compare(CheSectionHolder inCheSectionHolder1, CheSectionHolder inCheSectionHolder2) {

			int che1RowIndex = inCheSectionHolder1.getCheInRow();
			int che2RowIndex = inCheSectionHolder2.getCheInRow();
			// the 'closest' row wins
			int utr1JobRowDiff = Math.abs(_wiFromPosRowIndex - che1RowIndex);
			int utr2JobRowDiff = Math.abs(_wiFromPosRowIndex - che2RowIndex);
			if (utr1JobRowDiff < utr2JobRowDiff) {
				return -1;
			} else if (utr1JobRowDiff > utr2JobRowDiff) {
				return 1;
			} else { // utr1JobRowDiff = utr2JobRowDiff
				// take the one with the earlier last job step transition, missing transitions last
				Date utr1JobStepStateTransition = inCheSectionHolder1.getCheLastJobStepTransition();
				Date utr2JobStepStateTransition = inCheSectionHolder2.getCheLastJobStepTransition();
				// A truck with no recorded transition sorts after one that has a transition.
				if (utr1JobStepStateTransition == null ) {
					return 1;
				}
				if (utr2JobStepStateTransition == null) {
					return -1;
				}
				return utr1JobStepStateTransition.compareTo(utr2JobStepStateTransition);
			}
		}

		private List<Che> _ches = new ArrayList<Che>();
	}

	/**
	 * Holds a CHE's row index in a block and its last job step transition time.
	 * for comparison purposes
	 */
	private static class CheSectionHolder {
		private CheSectionHolder(Che inChe, int inCheInRow) {
			_che = inChe;
			_cheInRow = inCheInRow;
			_cheLastJobStepTransition = inChe.getCheLastJobstepTransition();
		}

		Che getChe() {
			return _che;
		}

		int getCheInRow() {
			return _cheInRow;
		}

		Date getCheLastJobStepTransition() {
			return _cheLastJobStepTransition;
		}

		private Che _che;
		private int _cheInRow;
		private Date _cheLastJobStepTransition;
	}
}
