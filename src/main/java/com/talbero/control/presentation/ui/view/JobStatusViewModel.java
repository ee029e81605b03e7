/*
 * Immutable job status entry for a point of work, with its values also placed in the inherited
 * compressible value list; create only forwards to the constructor.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import org.jetbrains.annotations.NotNull;

public class JobStatusViewModel extends StringCompressibleModel {

  public JobStatusViewModel(final Long inPowGkey,
                            @NotNull final String inType,
                            @NotNull final String inDescription,
                            final int inCount,
                            final boolean inAlert) {
    _powGkey = inPowGkey;
    _type = inType;
    _description = inDescription;
    _count = inCount;
    _alert = inAlert;
    // The value list puts _powGkey last even though the constructor takes it first, giving the
    // slots type, description, count, alert and point-of-work gkey. A null gkey stays as a null
    // entry.
    _compressibleModelFieldValues =
        Lists.newArrayList(_type, _description, _count, _alert,
                           _powGkey);
  }

  public static JobStatusViewModel create(final Long inPowGkey,
                                          @NotNull final String inType,
                                          @NotNull final String inDescription,
                                          final int inCount,
                                          final boolean inAlert) {
    return new JobStatusViewModel(inPowGkey, inType, inDescription, inCount, inAlert);
  }

  private final Long _powGkey;
  private final String _type;
  private final String _description;
  private final int _count;
  private final boolean _alert;

}
