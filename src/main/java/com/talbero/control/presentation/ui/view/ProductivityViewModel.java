/*
 * Four integers for a productivity display, stored as fields and in the inherited compressible
 * value list in the order green, yellow, red, value; create only forwards to the constructor.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

public class ProductivityViewModel extends StringCompressibleModel {

  public ProductivityViewModel(final int inGreen,
                               final int inYellow,
                               final int inRed,
                               final int inValue) {
    _green = inGreen;
    _yellow = inYellow;
    _red = inRed;
    _value = inValue;

    // Example from the test suite: arguments (32, 24, 16, 44) give the list [32, 24, 16, 44]. No
    // range or ordering between the three thresholds is checked.
    _compressibleModelFieldValues =
        Lists.newArrayList(_green, _yellow, _red, _value);
  }
  public static ProductivityViewModel create(final int inGreen,
                                             final int inYellow,
                                             final int inRed,
                                             final int inValue) {
    return new ProductivityViewModel(inGreen, inYellow, inRed, inValue);
  }

  private final int _green;
  private final int _yellow;
  private final int _red;
  private final int _value;
}
