/*
 * Routes adapter queries either to adapter instances from an adapter factory or to the eci-client.
 * The choice is made on each call from whether the property reader reports the eci service as
 * enabled. With the service off, the factory is loaded lazily and can be replaced through the
 * override setter; both use the shared volatile factory field, and loading is synchronized so
 * concurrent callers do not each create one. With the service on, adapter ids become eci
 * coordinates, and calls go to the clientAdapter bean looked up from the eci-client's Spring
 * context. The SQL query and yard crane transport order methods always use the eci-client,
 * whatever the service flag says.
 */
package com.talbero.control.eci.gateway.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.client.api.IEciClientBootstrapServiceSupplier;
import com.talbero.control.eci.client.api.IEciClientHelper;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.eci.client.service.api.IEciClientAdapterFacade;
import com.talbero.eci.common.exception.EciException;
import com.talbero.eci.common.util.StatusEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;

@SuppressWarnings({"UnqualifiedInnerClassAccess", "unchecked"})

/**
 * this facade has 3 ways of communicating with eci adapter -
 * 1. EciAdapter/EciAdapterFactory instances direct access. this is for not supervised eci adapters.
 *
 * 2. calls from mule to eci-client.
 *
 * 3. calls from this class to eci-client.
 */
public class EciFacadeImpl implements IEciFacade {

  // The factory may be replaced or cleared later; when it is null at use time,
  // loadEciAdapterFactory fetches one from EciAdapterHelper.
  public EciFacadeImpl(@NotNull IEciAdapterFactory inEciAdapterFactory,
                       @NotNull IEciClientPropertyReader inPropertyReader,
                       @NotNull IEciClientBootstrapServiceSupplier inEciClientBootstrapServiceSupplier,
                       @NotNull IEciClientHelper inEciClientHelper) {
    _eciAdapterFactory = inEciAdapterFactory;
    _eciClientBootstrapServiceSupplier = inEciClientBootstrapServiceSupplier;
    _propertyReader = inPropertyReader;
    _eciClientHelper = inEciClientHelper;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public EciAdapterStatusEnum getStatus(@NotNull String inAdapterID) {
    // With the eci service off, the adapter instance reports its own status and no eci-client call
    // is made.
    if (!_propertyReader.isEciServiceEnabled()) {
      loadEciAdapterFactory();
      IEciAdapter eciAdapter = _eciAdapterFactory.getEciAdapter(IEciAdapter.class, inAdapterID);
      return eciAdapter.getStatus();
    }
    // Only on the service-enabled path is the base adapter reported ACTIVE directly, without
    // asking the eci-client.
    if ("base".equals(inAdapterID)) {
      return EciAdapterStatusEnum.ACTIVE;
    }
    // The facade is fetched outside the try, so a failure to reach the eci-client context
    // propagates instead of becoming ERROR.
    IEciClientAdapterFacade eciClientAdapterFacade = getEciClientAdapterFacade();
    StatusEnum status = null;
    try {
      String scope = _propertyReader.getEciCoordinates(inAdapterID);
      status = eciClientAdapterFacade.getStatus(scope);
    } catch (Exception inE) {
      LOGGER.error("Error getting eci client status:" + inE.getMessage());
      return EciAdapterStatusEnum.ERROR;
    }
    // Translates the eci-client status through the static map; EnumMap.get yields null for a
    // status without an entry.
    return STATUS_ENUM_MAPPER.get(status);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ValueHolder> getAllEciSqlQueries(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector) {
    IEciClientAdapterFacade eciClientAdapterFacade = getEciClientAdapterFacade();
    // The scope comes from the user context, and the same scope picks the active adapter type that
    // labels every row.
    String scope = EciClientUtils.getScope(inUserContext);
    Map<String, String> adapterQueries;
    try {
      adapterQueries = eciClientAdapterFacade.getAllSqlQueries(scope);
    } catch (EciException inE) {
      inOutMessageCollector.appendMessage(BizFailure.create(ControlPropertyKeys.ECI_ERROR_FETCHING_DEFAULT_SQL_QUERIES, null));
      return Collections.emptyList();
    }
    List<ValueHolder> defaultSqlQueries = Lists.newArrayList();
    String activeAdapterName = _propertyReader.getEnabledEciAdapterType(scope);
    for (Map.Entry<String, String> entry : adapterQueries.entrySet()) {

      //Insert query name and arguments

      ValueObject valueObject = new ValueObject("TABLE_ECI_SQL_QUERY_OVERRIDE");
      // Each query becomes one row keyed by adapter name and query name, so adapter type tls with
      // query findJobs gives primary key tls:findJobs.
      valueObject.setEntityPrimaryKey(activeAdapterName + ":" + entry.getKey());
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_ADAPTER_NAME, activeAdapterName);
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_QUERY_NAME, entry.getKey());
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_QUERY_CONTENT, entry.getValue());
      // These rows are the built-in queries, so the creator is -system- and the audit and gkey
      // fields are empty strings.
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_CREATOR, "-system-");
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_CREATED, "");
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_CHANGER, "");
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_CHANGED, "");
      valueObject.setFieldValue(ControlGuiMetafield.ESQ_GKEY, "");
      defaultSqlQueries.add(valueObject);
    }
    return defaultSqlQueries;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateEciSqlQuery(@NotNull String inScope, @NotNull MessageCollector inOutMessageCollector, @NotNull String inQueryName, @NotNull String inQueryContent) {
    IEciClientAdapterFacade eciClientAdapterFacade = getEciClientAdapterFacade();
    // Only one query is sent per call, as a single-entry map of name to content.
    Map<String, String> updatedQuery = Collections.singletonMap(inQueryName, inQueryContent);
    // An empty scope ends the call after logging, with no update and nothing added to the message
    // collector.
    if (inScope.isEmpty()) {
      LOGGER.error("scope for the given request is empty");
      // TODO add the fail message
      return;
    }
    eciClientAdapterFacade.updateSqlQueries(inScope, updatedQuery);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Updated eci sql query with " + updatedQuery);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean doesYardCraneTransportOrderExist(@NotNull String inScope, long inWorkAssignmentGkey) {
    // Passes straight to the eci-client whatever the service flag says, so its result and
    // exceptions reach the caller unchanged.
    return getEciClientAdapterFacade().doesYardCraneTransportOrderExist(inScope, inWorkAssignmentGkey);
  }

  /**
   * Loads a command queue record
   *
   * @param inScope  scope
   * @param inCQGkey command queue gkey
   */
  @Override
  public Collection<Map<String, Object>> loadCommandQueueRecord(@NotNull String inScope, long inCQGkey) {
    return getEciClientAdapterFacade().loadCommandQueueRecord(inScope, inCQGkey);
  }

  /**
   * Processes yard crane transport order updates
   *
   * @param inScope   scope
   * @param inUpdates transport order updates
   */
  @Override
  public void processYardCraneTransportOrderUpdates(@NotNull String inScope, @NotNull Collection<Map<String, Object>> inUpdates) {
    getEciClientAdapterFacade().processYardCarneTransportOrderUpdates(inScope, inUpdates);
  }

  /**
   * Acknowledge transport order in eci client
   *
   * @param inScope                 scope
   * @param inTransportOrderUpdates updates
   */
  @Override
  public void acknowledgeYardCraneTransportOrder(@NotNull String inScope, @NotNull Map<String, Object> inTransportOrderUpdates) {
    getEciClientAdapterFacade().acknowledgeTransportOrder(inScope, inTransportOrderUpdates);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("ReturnOfNull")
  @Override
  @Nullable
  public UserContext getEciUserContext(@NotNull String inEciAdapterId) {
    // With the service on, the user context comes from the client helper; otherwise it comes from
    // the adapter the factory returns for this id.
    if (_propertyReader.isEciServiceEnabled()) {
      return _eciClientHelper.getEciUserContext(inEciAdapterId);
    }
    loadEciAdapterFactory();
    return _eciAdapterFactory.getEciAdapter(IEciAdapter.class, inEciAdapterId).getUserContext();
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("ReturnOfNull")
  @Override
  @Nullable
  public String getOutboundFieldTransformer(@NotNull String inEciAdapterId) {
    if (_propertyReader.isEciServiceEnabled()) {
      // The adapter id is first mapped to eci coordinates, and those coordinates key the
      // transformer name in the properties.
      return _propertyReader.getOutboundFieldTransformer(_propertyReader.getEciCoordinates(inEciAdapterId));
    }
    loadEciAdapterFactory();
    return _eciAdapterFactory.getEciAdapter(IEciAdapter.class, inEciAdapterId).getOutboundFieldTransformerName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void setEciAdapterFactoryOverride(@Nullable IEciAdapterFactory inEciAdapterFactory) {
    // Passing null makes the next factory-path call reload the factory from EciAdapterHelper.
    _eciAdapterFactory = inEciAdapterFactory;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("ReturnOfNull")
  @Override
  @Nullable
  public String getInboundFieldTransformer(@NotNull String inEciAdapterId) {
    if (_propertyReader.isEciServiceEnabled()) {
      // The same coordinate-keyed lookup as the outbound case, for the inbound transformer name.
      return _propertyReader.getInboundFieldTransformer(_propertyReader.getEciCoordinates(inEciAdapterId));
    }
    loadEciAdapterFactory();
    return _eciAdapterFactory.getEciAdapter(IEciAdapter.class, inEciAdapterId).getInboundFieldTransformerName();
  }

  private IEciClientAdapterFacade getEciClientAdapterFacade() {
    // The context and bean are looked up on every call rather than held, so each call uses
    // whatever context the supplier currently returns.
    ApplicationContext eciClientContext = _eciClientBootstrapServiceSupplier.get().getEciClientContext();
    // Guava's checkNotNull throws NullPointerException with this message when the eci-client has
    // no context.
    Preconditions.checkNotNull(eciClientContext, "Error initializing eci-client");
    return (IEciClientAdapterFacade) eciClientContext.getBean("clientAdapter");
  }

  // Synchronized like the setter, so a load and an override cannot interleave; the volatile field
  // lets unsynchronized readers see the loaded factory.
  private synchronized void loadEciAdapterFactory() {
    if (_eciAdapterFactory == null) {
      _eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
    }
  }

  private final IEciClientBootstrapServiceSupplier _eciClientBootstrapServiceSupplier;
  private volatile IEciAdapterFactory _eciAdapterFactory;
  private final IEciClientPropertyReader _propertyReader;
  private final IEciClientHelper _eciClientHelper;

  // Maps eci-client status values onto the control status enum; it is filled once in the static
  // block below and only read afterwards.
  private static final Map<StatusEnum, EciAdapterStatusEnum> STATUS_ENUM_MAPPER = new EnumMap<StatusEnum, EciAdapterStatusEnum>(StatusEnum.class);

  static {
    STATUS_ENUM_MAPPER.put(StatusEnum.ACTIVE, EciAdapterStatusEnum.ACTIVE);
    STATUS_ENUM_MAPPER.put(StatusEnum.INACTIVE, EciAdapterStatusEnum.INACTIVE);
    STATUS_ENUM_MAPPER.put(StatusEnum.CONNECTED, EciAdapterStatusEnum.CONNECTED);
    STATUS_ENUM_MAPPER.put(StatusEnum.DISCONNECTED, EciAdapterStatusEnum.DISCONNECTED);
    STATUS_ENUM_MAPPER.put(StatusEnum.ERROR, EciAdapterStatusEnum.ERROR);
    STATUS_ENUM_MAPPER.put(StatusEnum.CONFIG_ERROR, EciAdapterStatusEnum.CONFIG_ERROR);
    STATUS_ENUM_MAPPER.put(StatusEnum.UNKNOWN, EciAdapterStatusEnum.UNKNOWN);
  }

  private static final Logger LOGGER = Logger.getLogger(EciFacadeImpl.class);

}
