package com.talbero.control.portal.optimization.zup.calculators;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;

/**
 * Keeps a symmetric relation in a Guava HashBasedTable. addPair writes both (a, b) and (b, a), so
 * isPair gives the same answer in either order, and adding a pair again leaves one cell each way.
 * getAllPairedObjects returns a read-only view of an element's row keys; it is empty for an
 * unknown element and reflects pairs added later.
 */
public class TablePairRelationship<T> implements IPairRelationship<T> {
  @Override
  public void addPair(T inElement, T inOtherElement) {
    _table.put(inElement, inOtherElement, Boolean.TRUE);
    _table.put(inOtherElement, inElement, Boolean.TRUE);
  }

  @Override
  public boolean isPair(T inElement, T inOtherElement) {
    return _table.contains(inElement, inOtherElement);
  }

  @Override
  public Collection<T> getAllPairedObjects(T inElement) {
    return Collections.unmodifiableCollection(_table.row(inElement).keySet());
  }

  private final Table<T, T, Boolean> _table = HashBasedTable.create();
}
