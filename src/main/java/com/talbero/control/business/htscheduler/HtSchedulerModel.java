/*
 * Holds one scheduling snapshot for a single CHE pool. Loaders fill it through the add and set
 * methods, and the scheduler reads it through getters and trims it as it decides. Work
 * instructions are kept per PoW gkey in three multimaps: every known WI, the candidates, and those
 * ready for scheduling. An index by WI gkey is built from the first. A CHE counts as busy when the
 * ongoing-move map has an entry for it, and that entry's WA gkey links it to WIs and event
 * strings. Most getters return copies or unmodifiable views, and the add methods merge into
 * existing state rather than replace it.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.HtChePool;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChePool;
import com.talbero.control.portal.optimization.htscheduler.model.IHtRailPow;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.api.MovesCompoundField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains the data objects that the HT scheduler uses in order to
 * make the scheduling decisions. It uses the interfaces defined in the HT
 * scheduler portal model.
 */
public class HtSchedulerModel implements IHtSchedulerModel, HasTypedMap, HasN4Resolver {
	

	/**
	 * Set by the constructor and returned unchanged by getSnapshotTime.
	 */
	protected Date			_snapshotTime;

	protected Serializable	_chePoolGkey;
	protected boolean _isAutoTruckPool;

	/**
	 * All PoW gkeys as added. getVesselPowGkeys does not read this list but the keys of
	 * _qcPowStatusMap.
	 */
	protected final List<Long> _powGkeys = new ArrayList<>();
	protected final List<Long> _yardPowGkeys = new ArrayList<>();
	protected final List<Long> _railPowGkeys = new ArrayList<>();
	protected final Map<Long, IQcPowOccupancyStatus> _qcPowStatusMap = new HashMap<>();
	protected final Map<Long, IHtRailPow> _railPowStatusMap = new HashMap<>();
	protected final Map<Long, Integer> _yardPowMaxPmMap = new HashMap<>();
	protected final List<IHtChe> _cheList = new ArrayList<>();
	protected final List<IHtChe>	_chesReadyForScheduling		= new ArrayList<>();
	/**
	 * Index from WI gkey to its move, filled only by addWis. A later call with the same WI gkey
	 * overwrites the earlier entry.
	 */
	protected final Map<Long, IHtCandidateMove> _wiGkeyMoveMap = new HashMap<>();
	/**
	 * Every WI, filed under its PoW gkey; resolvePowForWi and the WA-based WI lookups read this
	 * map.
	 */
	protected final Multimap<Long, IHtCandidateMove>	_wiMap						= ArrayListMultimap.create();
	protected final Multimap<Long, IHtCandidateMove>	_candidateWiMap				= ArrayListMultimap.create();
	protected final Multimap<Long, IHtCandidateMove>	_wiReadyForScheduling		= ArrayListMultimap.create();
	/**
	 * Twin links between WI gkeys. getTwinWiGkey reads only the key side, so a pair is found from
	 * both WIs only when both directions have been added.
	 */
	protected final Map<Long, Long>		_twinWiMap									= new HashMap<>();
	protected final Set<Long>			_twinWisToBeCollectedSeparately				= new HashSet<>();
	/**
	 * CHE gkey to the time left on its ongoing move, returned as seconds by
	 * getSecondsUntilCheCompletesOngoingMove.
	 */
	protected final Map<Long, Long>		_cheToOngoingMoveCompletionTimeMap			= new HashMap<>();
	/**
	 * CHE gkey to the WA gkey of its ongoing move; a key here is what makes isBusy true. Keys are
	 * declared Serializable but are filled from Long-keyed maps, so lookups match only with a Long
	 * of equal value.
	 */
	protected final Map<Serializable, Long>	_ongoingMoveWaMap									= new HashMap<>();
	/**
	 * WA gkey to an EC event string; a CHE whose active WA appears here counts as en route or at
	 * destination.
	 */
	protected final Map<Long, String>	_ongoingMoveWaEcEventMap					= new HashMap<>();
	protected final Map<Long, Long>		_wiUfvMap									= new HashMap<>();
	/**
	 * Active inbound ASC WIs as value holders, searched by their WI_UYV_UFV field in
	 * isAscDispatched.
	 */
	protected final Collection<ValueHolder>			_activeInboundAscWiList						= new ArrayList<>();
	/**
	 * Keyed by UFV gkey, as read by getOutboundAscWa.
	 */
	protected final Map<Long, IWorkAssignment>			_activeOutboundAscWaMap			= new HashMap<>();
	protected final Map<Long, IAhtWorker> _ahtWorkersMap = new HashMap<>();
	/**
	 * AHT moves bucketed by EMT in epoch milliseconds; moves with the same time share one bucket.
	 */
	protected final Multimap<Long, IAhtMove> _moveTimeToAhtMoveMap = ArrayListMultimap.create();
	protected final Map<Long, IHtChe> _cheGkeyToHtCheMap = new HashMap<>();
	/**
	 * A HashMultimap, so a worker added twice for the same move is stored once.
	 */
	protected final Multimap<IAhtMove, IAhtWorker> _moveToEligibleWorkersMap = HashMultimap.create();
	protected final List<WorkAssignment> _newPendingWaList = new ArrayList<>();
	protected final List<WorkAssignment> _newRepositionWaList = new ArrayList<>();
	protected final Map<Long, String> _straddleActiveWaEcEventMap = new HashMap<>();
	protected final Map<Long, IItvMove> _scheduledItvMoves = new HashMap<>();
	protected final Map<Long, IItvMove> _scheduleToBusyItvMoves = new HashMap<>();
	/**
	 * Created in the constructor for the pool gkey and never replaced.
	 */
	protected final IHtChePool _htChePool;
	/**
	 * A set of properties for the model
	 */
	protected final TypedMap _properties = TypedMap.create();
	/**
	 * Stays SYSTEM until setN4Resolver is called.
	 */
	protected N4Resolver _resolver = N4Resolver.SYSTEM;

	/**
	 * inChePoolGkey must be a Long: it is cast when the pool is created, so any other Serializable
	 * throws ClassCastException here.
	 */
	public HtSchedulerModel(@NotNull Serializable inChePoolGkey, @NotNull Date inSnapshotTime) {
		_snapshotTime = inSnapshotTime;
		_chePoolGkey = inChePoolGkey;
		_htChePool = HtChePool.create((Long) inChePoolGkey);
	}

	public N4Resolver getN4Resolver() {
		return _resolver;
	}

	public void setN4Resolver(N4Resolver inResolver) {
		_resolver = inResolver;
	}

	@Override
	public Date getSnapshotTime() {
		return _snapshotTime;
	}

	@Override
	public Serializable getChePoolGkey() {
		return _chePoolGkey;
	}

	@Override
	public List<IHtChe> getCheList() {
		// Copies on each call, so later changes to the model do not show in a list already
		// returned.
		return ImmutableList.copyOf(_cheList);
	}

	@Override
	public List<IHtChe> getChesReadyForScheduling() {
		return ImmutableList.copyOf(_chesReadyForScheduling);
	}

	public TypedMap getTypedMap() {
		return _properties;
	}

	@Override
	public List<Long> getVesselPowGkeys() {
		// A PoW with no QC status entry is left out, and the order follows the HashMap, not
		// insertion.
		return ImmutableList.copyOf(_qcPowStatusMap.keySet());
	}

	@Override
	public List<Long> getAllPowGkeys() {
		return ImmutableList.copyOf(_powGkeys);
	}

	@Override
	public List<Long> getYardPowGkeys() {
		return ImmutableList.copyOf(_yardPowGkeys);
	}

	@Override
	public List<Long> getRailPowGkeys() {
		return ImmutableList.copyOf(_railPowGkeys);
	}

	@Override
	public void addWorker(@NotNull Long inCheGkey, @NotNull IAhtWorker inWorker) {
		_ahtWorkersMap.put(inCheGkey, inWorker);
	}

	@Override
	public void addMove(@NotNull IAhtMove inMove, @NotNull Date inEmt) {
		LOGGER.debug("Adding move " + inMove.getNameKey() + " with priority bucket " + inEmt.getTime() + "(" + inEmt + ")");
		// The time in milliseconds is the bucket key, e.g. two moves with the same EMT end up in
		// one bucket.
		_moveTimeToAhtMoveMap.put(inEmt.getTime(), inMove);
	}

	@Override
	public void addWis(@NotNull Multimap<Long, IHtCandidateMove> inWiMap) {
		_wiMap.putAll(inWiMap);
		// Collectors.toMap throws IllegalStateException if two moves in one call share a WI gkey,
		// after _wiMap has already been updated.
		_wiGkeyMoveMap.putAll(inWiMap.values()
				.stream()
				.collect(Collectors.toMap(IHtCandidateMove::getWiGkey, Function.identity())));
	}

	@Override
	public void addTwinWis(@NotNull Map<Long, Long> inTwinWiMap) {
		_twinWiMap.putAll(inTwinWiMap);
	}

	@Override
	public void removeTwinWis(@NotNull Long inWiGkey, @NotNull Long inTwinWiGkey) {
		// The two-argument remove deletes an entry only while it still maps to the given twin, so
		// a key now linked to another WI is left alone; both directions are tried.
		if (_twinWiMap.containsKey(inWiGkey)) {
			_twinWiMap.remove(inWiGkey, inTwinWiGkey);
		}
		if (_twinWiMap.containsKey(inTwinWiGkey)) {
			_twinWiMap.remove(inTwinWiGkey, inWiGkey);
		}
	}

	@Override
	public void addTwinWisToBeCollectedSeparately(@NotNull Set<Long> inWis) {
		_twinWisToBeCollectedSeparately.addAll(inWis);
	}

	@Override
	public void addCandidateWis(@NotNull Multimap<Long, IHtCandidateMove> inCandidateWiMap) {
		_candidateWiMap.putAll(inCandidateWiMap);
	}

	@Override
	public void addCandidateWi(@NotNull Long inPowGkey, @NotNull IHtCandidateMove inCandidateWi) {
		_candidateWiMap.put(inPowGkey, inCandidateWi);
	}

	@Override
	public boolean removeCandidateWi(@NotNull IHtCandidateMove inCandidateWi) {
		// The PoW key comes from _wiMap, not _candidateWiMap. Removal succeeds only if the
		// candidate was filed under that same PoW; when the WI is not in _wiMap the key is null
		// and false is returned.
		return _candidateWiMap.remove(resolvePowForWi(inCandidateWi.getWiGkey()), inCandidateWi);
	}

	@Override
	public void addWisReadyForScheduling(@NotNull Multimap<Long, IHtCandidateMove> inReadyMoveMap) {
		_wiReadyForScheduling.putAll(inReadyMoveMap);
	}

	@Override
	public ImmutableMultimap<Long, IHtCandidateMove> getWiMap() {
		return ImmutableMultimap.copyOf(_wiMap);
	}

	@Override
	public ImmutableMultimap<Long, IHtCandidateMove> getCandidateWiMap() {
		return ImmutableMultimap.copyOf(_candidateWiMap);
	}

	@Override
	public ImmutableMultimap<Long, IHtCandidateMove> getWiReadyForScheduling() {
		return ImmutableMultimap.copyOf(_wiReadyForScheduling);
	}

	@Override
	public IHtCandidateMove getMove(@NotNull Long inWiGkey) {
		return _wiGkeyMoveMap.get(inWiGkey);
	}

	@Override
	@Nullable
	public Long getTwinWiGkey(@NotNull Long inWiGkey) {
		return _twinWiMap.get(inWiGkey);
	}

	@Override
	public boolean shouldItvCollectTwinSeparately(@NotNull Long inWiGkey) {
		return _twinWisToBeCollectedSeparately.contains(inWiGkey);
	}

	@Override
	public Multimap<Long, IAhtMove> getAhtMovesForScheduling() {
		// A new mutable hash multimap copied from the buckets, so callers may edit it without
		// touching the model. The order of buckets is not kept.
		return MultimapBuilder.hashKeys().arrayListValues().build(_moveTimeToAhtMoveMap);
	}

	@Override
	public List<IAhtWorker> getAhtWorkersForScheduling() {
		return ImmutableList.copyOf(_ahtWorkersMap.values());
	}

	@Override
	public Map<Long, IAhtWorker> getAhtWorkersMap() {
		return ImmutableMap.copyOf(_ahtWorkersMap);
	}

	@Override
	public void addPowGkeys(@NotNull List<Long> inPowGkeys) {
		_powGkeys.addAll(inPowGkeys);
	}

	@Override
	public void addYardPowGkeys(@NotNull List<Long> inYardPowGkeys) {
		_yardPowGkeys.addAll(inYardPowGkeys);
	}

	@Override
	public void addRailPowGkeys(@NotNull List<Long> inRailPowGkeys) {
		_railPowGkeys.addAll(inRailPowGkeys);
	}

	@Override
	public void addChes(@NotNull List<IHtChe> inCheList) {
		_cheList.addAll(inCheList);
		// toMap throws IllegalStateException when two CHEs in one call share a CHE gkey.
		_cheGkeyToHtCheMap.putAll(inCheList.stream()
				.collect(Collectors.toMap(IHtChe::getCheGkey, Function.identity())));
	}

	@Override
	public void excludeChe(@NotNull IHtChe inChe, @NotNull String inReason) {
		LOGGER.debug(inChe.getCheShortName() + " will not be considered for scheduling - " + inReason);
		// Only the list is updated. getChe no longer finds the CHE, but getHtChe still does
		// through _cheGkeyToHtCheMap, and List.remove drops just the first equal element.
		_cheList.remove(inChe);
	}

	@Override
	public void addChesReadyForScheduling(@NotNull List<IHtChe> inCheList) {
		_chesReadyForScheduling.addAll(inCheList);
	}

	@Override
	public boolean isBusy(@NotNull Serializable inCheGkey) {
		return _ongoingMoveWaMap.containsKey(inCheGkey);
	}

	@Override
	public WorkAssignment getActiveDeliverWa(@NotNull Serializable inCheGkey) {
		if (!isBusy(inCheGkey)) {
			return null;
		}
		// Looks up the WA entity by the gkey stored for the busy CHE and casts it; an idle CHE
		// gets null with no lookup.
		return (WorkAssignment) getEntity(WorkAssignment.class, _ongoingMoveWaMap.get(inCheGkey));
	}

	@Override
	public IHtCandidateMove getOngoingWorkInstruction(@NotNull Serializable inCheGkey) {
		if (!isBusy(inCheGkey)) {
			return null;
		}
		// Returns the first WI of the ongoing WA, or null with a warning when no WI in _wiMap
		// carries that WA gkey.
		return resolveWorkInstruction(_ongoingMoveWaMap.get(inCheGkey));
	}

	@Override
	public List<IHtCandidateMove> getOngoingWorkInstructions(@NotNull Serializable inCheGkey) {
		if (isBusy(inCheGkey)) {
			return getRelatedWiFromModel(_ongoingMoveWaMap.get(inCheGkey));
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean isCarryingTwin(@NotNull Serializable inCheGkey) {
		List<IHtCandidateMove> wiList = getOngoingWorkInstructions(inCheGkey);
		// True when more than one WI in the model shares the CHE's ongoing WA gkey, e.g. two WIs
		// on one WA. An idle CHE yields an empty list and so false.
		return wiList.size() > 1;
	}

	@Override
	public void addOngoingMoveWaMap(@NotNull Map<Long, Long> inCheDeliverWaMap) {
		_ongoingMoveWaMap.putAll(inCheDeliverWaMap);
	}

	@Override
	public Map<Serializable, Long> getOngoingMoveWaMap() {
		return Collections.unmodifiableMap(_ongoingMoveWaMap);
	}

	@Override
	public void addOngoingWaEcEventMap(@NotNull Map<Long, String> inDeliverWaEcEventMap) {
		_ongoingMoveWaEcEventMap.putAll(inDeliverWaEcEventMap);
	}

	@Override
	public Map<Long, String> getOngoingWaEcEventMap() {
		return Collections.unmodifiableMap(_ongoingMoveWaEcEventMap);
	}

	@Override
	public Collection<Long> getUfvList() {
		// Values of the WI-to-UFV map, which repeat when several WIs point at one UFV.
		return Collections.unmodifiableCollection(_wiUfvMap.values());
	}

	@Override
	public Long getUfvGkey(@NotNull Long inItvWiGkey) {
		return _wiUfvMap.get(inItvWiGkey);
	}

	@Override
	public void addActiveAscInboundWiCollection(@NotNull Collection<ValueHolder> inActiveAscWiCollection) {
		_activeInboundAscWiList.addAll(inActiveAscWiCollection);
	}

	@Override
	public Map<Long, IWorkAssignment> getActiveOutboundAscWaMap() {
		return Collections.unmodifiableMap(_activeOutboundAscWaMap);
	}

	@Override
	public IWorkAssignment getOutboundAscWa(@NotNull Long inUfvGkey) {
		return _activeOutboundAscWaMap.get(inUfvGkey);
	}

	@Override
	public Map<Long, IWorkAssignment> getOutboundAscWas(@NotNull Collection<Long> inUfvGkeys) {
		Map<Long, IWorkAssignment> outboundAscWas = new HashMap<>();
		// Only UFVs with an outbound ASC WA go into the result, so it can be smaller than the
		// input; an empty input gives an empty mutable map.
		for (Long gkey : inUfvGkeys) {
			if (getOutboundAscWa(gkey) != null) {
				outboundAscWas.put(gkey, getOutboundAscWa(gkey));
			}
		}
		return outboundAscWas;
	}

	@Override
	public void addActiveAscOutboundWaMap(@NotNull Map<Long, IWorkAssignment> inActiveOutboundAscWiList) {
		_activeOutboundAscWaMap.putAll(inActiveOutboundAscWiList);
	}

	@Override
	public boolean isAscDispatched(@NotNull Long inItvWiGkey) {
		// Without a UFV for the WI, the WI is reported as not dispatched, with a warning.
		Long ufvGkey = _wiUfvMap.get(inItvWiGkey);
		if (ufvGkey == null) {
			LOGGER.warn("UnitFacilityVisit not found for WI gkey: " + inItvWiGkey);
			return false;
		}
		// Linear scan, true once any active inbound ASC holder has this UFV in its WI_UYV_UFV
		// field.
		return _activeInboundAscWiList.stream()
				.anyMatch(vh -> ufvGkey.equals(vh.getFieldValue(MovesCompoundField.WI_UYV_UFV)));
	}

	@Override
	public boolean isItvEnrouteOrAtDestination(@NotNull Long inCheGkey) {
		// Both an unknown CHE and a busy CHE whose WA has no event entry give false.
		Long activeWaGKey = _ongoingMoveWaMap.get(inCheGkey);
		return activeWaGKey != null && _ongoingMoveWaEcEventMap.containsKey(activeWaGKey);
	}

	@Override
	@NotNull
	public Long getSecondsUntilCheCompletesOngoingMove(@NotNull Long inCheGkey) {
		// containsKey tells an explicit null mapping, which is logged, apart from a missing entry;
		// both return 0. For example, a CHE with no ongoing move reports 0 seconds.
		if (_cheToOngoingMoveCompletionTimeMap.containsKey(inCheGkey)) {
			Long moveTime = _cheToOngoingMoveCompletionTimeMap.get(inCheGkey);
			if (moveTime == null) {
				LOGGER.warn(
						"Unexpected null ongoing move completion time mapped to Che gkey " + inCheGkey + " Defaulting to 0 seconds");
				return 0L;
			}
			return moveTime;
		}
		return 0L;
	}

	@Override
	public void addCheToOngoingMoveCompletionTimeMap(@NotNull Map<Long, Long> inMap) {
		_cheToOngoingMoveCompletionTimeMap.putAll(inMap);
	}

	@Override
	public void addUfvMap(@NotNull Map<Long, Long> inWiUfvMap) {
		_wiUfvMap.putAll(inWiUfvMap);
	}

	@Override
	public IQcPowOccupancyStatus getPowStatus(@NotNull Long inPowGkey) {
		return _qcPowStatusMap.get(inPowGkey);
	}

	@Override
	public IHtRailPow getRailPow(@NotNull Long inPowGkey) {
		return _railPowStatusMap.get(inPowGkey);
	}

	@Override
	public Integer getYardPowMaxPm(@NotNull Long inPowGkey) {
		return _yardPowMaxPmMap.get(inPowGkey);
	}

	@Override
	public Map<Serializable, IQcPowOccupancyStatus> getPowStatusMap() {
		return Collections.unmodifiableMap(_qcPowStatusMap);
	}

	@Override
	public void setPowStatusMap(@NotNull Map<Long, IQcPowOccupancyStatus> inPowMap) {
		// putAll merges rather than replaces: a PoW already present gets the new status and the
		// others stay. The rail and yard setters below work the same way.
		_qcPowStatusMap.putAll(inPowMap);
	}

	@Override
	public Map<Serializable, IHtRailPow> getRailPowMap() {
		return Collections.unmodifiableMap(_railPowStatusMap);
	}

	@Override
	public Map<Serializable, Integer> getYardPowMap() {
		return Collections.unmodifiableMap(_yardPowMaxPmMap);
	}

	@Override
	public void setRailPowMap(@NotNull Map<Long, IHtRailPow> inPowMap) {
		_railPowStatusMap.putAll(inPowMap);
	}

	@Override
	public void setYardPowMap(@NotNull Map<Long, Integer> inPowMap) {
		_yardPowMaxPmMap.putAll(inPowMap);
	}

	@Override
	public Long resolvePowForWi(@NotNull Serializable inWiGkey) {
		// Linear scan of every PoW and its WIs, returning the first PoW whose list holds the WI,
		// or null with a warning. Matching uses the gkey's equals, so a gkey of another numeric
		// type does not match.
		for (Long powGkey : _wiMap.keySet()) {
			for (IHtCandidateMove wi : _wiMap.get(powGkey)) {
				if (wi.getWiGkey().equals(inWiGkey)) {
					return powGkey;
				}
			}
		}
		LOGGER.warn("Wi not found in model: " + inWiGkey);
		return null;
	}

	@Override
	public void addNewPendingWorkAssignments(@NotNull List<WorkAssignment> inNewPendingWaList) {
		_newPendingWaList.addAll(inNewPendingWaList);
	}

	@Override
	public void addNewRepositionWorkAssignments(@NotNull List<WorkAssignment> inNewRepositionWaList) {
		_newRepositionWaList.addAll(inNewRepositionWaList);
	}

	@Override
	public List<WorkAssignment> getNewPendingWaList() {
		return Collections.unmodifiableList(_newPendingWaList);
	}

	@Override
	public List<WorkAssignment> getNewRepositionWaList() {
		return Collections.unmodifiableList(_newRepositionWaList);
	}

	@Override
	public Map<Long, IItvMove> getScheduledItvMoves() {
		return Collections.unmodifiableMap(_scheduledItvMoves);
	}

	@Override
	public Map<Long, IItvMove> getScheduleToBusyItvMoves() {
		return Collections.unmodifiableMap(_scheduleToBusyItvMoves);
	}

	@Override
	public void addAllScheduledItvMoves(Map<Long, IItvMove> inItvMoves) {
		_scheduledItvMoves.putAll(inItvMoves);
	}

	@Override
	public void addAllScheduleToBusyItvMoves(Map<Long, IItvMove> inItvMoves) {
		_scheduleToBusyItvMoves.putAll(inItvMoves);
	}

	@Override
	public IHtChe getChe(@NotNull Long inItvGkey) {
		// Linear scan of the current list, so CHEs dropped by excludeChe are not found here,
		// unlike with getHtChe.
		return _cheList.stream()
				.filter(inHtChe -> inItvGkey.equals(inHtChe.getCheGkey()))
				.findFirst()
				.orElse(null);
	}

	@Override
	public void removeAcceptedMove(@NotNull IHtCandidateMove inMoveToRemove, @NotNull String inReason) {
		// Only the ready-for-scheduling multimap changes; the WI stays in _wiMap and among the
		// candidates. The PoW comes from _wiMap, so a move filed in the ready map under another
		// PoW stays.
		Long powGkey = resolvePowForWi(inMoveToRemove.getWiGkey());
		if (powGkey != null) {
			String msg = String.format("Move %s will not be considered for scheduling, because - %s", inMoveToRemove.describeWi(), inReason);
			LOGGER.debug(msg);
			_wiReadyForScheduling.remove(powGkey, inMoveToRemove);
		} else {
			LOGGER.warn("Cannot resolve PoW, wont remove move from model: " + inMoveToRemove.describeWi());
		}
	}

	@Override
	public void setIsAutoTruckPool(boolean inIsAutoTruckPool) {
		_isAutoTruckPool = inIsAutoTruckPool;
	}

	@Override
	public boolean isAutoTruckPool() {
		return _isAutoTruckPool;
	}

	@Override
	public IHtChe getHtChe(@NotNull Long inCheGkey) {
		return _cheGkeyToHtCheMap.get(inCheGkey);
	}

	@Override
	public Collection<IAhtWorker> getEligibleWorkers(@NotNull IAhtMove inMove) {
		// Returns the multimap's view: empty rather than null for a move with no workers, and it
		// reflects later setEligibleWorkerForMove calls.
		return _moveToEligibleWorkersMap.get(inMove);
	}

	@Override
	public void setEligibleWorkerForMove(@NotNull IAhtWorker inWorker, @NotNull IAhtMove inMove,
			@NotNull String inLogMessage) {
		LOGGER.trace(inLogMessage);
		_moveToEligibleWorkersMap.put(inMove, inWorker);
	}

	@Override
	public IHtChePool getHtChePool() {
		return _htChePool;
	}

	protected IHtCandidateMove resolveWorkInstruction(@NotNull Long inItvWaGkey) {
		// For a twin carry the list holds several WIs.
		List<IHtCandidateMove> wiList = getRelatedWiFromModel(inItvWaGkey);
		if (wiList.isEmpty()) {
			LOGGER.warn("No WorkInstruction on model with WA Gkey " + inItvWaGkey);
			return null;
		}
		// Only the first in the model's WI iteration order is returned, and that order is not
		// sorted.
		return wiList.get(0);
	}

	protected List<IHtCandidateMove> getRelatedWiFromModel(@NotNull Long inItvWaGkey) {
		// Copies all of _wiMap on every call and filters by ITV WA gkey, so each lookup costs time
		// in proportion to the number of WIs.
		return getWiMap()
				.values()
				.stream()
				.filter(wi -> inItvWaGkey.equals(wi.getWiItvWorkAssignmentGkey()))
				.collect(Collectors.toList());
	}

	protected IControlFinder getControlFinder() {
		// The bean is looked up by name and cast; a bean of another type throws
		// ClassCastException.
		return (IControlFinder)getRoasteryBean("controlFinder");
	}
	
	/**
	 * Static, so it is set up before any instance uses it even though it is declared last.
	 */
	private static final Logger LOGGER = Logger.getLogger(HtSchedulerModel.class);
}
