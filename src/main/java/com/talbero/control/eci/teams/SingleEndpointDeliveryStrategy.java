package com.talbero.control.eci.teams;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DeliveryStrategy implementation that doesn't consider the eciMessageMap contents, thus always ends up at the same endpoint.
 */
public class SingleEndpointDeliveryStrategy implements IEciEsbMessageDeliveryStrategy {
  /**
   * The endpoint is fixed at construction. Every message map goes to it, whatever its contents.
   */
  public SingleEndpointDeliveryStrategy(@NotNull String inEndpoint) {
    _endPoint = inEndpoint;
  }

  @Nullable
  @Override
  public String getEsbDeliveryEndpoint(@NotNull Map<String, Object> inEciMessageMap) {
    return _endPoint;
  }

  private String _endPoint;
}
