/*
 * Adds each queued rule result to a plain collection: a collection result contributes all its
 * elements, while any other value, null included, is added as a single element.
 */
package com.talbero.control.portal.optimization.agv.rules;

import java.util.Collection;

public class RulesThreadManagerMutableCollectionWrapper implements IRulesThreadManagerMutable {

  public RulesThreadManagerMutableCollectionWrapper(final Collection inCollection) {
    _mutableCollection = inCollection;
  }

  @Override
  public void updateFieldValue(final Object inFieldValue) {
    if (inFieldValue instanceof Collection) {
      _mutableCollection.addAll((Collection)inFieldValue);
    } else {
      _mutableCollection.add(inFieldValue);
    }
  }

  private Collection<Object> _mutableCollection;

}
