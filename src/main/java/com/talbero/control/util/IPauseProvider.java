package com.talbero.control.util;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Pauses before an emulated response message is sent.
 */
public interface IPauseProvider {

  /**
   * Pauses as long as the provider decides for the response message.
   *
   * @param inEciResponseMessageMap the fields of the response message about to be sent
   */
  void pause(@NotNull Map<String, Object> inEciResponseMessageMap);
}
