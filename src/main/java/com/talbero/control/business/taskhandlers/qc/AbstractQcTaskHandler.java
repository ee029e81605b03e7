/*
 * Base for QC workflow task handlers. It limits the supported equipment kind to QC and holds the
 * delegate that subclasses pass event data to. The no-argument constructor takes the delegate from
 * the "qcTasks" bean, while the other constructor or the setter supplies one directly.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.framework.business.Roastery;

import org.jetbrains.annotations.NotNull;

public class AbstractQcTaskHandler extends AbstractTaskHandler{

    private IQcTaskDelegate _qcTaskDelegate;

    public AbstractQcTaskHandler() {
        _qcTaskDelegate = (IQcTaskDelegate) Roastery.getBean("qcTasks");
    }

    public AbstractQcTaskHandler(IQcTaskDelegate inQcTaskDelegate) {
        _qcTaskDelegate = inQcTaskDelegate;
    }

    @Override
    protected boolean isSupportedCheKind(CheKindEnum inCheKindEnum) {
        // Any other kind gives false, including null.
        return  (inCheKindEnum == CheKindEnum.QC);
    }

    @NotNull
    
    public IQcTaskDelegate getQcTaskDelegate() {
        return _qcTaskDelegate;
    }

    /**
     * Setting Delegate
     *
     * @param inQcTaskDelegate IQcTaskDelegate
     */
    
    public void setQcTaskDelegate(@NotNull final IQcTaskDelegate inQcTaskDelegate) {
        _qcTaskDelegate = inQcTaskDelegate;
    }
}
