/*
 * Builds the crane's candidate moves from the remaining work instructions of the active work
 * queues, grouped by vessel visit id. For each visit the list is capped to the visible-move limit,
 * broken twins are dropped and each twin pair is reduced to one entry, tandem sets get a shared
 * reference id, and each instruction becomes a candidate move, optionally carrying an estimated
 * move time taken from per-location zone queues. With double banking, all moves are sorted
 * together and the instruction list is capped and tandem-checked again across visits. Only moves
 * whose instruction survives are registered with the context.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QcCandidateMovesComponent extends AbstractQcModelReaderComponent {

	@Override
	protected void doRun(@NotNull final IQcModelReaderContext inContext) throws BizViolation {
		ListMultimap<String, WorkInstruction> workInstructions = readWorkInstructions(inContext);
		final List<IQcCandidateMove> moves = new ArrayList<IQcCandidateMove>();
		List<WorkInstruction> wis = new ArrayList<WorkInstruction>();
		for (String vvId : workInstructions.keySet()) {
			// processTwins runs first so each twin pair is already one entry before tandem
			// grouping. processTandems must run right before createCandidateMoves because it
			// refills the tandem map that createCandidateMove reads.
			List<WorkInstruction> filteredWis = processTandems(processTwins(workInstructions.get(vvId)));
			moves.addAll(createCandidateMoves(filteredWis));
			wis.addAll(filteredWis);
		}
		// Moves were created for every visit, so after sorting the combined instruction list is
		// capped and tandem-checked as a whole. registerMoves then drops the moves whose
		// instruction was cut here.
		if (_model.isDoubleBanking()) {
			Collections.sort(moves, getCandidateMoveComparator());
			wis = processTandems(trimToLimit(extractInstructions(moves)));
		}
		registerMoves(moves,wis);
	}

	/**
	 * Concatenates the remaining work of all active queues of a visit in queue order, then caps
	 * each visit separately; returns an empty multimap when no provider is set.
	 */
	protected ListMultimap<String, WorkInstruction> readWorkInstructions(IQcModelReaderContext inContext) {
		ListMultimap<String, WorkInstruction> result = ArrayListMultimap.create();
		IQcWorkInstructionEntityProvider provider = _context.getWiEntityProvider();
		if (provider != null) {
			ListMultimap<String, WorkQueue> activeWqs = provider.findActiveWorkQueues();
			for (String vvId : activeWqs.keySet()) {
				List<WorkInstruction> wis = new ArrayList<WorkInstruction>();
				List<WorkQueue> wqs = activeWqs.get(vvId);
				for (WorkQueue wq : wqs) {
					wis.addAll(provider.findRemainingWork(wq));
				}
				for (WorkInstruction wi : trimToLimit(wis)) {
					result.put(vvId, wi);
				}
			}
		}
		return result;
	}

	/**
	 * A PREV twin does not raise the count, so a twin pair costs one move. Example with limit 2
	 * and [A(NEXT), B(PREV), C, D]: the counts are 1, 1, 2, 3, so A, B and C are kept and the loop
	 * stops at D.
	 */
	protected List<WorkInstruction> trimToLimit(List<WorkInstruction> inWorkInstructions) {
		List<WorkInstruction> result = new ArrayList<WorkInstruction>();
		int moveCount = 0;
		int maxMoveCount = _context.getConfigProvider().getMaxNumberOfVisibleMoves();
		for (WorkInstruction wi : inWorkInstructions) {
			if (!TwinWithEnum.PREV.equals(wi.getWiTwinWith())) {
				moveCount++;
			}
			if (moveCount > maxMoveCount) {
				LOGGER.info("Reached the limit of visible moves at " + ControlUtils.describeWi(wi));
				break;
			}
			result.add(wi);
		}
		return result;
	}

	/**
	 * The EMT flag is computed once for each run of consecutive instructions on the same work
	 * queue and recomputed whenever the queue changes.
	 */
	protected List<IQcCandidateMove> createCandidateMoves(List<WorkInstruction> inWorkInstructions) {
		List<IQcCandidateMove> result = new ArrayList<IQcCandidateMove>();
		WorkQueue lastWq = null;
		boolean shouldGenerateEmtsForLastWq = false;
		for (WorkInstruction wi : inWorkInstructions) {
			if (lastWq == null || !lastWq.equals(wi.getWiWorkQueue())) {
				lastWq = wi.getWiWorkQueue();
				shouldGenerateEmtsForLastWq = shouldGenerateEmt(lastWq);
			}
			result.add(createCandidateMove(wi, DEFAULT_REASON, shouldGenerateEmtsForLastWq));
		}
		return result;
	}


	/**
	 * Membership uses List.contains, so it depends on WorkInstruction equality; moves are
	 * registered in their input order.
	 */
	protected void registerMoves(List<IQcCandidateMove> inMoves, List<WorkInstruction> inWorkInstructions) {
		for (IQcCandidateMove move : inMoves) {
			if (inWorkInstructions.contains(move.getWorkInstruction())) {
				_context.addCandidateMove(move, DEFAULT_REASON);
			}
		}
	}

	protected List<WorkInstruction> extractInstructions(List<IQcCandidateMove> inMoves) {
		List<WorkInstruction> wis = new ArrayList<WorkInstruction>();
		for (IQcCandidateMove move : inMoves) {
			wis.add(move.getWorkInstruction());
		}
		return wis;
	}

	/**
	 * A bypassed instruction gets its EMT cleared and a marker property, and is never given a
	 * generated EMT.
	 */
	protected IQcCandidateMove createCandidateMove(WorkInstruction inWorkInstruction, String inReason,
												   boolean inShouldGenerateEmt) {
		IQcCandidateMove candidateMove = _context.getConfigProvider().createCandidateMove();
		candidateMove.setStateIncluded(inReason);
		candidateMove.setWorkInstruction(inWorkInstruction);
		if (inWorkInstruction.isBypassed()) {
			candidateMove.addAuditMessage(Level.INFO, "Ignoring EMT for Bypassed moves");
			candidateMove.getQcMove().setEmt(null);
			candidateMove.getQcMove().setOptionalProperty("NO_BYPASSED_ACTIVITY", "NO_BYPASSED_ACTIVITY");
		}
		candidateMove.getQcMove().setTwin(QcModelHelper.isTwin(inWorkInstruction));
		// Only instructions in a tandem set have an entry, filled by the latest processTandems
		// call; others keep the move's default tandem id.
		Serializable tandemRefId = _tandemRefIdMap.get(inWorkInstruction.getPrimaryKey());
		if (tandemRefId != null) {
			candidateMove.setTandemRefId(tandemRefId);
		}
		if (inShouldGenerateEmt && !inWorkInstruction.isBypassed()) {
			Date emt = generateEmt(candidateMove);
			candidateMove.getQcMove().setEmt(emt);
		}
		return candidateMove;
	}

	/**
	 * Marks the {@link WorkInstruction}s of each tandem set in the input list with a common tandem reference id.
	 * A tandem whose companion is not on the list is excluded when its container is or was last on a vessel,
	 * or when the crane is a single trolley crane.
	 *
	 * @param inWiList The source list of {@link WorkInstruction}s
	 * @return The filtered list of {@link WorkInstruction}s
	 */
	protected List<WorkInstruction> processTandems(List<WorkInstruction> inWiList) {
		List<WorkInstruction> result = new ArrayList<WorkInstruction>();
		// Clearing keeps reference ids from an earlier visit or pass from leaking into this list.
		_tandemRefIdMap.clear();
		for (WorkInstruction wi : inWiList) {
			// A member already mapped by an earlier member of its set skips grouping, so each set
			// is resolved once, from its first member in list order.
			Serializable tandemRefId = _tandemRefIdMap.get(wi.getPrimaryKey());
			if (tandemRefId == null && wi.isPartOfTandemSet()) {
				List<WorkInstruction> tandems = QcModelHelper.getTandemSet(wi, inWiList);
				if (!tandems.isEmpty()) {
					// A set of one means no companion of this instruction was found in the list.
					if (tandems.size() == 1) {
						LocPosition current = wi.getWiUfv().getUfvLastKnownPosition();
						// Excluded if the last known position is on a vessel, the planned position
						// is on a vessel, or the crane is single trolley. Otherwise the lone
						// instruction is kept and mapped to its own id.
						if (current != null && current.isVesselPosition() || wi.getWiPosition().isVesselPosition() || _model.isSingleTrolleyCrane()) {
							LOGGER.warn("Excluding " + ControlUtils.describeWi(tandems.get(0)) + " because its tandem companion is not on the list");
							continue;
						}
					}

					addToTandemMap(tandems, resolveTandemRefId(tandems));
				}
			}
			result.add(wi);
		}
		return result;
	}

	/**
	 * A NEXT twin expects its partner, marked PREV, at the following index with sequence + 1. A
	 * PREV twin expects a NEXT partner at the preceding index with sequence - 1. The partner must
	 * also share the work queue. Example: sequences 10 (NEXT) and 11 (PREV) side by side both
	 * pass, and only 10 is kept.
	 */
	protected List<WorkInstruction> processTwins(List<WorkInstruction> inWiList) {
		List<WorkInstruction> result = new ArrayList<WorkInstruction>();
		int index = 0;
		for (WorkInstruction wi : inWiList) {
			TwinWithEnum twinEnum = TwinWithEnum.NEXT.equals(wi.getWiTwinWith())
					? TwinWithEnum.PREV
					: TwinWithEnum.PREV.equals(wi.getWiTwinWith()) ? TwinWithEnum.NEXT : null;
			int twinIndex = TwinWithEnum.PREV.equals(twinEnum) ? index + 1 : index - 1;
			//twin is expected to be on the next or the previous slot in the list
			Long twinSeq = TwinWithEnum.PREV.equals(twinEnum) ? wi.getWiSequence() + 1 : wi.getWiSequence() - 1;
			// The index is advanced before any continue below, so it stays equal to the list
			// position of the next instruction.
			index++;
			if (twinEnum != null) {
				boolean excludeBrokenTwin = false;
				if (twinIndex >= 0 && twinIndex < inWiList.size()) {
					WorkInstruction twin = inWiList.get(twinIndex);
					//same instruction can't be its own twin
					if (!twin.getWiSequence().equals(wi.getWiSequence())) {
						//check twin properties
						if (!twinEnum.equals(twin.getWiTwinWith()) || !twinSeq.equals(twin.getWiSequence())
								|| !twin.getWiWorkQueue().equals(wi.getWiWorkQueue())) {
							excludeBrokenTwin = true;
						}
					}
				} else {
					excludeBrokenTwin = true;
				}
				if (excludeBrokenTwin) {
					LOGGER.warn("Excluding " + ControlUtils.describeWi(wi) + " because its twin is not on the list");
					continue;
				}
				// The PREV member is dropped so the NEXT member stands for the pair, which matches
				// how trimToLimit counts.
				if (TwinWithEnum.PREV.equals(wi.getWiTwinWith())) {
					//discard the "next" twin
					continue;
				}
			}
			result.add(wi);
		}
		return result;
	}

	protected Serializable resolveTandemRefId(List<WorkInstruction> inTandemList) {
		// Uses the primary key of the first member, in the order returned by getTandemSet.
		return inTandemList.get(0).getPrimaryKey();
	}

	protected void addToTandemMap(List<WorkInstruction> inTandemSet, Serializable inRefId) {
		for (WorkInstruction wi : inTandemSet) {
			_tandemRefIdMap.put(wi.getPrimaryKey(), inRefId);
		}
	}

	/**
	 * Queues an AhtMove, keyed by the tandem reference id for tandem moves and by the instruction
	 * gkey otherwise, on the zone queue of the work queue. It returns the move's estimate for the
	 * receive stage of a discharge or the deliver stage otherwise.
	 */
	@Nullable
	private Date generateEmt(@NotNull IQcCandidateMove inMove) {
		WorkInstruction wi = inMove.getWorkInstruction();
		WorkQueue wq = wi.getWiWorkQueue();
		Serializable moveKey = inMove.isTandem() ? inMove.getTandemRefId() : wi.getWiGkey();
		boolean isDispatched = Boolean.TRUE.equals(wi.getWiEcStateDispatch());
		IAhtMoveStatus moveStatus = isDispatched ? DISPATCHED : PLANNED;
		AhtMove move = new AhtMove(moveKey, moveKey.toString());
		move.setStatus(moveStatus);
		AhtZoneQueue zoneQueue = findOrCreateZoneQueue(wq);
		IAhtDriveStage moveStage = inMove.isDischarge()
				? AhtDriveStage.RECEIVE_STAGE
				: AhtDriveStage.DELIVER_STAGE;

		// tandem moves share one queued move; reuse the estimate of a companion already in the queue
		if (inMove.isTandem()) {
			// A queued move equal to this one belongs to an earlier tandem companion, so its
			// estimate is returned and nothing new is enqueued.
			for (IAhtMove item : zoneQueue.getMoveQueue()) {
				if (item.equals(move)) {
					return item.getEstimatedCraneMoveTime(moveStage);
				}
			}
		}
		// findOrCreateZoneQueue above has already registered this location's zone, so the lookup
		// finds it.
		move.setAssociatedZone(moveStage, _emtGenerator.get(wq.getWqPosLocId()));
		Date emt = wi.getValidatedEstimatedMoveTime();
		// Only dispatched moves start with their validated estimate; for other moves the estimate
		// is whatever the zone queue assigns during enqueueMove.
		if (isDispatched && emt != null) {
			move.setEstimatedCraneMoveTime(moveStage, emt);
		}
		zoneQueue.enqueueMove(move, moveStage, !isDispatched);
		return move.getEstimatedCraneMoveTime(moveStage);
	}

	/**
	 * Determines if the candidate move pertaining to the input {@link WorkQueue} should be prepopulated
	 * with the EMT property.
	 *
	 * @param inWorkQueue The {@link WorkQueue} for which the EMT generation should be determined
	 * @return true if the move should be prepopulated with the EMT property
	 */
	private boolean shouldGenerateEmt(WorkQueue inWorkQueue) {
		// The result depends only on the configuration and the double-banking flag, so it is the
		// same for every work queue.
		return _context.getConfigProvider().ignoreEstimatedMoveTimes(_model.isDoubleBanking());
	}

	/**
	 * Zone queues are keyed by work queue primary key within the zone of the queue's location. The
	 * start time is set before the new queue is put in the map, because setStartTime treats an
	 * empty map as the first queue of the zone.
	 */
	private AhtZoneQueue findOrCreateZoneQueue(@NotNull WorkQueue inWorkQueue) {
		String locId = inWorkQueue.getWqPosLocId();
		AhtZone zone = findOrCreateZone(locId);

		_context.getPointOfWork();
		AhtZoneQueue zoneQueue = (AhtZoneQueue) zone.getAgvZoneQueueMap().get(inWorkQueue.getPrimaryKey());
		if (zoneQueue == null) {
			zoneQueue = new AhtZoneQueue(inWorkQueue.getPrimaryKey(), inWorkQueue.getWqName(), zone);
			Long pushRate = QcModelHelper.getProductionRate(inWorkQueue);
			if (pushRate != null) {
				zoneQueue.setPushRate(pushRate);
			}
			setStartTime(zoneQueue, zone);
			zone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
		}
		return zoneQueue;
	}

	/**
	 * Zones are cached by location id for the lifetime of this component instance.
	 */
	private AhtZone findOrCreateZone(@NotNull String inVisitId) {
		AhtZone zone = _emtGenerator.get(inVisitId);
		if (zone == null) {
			_context.getPointOfWork();
			zone = new AhtZone(inVisitId, inVisitId);
			_emtGenerator.put(inVisitId, zone);
		}
		return zone;
	}

	/**
	 * The first queue of a zone starts at now plus the configured idle start value times 3600 /
	 * push rate seconds. For example, 2 and a push rate of 30 give 240 seconds. A push rate of 0
	 * gives no offset. Later queues start at the latest end time among existing queues, and stay
	 * unchanged if none has one.
	 */
	private void setStartTime(AhtZoneQueue inZoneQueue, IAhtZone inZone) {
		if (inZone.getAgvZoneQueueMap().isEmpty()) {
			int offset = inZoneQueue.getPushRate() == 0
					? 0
					: _context.getConfigProvider().getDefaultIdleQueueStartTime(_model.isDoubleBanking())
					* new Double(3600 / inZoneQueue.getPushRate()).intValue();
			inZoneQueue.setStartTime(DateUtils.addSeconds(ArgoUtils.timeNow(), offset));
		} else {
			Date lastQueueCompletionTime = null;
			Map<Serializable, IAhtZoneQueue> zoneQueueMap = inZone.getAgvZoneQueueMap();
			for (IAhtZoneQueue queue : zoneQueueMap.values()) {
				Date completion = queue.getQueueEndTime();
				if (completion != null && (lastQueueCompletionTime == null || lastQueueCompletionTime.before(completion))) {
					lastQueueCompletionTime = completion;
				}
			}
			if (lastQueueCompletionTime != null) {
				inZoneQueue.setStartTime(lastQueueCompletionTime);
			}
		}
	}

	//maps work instruction keys to the reference id of their tandem set
	private Map<Serializable, Serializable> _tandemRefIdMap = new HashMap<Serializable, Serializable>();
	/**
	 * Holds the zones, by location id, whose queues produce the generated EMTs.
	 */
	private final Map<String, AhtZone> _emtGenerator = new HashMap<String, AhtZone>();
	private static IAhtMoveStatus PLANNED = new AhtMoveStatus("Planned");
	private static IAhtMoveStatus DISPATCHED = new AhtMoveStatus("Dispatched");
	/**
	 * Used both as the included-state reason and as the registration audit reason.
	 */
	private static final String DEFAULT_REASON = "moves are included by default";
	private static final String MAIN_TROLLEY_MOVE_FOR_TANDEM_REASON = "Additional candidate move to represent tandem set";
	private static final Logger LOGGER = Logger.getLogger(QcCandidateMovesComponent.class);
}
