/*
 * Converts field values between N4 and ECI by running the field transformer extension configured
 * for an ECI adapter, choosing the inbound or outbound transformer by direction. The map and
 * single-value entry points all funnel into getTransformedFields, which reads the adapter's user
 * context and transformer name from the eciFacade bean. With no transformer configured it logs a
 * warning and returns a copy of the input unchanged; otherwise it runs
 * FieldTransformExtensionHandler inside a persistence template callback and returns the
 * transformed map, turning collected errors or a missing result into exceptions. The single-value
 * variants wrap one field in a map and pick its value out of the result.
 */
package com.talbero.control.eci.extension.util;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.control.eci.extension.handlers.FieldTransformExtensionContext;
import com.talbero.control.eci.extension.handlers.FieldTransformExtensionHandler;
import com.talbero.control.eci.extension.handlers.FieldTransformExtensionResponse;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.ICodeExtensionHandler;
import com.talbero.external.control.eci.EFieldTransformer;
import com.talbero.framework.ExtensionPropertyKeys;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transforms field values between N4 and ECI using the field transformer extensions configured for an ECI adapter.
 */
public final class EciExtensionUtils {

  /**
   * N4 to ECI is the OUTBOUND direction, so the adapter's outbound transformer is used.
   */
  @NotNull
  public static Map<MetafieldId, Object> transformN4ToEci(@NotNull final String inEciAdapterId,
                                                          @NotNull  final Map<MetafieldId, Object> inTransformMap) {
    return  getTransformedFields(inEciAdapterId, inTransformMap, TransformDirection.OUTBOUND);
  }

  /**
   * Single-field outbound form; T is chosen by the caller and not checked here, so a mismatched T
   * surfaces as a ClassCastException where the caller uses the value.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public static <T> T transformN4ToEci(@NotNull final String inEciAdapterId,
                                                                 @NotNull final MetafieldId inField,
                                                                 @NotNull final Object inValue) {
    // A singleton map is acceptable input because both the identity path and
    // FieldTransformExtensionContext copy it into a new HashMap.
    final Map<MetafieldId, Object> inputMap = Collections.singletonMap(inField, inValue);
    final Map<MetafieldId, Object> outputMap = transformN4ToEci(inEciAdapterId, inputMap);
    // Yields null when the output map has no entry for the field or maps it to null.
    return (T)outputMap.get(inField);
  }

  /**
   * ECI to N4 is the INBOUND direction, so the adapter's inbound transformer is used.
   */
  @NotNull
  public static Map<MetafieldId, Object> transformEciToN4(@NotNull final String inEciAdapterId,
                                                          @NotNull final Map<MetafieldId, Object> inTransformMap) {
    return getTransformedFields(inEciAdapterId, inTransformMap, TransformDirection.INBOUND);
  }

  @NotNull
  private static Map<MetafieldId, Object> getTransformedFields(@NotNull final String inEciAdapterId,
                                                               @NotNull final Map<MetafieldId, Object> inTransformMap,
                                                               @NotNull final TransformDirection inTransformDirection) {

    // The facade supplies both the adapter's user context and its configured transformer names.
    IEciFacade eciFacade = (IEciFacade)PortalApplicationContext.getBean("eciFacade");

    UserContext eciUserContext = eciFacade.getEciUserContext(inEciAdapterId);

    // INBOUND reads the adapter's inbound transformer name, OUTBOUND the outbound one.
    final String fieldTransformerExtName = (TransformDirection.INBOUND == inTransformDirection) ?
        eciFacade.getInboundFieldTransformer(inEciAdapterId) : eciFacade.getOutboundFieldTransformer(inEciAdapterId);

    if (fieldTransformerExtName == null) {
      // For direction INBOUND and adapter A1 this logs "no transformation extension found;
      // identity INBOUND transformation used for eciAdapterId(A1) map({...})".
      LOGGER.warn(String.format(NO_XFORMEXT_FOUND_IDXFORM_USED_ADAPTERID_S_MAP_S,
          inTransformDirection.name(), inEciAdapterId, inTransformMap));
      // Identity fallback: {POS_SLOT=UNCONVERTED} comes back as {POS_SLOT=UNCONVERTED} in a new
      // HashMap, so even a singleton input yields a mutable map the caller owns.
      return new HashMap<>(inTransformMap);
    }

    // Checked only when JVM assertions are enabled.
    assert eciUserContext != null;
    // The callback below runs under the adapter's user context through this template.
    final PersistenceTemplate persistenceTemplate = new PersistenceTemplatePropagationRequired(eciUserContext);
    CarinaPersistenceCallback carinaPersistenceCallback = new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {

        // The extension context uses the thread's user context read inside the callback rather
        // than eciUserContext captured outside it.
        final UserContext threadUserContext = ContextHelper.getThreadUserContext();
        assert threadUserContext != null;
        final FieldTransformExtensionContext context = new FieldTransformExtensionContext(threadUserContext,
            fieldTransformerExtName,
            inTransformMap);
        ICodeExtensionHandler<FieldTransformExtensionContext, EFieldTransformer, FieldTransformExtensionResponse> handler =
            new FieldTransformExtensionHandler();
        FieldTransformExtensionResponse response = handler.invoke(context);

        // A null response, or one without a message collector, is reported as a
        // generated-extension error through BizFailure.
        if (response == null) {
          throw BizFailure.create(ExtensionPropertyKeys.ERROR_CODE_EXTENSION_GENERATED_ERROR,
                                  null,
                                  "no response object created");

        }
        final MessageCollector messageCollector = response.getMessageCollector();
        if (messageCollector == null) {
          throw BizFailure.create(ExtensionPropertyKeys.ERROR_CODE_EXTENSION_GENERATED_ERROR,
                                  null,
                                  "no messageCollector attached to response");
        }
        // A non-OK status or any error message, such as the SEVERE one for an unsupported field,
        // copies the messages to the thread and skips setResult, so no map is produced.
        if ((ExtensionResponseStatus.OK != response.getStatus()) || messageCollector.hasError()) {
          MessageCollectorUtils.appendMessagesToThread(messageCollector);
        } else {
          // getTransformedFieldMap returns a copy, so the map handed back is independent of the
          // response.
          setResult(response.getTransformedFieldMap());
        }
      }
    };
    // Errors in the collector returned by the template are converted into a BizViolation and
    // rethrown wrapped in a BizFailure.
    MessageCollector messageCollector = persistenceTemplate.invoke(carinaPersistenceCallback);
    if (messageCollector.hasError()) {
      BizViolation cause = CarinaUtils.convertToBizViolation(messageCollector);
      assert cause != null;
      throw BizFailure.wrap(cause);
    }
    final Object result = persistenceTemplate.getResult();
    final String transformerPropertyName = (TransformDirection.INBOUND == inTransformDirection) ?
        "inboundFieldTransformer" : "outboundFieldTransformer";

    // When setResult was not called, checkNotNull throws a NullPointerException whose message
    // names the adapter property, e.g. inboundFieldTransformer for INBOUND.
    Preconditions.checkNotNull(result, NO_RETURN_FROM_EXTENSION_NAMED_BY_S, transformerPropertyName);
    // Unchecked cast; the only value passed to setResult in the callback is a Map<MetafieldId,
    // Object>.
    return (Map<MetafieldId, Object>)result;
  }

  /**
   * Single-field inbound form, mirroring the outbound one, with the same unchecked T and null on a
   * missing entry.
   */
  @SuppressWarnings("unchecked")
  public static <T> T transformEciToN4(@NotNull final String inEciAdapterId,
                                       @NotNull final MetafieldId inField,
                                       @NotNull final Object inValue) {
    final Map<MetafieldId, Object> inputMap = Collections.singletonMap(inField, inValue);
    final Map<MetafieldId, Object> outputMap = transformEciToN4(inEciAdapterId, inputMap);
    return (T)outputMap.get(inField);
  }

  /**
   * All members are static; the private constructor prevents instances.
   */
  private EciExtensionUtils() {
  }

  private static final Logger LOGGER = Logger.getLogger(EciExtensionUtils.class);
  private static final String IDENTITY_S_TRANSFORMATION_USED_FOR = "identity %s transformation used for ";
  private static final String S_MAP_S = "(%s) map(%s)";
  /**
   * Three %s slots are filled in order with the direction name, the adapter id and the input map.
   */
  private static final String NO_XFORMEXT_FOUND_IDXFORM_USED_ADAPTERID_S_MAP_S =
      "no transformation extension found; " + IDENTITY_S_TRANSFORMATION_USED_FOR + "eciAdapterId" + S_MAP_S;
  private static final String NO_RETURN_FROM_EXTENSION_NAMED_BY_S = "no returned object from transformer named by ECI Adapter property(%s)";

  /**
   * Selects both which facade getter supplies the transformer name and which property name appears
   * in the missing-result message.
   */
  private static enum TransformDirection {INBOUND, OUTBOUND}

}
