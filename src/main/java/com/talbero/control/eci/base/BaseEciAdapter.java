/*
 * An ECI adapter that hands its id and property source to the parent class and reports itself as
 * ACTIVE on every call, without checking any connection or queue.
 */
package com.talbero.control.eci.base;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.control.util.PropertyGettable;

import org.jetbrains.annotations.NotNull;

public class BaseEciAdapter extends AbstractEciAdapter {
  public BaseEciAdapter(@NotNull String inAdapterId, @NotNull PropertyGettable<String> inStringPropertyGettable) {
    super(inAdapterId, inStringPropertyGettable);
  }

  @Override
  public @NotNull EciAdapterStatusEnum getStatus() {
    return EciAdapterStatusEnum.ACTIVE;
  }
}
