/*
 * Declares the view of one move that ASC scheduling works with. It covers the work instruction
 * and/or ASC move entity behind the move, its state with a reason for each change, and its
 * waypoints and positions. It also covers cached facts about the unit and the transfer, and links
 * to preceding, succeeding and twin-lift moves. The string constants are shared key names. The
 * predicates wrap single queries so that collections such as BasicCandidateMoveCollection can
 * filter and count with them.
 */
package com.talbero.control.business.asc.candidate;

import com.google.common.base.Predicate;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.Entity;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.yard.business.decking.ChosenSlot;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A move considered by the ASC model, backed by a work instruction and/or an ASC move entity.
 */
public interface ICandidateMove extends IOptionalProperties {
  /**
   * As interface fields these are implicitly public static final, so every implementation and
   * caller shares the same key strings.
   */
  String ONGOING_MOVE_PROPERTY_KEY = "ONGOING_MOVE_PROPERTY_KEY";
  String ONGOING_MOVE_CHE_GKEY = "ONGOING_MOVE_CHE_GKEY";
  String HOUSEKEEPING_INFO = "HOUSEKEEPING_INFO";
  String ELIGIBLE_PREPOSITION_MOVE_FLAG = "ELIGIBLE_PREPOSITION_MOVE_FLAG";
  String ELIGIBLE_INITIATED_MOVE_FLAG = "ELIGIBLE_INITIATED_MOVE_FLAG";
  String TRANSPORT_ID = "TRANSPORT_ID";
  String TRANSPORT_SEQUENCE = "TRANSPORT_SEQUENCE";
  String TENTATIVE_MOVE_TIME = "TENTATIVE_MOVE_TIME";
  String ASC_INITIATED_MOVE_AGV_WI = "ASC_INITIATED_MOVE_AGV_WI";
  String AGV_LOAD_SWAP = "AGV_LOAD_SWAP";
  String REMOTE_OPERATOR_LIFT = "REMOTE_OPERATOR_LIFT";
  String REMOTE_OPERATOR_SET = "REMOTE_OPERATOR_SET";
  String REMOTE_OPERATOR_LIFT_SECONDS = "REMOTE_OPERATOR_LIFT_SECONDS";
  String REMOTE_OPERATOR_SET_SECONDS = "REMOTE_OPERATOR_SET_SECONDS";

  String PRECEEDING_CANDIDATE_MOVE = "PRECEEDING_CANDIDATE_MOVE";
  String SUCCEEDING_CANDIDATE_MOVE = "SUCCEEDING_CANDIDATE_MOVE";
  String STOW_VALIDATION_REQUEST = "STOW_VALIDATION_REQUEST";
  String CHOSEN_SLOT = "CHOSEN_SLOT";

  String ASC_WORKLOAD_IMPACT = "ASC_WORKLOAD_IMPACT";

  String ASC_TWIN_LIFT_COMPANION_MOVE = "ASC_TWIN_LIFT_COMPANION_MOVE ";
  /**
   * Matches Candidate Moves which have work instructions.
   */
  static final Predicate<ICandidateMove> HAS_WORK_INSTRUCTION = new Predicate<ICandidateMove>() {
    @Override
    public boolean apply(ICandidateMove inCandidateMove) {
      return inCandidateMove.hasWorkInstruction();
    }
  };
  /**
   * Matches Candidate Moves which have an ASC move entity.
   */
  static final Predicate<ICandidateMove> HAS_ASC_MOVE_ENTITY = new Predicate<ICandidateMove>() {
    @Override
    public boolean apply(ICandidateMove inCandidateMove) {
      return inCandidateMove.hasAscMoveEntity();
    }
  };

  /**
   * Matches Candidate Moves which are "ongoing".
   */
  static final Predicate<ICandidateMove> ONGOING = new Predicate<ICandidateMove>() {
    // Like the other predicates here, this one delegates to a single query. A move's ongoing
    // status is whatever isOngoingMove reports when the filter runs, and filter's copied result
    // does not follow later changes.
    @Override
    public boolean apply(ICandidateMove inCandidateMove) {
      return inCandidateMove.isOngoingMove();
    }
  };

  /**
   * Matches Candidate Moves which are "rehandle".
   */
  static final Predicate<ICandidateMove> REHANDLE = new Predicate<ICandidateMove>() {
    @Override
    public boolean apply(ICandidateMove inCandidateMove) {
      return inCandidateMove.isRehandle();
    }
  };

  /**
   * A move may carry an ASC move entity, a work instruction, or both. hasAscMoveEntity and
   * hasWorkInstruction tell which, and the HAS_ predicates filter on them.
   */
  void setAscMoveEntity(AscMove inAscMoveEntity);

  AscMove getAscMoveEntity();

  /**
   * Convenience method.
   *
   * @return the move GKEY if the Move is not null. null otherwise.
   */
  @Nullable
  Long getAscMoveGkey();

  boolean hasAscMoveEntity();

  void setWorkInstruction(WorkInstruction inWorkInstruction);

  WorkInstruction getWorkInstruction();

  /**
   * BasicCandidateMoveCollection.findByWiGkey does not use this key; it reads getWiGkey from
   * getWorkInstruction instead.
   */
  Long getWorkInstructionGkey();

  boolean hasWorkInstruction();

  void setUfv(UnitFacilityVisit inUfv);

  @Nullable
  Entity getEntityForServiceEvent();

  @Nullable
  LocPosition getWiFromPositionCached();

  @Nullable
  LocPosition getWiToPositionCached();

  /**
   * Returns one of the CandidateMoveState values. Each value is itself a predicate, so a state can
   * be passed straight to a collection filter.
   */
  CandidateMoveState getState();

  /**
   * @param inReason the reason for the move to be accepted
   */
  void setStateAccepted(String inReason);

  boolean isAccepted();

  /**
   * @param inReason the reason for the move to be included
   */
  void setStateIncluded(String inReason);

  /**
   * The overloads that take a log4j Level carry a severity alongside the reason.
   */
  void setStateIncluded(Level inLevel, String inReason);


  boolean isIncluded();

  /**
   * @param inReason the reason for the move to be excluded
   */
  void setStateExcluded(String inReason);

  boolean isExcluded();

  /**
   * @param inReason the reason for the move to be deleted.
   */
  void setStateDeleted(String inReason);

  void setStateDeleted(Level inLevel, String inReason);


  boolean isDeleted();

  /**
   * @param inReason the reason for the move to be blocked
   */
  void setStateBlocked(String inReason, IAscWaypoint inWaypoint);

  boolean isBlocked();

  /**
   * @param inReason the reason for the move to be deferred
   */
  void setStateDeferred(String inReason, IAscWaypoint inWaypoint);

  boolean isDeferred();

  boolean isOngoingMove();

  boolean isRehandle();

  void setOngoingMove();

  IAscWaypoint getStartWaypoint();

  IAscWaypoint getEndWaypoint();

  @Nullable
  UnitFacilityVisit getUfv();

  @Nullable
  Long getUfvGkey();

  boolean isUfvHazard();

  boolean isUfvReefer();

  boolean isUfvPluggedReefer();


  void addAuditMessage(Level inLevel, String inMessage);

  void addAuditMessage(String inMessage);

  List<String> getAuditMessages();

  String getComponentId();

  void setComponentId(String inComponentId);

  boolean isWiDestinationInTransferZone();

  boolean isWiDestinationInStowageBlock();

  boolean isWiDestinationInAscBlock();

  boolean isWiOriginInTransferZone();

  boolean isWiOriginInStowageBlock();

  boolean isWiOriginInAscBlock();

  boolean isWiInbound();

  boolean isWiOutbound();


  Date getWiEstimatedMoveTime();

  void setWiEstimatedMoveTime(@NotNull Date inEstimatedMoveTime);

  /**
   * BasicCandidateMoveCollection.addCandidateMove calls this with its own context right after
   * storing the move. A move placed in a collection therefore ends up bound to that collection's
   * context.
   */
  void setModelReaderContext(IAscModelReaderContext inContext);

  LocPosition getStartPosition();

  LocPosition getEndPosition();

  IAscMove getSnapshotMove();

  String getDisplayName();

  void setStartWaypoint(IAscWaypoint inWaypoint);

  void setEndWaypoint(IAscWaypoint inWaypoint);

  /**
   * This method should be used to determine whether or not to modify the underlying ASC move instance.
   */
  boolean isAscMoveReadOnly();


  void setIntrastackDeadline(@NotNull Date inDeadline);


  WorkInstruction getRelatedAgvWi();

  @Nullable WorkInstruction getRelatedUtrWi();


  boolean isUtrRelatedMove();

  /**
   * Convenience to get the equip type related to the candidate move, if any.
   */
  EquipType getEquipTypeMaybeNull();


  /**
   * Only the succeeding side of the same-unit chain has a setter here, and both getters are
   * declared nullable.
   */
  void setSucceedingMoveForSameUnit(ICandidateMove inSucceedingMove);


  void setMovePurpose(WaMovePurposeEnum inMovePurpose);

  WaMovePurposeEnum getMovePurpose();

  @Nullable
  ICandidateMove getPrecedingMoveForSameUnit();

  @Nullable
  ICandidateMove getSucceedingMoveForSameUnit();

  void setTransferType(ControlHorizTransferTypeEnum inTransferType);

  ControlHorizTransferTypeEnum getTransferType();

  void setTransportInterchangeTime(Date inTime);

  Date getTransportInterchangeTime();

  void setAscInitiatedMove(boolean inAscInitiatedMove);

  boolean isAscInitiatedMove();

  void setAscMoveRelatedWiGkey(Long inWiGkey);

  @Nullable
  Long getAscMoveRelatedWiGkey();

  void setAscMoveCreateWiToDestination(boolean inCreateWiToDestination);

  /**
   * The horizon setter requires a non-null value, while the getter is still declared nullable.
   */
  void setTimeHorizon(@NotNull ControlAscTimeHorizonEnum inTimeHorizon);

  @Nullable
  ControlAscTimeHorizonEnum getTimeHorizon();

  void setHolisticTargetTime(Date inTargetTime);

  Date getHolisticTargetTime();

  boolean isTransportTypeAgv();

  boolean isTransportTypeUtr();

  boolean isTransportTypeRoad();

  boolean isTransferZoneMove();

  boolean isTransferTypeAsync();

  void setSnapshotDeckingChosenSlot(@Nullable ChosenSlot inChosenSlot);

  /**
   * The companion may be set to null, and getTwinLiftCompanion is likewise nullable.
   */
  void setTwinLiftCompanion(@Nullable ICandidateMove inCompanion);

  @Nullable
  ICandidateMove getTwinLiftCompanion();
}
