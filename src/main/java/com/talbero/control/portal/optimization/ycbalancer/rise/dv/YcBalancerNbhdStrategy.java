package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.nbhd.strategy.AbstractNbhdStrategy;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;

import org.apache.log4j.Logger;

/**
 * Nbhd strategy for YC balancing.  The strategy has two phases: In phase one, moved to balance blocks are restricted
 * to blocks with demand deficit.  If no moves exist that pass the restriction, the strategy makes one attempt to
 * switch to phase two, in which restriction against moves to non-deficit blocks is lifted.
 */
public class YcBalancerNbhdStrategy extends AbstractNbhdStrategy {

    private static final Logger LOGGER = Logger.getLogger(YcBalancerNbhdStrategy.class);

    @Override
    protected void initSub(AppContext inContext) {
        super.initSub(inContext);

        final YcBalancerProblemData data = inContext.findResource(RiseResources.PROBLEM_DATA);
        _nbhd = new YcBalancerAssignNbhd(data);
        // The search always starts in phase one.
        _nbhd.setRestrictMovesToBlocksWithDeficit(true);
        _iterationRecord = inContext.findResource(SearchResources.ITERATION_RECORD);
    }

    /**
     * Returns the single nbhd while it still yields moves. When phase one runs dry, the deficit
     * restriction is lifted once and the nbhd retried. Null tells the search to terminate and is
     * returned only when phase two is unproductive too.
     */
    public Nbhd nextNbhd(Solution inSolution) {
        if (!_nbhd.isProductive(inSolution)) {
            if (switchToPhaseTwo()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("entering phase two because nbhd did not produce any moves, iteration=" +
                            _iterationRecord.getIterationNumber());
                }

                if (_nbhd.isProductive(inSolution)) {
                    return _nbhd;
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("nbhd does not produce any moves, terminating search, iteration=" +
                        _iterationRecord.getIterationNumber());
            }

            return null;
        }

        return _nbhd;
    }

    /**
     * One-way switch: returns true only on the call that clears the deficit restriction. Every
     * later call returns false and changes nothing.
     */
    protected boolean switchToPhaseTwo() {
        // currently there is only one possible switch - from moved restricted to blocks with deficit to all blocks
        final boolean prevValue = _nbhd.isRestrictMovesToBlocksWithDeficit();

        if (prevValue) {
            _nbhd.setRestrictMovesToBlocksWithDeficit(false);
            return true;
        }

        return false;
    }

    /**
     * A repeat solution first triggers phase two; a repeat while already in phase two raises the
     * stop flag. The stop condition is looked up only on that path, so no app context is needed
     * otherwise.
     */
    public void afterIteration(IterationRecord inRecord) {
        if (inRecord.isAlreadyVisited()) {
            if (switchToPhaseTwo()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("switching to phase two because we found a repeat solution " + _iterationRecord);
                }
            } else {
                final StopCondition stopCondition = findResource(SearchResources.STOP_CONDITION);
                stopCondition.setStopFlag("visited repeat solution");
            }
        }
    }

    /**
     * Accessor for unit testing.  During unit testing the strategy gets its app context set manually.  This facilitates
     * unit testing of search-oriented strategy methods.
     *
     * @param inContext app context, provides access to resources.
     */
    void setAppContext(AppContext inContext) {
        _appContext = inContext;
    }

    // here for easier unit testing, would otherwise be local variables
    YcBalancerAssignNbhd _nbhd;
    /**
     * Read only inside debug logging.
     */
    IterationRecord _iterationRecord;
}
