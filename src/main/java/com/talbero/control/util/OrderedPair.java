package com.talbero.control.util;

import org.jetbrains.annotations.Nullable;

/**
 * Ordered tuple of a pair of type objects. Either value may be null.
 */
public class OrderedPair<T1, T2> implements IOrderedPair<T1, T2> {

  /**
   * Constructor.
   *
   * @param  inFirstValue the type 1 field, possibly null
   * @param  inSecondValue the type 2 field, possibly null
   */
  public OrderedPair(@Nullable T1 inFirstValue, @Nullable T2 inSecondValue) {
    _firstValue = inFirstValue;
    _secondValue = inSecondValue;
  }

  /**
   * Bit mask of present values: 1 if the first value is non-null, 2 if the second value is non-null.
   *
   * @return  value type bit mask
   */
  public final int getValueType() {
    // Both values set gives 3, only the first gives 1, only the second gives 2, neither gives 0.
    // The getters are used, so subclass overrides affect the mask.
    int rangeType = 0;
    if(getFirstValue() != null) {
      rangeType |= 1;
    }
    if(getSecondValue() != null) {
      rangeType |= 2;
    }
    return rangeType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public T1 getFirstValue() {
    return _firstValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public T2 getSecondValue() {
    return _secondValue;
  }

  private final T1 _firstValue;
  private final T2 _secondValue;
}
