/*
 * Turns equipment-control events into persisted trip histories for CHE work assignments, each
 * split into typed segments carrying projected and actual times. openCheTripHistory builds a
 * CheTripHistory with default from, through and to positions, plus one segment per segment type
 * that the job step projections give a time to. recordCheTripHistorySegment maps each relevant
 * EcEvent to a segment type through static lookup tables, opening the trip on demand, stamping the
 * actual time, refining the trip's positions and linking transfer time history. The static maps
 * filled in the class initializer drive both paths, and both injected finders are dereferenced
 * without checks, so they must be set before either path runs.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.ICheTripHistoryManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.CheTripSegmentTypeEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.model.CheTripHistory;
import com.talbero.control.business.model.CheTripHistorySegment;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.control.business.atoms.CheTripSegmentTypeEnum.ENTRY_THROUGH;
import static com.talbero.control.business.atoms.CheTripSegmentTypeEnum.ENTRY_TO;
import static com.talbero.control.business.atoms.CheTripSegmentTypeEnum.EXIT_FROM;
import static com.talbero.control.business.atoms.CheTripSegmentTypeEnum.EXIT_THROUGH;
import static com.talbero.control.business.atoms.CheTripSegmentTypeEnum.FINISH;
import static com.talbero.control.business.atoms.CheTripSegmentTypeEnum.START;

/**
 * Support the maintenance of historical CHE trip data for use in computing performance projections (ETAs)
 * 
 *
 * Recording CHE trip history data involves the following basic steps:
 * <ol>
 * <li> When dispatching a CHE to execute a WorkAssignment, call
 *      {@link #openCheTripHistory(WorkAssignment)} to open up a new record to associate with
 *      the assignment.
 * <li> As EcEvents that represent CHE trip segment events are received use {@link #isRelevant(String)}
 *      to determine whether this manager wants those EcEvent records.
 * <li> For each relevant EcEvent received call {@link #recordCheTripHistorySegment(EcEvent)} to record a new CheTripHistorySegment,
 *      which will contain all of the data needed to match it up with the rest of the history for this trip.
 * </ol>
 * 
 * @see CheTripHistory
 * @see CheTripHistorySegment
 * @see EcEvent
 */
public class CheTripHistoryManagerPea extends BaseSessionPea implements ICheTripHistoryManager {

	/**
	 * Injected through setControlFinder; supplies work instructions, drive instructions, a CHE's
	 * active work assignment and the CHEs with zones in a block.
	 */
	private IControlFinder _controlFinder;
	/**
	 * Injected through setJobStepManager; supplies the job step projections that getProjectedTimes
	 * turns into projected segment times.
	 */
	private IJobStepManager _jobStepManager;

	/**
	 * Answers true when the event type is a key of either the plain type map or the
	 * type-and-subtype map. It does not look at subtype or instruction type, so QCFL and QCPL
	 * events count as relevant even when the later nested lookup yields no segment.
	 */
	@Override
	public boolean isRelevant(@NotNull String inEcEventType) {
		Object result = EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.get(inEcEventType);
		if (result == null) {
			result = EC_EVENT_TYPE_AND_SUBTYPE_TO_TRIP_SEGMENT_MAP.get(inEcEventType);
		}
		return result != null;
	}

	/**
	 * Resolves a segment type in two stages. With no instruction type, only the plain map is
	 * consulted. Otherwise the nested map is walked by event type, instruction type and subtype,
	 * and a found subtype submap answers directly, even with null. A missing event type, a missing
	 * instruction type or a null subtype falls through to the plain map. Example: QCFL with
	 * QC_INBOUND and subtype 1 yields EXIT_THROUGH, while subtype 7 returns null because the
	 * submap exists but has no key 7.
	 */
	@Nullable
	@Override
	public CheTripSegmentTypeEnum getRelevantTripSegmentType(@NotNull String inEcEventType,
															 @Nullable CheInstructionTypeEnum inInstructionType,
															 @Nullable Long inEcEventSubType) {
		if (inInstructionType == null) {
			return EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.get(inEcEventType);
		} else {
			Map<CheInstructionTypeEnum, Map<Long, CheTripSegmentTypeEnum>> submap =
					EC_EVENT_TYPE_AND_SUBTYPE_TO_TRIP_SEGMENT_MAP.get(inEcEventType);
			if (submap != null) {
				Map<Long, CheTripSegmentTypeEnum> secondSubMap = submap.get(inInstructionType);
				if (secondSubMap != null && inEcEventSubType != null) {
					return secondSubMap.get(inEcEventSubType);
				}
			}
		}
		return EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.get(inEcEventType);
	}

	/**
	 * Chooses which trip segments a job step state spans. A transition entry keyed by the current
	 * state and its neighbour wins: the from-current map when the neighbour is the next state, the
	 * to-current map when it is the previous one. Otherwise the current state is looked up in the
	 * span map of the instruction type's group: default, special QC or special ASC. Unknown
	 * states, and types in no group, give an empty list, never null. Example: MAINTROLLEYPUT
	 * followed by ATPLATFORM yields EXIT_FROM, ENTRY_THROUGH; preceded by ATPLATFORM it yields
	 * EXIT_THROUGH, ENTRY_TO.
	 */
	@Override
	public List<CheTripSegmentTypeEnum> getRelevantTripSementTypes(@NotNull CheInstructionTypeEnum inCheInstructionType,
																   @NotNull CheJobStepStateEnum inJobStepStateCurrent,
																   @NotNull boolean inIsAdjacentStateNext,
																   @Nullable CheJobStepStateEnum inJobStepStateAdjacent) {
		List<CheTripSegmentTypeEnum> result = null;
		if (inJobStepStateAdjacent != null) {
			Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>> subMap = null;
			if (inIsAdjacentStateNext) {
				subMap = JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.get(inJobStepStateCurrent);
			} else {
				subMap = JOB_STEP_TRANSITION_TO_CUR_TRIP_SEGMENTS_SPAN_MAP.get(inJobStepStateCurrent);
			}
			if (subMap != null) {
				result = subMap.get(inJobStepStateAdjacent);
			}
		}
		// Also reached when the current state has transition entries but none for this neighbour,
		// e.g. MAINTROLLEYPUT next to any state other than ATPLATFORM.
		if (result == null) {
			if (DEFAULT_INSTRUCTION_TYPES.contains(inCheInstructionType)) {
				result = (DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.get(inJobStepStateCurrent));
			} else if (SPECIAL_QC_INSTRUCTION_TYPES.contains(inCheInstructionType)) {
				result = (SPECIAL_QC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.get(inJobStepStateCurrent));
			} else if (SPECIAL_ASC_INSTRUCTION_TYPES.contains(inCheInstructionType)) {
				result = (SPECIAL_ASC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.get(inJobStepStateCurrent));
			}
		}

		if (result != null) {
			return result;
		}

		return Collections.emptyList();
	}

	/**
	 * Reads, from the owning trip history, the field that TRIP_SEGMENT_START_POSITION_MAP assigns
	 * to the segment's type. Unmapped types and segments without a trip give null. Example: an
	 * EXIT_THROUGH segment starts at the through position, or at the from position when the trip
	 * has no through position.
	 */
	@Nullable
	@Override
	public LocPosition getStartPosition(@NotNull CheTripHistorySegment inCheTripHistorySegment) {
		MetafieldId posField = TRIP_SEGMENT_START_POSITION_MAP.get(inCheTripHistorySegment.getCthsType());
		if (posField != null && inCheTripHistorySegment.getCthsTripHistory() != null) {
			LocPosition pos = (LocPosition)inCheTripHistorySegment.getCthsTripHistory().getFieldValue(posField);
			if (pos != null) {
				return pos;
			}
			/*
			 * Special case for missing through position; default to the From position.
			 */
			if (ControlField.CTH_THROUGH_POSITION.equals(posField)) {
				return (LocPosition)inCheTripHistorySegment.getCthsTripHistory().getFieldValue(ControlField.CTH_FROM_POSITION);
			}
		}
		return null;
	}

	/**
	 * Works like getStartPosition but uses TRIP_SEGMENT_END_POSITION_MAP and falls back to the to
	 * position when the through position is unset. Example: an ENTRY_THROUGH segment ends at the
	 * through position, or at the to position. recordCheTripHistorySegment uses this end position
	 * to decide whether transfer time history is linked.
	 */
	@Nullable
	@Override
	public LocPosition getEndPosition(@NotNull CheTripHistorySegment inCheTripHistorySegment) {
		MetafieldId posField = TRIP_SEGMENT_END_POSITION_MAP.get(inCheTripHistorySegment.getCthsType());
		if (posField != null && inCheTripHistorySegment.getCthsTripHistory() != null) {
			LocPosition pos = (LocPosition)inCheTripHistorySegment.getCthsTripHistory().getFieldValue(posField);
			if (pos != null) {
				return pos;
			}
			/*
			 * Special case for missing through position; default to the To position.
			 */
			if (ControlField.CTH_THROUGH_POSITION.equals(posField)) {
				return (LocPosition)inCheTripHistorySegment.getCthsTripHistory().getFieldValue(ControlField.CTH_TO_POSITION);
			}
		}
		return null;
	}

	/**
	 * Computes projected times per trip segment from the job step projections of the work assignment.
	 */
	private IndexSet<CheTripSegmentProjectionBean> getProjectedTimes(@NotNull WorkAssignment inWorkAssignment) {
		// Keyed by segment type through CheTripSegmentProjectionBean.getGkey, so addOrUpdate keeps
		// at most one bean per segment type. Stays empty when the work assignment has no job type.
		IndexSet<CheTripSegmentProjectionBean> result = new IndexSet<CheTripSegmentProjectionBean>();
		CheInstructionTypeEnum instructionTypeEnum = inWorkAssignment.getWorkassignmentJobType();
		if (instructionTypeEnum != null) {
			List<JobStepProjection> projections = _jobStepManager.findProjectionsForPrimaryJobStepModel(inWorkAssignment);
			Set<CheJobStepStateEnum> jobSteps = new LinkedHashSet<CheJobStepStateEnum>();
			int index = -1;
			for (JobStepProjection jsp : projections) {
				// Each distinct job step state is handled once, at its first projection; index
				// is the projection's position in the list and is used to pick the neighbouring
				// projections.
				index += 1;
				// Only a state's first projection is used; a later repeat of the same state is
				// skipped, so its times never reach the result.
				if (jobSteps.add(jsp.getJspJobStepState())) {

					// The neighbour passed on is the next projection's state when there is one,
					// otherwise the previous one. For a single projection both are null and only
					// the instruction-type span map applies.
					CheJobStepStateEnum nextStep = index < (projections.size() - 1) ?
												   projections.get(index + 1).getJspJobStepState() : null;
					CheJobStepStateEnum previousStep = index > 0 ? projections.get(index - 1).getJspJobStepState() : null;

					List<CheTripSegmentTypeEnum> stepSegments = new ArrayList<CheTripSegmentTypeEnum>();
					if (nextStep != null) {
						stepSegments = getRelevantTripSementTypes(instructionTypeEnum, jsp.getJspJobStepState(),
								true, nextStep);
					} else {
						stepSegments = getRelevantTripSementTypes(instructionTypeEnum, jsp.getJspJobStepState(),
								false, previousStep);
					}

					// The first spanned segment takes the projection's start time and the last
					// takes its end time. Example for QC_INBOUND with projections MAINTROLLEYPUT
					// then ATPLATFORM: the first gives EXIT_FROM at its start and ENTRY_THROUGH at
					// its end. The second has previous state MAINTROLLEYPUT and no to-current
					// entry for ATPLATFORM, so it spans ENTRY_THROUGH, EXIT_THROUGH. ENTRY_THROUGH
					// is then overwritten with the platform step's start time, and EXIT_THROUGH
					// gets its end time.
					CheTripSegmentTypeEnum first = !stepSegments.isEmpty() ? stepSegments.get(0) : null;
					CheTripSegmentTypeEnum last = !stepSegments.isEmpty() ? stepSegments.get(stepSegments.size() - 1) : null;

					if (last != null) {
						// When both ends are the same segment type, only the end time is recorded.
						if (!last.equals(first)) {
							addOrUpdate(result, new CheTripSegmentProjectionBean(first, jsp.getStartTime()));
						}
						addOrUpdate(result, new CheTripSegmentProjectionBean(last, jsp.getEndTime()));
					}
				}
			}
		}
		return result;
	}


	/**
	 * Merges by segment type. An existing bean takes the new projected time, so when two job steps
	 * touch the same segment the step processed later wins; otherwise the bean is added.
	 */
	private void addOrUpdate(@NotNull IndexSet<CheTripSegmentProjectionBean> inList,
							 @NotNull CheTripSegmentProjectionBean inValue) {

		CheTripSegmentProjectionBean old = inList.getByKey(inValue.getGkey());
		if (old != null) {
			old.setProjectedTime(inValue.getProjectedTime());
		} else {
			inList.add(inValue);
		}
	}

	/**
	 * Returns null, not an empty collection, so callers of this manager must handle null.
	 */
	@Override
	public Collection<String> getRelevantPrincipalFactorKeys(@NotNull CheInstructionTypeEnum inInstructionTypeEnum,
															 @NotNull CheTripSegmentTypeEnum inTripSegmentTypeEnum) {
		/*
		 * Default does nothing.
		 */
		return null;
	}

	/**
	 * Returns null here, so serializeNumbersMap stores null as the segment's principal factor
	 * values in recordCheTripHistorySegment.
	 */
	@Override
	public Map<String, Number> findOrComputePrincipalFactorValues(@NotNull CheTripHistorySegment inCheTripHistorySegment) {
		/*
		 * Default does nothing.
		 */
		return null;
	}

	/**
	 * Returns null, not an empty collection, so callers must handle null.
	 */
	@Override
	public Collection<String> getRelevantRouteOperationKeys(@NotNull CheInstructionTypeEnum inInstructionTypeEnum,
															@NotNull CheTripSegmentTypeEnum inTripSegmentTypeEnum) {
		/*
		 * Default does nothing.
		 */
		return null;
	}

	/**
	 * Returns null here, so the segment's route log is stored as null.
	 */
	@Override
	public Map<String, Number> findOrComputeRouteOperationValues(@NotNull CheTripHistorySegment inCheTripHistorySegment) {
		/*
		 * Default does nothing.
		 */
		return null;
	}

	/**
	 * Returns null, not an empty collection, so callers must handle null.
	 */
	@Override
	public Collection<String> getRelevantCategoryKeys(@NotNull CheInstructionTypeEnum inInstructionTypeEnum,
													  @NotNull CheTripSegmentTypeEnum inTripSegmentTypeEnum) {
		/*
		 * Default does nothing.
		 */
		return null;
	}

	/**
	 * Returns null here, so the segment's category is stored as null.
	 */
	@Override
	public Map<String, String> findOrComputeCategoryLabels(@NotNull CheTripHistorySegment inCheTripHistorySegment) {
		/*
		 * Default does nothing.
		 */
		return null;
	}

	/**
	 * Computes the from, through and to defaults in that order. A BizViolation from any of them
	 * aborts the whole map, such as the one getDefaultFromPosition raises for a pending-dispatch
	 * CHE that is not an automated ITV. Positions that cannot be determined are stored as null
	 * values.
	 */
	private Map<MetafieldId, LocPosition> getDefaultPositionsForCheTrip(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		Map<MetafieldId, LocPosition> result = new HashMap<MetafieldId, LocPosition>();
		result.put(ControlField.CTH_FROM_POSITION, getDefaultFromPosition(inWorkAssignment));
		result.put(ControlField.CTH_THROUGH_POSITION, getDefaultThroughPosition(inWorkAssignment));
		result.put(ControlField.CTH_TO_POSITION, getDefaultToPosition(inWorkAssignment));
		return result;
	}

	/**
	 * Every instruction type except AGV_REPOSITION counts as productive, including a null type,
	 * since the list holds no null.
	 */
	private boolean isProductive(CheInstructionTypeEnum inInstructionTypeEnum) {
		return ! NON_PRODUCTIVE_INSTRUCTION_TYPES.contains(inInstructionTypeEnum);
	}

	/**
	 * Serialises with Map.toString, giving text such as {a=1, b=2}; a null map gives null rather
	 * than a string. serializeStringsMap below does the same for string-valued maps.
	 */
	private String serializeNumbersMap(Map<String, Number> inMap) {
		if (inMap != null) {
			return inMap.toString();
		}
		return null;
	}

	private String serializeStringsMap(Map<String, String> inMap) {
		if (inMap != null) {
			return inMap.toString();
		}
		return null;
	}

	/**
	 * Builds and persists a trip history: default positions, the trip record with from and to, the
	 * through position, and one segment per projected segment type carrying its projected time.
	 * Segments are saved before the trip itself. When computing the defaults throws BizViolation,
	 * the error is logged at debug level and null is returned. Other exceptions are not caught
	 * here and reach the caller.
	 */
	@Nullable
	@Override
	public CheTripHistory openCheTripHistory(@NotNull WorkAssignment inWorkAssignment) {
		try {
			Map<MetafieldId, LocPosition> positions = getDefaultPositionsForCheTrip(inWorkAssignment);
			LocPosition from = positions.get(ControlField.CTH_FROM_POSITION);
			LocPosition to = positions.get(ControlField.CTH_TO_POSITION);
			LocPosition through = positions.get(ControlField.CTH_THROUGH_POSITION);
			CheTripHistory result = CheTripHistory.create(inWorkAssignment, from, to);
			result.setCthThroughPosition(through);

			inWorkAssignment.getWorkassignmentChe();

			IndexSet<CheTripSegmentProjectionBean> projections = getProjectedTimes(inWorkAssignment);
			// Each bean becomes its own CheTripHistorySegment. Segment types with no projection
			// get no segment here; recordCheTripHistorySegment creates them when their event
			// arrives.
			for (CheTripSegmentProjectionBean entry : projections) {

				CheTripHistorySegment seg = CheTripHistorySegment.create(result, entry.getSegmentType());
				seg.setCthsProjectedTime(entry.getProjectedTime());
				_persister.saveOrUpdateEntity(seg);
			}

			_persister.saveOrUpdateEntity(result);
			LOGGER.info("Opened new history for CHE trip from " + (from != null ? from.getPosSlot() : null) + " to "
					+ (to != null ? to.getPosSlot() : null) + " as part of " + inWorkAssignment.describeWa());
			return result;
		} catch (BizViolation inBizViolation) {
			LOGGER.debug("Caught an exception while trying to open CHE trip history for " + inWorkAssignment.describeWa() + ": " + inBizViolation);
		}
		return null;
	}

	/**
	 * Returns the event type itself when the plain map sends it to FINISH, e.g. CMPL or ABER.
	 * Types found only in the nested map, or mapped to other segments, give null.
	 */
	@Nullable
	@Override
	public String generateCompletionCode(@NotNull String inEcEventType) {
		if (FINISH.equals(getRelevantTripSegmentType(inEcEventType, null, null))) {
			return inEcEventType;
		}
		return null;
	}

	/**
	 * Records one segment for one event. Null is returned for an irrelevant type, a null or zero
	 * work assignment gkey, an assignment that cannot be hydrated, a type that maps to no segment,
	 * or a trip that cannot be opened. An existing segment for the trip and type is reused, so a
	 * second event of the same segment type overwrites the first one's actual time and event gkey.
	 * Any exception inside is logged and also yields null.
	 */
	@Nullable
	@Override
	public CheTripHistorySegment recordCheTripHistorySegment(@NotNull EcEvent inEcEvent) {
		String eventType = inEcEvent.getEceventTypeDescription();
		if (isRelevant(eventType)) {
			Long waGkey = inEcEvent.getEceventWorkAssignmentGkey();
			if (waGkey != null && !waGkey.equals(0L)) {
				try {
					WorkAssignment wa = WorkAssignment.hydrate(waGkey);
					if (wa == null) {
						return null;
					}
					// The first lookup ignores instruction type and subtype, so plain-map event
					// types resolve here and only types found solely in the nested map go on to
					// the finer lookup.
					CheTripSegmentTypeEnum segmentType = getRelevantTripSegmentType(eventType, null, null);
					if (segmentType == null) {
						/*
						 * Now we (may well) need to take finer granularity, consulting instruction type.
						 */
						CheInstructionTypeEnum instructionType = wa.getWorkassignmentJobType();
						Long subType = inEcEvent.getEceventSubType();
						/*
						 * For cloned events (sub-type 44), use the sub-type of an original event of the same type
						 * at the same slot, where one can be found.
						 */
						if (SPECIAL_EVENT_SUB_TYPE_FOR_CLONED_EVENTS.equals(subType)) {
							// Scans events of the same work assignment and type for the first one
							// at the same slot, where two null slots also match, that has a
							// different subtype, and borrows that subtype. If none matches, 44
							// stays, and since no submap has key 44 the nested lookup returns null
							// and the event is ignored.
							List<EcEvent> events = EcEvent.findByWaAndEventType(waGkey, eventType);
							for (EcEvent event : events) {
								if (!SPECIAL_EVENT_SUB_TYPE_FOR_CLONED_EVENTS.equals(event.getEceventSubType())
										&& Objects.equals(inEcEvent.getEceventLocSlot(), event.getEceventLocSlot())) {
									subType = event.getEceventSubType();
									break;
								}
							}
						}

						segmentType = getRelevantTripSegmentType(eventType, instructionType, subType);
					}
					if (segmentType == null) {
						return null;
					}
					// One trip history per work assignment gkey; it is opened here when the event
					// arrives before any trip exists.
					CheTripHistory trip = CheTripHistory.findBy(waGkey);
					if (trip == null) {
						/*
						 * No trip history exists yet for this work assignment, so open one now.
						 */
						trip = openCheTripHistory(wa);
						// Flushes the inserts made by openCheTripHistory before the following
						// finder query searches by the new trip's gkey.
						_hibernateApi.flush();
					}
					if (trip == null) {
						return null;
					}
					// Looks up by trip gkey and segment type; a hit is updated in place rather
					// than duplicated.
					CheTripHistorySegment result = CheTripHistorySegment.findBy(trip.getCthGkey(), segmentType);
					if (result == null) {
						/*
						 * Get the projection, if known; don't wory about the others right now.
						 */
						result = CheTripHistorySegment.create(trip, segmentType);
						// A new segment takes the projected time of the matching bean, recomputed
						// from the current job step projections. An existing segment keeps the
						// projected time it already has.
						IndexSet<CheTripSegmentProjectionBean> projections = getProjectedTimes(wa);
						for (CheTripSegmentProjectionBean entry : projections) {

							if (segmentType.equals(entry.getSegmentType())) {
								result.setCthsProjectedTime(entry.getProjectedTime());
							}
						}
					}
					// Actual time and event gkey are overwritten on every call, so the latest
					// event for a segment type wins.
					result.setCthsActualTime(inEcEvent.getEceventTimestamp());
					result.setCthsEcEventGkey(inEcEvent.getEceventGkey());
					result.setCthsCategory(serializeStringsMap(findOrComputeCategoryLabels(result)));
					result.setCthsPrincipalFactorValues(serializeNumbersMap(findOrComputePrincipalFactorValues(result)));
					result.setCthsRouteLog(serializeNumbersMap(findOrComputeRouteOperationValues(result)));

					_persister.saveOrUpdateEntity(result);

					LOGGER.info("Recorded new history for CHE trip segment[" + result.getCthsType().getName() + "] based on event["
							+ eventType + "] as part of execution of " + wa.describeWa());

					// The nested map never yields FINISH, so a FINISH segment always comes from
					// the plain map and generateCompletionCode returns the event type itself, e.g.
					// ABCN.
					if (FINISH.equals(segmentType) && inEcEvent.getEceventTypeDescription() != null) {
						trip.setCthCompletionCode(generateCompletionCode(inEcEvent.getEceventTypeDescription()));
					}
					// Runs after the segment is saved and before the trip is saved, so positions
					// changed by refineTripPosition are persisted with the trip.
					refineTripPosition(result, inEcEvent);
					_persister.saveOrUpdateEntity(trip);

					// Links the newest transfer time record for the end position's bin, history
					// type and CHE to this segment. getEndPosition reads the trip after
					// refinement. Example: an ENTRY_TO segment whose trip ends in a transfer zone
					// off the QC platform links the latest ARRIVAL record.
					TransferTimeHistoryTypeEnum transferTimeHistoryType = getTransferTimeHistoryType(segmentType, wa.getWorkassignmentJobType());
					if (transferTimeHistoryType != null) {
						LocPosition position = getEndPosition(result);
						// Platform positions, positions outside transfer zones and positions
						// without a bin never get a link, and a missing record only produces a
						// warning.
						if (position != null && position.getPosBin() != null && position.isTransferZone() && !position.isQcPlatformPosition()) {
							TransferTimeHistory history = TransferTimeHistory.findLatestRecord(position.getPosBin(), transferTimeHistoryType, wa.getWorkassignmentChe());
							if (history == null) {
								LOGGER.warn("No " + transferTimeHistoryType.getName() + " found for " + wa.describeWa());
							} else {
								history.setTthistoryCheTripHistorySegment(result.getCthsGkey());
								_persister.saveOrUpdateEntity(history);
							}
						}
					}
					return result;
				} catch (Exception e) {
					LOGGER.error("Caught an exception while trying to open CHE trip history: " + e.getLocalizedMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Default tries to determine position from EcEvent data, in a few clever ways, for some objects.
	 * 
	 */
	private void refineTripPosition(@NotNull CheTripHistorySegment inSegment, @NotNull EcEvent inEcEvent) {
		// Refines only the trip field where this segment ends, per TRIP_SEGMENT_END_POSITION_MAP.
		// It does so when that field is empty, for START of QC_OUTBOUND or QC_MOVE, for a QC
		// transfer zone position on a stack block, or for an AGV trip's from or to position
		// outside a transfer zone. Sources are tried in order until updateTripPos accepts one: the
		// event's own location, the default for that field, and for a QC the to position of its
		// first work instruction's ITV work assignment.
		CheTripHistory trip = inSegment.getCthsTripHistory();
		CheTripSegmentTypeEnum segmentType = inSegment.getCthsType();
		MetafieldId posField = TRIP_SEGMENT_END_POSITION_MAP.get(segmentType);
		if (posField != null) {

			LocPosition pos = (LocPosition)trip.getFieldValue(posField);
			// A null position makes shouldRefine true, and each later check short-circuits on it,
			// so pos is only dereferenced when it is set.
			boolean shouldRefine = pos == null;
			/*
			 * Refine position for special QC instruction types (outbound and move) at the Start segment.
			 */
			shouldRefine = shouldRefine || (START.equals(segmentType) && SPECIAL_QC_INSTRUCTION_TYPES.contains(trip.getCthInstructionType()));

			/*
			 * Refine the position if it is a QC transfer zone position whose bin is a stack block, which could be
			 * shared between QC and AGV moves.
			 */
			shouldRefine = shouldRefine || (pos.isQcTransferZonePosition() && AbstractBin.isBinInstanceOf(pos.getPosBin(), StackBlock.class));
			/*
			 * Refine non-transfer-zone positions other than the through position for AGV instructions.
			 */
			shouldRefine = shouldRefine || (!pos.isTransferZone() && !ControlField.CTH_THROUGH_POSITION.equals(posField) && trip.getCthInstructionType().isAgvInstructionType());
			if (shouldRefine) {
				/*
				 * If I can, extract position from the original EcEvent first (most job specific, maybe more so for QCs)
				 */
				LocPosition eventPos = extractPositionFromEvent(inEcEvent);
				if (updateTripPos(trip, eventPos, posField)) {
					return;
				}
				/*
				 * If that doesn't work, try to derive one from scratch, using the default algorithms.
				 */
				try {
					WorkAssignment wa = WorkAssignment.hydrate(trip.getCthWorkAssignmentGkey());
					if (wa == null) {
						return;
					}
					// Recomputes all three defaults but uses only the one for the field being
					// refined.
					LocPosition defaultPos = getDefaultPositionsForCheTrip(wa).get(posField);
					if (updateTripPos(trip, defaultPos, posField)) {
						return;
					}
					/*
					 * Finally, for a QC, take the to position of the ITV work assignment of its first work instruction.
					 */
					if (CheKindEnum.QC.equals(wa.getWorkassignmentChe().getCheKindEnum())) {
						WorkInstruction wi = getFirstWorkInstruction(wa);
						if (wi != null) {
							WorkAssignment otherWa = wi.getWiItvWorkAssignment();
							MetafieldId otherField = ControlField.CTH_TO_POSITION;

							if (otherWa != null) {
								// If the ITV assignment's trip history exists and its to position
								// is accepted, refinement stops. Otherwise the ITV assignment's
								// default to position is tried, and a rejection there is ignored.
								CheTripHistory otherTrip = CheTripHistory.findBy(otherWa.getPrimaryKey());

								if (otherTrip == null || !updateTripPos(trip, (LocPosition)otherTrip.getFieldValue(otherField), posField)) {
									/*
									 * If the other trip history has no usable to position, compute its default.
									 */
									updateTripPos(trip, getDefaultPositionsForCheTrip(otherWa).get(otherField), posField);
								}
							}
						}
					}
				} catch (BizViolation inBizViolation) {
					// No update has succeeded before this point, since every success returns at
					// once, so the field keeps its earlier value.
					LOGGER.error("Caught an error while refining position on CHE trip history ", inBizViolation);
				}
			}
		}
	}


	/**
	 * Writes the position into the trip field and returns true, or returns false and leaves the
	 * field alone. A null position or field is rejected, and a position without a bin never
	 * overwrites a set field. When the current value lies in a transfer zone but not on the QC
	 * platform, only a position whose bin is a YardStack replaces it. Example: current position on
	 * a QC transfer zone block; a candidate with a YardStack bin is written, a candidate with a
	 * StackBlock bin is refused.
	 */
	private boolean updateTripPos(@NotNull CheTripHistory inTrip, @Nullable LocPosition inPos, @Nullable MetafieldId inMetafieldId) {
		if (inPos != null && inMetafieldId != null) {
			LocPosition curPos = (LocPosition) inTrip.getField(inMetafieldId);
			if (inPos.getPosBin() == null && curPos != null) {
				//Don't replace slot value bins with null.
				return false;
			}
			if (curPos != null && curPos.isTransferZone() && !curPos.isQcPlatformPosition()) {
				//Don't additionally refine if current position is already from transfer zone, and not the platform.
				//Because, for QC moves, it is coming from transfer zone stackBlock, which is also QC TZ.
				if (!AbstractBin.isBinInstanceOf(inPos.getPosBin(), YardStack.class)) {
					// Don't update if inPos has a slot position available instead of bin.
					return false;
				}
			}
			inTrip.setFieldValue(inMetafieldId, inPos);
			return true;
		}
		return false;
	}


	/**
	 * Use the LocTypeEnum and the LocId and the LocSlot on an EcEvent to try to compute or deduce a LocPosition,
	 * if possible. This may have to call on the useful utility method LocPosition.resolvePosition().
	 */
	@Nullable
	private LocPosition extractPositionFromEvent(@NotNull EcEvent inEvent) {
		// Resolves only when yard, location type, location id and slot are all present, using the
		// yard's facility and the BASIC20 basic length; otherwise it returns null.
		LocTypeEnum type = inEvent.getEceventLocType();
		String locId = inEvent.getEceventLocId();
		String slot = inEvent.getEceventLocSlot();
		Yard yard = inEvent.getEceventYard();
		if (yard != null && type != null && StringUtils.isNotEmpty(locId) && StringUtils.isNotEmpty(slot)) {
			return LocPosition.resolvePosition(yard.getYrdFacility(), type, locId, slot, null, EquipBasicLengthEnum.BASIC20);
		}
		return null;
	}

	/**
	 * Default determines from position for CHEs, and for managed QCs, QC positions.  Does not record anything.
	 */
	@Nullable
	LocPosition getDefaultFromPosition(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		// For QCs, QC_INBOUND, ASC_OUTBOUND and the AGV types take the QC's transfer zone
		// position, QC_OUTBOUND and QC_MOVE take the first work instruction's from position, and
		// other or null types give null. For other CHEs, a pending-dispatch assignment on a CHE
		// that is not an automated ITV throws BizViolation, which stops openCheTripHistory. An
		// automated ITV with an active assignment starts at that assignment's default to position.
		// Everything else starts at the CHE's last known position.
		Che che = inWorkAssignment.getWorkassignmentChe();
		if (CheKindEnum.QC.equals(che.getCheKindEnum())) {
			CheInstructionTypeEnum instructionTypeEnum = inWorkAssignment.getWorkassignmentJobType();
			if (instructionTypeEnum != null) {

				if (DEFAULT_INSTRUCTION_TYPES.contains(instructionTypeEnum)) {
					return getDefaultQcPosition(che.getCheShortName());
				} else if (SPECIAL_QC_INSTRUCTION_TYPES.contains(instructionTypeEnum)) {
					WorkInstruction wi = getFirstWorkInstruction(inWorkAssignment);
					if (wi != null) {
						return wi.getWiFromPosition();
					}
				}
			}
			return null;
		}
		/*
		 * For a work assignment pending dispatch, tracking is only available for automated ITVs. If the CHE already
		 * has another active work assignment, use that assignment's to position as the current position of the CHE.
		 */
		if (WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
			if (! che.isAutomatedItv()) {
				throw BizViolation.create(ControlPropertyKeys.CHE_TRIP_HISTORY_TRACKING_UNAVAILABLE, null, inWorkAssignment.describeWa());
			}
			WorkAssignment activeWa = _controlFinder.findActiveWorkAssignmentForChe(che);
			// Example: an automated ITV still busy with a delivery is taken to start this trip
			// where that delivery's default to position lies.
			if (activeWa != null) {
				return getDefaultToPosition(activeWa);
			}
		}
		return che.getCheLastKnownLocPos();
	}

	/**
	 * Default determines through position for CHEs, and for managed QCs, QC positions.  Does not record anything.
	 */
	@Nullable
	LocPosition getDefaultThroughPosition(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		// QCs get a through position only for an ACCEPTED assignment on a QC with a platform block
		// whose first work instruction's UFV last known position is a QC platform position; that
		// UFV position is returned. Automated ITVs get one only when ACCEPTED while in
		// ATPARALLELBUFFER, using their last known position. Automated CHEs and RMGs use the first
		// work instruction's from position. Since the automated ITV test comes first, an automated
		// ITV never reaches the work instruction branch. All other cases give null, which
		// getStartPosition and getEndPosition cover by falling back to from or to.
		WorkInstruction wi;
		Che che = inWorkAssignment.getWorkassignmentChe();
		StackBlock platform;
		if (CheKindEnum.QC.equals(che.getCheKindEnum())) {
			if (WaStatusEnum.ACCEPTED.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
				platform = ControlUtils.getQcPlatformBlock(che.getCheShortName());
				if (platform != null) {
					wi = getFirstWorkInstruction(inWorkAssignment);
					if (wi != null) {
						// Use the UFV's last known position if it is a platform position rather that deriving a default
						LocPosition ufvPos = wi.getWiUfv().getUfvLastKnownPosition();
						if (ufvPos != null && ufvPos.isQcPlatformPosition()) {
							return ufvPos;
						}
					}
				}
			}
			return null;
		}
		if (che.isAutomatedItv()) {
			if (WaStatusEnum.ACCEPTED.equals(inWorkAssignment.getWorkassignmentStatusEnum())
					&& CheJobStepStateEnum.ATPARALLELBUFFER.equals(che.getCheJobStepStateEnum())) {
				return che.getCheLastKnownLocPos();
			}
			return null;
		}
		if (che.isAutomatedChe() || CheKindEnum.RMG.equals(che.getCheKindEnum())) {
			wi = getFirstWorkInstruction(inWorkAssignment);
			if (wi != null) {
				return wi.getWiFromPosition();
			}
		}
		return null;
	}

	/**
	 * Default determines to position for CHEs, and for managed QCs, QC positions. Also, for every non-productive
	 * move type, use the associated drive instruction to determine where the CHE is going.
	 */
	@Nullable
	LocPosition getDefaultToPosition(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		// The non-productive branch comes before any CHE kind check, so AGV_REPOSITION always ends
		// at its drive instruction's position. For QCs, QC_INBOUND, ASC_OUTBOUND and the AGV types
		// end at the first work instruction's to position, while QC_OUTBOUND and QC_MOVE end at
		// the QC's transfer zone position. Automated ITVs are handled below. Automated CHEs and
		// RMGs end at the first work instruction's to position, and all other cases give null.
		Che che = inWorkAssignment.getWorkassignmentChe();

		CheInstructionTypeEnum instructionTypeEnum = inWorkAssignment.getWorkassignmentJobType();

		/*
		* For all move types which are non-productive (ie. only move or drive) choose the to position from the
		* associated drive instruction.
		 */
		if (!isProductive(instructionTypeEnum)) {
			DriveInstruction di = _controlFinder.findDriveInstructionForWorkAssignment(inWorkAssignment);
			if (di != null) {
				return di.getDiPosition();
			}
			return null;
		}

		if (CheKindEnum.QC.equals(che.getCheKindEnum())) {
			if (instructionTypeEnum != null) {
				if (DEFAULT_INSTRUCTION_TYPES.contains(instructionTypeEnum)) {
					WorkInstruction wi = getFirstWorkInstruction(inWorkAssignment);
					if (wi != null) {
						return wi.getWiToPosition();
					}
				} else if (SPECIAL_QC_INSTRUCTION_TYPES.contains(instructionTypeEnum)) {
					return getDefaultQcPosition(che.getCheShortName());
				}
			}
			return null;
		} 

		if (che.isAutomatedItv()) {
			
			WorkInstruction wi = getFirstWorkInstruction(inWorkAssignment);
			if (wi != null) {
				// Delivering ITVs head for the work instruction's to position; every other move
				// purpose heads for its from position.
				LocPosition candidatePos = (WaMovePurposeEnum.ITV_DELIVER.equals(inWorkAssignment.getWorkassignmentMovePurposeEnum()))
						? wi.getWiToPosition() : wi.getWiFromPosition();
				
				// A vessel candidate is replaced. Once the assignment is past pending dispatch and
				// the ITV is in ATSHIPTOCOLLECTCNTR or ATSHIPTODROPCNTR, its last known position
				// is used. Otherwise the replacement is the transfer zone position of the QC that
				// the work queue's point of work names. Only when no point of work or no QC is
				// found is the vessel position itself returned.
				if (candidatePos != null && candidatePos.isVesselPosition()) {
					if (!WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())
							&& (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(che.getCheJobStepStateEnum())
							|| CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(che.getCheJobStepStateEnum()))) {
						return che.getCheLastKnownLocPos();
					}
					PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
					if (pow != null) {
						Che qc = Che.findChe(pow.getPointofworkCheId(), ContextHelper.getThreadYard());
						if (qc != null) {
							return getDefaultQcPosition(qc.getCheShortName());
						}
					}
				}
				return candidatePos;
			}
			return null;
			
		}
		
		
		if (che.isAutomatedChe() || CheKindEnum.RMG.equals(che.getCheKindEnum())) {
			WorkInstruction wi = getFirstWorkInstruction(inWorkAssignment);
			if (wi != null) {
				return wi.getWiToPosition();
			}
		}
		return null;
	}

	/**
	 * Central method used repeatedly to get position information from QC names.
	 */
	@Nullable
	private LocPosition getDefaultQcPosition(@NotNull String inQcName) throws BizViolation {
		// Counts the CHEs with zones in the QC's transfer zone block. Exactly one gives a yard
		// position on the whole block in the thread's yard, or null without a yard. More than one
		// gives ControlUtils.getQcTpLocPosition for the QC, and none, or no block, gives null.
		StackBlock qcTzBlock = ControlUtils.getQcTransferZoneBlock(inQcName);
		if (qcTzBlock != null) {
			List<Che> ches = _controlFinder.findChesWithZonesInBlock(qcTzBlock);
			if (ches.size() == 1) {
				Yard yard = ContextHelper.getThreadYard();
				return yard != null ? LocPosition.createYardPosition(yard, qcTzBlock, "",
						EquipBasicLengthEnum.BASIC20, null) : null;
			} else if (ches.size() > 1) {
				return ControlUtils.getQcTpLocPosition(inQcName);
			}
		}
		return null;
	}

	/**
	 * Identify the relevant TransferTimeHistoryTypeEnum based on given CheInstructionTypeEnum and CheTripSegmentTypeEnum. if none
	 * is applicable return null.
	 */
	@Nullable
	private TransferTimeHistoryTypeEnum getTransferTimeHistoryType(@NotNull CheTripSegmentTypeEnum inSegmentTypeEnum,
																	@NotNull CheInstructionTypeEnum inInstructionTypeEnum){
		// The static map sends ENTRY_TO to ARRIVAL and EXIT_FROM and FINISH to DEPARTURE for every
		// instruction type. ASC_INBOUND adds ENTRY_THROUGH as ARRIVAL and EXIT_THROUGH as
		// DEPARTURE. Example: EXIT_THROUGH gives DEPARTURE for ASC_INBOUND but null for
		// QC_INBOUND.
		TransferTimeHistoryTypeEnum result = TRANSFER_HISTORY_TRIP_SEGMENT_TYPES_MAP.get(inSegmentTypeEnum);
		if(result == null && CheInstructionTypeEnum.ASC_INBOUND.equals(inInstructionTypeEnum)){
			result = CheTripSegmentTypeEnum.ENTRY_THROUGH.equals(inSegmentTypeEnum) ? TransferTimeHistoryTypeEnum.ARRIVAL :
					CheTripSegmentTypeEnum.EXIT_THROUGH.equals(inSegmentTypeEnum) ? TransferTimeHistoryTypeEnum.DEPARTURE : null;
		}
		return result;
	}
	
	/**
	 * Returns the first work instruction of the given work assignment, or null if it has none.
	 */
   @Nullable
	WorkInstruction getFirstWorkInstruction(@NotNull WorkAssignment inWorkAssignment) {
	   // Takes the first instruction in the order the finder returns. Every default-position
	   // method relies on this, so that order decides which instruction's positions are used.
	   List<WorkInstruction> wis = _controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);
		if (!wis.isEmpty()) {
			return wis.get(0);
		}
		return null;
	}

	/**
	 * CheTripSegmentProjectionBean is meant only to be used in a few places in this class to make their code simpler.
	 */
	class CheTripSegmentProjectionBean extends AbstractIndexableObject {

		/**
		 * Pairs a segment type with a projected time; afterwards only the time can change, through
		 * addOrUpdate.
		 */
		private CheTripSegmentProjectionBean(@NotNull CheTripSegmentTypeEnum inSegmentType, @NotNull Date inProjectedTime) {
			_segmentType = inSegmentType;
			_projectedTime = inProjectedTime;
		}

		/**
		 * The segment type is the index key, so getByKey in addOrUpdate finds beans by type.
		 */
		@Override
		@NotNull
		public Serializable getGkey() {
			return getSegmentType();
		}

		@Override
		@NotNull
		public String getNameKey() {
			return getSegmentType().getName();
		}

		@NotNull
		public CheTripSegmentTypeEnum getSegmentType() {
			return _segmentType;
		}

		private void setProjectedTime(@NotNull Date inProjectedTime) {
			_projectedTime = inProjectedTime;
		}

		@NotNull
		public Date getProjectedTime() {
			return _projectedTime;
		}

		/**
		 * Final, so the index key cannot change while the bean sits in an IndexSet.
		 */
		final CheTripSegmentTypeEnum _segmentType;
		Date _projectedTime;
	}


	/**
	 * Must be called before use, since the finder is dereferenced without null checks.
	 */
	public void setControlFinder(IControlFinder inControlFinder) {
		_controlFinder = inControlFinder;
	}

	/**
	 * Must be called before openCheTripHistory or recordCheTripHistorySegment, since
	 * getProjectedTimes dereferences the manager without a check.
	 */
	public void setJobStepManager(IJobStepManager inJobStepManager) {
		_jobStepManager = inJobStepManager;
	}

	private static final Logger LOGGER = Logger.getLogger(CheTripHistoryManagerPea.class);

	/**
	 * Types listed here take their to position from a drive instruction in getDefaultToPosition.
	 * AGV_REPOSITION also belongs to DEFAULT_INSTRUCTION_TYPES, which decides its segment spans.
	 */
	private static final List<CheInstructionTypeEnum> NON_PRODUCTIVE_INSTRUCTION_TYPES =
			Arrays.asList(CheInstructionTypeEnum.AGV_REPOSITION);

	/**
	 * Segment types whose recorded segment is linked to a transfer time history record, each with
	 * its record type; getTransferTimeHistoryType extends this for ASC_INBOUND.
	 */
	private static final Map<CheTripSegmentTypeEnum, TransferTimeHistoryTypeEnum> TRANSFER_HISTORY_TRIP_SEGMENT_TYPES_MAP;
	/**
	 * START, EXIT_FROM and ENTRY_THROUGH start at the from position, EXIT_THROUGH and ENTRY_TO at
	 * the through position, and FINISH at the to position.
	 */
	private static final Map<CheTripSegmentTypeEnum, MetafieldId> TRIP_SEGMENT_START_POSITION_MAP;
	/**
	 * START and EXIT_FROM end at from, ENTRY_THROUGH and EXIT_THROUGH at through, ENTRY_TO and
	 * FINISH at to; this is also the field refineTripPosition refines.
	 */
	private static final Map<CheTripSegmentTypeEnum, MetafieldId> TRIP_SEGMENT_END_POSITION_MAP;

	/**
	 * Instruction type groups that pick the span map in getRelevantTripSementTypes and the QC
	 * branches of the default-position methods. The default group holds QC_INBOUND, ASC_OUTBOUND
	 * and the AGV types; special QC holds QC_OUTBOUND and QC_MOVE; special ASC holds ASC_INBOUND
	 * and ASC_INTRASTACK.
	 */
	private static final Collection<CheInstructionTypeEnum> DEFAULT_INSTRUCTION_TYPES;
	private static final Collection<CheInstructionTypeEnum> SPECIAL_QC_INSTRUCTION_TYPES;
	private static final Collection<CheInstructionTypeEnum> SPECIAL_ASC_INSTRUCTION_TYPES;
	/**
	 * Maps each job step state to the ordered segments that step spans, one map per instruction
	 * type group; the first segment gets the step's start time and the last its end time.
	 */
	private static final Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>> DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP;
	private static final Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>> SPECIAL_QC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP;
	private static final Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>> SPECIAL_ASC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP;
	/**
	 * Keyed by current state, then next state; overrides the span maps when the next projection's
	 * state matches.
	 */
	private static final Map<CheJobStepStateEnum,
			Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>> JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP;
	/**
	 * Keyed by current state, then previous state; reached only for the last projection, which has
	 * no next state.
	 */
	private static final Map<CheJobStepStateEnum,
			Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>> JOB_STEP_TRANSITION_TO_CUR_TRIP_SEGMENTS_SPAN_MAP;

	/**
	 * Event type, then instruction type, then event subtype, to segment type; used for event types
	 * whose segment depends on the work being done.
	 */
	private static final Map<String, Map<CheInstructionTypeEnum, Map<Long, CheTripSegmentTypeEnum>>> EC_EVENT_TYPE_AND_SUBTYPE_TO_TRIP_SEGMENT_MAP;
	/**
	 * Event type to segment type, regardless of instruction type or subtype; consulted first.
	 */
	private static final Map<String, CheTripSegmentTypeEnum> EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP;

	/**
	 * Compared with Long.equals, so a null subtype never counts as cloned.
	 */
	private static final Long SPECIAL_EVENT_SUB_TYPE_FOR_CLONED_EVENTS = 44L;

	static {
		// Plain mutable lists and maps, filled only in this block and only read elsewhere in this
		// class.
		DEFAULT_INSTRUCTION_TYPES = new ArrayList<CheInstructionTypeEnum>();
		SPECIAL_QC_INSTRUCTION_TYPES = new ArrayList<CheInstructionTypeEnum>();
		SPECIAL_ASC_INSTRUCTION_TYPES = new ArrayList<CheInstructionTypeEnum>();
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP = new HashMap<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>();
		SPECIAL_QC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP = new HashMap<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>();
		SPECIAL_ASC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP = new HashMap<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>();

		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP =
				new HashMap<CheJobStepStateEnum, Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>>();
		JOB_STEP_TRANSITION_TO_CUR_TRIP_SEGMENTS_SPAN_MAP =
				new HashMap<CheJobStepStateEnum, Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>>();

		// DEFAULT_INSTRUCTION_TYPES is filled in three places in this block: QC_INBOUND here, then
		// ASC_OUTBOUND and the AGV types further down.
		DEFAULT_INSTRUCTION_TYPES.add(CheInstructionTypeEnum.QC_INBOUND);

		SPECIAL_QC_INSTRUCTION_TYPES.add(CheInstructionTypeEnum.QC_OUTBOUND);
		SPECIAL_QC_INSTRUCTION_TYPES.add(CheInstructionTypeEnum.QC_MOVE);

		// For the default group, PORTALTROLLEYPUT spans EXIT_FROM to ENTRY_THROUGH, while the
		// special QC types span EXIT_THROUGH to ENTRY_TO for the same state.
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.PORTALTROLLEYPUT,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_THROUGH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATPLATFORM,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_THROUGH, CheTripSegmentTypeEnum.EXIT_THROUGH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.MAINTROLLEYPUT,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));

		SPECIAL_QC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.PORTALTROLLEYPUT,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_THROUGH, CheTripSegmentTypeEnum.ENTRY_TO));
		SPECIAL_QC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATPLATFORM,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_THROUGH, CheTripSegmentTypeEnum.EXIT_THROUGH));
		SPECIAL_QC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.MAINTROLLEYPUT,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));

		// Transition entries for MAINTROLLEYPUT next to ATPLATFORM: before the platform it spans
		// EXIT_FROM to ENTRY_THROUGH, after it EXIT_THROUGH to ENTRY_TO. The transition lookup
		// runs before the instruction type is checked, so these apply to every instruction type.
		Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>> mainToPlatform = new HashMap<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>();
		mainToPlatform.put(CheJobStepStateEnum.ATPLATFORM,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_THROUGH));
		Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>> mainFromPlatform = new HashMap<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>();
		mainFromPlatform.put(CheJobStepStateEnum.ATPLATFORM,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_THROUGH, CheTripSegmentTypeEnum.ENTRY_TO));

		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.MAINTROLLEYPUT, mainToPlatform);
		JOB_STEP_TRANSITION_TO_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.MAINTROLLEYPUT, mainFromPlatform);

		DEFAULT_INSTRUCTION_TYPES.add(CheInstructionTypeEnum.ASC_OUTBOUND);

		SPECIAL_ASC_INSTRUCTION_TYPES.add(CheInstructionTypeEnum.ASC_INBOUND);
		SPECIAL_ASC_INSTRUCTION_TYPES.add(CheInstructionTypeEnum.ASC_INTRASTACK);

		// The special ASC map ends LADENTOROW at FINISH and has no LADENATROW entry, so that state
		// gives no segments for ASC_INBOUND or ASC_INTRASTACK.
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.EMPTYTOROW,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_THROUGH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.EMPTYATROW,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_THROUGH, CheTripSegmentTypeEnum.EXIT_THROUGH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.LADENTOROW,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_THROUGH, CheTripSegmentTypeEnum.ENTRY_TO));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.LADENATROW,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_TO, CheTripSegmentTypeEnum.FINISH));

		SPECIAL_ASC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.EMPTYTOROW,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_THROUGH));
		SPECIAL_ASC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.EMPTYATROW,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_THROUGH, CheTripSegmentTypeEnum.EXIT_THROUGH));
		SPECIAL_ASC_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.LADENTOROW,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_THROUGH, CheTripSegmentTypeEnum.FINISH));

		DEFAULT_INSTRUCTION_TYPES.addAll(Arrays.asList(
				CheInstructionTypeEnum.AGV_REPOSITION,
				CheInstructionTypeEnum.AGV_ROW_RECEIVE,
				CheInstructionTypeEnum.AGV_VSL_RECEIVE,
				CheInstructionTypeEnum.AGV_RAIL_RECEIVE,

				CheInstructionTypeEnum.AGV_ROW_DELIVER,
				CheInstructionTypeEnum.AGV_VSL_DELIVER,
				CheInstructionTypeEnum.AGV_RAIL_DELIVER));

		// REPOSITIONING spans the whole trip, from EXIT_FROM to FINISH.
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.REPOSITIONING,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.FINISH));

		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TORAILTOCOLLECTCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));

		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_TO, CheTripSegmentTypeEnum.FINISH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_TO, CheTripSegmentTypeEnum.FINISH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATRAILTOCOLLECTCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_TO, CheTripSegmentTypeEnum.FINISH));

		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOROWTODROPCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOSHIPTODROPCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TORAILTODROPCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_TO));

		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATROWTODROPCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_TO, CheTripSegmentTypeEnum.FINISH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATSHIPTODROPCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_TO, CheTripSegmentTypeEnum.FINISH));
		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATRAILTODROPCNTR,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_TO, CheTripSegmentTypeEnum.FINISH));

		DEFAULT_JOB_STEP_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.ATPARALLELBUFFER,
				Arrays.asList(CheTripSegmentTypeEnum.ENTRY_THROUGH, CheTripSegmentTypeEnum.ENTRY_TO));

		// Transitions from the travel states into the parallel buffer.
		Map<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>> fromCurToPB =
				new HashMap<CheJobStepStateEnum, List<CheTripSegmentTypeEnum>>();
		// One shared inner map serves all six travel states: when the next step is
		// ATPARALLELBUFFER, the travel step spans EXIT_FROM to ENTRY_THROUGH instead of EXIT_FROM
		// to ENTRY_TO.
		fromCurToPB.put(CheJobStepStateEnum.ATPARALLELBUFFER,
				Arrays.asList(CheTripSegmentTypeEnum.EXIT_FROM, CheTripSegmentTypeEnum.ENTRY_THROUGH));

		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, fromCurToPB);
		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, fromCurToPB);
		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TORAILTOCOLLECTCNTR, fromCurToPB);

		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOROWTODROPCNTR, fromCurToPB);
		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TORAILTODROPCNTR, fromCurToPB);
		JOB_STEP_TRANSITION_FROM_CUR_TRIP_SEGMENTS_SPAN_MAP.put(CheJobStepStateEnum.TOSHIPTODROPCNTR, fromCurToPB);

		TRIP_SEGMENT_START_POSITION_MAP = new HashMap<CheTripSegmentTypeEnum, MetafieldId>();
		TRIP_SEGMENT_END_POSITION_MAP = new HashMap<CheTripSegmentTypeEnum, MetafieldId>();
		TRIP_SEGMENT_START_POSITION_MAP.put(START, ControlField.CTH_FROM_POSITION);
		TRIP_SEGMENT_START_POSITION_MAP.put(EXIT_FROM, ControlField.CTH_FROM_POSITION);
		TRIP_SEGMENT_START_POSITION_MAP.put(ENTRY_THROUGH, ControlField.CTH_FROM_POSITION);
		TRIP_SEGMENT_START_POSITION_MAP.put(EXIT_THROUGH, ControlField.CTH_THROUGH_POSITION);
		TRIP_SEGMENT_START_POSITION_MAP.put(ENTRY_TO, ControlField.CTH_THROUGH_POSITION);
		TRIP_SEGMENT_START_POSITION_MAP.put(FINISH, ControlField.CTH_TO_POSITION);

		TRIP_SEGMENT_END_POSITION_MAP.put(START, ControlField.CTH_FROM_POSITION);
		TRIP_SEGMENT_END_POSITION_MAP.put(EXIT_FROM, ControlField.CTH_FROM_POSITION);
		TRIP_SEGMENT_END_POSITION_MAP.put(ENTRY_THROUGH, ControlField.CTH_THROUGH_POSITION);
		TRIP_SEGMENT_END_POSITION_MAP.put(EXIT_THROUGH, ControlField.CTH_THROUGH_POSITION);
		TRIP_SEGMENT_END_POSITION_MAP.put(ENTRY_TO, ControlField.CTH_TO_POSITION);
		TRIP_SEGMENT_END_POSITION_MAP.put(FINISH, ControlField.CTH_TO_POSITION);

		TRANSFER_HISTORY_TRIP_SEGMENT_TYPES_MAP = new HashMap<CheTripSegmentTypeEnum, TransferTimeHistoryTypeEnum>();
		TRANSFER_HISTORY_TRIP_SEGMENT_TYPES_MAP.put(ENTRY_TO, TransferTimeHistoryTypeEnum.ARRIVAL);
		TRANSFER_HISTORY_TRIP_SEGMENT_TYPES_MAP.put(EXIT_FROM, TransferTimeHistoryTypeEnum.DEPARTURE);
		TRANSFER_HISTORY_TRIP_SEGMENT_TYPES_MAP.put(FINISH, TransferTimeHistoryTypeEnum.DEPARTURE);

		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP = new HashMap<String, CheTripSegmentTypeEnum>();
		EC_EVENT_TYPE_AND_SUBTYPE_TO_TRIP_SEGMENT_MAP = new HashMap<String, Map<CheInstructionTypeEnum, Map<Long, CheTripSegmentTypeEnum>>>();
		// Several types share a segment, e.g. many end the trip with FINISH, and each FINISH type
		// doubles as its own completion code.
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("DSPT", START);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("CMPL", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABLF", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABST", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABER", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABCN", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABDR", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABRJ", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABUL", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABLA", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ABJB", FINISH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ETRW", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ERTP", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ERTC", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("EARW", ENTRY_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ERAC", ENTRY_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ERAP", ENTRY_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("LTRW", EXIT_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("LRTP", EXIT_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("LRTC", EXIT_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("LARW", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("LRAC", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("LRAP", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("TYCO", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("TVCO", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("TRCO", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("TYDR", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("TVDR", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("TRDR", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("AYCO", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("AVCO", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ARCO", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("AYDR", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("AVDR", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ARDR", ENTRY_TO);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("EXOR", EXIT_FROM);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("ENPB", ENTRY_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("EXPB", EXIT_THROUGH);
		EC_EVENT_TYPE_TO_TRIP_SEGMENT_MAP.put("RPSN", EXIT_FROM);

		// QCFL and QCPL resolve only through instruction type and subtype; only subtypes 0, 1 and
		// 2 are mapped, and any other subtype gives no segment.
		Map<CheInstructionTypeEnum, Map<Long, CheTripSegmentTypeEnum>> qcFetch = new HashMap<CheInstructionTypeEnum, Map<Long, CheTripSegmentTypeEnum>>();
		Map<CheInstructionTypeEnum, Map<Long, CheTripSegmentTypeEnum>> qcPut = new HashMap<CheInstructionTypeEnum, Map<Long, CheTripSegmentTypeEnum>>();

		EC_EVENT_TYPE_AND_SUBTYPE_TO_TRIP_SEGMENT_MAP.put("QCFL", qcFetch);
		EC_EVENT_TYPE_AND_SUBTYPE_TO_TRIP_SEGMENT_MAP.put("QCPL", qcPut);
		Map<Long, CheTripSegmentTypeEnum> qcInboundFetchSubmap = new HashMap<Long, CheTripSegmentTypeEnum>();
		Map<Long, CheTripSegmentTypeEnum> qcInboundPutSubmap = new HashMap<Long, CheTripSegmentTypeEnum>();
		Map<Long, CheTripSegmentTypeEnum> qcOutboundFetchSubmap = new HashMap<Long, CheTripSegmentTypeEnum>();
		Map<Long, CheTripSegmentTypeEnum> qcOutboundPutSubmap = new HashMap<Long, CheTripSegmentTypeEnum>();
		qcFetch.put(CheInstructionTypeEnum.QC_INBOUND, qcInboundFetchSubmap);
		qcPut.put(CheInstructionTypeEnum.QC_INBOUND, qcInboundPutSubmap);
		qcFetch.put(CheInstructionTypeEnum.QC_OUTBOUND, qcOutboundFetchSubmap);
		qcPut.put(CheInstructionTypeEnum.QC_OUTBOUND, qcOutboundPutSubmap);
		qcFetch.put(CheInstructionTypeEnum.QC_MOVE, qcOutboundFetchSubmap); // QC move shares the outbound submaps.
		qcPut.put(CheInstructionTypeEnum.QC_MOVE, qcOutboundPutSubmap);

		// For QC_INBOUND, fetch subtype 1 is EXIT_THROUGH and put subtype 2 is ENTRY_THROUGH; the
		// remaining subtypes give EXIT_FROM or ENTRY_TO.
		qcInboundFetchSubmap.put(0L, EXIT_FROM);
		qcInboundFetchSubmap.put(1L, EXIT_THROUGH);
		qcInboundFetchSubmap.put(2L, EXIT_FROM);

		qcInboundPutSubmap.put(0L, ENTRY_TO);
		qcInboundPutSubmap.put(1L, ENTRY_TO);
		qcInboundPutSubmap.put(2L, ENTRY_THROUGH);

		// The outbound submaps swap subtypes 1 and 2 relative to inbound: fetch subtype 2 is
		// EXIT_THROUGH and put subtype 1 is ENTRY_THROUGH. QC_MOVE holds these same map objects,
		// so any change here also applies to QC_MOVE.
		qcOutboundFetchSubmap.put(0L, EXIT_FROM);
		qcOutboundFetchSubmap.put(2L, EXIT_THROUGH);
		qcOutboundFetchSubmap.put(1L, EXIT_FROM);

		qcOutboundPutSubmap.put(0L, ENTRY_TO);
		qcOutboundPutSubmap.put(2L, ENTRY_TO);
		qcOutboundPutSubmap.put(1L, ENTRY_THROUGH);
	}
}
