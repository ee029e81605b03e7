package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.google.common.base.Predicate;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BucketAssignment;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ASC move as the optimisation sees it. The string constants below are keys for
 * getOptionalProperty; for example, MoveCategoryPredicate reads WORK_INSTRUCTION_MOVE_KIND.
 */
public interface IAscMove extends IMove, IOptionalProperties {
	// property key constants
	public static final String CREATE_WORK_INSTRUCTION_PROPERTY_KEY = "CREATE_WORK_INSTRUCTION_PROPERTY_KEY";
	public static final String CREATE_MOVE_ENTITY_PROPERTY_KEY = "CREATE_MOVE_ENTITY_PROPERTY_KEY";
	public static final String CREATE_WORK_INSTRUCTION_TO_DESTINATION = "CREATE_WORK_INSTRUCTION_TO_DESTINATION";
	public static final String TRUCK_ID_PROPERTY_KEY = "TRUCK_ID_PROPERTY_KEY";
	public static final String TRUCK_LOCATION_PROPERTY_KEY = "TRUCK_LOCATION_PROPERTY_KEY";
	public static final String POSITION_ON_TRUCK_PROPERTY_KEY = "POSITION_ON_TRUCK_PROPERTY_KEY";
	public static final String TRANSPORT_ID_PROPERTY_KEY = "TRANSPORT_ID_PROPERTY_KEY";
	public static final String TRANSPORT_LOCATION_PROPERTY_KEY = "TRANSPORT_LOCATION_PROPERTY_KEY";
	public static final String POSITION_ON_TRANSPORT_PROPERTY_KEY = "POSITION_ON_TRANSPORT_PROPERTY_KEY";
	public static final String TRANSPORT_CHASSIS_PROPERTY_KEY = "TRANSPORT_CHASSIS_PROPERTY_KEY";
	public static final String WORK_QUEUE_PRIORITY = "WORK_QUEUE_PRIORITY";
	public static final String TZLANE_PRIORITY = "TZLANE_PRIORITY";
	public static final String IS_TRUCK_IN_TRANSFER_POINT = "IS_TRUCK_IN_TRANSFER_POINT";
	public static final String IS_DECOUPLED_OPERATIONS = "IS_DECOUPLED_OPERATIONS";
	public static final String EXCHANGE_LANE_HAS_NO_TIER = "EXCHANGE_LANE_HAS_NO_TIER";
	public static final String ESTIMATED_MOVE_TIME = "ESTIMATED_MOVE_TIME";
	public static final String HORIZONTAL_TRANSPORT_READY = "HORIZONTAL_TRANSPORT_READY";
	public static final String RELATED_WORK_INSTRUCTION_GKEY = "RELATED_WORK_INSTRUCTION_GKEY";
	public static final String REMOTE_OPERATOR_LIFT = "REMOTE_OPERATOR_LIFT";
	public static final String REMOTE_OPERATOR_SET = "REMOTE_OPERATOR_SET";
	public static final String REMOTE_OPERATOR_LIFT_SECONDS = "REMOTE_OPERATOR_LIFT_SECONDS";
	public static final String REMOTE_OPERATOR_SET_SECONDS = "REMOTE_OPERATOR_SET_SECONDS";
	public static final String QC_NAME = "QC_NAME";
	public static final String WORK_INSTRUCTION_MOVE_KIND = "WORK_INSTRUCTION_MOVE_KIND";
	public static final String WORK_QUEUE_NAME = "WORK_QUEUE_NAME";
	public static final String WORK_QUEUE_TYPE = "WORK_QUEUE_TYPE";
	public static final String ONGOING_MOVE_WA_GKEY = "ONGOING_MOVE_WA_GKEY";
	public static final String DEPENDS_ON_MOVE_GKEY = "DEPENDS_ON_MOVE_GKEY";
	public static final String TWIN_COMPANION = "TWIN_COMPANION";
	public static final String AYC_TWIN_LIFT_COMPANION = "AYC_TWIN_LIFT_COMPANION";
	public static final String IS_SECOND_TWIN = "IS_SECOND_TWIN";
	public static final String ASSIGNED_ROAD_TRUCK = "ASSIGNED_ROAD_TRUCK";
	public static final String ASSIGNED_UTR_CHASSIS = "ASSIGNED_UTR_CHASSIS";

	@NotNull
	IAscMoveMutator getMutator();

	@Override
	@NotNull IAscWaypoint getStartWaypoint();

	@Override
	@NotNull IAscWaypoint getEndWaypoint();

	/**
	 * Each move step takes its index in the workflow and its job step state from this workflow.
	 */
	@NotNull IMoveWorkflow getMoveWorkflow();
	
	@NotNull
	List<IAscMoveStep> getMoveSteps();

	@NotNull WaMovePurposeEnum getMovePurpose();
	
	@NotNull ITransferType getTransferType();
	
	/**
	 * For inbound moves, getTransportInterchangeTime() is the time an inbound truck is supposed to arrive.
	 * If the assigned crane cannot support this truck @ this time, then the transport interchange should be pushed forward.
	 *
	 * For outbound moves, getTransportInterchangeTime() is the time an outbound truck is supposed to exit.
	 * If the assigned crane cannot support this truck @ this time, then the transport interchange should be pushed forward.
	 *
	 * For pure stack moves, the transport interchange time is null.
	 */
	@Nullable Date getTransportInterchangeTime();
	
	@Nullable String getTransportId();
	
	int getTransportSequence();

	@NotNull
	ControlAscTimeHorizonEnum getTimeHorizon();
	
	@Nullable Long getMoveGkey();
	
	@NotNull Serializable getBlockGkey();
	
	@Nullable Serializable getWiGkey();
	
	@NotNull IAscUnit getUnit();

	@Nullable IAscUnit getTwinUnit();
	
	/**
	 * If move is in progress, this method should return true (a move is always assigned to the worker doing the job!)
	 * If a move was assigned in a previous cycle, and is not in progress (i.e., assignment was not committed by upstream process), then this method returns false.
	 * If a move is newly assigned during this optimization cycle, then this method returns true.
	 */
	boolean isAssigned();
	
	@Nullable IAscWorker getAssignedWorker();
	
	int getAssignedSequence();

	@Nullable Date getHolisticTargetTime();
	
	boolean isMoveInProgress();
	
	boolean isInboundMove();
	
	boolean isOutboundMove();
	
	boolean isIntraStackMove();
	
	boolean isAscInitiatedMove();
	
	@Nullable Date getStartTime();
	
	/**
	 * The _endTime field may not be initialized early in optmization, so getEndTime can be null.
	 */
	@Nullable Date getEndTime();
	
	/**
	 * Offset applied by applyTimeShift. BasicAscMoveStep passes its start and end times through
	 * applyTimeShift before returning them.
	 */
	long getTimeShift();
	
	Date applyTimeShift(@NotNull Date inDate);
	
	/**
	 * Returns null when the move has no step for the given operation type name.
	 */
	@Nullable IAscMoveStep getMoveStep(String inOperationType);
	
	/**
	 * Returns null when no step carries the given job step state.
	 */
	@Nullable IAscMoveStep getMoveStep(CheJobStepStateEnum inJobStepState);
	
	@NotNull CheInstructionTypeEnum getCheInstructionType();
	
	IAscTimeBucket getCurrentBucket();

	IAscTimeBucket getTargetBucket();

	BucketAssignment getBucketAssignment();
	
	IAscMoveCategory getMoveCategory();
	
	boolean isImminent();
	
	boolean isCandidate();
	
	boolean isFarAhead();
	
	/**
	 * This method will return true iff the move references a work instruction.
	 * @return true if the move contains a reference to a wiGkey
	 */
	boolean referencesWorkInstruction();
	
	/**
	 * This method will return true iff the ASC Move references another ASC Move.
	 */
	boolean referencesAscMove();
	
	/**
	 * If UNIT is a reefer (i.e., UNIT has non-null powerReq), then this method will return true.
	 */
	boolean isReefer();

	/**
	 * If move assigned to an AGV worker, this will return true, else false.
	 */
	boolean isTransportTypeAgv();

	/**
	 * If move assigned to a UTR worker, this will return true, else false.
	 */
	boolean isTransportTypeUtr();

	/**
	 * If move assigned to a ROAD worker, this will return true, else false.
	 */
	boolean isTransportTypeRoad();

	boolean isTransferZoneMove();

	Date getIntrastackDeadline();
	
	String getComponentId();
	
	boolean isFirstMoveForUnit();
	
	Date getTargetTime();
	
	/**
	 * Returns the transfer zone end of the move: where an inbound move starts, or where an
	 * outbound move ends. Inbound is checked first. Moves that are neither, such as intra-stack
	 * moves, get null.
	 */
	default IAscWaypoint getTZWaypointForMove() {
		if (isInboundMove()) {
			return getStartWaypoint();
		} else if (isOutboundMove()) {
			return getEndWaypoint();
		}  else {
			return null;
		}
	}

	/**
	 * Convenience method that returns the penalty categorization of the move.
	 * The offset is initially set by performing operations on the IAscMoveMutator for this move.
	 *
	 * @see IAscMoveMutator
	 */
	int getLatenessPenaltyOffset();

	/**
	 * Guava predicates for filtering collections of moves. Each one delegates to the matching flag
	 * on the move.
	 */
	public static final Predicate<IAscMove> INBOUND_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return inMove.isInboundMove();
		}
	};
	
	public static final Predicate<IAscMove> OUTBOUND_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return inMove.isOutboundMove();
		}
	};
	
	public static final Predicate<IAscMove> INTRASTACK_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return inMove.isIntraStackMove();
		}
	};

	public static final Predicate<IAscMove> IMMINENT_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return inMove.isImminent();
		}
	};

	public static final Predicate<IAscMove> CANDIDATE_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return inMove.isCandidate();
		}
	};

	public static final Predicate<IAscMove> FAR_AHEAD_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return inMove.isFarAhead();
		}
	};
	
	public static final Predicate<IAscMove> ONGOING_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return inMove.isMoveInProgress();
		}
	};
	
	/**
	 * The constant is on the left of equals, so a null purpose gives false rather than throwing.
	 */
	public static final Predicate<IAscMove> HOUSEKEEPING_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return WaMovePurposeEnum.HOUSEKEEPING.equals(inMove.getMovePurpose());
		}
	};
	
	public static final Predicate<IAscMove> PREPOSITION_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return WaMovePurposeEnum.PREPOSITION.equals(inMove.getMovePurpose());
		}
	};
	
	public static final Predicate<IAscMove> REHANDLE_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			return WaMovePurposeEnum.REHANDLE.equals(inMove.getMovePurpose());
		}
	};
	
	public static final Predicate<IAscMove> PROMOTED_PREDICATE = new Predicate<IAscMove>() {
		@Override
		public boolean apply(IAscMove inMove) {
			// A move with no bucket assignment counts as not promoted.
			BucketAssignment ba = inMove.getBucketAssignment();
			return ba == null ? false : ba.isPromotion();
		}
	};
	
	/**
	 * Both moves must have a start time, because getStartTime is nullable and a null here throws
	 * NullPointerException.
	 */
	public static final Comparator<IAscMove> ASCENDING_START_TIME = new Comparator<IAscMove>() {
		@Override
		public int compare(IAscMove inMoveOne, IAscMove inMoveTwo) {
			return inMoveOne.getStartTime().compareTo(inMoveTwo.getStartTime());
		}
	};

}
