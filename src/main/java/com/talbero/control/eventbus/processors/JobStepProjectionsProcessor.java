/*
 * Handles event-bus events of the update-job-step-projection type. It reads a work assignment key,
 * a horizon time and a revision reason from the event, then runs the job step manager's
 * create-or-update call for that work assignment inside a persistence transaction. filter admits
 * only events whose type name matches. process builds the inner updater callback and runs it
 * through a PersistenceTemplate bound to the event's user context. handleErrors then drops
 * stale-update failures with a warning and throws any other severe messages as a wrapped
 * BizFailure, recording their text for getAndClearExceptionMessage. The job step manager must be
 * set through setJobStepManager before any event arrives.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This eventbus processor updates JSPs (Job Step Projections) of a Work Assignment.
 */
public class JobStepProjectionsProcessor extends AbstractEventBusProcessor {

  private static final Logger LOGGER = Logger.getLogger(JobStepProjectionsProcessor.class);

  public static final String BEAN_ID = "jobStepProjectionsProcessor";

  /**
   * Injected through the setter and read only by the inner updater; it stays null until the setter
   * has been called.
   */
  protected IJobStepManager _jobStepManager;
  /**
   * Counts calls to process, shared across the threads the threading profile allows; getEventCount
   * reads it.
   */
  protected final AtomicInteger _eventCounter = new AtomicInteger();
  /**
   * Holds the string form of the most recent non-stale violation thrown by handleErrors until
   * getAndClearExceptionMessage takes it.
   */
  protected final AtomicReference<String> _lastObservedException = new AtomicReference<>();

  @Override
  public void process(
          @NotNull IBusEvent inEvent,
          Map inProperties,
          @NotNull MessageCollector inOutMessageCollector) {

    // getAndIncrement returns the value before incrementing, so the first event logs
    // eventCounter=0, and getEventCount returns 1 afterwards.
    int count = _eventCounter.getAndIncrement();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("process() eventCounter=" + count + ": " + eventToString(inEvent));
    }

    // The field values are cast directly, so a value of another type raises ClassCastException
    // before any transaction starts.
    Serializable waGKey = (Serializable) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
    Date horizonTime = (Date) inEvent.getFieldValue(ControlBizMetafield.JSP_HORIZON_TIME);
    JobStepRevisionReasonEnum revisionReason = (JobStepRevisionReasonEnum) inEvent.getFieldValue(ControlBizMetafield.JSP_REVISION_REASON);

    CarinaPersistenceCallback callback = new JobStepProjectionsUpdater(waGKey, horizonTime, revisionReason);
    // Failures inside the transaction come back as messages in the returned collector rather than
    // as exceptions here, which is why handleErrors inspects them.
    MessageCollector mc = new PersistenceTemplate(inEvent.getUserContext()).invoke(callback);
    handleErrors(mc, waGKey);
  }

  @Override
  public boolean filter(@NotNull IBusEvent inEvent, Map inProperties) {
    return BusEventTypeEnum.CTL_UPDATE_JOB_STEP_PROJECTION.getName().equals(inEvent.getEventType());
  }

  /**
   * Allows at most four threads at once and makes further events wait when all four are busy, so
   * up to four work assignments can be updated in parallel.
   */
  private static final String MULTI_THREADING_PROFILE_XML = "<threading-profile maxThreadsActive=\"4\" poolExhaustedAction=\"WAIT\"/>";

  public String getMuleFlowThreadingProfileXMLSnippet() {
    return MULTI_THREADING_PROFILE_XML;
  }

  // ------------------------------------------------------------------------
  // PRINCIPLE OPERATION
  // ------------------------------------------------------------------------

  protected static String eventToString(IBusEvent inEvent) {
    StringBuilder sb = new StringBuilder(160);
    sb.append("EventType=")
            .append(inEvent.getEventType())
            .append(',');
    sb.append("Gkey=").append(inEvent.getEntityPrimaryKey());

    sb.append('{');
    // Every field is followed by a comma, so two fields A=1 and B=2 render as {A=1,B=2,}.
    for (MetafieldId i : inEvent.getFields()) {
      sb.append(i.getFieldId())
              .append('=')
              .append(inEvent.getFieldValue(i))
              .append(',');
    }
    sb.append('}');
    return sb.toString();
  }

  protected void handleErrors(MessageCollector inMessageCollector, Serializable inWorkAssignmentGKey) {
    if (!inMessageCollector.hasError()) {
      return;
    }

    List<UserMessage> errorMessages = inMessageCollector.getMessages(MessageLevel.SEVERE);
    // An explicit iterator is used so that stale-update entries can be removed from this list
    // while walking it.
    for (Iterator<UserMessage> it = errorMessages.iterator(); it.hasNext(); ) {
      UserMessage m = it.next();
      if (FrameworkPropertyKeys.FAILURE__UPDATE_STALE.equals(m.getMessageKey())) {
        LOGGER.warn("Ignoring StaleStateException while processing WorkAssignment Gkey=" + inWorkAssignmentGKey + ": " + m.getMessageKey());
        it.remove();
      }
    }

    // The emptiness check looks at this filtered list, so a failure made only of stale-update
    // messages is treated as success; the conversion below takes the collector itself, not the
    // filtered list.
    if (!errorMessages.isEmpty()) {
      BizViolation bv = CarinaUtils.convertToBizViolation(inMessageCollector);
      LOGGER.error("While updating JSPs for WorkAssignment Gkey=" + inWorkAssignmentGKey, bv);
      // Recorded before throwing so that the text stays readable after the exception has left this
      // processor.
      _lastObservedException.set(bv.toString());
      throw BizFailure.wrap(bv);
    }
  }

  // ------------------------------------------------------------------------
  // INNER CLASSES
  // ------------------------------------------------------------------------

  protected class JobStepProjectionsUpdater extends CarinaPersistenceCallback {

    /**
     * Captured from the event at construction and passed unchanged to the job step manager.
     */
    private Serializable _waGKey;
    private Date _horizonTime;
    private JobStepRevisionReasonEnum _jobStepRevisionReason;

    public JobStepProjectionsUpdater(Serializable inWaGKey, Date inHorizonTime, JobStepRevisionReasonEnum inReasonEnum) {
      _waGKey = inWaGKey;
      _horizonTime = inHorizonTime;
      _jobStepRevisionReason = inReasonEnum;
    }

    protected void doInTransaction() {
      CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
      // Hydration sits outside the try, so a failure here skips the timing report; the finally
      // block needs wa to describe the assignment.
      WorkAssignment wa = WorkAssignment.hydrate(_waGKey);
      try {
        _jobStepManager.createOrUpdateJobStepProjection(wa, _horizonTime, _jobStepRevisionReason);
      } finally {
        // Runs even when the manager throws, so the elapsed time is logged for failed updates too.
        ct.reportInterval("Time taken to update job step estimates for " + wa.describeWa() + ": ");
      }
    }
  }

  public int getEventCount() {
    return _eventCounter.get();
  }

  /**
   * getAndSet(null) hands out each recorded message once; a second call returns null until another
   * failure is recorded.
   */
  protected String getAndClearExceptionMessage() {
    return _lastObservedException.getAndSet(null);
  }

  // ------------------------------------------------------------------------
  // GETTER & SETTER
  // ------------------------------------------------------------------------

  public void setJobStepManager(IJobStepManager inJobStepManager) {
    _jobStepManager = inJobStepManager;
  }
}
