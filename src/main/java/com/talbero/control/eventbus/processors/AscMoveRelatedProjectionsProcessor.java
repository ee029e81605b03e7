/*
 * Reacts to bus events about asc move steps and updates job step projections for the related AGV
 * work. filter passes only events whose step state is IDLE. process reads the move gkey from the
 * event, runs a RelatedProjectionsUpdater inside a PersistenceTemplate transaction, then hands the
 * returned messages to handleErrors. The updater reloads the move, checks that an AGV update
 * applies, finds the AGV work instruction and its active ITV work assignment through the injected
 * finder, and has the job step manager reschedule that assignment's projection. An atomic counter
 * and a last-failure reference are shared by every event handled by this instance and are read
 * back through getEventCount and getAndClearExceptionMessage.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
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
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Performs projection updates after asc move changes occur.
 *
 */
public class AscMoveRelatedProjectionsProcessor extends AbstractEventBusProcessor {

  /**
   * The counter is bumped before any other work, so every event reaching process is counted, even
   * one whose move is gone or whose update fails; for example, with the counter at 3 this event
   * logs as 3 and leaves it at 4.
   */
  public void process(@NotNull final IBusEvent inEvent, final Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    final int count = _eventCounter.getAndIncrement();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("process() eventCounter=" + count + ": " + eventToString(inEvent));
    }
    // The move's gkey comes from the step's ASCSTEP_MOVE field, and the callback reloads the move
    // by that gkey inside its own transaction.
    final Serializable ascMoveGkey = (Serializable)inEvent.getFieldValue(ControlField.ASCSTEP_MOVE);
    final CarinaPersistenceCallback callback = new RelatedProjectionsUpdater(ascMoveGkey);
    // Failures inside the callback come back as messages in the returned collector, and
    // handleErrors decides whether they are fatal.
    final MessageCollector mc = new PersistenceTemplate(inEvent.getUserContext()).invoke(callback);
    handleErrors(mc, ascMoveGkey);
  }

  /**
   * Builds a one-line debug summary: the type, the primary key, then each field as id=value with a
   * comma after every pair; for example, fields A=1 and B=2 give "EventType=X,Gkey=7{A=1,B=2,}".
   * Every field is cast to MetafieldId.
   */
  protected static String eventToString(final IBusEvent inEvent) {
    final StringBuilder sb = new StringBuilder(160);
    sb.append("EventType=").append(inEvent.getEventType()).append(',');
    sb.append("Gkey=").append(inEvent.getEntityPrimaryKey());
    sb.append('{');
    for (final Object i : inEvent.getFields()) {
      final MetafieldId id = (MetafieldId)i;
      sb.append(id.getFieldId()).append('=').append(inEvent.getFieldValue(id)).append(',');
    }
    sb.append('}');
    return sb.toString();
  }

  /**
   * equals is called on the IDLE constant, so a missing (null) state is rejected rather than
   * throwing.
   */
  public boolean filter(@NotNull final IBusEvent inEvent, final Map inProperties) {
    // only idle move step events are processed
    return CheJobStepStateEnum.IDLE.equals(inEvent.getFieldValue(ControlField.ASCSTEP_STATE));
  }

  /**
   * Stale-update failures are logged and dropped from the severe list; any other severe message is
   * converted, logged, stored for getAndClearExceptionMessage, and rethrown as an unchecked
   * BizFailure.
   */
  protected void handleErrors(final MessageCollector inMessageCollector, final Serializable inAscMoveGkey) {
    if (!inMessageCollector.hasError()) {
      return;
    }

    // stale state failures are ignored; any other severe error is rethrown
    final List<UserMessage> errorMessages = inMessageCollector.getMessages(MessageLevel.SEVERE);
    // Removal goes through the iterator so that the list can be changed while it is being walked.
    for (Iterator<UserMessage> it = errorMessages.iterator(); it.hasNext();) {
      final UserMessage m = it.next();
      if (FrameworkPropertyKeys.FAILURE__UPDATE_STALE.equals(m.getMessageKey())) {
        LOGGER.warn("ignoring StaleStateException while processing AscMove gkey=" + inAscMoveGkey + ": " + m.getMessageKey());
        it.remove();
      }
    }

    if (!errorMessages.isEmpty()) {
      final BizViolation bv = CarinaUtils.convertToBizViolation(inMessageCollector);
      LOGGER.error("while processing AscMove gkey=" + inAscMoveGkey, bv);
      _lastObservedException.set(bv.toString());
      throw BizFailure.wrap(bv);
    }
  }

  protected int getEventCount() {
    return _eventCounter.get();
  }

  /**
   * Reads and resets the last failure text in one atomic step, so each recorded failure is
   * returned once and the next call returns null.
   */
  protected String getAndClearExceptionMessage() {
    return _lastObservedException.getAndSet(null);
  }

  /**
   * Carries the move gkey into the transaction; doInTransaction does all the work and returns
   * early at each point where no update applies.
   */
  protected class RelatedProjectionsUpdater extends CarinaPersistenceCallback {
    final Serializable _ascMoveGkey;

    public RelatedProjectionsUpdater(final Serializable inAscMoveGkey) {
      _ascMoveGkey = inAscMoveGkey;
    }

    protected void doInTransaction() {
      // Null means the move no longer exists when the transaction runs, so there is nothing to
      // update.
      final AscMove ascMove = AscMove.get(_ascMoveGkey);
      if (ascMove == null) {
        LOGGER.debug("asc move no longer exists, gkey=" + _ascMoveGkey);
        return;
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("performing updates for AscMove " + ascMove);
      }

      if (isAgvUpdateRequired(ascMove)) {
        final WorkInstruction agvWi = findAgvWorkInstruction(ascMove);
        if (agvWi == null) {
          LOGGER.debug("cannot find agv wi, no job step projection updates will be performed " + ascMove);
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("located agv work instruction " + agvWi);
          }
          final WorkAssignment agvWa;
          // doInTransaction declares no checked exceptions, so the finder's BizViolation is
          // wrapped in an unchecked BizFailure.
          try {
            agvWa = _controlFinder.findActiveItvWorkAssignment(agvWi);
          } catch (BizViolation bv) {
            throw BizFailure.wrap(bv);
          }
          if (agvWa == null) {
            LOGGER.debug("cannot find related agv work assignment, no job step projection updates will be performed " + agvWi);
          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("updating job step estimates for " + agvWa.describeWa() + " related to " + ascMove);
            }
            // The timer reports in the finally block, so the elapsed time is logged even when
            // rescheduling throws.
            final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
            try {
              _jobStepManager.rescheduleJobStepProjection(agvWa);
            } finally {
              ct.reportInterval("time taken to update job step estimates for " + agvWa.describeWa() + ": ");
            }
          }
        }
      }
    }

    /**
     * The checks run in order: assigned, then a non-null work instruction gkey, then not
     * intrastack. Only the gkey is checked here, so the work instruction itself can still be
     * missing, and findAgvWorkInstruction handles that case.
     */
    protected boolean isAgvUpdateRequired(final AscMove inMove) {
      if (!inMove.isAssigned()) {
        LOGGER.debug("no agv update required, move is not assigned " + inMove);
        return false;
      }
      if (inMove.getAscmoveWorkInstructionGkey() == null) {
        LOGGER.debug("no agv update required, move does not reference a work instruction " + inMove);
        return false;
      }
      if (inMove.isIntrastack()) {
        LOGGER.debug("no agv update required, move is intrastack " + inMove);
        return false;
      }
      return true;
    }

    @Nullable
    protected WorkInstruction findAgvWorkInstruction(final AscMove inMove) {
      final WorkInstruction workInstruction = inMove.getAscmoveWorkInstruction();
      if (workInstruction == null) {
        LOGGER.debug("AscMove cannot find WorkInstruction, no updates will occur " + inMove);
        return null;
      }
      // An initiated outbound move whose from and to positions lie in different asc blocks returns
      // its own work instruction. Every other case asks the finder for the related ITV work
      // instruction, which may be null.
      if (inMove.isInitiated() && inMove.isOutbound() && !ControlUtils.doPositionsBelongToSameAscBlock(workInstruction.getWiFromPosition(), workInstruction.getWiToPosition())) {
        // an initiated outbound move leaving the asc block already references the agv work instruction
        return workInstruction;
      }
      return _controlFinder.findRelatedItvWi(workInstruction);
    }

  }

  private static final Logger LOGGER = Logger.getLogger(AscMoveRelatedProjectionsProcessor.class);

  /**
   * Spring injection.
   */
  public void setJobStepManager(IJobStepManager inJobStepManager) {
    _jobStepManager = inJobStepManager;
  }

  public void setControlFinder(IControlFinder inControlFinder) {
    _controlFinder = inControlFinder;
  }

  /**
   * Key under which the processor is fetched from the application context.
   */
  public static final String BEAN_ID = "ascMoveRelatedProjectionsProcessor";
  protected IControlFinder _controlFinder;
  protected IJobStepManager _jobStepManager;
  /**
   * Atomic because one instance handles many events and is read by other callers.
   */
  protected final AtomicInteger _eventCounter = new AtomicInteger();
  protected final AtomicReference<String> _lastObservedException = new AtomicReference<String>();
}
