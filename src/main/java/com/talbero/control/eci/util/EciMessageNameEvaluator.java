package com.talbero.control.eci.util;

import com.google.common.base.Function;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.util.PropertyGettable;
import com.talbero.control.util.PropertyReferenceResolver;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldIdFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates the name for a given ECI message or group of ECI messages.
 */
public class EciMessageNameEvaluator implements Function<Object, String> {

  /**
   * The template is looked up in the configuration on every call, keyed by payload name under
   * com.talbero.eci, flowlog, templates.
   */
  public EciMessageNameEvaluator() {
    this(new PropertyGettable<String>() {
      @Override
      public String getProperty(@NotNull String inPayloadName) {
        return EciConfigurationHelper.getEciConfiguration().getPropertiesAccessor().getResolvedStringPropertyValue("com.talbero.eci", "flowlog", "templates", inPayloadName);
      }
    });
  }

  /**
   * Constructs a new EciMessageNameEvaluator for getting the message name given an ECI message Map payload or Collection of Maps
   * @param inEciMessageTemplateGettable gets the evaluator template string for constructing the name from a given message type
       */
  public EciMessageNameEvaluator(@NotNull PropertyGettable<String> inEciMessageTemplateGettable) {
    _extractorTemplateGettable = inEciMessageTemplateGettable;
  }

  @Nullable
  @Override
  public String apply(@Nullable Object inEciMessagePayload) {
    // A null payload yields a null name rather than "Empty Payload".
    if (inEciMessagePayload == null) {
      return null;
    }
    Collection<IPayloadPropertyExtractor> payloadPropertyExtractorList = new ArrayList<IPayloadPropertyExtractor>();
    evaluateObjectPayload(payloadPropertyExtractorList, inEciMessagePayload);
    return evaluatePayloadProperties(payloadPropertyExtractorList);
  }

  /**
   * The property reference pattern used by the {@link #getPropertyExtractorTemplate(EciMessageNameEvaluator.IPayloadPropertyExtractor)}
   */
  public static final String[] FLOWLOG_TEMPLATE_REFERENCE_BRACKETS = {"%{", "}"};

  private static void evaluateObjectPayload(@NotNull Collection<IPayloadPropertyExtractor> inOutPayloadPropertyExtractors, @NotNull Object inEciMessagePayload) {
    if (inEciMessagePayload instanceof IBusEvent) {
      inOutPayloadPropertyExtractors.add(getBusEventPayloadPropertyExtractor((IBusEvent) inEciMessagePayload));
      return;
    } else if (inEciMessagePayload instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>) inEciMessagePayload;
      String eciMessageType = new EciMessageAccessor((Map) map).getEciMessageType();
      // A map typed "unknown" falls through. Unless it is also a Collection, it ends up with the
      // empty extractor.
      if (!"unknown".equals(eciMessageType)) {
        inOutPayloadPropertyExtractors.add(getEciMessageMapPayloadPropertyExtractor(eciMessageType, map));
        return;
      }
    }
    // Nested collections are flattened recursively. An empty collection adds no extractor, so its
    // name is the empty string.
    if (inEciMessagePayload instanceof Collection<?>) {
      for (Object collectionObjectPayload : (Collection<?>) inEciMessagePayload) {
        evaluateObjectPayload(inOutPayloadPropertyExtractors, collectionObjectPayload);
      }
      return;
    } else {
      inOutPayloadPropertyExtractors.add(EMPTY_PAYLOAD_PROPERTY_EXTRACTOR);
    }
  }

  /**
   * Gets a new payload message extractor for the given ECI map payload
   * @param inMessageName is the name of the given ECI message for flowlog purposes
   * @param inMap is the source of this message
     */
  @NotNull
  private static IPayloadPropertyExtractor getEciMessageMapPayloadPropertyExtractor(@NotNull final String inMessageName, @NotNull final Map<?, ?> inMap) {
    return new IPayloadPropertyExtractor() {
      @Override
      @NotNull
      public String getName() {
        return inMessageName;
      }

      @Override
      @Nullable
      public Object getProperty(@NotNull String inPropertyName) {
        // "-id-" reads the message id key, not a field literally named "-id-".
        if (PARAMETAFIELD_NAME_ID.equals(inPropertyName)) {
          return inMap.get("eciMessageId");
        }
        return inMap.get(inPropertyName);
      }
    };
  }

  /**
   * Constructs a payload property extractor for the given inBusEvent.
   */
  @NotNull
  private static IPayloadPropertyExtractor getBusEventPayloadPropertyExtractor(final IBusEvent inBusEvent) {
    return new IPayloadPropertyExtractor() {
      @Override
      @NotNull
      public String getName() {
        return inBusEvent.getEventType();
      }

      @Override
      public Object getProperty(@NotNull String inPropertyName) {
        if (PARAMETAFIELD_NAME_ID.equals(inPropertyName)) {
          // For bus events "-id-" is the entity primary key; other names resolve as metafield ids.
          return inBusEvent.getEntityPrimaryKey();
        }
        return inBusEvent.getFieldValue(MetafieldIdFactory.valueOf(inPropertyName));
      }
    };
  }

  /**
   * Evaluates all payload property extractors and returns the message name constructed out of those values.
   */
  @NotNull
  private String evaluatePayloadProperties(@NotNull Collection<IPayloadPropertyExtractor> inPayloadPropertyExtractors) {
    StringBuilder stringBuilder = new StringBuilder();
    // Brackets appear only for several extractors: "A(1)" alone, but "[A(1),B(2)]" for two.
    if (inPayloadPropertyExtractors.size() > 1) {
      stringBuilder.append("[");
    }
    boolean isFirst = true;
    for (final IPayloadPropertyExtractor payloadPropertyExtractor : inPayloadPropertyExtractors) {
      if (!isFirst) {
        stringBuilder.append(",");
      }
      stringBuilder.append(
          _propertyReferenceResolver.resolvePropertyReferences(getPropertyExtractorTemplate(payloadPropertyExtractor),
              new PropertyGettable<String>() {
                @Override
                public String getProperty(@NotNull String inGettablePropertyName) {
                  Object propertyValue = payloadPropertyExtractor.getProperty(inGettablePropertyName);
                  // A missing property is passed to the resolver as null, not as the text "null".
                  return (propertyValue == null) ? null : propertyValue.toString();
                }
              },
              FLOWLOG_TEMPLATE_REFERENCE_BRACKETS)
      );
      isFirst = false;
    }
    if (inPayloadPropertyExtractors.size() > 1) {
      stringBuilder.append("]");
    }
    return stringBuilder.toString();
  }

  /**
   * Gets the payload property template for flow log display.
   * The property names in the string should be escaped in the following manner {@link #FLOWLOG_TEMPLATE_REFERENCE_BRACKETS}
   * The line separators should be replaced with spaces.
   */
  @NotNull
  private String getPropertyExtractorTemplate(@NotNull IPayloadPropertyExtractor inPayloadPropertyExtractor) {
    String payloadName = inPayloadPropertyExtractor.getName();
    String extractorTemplate = _extractorTemplateGettable.getProperty(payloadName);
    if (extractorTemplate != null) {
      // The template is appended right after the name. Line breaks with their surrounding
      // whitespace become one space: "(\n  %{x}\n)" gives "( %{x} )".
      return payloadName + SPLIT_LINE_FORMATTING_PATTERN.matcher(extractorTemplate).replaceAll(" ");
    }
    // Without a template the name shows only the id, e.g. payload "T" gives "T(%{-id-})".
    return payloadName + "(" +
        FLOWLOG_TEMPLATE_REFERENCE_BRACKETS[0] +
        PARAMETAFIELD_NAME_ID +
        FLOWLOG_TEMPLATE_REFERENCE_BRACKETS[1] +
        ")";
  }

  /**
   * The special name of the field that corresponds to the primary key of the payload.
   */
  public static final String PARAMETAFIELD_NAME_ID = "-id-";
  /**
   * A default extractor used for payloads of an unrecognized type.
   */
  private static final IPayloadPropertyExtractor EMPTY_PAYLOAD_PROPERTY_EXTRACTOR = new IPayloadPropertyExtractor() {
    @Override
    @NotNull
    public String getName() {
      return "Empty Payload";
    }

    @Override
    @Nullable
    public Object getProperty(@NotNull String inPropertyName) {
      return null;
    }
  };

  /**
   * Interface that provides the way to get the underlying payload.
   */
  private interface IPayloadPropertyExtractor {
    /**
     * @return - the name of the message for flowlog display.
     */
    @NotNull
    String getName();

    /**
     * Returns null when the payload has no such property.
     */
    @Nullable
    Object getProperty(@NotNull String inPropertyName);
  }

  private final PropertyGettable<String> _extractorTemplateGettable;
  private final PropertyReferenceResolver _propertyReferenceResolver = new PropertyReferenceResolver();
  private static final Pattern SPLIT_LINE_FORMATTING_PATTERN = Pattern.compile("\\s*\\r?\\n\\s*");
}
