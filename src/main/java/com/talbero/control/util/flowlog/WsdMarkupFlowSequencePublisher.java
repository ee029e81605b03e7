/*
 * Writes flow segments as plain-text sequence markup. The output is an optional title line, one
 * participant line per ordered location, one "A -> B: text" line per segment in input order, and
 * then a note spanning the participants for each legend present. Titles, locations, message texts
 * and legends all come from a FlowSequencePublisherData built over the properties and segments.
 * The PlantUML and WSD image publishers above embed this output as their diagram body.
 */
package com.talbero.control.util.flowlog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WsdMarkupFlowSequencePublisher extends AbstractFlowSequencePublisher {

  public WsdMarkupFlowSequencePublisher(@NotNull Properties inProperties) {
    super(inProperties);
  }


  @Override
  public void publishFlowSequence(
      @NotNull List<IMessageFlowSegment> inFlowSegments,
      @NotNull OutputStream inOutFlowSequenceStream
  ) throws IOException {

    // An empty list writes nothing, not even a title.
    if (inFlowSegments.isEmpty()) {
      LOGGER.warn("flow sequence is empty");
      return;
    }

    // The PrintStream is flushed at the end but never closed, so the caller's stream stays open
    // and receives all buffered text.
    PrintStream printStream = new PrintStream(inOutFlowSequenceStream);
    FlowSequencePublisherData flowSequencePublisherData =
        new FlowSequencePublisherData(getPropertiesAccessor(), inFlowSegments);

    String sequenceTitle = flowSequencePublisherData.getTitle();
    if (sequenceTitle != null) {
      printStream.println("title " + sequenceTitle);
    }

    for (String locationName : flowSequencePublisherData.getOrderedLocations()) {
      printStream.println("participant " + locationName.trim());
    }

    // Message lines follow the input order, not the location order, and each one names the first
    // observation's location as sender and the second's as receiver.
    for (IMessageFlowSegment messageFlowSegment : inFlowSegments) {
      printStream.println(
          String.format(
              "%s -> %s: %s",
              messageFlowSegment.getFirstMessageObservation().getLocation(),
              messageFlowSegment.getSecondMessageObservation().getLocation(),
              flowSequencePublisherData.getMessageText(messageFlowSegment)
          )
      );
    }

    String threadIdProxyLegend = flowSequencePublisherData.getThreadIdProxyLegend();
    if (threadIdProxyLegend != null) {
      printLegend(printStream, threadIdProxyLegend, flowSequencePublisherData.getOrderedLocations());
    }
    String messageIdProxyLegend = flowSequencePublisherData.getMessageIdProxyLegend();
    if (messageIdProxyLegend != null) {
      printLegend(printStream, messageIdProxyLegend, flowSequencePublisherData.getOrderedLocations());
    }
    printStream.flush();
  }


  /**
   * The note spans the first to the last ordered location, so [A, B, C] gives "note over A,C" and
   * a single location gives "note over A". An empty array throws ArrayIndexOutOfBoundsException.
   * The legend is printed as it is between the header and "end note".
   */
  private static void printLegend(
      @NotNull PrintStream inPrintStream,
      @NotNull String inLegendString,
      @NotNull String[] inOrderedLocations
  ) {
    StringBuilder stringBuilder = new StringBuilder(4096);
    stringBuilder.append(inOrderedLocations[0]);
    if (inOrderedLocations.length > 1) {
      stringBuilder.append(",");
      stringBuilder.append(inOrderedLocations[inOrderedLocations.length - 1]);
    }
    inPrintStream.println("note over " + stringBuilder);
    inPrintStream.println(inLegendString);
    inPrintStream.println("end note");
  }

  private static final Logger LOGGER = Logger.getLogger(WsdMarkupFlowSequencePublisher.class);
}
