/*
 * Gives ASC solve strategies typed access to the solver's data provider, configuration provider
 * and solve context by casting what getProblemSolver() returns, so each accessor assumes the ASC
 * implementations were installed and throws ClassCastException otherwise. It also builds a
 * completion event from the unsolved original model and snapshot, and opens resources by path as
 * memory-aware streams.
 */
package com.talbero.control.business.asc;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.optimization.util.MemoryAwareInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;

/**
 * A base strategy class, providing utilities and convenience methods for subclasses.
 */
public abstract class AbstractAscSolveStrategy extends AbstractSolveStrategy {

	/**
	 * Create Solution with the original model when asc-scheduler is not run
	 */
	protected AscSolveCompletionEvent createSolutionWhenSchedulerNotRun() {
		// The event carries the original model and snapshot unchanged, so consumers receive the
		// pre-solve state as the result.
		AbstractAscDataProvider dataProvider = getDataProvider();
		return new AscSolveCompletionEvent(dataProvider.getOriginalModel(), dataProvider.getOriginalSnapshot());
	}

	protected AbstractAscDataProvider getDataProvider() {
		return (AbstractAscDataProvider)getProblemSolver().getDataProvider();
	}

	protected IAscProblemSnapshot getProblemSnapshot(){
		return getDataProvider().getProblemSnapshot();
	}
	
	protected IAscConfigurationProvider getConfigProvider() {
		return (IAscConfigurationProvider) getProblemSolver().getConfigurationProvider();
	}
	
	protected static InputStream getResourceStream(String inFilePath) throws IOException {
    	Resource resource = ResourceUtils.loadResource(inFilePath);
        // A missing resource surfaces as FileNotFoundException, a subclass of IOException, so
        // callers handle it through the declared exception.
        if (resource == null) {
            throw new FileNotFoundException("Resource not found at " + inFilePath);
        }
        // The caller owns the returned stream and must close it.
        return new MemoryAwareInputStream(resource.getInputStream());
    }
	
	/**
	 * Convenience method for getting the Solve Context.
	 *
	 * @return SolveContext
	 */
	protected AscSchedulerSolveContext getSolveContext() {
		return (AscSchedulerSolveContext) getProblemSolver().getSolveContext();
	}
}
