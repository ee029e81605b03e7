/*
 * Fixed priority levels. Each level's index is its ordinal, from URGENT at 0 to LOW at 3, and its
 * keys are the constant name.
 */
package com.talbero.control.rise.aht.model;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public enum PriorityLevelEnum implements IPriorityLevel {

  URGENT,   // lowest number
  HIGH,
  MEDIUM,
  LOW;    // highest number

  @Override
  public int getIndex () {
    return ordinal();
  }

  @Override
  public int getZeroBasedIndex () {
    return ordinal();
  }

  @Override
  public void setIndex (int inRelativeIndex, int inBaseIndex) {
    // The index cannot be reassigned. The call only checks that it gets a zero base and the
    // constant's own ordinal, and throws otherwise.
    Preconditions.checkState(inBaseIndex == 0 && inRelativeIndex == ordinal());
  }


  @NotNull
  @Override
  public Serializable getGkey () {
    return name();
  }

  @NotNull
  @Override
  public String getNameKey () {
    return name();
  }
}
