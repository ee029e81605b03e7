/*
 * Answers CHE names per kind or over all kinds, and registers as a timeline component under a
 * typed key of its own, so other components can find it by KEY.
 */
package com.talbero.control.timelines.model.chekind;

import com.talbero.control.timelines.control.ITimelineComponent;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Set;

/**
 * Knows which kind of CHE each CHE name of the events is.
 */
public interface ICheKindManager extends ITimelineComponent {

  /**
   * There is one key for the interface, so every implementation is looked up under the same key,
   * whatever its class.
   */
  TypedKey<ICheKindManager> KEY = TypedKey.forClass(ICheKindManager.class);

  /**
   * @param inCheKind a kind of CHE
   * @return the names of the CHEs of that kind
   */
  Set<String> getCheNames(CheKind inCheKind);

  /**
   * @return the names of all CHEs
   */
  Set<String> getCheNames();

  @Override
  default TypedKey<ICheKindManager> getComponentKey() {
    return KEY;
  }
}
