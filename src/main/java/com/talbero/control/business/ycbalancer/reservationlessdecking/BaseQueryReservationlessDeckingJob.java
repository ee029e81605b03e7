/*
 * Chooses decking slots for upcoming discharge moves and caches the chosen bins. execute() queries
 * planned vessel and rail discharge work instructions due within the move horizon and drops those
 * lacking a work queue or a validated estimated move time. It then pairs adjacent twins within
 * each work queue and sorts the resulting moves by presumed move time. All moves go to the decking
 * service in one request, and the returned container-to-slot map is turned into
 * work-instruction-to-bin gkeys through _cntrIdWiGkeyMap and the yard bin model before being
 * written to the cache. Fields filled in execute() feed the later helpers, so the call order there
 * matters.
 */
package com.talbero.control.business.ycbalancer.reservationlessdecking;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.PeekingIterator;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.bento.N4PosBentoReq;
import com.talbero.inventory.business.bento.RdsUnit;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseQueryReservationlessDeckingJob implements N4Resolver {

	private static final Logger LOGGER = Logger.getLogger(BaseQueryReservationlessDeckingJob.class);

	/**
	 * Bean which will be used to get transient estimated move times for WIs. Set in execute().
	 */
	protected IWiMoveTimeProvider _wiMoveTimeProvider;

	/**
	 * Reference date that will be used in generating transient estimated move times. Set in execute().
	 */
	protected Date _referenceDate;

	/**
	 * Wrapper/representation of a discharge (possibly twin) WI, with calculated presumed move time.
	 * Intended to only operate on WorkInstructions in a WorkQueue.
	 *
	 */
	protected class DischargeMove {

		/**
		 * The primary work instruction; its move time stands for the whole move, twin included.
		 */
		protected WorkInstruction _wi;
		@Nullable
		protected WorkInstruction _twinWi;
		protected Date _moveTime;
		/**
		 * _unit and _twinUnit stay null until createDeckingRequest() sets them, and getUnits() and
		 * the missing-slot warning read them afterwards.
		 */
		protected String _unit;
		@Nullable
		protected String _twinUnit;


		/**
		 * The twin and the move time are filled in later by createDischargeMovesForWorkQueue.
		 */
		protected DischargeMove(WorkInstruction inWi) {
			super();
			_wi = inWi;
		}

		public WorkInstruction getWi() {
			return _wi;
		}

		public Date getMoveTime() {
			return _moveTime;
		}

		public boolean isTwin() {
			return _twinWi != null;
		}

		/**
		 * Besides building the request, this records the container ids used later in warnings; a
		 * twin move yields one RdsUnit holding both ids.
		 */
		public RdsUnit createDeckingRequest() {
			_unit = _wi.getPrimaryEqId();
			if (isTwin()) {
				_twinUnit = _twinWi.getPrimaryEqId();
				return new RdsUnit(_unit, _twinUnit);
			} else {
				return new RdsUnit(_unit);
			}
		}

		/**
		 * For a twin this must follow createDeckingRequest(), because ImmutableList.of rejects
		 * null elements.
		 */
		Iterable<String> getUnits() {
			return isTwin() ? ImmutableList.of(_unit, _twinUnit) : Collections.singleton(_unit);
		}

		@Override
		public String toString() {
			// just cover fields relevant to this class
			return "DischargeMove{" +
					"_wi=" + _wi +
					", _twinWi=" + _twinWi +
					'}';
		}
	}


	// maps container ids to WI gkeys, filled from the discharge moves and used to map decking results back.
	protected final Map<String, Long> _cntrIdWiGkeyMap = new HashMap<>();

	// these are only used in creating the choice map
	protected BinContext _binContext;
	protected BinType _binType;
	protected AbstractBin _yardBinModel;

	/**
	 * Maps work instruction gkey to chosen bin gkey; it is built in execute() and read by
	 * warnIfSlotChoiceMissing, so it is null until execute reaches that step.
	 */
	private Map<Long, Long> _wiGkeyChosenBinGkeyMap;

	public void execute() throws BizViolation {
		// Fails with a BizFailure unless the thread user context carries a yard key.
		Serializable yardGKey = ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
		if (yardGKey == null) {
			throw BizFailure.create("No Yard Gkey found - Please make sure you are logged in at Yard level");
		}
		// The provider and the reference date must be set before any move time is computed below,
		// and sharing one reference date puts all estimates on the same basis.
		_wiMoveTimeProvider = (IWiMoveTimeProvider) getRoasteryBean("wiMoveTimeProvider");
		_referenceDate = new Date();
		List<WorkInstruction> dischargeWis = queryDischargeWis();
		// Exclusion runs before grouping because Guava's Multimaps.index rejects null keys, such
		// as a missing work queue.
		dischargeWis.removeIf(this::isDischargeWiExcluded);
		LOGGER.debug("after filtering, " + dischargeWis.size() + " work instructions remain");

		List<DischargeMove> dischargeMoves = createSortedDischargeMoves(dischargeWis);
		// This is the service call.
		Map<String, String> slotChoices = makeReservationlessDeckingSlotChoosingRequest(dischargeMoves);


		// map container ids to WI gkeys, for mapping back results
		dischargeMoves.forEach(dm -> transformDischMoveToCntrIdWiGkeyEntry(dm));

		// Relies on _cntrIdWiGkeyMap, filled by the previous step, to turn container ids into WI
		// gkeys.
		_wiGkeyChosenBinGkeyMap = createWiGkeyChosenBinGkeyMap(slotChoices);

		// Must come after the map above is assigned and after createDeckingRequest has set each
		// move's unit ids.
		dischargeMoves.forEach(dm -> warnIfSlotChoiceMissing(dm));

		new ReservationlessDeckingCacheAdapter().writeResultsToCache(_wiGkeyChosenBinGkeyMap);

	}


	/**
	 * Slots that resolve to no bin are skipped, so if the service returns two containers and one
	 * slot has no bin, the result holds one entry.
	 */
	protected Map<Long, Long> createWiGkeyChosenBinGkeyMap(Map<String, String> inSlotChoices) {
		Map<Long, Long> wiGkeyChosenBinGkeyMap = new HashMap<>();
		inSlotChoices.forEach((inCntrId, inSlot) -> {
			Optional<Long> binGkeyOpt = findBinForSlot(inSlot);
			binGkeyOpt.ifPresent(binGkey -> wiGkeyChosenBinGkeyMap.put(_cntrIdWiGkeyMap.get(inCntrId), binGkey));
		});
		return wiGkeyChosenBinGkeyMap;
	}

	/**
	 * Checks the primary and the twin work instruction separately, so a twin with only one placed
	 * container logs one warning.
	 */
	protected void warnIfSlotChoiceMissing(DischargeMove inDm) {
		final String warningPrefix = "decking did not find position for container id = ";
		if (!_wiGkeyChosenBinGkeyMap.containsKey(inDm.getWi().getWiGkey())) {
			LOGGER.warn(warningPrefix + inDm._unit);
		}
		if (inDm._twinWi != null) {
			if (!_wiGkeyChosenBinGkeyMap.containsKey(inDm._twinWi.getWiGkey())) {
				LOGGER.warn(warningPrefix + inDm._twinUnit);
			}
		}
	}

	/**
	 * Adds one entry per container, two for a twin; a container id seen twice keeps the later WI
	 * gkey.
	 */
	protected void transformDischMoveToCntrIdWiGkeyEntry(DischargeMove inDm) {
		_cntrIdWiGkeyMap.put(inDm.getWi().getPrimaryEqId(), inDm._wi.getWiGkey());
		if (inDm.isTwin()) {
			_cntrIdWiGkeyMap.put(inDm._twinWi.getPrimaryEqId(), inDm._twinWi.getWiGkey());
		}
	}

	/**
	 * The bin model, context and type are looked up on the first call and reused afterwards; a
	 * null _yardBinModel marks them as not yet loaded.
	 */
	protected Optional<Long> findBinForSlot(String inSlotName) {
		if (_yardBinModel == null) {
			_yardBinModel = ContextHelper.getThreadYard().getYrdBinModel();
			_binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
			_binType = BinType.findBinType("ABM_STACK");
		}

		// Searches the yard bin model's descendants for a bin with this name in the
		// STOWAGE_CONTAINERS context and ABM_STACK type; a null result becomes an empty Optional
		// with a warning.
		Long binGkey = _yardBinModel.findDescendantBinGkeyByNameAndType(inSlotName, _binContext, _binType);
		if (binGkey == null) {
			LOGGER.warn("cannot find bin for slot: " + inSlotName);
		}
		return Optional.ofNullable(binGkey);
	}

	/**
	 * The horizon for the discharge query is 3600 seconds, one hour, and subclasses can override
	 * it.
	 */
	protected long getMoveHorizonSeconds() {
		return 3600;
	}

	/**
	 * Keeps planned vessel and rail discharges whose move time falls before the horizon, in
	 * ascending WI sequence; that order is what lets twin detection compare neighbours.
	 */
	@NotNull
	protected List<WorkInstruction> queryDischargeWis() {
		IWiMoveTimePredicateProvider moveTimePredicateProvider =
				(IWiMoveTimePredicateProvider) getRoasteryBean("wiMoveTimePredicateProvider");
		final DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED))
				.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_KIND,
						new Object[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.RailDisch}))
				.addDqPredicate(moveTimePredicateProvider.getWiMoveTimeBeforeHorizonPredicate(getMoveHorizonSeconds()))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		final List<WorkInstruction> dischargeWis = getHibernateApi().findEntitiesByDomainQuery(dq);
		LOGGER.debug("queryDischargeWis found " + dischargeWis.size() + " results");
		return dischargeWis;
	}

	/**
	 * A work instruction is excluded when it has no work queue or no validated estimated move
	 * time.
	 */
	protected boolean isDischargeWiExcluded(WorkInstruction inWi) {
		if (inWi.getWiWorkQueue() == null) {
			return true;
		}

		if (inWi.getValidatedEstimatedMoveTime() == null) {
			LOGGER.debug(inWi + " has a null or stale EMT, ignoring for balancing.");
			return true;
		}
		return false;
	}

	/**
	 * Multimaps.index keeps each queue's instructions in input order, so sequence order survives
	 * grouping; the stable sort then orders moves across queues by move time, and ties keep their
	 * grouped order.
	 */
	protected List<DischargeMove> createSortedDischargeMoves(List<WorkInstruction> inDischargeWis) {
		final ListMultimap<WorkQueue, WorkInstruction> groupedByWorkQueue = Multimaps
				.index(inDischargeWis, wi -> wi.getWiWorkQueue());
		return groupedByWorkQueue.asMap().values().stream()
				.map(this::createDischargeMovesForWorkQueue)
				.flatMap(Collection::stream)
				.sorted(Comparator.comparing(DischargeMove::getMoveTime))
				.collect(Collectors.toList());
	}

	protected Date getWiMoveTime(WorkInstruction inWorkInstruction) {
		return _wiMoveTimeProvider.getWiMoveTime(inWorkInstruction, _referenceDate);
	}

	/**
	 * Assumes that twin WIs are always adjacent in sequence. Otherwise, behavior of this method undefined.
	 *
	 * @param inWorkInstructions A collection of WorkInstructions that belong to the same WorkQueue.
	 */
	protected List<DischargeMove> createDischargeMovesForWorkQueue(Collection<WorkInstruction> inWorkInstructions) {
		// For sequences 10 (twin with NEXT), 11 and 12, the loop builds a move for 10 with 11 as
		// its twin, consuming 11, and then a move for 12.
		final PeekingIterator<WorkInstruction> it = Iterators.peekingIterator(inWorkInstructions.iterator());
		final List<DischargeMove> dischargeMoves = new ArrayList<>(inWorkInstructions.size());
		while (it.hasNext()) {
			final WorkInstruction wi = it.next();
			final DischargeMove move = new DischargeMove(wi);
			if (it.hasNext() && isTwin(wi, it.peek())) {
				move._twinWi = it.next();
			}
			// The move time comes from the primary instruction only; when it is null the whole
			// move, twin included, is dropped with a warning, which also keeps nulls out of the
			// later sort.
			if ((move._moveTime = getWiMoveTime(wi)) != null) {
				dischargeMoves.add(move);
			} else {
				LOGGER.warn("cannot find move time for " + move);
			}
		}
		return dischargeMoves;
	}

	/**
	 * Both conditions are required: a NEXT flag on the first and a sequence exactly one higher, so
	 * 10 marked NEXT pairs with 11 but not with 12.
	 */
	protected boolean isTwin(WorkInstruction inFirst, WorkInstruction inSecond) {
		return (inFirst.getWiTwinWith() == TwinWithEnum.NEXT) &&
				(inFirst.getWiSequence() + 1 == inSecond.getWiSequence());
	}

	/**
	 * Sends every move in one request and returns container id to slot name, which execute() maps
	 * back to bins.
	 */
	protected Map<String, String> makeReservationlessDeckingSlotChoosingRequest(List<DischargeMove> inMoves) throws BizViolation {
		// This mapping step also sets each move's unit ids as a side effect.
		List<RdsUnit> units =
				inMoves.stream().map(DischargeMove::createDeckingRequest).collect(Collectors.toList());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entering makeReservationlessDeckingSlotChoosingRequest() with " + units.size() + " decking requests");
		}
		N4PosBentoReq deckingRequest = new N4PosBentoReq();
		Map<String, String> deckingPositions = deckingRequest.getRdsDeckingPositions(units);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("makeReservationlessDeckingSlotChoosingRequest() returns map with size=" + deckingPositions.size());
		}
		return deckingPositions;
	}
}
