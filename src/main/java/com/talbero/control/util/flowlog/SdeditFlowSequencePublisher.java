/*
 * Publishes flow segments with the sdedit library as either sdedit's text form or a raster image.
 * The segments are wrapped in a FlowSequencePublisherData and a SdeditDiagramDataProvider, and a
 * Diagram is built over a default configuration and an ImagePaintDevice. The "format" property,
 * which defaults to png, picks the branch: "txt" writes text from the provider, and any other
 * value generates the diagram and writes the painted image in that format.
 */
package com.talbero.control.util.flowlog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

import net.sf.sdedit.config.Configuration;
import net.sf.sdedit.config.ConfigurationManager;
import net.sf.sdedit.diagram.Diagram;
import net.sf.sdedit.error.SemanticError;
import net.sf.sdedit.error.SyntaxError;
import net.sf.sdedit.ui.ImagePaintDevice;
import net.sf.sdedit.ui.components.configuration.Bean;
import net.sf.sdedit.util.DiagramProviderToText;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SdeditFlowSequencePublisher extends AbstractFlowSequencePublisher {

  public SdeditFlowSequencePublisher(@NotNull Properties inProperties) {
    super(inProperties);
    _defaultProperties.setProperty("format", FORMAT_DEFAULT);
  }


  @Override
  public void publishFlowSequence(
      @NotNull List<IMessageFlowSegment> inFlowSegments,
      @NotNull OutputStream inOutFlowSequenceStream
  ) throws IOException {

    // An empty list writes nothing to the stream.
    if (inFlowSegments.isEmpty()) {
      LOGGER.warn("flow sequence is empty");
      return;
    }

    SdeditDiagramDataProvider sdeditDiagramDataProvider = new SdeditDiagramDataProvider(
        new FlowSequencePublisherData(getPropertiesAccessor(), inFlowSegments)
    );

    String outputType = getPropertiesAccessor().getResolvedStringPropertyValue("format");

    Bean<Configuration> configuration = ConfigurationManager.createNewDefaultConfiguration();

    ImagePaintDevice paintDevice = new ImagePaintDevice();
    // The diagram is built before the branch, but only the image branch calls generate; the text
    // branch reads the provider directly.
    Diagram diagram = new Diagram(
        configuration.getDataObject(), sdeditDiagramDataProvider, paintDevice
    );
    // The comparison is exact and case-sensitive, so "TXT" falls through to the image branch and
    // is passed on as an image format name.
    if (FORMAT_TXT.equals(outputType)) {
      // The PrintStream is only flushed, not closed, because closing it would also close the
      // caller's stream.
      PrintStream printStream = new PrintStream(inOutFlowSequenceStream);
      printStream.print(DiagramProviderToText.getText(sdeditDiagramDataProvider));
      printStream.flush();
    } else {
      try {
        diagram.generate();
      } catch (SyntaxError | SemanticError e) {
        throw new IOException(e);
      }
      assert outputType != null;
      paintDevice.writeToStream(outputType, inOutFlowSequenceStream);
    }
  }


  public static final String FORMAT_TXT = "txt";
  public static final String FORMAT_PNG = "png";
  public static final String FORMAT_GIF = "gif";
  public static final String FORMAT_JPG = "jpg";


  public static final String FORMAT_DEFAULT = FORMAT_PNG;


  private static final Logger LOGGER = Logger.getLogger(SdeditFlowSequencePublisher.class);

}
