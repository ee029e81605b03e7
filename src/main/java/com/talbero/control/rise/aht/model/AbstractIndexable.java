/*
 * Base for named model objects that get an optimizer index. The name serves as both the global key
 * and the name key, and the index stays at -1 until setIndex assigns one.
 */
package com.talbero.control.rise.aht.model;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.IIndexableObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractIndexable implements IIndexableObject {

  private final String _name;
  private int _index = -1;

  protected AbstractIndexable (final String inName) {
    _name = inName;
  }


  @Override
  @NotNull
  public final Serializable getGkey () {
    return _name;
  }


  @NotNull
  @Override
  public final String getNameKey () {
    return _name;
  }


  @Override
  public int getIndex () {
    return _index;
  }


  @Override
  public int getZeroBasedIndex () {
    return _index;
  }


  @Override
  public void setIndex (final int inRelativeIndex, final int inBaseIndex) {
    // Only a base of zero is accepted, so the relative index is stored unchanged and getIndex and
    // getZeroBasedIndex always return the same value.
    Preconditions.checkArgument(inBaseIndex == 0);
    _index = inRelativeIndex;
  }


  @Override
  public String toString () {
    return getClass().getSimpleName() + '{' +
           "_name='" + _name + '\'' +
           ", _index=" + _index +
           '}';
  }


}
