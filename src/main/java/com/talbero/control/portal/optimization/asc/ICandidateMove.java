/*
 * Contract for a move the ASC scheduler considers while building its model. A candidate move links
 * one-to-one to an AscMove entity and to a work instruction. It holds one CandidateMoveState and
 * records the reason for each state change, along with start and end waypoints and facts about the
 * unit's facility visit. It also keeps audit messages and reports the origin and destination of
 * its work instruction. The static predicates and the CandidateMoveState values plug into
 * ICandidateMoveCollection.filter and filterCount. BasicCandidateMoveCollection uses
 * getWorkInstruction for its uniqueness check and calls setModelReaderContext on each added move.
 */
package com.talbero.control.portal.optimization.asc;

import com.google.common.base.Predicate;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ICandidateMove extends IOptionalProperties {

    /**
     * String keys for the optional properties this interface inherits. Each key's text is the same
     * as its constant's name.
     */
    public static final String ONGOING_MOVE_PROPERTY_KEY = "ONGOING_MOVE_PROPERTY_KEY";
    public static final String ONGOING_MOVE_CHE_GKEY = "ONGOING_MOVE_CHE_GKEY";
    public static final String HOUSEKEEPING_INFO = "HOUSEKEEPING_INFO";
    public static final String ELIGIBLE_PREPOSITION_MOVE_FLAG = "ELIGIBLE_PREPOSITION_MOVE_FLAG";
    public static final String ELIGIBLE_INITIATED_MOVE_FLAG = "ELIGIBLE_INITIATED_MOVE_FLAG";
    public static final String TRANSPORT_ID = "TRANSPORT_ID";
    public static final String TRANSPORT_SEQUENCE = "TRANSPORT_SEQUENCE";
    public static final String TENTATIVE_MOVE_TIME = "TENTATIVE_MOVE_TIME";
    public static final String ASC_INITIATED_MOVE_AGV_WI = "ASC_INITIATED_MOVE_AGV_WI";
    public static final String REMOTE_OPERATOR_LIFT = "REMOTE_OPERATOR_LIFT";
    public static final String REMOTE_OPERATOR_SET = "REMOTE_OPERATOR_SET";
    public static final String REMOTE_OPERATOR_LIFT_SECONDS = "REMOTE_OPERATOR_LIFT_SECONDS";
    public static final String REMOTE_OPERATOR_SET_SECONDS = "REMOTE_OPERATOR_SET_SECONDS";


    /**
     * Static predicates for collection filtering. For example, filterCount(HAS_WORK_INSTRUCTION)
     * counts the moves that carry a work instruction.
     */
    static final Predicate<ICandidateMove> HAS_WORK_INSTRUCTION = new Predicate<ICandidateMove>() {
        @Override
        public boolean apply(final ICandidateMove inCandidateMove) {
            return inCandidateMove.hasWorkInstruction();
        }
    };

    static final Predicate<ICandidateMove> HAS_ASC_MOVE_ENTITY = new Predicate<ICandidateMove>() {
        @Override
        public boolean apply(final ICandidateMove inCandidateMove) {
            return inCandidateMove.hasAscMoveEntity();
        }
    };

    static final Predicate<ICandidateMove> ONGOING = new Predicate<ICandidateMove>() {
        @Override
        public boolean apply(final ICandidateMove inCandidateMove) {
            return inCandidateMove.isOngoingMove();
        }
    };

    static final Predicate<ICandidateMove> REHANDLE = new Predicate<ICandidateMove>() {
        @Override
        public boolean apply(final ICandidateMove inCandidateMove) {
            return inCandidateMove.isRehandle();
        }
    };

    /**
     * Manages 1 to 1 relationship with AscMove entity
     */
    void setAscMoveEntity(AscMove inAscMoveEntity);

    /**
     * Null is possible before an entity is attached, so check hasAscMoveEntity first.
     */
    AscMove getAscMoveEntity();

    boolean hasAscMoveEntity();

    /**
     * Manages 1 to 1 relationship with WorkInstruction.
     */
    void setWorkInstruction(WorkInstruction inWorkInstruction);

    WorkInstruction getWorkInstruction();

    boolean hasWorkInstruction();

    @Nullable
    LocPosition getWiFromPositionCached();

    @Nullable
    LocPosition getWiToPositionCached();

    CandidateMoveState getState();

    /**
     * Each state setter takes a reason string, and the matching is* method tests that state.
     */
    void setStateAccepted(String inReason);

    boolean isAccepted();

    void setStateIncluded(String inReason);

    boolean isIncluded();

    void setStateExcluded(String inReason);

    boolean isExcluded();

    void setStateDeleted(String inReason);

    boolean isDeleted();

    /**
     * Blocked and deferred also take the waypoint involved.
     */
    void setStateBlocked(String inReason, IAscWaypoint inWaypoint);

    boolean isBlocked();
    
    void setStateDeferred(String inReason, IAscWaypoint inWaypoint);

    boolean isDeferred();

    boolean isOngoingMove();

    boolean isRehandle();

    void setOngoingMove();

    /**
     * The waypoints can be set directly, or recomputed through updateWaypoints.
     */
    IAscWaypoint getStartWaypoint();

    IAscWaypoint getEndWaypoint();

    void updateWaypoints();

    //UnitFacilityVisit of the move

    @Nullable
    Long getUfvGkey();

    @Nullable
    UnitFacilityVisit getUfv();

    boolean isUfvHazard();

    boolean isUfvReefer();

    boolean isUfvPluggedReefer();

    /**
     * Audit messages can carry a log level. The overload without one leaves the level to the
     * implementation.
     */
    void addAuditMessage(Level inLevel, String inMessage);

    void addAuditMessage(String inMessage);

    List<String> getAuditMessages();

    /**
     * After this call, the move has no work instruction and BasicCandidateMoveCollection no longer
     * checks it for gkey uniqueness.
     */
    void clearWorkInstruction();

    String getComponentId();

    void setComponentId(String inComponentId);

    //Direction predicates

    boolean isWiDestinationInTransferZone();

    boolean isWiDestinationInStowageBlock();

    boolean isWiDestinationInAscBlock();

    boolean isWiOriginInTransferZone();

    boolean isWiOriginInStowageBlock();

    boolean isWiOriginInAscBlock();

    boolean isWiInbound();

    boolean isWiOutbound();

    Date getWiEstimatedMoveTime();

    /**
     * The estimated move time must not be null.
     */
    void setWiEstimatedMoveTime(@NotNull Date inEstimatedMoveTime);

    /**
     * BasicCandidateMoveCollection sets this when the move is added, so it is available after
     * insertion.
     */
    void setModelReaderContext(IAscModelReaderContext inContext);

    IAscMove getSnapshotMove();

    String getDisplayName();

    void setStartWaypoint(IAscWaypoint inWaypoint);

    void setEndWaypoint(IAscWaypoint inWaypoint);


    /**
     * Tells whether the linked AscMove entity must not be modified.
     */
    boolean isAscMoveReadOnly();
}
