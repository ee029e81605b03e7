/*
 * Turns QC unassigned-identified, unassigned-image-captured and unidentified-handled bus events
 * into a QC WorkAssignment and the WorkAssignment events that follow from it. process reads the
 * event fields and looks up an existing WorkAssignment gkey through the newest DSPT EcEvent for
 * the QC and unit reference. It then either records a UCID/UCIM EcEvent for later replay or
 * dispatches a new assignment through the controlBizFacade bean. Once a gkey is known,
 * publishAnyDelayedEvents replays the recorded UCID/UCIM EcEvents of that unit reference and links
 * each one to the gkey. Both publish overloads end in the injected client or, when none is set,
 * the eventBusPublisher bean.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.FlowLogger;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the ECI_QC_UNASSIGNED_IDENTIFIED, ECI_QC_UNASSIGNED_IMAGE_CAPTURED and ECI_QC_UNIDENTIFIED_HANDLED
 * events: creates the QC WorkAssignment and publishes the resulting WorkAssignment events.
 */
public class QcDispatcherEventBusProcessor extends BaseEciEventBusProcessor
{
  private static final Logger LOGGER = Logger.getLogger(QcDispatcherEventBusProcessor.class);
  /**
   * Shared by every publish call as the handler for the bus client's responses.
   */
  private static final IEventBusBaseResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);
  /**
   * Records each received event as passing from eventBus to qcEventHandler, and each published
   * event with qcEventHandler as its only actor.
   */
  private static final FlowLogger FLOW_LOGGER = new FlowLogger();
  private static final String FLOWLOG_ACTOR_EVENT_BUS = "eventBus";
  private static final String FLOWLOG_ACTOR_QC_EVENT_HANDLER = "qcEventHandler";

  /**
   * Stays null until the setter is called. It is read on every publish, so a client set later
   * takes effect for the next event.
   */
  private IEventBusClient _eventBusClient;

  /**
   * Sets the client used for publishing; when null, the "eventBusPublisher" bean is used.
   * @param inEventBusClient
   */
  public void setEventBusClient(@Nullable final IEventBusClient inEventBusClient)
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("setEventBusClient(%s)", inEventBusClient));
    }
    _eventBusClient = inEventBusClient;
  }

  /**
   * Only unit reference and QC id are required. The handled event creates the WorkAssignment.
   * UCID/UCIM events are recorded and only replayed once a WorkAssignment exists.
   */
  @Override
  public void process(@NotNull final IBusEvent inEvent, @Nullable final Map inProperties,
                      @NotNull final MessageCollector inOutMessageCollector)
  {
    // Logged before any validation, so rejected events still appear in the flow log.
    FLOW_LOGGER.log(this.getClass().getSimpleName(), inEvent.getEventId(),
                    String.format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()),
                    FLOWLOG_ACTOR_EVENT_BUS, FLOWLOG_ACTOR_QC_EVENT_HANDLER);

    final String   incomingEventType              = inEvent.getEventType();
    // These casts run before validation, so a field holding another type throws ClassCastException
    // here rather than producing a severe message.
    final String   qcId                           = (String)inEvent.getFieldValue(ArgoField.CHE_SHORT_NAME);
    final Serializable adapterId                  = (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID);
    final String   qcCommandId                    = (String)inEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER);
    final String   presumedUnitId                 = (String)inEvent.getFieldValue(EciBizMetafield.ECI_PRESUMED_UNIT_ID);
    final String   unitReference                  = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
    final String   transactionId                  = (String)inEvent.getFieldValue(EciBizMetafield.ECI_TRANSACTION_ID);
    final Serializable craneLiftMode              = (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
    final Serializable measuredWeight             = (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
    // Only its LocPosition is passed to dispatchQcAssignment, while the whole EciPosition is
    // forwarded in the published attributes.
    final EciPosition originEciPos                = (EciPosition)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
    final Serializable currEciPos                 = (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
    final Serializable prevEciPos                 = (Serializable)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_POSITION);
    final Date updatedTime                        = (Date)inEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
    final Date createdTime                        = (Date)inEvent.getFieldValue(EciBizMetafield.ECI_COMMANDS_CREATED_TIME);

    // note: only the presence of the unit reference and the QC id is validated here.
    if (unitReference != null && qcId != null)
    {
      // Stays null for UCID/UCIM; those branches return before any publish, so the null never
      // reaches publish, which would throw.
      final BusEventTypeEnum resolvedEventType;
      final String ecEventTypeForDelayedPublishing;

      // resolve the event type to publish, or the EcEvent type to record for delayed publishing.
      if (BusEventTypeEnum.ECI_QC_UNASSIGNED_IDENTIFIED.getName().equals(incomingEventType))
      {
        resolvedEventType = null;
        // Must match the "UCID" that publishAnyDelayedEvents filters on and maps to
        // ECI_QC_CONTAINER_IDENTIFIED.
        ecEventTypeForDelayedPublishing = "UCID";
      }
      else if (BusEventTypeEnum.ECI_QC_UNASSIGNED_IMAGE_CAPTURED.getName().equals(incomingEventType))
      {
        resolvedEventType = null;
        // Must match the "UCIM" that publishAnyDelayedEvents maps to
        // ECI_QC_CONTAINER_IMAGE_CAPTURED.
        ecEventTypeForDelayedPublishing = "UCIM";
      }
      else if (BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getName().equals(incomingEventType))
      {
        // Only this branch can go on to create a WorkAssignment and publish
        // ECI_QC_CONTAINER_HANDLED.
        resolvedEventType = BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED;
        ecEventTypeForDelayedPublishing = null;
      }
      else
      {
        // invalid event type.
        deliverSevereMessage("ignoring message; Invalid event type received: " + inEvent,
                inOutMessageCollector);
        // Returns before any query, so unknown event types touch no data.
        return;
      }

      // check if the WorkAssignment(gkey) already exists for the unit reference, based on creation of a DSPT EcEvent.
      final DataQuery existWaQuery = QueryUtils.createDomainQuery("EcEvent")
              .addDqField(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)
              .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, qcId))
              .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, unitReference))
              .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "DSPT"))
              .addDqPredicate(PredicateFactory.isNotNull(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
              .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));

      // Descending gkey order makes row 0 the newest DSPT EcEvent when several match.
      final BizResponse existWaResponse = CrudDelegate.doDomainQuery(inEvent.getUserContext(), existWaQuery);
      Serializable waGkey = null;

      // A null result or zero rows leaves waGkey null, which means no WorkAssignment exists yet.
      if (existWaResponse.getQueryResult() != null
              && existWaResponse.getQueryResult().getTotalResultCount() > 0)
      {
        // The isNotNull predicate keeps this value from being null, and it is read as a Long.
        waGkey = (Long)existWaResponse.getQueryResult().getValue(0, ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY);
      }

      // Looked up on every event that passes validation and the type check.
      final IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");

      // Non-null exactly for the UCID and UCIM branches.
      if (ecEventTypeForDelayedPublishing != null)
      {
        // If message is of UCID or UCIM type, assume that this message came before: ECI_QC_CONTAINER_HANDLED.
        // ---> so delay the delivery of message, until the ECI_QC_CONTAINER_HANDLED message is received later...
        final String identifiedUnitId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
        // The event is recorded on both paths below, and any replay runs only after this call.
        controlBizFacade.registerCasUnitEcEvent(inEvent.getUserContext(), inOutMessageCollector, qcId,
                ecEventTypeForDelayedPublishing, unitReference, identifiedUnitId);

        // A WorkAssignment already exists, so the recorded events are replayed now instead of
        // waiting for the handled event.
        if (waGkey != null)
        {
          // resending any previously recorded messages to the event bus, else not required.
          publishAnyDelayedEvents(inEvent.getUserContext(), waGkey, unitReference);
        }
        else
        {
          LogUtils.forceLogAtInfo(LOGGER, "not creating QC WorkAssignment on " + incomingEventType
                  + ", delaying till ECI_QC_CONTAINER_HANDLED comes for REFERENCE ID: " + unitReference);
        }
        // UCID/UCIM events never reach dispatchQcAssignment.
        return;
      }
      else if (waGkey != null)
      {
        // A repeated handled event for an already assigned unit reference is dropped, logged only
        // at debug level, and adds nothing to the collector.
        LOGGER.debug("ignoring message; WorkAssignment[" + waGkey + "] has already been created for REFERENCE ID: " +
                unitReference);
        return;
      }

      // now finally create the WorkAssignment.
      assert waGkey == null;

      // Returns the new WorkAssignment gkey. A null return or any error in the collector counts as
      // failure below.
      waGkey = controlBizFacade.dispatchQcAssignment(inEvent.getUserContext(), inOutMessageCollector, qcId,
              unitReference, transactionId, presumedUnitId, qcCommandId,
              (originEciPos != null ? originEciPos.getLocPosition() : null), true, createdTime);

      // hasError covers the whole collector, so an error already in it from before this call also
      // leads to the else branch.
      if (!inOutMessageCollector.hasError() && waGkey != null)
      {
        // Capacity 16 covers the twelve entries. WORKASSIGNMENT_GKEY is required because publish
        // uses it as the event's primary key field.
        final Map<MetafieldId, Serializable> attributes = new MapBuilder<MetafieldId, Serializable>(16)
                .put(ArgoField.WORKASSIGNMENT_GKEY, waGkey)
                .put(EciBizMetafield.ECI_ADAPTER_ID, adapterId)
                .put(EciBizMetafield.ECI_PRESUMED_UNIT_ID, presumedUnitId)
                .put(EciBizMetafield.ECI_UNIT_REFERENCE, unitReference)
                .put(EciBizMetafield.ECI_TRANSACTION_ID, transactionId)
                .put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, craneLiftMode)
                .put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, measuredWeight)
                .put(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION, originEciPos)
                .put(EciBizMetafield.ECI_UNIT_PREV_POSITION, prevEciPos)
                .put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, currEciPos)
                .put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, createdTime)
                .put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, updatedTime)
                .getMap();

        // resolvedEventType is ECI_QC_CONTAINER_HANDLED here, since only that branch gets this
        // far.
        publish(inEvent.getUserContext(), resolvedEventType, attributes);

        // resending any previously recorded messages to the event bus, else not required.
        publishAnyDelayedEvents(inEvent.getUserContext(), waGkey, unitReference);

        // Status is taken from the incoming event, not from the WorkAssignment just created.
        final Object waStatusEnum = inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

        // When COMPLETED, the order is: handled event, replayed events, handled event again, then
        // ECI_QC_ORDER_COMPLETED. All of them use the same attributes map.
        if (WaStatusEnum.COMPLETED.equals(waStatusEnum))
        {
          // publish the handled event again, followed by the order completion.
          publish(inEvent.getUserContext(), resolvedEventType, attributes);
          publish(inEvent.getUserContext(), BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, attributes);
        }
      }
      else
      {
        // waGkey can be non-null here when the collector already holds an error, and it is then
        // shown as the GKEY.
        deliverSevereMessage(String.format(
                "Error creating WorkAssignment(GKEY=%s) for unit reference ID(%s)", waGkey, unitReference),
                inOutMessageCollector);
      }
    }
    else
    {
      // Either a missing unit reference or a missing QC id ends up here, and nothing is queried.
      deliverSevereMessage("ignoring message; required field value(s) missing from event bus message: " + inEvent,
              inOutMessageCollector);
    }
  }

  /**
   * Publishes the previously recorded UCID/UCIM EcEvents of the unit reference for the given WorkAssignment.
   * @param inUserContext
   * @param inWaGkey
   * @param inUnitReference
   */
  private void publishAnyDelayedEvents(@NotNull final UserContext inUserContext, @NotNull final Serializable inWaGkey,
                                       @NotNull final Serializable inUnitReference)
  {
    // fetch the recorded UCID/UCIM EcEvents of the unit reference that have no WorkAssignment yet.
    final DataQuery earlierEventQuery = QueryUtils.createDomainQuery("EcEvent")
            .addDqField(ArgoField.ECEVENT_GKEY)
            .addDqField(ArgoField.ECEVENT_UNIT_ID_NAME)
            .addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
            .addDqField(ArgoField.ECEVENT_TYPE)
            .addDqField(ArgoField.ECEVENT_TYPE_DESCRIPTION)
            .addDqField(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitReference))
            .addDqPredicate(PredicateFactory.isNull(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
            .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, new Object[]{"UCID", "UCIM"}))
            .addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY));

    // Unlike the DSPT lookup, this filters by unit reference only and not by QC id. Ascending gkey
    // order replays events in the order they were recorded.
    final BizResponse earlierIdResponse = CrudDelegate.doDomainQuery(inUserContext, earlierEventQuery);
    // Used without a null check, unlike the result in process.
    final QueryResult earlierIdResult = earlierIdResponse.getQueryResult();

    // Zero rows publishes nothing. Each replayed EcEvent is then linked to the WorkAssignment, so a
    // later call does not publish it again.
    for (int i = 0; i < earlierIdResult.getTotalResultCount(); i++)
    {
      final Long ecEventGkey             = (Long)earlierIdResult.getValue(i, ArgoField.ECEVENT_GKEY);
      final String ecEventTypeDesc       = (String)earlierIdResult.getValue(i, ArgoField.ECEVENT_TYPE_DESCRIPTION);
      // Capacity 4 is enough for the at most three entries.
      final Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(4);
      final BusEventTypeEnum busEventType;

      // The EcEvent.TypeDescription value : UCID or UCIM
      attributes.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
      attributes.put(EciBizMetafield.ECI_UNIT_REFERENCE, inUnitReference);

      // Only UCID carries the unit id stored on the EcEvent. UCIM sends just the WorkAssignment
      // gkey and the unit reference.
      if ("UCID".equals(ecEventTypeDesc))
      {
        busEventType = BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED;
        final Serializable unitId = (Serializable)earlierIdResult.getValue(i, ArgoField.ECEVENT_UNIT_ID_NAME);
        attributes.put(EciBizMetafield.ECI_UNIT_ID, unitId);
      }
      else if ("UCIM".equals(ecEventTypeDesc))
      {
        busEventType = BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED;
      }
      else
      {
        LOGGER.error("skipping unexpected EcEvent type=" + ecEventTypeDesc);
        // A skipped row stays unlinked and is returned again by later calls.
        continue;
      }

      LogUtils.forceLogAtInfo(LOGGER, "publishing previously recorded " + busEventType.getName()
              + "(" + inWaGkey + ") for REFERENCE ID: " + inUnitReference + ", based on the EC event " + ecEventGkey);

      // Published before linking. If the link below fails, the row still matches the query and is
      // published again on the next call.
      publish(inUserContext, busEventType, attributes);

      final FieldChanges changes = new FieldChanges();
      changes.setFieldChange(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkey);
      final BizRequest biz = new BizRequest(inUserContext);
      // Sets ECEVENT_WORK_ASSIGNMENT_GKEY on the single EcEvent keyed by ecEventGkey. That takes
      // the row out of the isNull filter above.
      biz.addCrudOperation(new CrudOperation(null, 2, "EcEvent", changes, new Serializable[]{ecEventGkey}));
      if (CrudDelegate.executeBizRequest(biz, "processCrud").hasError())
      {
        // The failure is only logged. The loop goes on, and nothing reaches the caller's
        // collector.
        LOGGER.error("could not link the EC event " + ecEventGkey + " to WorkAssignment(" + inWaGkey + ")");
      }
    }
  }

  /**
   * Returns the bean id constant declared below.
   */
  @NotNull
  public String getAfterTestComponentBeanId()
  {
    return QC_MANAGER_EVENT_BUS_TEST_COMPONENT;
  }

  private static final String QC_MANAGER_EVENT_BUS_TEST_COMPONENT = "qcManagerEventBusTestComponent";

  /**
   * Logs at error and appends a SEVERE ECI_PROCESSING_ERROR, using the text as both the message
   * and its only parameter.
   */
  private static void deliverSevereMessage(@NotNull final String inErrorMessage, @NotNull final MessageCollector inOutMessageCollector)
  {
    LOGGER.error(inErrorMessage);
    inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR,
            inErrorMessage, new Object[]{inErrorMessage});
  }

  /**
   * Send a message centered around a given domain entity.
   * @param inUserContext
   * @param inEventType
   * @param inAttributes key=value pairs to include as part of the message.
   */
  @SuppressWarnings("unchecked")
  protected void publish(@NotNull final UserContext inUserContext, @NotNull final BusEventTypeEnum inEventType,
    @NotNull final Map<MetafieldId, Serializable> inAttributes)
  {
    // Checked at runtime despite @NotNull, so a null type fails before any event is built or
    // logged.
    if (inEventType == null)
    {
      throw new NullPointerException("publish(): requires non null inEventType");
    }

    // The event is built around the WorkAssignment entity, with WORKASSIGNMENT_GKEY as the primary
    // key field taken from inAttributes.
    final IBusEvent event = new BaseBusEvent(inUserContext,
      inEventType.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, inAttributes);

    publish(event);
  }
  
  /**
   * Uses the "eventBusPublisher" bean if _eventBusClient has not been assigned.
   *
   * @param inEvent Non null.
   */
  private void publish(@NotNull IBusEvent inEvent)
  {
    final IEventBusClient client;

    // The bean is looked up again on every publish while no client is injected.
    if (_eventBusClient == null)
    {
      client = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
    }
    else
    {
      client = _eventBusClient;
    }
    
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("publishing(%s)", inEvent));
    }

    FLOW_LOGGER.log(this.getClass().getSimpleName(), inEvent.getEventId(),
                    String.format("%s(%s)", inEvent.getEventType(), inEvent.getEntityPrimaryKey()),
                    FLOWLOG_ACTOR_QC_EVENT_HANDLER);

    // Sent without properties, and responses go to the shared RESPONSE_HANDLER.
    client.publish(inEvent,null, RESPONSE_HANDLER);
  }
}
