/*
 * Receives cluster-wide ECI SQL query update events. Each event is applied by passing the query
 * name, content and adapter scope from its parameters to the ECI facade bean, which reports into
 * the supplied message collector.
 */
package com.talbero.control.presentation.controller;

import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.framework.events.cluster.AbstractClusterableComponent;
import com.talbero.framework.events.cluster.ClusterableEvents;
import com.talbero.framework.events.handler.ComponentEventMessage;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ClusterableEciSqlQueryUpdateHandler extends AbstractClusterableComponent {
  private static final Logger LOGGER = Logger.getLogger(ClusterableEciSqlQueryUpdateHandler.class);

  public ClusterableEciSqlQueryUpdateHandler() {
    super(ClusterableEvents.CLUSTERABLE_ECI_SQL_QUERY_UPDATE_HANDLER);
  }

  @Override
  public void onEvent(@NotNull ComponentEventMessage inEventMsg, @NotNull MessageCollector inOutMc) {
    Map<String, Serializable> params = inEventMsg.getParams();
    // Null or empty parameters are logged and dropped, so such an event never reaches the facade.
    if (params == null || params.isEmpty()) {
      LOGGER.error(String.format("Didn't process message %s as there are no needed message parameters", inEventMsg));
      return;
    }
    String queryName = (String) params.get(EciClientProperties.ECI_SQL_QUERY_NAME.getProperty());
    String queryContent = (String) params.get(EciClientProperties.ECI_SQL_QUERY_CONTENT.getProperty());
    // Scope is optional and is passed through even when null or blank, while name and content must
    // both be non-blank. Parameter values must be Strings, or the casts throw.
    String scope = (String) params.get(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty());
    if (StringUtils.isBlank(queryName) || StringUtils.isBlank(queryContent)) {
      LOGGER.error(String.format("Didn't process message %s as there are no needed message parameters", params));
      return;
    }
    // The facade is looked up on every event rather than cached.
    IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");
    eciFacade.updateEciSqlQuery(scope, inOutMc, queryName, queryContent);
  }
}
