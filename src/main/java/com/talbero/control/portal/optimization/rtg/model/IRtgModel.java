/*
 * Contract for one RTG optimization problem on a lane. It holds the moves, cranes and trucks, the
 * assignments of moves to cranes, precedence relations between moves, move-crane pairs that may
 * not be combined, and preferred sequences keyed by string. The string constants label kinds of
 * precedence relation and reasons for a forbidden pair. The typed keys carry configuration read
 * through the getter it extends, such as the objective builder, the preferred-sequence provider
 * and distance limits. The preferred-sequence provider reads getPrecedenceModel and getMoves and
 * writes through addPreferredSequence. The moves must therefore already be in the model when it
 * runs.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public interface IRtgModel extends TypedKeyGetter, TypedKeyPutter, ResourceFinder {
    /**
     * These are plain strings, so code comparing them must use equals. A misspelled label silently
     * counts as a different kind.
     */
    String PRECEDENCE_NO_OVERSTOW = "NO_OVERSTOW";
    String PRECEDENCE_TRUCK_SEQUENCE = "TRUCK_SEQ";
    String PRECEDENCE_TRAFFIC_DIRECTION = "TRAFFIC_DIRECTION";
    String PRECEDENCE_STACKED_ON_TOP = "STACKED_ON_TOP";
    String PRECEDENCE_INBOUND_BEFORE_OUTBOUND = "INBOUND_BEFORE_OUTBOUND";

    /**
     * Reason texts for addIllegalAssignment. IllegalAssignments keeps one set of reasons per
     * move-crane pair, so adding the same reason twice stores it once.
     */
    String ILLEGAL_ASSIGNMENT_CHE_RANGE = "OUTSIDE_CHE_RANGE";
    String ILLEGAL_ASSIGNMENT_LCP_CLAIMED = "JOB_CLAIMED_BY_LCP_CHE";
    String ILLEGAL_ASSIGNMENT_LCP_RESTRICTED = "CHE_RESTRICTED_TO_LCP_REQUIREMENTS";
    String ILLEGAL_ASSIGMENT_CRANE_HEIGHT = "MOVE_EXCEEDS_CHE_HEIGHT";

     TypedKey<String> DECISIONS = TypedKey.create("DECISIONS", String.class);

     /**
      * Stored under the raw Function.class. Its input and output types are therefore not checked
      * when the function is read back through the key.
      */
     TypedKey<Function<YardCraneProblemData, YardCraneBalancedObjective>> OBJECTIVE_CONSTRUCTOR =
            TypedKey.create("OBJECTIVE_CONSTRUCTOR", Function.class);

     /**
      *  A function which produces preferred sequences for moves. It needs to:
      *   (1) Invoke {@link IRtgModel#getPrecedenceModel()} to obtain the predefined precedence model.
      *   (2) Retrieve the moves using {@link IRtgModel#getMoves()} and initialize the precedence.
      *   (3) Calculate and insert one or more {@link  PreferredSequence} objects
      *       into this model.
      */

     TypedKey<Consumer<IRtgModel>> PREFERRED_SEQUENCE_PROVIDER = TypedKey.create("PREFERRED_SEQUENCE_PROVIDER", Consumer.class);

     TypedKey<Integer> CLOSE_CRANE_COUNT = TypedKey.integerKey("CLOSE_CRANE_COUNT");
     TypedKey<Long> MINIMUM_SAFE_CRANE_DISTANCE = TypedKey.longKey("MINIMUM_SAFE_CRANE_DISTANCE");
     /**
      * Keys ending in _CM hold lengths in centimetres as Long values.
      */
     TypedKey<Long> MAX_BLOCK_LENGTH_CM = TypedKey.longKey("MAX_BLOCK_LENGTH_CM");

     TypedKey<Long> LANE_LENGTH_CM = TypedKey.longKey("LANE_LENGTH_CM");

     /**
      * Boolean key. When absent, the reader's default decides whether preferred sequences respect
      * precedence.
      */
     TypedKey<Boolean> PREFERRED_SEQUENCE_CONSIDERS_PRECEDENCE = TypedKey.booleanKey("PREFERRED_SEQUENCE_CONSIDERS_PRECEDENCE");

     TypedKey<String> ACTIVE_STRATEGY_NAME = TypedKey.stringKey("ACTIVE_STRATEGY_NAME");
     TypedKey<String> ACTIVE_PROFILE_NAME = TypedKey.stringKey("ACTIVE_PROFILE_NAME");

    IBlockGroup getRtgLane();

    String getLaneName();

    void setRtgLane(IBlockGroup inLane);

    List<IRtgMove> getMoves();

    void addMove(IRtgMove inMove);

    List<IRtgCrane> getCranes();

    IRtgCrane findCraneByName(String inCheName);

    IRtgCrane findCraneByGkey(Long inCheGkey);

    void addCrane(IRtgCrane inCrane);

    Set<ITruck> getTrucks();

    void assignMove(IRtgCrane inCrane, IRtgMove inMove);

    void assignMove(IRtgCrane inCrane, IRtgMove inMove, int inPosition);

    void setCurrentMove(IRtgCrane inCrane, IRtgMove inMove);

    List<IRtgMove> getCurrentMoves();

    List<IRtgAssignment> getRtgAssignments();

    Date getReferenceDate();

    /**
     * The same PrecedenceModel that preferred-sequence providers and flattening code read.
     * Relations added here affect both.
     */
    PrecedenceModel<IRtgMove> getPrecedenceModel();

    boolean isAnySingleCraneAbleToAccess(ICoordinate ... inCoordinates);

    /**
     * The model's forbidden pairs use moves as the first key and cranes as the second.
     * isAssignmentAllowed must be called in that order.
     */
    IllegalAssignments<IRtgMove, IRtgCrane> getIllegalAssignments();

    void addIllegalAssignment(IRtgMove inMove, IRtgCrane inCrane, String inReason);

    Map<String, PreferredSequence> getPreferredSequences();

    void addPreferredSequence(PreferredSequence inSequence);
}
