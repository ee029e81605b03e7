/*
 * Renders message flow segments as a sequence diagram image through PlantUML. publishFlowSequence
 * builds a PlantUML document in getPlantumlMarkup, then hands it to SourceStringReader, which
 * writes the image to the caller's stream. The document wraps the output of a
 * WsdMarkupFlowSequencePublisher between @startuml and @enduml, adding an optional skin line and a
 * note when the segment list was cut. The "max-messages" property caps how many segments are
 * drawn, and "format" and "style" get defaults of PNG and BlueModern.
 */
package com.talbero.control.util.flowlog;

import com.talbero.framework.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.sourceforge.plantuml.FileFormat;
import net.sourceforge.plantuml.FileFormatOption;
import net.sourceforge.plantuml.SourceStringReader;
import net.sourceforge.plantuml.skin.bluemodern.BlueModern;
import net.sourceforge.plantuml.skin.rose.Rose;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PlantUmlImageFlowSequencePublisher extends AbstractFlowSequencePublisher {


  public PlantUmlImageFlowSequencePublisher(@NotNull Properties inProperties) {
    super(inProperties);
    // Seeds the inherited default properties with this publisher's format and skin before any
    // property lookup happens.
    _defaultProperties.setProperty("format", FORMAT_DEFAULT);
    _defaultProperties.setProperty("style", STYLE_DEFAULT);
  }


  @Override
  public void publishFlowSequence(
      @NotNull List<IMessageFlowSegment> inFlowSegments,
      @NotNull OutputStream inOutFlowSequenceStream
  ) throws IOException {

    // An empty list writes nothing to the stream, and PlantUML is never called.
    if (inFlowSegments.isEmpty()) {
      LOGGER.warn("flow sequence is empty");
      return;
    }

      String plantumlMarkup = getPlantumlMarkup(inFlowSegments);
    LOGGER.debug("PlantUML markup: " + plantumlMarkup);

    SourceStringReader reader = new SourceStringReader(plantumlMarkup);

    // The format is upper-cased before FileFormat.valueOf, so "png" and "PNG" both select PNG. A
    // name with no matching constant makes valueOf throw IllegalArgumentException. A null format
    // uses the reader's overload that takes no format option.
    String format = getPropertiesAccessor().getResolvedStringPropertyValue("format");
    String imageGenerationResult;
    if (format != null) {
      imageGenerationResult = reader.generateImage(
          inOutFlowSequenceStream,
          new FileFormatOption(FileFormat.valueOf(format.toUpperCase()))
      );

    } else {
      imageGenerationResult = reader.generateImage(inOutFlowSequenceStream);
    }
    // The string PlantUML returns from generateImage is logged at forced info level, whatever the
    // logger's configured level.
    LogUtils.forceLogAtInfo(LOGGER, String.format("PlantUML returned '%s'", imageGenerationResult));
  }

  /**
   * Returns the input list itself when max-messages is unset or the list already fits; otherwise
   * it returns a new list of the first maxMessages segments. For example, max-messages=3 with 5
   * segments keeps segments 0, 1 and 2. A non-numeric value makes Integer.valueOf throw
   * NumberFormatException.
   */
  private List<IMessageFlowSegment> getTruncatedFlowSegments(@NotNull List<IMessageFlowSegment> inFlowSegments) {
    String maxMessagesString = getPropertiesAccessor().getResolvedStringPropertyValue("max-messages");
    if (maxMessagesString == null) {
      return inFlowSegments;
    }
    Integer maxMessages = Integer.valueOf(maxMessagesString);
    if (inFlowSegments.size() <= maxMessages) {
      return inFlowSegments;
    }
    List<IMessageFlowSegment> truncatedFlowSegments = new ArrayList<>(maxMessages);
    for (int i = 0; i < maxMessages; i++) {
      truncatedFlowSegments.add(inFlowSegments.get(i));
    }
    return truncatedFlowSegments;
  }


  @NotNull
  private String getPlantumlMarkup(@NotNull List<IMessageFlowSegment> inFlowSegments) throws IOException {
    StringWriter stringWriter = new StringWriter();
    try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
      printWriter.println("@startuml");

      String style = getPropertiesAccessor().getResolvedStringPropertyValue("style");
      if (style != null) {
        printWriter.println("skin " + style);
      }

      List<IMessageFlowSegment> truncatedFlowSegments = getTruncatedFlowSegments(inFlowSegments);
      printWriter.println(getWsdMarkup(truncatedFlowSegments));

      // Sizes differ only when getTruncatedFlowSegments cut the list. The same text goes to the
      // log and into the diagram as a left note, for example "published sequence truncated at
      // 3/5".
      if (truncatedFlowSegments.size() < inFlowSegments.size()) {
        String warningMessage = String.format(
            "published sequence truncated at %d/%d",
            truncatedFlowSegments.size(),
            inFlowSegments.size()
        );
        LOGGER.warn(warningMessage);
        printWriter.println(String.format("note left: %s", warningMessage));
      }

      printWriter.println("@enduml");
      printWriter.flush();
    }
    return stringWriter.toString();
  }


  /**
   * Runs a WsdMarkupFlowSequencePublisher built from the raw subproperties into an in-memory
   * buffer and decodes the bytes with the platform default charset. If max-messages is 0, the list
   * is empty, that publisher writes nothing, and the body becomes a blank line.
   */
  @NotNull
  private String getWsdMarkup(@NotNull List<IMessageFlowSegment> inFlowSegments) throws IOException {
    IFlowSequencePublisher wsdMarkupFlowSequencePublisher =
        new WsdMarkupFlowSequencePublisher(getPropertiesAccessor().getRawSubproperties());
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    wsdMarkupFlowSequencePublisher.publishFlowSequence(inFlowSegments, byteArrayOutputStream);
    byteArrayOutputStream.flush();
    return new String(byteArrayOutputStream.toByteArray());
  }


  /**
   * Format constants are the PlantUML FileFormat constants' string forms.
   */
  public static final String FORMAT_PNG = FileFormat.PNG.toString();
  public static final String FORMAT_SVG = FileFormat.SVG.toString();
  public static final String FORMAT_DEFAULT = FORMAT_PNG;

  /**
   * Style constants are skin class simple names, emitted as lines such as "skin BlueModern".
   */
  public static final String STYLE_ROSE = Rose.class.getSimpleName();
  public static final String STYLE_BLUEMODERN = BlueModern.class.getSimpleName();
  public static final String STYLE_DEFAULT = STYLE_BLUEMODERN;


  private static final Logger LOGGER = Logger.getLogger(PlantUmlImageFlowSequencePublisher.class);
}
