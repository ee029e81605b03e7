/*
 * Contract for building an AGV model's workers; AgvWorkerProvider implements it by loading the
 * pool's AGVs and attaching their pending moves.
 */
package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IAgvWorkerProvider {

    /**
     * Interface fields are implicitly static and final, so this id is a shared constant.
     */
    public String BEAN_ID = "agvWorkerProvider";

    public Collection<IAgvWorker> provideAgvWorkers(@NotNull IAgvModel inAgvModel) throws BizViolation;
}
