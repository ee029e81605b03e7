package com.talbero.control.portal.optimization.agv.rules;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Replaces the contents of the wrapped set on every update.
 */
public class RulesThreadManagerMutableIndexSetReplaceWrapper implements IRulesThreadManagerMutable {

  public RulesThreadManagerMutableIndexSetReplaceWrapper(@NotNull final IndexSet<IIndexableObject> inSet) {
    _mutableSet = inSet;
  }

  /**
   * @param inFieldValue Takes whatever collection or IndexSet is given to this method as its contents,
   *                     and directly injects those contents into the original mutable.
   */
  @Override
  public void updateFieldValue(final Object inFieldValue) {
    // First, clear.
    _mutableSet.clear();

    // Then re-add
    if (inFieldValue instanceof Collection) {
      // Collection is tested before IndexSet, so a value that is both is merged as a Collection.
      _mutableSet.addAll((Collection)inFieldValue);
    } else if (inFieldValue instanceof IndexSet) {
      _mutableSet.addAll(((IndexSet)inFieldValue).getCollection());
    } else {
      // The set was already cleared, so an unsupported value, including null, leaves it empty
      // rather than unchanged.
      LOGGER.error("Issue mutating an object via a rule-based thread manager: " + inFieldValue);
    }
  }

  private IndexSet<IIndexableObject> _mutableSet;

  private static final Logger LOGGER = Logger.getLogger(RulesThreadManagerMutableIndexSetReplaceWrapper.class);

}
