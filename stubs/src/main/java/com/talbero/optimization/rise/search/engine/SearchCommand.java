package com.talbero.optimization.rise.search.engine;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.soln.Solution;

import org.jetbrains.annotations.Nullable;

import java.util.Map;

/** Stand-in for the optimisation library's search command (which search, which objective, where to start, when to stop, and its settings by key). */
public interface SearchCommand extends TypedKeyGetter, TypedKeyPutter {

    /** Sets the value of the key. @return this command */
    <T> SearchCommand with(TypedKey<T> inKey, T inValue);

    /** Starts the search from the solution's decision state. @return this command */
    SearchCommand withStartOption(Solution inSolution);

    /** Starts the search from the decision state. @return this command */
    SearchCommand withStartOption(DecisionState inState);

    /** Sets when the search stops. @return this command */
    SearchCommand withStopCondition(StopCondition inStopCondition);

    /** @return the stop condition, or null when none was set */
    @Nullable
    StopCondition getStopCondition();

    /** @return the name of the search */
    String getSearchName();

    /** @return the name of the objective */
    String getObjectiveName();

    /** @return the decision state to start from, or null for the shell's new state */
    @Nullable
    DecisionState getStartState();

    /** @return the values set by key */
    Map<TypedKey<?>, Object> getValues();
}
