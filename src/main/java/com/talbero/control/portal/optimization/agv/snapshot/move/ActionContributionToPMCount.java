/*
 * Pairs a control action type with a map from period to a numeric contribution. The constructor
 * reads the type's gkey and name key once and stores the map reference as passed. The getter
 * therefore returns that same map, and later changes by the caller show through it.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ActionContributionToPMCount
    extends AbstractIndexableObject implements IActionContributionToPMCount
{
  private final Serializable                   _gkey;
  private final String                         _nameKey;
  private final IAhtControlActionType          _controlActionType;
  private final Map<IPeriod, Double>           _periodContribution;

  public ActionContributionToPMCount(@NotNull IAhtControlActionType inControlActionType,
          @NotNull Map<IPeriod, Double> inPeriodContribution)
  {
    // A null type is rejected with a NullPointerException before any field is set. The map is not
    // checked, so a null map is stored and returned as is.
    if (inControlActionType == null)
      throw new NullPointerException();
    _gkey = inControlActionType.getGkey();
    _nameKey = inControlActionType.getNameKey();
    _controlActionType = inControlActionType;
    _periodContribution = inPeriodContribution;
  }

  @Override
  @NotNull
  public Serializable getGkey()
  {
    return _gkey;
  }

  @NotNull
  @Override
  public String getNameKey()
  {
    return _nameKey;
  }

  @Override
  public Map<IPeriod, Double> getPeriodContribution()
  {
    return _periodContribution;
  }

  @Override
  public String toString()
  {
    // Only the two keys are printed, not the map, so the output stays short however many periods
    // there are.
    return "ActionContributionToPMCount[_gkey:" + _gkey + ", _nameKey:" + _nameKey + "]";
  }
}
