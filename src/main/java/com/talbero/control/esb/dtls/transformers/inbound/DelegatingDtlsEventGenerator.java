/*
 * Routes each inbound DTLS message to the event generator registered for its message type, and
 * logs messages that no generator handles. The setter must be called first with a map from simple
 * class name to generator. generateEciEvents reads the message from the "dtls_request_message"
 * field, looks up the simple name of its class, and passes the same event collection and accessor
 * to that generator. When no generator matches, logUnsupportedMessage builds a one-line summary
 * through the add*Log helpers, which append to one shared StringBuilder and return at once on null
 * input.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.control.beans.dtls.CHEStatus;
import com.talbero.control.beans.dtls.CHEStatusResponse;
import com.talbero.control.beans.dtls.Container;
import com.talbero.control.beans.dtls.ContainerGUID;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerIDBase;
import com.talbero.control.beans.dtls.ContainerInfoBase;
import com.talbero.control.beans.dtls.ContainerLocationResponse;
import com.talbero.control.beans.dtls.ContainerMapSynchResponse;
import com.talbero.control.beans.dtls.ContainerMoveInterrupted;
import com.talbero.control.beans.dtls.ContainerMoveRefinementResponse;
import com.talbero.control.beans.dtls.ContainerMoveRejected;
import com.talbero.control.beans.dtls.ContainerMoveResponse;
import com.talbero.control.beans.dtls.ContainerMoveStatus;
import com.talbero.control.beans.dtls.ContainerMoveStatusBase;
import com.talbero.control.beans.dtls.ContainerMoveWaiting;
import com.talbero.control.beans.dtls.ContainerResponse;
import com.talbero.control.beans.dtls.DriveTimeResponse;
import com.talbero.control.beans.dtls.ErrorBase;
import com.talbero.control.beans.dtls.ErrorContainer;
import com.talbero.control.beans.dtls.ErrorContainerMove;
import com.talbero.control.beans.dtls.ErrorGeneric;
import com.talbero.control.beans.dtls.ErrorJob;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.InvalidRequestResponse;
import com.talbero.control.beans.dtls.JobResponse;
import com.talbero.control.beans.dtls.ProgressTruckVisitResponse;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.beans.dtls.StacksBlockedResponse;
import com.talbero.control.beans.dtls.TwinCompositionInfo;
import com.talbero.control.beans.dtls.WorkQueueResponse;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.basetls.transformers.inbound.TlsDataException;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegatingDtlsEventGenerator implements IEciEventGenerator
{
  /**
   * Keys must be the simple class names of DTLS message beans, since lookup uses
   * getClass().getSimpleName(). For example, a ContainerMoveResponse message is routed to the
   * entry under "ContainerMoveResponse".
   */
  public void	setEciEventGeneratorMap(@NotNull Map<String, IEciEventGenerator> inEciEventGeneratorMap)
  {
    // Stores an unmodifiable view, so this class cannot add or remove entries, but later changes
    // the caller makes to its own map remain visible through the view.
    _eciEventGeneratorMap = Collections.unmodifiableMap(inEciEventGeneratorMap);
  }

  /**
   * @see com.talbero.control.eci.api.IEciEventGenerator#generateEciEvents(Collection, com.talbero.control.eci.util.EciMessageAccessor)
   */
  @Override
  public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor)
      throws BizFailure
  {
    DtlsTransformerUtils.logAtDebug(LOGGER, "received(%s)", inEciMessageAccessor);
    final Object tlsMessage = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Object.class,
                                                                                                       "dtls_request_message");
    // Only the simple name is used, so message classes with the same simple name in different
    // packages map to one entry.
    final String tlsMessageName = tlsMessage.getClass().getSimpleName();
    // Until the setter has run, the map is null; the message is then dropped with an error log and
    // no events are added.
    if (_eciEventGeneratorMap == null)
    {
      LOGGER.error("Failed to initialize, reason: no eventGeneratorMap");
      return;
    }

    final IEciEventGenerator generator = _eciEventGeneratorMap.get(tlsMessageName);
    if (generator == null)
    {
      // Reads the field again with the non-required getter only to describe the message in the
      // log; nothing is added to inOutEvents.
      logUnsupportedMessage(inEciMessageAccessor.getEciMessageFieldValue("dtls_request_message"));
      return;		// do nothing
    }

    DtlsTransformerUtils.logAtTrace(LOGGER, "generating BusEvent(s) for(%s)", tlsMessageName);
    try
    {
      // The delegate writes straight into the caller's collection, so it alone decides how many
      // events are added, including none.
      generator.generateEciEvents(inOutEvents, inEciMessageAccessor);
    }
    catch (TlsDataException tde)
    {
      // Only TlsDataException is absorbed here; it is logged at forced info level with the
      // delegate's class name. Any events the delegate added before throwing stay in inOutEvents,
      // and BizFailure or unchecked exceptions reach the caller.
      LogUtils.forceLogAtInfo(LOGGER,
                              String.format("%s ->> failed to generate BusEvent(s), reason: %s", generator.getClass().getSimpleName(), tde));
    }
  }

  /**
   * Package-private and static so the test suite can call it directly. Returns null for a null
   * message, otherwise the text it logged. The text is built as the class simple name, then header
   * fields chosen by base type, then type-specific details, then a closing parenthesis.
   */
  @Nullable
  /* package */ static String logUnsupportedMessage(@Nullable Object inMessage)
  {
    if (inMessage == null)
    {
      return (null);
    }
    final StringBuilder log = new StringBuilder("Received TLS message " + inMessage.getClass().getSimpleName());
    // Response is tested before Request and Event, so at most one header is written. A message of
    // none of these three types gets no header and no opening parenthesis from this step.
    if (inMessage instanceof Response)
    {
      final Response response = ((Response) inMessage);
      log.append(String.format("(RequestID=%s, Timestamp=%s", response.getRequestID(), response.getTimestamp()));
    }
    else if (inMessage instanceof Request)
    {
      final Request request = ((Request) inMessage);
      log.append(String.format("(RequestID=%s, Timestamp=%s", request.getRequestID(), request.getTimestamp()));
    }
    else if (inMessage instanceof Event)
    {
      final Event event = ((Event) inMessage);
      log.append(String.format("(Timestamp=%s", event.getTimestamp()));
    }

    // The first matching type wins. Types with nothing extra to show still get the closing
    // parenthesis appended below.
    if (inMessage instanceof ContainerMoveRefinementResponse)
    {
      log.append(String.format(", status=%s)", ((ContainerMoveRefinementResponse) inMessage).getStatus()));
    }
    else if (inMessage instanceof ContainerLocationResponse)
    {
      addContainerLog(log, ((ContainerLocationResponse) inMessage).getContainer());
    }
    else if (inMessage instanceof WorkQueueResponse)
    {
      log.append(String.format(", workQueueID=%s)", ((WorkQueueResponse) inMessage).getWorkQueueID()));
    }
    else if (inMessage instanceof StacksBlockedResponse)
    {
      // Logs only the number of blocked stacks, not their contents.
      log.append(String.format(", blockedStacks#=%s)", ((StacksBlockedResponse) inMessage).getBlockedStacks().size()));
    }
    else if (inMessage instanceof ContainerMoveResponse)
    {
      addContainerMoveStatusLog(log, ((ContainerMoveResponse) inMessage).getMoveStatus());
    }
    else if (inMessage instanceof DriveTimeResponse)
    {
      // nothing to log
    }
    else if (inMessage instanceof JobResponse)
    {
      // nothing to log
    }
    else if (inMessage instanceof ContainerMapSynchResponse)
    {
      // nothing to log
    }
    else if (inMessage instanceof CHEStatusResponse)
    {
      addCheStatusLog(log, ((CHEStatusResponse) inMessage).getCHEStatus());
    }
    else if (inMessage instanceof ContainerResponse)
    {
      final ContainerResponse cr = ((ContainerResponse) inMessage);
      log.append(String.format(", action=%s)", cr.getAction()));
      addContainerInfoLog(log, cr.getContainerInformation());
    }
    else if (inMessage instanceof InvalidRequestResponse)
    {
      addErrorLog(log, ((InvalidRequestResponse) inMessage).getError());
    }
    else if (inMessage instanceof ProgressTruckVisitResponse)
    {
      final ProgressTruckVisitResponse ptvr = ((ProgressTruckVisitResponse) inMessage);
      log.append(String.format(", truckIdentification=%s, tvId=%s)", ptvr.getTruckIdentification(), ptvr.getTruckVisitID()));
    }

    // Example: a Response with request ID r1 and timestamp t, whose type has no branch after the
    // header, yields "Received TLS message <name>(RequestID=r1, Timestamp=t)".
    final String logText = log.append(")").toString();
    LogUtils.forceLogAtInfo(LOGGER, logText);
    return logText;
  }

  private static void addContainerLog(@NotNull StringBuilder inBuilder, @Nullable Container inContainer)
  {
    if (inContainer == null)
    {
      return;
    }
    // Writes the ISO id first, then the GUID; a null one is skipped.
    addContainerID(inBuilder, inContainer.getID());
    addContainerID(inBuilder, inContainer.getGUID());
  }

  private static void addContainerMoveStatusLog(@NotNull StringBuilder inBuilder, @Nullable ContainerMoveStatusBase inMoveStatus)
  {
    if (inMoveStatus == null)
    {
      return;
    }
    // Header common to all move status types; subtype-specific fields follow, then the closing
    // parenthesis at the end of the method.
    inBuilder.append(", ").append(inMoveStatus.getClass().getSimpleName()).append("=(")
    .append("CHEID=").append(inMoveStatus.getCHEID())
    .append(", MoveId=[").append(inMoveStatus.getContainerMoveID()).append("]");

    if (inMoveStatus instanceof ContainerMoveStatus)
    {
      final ContainerMoveStatus cmv = ((ContainerMoveStatus) inMoveStatus);
      inBuilder.append(", status=").append(cmv.getStatus());
      if (cmv.getContainerID() != null)
      {
        inBuilder.append(", containerID=[");
        // Each entry starts with ", ", so a move holding ISO id cont-2 and GUID guid-2 logs as
        // "containerID=[, contId=cont-2, GUID=guid-2]".
        for (ContainerIDBase id : cmv.getContainerID())
        {
          addContainerID(inBuilder, id);
        }
        inBuilder.append("]");
      }
    }
    else if (inMoveStatus instanceof ContainerMoveRejected)
    {
      inBuilder.append(", reasonCode=").append(((ContainerMoveRejected) inMoveStatus).getReasonCode());
    }
    else if (inMoveStatus instanceof ContainerMoveInterrupted)
    {
      inBuilder.append(", reasonCode=").append(((ContainerMoveInterrupted) inMoveStatus).getReasonCode());
    }
    else if (inMoveStatus instanceof ContainerMoveWaiting)
    {
      inBuilder.append(", reasonCode=").append(((ContainerMoveWaiting) inMoveStatus).getReasonCode());
    }
    inBuilder.append(")");
  }

  private static void addContainerID(@NotNull StringBuilder inBuilder, @Nullable ContainerIDBase inID)
  {
    if (inID == null)
    {
      return;
    }
    // The two checks are separate rather than else-if, so an id matching both types adds both
    // fields, and one matching neither adds nothing.
    if (inID instanceof ContainerID)
    {
      inBuilder.append(", contId=").append(((ContainerID) inID).getISOID());
    }
    if (inID instanceof ContainerGUID)
    {
      inBuilder.append(", GUID=").append(((ContainerGUID) inID).getGUID());
    }
  }

  private static void addCheStatusLog(@NotNull StringBuilder inBuilder, @Nullable CHEStatus inCheStatus)
  {
    if (inCheStatus == null)
    {
      return;
    }
    inBuilder.append(", CHEID=").append(inCheStatus.getCHEID())
            .append(", Operational=").append(inCheStatus.getOperational())
            .append(", Mode=").append(inCheStatus.getMode());
  }

  private static void addContainerInfoLog(@NotNull StringBuilder inBuilder, @Nullable ContainerInfoBase inContInfo)
  {
    if (inContInfo == null)
    {
      return;
    }
    // Prefixes the concrete info class name, so the log shows whether a single container or a twin
    // composition was sent.
    inBuilder.append(", ").append(inContInfo.getClass().getSimpleName()).append("=(");
    if (inContInfo instanceof SingleContainerInfo)
    {
      final SingleContainerInfo sci = ((SingleContainerInfo) inContInfo);
      addContainerID(inBuilder, sci.getContainer().getID());
      addContainerID(inBuilder, sci.getContainer().getGUID());
    }
    else if (inContInfo instanceof TwinCompositionInfo)
    {
      final TwinCompositionInfo tci = ((TwinCompositionInfo) inContInfo);
      // Logs the ISO id and GUID of every container in the twin, in list order.
      for (SingleContainerInfo sci : tci.getContainerInfo())
      {
        addContainerID(inBuilder, sci.getContainer().getID());
        addContainerID(inBuilder, sci.getContainer().getGUID());
      }
    }
    inBuilder.append(")");
  }

  private static void addErrorLog(@NotNull StringBuilder inBuilder, @Nullable ErrorBase inError)
  {
    if (inError == null)
    {
      return;
    }
    // Each branch appends its field after "=(", so an ErrorGeneric with message m logs as
    // "ErrorGeneric=(, message=m)". Error types with no branch log only their class name and the
    // parentheses.
    inBuilder.append(", ").append(inError.getClass().getSimpleName()).append("=(");
    if (inError instanceof ErrorGeneric)
    {
      inBuilder.append(", message=").append(((ErrorGeneric) inError).getMessage());
    }
    else if (inError instanceof ErrorContainer)
    {
      inBuilder.append(", reason=").append(((ErrorContainer) inError).getReasonCode());
    }
    else if (inError instanceof ErrorContainerMove)
    {
      inBuilder.append(", reason=").append(((ErrorContainerMove) inError).getReasonCode());
    }
    else if (inError instanceof ErrorJob)
    {
      inBuilder.append(", reason=").append(((ErrorJob) inError).getReasonCode());
    }
    inBuilder.append(")");
  }

  private static final Logger LOGGER = Logger.getLogger(DelegatingDtlsEventGenerator.class);

  /**
   * Null until setEciEventGeneratorMap is called; generateEciEvents checks for that before each
   * lookup.
   */
  private Map<String, IEciEventGenerator> _eciEventGeneratorMap = null;
}
