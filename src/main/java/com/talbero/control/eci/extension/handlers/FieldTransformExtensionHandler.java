/*
 * Runs one field transformer extension over every field in a FieldTransformExtensionContext and
 * stores the outcome in a FieldTransformExtensionResponse. The three overrides serve the base
 * handler: createExtensionResponse supplies an empty response, getCodeExtension resolves the code
 * by the name carried in the context, and safeInvoke does the per-field work. Each field is either
 * transformed or reported as unsupported, so a response can hold a partial map alongside error
 * messages.
 */
package com.talbero.control.eci.extension.handlers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.business.AbstractExtensionHandler;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.external.control.eci.EFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Invokes a field transformer extension and collects the transformed field values.
 */
public class FieldTransformExtensionHandler
    extends AbstractExtensionHandler<FieldTransformExtensionContext, EFieldTransformer, FieldTransformExtensionResponse> {

  /**
   * {@inheritDoc}
   */
  @Override
  protected void safeInvoke(final FieldTransformExtensionContext inContext,
                            final EFieldTransformer inInterceptor,
                            final FieldTransformExtensionResponse inResponse) {

    // The keys come from the context's own copy of the caller's map, so the loop sees exactly the
    // fields the caller passed in.
    final Set<MetafieldId> fieldsToTransform = inContext.getFieldsToTransform();
    // Sized to the field count because at most one entry is added per field; unsupported fields
    // are left out of the map entirely rather than mapped to null.
    final Map<MetafieldId, Object> transformedFieldMap = new HashMap<>(fieldsToTransform.size());
    final MessageCollector messageCollector = inResponse.getMessageCollector();

    for (MetafieldId field : fieldsToTransform) {
      if (inInterceptor.isSupportedField(field)) {
        // A supported field's value is replaced by whatever the transformer returns, which may
        // itself be null.
        Object transformedValue = inInterceptor.transform(field, inContext.getFieldValue(field));
        transformedFieldMap.put(field, transformedValue);
      } else {
        // An unsupported field adds a SEVERE message carrying its field id; the test suite expects
        // this to make hasError() true while the status stays OK.
        messageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.FIELD_TRANSFORM_NOT_SUPPORTED, null,
                                       new Object[]{field.getFieldId()});
      }
    }
    // The response accepts this map only once and throws on a second set, so this is the sole
    // place it is assigned.
    inResponse.setTransformedFieldMap(transformedFieldMap);
    // Status is OK even when some fields were rejected, so callers must check the message
    // collector for errors, as EciExtensionUtils does.
    inResponse.setStatus(ExtensionResponseStatus.OK);
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  protected IExtension getCodeExtension(FieldTransformExtensionContext inContext, FieldTransformExtensionResponse inResponse) {
    // Currently we retrieve the extension from context but this may be unncessary.
    final String extensionName = inContext.getExtensionName();
    // The name was set on the context by whoever built it, so a wrong name there means the wrong
    // or no extension is found.
    return findExtensionByName(inContext, extensionName, inResponse);
  }

  /**
   * {@inheritDoc}
   */
  @NotNull
  @Override
  protected FieldTransformExtensionResponse createExtensionResponse() {
    // A new response starts with no transformed map, so safeInvoke's single call to
    // setTransformedFieldMap succeeds on it.
    return new FieldTransformExtensionResponse();
  }
}
