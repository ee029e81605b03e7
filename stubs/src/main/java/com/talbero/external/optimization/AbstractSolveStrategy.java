package com.talbero.external.optimization;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's base solve strategy: only what this module calls. */
public abstract class AbstractSolveStrategy extends AbstractOptimizationCallback implements ISolveStrategy {

    /**
     * Solves the problem the data provider gathered.
     *
     * @return the result of the solve
     */
    @Override
    public abstract ISolveCompletionEvent executeStrategy();

    /**
     * @return the messages gathered by the problem solver this strategy is wired into
     */
    protected MessageCollector getMessageCollector() {
        return getProblemSolver().getMessageCollector();
    }

    /**
     * Starts timing code: later {@link #reportInterval(String)} calls log the time since this start at the given
     * level, when it is at least the given threshold.
     *
     * @param inLevel the level the intervals are logged at
     * @param inThresholdMillis the shortest interval that is logged
     */
    protected void startCodeTimer(@NotNull final Level inLevel, final long inThresholdMillis) {
        _timerLevel = inLevel;
        _timerThresholdMillis = inThresholdMillis;
        _timerStartMillis = System.currentTimeMillis();
    }

    /**
     * Logs the time since the timer was started, after the given text.
     *
     * @param inMessage the text logged before the interval
     */
    protected void reportInterval(final String inMessage) {
        final long elapsedMillis = System.currentTimeMillis() - _timerStartMillis;
        if (_timerLevel != null && elapsedMillis >= _timerThresholdMillis) {
            log(_timerLevel, inMessage + elapsedMillis + " ms");
        }
    }

    private Level _timerLevel;
    private long _timerThresholdMillis;
    private long _timerStartMillis;
}
