/*
 * Immutable counter for one status type and description at a point of work, with a count and an
 * alert flag, flattened into a value list.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import org.jetbrains.annotations.NotNull;

public class JobStatusModel extends StringCompressibleModel {

  public JobStatusModel(Long inPowGkey, @NotNull String inType, @NotNull String inDescription, int inCount, boolean inAlert) {

    _powGkey = inPowGkey;
    _type = inType;
    _description = inDescription;
    _count = inCount;
    _alert = inAlert;

    // _powGkey is declared first but placed last in this list, after the alert flag. List
    // positions, not declaration order, decide where each value appears.
    _compressibleModelFieldValues = Lists.newArrayList(_type, _description, _count, _alert, _powGkey);
  }

  public static JobStatusModel create(Long inPowGkey, @NotNull String inType, @NotNull String inDescription, int inCount, boolean inAlert) {
    return new JobStatusModel(inPowGkey, inType, inDescription, inCount, inAlert);
  }
  
  private final Long _powGkey;
  private final String _type;
  private final String _description;
  private final int _count;
  private final boolean _alert;
}
