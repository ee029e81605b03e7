/*
 * Immutable productivity gauge holding three integers named green, yellow and red plus the current
 * value, listed in that order.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

public class ProductivityModel extends StringCompressibleModel {

  public static ProductivityModel create(int inGreen, int inYellow, int inRed, int inValue) {
    return new ProductivityModel(inGreen, inYellow, inRed, inValue);
  }

  public ProductivityModel(int inGreen, int inYellow, int inRed, int inValue) {
    _green = inGreen;
    _yellow = inYellow;
    _red = inRed;
    _value = inValue;

    _compressibleModelFieldValues = Lists.newArrayList(_green, _yellow, _red, _value);
  }

  /**
   * Only the current value has a getter. The green, yellow and red values leave this class only
   * through the value list.
   */
  public int getValue() {
    return _value;
  }

  private final int _green;
  private final int _yellow;
  private final int _red;
  private final int _value;
}
