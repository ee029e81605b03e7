package com.talbero.optimization.rise.search;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.nbhd.NbhdStructure;
import com.talbero.optimization.rise.nbhd.strategy.AbstractNbhdStrategy;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.search.tabu.NbhdEvaluator;
import com.talbero.optimization.rise.tabu.TabuStrategy;

/** Stand-in for the optimisation library's keys of a search's resources and settings. */
public final class SearchResources {

    /** The neighbourhood strategy of a search (required by the tabu search). */
    public static final TypedKey<AbstractNbhdStrategy> NBHD_STRATEGY = TypedKey.create("nbhdStrategy", AbstractNbhdStrategy.class);
    /** The tabu strategy of a search (a StaticTabuStrategy when not set). */
    public static final TypedKey<TabuStrategy> TABU_STRATEGY = TypedKey.create("tabuStrategy", TabuStrategy.class);
    /** The evaluator of candidate moves (a SingleThreadedFastEvaluator when not set). */
    public static final TypedKey<NbhdEvaluator> NBHD_EVALUATOR = TypedKey.create("nbhdEvaluator", NbhdEvaluator.class);
    /** The stop condition of the running search. */
    public static final TypedKey<StopCondition> STOP_CONDITION = TypedKey.create("stopCondition", StopCondition.class);
    /** The record of the running search's last iteration. */
    public static final TypedKey<IterationRecord> ITERATION_RECORD = TypedKey.create("iterationRecord", IterationRecord.class);
    /** The objective of the running search. */
    public static final TypedKey<Objective> OBJECTIVE = TypedKey.create("objective", Objective.class);
    /** The neighbourhoods the problem setup registered, for neighbourhood strategies. */
    public static final TypedKey<NbhdStructure> NBHD_STRUCTURE = TypedKey.create("nbhdStructure", NbhdStructure.class);

    private SearchResources() {
    }
}
