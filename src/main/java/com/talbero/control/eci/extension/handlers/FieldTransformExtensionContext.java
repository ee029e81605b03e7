package com.talbero.control.eci.extension.handlers;

import com.talbero.extension.handler.AbstractExtensionContext;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Context passed to a field transformer extension.
 */
public class FieldTransformExtensionContext extends AbstractExtensionContext {

  /**
   * Creates the context; the user context is made available via {@link #getUserContext()}.
   *
   * @param inUserContext  The user context available
   * @param inExtensionName The name of the field transformer extension to invoke
   * @param inTransformMap The map of fields to transform (n4 name & value) and the value ready for transformation
   */
  public FieldTransformExtensionContext(@NotNull final UserContext inUserContext,
                                        @NotNull final String inExtensionName,
                                        @NotNull final Map<MetafieldId, Object> inTransformMap) {
    super(inUserContext);
    // Copies the caller's map, so later changes to it do not change what the extension sees.
    // Iteration follows this HashMap, not the caller's order.
    _transformMap = new HashMap<>(inTransformMap);
    _extensionName = inExtensionName;
  }

  /**
   * Retrieves the field(s) to be transformed for this extension -
   *
   * @return A set of {@link MetafieldId} to transform
   */
  public Set<MetafieldId> getFieldsToTransform() {
    // Returns a live view of the internal copy's keys. Removing a key here also removes that field
    // from the context.
    return _transformMap.keySet();
  }

  /**
   * Retrieves the field value to be transformed from this context.
   *
   * @param inField The field to retrieve - must exst in {@link #getFieldsToTransform()}.
   * @return The field value to be transformed
   */
  public Object getFieldValue(final MetafieldId inField) {
    // Returns null both for a field that is absent and for one mapped to a null value.
    return _transformMap.get(inField);
  }

  /**
   * Retrieves the extension name for this transformer.  This name should be present, added at the time of extension lookup.
   *
   * @return The invoked extension name
   */
  public String getExtensionName() {
    return _extensionName;
  }

  /**
   * Returns a summarized description for this context, mostly used for logging or diagnostics.
   */
  @Override
  public String getBriefDescription() {
    // Lists only the field ids, never their values.
    return "Context for transform extension [extension=" + _extensionName + " fields=" + Arrays.toString(_transformMap.keySet().toArray()) + "]";
  }

  /** The transform map containing the fields and values to transform */
  private final Map<MetafieldId, Object> _transformMap;

  /** The name of the extension for this field transformer */
  private final String _extensionName;
}
