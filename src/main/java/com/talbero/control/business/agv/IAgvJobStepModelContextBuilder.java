package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the job step model contexts registered for an AHT model.
 */
public interface IAgvJobStepModelContextBuilder {
	/** Builds the registered job step model contexts. */
	Collection<IAhtJobStepModelContext> buildRegisteredJobStepModelContexts(@NotNull IAhtModel inAgvModel);
}
