package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finds, ranks and accepts preposition moves for units in the main stowage block. Candidates come
 * from delivery appointments and from flagged work-instruction moves. Existing preposition
 * AscMoves are reused, and any left over are deleted.
 */
public class AscPrepositionFinderComponent extends AbstractAscModelReaderComponent {

	// the main stowage block of the ASC model
	protected StackBlock _mainStowageBlock;
	protected Date _snapshotTime;
	protected ICandidateMoveCollection _candidateMoves;
	protected Yard _yard;
	protected AscBinModelWaypointFactory _waypointFactory;
	protected IAscLayout _layout;

	private Date _prepositionTimeFrameStart;
	private Date _prepositionTimeFrameEnd;
	private Collection<IAscTransferWaypoint> _tzWaypoints;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled(final IAscModelReaderContext inContext) {
		return inContext.getConfigProvider().isPrepositionEnabled();
	}

	@Override
	protected void beforeProcess(final IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		_candidateMoves = inContext.getCandidateMoves();
		_mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
		_yard = (Yard) inContext.getOptionalProperty("YARD_ENTITY");
		_waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
		_layout = inContext.getModel().getASCLayout();
		_snapshotTime = inContext.getModel().getSnapshotTime();
		// Both ends are resolved against the model's snapshot time.
		_prepositionTimeFrameStart = AscSchedulerUtils.getAbsoluteTime(inContext.getConfigProvider().getPrepositionTimeFrameStart(), _snapshotTime);
		_prepositionTimeFrameEnd = AscSchedulerUtils.getAbsoluteTime(inContext.getConfigProvider().getPrepositionTimeFrameEnd(), _snapshotTime);
		// Transfer zone waypoints of every block, in block order. This order breaks distance ties
		// in findMostLikelyTransferPoint.
		_tzWaypoints = new LinkedList<IAscTransferWaypoint>();
		for (IAscBlock b : _layout.getBlocks()) {
			_tzWaypoints.addAll(b.getTransferZoneWaypoints());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doRun(final IAscModelReaderContext inContext) {
		// (1) identify existing prepositions
		findExistingPrepositionsInDatabase();

		// (2) identify candidate prepositions
		List<ICandidateMove> possibleMovesSorted = findCandidatePrepositions();
		// Earliest estimated move time first, so the earliest candidates get the limited
		// preposition slots. compareTo needs a Date on every candidate;
		// assertCandidateMoveProperties requires that property.
		Collections.sort(possibleMovesSorted, new Comparator<ICandidateMove>() {
			@SuppressWarnings("boxing")
			public int compare(final ICandidateMove inMove1, final ICandidateMove inMove2) {
				Date date1 = (Date) inMove1.getOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME);
				Date date2 = (Date) inMove2.getOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME);
				return date1.compareTo(date2);
			}
		});

		// (3) select which prepositions will be included
		int acceptedPrepositionCount = 0;
		// Computed once before the loop. Moves accepted inside the loop are counted by
		// acceptedPrepositionCount, not by this limit.
		int maxPrepositionMoves = getMaxPrepositionMoves();
		for (ICandidateMove candidateMove : possibleMovesSorted) {
			if (acceptedPrepositionCount < maxPrepositionMoves) {
				maybeIncludePrepositionMove(candidateMove);
				if (candidateMove.isIncluded()) {
					acceptPrepositionMove(candidateMove);
					acceptedPrepositionCount += 1;
				} else {
					// delete the preposition move that was not accepted
					candidateMove.setStateDeleted("excluded prepositions will be deleted");
				}
			} else {
				// delete the moves that exceed the limit
				candidateMove.setStateDeleted("cannot exceed the maximum preposition move limit: " + maxPrepositionMoves);
			}
		}

		// (4) delete any previous candidates that are no longer being recommended
		deleteStalePrepositionMoves();
	}

	/**
	 * Controls the maximum number of moves that are included in the {@link IAscModel}.
	 * This number is based on the maximum number of opportunistic moves minus the number of moves that have already been accepted,
	 * capped by the maximum preposition count.
	 */
	protected int getMaxPrepositionMoves() {
		// Example: 10 opportunistic moves allowed and 7 already accepted leaves 3. With a
		// preposition cap of 5, the result is min(3, 5) = 3. With 12 accepted, max(0, -2) gives 0.
		int acceptedCount = _candidateMoves.filterCount(CandidateMoveState.ACCEPTED);
		int maxOpportunisticCount = getContext().getConfigProvider().getMaximumOpportunisticMoveCount();
		int allowedMoves = Math.max(0, maxOpportunisticCount - acceptedCount);
		int maxPrepositions = getContext().getConfigProvider().getMaximumPrepositionCount();
		return Math.min(allowedMoves, maxPrepositions);
	}

	/**
	 * Determines whether the preposition move is accepted or not, and sets the move's {@link CandidateMoveState} accordingly.
	 */
	protected void maybeIncludePrepositionMove(final ICandidateMove inMove) {
		UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(PREPOSITION_UFV);
		if (AscSchedulerUtils.isReefer(ufv)) {
			inMove.setStateExcluded("prepositions are not created for reefers");
			return;
		}
		if (AscSchedulerUtils.isHazmat(ufv)) {
			inMove.setStateExcluded("prepositions are not created for hazmat containers");
			return;
		}
		if (findUfvGkeysNotEligibleForPreposition().contains(ufv.getUfvGkey())) {
			inMove.setStateExcluded("cannot create preposition, ufv is not eligible for preposition: " + ufv);
			return;
		}

		// check that the preposition is within the preposition time window
		Date startTime = getPrepositionTimeFrameStart();
		Date endTime = getPrepositionTimeFrameEnd();
		Date prepositionTime = (Date) inMove.getOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME);
		// Both ends are inclusive here, while the database query uses strict bounds. This check is
		// what filters the work-instruction candidates, which that query never sees.
		if (prepositionTime.before(startTime) || prepositionTime.after(endTime)) {
			inMove.setStateExcluded("preposition time is not within the specified time window: " + prepositionTime);
			return;
		}

		// check if the most likely transfer point is affiliated with a cantilever block
		IAscWaypoint mostLikelyTransferPoint = findMostLikelyTransferPoint(inMove);
		if (mostLikelyTransferPoint == null) {
			inMove.setStateExcluded(prependClassName("could not identify the most likely transfer point"));
			return;
		} else {
			inMove.addAuditMessage(Level.DEBUG, prependClassName("finds most likely transfer point: " + mostLikelyTransferPoint));
		}
		if (mostLikelyTransferPoint.isInCantileverBlock()) {
			inMove.setStateExcluded(prependClassName("preposition moves are not generated if the likely transfer point is a cantilever block"));
			return;
		}

		// check that the preposition will actually move far enough to be worth the effort
		IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
		int endBaysForDecking = getContext().getConfigProvider().getPrepositionEndBaysForDecking();
		int minBaysForMove = getContext().getConfigProvider().getPrepositionMinBaysForMove();
		boolean isMoveLongEnough;
		// Decking may land anywhere in the last endBaysForDecking bays at the transfer end, so the
		// worst case is the innermost of those bays. Example for ROWHIGH: last bay 40 and 3 end
		// bays give bay 38. A start at bay 30 moves 8 bays, which passes with a minimum of 5.
		if (TZBlockAssociationEnum.ROWHIGH.equals(mostLikelyTransferPoint.getCoordinates().getTzAssociation())) {
			int lastBayIndex = _layout.getStowageBlock().getLastBayIndex();
			int worstCaseBayIndex = lastBayIndex - endBaysForDecking + 1;
			isMoveLongEnough = worstCaseBayIndex - startWaypoint.getCoordinates().getBayIndex() >= minBaysForMove;
		} else {
			// For the other end: first bay 1 and 3 end bays give bay 3. A start at bay 10 moves 7
			// bays.
			int firstBayIndex = _layout.getStowageBlock().getFirstBayIndex();
			int worstCaseBayIndex = firstBayIndex + endBaysForDecking - 1;
			isMoveLongEnough = startWaypoint.getCoordinates().getBayIndex() - worstCaseBayIndex >= minBaysForMove;
		}
		if (!isMoveLongEnough) {
			inMove.setStateExcluded(prependClassName("preposition move will not move far enough to be worth the effort"));
			return;
		}

		// The range starts at least minBaysForMove away from the start bay toward the transfer
		// end.
		IAscBlockRange range = findDeckingRange(inMove, mostLikelyTransferPoint);
		inMove.addAuditMessage(prependClassName("will redeck preposition into this range: " + range));
		ChosenSlot slot = findDeckingSolution(inMove, range);
		// The slot is null when the decker threw a BizViolation or returned no entry for this
		// unit.
		if (slot == null || slot.isFailToDeck()) {
			inMove.setStateExcluded("failed to deck preposition move");
			return;
		}
		// updateAscMoveFields asserts this property is present, so it must be set before
		// acceptPrepositionMove.
		inMove.setOptionalProperty(PREPOSITION_CHOSEN_SLOT, slot);

		inMove.setStateIncluded(prependClassName("preposition move passes all checks"));
	}

	/**
	 * Finds the {@link UnitFacilityVisit} instances that are NOT allowed for preposition.  This includes:
	 * <ul>
	 *   <li>All UFVs for an ASC move that has already been accepted</li>
	 *   <li>All UFVs for a move that has already been deferred</li>
	 * </ul>
	 */
	protected Set<Serializable> findUfvGkeysNotEligibleForPreposition() {
		Set<Serializable> notEligibleUfvGkeys = new HashSet<Serializable>();
		notEligibleUfvGkeys.addAll(findUfvGkeysForAcceptedMoves());
		notEligibleUfvGkeys.addAll(findUfvGkeysForDeferredMoves());
		return notEligibleUfvGkeys;
	}

	/**
	 * Finds a decking solution for the UFV for the preposition move.
	 */
	protected ChosenSlot findDeckingSolution(final ICandidateMove inMove, final IAscBlockRange inRange) {
		IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
		UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(PREPOSITION_UFV);
		// Stays null if the decker fails. reportTime runs in both cases, so each markTime is
		// paired.
		ChosenSlot slot = null;
		markTime();
		try {
			List<Serializable> ufvKeyList = new ArrayList<Serializable>();
			ufvKeyList.add(ufv.getUfvGkey());
			Map<Serializable, ChosenSlot> cSlotMap = controlManager.findIntraBlockDeckingSolution(ufvKeyList,
					_mainStowageBlock.getPrimaryKey(), //  block gkey
					inRange.getFirstBayIndex(), //  start bay index
					inRange.getLastBayIndex(), //  end bay index
					inRange.getFirstCellIndex(), //  start cell index
					inRange.getLastCellIndex(), //  end cell index
					null,
					TimeFrame.IMMINENT, // time frame
					true,
					false,
					false,
					false,
					0L,
					-1.0,
					false
					);

			// Lookup is by the single UFV gkey passed in the request list.
			slot = cSlotMap != null ? cSlotMap.get(ufv.getUfvGkey()) : null;
		} catch (BizViolation b) {
			String failMessage = prependClassName("cannot deck preposition move: " + b.toString());
			LOGGER.warn(failMessage, b);
			inMove.addAuditMessage(Level.WARN, failMessage);
		}
		reportTime(Level.DEBUG, prependClassName("called the intrablock decker"));
		return slot;
	}

	/**
	 * Determines the range that should be used when redecking the preposition.
	 */
	protected IAscBlockRange findDeckingRange(final ICandidateMove inMove, final IAscWaypoint inMostLikelyTransferPoint) {
		int minBaysMove = getContext().getConfigProvider().getPrepositionMinBaysForMove();
		IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
		int startBay = startWaypoint.getCoordinates().getBayIndex();
		IAscBlock stowageBlock = _layout.getStowageBlock();
		TZBlockAssociationEnum tzAssociation = inMostLikelyTransferPoint.getCoordinates().getTzAssociation();
		if (TZBlockAssociationEnum.ROWHIGH.equals(tzAssociation)) {
			int rangeEndIndex = stowageBlock.getLastBayIndex();
			// Clamped so the range never starts past the last bay. Example: start 30, minimum 5,
			// last bay 40 gives 35..40, and start 38 gives 40..40.
			int rangeStartIndex = Math.min(startBay + minBaysMove, rangeEndIndex);
			return stowageBlock.getSubRange(
					rangeStartIndex,
					rangeEndIndex,
					stowageBlock.getFirstCellIndex(),
					stowageBlock.getLastCellIndex(),
					stowageBlock.getFirstTierIndex(),
					stowageBlock.getLastTierIndex()
					);
		} else {
			int rangeStartIndex = stowageBlock.getFirstBayIndex();
			// Mirror of the ROWHIGH case. Example: start 10, minimum 5, first bay 1 gives 1..5,
			// and start 3 gives 1..1.
			int rangeEndIndex = Math.max(startBay - minBaysMove, rangeStartIndex);
			return stowageBlock.getSubRange(
					rangeStartIndex,
					rangeEndIndex,
					stowageBlock.getFirstCellIndex(),
					stowageBlock.getLastCellIndex(),
					stowageBlock.getFirstTierIndex(),
					stowageBlock.getLastTierIndex()
					);
		}
	}

	/**
	 * Identifies the transfer zone point that is closest point to the preposition move's starting point.
	 */
	protected IAscWaypoint findMostLikelyTransferPoint(final ICandidateMove inMove) {
		IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
		WiMoveKindEnum moveKind = (WiMoveKindEnum) inMove.getOptionalProperty(PREPOSITION_MOVE_KIND);
		UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(PREPOSITION_UFV);
		UnitManager um = (UnitManager) Roastery.getBean("unitManager");
		boolean ufvIsRackSuitable = um.isUnitRackSuitable(ufv, null);
		inMove.addAuditMessage(prependClassName("unit is rack suitable=" + ufvIsRackSuitable));
		double minDistance = Double.POSITIVE_INFINITY;
		IAscWaypoint mostLikelyTransferPoint = null;
		for (IAscTransferWaypoint tz : _tzWaypoints) {
			if (!tz.isMoveKindAllowed(moveKind)) {
				continue;
			}
			// Async transfer points are only considered for rack-suitable units.
			if (tz.isAsyncTransferPoint() && !ufvIsRackSuitable) {
				continue;
			}
			double testDistance = startWaypoint.distanceTo(tz);
			// Strict comparison: on equal distance, the first waypoint in _tzWaypoints order wins.
			// That order follows the layout's block order set up in beforeProcess.
			if (testDistance < minDistance) {
				minDistance = testDistance;
				mostLikelyTransferPoint = tz;
			}
		}
		// Null when no transfer waypoint allows this move kind, or only async points remain for a
		// unit that is not rack suitable.
		if (mostLikelyTransferPoint == null) {
			inMove.addAuditMessage("cannot find transfer point for move: " + inMove);
		}
		return mostLikelyTransferPoint;
	}

	/**
	 * The preposition move has been accepted and will be added to the {@link IAscModel}.
	 */
	protected void acceptPrepositionMove(final ICandidateMove inMove) {
		// Fields must be copied before updateWaypoints and save. updateFollowingMove reads the
		// destination just written, so it must come last.
		updateAscMoveFields(inMove);
		inMove.updateWaypoints();
		HibernateApi.getInstance().save(inMove.getAscMoveEntity());
		inMove.setStateAccepted("preposition move has been accepted");
		updateFollowingMove(inMove);
	}

	/**
	 * Update the following move associated with the preposition move. This is needed if the
	 * preposition move is accepted, and the following move can no longer originate from the
	 * preposition's original location.
	 */
	protected void updateFollowingMove(final ICandidateMove inPrepositionMove) {
		ICandidateMove followingMove = (ICandidateMove) inPrepositionMove.getOptionalProperty(PREPOSITION_FOLLOWING_MOVE);
		// A read-only following move is left at its original origin.
		if (followingMove != null && !followingMove.isAscMoveReadOnly()) {
			AscMove prepositionMoveEntity = inPrepositionMove.getAscMoveEntity();
			AscMove followingMoveEntity = followingMove.getAscMoveEntity();
			followingMoveEntity.setAscmoveOriginYardStackGkey(prepositionMoveEntity.getAscmoveDestYardStackGkey());
			followingMoveEntity.setAscmoveOriginTier(prepositionMoveEntity.getAscmoveDestTier());
			// The following move now starts where the preposition ends.
			followingMove.setStartWaypoint(inPrepositionMove.getEndWaypoint());
		}
	}

	/**
	 * Finds all of the candidate preposition moves from various sources.
	 */
	protected List<ICandidateMove> findCandidatePrepositions() {
		List<ICandidateMove> moves = new ArrayList<ICandidateMove>();
		moves.addAll(findCandidatePrepositionsFromRoadMoves());
		moves.addAll(findCandidatePrepositionsFromWorkInstructions());
		for (ICandidateMove m : moves) {
			assertCandidateMoveProperties(m);		
		}
		return moves;
	}

	/**
	 * Verifies that a candidate preposition move entity has all of the required properties attached.
	 */
	protected void assertCandidateMoveProperties(final ICandidateMove inMove) {
		assertTrue("required property: " + PREPOSITION_ESTIMATED_MOVE_TIME, inMove.containsOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME, Date.class));
		assertTrue("required property: " + PREPOSITION_MOVE_KIND, inMove.containsOptionalProperty(PREPOSITION_MOVE_KIND, WiMoveKindEnum.class));
		assertTrue("required property: " + PREPOSITION_UFV, inMove.containsOptionalProperty(PREPOSITION_UFV, UnitFacilityVisit.class));
		assertTrue("required property: " + PREPOSITION_START_WAYPOINT, inMove.containsOptionalProperty(PREPOSITION_START_WAYPOINT, IAscWaypoint.class));
		// Work-instruction candidates have their instruction cleared before this check, and road
		// candidates never have one.
		assertFalse("preposition move cannot have work instruction", inMove.hasWorkInstruction());
		assertTrue("preposition move must have asc move entity", inMove.hasAscMoveEntity());
		// Candidates enter selection excluded. maybeIncludePrepositionMove is what moves them to
		// included.
		assertTrue("preposition must be excluded", inMove.isExcluded());
	}

	/**
	 * Finds all of the candidate preposition moves that originate from work instructions, i.e. candidate moves
	 * flagged as eligible preposition moves that do not yet have an {@link AscMove} entity.  An {@link AscMove}
	 * entity is found or created for each of them.
	 */
	protected List<ICandidateMove> findCandidatePrepositionsFromWorkInstructions() {
		// find candidate moves that were flagged as eligible preposition moves
		Iterable<ICandidateMove> filteredMoves = _candidateMoves.filter(new Predicate<ICandidateMove>() {
			@SuppressWarnings("synthetic-access")
			public boolean apply(final ICandidateMove inMove) {
				// Candidates that already have an AscMove are skipped, so a move converted here is
				// not picked up again.
				return Boolean.TRUE.equals(inMove.getOptionalProperty("ELIGIBLE_PREPOSITION_MOVE_FLAG")) && !inMove.hasAscMoveEntity();
			}
		});
		List<ICandidateMove> moves = Lists.newLinkedList(filteredMoves);
		for (ICandidateMove m : moves) {
			WorkInstruction wi = m.getWorkInstruction();
			UnitFacilityVisit ufv = wi.getWiUfv();
			Date wiEstimatedMoveTime = wi.getWiEstimatedMoveTime();
			WiMoveKindEnum wiMoveKind = wi.getWiMoveKind();
			IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(m.getWiFromPositionCached());
			m.setOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME, wiEstimatedMoveTime);
			m.setOptionalProperty(PREPOSITION_MOVE_KIND, wiMoveKind);
			m.setOptionalProperty(PREPOSITION_UFV, ufv);
			m.setOptionalProperty(PREPOSITION_START_WAYPOINT, startWaypoint);
			m.setOptionalProperty(PREPOSITION_RELATED_WI_GKEY, wi.getWiGkey());
			// Takes over an existing preposition for this UFV if there is one, removing it from
			// _existingPrepositions.
			AscMove ascMove = findOrCreateAscMove(ufv.getUfvGkey());
			LOGGER.debug("create preposition move " + ascMove.getAscmoveGkey() + " for WI " + wi.getWiGkey());
			m.setAscMoveEntity(ascMove);
			// keep this candidate move registered, but without its work instruction
			m.clearWorkInstruction();
		}
		return moves;
	}

	/**
	 * Creates candidate preposition moves for the units in the main stowage block that have a delivery appointment
	 * within the preposition time frame.
	 */
	protected List<ICandidateMove> findCandidatePrepositionsFromRoadMoves() {
		List<ICandidateMove> roadMoves = new LinkedList<ICandidateMove>();
		Collection<UnitFacilityVisit> ufvs = queryForGateAppointmentUfvs();
		for (UnitFacilityVisit ufv : ufvs) {
			AscMove ascMove = findOrCreateAscMove(ufv.getUfvGkey());
			// Created EXCLUDED, as assertCandidateMoveProperties requires, and registered in the
			// shared collection at once.
			ICandidateMove cMove = new BasicCandidateMove(//
					ascMove, //
					"possible preposition for gate appointment " + ufv, //
					CandidateMoveState.EXCLUDED //
					);
			_candidateMoves.addCandidateMove(cMove);
			roadMoves.add(cMove);

			// the preposition_* properties are required by assertCandidateMoveProperties
			IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(ufv.getUfvLastKnownPosition());
			// The delivery appointment time stands in as the estimated move time, with the move
			// kind fixed to Receival.
			cMove.setOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME, ufv.getUfvDlvTimeAppntmnt());
			cMove.setOptionalProperty(PREPOSITION_MOVE_KIND, WiMoveKindEnum.Receival);
			cMove.setOptionalProperty(PREPOSITION_UFV, ufv);
			cMove.setOptionalProperty(PREPOSITION_START_WAYPOINT, startWaypoint);
		}
		return roadMoves;
	}

	/**
	 * Searches the database for the UFVs in the main stowage block that have a delivery appointment strictly between
	 * the start and the end of the preposition time frame.
	 */
	protected Collection<UnitFacilityVisit> queryForGateAppointmentUfvs() {
		Date startTime = getPrepositionTimeFrameStart();
		Date endTime = getPrepositionTimeFrameEnd();
		DomainQuery dq = YardBinInventoryQueryManager.getUfvsInYardBinsDq(Arrays.asList(new Serializable[]{_mainStowageBlock.getAbnGkey()}));
		// Strict bounds: an appointment exactly at either boundary is not returned.
		dq.addDqPredicate(PredicateFactory.gt(InventoryField.UFV_DLV_TIME_APPNTMNT, startTime));
		dq.addDqPredicate(PredicateFactory.lt(InventoryField.UFV_DLV_TIME_APPNTMNT, endTime));
		return (Collection<UnitFacilityVisit>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	/**
	 * Returns the start of the preposition time frame.
	 */
	protected Date getPrepositionTimeFrameStart() {
		return _prepositionTimeFrameStart;
	}

	/**
	 * Returns the end of the preposition time frame.
	 */
	protected Date getPrepositionTimeFrameEnd() {
		return _prepositionTimeFrameEnd;
	}

	/**
	 * Return an {@link AscMove} for the given unit facility visit, by returning an existing one that already persisted in the database,
	 * or by creating one that is transient.
	 */
	protected AscMove findOrCreateAscMove(final Serializable inUfvGkey) {
		// Removal goes through the iterator to avoid ConcurrentModificationException. Each
		// existing move is reused for at most one candidate; a second candidate for the same UFV
		// gets a new transient move.
		for (Iterator<AscMove> it = _existingPrepositions.iterator(); it.hasNext();) {
			AscMove moveEntity = it.next();
			if (inUfvGkey.equals(moveEntity.getAscmoveUfvGkey())) {
				it.remove();
				return moveEntity;
			}
		}
		return createAscMove();
	}

	/**
	 * Creates a new transient {@link AscMove} entity.
	 */
	protected AscMove createAscMove() {
		AscMove move = new AscMove();
		// Matches the IMMINENT time frame used when calling the decker.
		move.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
		return move;
	}

	/**
	 * Copies fields from the {@link ICandidateMove} to the associated {@link AscMove} entity instance.
	 */
	@SuppressWarnings("boxing")
	protected void updateAscMoveFields(final ICandidateMove inMove) {
		UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(PREPOSITION_UFV);
		Long ufvGkey = ufv.getUfvGkey();
		ChosenSlot slot = (ChosenSlot) inMove.getOptionalProperty(PREPOSITION_CHOSEN_SLOT);
		assertNotNull("chosen slot should not be null", slot);
		IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
		AscMove ascMove = inMove.getAscMoveEntity();
		ascMove.setAscmoveYard(_yard);
		ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
		// A preposition has no work instruction of its own. The related WI gkey is stored
		// separately and is only set for work-instruction candidates.
		ascMove.setAscmoveWorkInstructionGkey(null);
		ascMove.setAscmoveUfvGkey(ufvGkey);
		ascMove.setAscmoveOriginYardStackGkey((Long) startWaypoint.getBinGkey());
		// Tier index widened to long for the entity field.
		ascMove.setAscmoveOriginTier((long) startWaypoint.getCoordinates().getTierIndex());
		ascMove.setAscmoveDestYardStackGkey((Long) slot.getStackKey());
		ascMove.setAscmoveDestTier(slot.getTier());
		ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
		ascMove.setAscmoveInterchangeTime(null);
		ascMove.setAscmoveRelatedWiGkey((Long) inMove.getOptionalProperty(PREPOSITION_RELATED_WI_GKEY));
		ascMove.setAscmovePurpose(WaMovePurposeEnum.PREPOSITION);
	}

	/**
	 * Deletes any previous preposition moves that this component no longer recommends be made.
	 */
	protected void deleteStalePrepositionMoves() {
		// Whatever is still in the set was not claimed by any candidate. This must run after
		// selection, since findOrCreateAscMove removes claimed entries.
		for (AscMove moveEntity : _existingPrepositions) {
			_candidateMoves.addCandidateMove(new BasicCandidateMove(moveEntity, //
					prependClassName("preposition is no longer advised, and will be deleted"), //
					CandidateMoveState.DELETED //
					));
		}
	}

	/**
	 * Searches the database for all existing preposition moves of the main stowage block.
	 */
	protected void findExistingPrepositionsInDatabase() {
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey()));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.PREPOSITION));
		// we do NOT want to worry about prepositions that are in progress
		Collection<Serializable> ongoingGkeys = getAscMoveGkeysForOngoingMoves();
		// The exclusion is skipped when no moves are ongoing, so no empty IN predicate is built.
		if (!ongoingGkeys.isEmpty()) {
			dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.ASCMOVE_GKEY, ongoingGkeys)));
		}
		// This must run before candidates are gathered so that findOrCreateAscMove can reuse these
		// entities.
		_existingPrepositions.addAll(HibernateApi.getInstance().<AscMove>findEntitiesByDomainQuery(dq));
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Shrinks as candidates claim entries. What remains at the end is deleted as stale.
	 */
	protected final Set<AscMove> _existingPrepositions = new HashSet<AscMove>();
	protected static final String PREPOSITION_START_WAYPOINT = "PREPOSITION_START_WAYPOINT";
	protected static final String PREPOSITION_UFV = "PREPOSITION_UFV";
	protected static final String PREPOSITION_MOVE_KIND = "PREPOSITION_MOVE_KIND";
	protected static final String PREPOSITION_ESTIMATED_MOVE_TIME = "PREPOSITION_ESTIMATED_MOVE_TIME";
	protected static final String PREPOSITION_CHOSEN_SLOT = "PREPOSITION_CHOSEN_SLOT";
	protected static final String PREPOSITION_RELATED_WI_GKEY = "PREPOSITION_RELATED_WI_GKEY";
	protected static final String PREPOSITION_FOLLOWING_MOVE = "PREPOSITION_FOLLOWING_MOVE";

	private static final Logger LOGGER = Logger.getLogger(AscPrepositionFinderComponent.class);
}
