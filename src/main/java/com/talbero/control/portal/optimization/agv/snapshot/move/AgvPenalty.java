/*
 * Pairs a control action type with a map from scheduler parameter profile to a penalty value. The
 * constructor takes the type's gkey and name key once and stores the given map itself, not a copy.
 * The getter therefore exposes the caller's map, including any later changes to it.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AgvPenalty
    extends AbstractIndexableObject implements IAgvPenalty
{
  private final Serializable                   _gkey;
  private final String                         _nameKey;
  private final IAhtControlActionType          _controlActionType;
  private final Map<IAhtSchedulerParameterProfile, Double> _priorityPenalty;

  public AgvPenalty(@NotNull IAhtControlActionType inControlActionType,
          @NotNull Map<IAhtSchedulerParameterProfile, Double> inPriorityPenalty)
  {
    // A null type throws a NullPointerException before any field is set. A null penalty map is not
    // caught here and is returned unchanged by the getter.
    if (inControlActionType == null)
      throw new NullPointerException();
    _gkey = inControlActionType.getGkey();
    _nameKey = inControlActionType.getNameKey();
    _controlActionType = inControlActionType;
    _priorityPenalty = inPriorityPenalty;
  }

  @NotNull
  @Override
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
  public Map<IAhtSchedulerParameterProfile, Double> getPriorityPenalty()
  {
    return _priorityPenalty;
  }

  @Override
  public String toString()
  {
    // Leaves the penalty map out of the text, showing only the two keys.
    return "AgvPenalty[_gkey:" + _gkey + ", _nameKey:" + _nameKey + "]";
  }
}
