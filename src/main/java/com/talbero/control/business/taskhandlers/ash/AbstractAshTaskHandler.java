/*
 * Base for the ASH workflow task handlers below: it accepts only the ASH equipment kind and
 * supplies the ASH task delegate through which each handler acts.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.framework.business.Roastery;

import org.jetbrains.annotations.NotNull;

public class AbstractAshTaskHandler extends AbstractTaskHandler {
    @NotNull
    public IAshTaskDelegate getAshTaskDelegate() {
        // The delegate is fetched from the "ashTasks" bean only while the field is null, so a
        // delegate placed by the setter, or fetched earlier, is reused.
        if (_ashTaskDelegate == null) {
            _ashTaskDelegate = (IAshTaskDelegate) Roastery.getBean("ashTasks");
        }
        return _ashTaskDelegate;
    }

    public void setAshTaskDelegate(@NotNull IAshTaskDelegate inAshTaskDelegate) {
        _ashTaskDelegate = inAshTaskDelegate;
    }

    @Override
    protected boolean isSupportedCheKind(CheKindEnum inCheKindEnum) {
        return inCheKindEnum == CheKindEnum.ASH;
    }

    // -- Members
    private IAshTaskDelegate _ashTaskDelegate;
}
