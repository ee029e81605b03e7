package com.talbero.control.business.rtg;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparators for ordering RTG moves, composed into sort strategies. Each strategy ends with the
 * container id as its final tie-breaker.
 */
public class RtgMoveSorter {
	private RtgMoveSorter() { }

	/**
	 * Lower rank sorts first. Kinds that share rank 6 tie and fall through to the next comparator.
	 * A kind missing from this map gets a null rank, which WI_MOVEKIND sorts last.
	 */
	public static final Map<WiMoveKindEnum, Integer> MOVEKIND_ORDER = createMoveKindOrder();
	public static ImmutableMap<WiMoveKindEnum, Integer> createMoveKindOrder() {
		return new ImmutableMap.Builder<WiMoveKindEnum, Integer>()
				.put(WiMoveKindEnum.VeslLoad, 1)
				.put(WiMoveKindEnum.VeslDisch, 2)
				.put(WiMoveKindEnum.Receival, 3)
				.put(WiMoveKindEnum.Delivery, 4)
				.put(WiMoveKindEnum.YardMove, 5)
				.put(WiMoveKindEnum.YardShift, 6)
				.put(WiMoveKindEnum.ShiftOnBoard, 6)
				.put(WiMoveKindEnum.RailLoad, 6)
				.put(WiMoveKindEnum.RailDisch, 6)
				.put(WiMoveKindEnum.Other, 6).build();
	}

	/**
	 * Natural boolean order puts false first, so reversing it puts moves marked for priority ahead
	 * of the others.
	 */
	public static final Comparator<IRtgMove> MARKED_FOR_PRIORITY_LIFT =
			Comparator.comparing(IRtgMove::isMarkedForPriority).reversed();
	/**
	 * Moves without a truck arrival time go after those that have one.
	 */
	public static final Comparator<IRtgMove> TRUCK_TP_ARRIVAL_TIME =
			Comparator.comparing(ITruckProperties::getTruckTpArrivalTime,
					Comparator.nullsLast(Comparator.naturalOrder()));
	public static final Comparator<IRtgMove> NATURAL_KEY =
			Comparator.comparing(IRtgMoveCommon::getContainerId);

	/**
	 * Nulls go first and then the whole order is reversed, so higher priorities lead and a null
	 * priority ends up last. For example, 3, null, 1 sorts to 3, 1, null.
	 */
	public static final Comparator<IRtgMove> POW_JOB_LIST_PRIORITY =
			Comparator.comparing(IRtgMove::getPowJobListPriority, Comparator.nullsFirst(Comparator.naturalOrder())).reversed();
	public static final Comparator<IRtgMove> WI_WQ_ORDER =
			Comparator.comparing(IRtgMove::getWiWqOrder, Comparator.nullsLast(Comparator.naturalOrder()));
	public static final Comparator<IRtgMove> WI_ACTUAL_SEQUENCE =
			Comparator.comparing(IRtgMove::getWiActualSequence, Comparator.nullsLast(Comparator.naturalOrder()));
	public static final Comparator<IRtgMove> WI_SEQUENCE =
			Comparator.comparing(IRtgMove::getWiSequence, Comparator.nullsLast(Comparator.naturalOrder()));
	/**
	 * Orders by the rank in MOVEKIND_ORDER, not by the enum itself. A null move kind also gives a
	 * null rank and sorts last.
	 */
	public static final Comparator<IRtgMove> WI_MOVEKIND =
			Comparator.comparing(m -> MOVEKIND_ORDER.get(m.getWiMoveKind()), Comparator.nullsLast(Comparator.naturalOrder()));
	public static final Comparator<IRtgMove> ESTIMATED_MOVE_TIME =
			Comparator.comparing(IRtgMove::getEstimatedMoveTime, Comparator.nullsLast(Comparator.naturalOrder()));

	/**
	 * Moves with an estimated move time go ahead of moves without one. Job list priority breaks
	 * ties only when both moves have a time. When neither has one, this returns 0 and the later
	 * comparators decide.
	 */
	public static final Comparator<IRtgMove> POW_JOB_LIST_PRIORITY_IF_ESTIMATED_MOVE_TIME_SET =
			new Comparator<IRtgMove>() {
				@Override
				public int compare(IRtgMove inMove1, IRtgMove inMove2) {
					boolean m1EstimatedMoveTimeSet = inMove1.getEstimatedMoveTime() != null;
					boolean m2EstimatedMoveTimeSet = inMove2.getEstimatedMoveTime() != null;
					if (!m1EstimatedMoveTimeSet && !m2EstimatedMoveTimeSet) {
						return 0; //If they both don't have estimated move time, then let the rest of the comparators handle ordering
					} else if (!m1EstimatedMoveTimeSet){
						return 1; //If only move2 has an estimated move time, then move2 should be first
					} else if (!m2EstimatedMoveTimeSet){
						return -1; //If only move1 has an estimated move time, then move1 should be first
					} else {
						return POW_JOB_LIST_PRIORITY.compare(inMove1, inMove2); //If they both have estimated move times, then see what's their job list priority
					}
				}
			};

	/**
	 * Moves without a dispatch time go after those that have one.
	 */
	public static final Comparator<IRtgMove> CARRY_CHE_DISPATCH_TIME =
			Comparator.comparing(IRtgMove::getCarryCheDispatchTime, Comparator.nullsLast(Comparator.naturalOrder()));

	//If both have dispatch times, then we will auto-pref the move that came with a job list higher
	public static final Comparator<IRtgMove> POW_JOB_LIST_PRIORITY_IF_CARRY_DISPATCH_TIME_SET =
			new Comparator<IRtgMove>() {
				@Override
				public int compare(IRtgMove inMove1, IRtgMove inMove2) {
					boolean m1CarryCheDispatchTimeSet = inMove1.getCarryCheDispatchTime() != null;
					boolean m2CarryCheDispatchTimeSet = inMove2.getCarryCheDispatchTime() != null;
					if (!m1CarryCheDispatchTimeSet && !m2CarryCheDispatchTimeSet) {
						return 0; //If they both don't have a carry CHE dispatch time, then let the rest of the comparators handle ordering
					} else if (!m1CarryCheDispatchTimeSet){
						return 1; //If only move2 has a carry CHE dispatch time, then move2 should be first
					} else if (!m2CarryCheDispatchTimeSet){
						return -1; //If only move1 has a carry CHE dispatch time, then move1 should be first
					} else {
						return POW_JOB_LIST_PRIORITY.compare(inMove1, inMove2); //If they both have a carry CHE dispatch time, then see what's their job list priority
					}
				}
			};


	/**
	 * Priority lift first, then earliest truck arrival.
	 */
	public static final Comparator<IRtgMove> SORT_STRATEGY_ARRIVAL_TIME = MARKED_FOR_PRIORITY_LIFT
			.thenComparing(TRUCK_TP_ARRIVAL_TIME)
			.thenComparing(NATURAL_KEY);

	public static final Comparator<IRtgMove> SORT_STRATEGY_PRIORITY = MARKED_FOR_PRIORITY_LIFT
			.thenComparing(POW_JOB_LIST_PRIORITY)
			.thenComparing(WI_WQ_ORDER)
			.thenComparing(WI_ACTUAL_SEQUENCE)
			.thenComparing(WI_SEQUENCE)
			.thenComparing(NATURAL_KEY);

	/**
	 * Job list priority is applied before move kind, but only among moves with an estimated move
	 * time. Moves without one are ordered from move kind onward.
	 */
	public static final Comparator<IRtgMove> SORT_STRATEGY_MOVEKIND_EMT = MARKED_FOR_PRIORITY_LIFT
			.thenComparing(POW_JOB_LIST_PRIORITY_IF_ESTIMATED_MOVE_TIME_SET)
			.thenComparing(WI_MOVEKIND)
			.thenComparing(ESTIMATED_MOVE_TIME)
			.thenComparing(WI_WQ_ORDER)
			.thenComparing(WI_ACTUAL_SEQUENCE)
			.thenComparing(WI_SEQUENCE)
			.thenComparing(NATURAL_KEY);

	/**
	 * Unlike the EMT and TTDT strategies, job list priority here applies to every move, before
	 * move kind.
	 */
	public static final Comparator<IRtgMove> SORT_STRATEGY_MOVEKIND_SEQ = MARKED_FOR_PRIORITY_LIFT
			.thenComparing(POW_JOB_LIST_PRIORITY)
			.thenComparing(WI_MOVEKIND)
			.thenComparing(WI_WQ_ORDER)
			.thenComparing(WI_ACTUAL_SEQUENCE)
			.thenComparing(WI_SEQUENCE)
			.thenComparing(NATURAL_KEY);

	/**
	 * Same shape as MOVEKIND_EMT, with carry CHE dispatch time in place of estimated move time.
	 */
	public static final Comparator<IRtgMove> SORT_STRATEGY_MOVEKIND_TTDT = MARKED_FOR_PRIORITY_LIFT
			.thenComparing(POW_JOB_LIST_PRIORITY_IF_CARRY_DISPATCH_TIME_SET)
			.thenComparing(WI_MOVEKIND)
			.thenComparing(CARRY_CHE_DISPATCH_TIME)
			.thenComparing(WI_WQ_ORDER)
			.thenComparing(WI_ACTUAL_SEQUENCE)
			.thenComparing(WI_SEQUENCE)
			.thenComparing(NATURAL_KEY);

}
