/*
 * Holds the AHT control actions that a solve-completion event hands out; they are set from outside
 * and read back through getControlActions.
 */
package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;

import java.util.ArrayList;
import java.util.Collection;

public class TestAgvSchedulerSolveCompletionEvent implements IAgvSchedulerSolveCompletionEvent
{
    private ArrayList<IAhtControlAction> controlActions = new ArrayList<>();

    public void setControlActions(Collection<IAhtControlAction> inControlActions)
    {
        // Clearing first makes each call replace the previous actions instead of appending to
        // them.
        controlActions.clear();
        controlActions.addAll(inControlActions);

    }

    @Override
    public Collection<IAhtControlAction> getControlActions()
    {
        return controlActions;
    }
}
