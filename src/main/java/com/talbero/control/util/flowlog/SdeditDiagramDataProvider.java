/*
 * Feeds sequence data from a FlowSequencePublisherData to sdedit through the pull-style
 * DiagramDataProvider interface. The caller alternates advance with nextObject during the
 * participant phase, then with nextMessage during the message phase. advance loads each array
 * lazily, switches phase when an array is exhausted, and returns to the participant phase after
 * the messages so the data can be read again. Fragments, notes, event associations, fragment
 * separators and state are not supplied, and lifelines are built with whatever diagram setDiagram
 * last stored.
 */
package com.talbero.control.util.flowlog;

import net.sf.sdedit.diagram.Diagram;
import net.sf.sdedit.diagram.DiagramDataProvider;
import net.sf.sdedit.diagram.Lifeline;
import net.sf.sdedit.diagram.MessageData;
import net.sf.sdedit.drawable.Note;
import net.sf.sdedit.error.SyntaxError;
import net.sf.sdedit.util.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdeditDiagramDataProvider implements DiagramDataProvider {

  public SdeditDiagramDataProvider(@NotNull FlowSequencePublisherData inFlowSequencePublisherData) {
    _flowSequencePublisherData = inFlowSequencePublisherData;
  }

  @Override
  @Nullable
  public String getTitle() {
    return _flowSequencePublisherData.getTitle();
  }

  /**
   * Appends the thread-id legend and then the message-id legend and splits the result on newlines
   * into description lines. It returns null when both legends are null or empty.
   */
  @Override
  @Nullable
  public String[] getDescription() {
    StringBuilder stringBuilder = new StringBuilder(4096);
    String threadIdProxyLegend = _flowSequencePublisherData.getThreadIdProxyLegend();
    if (threadIdProxyLegend != null) {
      stringBuilder.append(threadIdProxyLegend);
    }
    String messageIdProxyLegend = _flowSequencePublisherData.getMessageIdProxyLegend();
    if (messageIdProxyLegend != null) {
      stringBuilder.append(messageIdProxyLegend);
    }
    return stringBuilder.length() == 0 ? null : stringBuilder.toString().split("\n");
  }

  /**
   * Indices move only in nextObject and nextMessage, so each true return here must be followed by
   * one such call. For example, with two locations the sequence
   * advance/nextObject/advance/nextObject/advance gives true, true and then false, moving to phase
   * 1.
   */
  @Override
  public boolean advance() {
    switch (_modelReadPhase) {
      case 0:
        if (_participants == null) {
          _participants = _flowSequencePublisherData.getOrderedLocations();
          _participantsIndex = 0;
        }
        if (_participantsIndex < _participants.length) {
          return true;
        } else {
          // Clearing the array makes nextObject return null during the message phase and forces a
          // fresh load when phase 0 starts again.
          _modelReadPhase = 1;
          _participants = null;
          return false;
        }
      case 1:
        if (_flows == null) {
          _flows = _flowSequencePublisherData.getFlowSegments();
          _flowsIndex = 0;
        }
        if (_flowsIndex < _flows.length) {
          return true;
        } else {
          // Returning to phase 0 with the flows cleared lets a second full read reload both arrays
          // from the data object.
          _modelReadPhase = 0;
          _flows = null;
          return false;
        }
      default:
        throw new IllegalStateException("unknown phase");
    }
  }


  @Override
  @Nullable
  public Object getState() {
    return null;
  }


  /**
   * Builds one lifeline per ordered location, using the location name for all three name
   * arguments, and passes the flags exactly as listed. It returns null outside the participant
   * phase or once all locations are read.
   */
  @Override
  @Nullable
  public Lifeline nextObject() throws SyntaxError {
    if (_participants != null && _participantsIndex < _participants.length) {
      String participantName = _participants[_participantsIndex++];
      return new Lifeline(
          participantName,
          participantName,
          participantName,
          true,
          false,
          false,
          true,
          true,
          false,
          false,
          false,
          _diagram
      );
    }
    return null;
  }


  @Override
  @Nullable
  public MessageData nextMessage() throws SyntaxError {
    // Each segment becomes one message from the first observation's location to the second's, with
    // text from getMessageText. When both locations are equal, no callee is set.
    if (_flows != null && _flowsIndex < _flows.length) {
      IMessageFlowSegment flow = _flows[_flowsIndex++];
      MessageData messageData = new MessageData();
      messageData.setMessage(_flowSequencePublisherData.getMessageText(flow));
      String firstLocation = flow.getFirstMessageObservation().getLocation();
      String secondLocation = flow.getSecondMessageObservation().getLocation();
      messageData.setCaller(firstLocation);
      if (!firstLocation.equals(secondLocation)) {
        messageData.setCallee(secondLocation);
      }
      return messageData;
    }
    return null;
  }


  @Override
  @Nullable
  public String openFragment() {
    // not supported
    return null;
  }


  @Override
  public boolean closeFragment() {
    // not supported
    return false;
  }


  @Override
  @Nullable
  public Note getNote() throws SyntaxError {
    // not supported
    return null;
  }


  @Override
  public void setDiagram(@Nullable Diagram inDiagram) {
    _diagram = inDiagram;
  }

  @Nullable
  public Diagram getDiagram() {
    return _diagram;
  }


  @Override
  @Nullable
  public Pair<Lifeline, Integer> getEventAssociation() throws SyntaxError {
    return null;
  }

  @Override
  @Nullable
  public String getFragmentSeparator() {
    return null;
  }


  @NotNull
  private final FlowSequencePublisherData _flowSequencePublisherData;
  @Nullable
  private Diagram _diagram;
  /**
   * Phase 0 reads participants and phase 1 reads messages; the field starts at 0 by default.
   */
  private int _modelReadPhase;
  @Nullable
  private String[] _participants;
  private int _participantsIndex;
  @Nullable
  private IMessageFlowSegment[] _flows;
  private int _flowsIndex;
}
