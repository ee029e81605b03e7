package com.talbero.control.eci.api;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An adapter to one equipment control system: its identity, user context, message router and lifecycle.
 */
public interface IEciAdapter {

  /**
   * Called before the ESB configuration of the adapter is loaded.
   */
  void preInitialize();

  /**
   * Called after the ESB configuration of the adapter is loaded.
   */
  void postInitialize();

  /**
   * Called before the ESB configuration of the adapter is unloaded.
   */
  void preFinalize();

  /**
   * @return the id of this adapter
   */
  @NotNull
  String getAdapterId();

  /**
   * @return the user context the adapter works in
   */
  UserContext getUserContext();

  /**
   * @return the name of the transformer applied to outbound fields; or null for none
   */
  @Nullable
  String getOutboundFieldTransformerName();

  /**
   * @return the name of the transformer applied to inbound fields; or null for none
   */
  @Nullable
  String getInboundFieldTransformerName();

  /**
   * @return the processor that routes the messages this adapter receives
   */
  IEciMapProcessor<?> getEciMessageRouter();

  /**
   * @return the current status of this adapter
   */
  EciAdapterStatusEnum getStatus();
}
