/*
 * Pairs a control action type with a map from period to drive stage. The constructor copies the
 * type's gkey and name key once and keeps the map reference unchanged. The getter hands back that
 * exact map, so edits made by the caller are visible here.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ActionStagingThroughPeriods
    extends AbstractIndexableObject implements IActionStagingThroughPeriods
{
  private final Serializable                   _gkey;
  private final String                         _nameKey;
  private final IAhtControlActionType          _controlActionType;
  private final Map<IPeriod, IAhtDriveStage>   _periodDriveStage;

  public ActionStagingThroughPeriods(@NotNull IAhtControlActionType inControlActionType,
          @NotNull Map<IPeriod, IAhtDriveStage> inPeriodDriveStage)
  {
    // A null type fails fast with a NullPointerException before any assignment. The map gets no
    // check, so a null map is kept and later returned.
    if (inControlActionType == null)
      throw new NullPointerException();
    _gkey = inControlActionType.getGkey();
    _nameKey = inControlActionType.getNameKey();
    _controlActionType = inControlActionType;
    _periodDriveStage = inPeriodDriveStage;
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
  public Map<IPeriod, IAhtDriveStage> getPeriodDriveStage()
  {
    return _periodDriveStage;
  }

  @Override
  public String toString()
  {
    // Prints only the keys and leaves out the per-period stages.
    return "ActionStagingThroughPeriods[_gkey:" + _gkey + ", _nameKey:" + _nameKey + "]";
  }
}
