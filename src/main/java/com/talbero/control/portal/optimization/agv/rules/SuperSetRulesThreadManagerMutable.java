package com.talbero.control.portal.optimization.agv.rules;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Routes each entry of a map result to the mutable registered under the same key. Keys with no
 * registered mutable are ignored.
 */
public class SuperSetRulesThreadManagerMutable implements IRulesThreadManagerMutable {

  /**
   * @param inSuperSet A map of wrapped objects, where the entry is the key and ref in the original
   *                   It's considered "superset" because we're treating this mutable wrapper as a subset
   *                   of a superior, larger map object, or wrapping a set of multiple refs into a larger one
   *                   with the resection of irrelevant keys and values, so all of these can be ignored.
   */
  public SuperSetRulesThreadManagerMutable(@NotNull final Map<Serializable, IRulesThreadManagerMutable> inSuperSet) {
    _superSet = inSuperSet;
  }

  @Override
  public void updateFieldValue(final Object inFieldValue) {
    try {
      Map<Serializable, Object> fieldValues = (Map)inFieldValue;

      for (Map.Entry<Serializable, Object> entry : fieldValues.entrySet()) {
        IRulesThreadManagerMutable mutable = _superSet.get(entry.getKey());
        if (mutable != null) {
          mutable.updateFieldValue(entry.getValue());
        }
      }
    } catch (ClassCastException e) {
      // This also catches casts failing inside a nested mutable, after earlier entries were
      // applied. A null value is not a ClassCastException, so it escapes.
      LOGGER.error("Issue mutating an object via a rule-based thread manager" + e);
    }
  }

  private final Map<Serializable, IRulesThreadManagerMutable> _superSet;
  private static final Logger LOGGER = Logger.getLogger(SuperSetRulesThreadManagerMutable.class);


}
