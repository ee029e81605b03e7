/*
 * Gives ASC solve strategies access to the solver's data provider, problem snapshot, configuration
 * provider and solve context by casting what the problem solver returns. A context-level
 * configuration override takes priority over the default provider. Resource streams are opened
 * from file paths, and a missing resource raises FileNotFoundException. When the scheduler is not
 * run, a completion event is built from the provider's original model and snapshot.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.core.io.Resource;

public abstract class AbstractAscSolveStrategy extends AbstractSolveStrategy {

    /**
     * One static lock shared by every instance of every subclass loaded with this class. Nothing
     * in this class acquires it.
     */
    public static final Lock ILOG_CP_SHARED_LOCK = new ReentrantLock();

    /**
     * The event carries the original model and snapshot unchanged, so a run that skips the
     * scheduler still reports a complete result.
     */
    protected AscSolveCompletionEvent createSolutionWhenSchedulerNotRun(){
        AbstractAscDataProvider dataProvider = getDataProvider();
        return new AscSolveCompletionEvent(dataProvider.getOriginalModel(), dataProvider.getOriginalSnapshot());
    }

    protected AbstractAscDataProvider getDataProvider() {
        return (AbstractAscDataProvider)getProblemSolver().getDataProvider();
    }

    protected IAscProblemSnapshot getProblemSnapshot() {
        return getDataProvider().getProblemSnapshot();
    }

    protected IAscConfigurationProvider getConfigProvider() {
        return (IAscConfigurationProvider)getProblemSolver().getConfigurationProvider();
    }

    /**
     * The override from the solve context wins when it is non-null. Otherwise the solver's default
     * configuration provider is used.
     */
    protected IAscConfigurationProvider resolveConfigProvider(AscSchedulerSolveContext inSolveContext) {
        IAscConfigurationProvider configProvider = inSolveContext.getConfigProviderOverride();
        if (configProvider == null) {
            //use the default
            configProvider = getConfigProvider();
        }

        return configProvider;
    }

    protected static InputStream getResourceStream(String inFilePath) throws IOException {
        Resource resource = ResourceUtils.loadResource(inFilePath);
        // A null resource is turned into FileNotFoundException, so callers never get a null
        // stream. Closing the returned stream is up to the caller.
        if (resource == null) {
            throw new FileNotFoundException("Resource not found at " + inFilePath);
        }
        return resource.getInputStream();
    }

    protected AscSchedulerSolveContext getSolveContext() {
        return (AscSchedulerSolveContext)getProblemSolver().getSolveContext();
    }
}
