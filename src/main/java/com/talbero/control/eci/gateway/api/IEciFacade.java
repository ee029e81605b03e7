package com.talbero.control.eci.gateway.api;

import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The gateway of N4 to the ECI adapters: their status, SQL queries, yard crane transport orders and settings.
 */
public interface IEciFacade {

  /**
   * @return the status of the given adapter
   */
  @NotNull
  EciAdapterStatusEnum getStatus(@NotNull String inAdapterID);

  /**
   * @return the ECI SQL queries of the adapter of the user context's scope
   */
  List<ValueHolder> getAllEciSqlQueries(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector);

  /**
   * Updates the text of the named ECI SQL query of the given scope.
   */
  void updateEciSqlQuery(@NotNull String inScope, @NotNull MessageCollector inOutMessageCollector, @NotNull String inQueryName,
                         @NotNull String inQueryContent);

  /**
   * @return whether a yard crane transport order exists for the given work assignment
   */
  boolean doesYardCraneTransportOrderExist(@NotNull String inScope, long inWorkAssignmentGkey);

  /**
   * @return the records of the given command queue entry
   */
  Collection<Map<String, Object>> loadCommandQueueRecord(@NotNull String inScope, long inCQGkey);

  /**
   * Processes updates of yard crane transport orders.
   */
  void processYardCraneTransportOrderUpdates(@NotNull String inScope, @NotNull Collection<Map<String, Object>> inUpdates);

  /**
   * Acknowledges a yard crane transport order.
   */
  void acknowledgeYardCraneTransportOrder(@NotNull String inScope, @NotNull Map<String, Object> inTransportOrderUpdates);

  /**
   * @return the user context of the given adapter; or null
   */
  @Nullable
  UserContext getEciUserContext(@NotNull String inEciAdapterId);

  /**
   * @return the name of the outbound field transformer of the given adapter; or null
   */
  @Nullable
  String getOutboundFieldTransformer(@NotNull String inEciAdapterId);

  /**
   * @return the name of the inbound field transformer of the given adapter; or null
   */
  @Nullable
  String getInboundFieldTransformer(@NotNull String inEciAdapterId);

  /**
   * Sets the adapter factory to use instead of the default one; null to use the default again.
   */
  void setEciAdapterFactoryOverride(@Nullable IEciAdapterFactory inEciAdapterFactory);
}
