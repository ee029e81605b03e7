/*
 * Takes the candidate move collection from the model reader context and posts it as an event to
 * the context's problem solver. When no solver is configured the candidates are read but not
 * posted, and the context is left as it was.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.IProblemSolver;

import org.apache.log4j.Logger;

public class AscCandidateMoveTestComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        ICandidateMoveCollection moves = inContext.getCandidateMoves();

        IProblemSolver problemSolver = inContext.getConfigProvider().getProblemSolver();
        // A null solver is a normal case here: the run goes on without posting rather than
        // failing, so reader chains without a solver still work.
        if (problemSolver != null) {
            problemSolver.postEvent(moves);
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(AscCandidateMoveTestComponent.class);
}
