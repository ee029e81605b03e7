package com.talbero.optimization.rise.search.iteration;

import org.apache.log4j.Logger;

/** Stand-in for the optimisation library's listener that logs each new best score of a search. */
public class NewHighScoreLogger implements IterationListener {

    private static final Logger LOGGER = Logger.getLogger(NewHighScoreLogger.class);

    @Override
    public void afterIteration(final IterationRecord inRecord) {
        if (inRecord.isNewBest()) {
            LOGGER.info("new best score at iteration " + inRecord.getIterationNumber() + ": " + inRecord.getAcceptedScore());
        }
    }
}
