package com.talbero.optimization.rise.search.iteration;

import org.apache.log4j.Logger;

/** Stand-in for the optimisation library's listener that logs every n-th iteration of a search. */
public class EveryIterationLogger implements IterationListener {

    private static final Logger LOGGER = Logger.getLogger(EveryIterationLogger.class);

    private final int _every;

    /**
     * @param inEvery log the iterations whose number this divides
     */
    public EveryIterationLogger(final int inEvery) {
        _every = Math.max(1, inEvery);
    }

    @Override
    public void afterIteration(final IterationRecord inRecord) {
        if (inRecord.getIterationNumber() % _every == 0) {
            LOGGER.info(inRecord.toString());
        }
    }
}
