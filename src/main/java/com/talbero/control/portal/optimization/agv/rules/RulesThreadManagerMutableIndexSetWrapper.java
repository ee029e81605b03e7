/*
 * Merges queued rule results into an IndexSet without clearing it first. Collections and IndexSets
 * contribute all their elements, and a single indexable object is added on its own. Any other
 * value, null included, is logged as an error and dropped, so a rule returning an unexpected type
 * leaves the set unchanged.
 */
package com.talbero.control.portal.optimization.agv.rules;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RulesThreadManagerMutableIndexSetWrapper implements IRulesThreadManagerMutable {

  public RulesThreadManagerMutableIndexSetWrapper(@NotNull final IndexSet<IIndexableObject> inSet) {
    _mutableSet = inSet;
  }

  @Override
  public void updateFieldValue(final Object inFieldValue) {
    // Checked first, so any result that is a Collection takes this branch even if it also matches
    // a later type.
    if (inFieldValue instanceof Collection) {
      _mutableSet.addAll((Collection)inFieldValue);
    } else if (inFieldValue instanceof IndexSet) {
      _mutableSet.addAll(((IndexSet) inFieldValue).getCollection());
    } else if (inFieldValue instanceof IIndexableObject) {
      _mutableSet.add(( IIndexableObject) inFieldValue);
    } else {
      LOGGER.error("Issue mutating an object via a rule-based thread manager: " + inFieldValue);
    }
  }

  private final IndexSet<IIndexableObject> _mutableSet;

  private static final Logger LOGGER = Logger.getLogger(RulesThreadManagerMutableIndexSetWrapper.class);

}
