package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.quartz.BackgroundQuartzJob;
import com.talbero.framework.quartz.IBackgroundTask;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobExecutionContext;

/**
 * Applies AGV status events to the Che entity, registers status EC events, and cancels an AGV's
 * work assignments after it stays OUTOFSERVICE past a configured timeout.
 */
public class AgvStatusEventBusProcessor extends BaseEciEventBusProcessor {

  public static final String BEAN_ID = "agvStatusEventBusProcessor";

  /**
   * Builds field changes only for fields present in the event, so absent fields leave the stored
   * values untouched.
   */
  @Override
  public void process(@NotNull final IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Event start to process " + inEvent);
    }
    final Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);
    // Without a gkey there is no Che to update, so nothing is persisted and an error is added to
    // the collector.
    if (cheGkey == null) {
      errorMessage(String.format("che gkey is null for(%s)", inEvent), inOutMessageCollector);
      return;
    }
    final FieldChanges changes = new FieldChanges();
    if (inEvent.isFieldPresent(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS)) {
      String cheAutoCheOperationalStatus = (String) inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
      changes.setFieldChange(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheAutoCheOperationalStatus);
    }
    if (inEvent.isFieldPresent(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS)) {
      String cheAutoCheTechnicalStatus = (String) inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
      changes.setFieldChange(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, cheAutoCheTechnicalStatus);
    }
    LocPosition locPosition = (LocPosition) inEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
    final Date lastTime = (Date) inEvent.getFieldValue(ArgoField.CHE_LAST_TIME);
    String posSlot;
    if (locPosition == null) {
      posSlot = null;
    } else {
      changes.setFieldChange(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);
      posSlot = locPosition.getPosSlot();
    }
    // Derive the last position from the location position's slot, or fall back to the CHE_LAST_POSITION string of the event.
    if (posSlot != null && !posSlot.isEmpty()) {
      final String cheLastPosition = Che.cheLastPosition(locPosition.getPosLocType(), posSlot);
      changes.setFieldChange(ArgoField.CHE_LAST_POSITION, cheLastPosition);
    } else if (inEvent.isFieldPresent(ArgoField.CHE_LAST_POSITION)) {
      // use cheLastPosition as-is
      final String cheLastPosition = (String) inEvent.getFieldValue(ArgoField.CHE_LAST_POSITION);
      changes.setFieldChange(ArgoField.CHE_LAST_POSITION, cheLastPosition);
    }
    if (inEvent.isFieldPresent(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)) {
      Boolean cheSuspendAutoDispatch = (Boolean) inEvent.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
      changes.setFieldChange(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, cheSuspendAutoDispatch);
    }
    if (inEvent.isFieldPresent(ArgoField.CHE_ENERGY_STATE_ENUM)) {
      Object batteryState = inEvent.getFieldValue(ArgoField.CHE_ENERGY_STATE_ENUM);
      BatteryStateEnum batteryStateEnum;
      // A present but null battery state is stored as UNKNOWN. The value is stored as the enum
      // key, not the enum.
      if (batteryState != null) {
        batteryStateEnum = TransformersHelper.convertAutoDbBatteryStateN4((String) batteryState);
      } else {
        batteryStateEnum = BatteryStateEnum.UNKNOWN;
      }
      changes.setFieldChange(ArgoField.CHE_ENERGY_STATE_ENUM, batteryStateEnum.getKey());
    }
    if (inEvent.isFieldPresent(ArgoField.CHE_AUTO_CHE_RUNNING_HOURS)) {
      final Object runningHours = inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_RUNNING_HOURS);
      changes.setFieldChange(ArgoField.CHE_AUTO_CHE_RUNNING_HOURS, runningHours);
    }
    if (inEvent.isFieldPresent(ArgoField.CHE_LIFT_OPERATIONAL_STATUS)) {
      final Object liftCapability = inEvent.getFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS);
      changes.setFieldChange(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, liftCapability);
    }
    // The EC event is registered here, before the transaction, so it is registered whether or not
    // the Che is later found or automated.
    final CheStatusEnum cheStatusEnum = (CheStatusEnum) inEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM);
    if (inEvent.isFieldPresent(ArgoField.CHE_STATUS_ENUM) && cheStatusEnum != null) {
      registerEcEvent(inEvent.getUserContext(), cheGkey, cheStatusEnum, lastTime);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Register status change EcEvent for che(GKEY=%s): %s", cheGkey, cheStatusEnum));
      }
    }
    if (inEvent.isFieldPresent(ArgoField.CHE_ENERGY_LEVEL)) {
      Long cheEnergyLevel = (Long) inEvent.getFieldValue(ArgoField.CHE_ENERGY_LEVEL);
      changes.setFieldChange(ArgoField.CHE_ENERGY_LEVEL, cheEnergyLevel);
    }
    if (inEvent.isFieldPresent(ArgoField.CHE_IS_CHARGING)) {

      Boolean eventValue = (Boolean) inEvent.getFieldValue(ArgoField.CHE_IS_CHARGING);
      if (eventValue == null) {
        LOGGER.warn("CHE_IS_CHARGING is null in the event, setting to Boolean.FALSE");
        // We don't expect this field to be sent by ITV as null, only true/false
      }
      // convert to object boolean for consistency with other values.
      Boolean setValue = BooleanUtils.isTrue(eventValue) ? Boolean.TRUE : Boolean.FALSE;
      changes.setFieldChange(ArgoField.CHE_IS_CHARGING, setValue);
    }

    final UserContext userContext = inEvent.getUserContext();
    // Checked only when assertions are enabled.
    assert (userContext != null) : "user context is null";
    PersistenceTemplate pt = new PersistenceTemplate(userContext);
    final boolean[] skipUpdate = {false};
    MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        final Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
        // An unknown or non-automated Che ends this transaction and skips the update below.
        if (che == null) {
          LOGGER.warn("CHE with gkey " + cheGkey + " not found");
          skipUpdate[0] = true;
          return;
        }
        if (!che.isAutomatedChe()) {
          // AGVs are always automated; this condition limits the processing to AGV only events
          LOGGER.warn("Ignored attempt to change status of non-automated " + che);
          skipUpdate[0] = true;
          return;
        }

        // force the lastTime if the position is changing.
        final String oldCheLastPosition = che.getCheLastPosition();
        // LAST_TIME is only written when the position string differs from the stored one.
        // Objects.equals treats two nulls as equal, so an event with no position never sets it
        // while the stored position is null.
        final FieldChange cheLastPositionChange = changes.getFieldChange(ArgoField.CHE_LAST_POSITION);
        final String newCheLastPosition = cheLastPositionChange != null ? (String) cheLastPositionChange.getNewValue() : null;
        if (lastTime != null && !Objects.equals(oldCheLastPosition, newCheLastPosition)) {
          changes.setFieldChange(ArgoField.CHE_LAST_TIME, lastTime);
        }
        // Update the status on the current Che object.
        if (inEvent.isFieldPresent(ArgoField.CHE_STATUS_ENUM) && cheStatusEnum != null) {
          // The status is set on the loaded entity inside this transaction, using the event time.
          che.updateCheStatusEnum(cheStatusEnum, lastTime);
        }

        // Falls back to the stored flag when the event lacks the field. A present but null value
        // counts as false and leads to acknowledgement.
        Boolean cheAutoSuspendDispatch = inEvent.isFieldPresent(ArgoField.CHE_SUSPEND_AUTO_DISPATCH) ? (Boolean) inEvent.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH) : che.getCheSuspendAutoDispatch();
        // Service events are only recorded or acknowledged for a Che that is not online.
        if (!ControlUtils.isCheOnline(che)) {
          if (BooleanUtils.isTrue(cheAutoSuspendDispatch)) {
            ControlUtils.recordServiceEventCheOffline(cheGkey, userContext);
          } else {
            ControlUtils.acknowledgeServiceEventOnCheOnline(cheGkey, userContext);
          }
        }
      }
    });
    // A failed transaction is only logged; the collected changes are still sent below.
    if (mc.hasError()) {
      String complaint = String.format("could not get properties for cheGkey(%s)", cheGkey);
      LOGGER.error(String.format("%s: %s", complaint, mc));
    }
    if (skipUpdate[0]) {
      return;
    }

    // Updates the Che row keyed by cheGkey with every change collected above, including LAST_TIME
    // added in the transaction.
    CrudOperation crud = new CrudOperation(
        null, 2, "Che", changes, new Serializable[]{cheGkey}
    );

    BizRequest biz = new BizRequest(inEvent.getUserContext());
    biz.addCrudOperation(crud);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("applying changes for che(GKEY=%s): %s", cheGkey, changes));
    }
    BizResponse bizResponse = CrudDelegate.executeBizRequest(biz, "processCrud");

    // Only SEVERE errors are reported to the caller. Any other outcome goes on to the
    // out-of-service timeout handling.
    if (bizResponse.hasError() && bizResponse.containsMessageLevel(MessageLevel.SEVERE)) {
      inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ERROR_CRUD_XPE_CHE, null, null);
    } else {
      // when che status is OUTOFSERVICE, then cancel all WorkAssignments for such AGV if that OUTOFSERVICE state is
      // persisted for longer than ControlConfig.OUTOFSERVICE_AGV_TIMEOUT
      if (cheStatusEnum != null) {
        // Any non-null status is passed on, so a status other than OUTOFSERVICE clears a pending
        // timeout.
        handleAgvStatusUpdate(inEvent.getUserContext(), cheGkey, cheStatusEnum);
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Event finish to process " + inEvent);
    }
  }

  public String getAfterTestComponentBeanId() {
    return AGV_STATUS_EVENT_BUS_TEST_COMPONENT;
  }

  private static final String AGV_STATUS_EVENT_BUS_TEST_COMPONENT = "agvStatusEventBusTestComponent";

  /**
   * <p> OutOfService status update for every AGV starts a BackgroundTask to cancel its WorkAssignments after
   * ControlConfig.OUTOFSERVICE_AGV_TIMEOUT and its stored in a map; if the status update coming from ITV for an AGV
   * isn't OUTOFSERVICE, that AGV is removed from the map to skip any pending BackgroundTask; if the OUTOFSERVICE
   * status continues for that AGV, then WorkAssignments cancel will be invoked once the corresponding BackgroundTask
   * runs, which will also remove it from the map. </p>
   *
   * @param inAgvGkey    AGV GKEY
   * @param inAgvStatus  the latest AGV Status update from ITV
   */
  private void handleAgvStatusUpdate(@NotNull final UserContext inUserContext, @NotNull final Long inAgvGkey, @NotNull final CheStatusEnum inAgvStatus) {
    // At most one pending task per AGV. Repeated OUTOFSERVICE updates do not restart the timer, so
    // the timeout counts from the first such update.
    boolean isAgvAlreadyWaiting = _outOfServiceAgvsToBeTimedOut.containsKey(inAgvGkey);
    if (!CheStatusEnum.OUTOFSERVICE.equals(inAgvStatus)) {
      // this isn't 'continued out-of-service' status, remove from the map to skip any pending task cancel
      if (isAgvAlreadyWaiting) {
        _outOfServiceAgvsToBeTimedOut.remove(inAgvGkey);
      }
      // nothing else to do for the current update
      return;
    }

    // control comes here only if AGV status is OUTOFSERVICE for the latest update

    if (isAgvAlreadyWaiting) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("BackgroundTask was already scheduled for AGV(%s); skipping update", inAgvGkey));
      }
      return;
    }

    // start the timer for cancelling the WorkAssignments

    long timeoutMillis = ControlConfig.OUTOFSERVICE_AGV_TIMEOUT.getValue(inUserContext) * 1000L;

    IBackgroundTask backgroundTask = new IBackgroundTask() {
      private static final boolean DONT_CANCEL_IF_LADEN = true;
      @Override
      public void perform(final @NotNull JobExecutionContext inJobExecutionContext, final @NotNull UserContext inContext) {
        IBackgroundTask storedBackgroundTask = (IBackgroundTask) _outOfServiceAgvsToBeTimedOut.get(inAgvGkey);
        // Compared by identity. If the AGV left OUTOFSERVICE and re-entered it, a newer task
        // replaced this one in the map, so this older task skips and only the newest timer can
        // cancel work.
        if (storedBackgroundTask != null && storedBackgroundTask.equals(this)) {
          // make sure no other background-job got installed after this one
          LogUtils.forceLogAtInfo(LOGGER, "BackgroundTask started for OutOfService AGV [" + inAgvGkey + "] to Cancel WorkAssignments");
          // The entry is removed before cancelling, so a later OUTOFSERVICE update schedules a
          // fresh task instead of being ignored.
          _outOfServiceAgvsToBeTimedOut.remove(inAgvGkey);
          IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
          MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
          //cancel all WorkAssignments on Agv
          controlBizFacade.cancelCheWorkAssignments(
              inUserContext, messageCollector, inAgvGkey,
              DONT_CANCEL_IF_LADEN, "out-of-service timeout"
          );
          if (messageCollector.hasError()) {
            LOGGER.error(String.format(
                "Exception occurred while trying to cancel WAs for Red AGV(%s)", inAgvGkey
            ), ArgoUtils.unWrapAsSingleBizViolation(messageCollector, MessageLevel.SEVERE));
          }
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                "AGV(%s) Status was changed by some other update, this background job will skip", inAgvGkey
            ));
          }
        }
      }
    };
    // The task is stored before it is scheduled, so even a task that runs at once finds itself in
    // the map and is not skipped.
    _outOfServiceAgvsToBeTimedOut.put(inAgvGkey, backgroundTask);
    BackgroundQuartzJob.scheduleTask(backgroundTask, inUserContext, timeoutMillis);
  }

  /**
   * Maps WORKING and ONLINEREPAIR to AVAL, UNAVAIL to UNAV and OUTOFSERVICE to OTSV. Any other
   * status registers nothing.
   */
  private static void registerEcEvent(@NotNull final UserContext inUserContext, @NotNull final Long inCheGkey, @NotNull final CheStatusEnum inCheStatusEnum, final Date inEventTime) {
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
    if (CheStatusEnum.WORKING.equals(inCheStatusEnum) || CheStatusEnum.ONLINEREPAIR.equals(inCheStatusEnum)) {
      controlBizFacade.registerEcEvent(inUserContext, mc, inCheGkey, "AVAL", inEventTime, true);
    } else if (CheStatusEnum.UNAVAIL.equals(inCheStatusEnum)) {
      controlBizFacade.registerEcEvent(inUserContext, mc, inCheGkey, "UNAV", inEventTime, true);
    } else if (CheStatusEnum.OUTOFSERVICE.equals(inCheStatusEnum)) {
      controlBizFacade.registerEcEvent(inUserContext, mc, inCheGkey, "OTSV", inEventTime, true);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(AgvStatusEventBusProcessor.class);

  /**
   * Stores BackgroundTasks that are created for the purpose of cancelling AGV WorkAssignments after a threshold time
   * elapses; The tasks are removed either after that threshold time when the task runs, or when a status other than
   * OUTOFSERVICE is received from ITV for that corresponding AGV.
   */
  private final Map<Long, Object> _outOfServiceAgvsToBeTimedOut = new ConcurrentHashMap<>();
}
