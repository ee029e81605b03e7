package com.talbero.optimization.rise.nbhd.strategy;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.nbhd.NbhdStructure;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the optimisation library's base neighbourhood strategy (which neighbourhood a search takes next): only what this module calls. */
public abstract class AbstractNbhdStrategy {

    /** The context of the search, set by {@link #init}. */
    protected AppContext _appContext;
    /** The neighbourhoods the problem setup registered; empty when the context holds none. */
    protected NbhdStructure _nbhdStructure;

    /** Sets the context and prepares the strategy. */
    public void init(final AppContext inContext) {
        _appContext = inContext;
        initSub(inContext);
    }

    /** Prepares the strategy; subclasses call this first. */
    protected void initSub(final AppContext inContext) {
        _nbhdStructure = inContext.findResourceOptional(SearchResources.NBHD_STRUCTURE).orElseGet(NbhdStructure::new);
    }

    /** @return the neighbourhood for the next iteration from the solution, or null to end the search */
    @Nullable
    public abstract Nbhd nextNbhd(Solution inSolution);

    /** Called after each iteration of the search. */
    public abstract void afterIteration(IterationRecord inRecord);

    /** @return the value of the key in the context, as the type the caller expects; fails when there is none */
    @SuppressWarnings("unchecked")
    protected <T> T findResource(final TypedKey<? super T> inKey) {
        return (T) _appContext.findResourceOptional(inKey).orElseThrow(() -> new IllegalArgumentException("cannot locate value for " + inKey));
    }
}
