package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the AHT workers of an AHT model.
 */
public interface IAhtWorkerProvider {
    /** Provides the agv workers. */
    Collection<IAhtWorker> provideAgvWorkers(@NotNull IAhtModel inAgvModel) throws BizViolation;
}
