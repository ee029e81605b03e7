package com.talbero.control.business.rtg.reader.context;

import com.talbero.control.business.rtg.Obstacle;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Shared state for the RTG reader components: typed-map resources under the keys below, plus the
 * candidate and current move collections.
 */
public interface IRtgDataProviderContext extends HasTypedMap {

    TypedKey<ISolveContext> SOLVE_CONTEXT = TypedKey.forClass(ISolveContext.class);

    TypedKey<IBinCoordinateProvider> COORDINATE_PROVIDER = TypedKey.forClass(IBinCoordinateProvider.class);

    TypedKey<AffineTransformation> COORDINATE_TRANSFORM = TypedKey.create("COORDINATE_TRANSFORM", AffineTransformation.class);

    TypedKey<IBlockGroup> RTG_LANE = TypedKey.forClass(IBlockGroup.class);

    /**
     * Uses an explicit long key name rather than a class key, because Long alone does not identify
     * what the value means.
     */
    TypedKey<Long> BIN_GROUP_GKEY = TypedKey.longKey("BIN_GROUP_GKEY");

    TypedKey<IRtgModel> RTG_MODEL = TypedKey.forClass(IRtgModel.class);

    TypedKey<PrecedenceModel<IRtgCandidateMove>> PRECEDENCE_MODEL = TypedKey.create("PRECEDENCE_MODEL", PrecedenceModel.class);

    TypedKey<IRtgSequencerConfigProvider> CONFIG_PROVIDER = TypedKey.forClass(IRtgSequencerConfigProvider.class);

    /**
     * Map of stack binGkey to the stack's status.
     */
    @SuppressWarnings("unchecked")
    TypedKey<Map<Long, String>> STACK_STATUS_MAP = TypedKey.create("STACK_STATUS_MAP", Map.class);

    /**
     * BasicRtgDataProviderContext puts an empty list under this key on construction, so it is
     * present from the start.
     */
    @SuppressWarnings("unchecked")
    TypedKey<List<Obstacle>> OBSTACLES = TypedKey.create("OBSTACLES", List.class);

    @SuppressWarnings("unchecked")
    TypedKey<IllegalAssignments<IRtgCandidateMove, IRtgCrane>> ILLEGAL_ASSIGNMENTS = TypedKey.create("ILLEGAL_ASSIGNMENTS", IllegalAssignments.class);

    TypedKey<String> RTG_LANE_NAME = TypedKey.stringKey("RTG_LANE_NAME");

    @SuppressWarnings("unchecked")
    TypedKey<List<IBlock>> SORTED_STOWAGE_BLOCKS = TypedKey.create("SORTED_STOWAGE_BLOCKS", List.class);

    /**
     * The UFV sets below hold units already committed elsewhere, by a crane or on a truck.
     */
    @SuppressWarnings("unchecked")
    TypedKey<Set<UnitFacilityVisit>> UFVS_BEING_HANDLED_BY_ANY_CRANE = TypedKey.create("UFVS_BEING_HANDLED_BY_ANY_CRANE", Set.class);

    @SuppressWarnings("unchecked")
    TypedKey<Set<UnitFacilityVisit>> UFVS_ON_TRUCKS = TypedKey.create("UFVS_ON_TRUCKS", Set.class);


    /**
     * @return the candidate moves, i.e. the moves that are not current moves
     */
    List<IRtgCandidateMove> getCandidateMoves();

    /**
     * @return the current moves
     */
    Collection<IRtgCandidateMove> getCurrentMoves();


    /**
     * Sets the current moves for the schedule and removes them from the candidate moves.
     *
     * @param inRtgMoves the set of non-null current moves
     */
    void setCurrentMoves(Collection<IRtgCandidateMove> inRtgMoves);

    /**
     * Creates a new candidate move for a corresponding {@link IRtgMove} and
     * adds it to the collection of candidate moves accessible from {@link #getCandidateMoves()}.
     *
     * @param inCandidateMove the {@link IRtgMove} to wrap
     * @return a new candidate move that is added to the collection of candidate moves accessible from
     *         {@link #getCandidateMoves()}
     */
    IRtgCandidateMove createCandidateMove(IRtgMove inCandidateMove);

    /**
     * Returns the inventory in a stack as a list of {@link UnitFacilityVisit}, sorted in ascending tier order.
     * <p/>
     * The same list instance is returned for the same stack GKEY within the same context.
     * <p/>
     * The returned list is read-only and should not be modified.
     *
     * @param inStackGkey the binGkey of the stack
     * @return the list of UFVs in the stack in ascending tier order
     */
    List<UnitFacilityVisit> getInventoryInStack(@NotNull Long inStackGkey);
}
