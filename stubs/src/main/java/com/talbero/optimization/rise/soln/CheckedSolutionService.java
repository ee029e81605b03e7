package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.app.AppContext;

import java.util.function.Function;

/**
 * Stand-in for the optimisation library's checking solution service: its results builders are made by the given
 * function (checking builders, as a rule). Only what this module calls.
 */
public class CheckedSolutionService extends SolutionService {

    private final Function<AppContext, ? extends ResultsBuilder<?>> _builderFactory;

    /** A service whose builders the function makes from the shell's context. */
    public CheckedSolutionService(final Function<AppContext, ? extends ResultsBuilder<?>> inBuilderFactory) {
        _builderFactory = inBuilderFactory;
    }

    @Override
    protected ResultsBuilder<?> newResultsBuilder() {
        return _builderFactory.apply(getContext());
    }
}
