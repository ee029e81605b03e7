/*
 * Solve completion event that adds two settable slots, the calculator settings and the input
 * calculators, to the default AGV solve completion event.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.portal.solver.events.DefaultAgvSolveCompletionEvent;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;

import java.util.List;
import java.util.Set;

/**
 * Solve completion event that carries the calculator settings and input calculators.
 */

public class AgvExcelReadInputCalculatorsSolveCompletionEvent extends DefaultAgvSolveCompletionEvent
{
    /**
     * Null until setCalculatorSettings is called. The getter returns the same set that was stored,
     * not a copy.
     */
    private Set< ISnapshotCalculatorSetting > _calculatorSettings = null;
    /**
     * Stored and returned as the same list reference, so a change made through either the caller's
     * reference or the getter's result is visible through the other.
     */
    private List< IIlogInputCalculator > _calculatorList = null;

    public Set< ISnapshotCalculatorSetting > getCalculatorSettings()
    {
        return _calculatorSettings;
    }

    public void setCalculatorSettings(Set< ISnapshotCalculatorSetting > inCalculatorSettings)
    {
        _calculatorSettings = inCalculatorSettings;
    }

    public List< IIlogInputCalculator > getCalculatorList()
    {
        return _calculatorList;
    }

    public void setCalculatorList(List< IIlogInputCalculator > inCalculatorList)
    {
        _calculatorList = inCalculatorList;
    }
}
