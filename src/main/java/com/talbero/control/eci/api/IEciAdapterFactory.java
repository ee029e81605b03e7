package com.talbero.control.eci.api;

import com.talbero.framework.util.BizFailure;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the ECI adapter of a given id.
 */
public interface IEciAdapterFactory {

  /**
   * @param inAdapterClass the class the adapter must be an instance of
   * @param inEciAdapterId the id of the adapter
   * @return the adapter of the given id
   * @throws BizFailure if there is no such adapter or it is not of the given class
   */
  @NotNull
  <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass, @NotNull String inEciAdapterId) throws BizFailure;
}
