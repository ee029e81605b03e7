package com.talbero.control.eci.teams;

import com.talbero.control.eci.api.IEciDateConverter;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * IEciDateConverter implementation that passes the date value through as-is for use by the Teams ECI adapter.
 */
public class TeamsDateConverter implements IEciDateConverter {
  @Override
  public Date getN4DateFromEciDate(@NotNull String inAdapterId, @NotNull Date inEciDate) {
    // No zone or offset shift is applied in either direction. The same Date is returned and the
    // adapter id is ignored.
    return inEciDate;
  }

  @Override
  public Date getEciDateFromN4Date(@NotNull String inAdapterId, @NotNull Date inN4Date) {
    return inN4Date;
  }
}
