/*
 * Produces sequence diagram images through WsdWebServiceClient. The segments are first rendered to
 * WSD markup in memory by a WsdMarkupFlowSequencePublisher. The client then receives that markup
 * along with the resolved "format" and "style" values and writes its result to the caller's
 * stream. The defaults are png and modern-blue.
 */
package com.talbero.control.util.flowlog;

import com.talbero.control.util.WsdWebServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WsdImageFlowSequencePublisher extends AbstractFlowSequencePublisher {

  public WsdImageFlowSequencePublisher(@NotNull Properties inProperties) {
    super(inProperties);
    // Seeds the inherited default properties with this publisher's format and style before any
    // lookup.
    _defaultProperties.setProperty("format", FORMAT_DEFAULT);
    _defaultProperties.setProperty("style", STYLE_DEFAULT);
  }


  @Override
  public void publishFlowSequence(
      @NotNull List<IMessageFlowSegment> inFlowSegments,
      @NotNull OutputStream inOutFlowSequenceStream
  ) throws IOException {
    // An empty list writes nothing, and the client is never created or called.
    if (inFlowSegments.isEmpty()) {
      LOGGER.warn("flow sequence is empty");
      return;
    }

    // The markup is built before the client is created, so a failure in markup generation makes no
    // client call.
    String wsdMarkup = getWsdMarkup(inFlowSegments);
    WsdWebServiceClient wsdWebServiceClient = new WsdWebServiceClient();
    LOGGER.debug("generating WSD image: " + wsdMarkup);
    wsdWebServiceClient.generate(
        wsdMarkup,
        inOutFlowSequenceStream,
        getPropertiesAccessor().getResolvedStringPropertyValue("format"),
        getPropertiesAccessor().getResolvedStringPropertyValue("style")
    );
  }


  /**
   * The markup publisher's PrintStream encodes with the platform default charset, and new String
   * decodes these bytes with the same default. The raw subproperties, rather than this publisher's
   * resolved properties, configure that publisher.
   */
  private String getWsdMarkup(@NotNull List<IMessageFlowSegment> inFlowSegments) throws IOException {
    IFlowSequencePublisher wsdMarkupFlowSequencePublisher =
        new WsdMarkupFlowSequencePublisher(getPropertiesAccessor().getRawSubproperties());
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    wsdMarkupFlowSequencePublisher.publishFlowSequence(inFlowSegments, byteArrayOutputStream);
    byteArrayOutputStream.flush();
    return new String(byteArrayOutputStream.toByteArray());
  }

  /**
   * These values are passed unchanged to the client. FORMAT_WSDDEFAULT and FORMAT_PNG are both
   * "png", while STYLE_DEFAULT, "modern-blue", differs from STYLE_WSDDEFAULT, "default".
   */
  public static final String FORMAT_WSDDEFAULT = "png";
  public static final String FORMAT_IMG = "img";
  public static final String FORMAT_GIF = "gif";
  public static final String FORMAT_PNG = "png";
  public static final String FORMAT_PDF = "pdf";
  public static final String FORMAT_SVG = "svg";

  public static final String FORMAT_DEFAULT = FORMAT_PNG;


  public static final String STYLE_WSDDEFAULT = "default";
  public static final String STYLE_EARTH = "earth";
  public static final String STYLE_MSCGEN = "mscgen";
  public static final String STYLE_NAPKIN = "napkin";
  public static final String STYLE_OMEGAPPLE = "omegapple";
  public static final String STYLE_QSD = "qsd";
  public static final String STYLE_ROSE = "rose";
  public static final String STYLE_ROUNDGREEN = "roundgreen";
  public static final String STYLE_DEFAULT = "modern-blue";


  private static final Logger LOGGER = Logger.getLogger(WsdImageFlowSequencePublisher.class);
}
