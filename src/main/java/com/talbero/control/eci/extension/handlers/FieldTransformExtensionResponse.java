package com.talbero.control.eci.extension.handlers;

import com.talbero.extension.handler.AbstractExtensionResponse;
import com.talbero.framework.metafields.MetafieldId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Response of a field transformer extension holding the transformed field values.
 */
public class FieldTransformExtensionResponse extends AbstractExtensionResponse {

  /**
   * Sets the map of field & transformed value for this response. May only be set once.
   *
   * @param inFieldMap The field/value map transformed by the extension code
   */
  public void setTransformedFieldMap(@NotNull final Map<MetafieldId, Object> inFieldMap) {
    // The first call wins. Any later call throws rather than replacing the map, so a response
    // cannot be reused.
    if (null == _transformedFieldMap) {
      _transformedFieldMap = inFieldMap;
    } else {
      throw new UnsupportedOperationException("Response object's transform field map may only be set once!");
    }
  }

  /**
   * Retrieve the known set of transformed fields
   *
   * @return A set of MetafieldId
   */
  public Set<MetafieldId> getTransformedFields() {
    // Call this only after setTransformedFieldMap. Until then the map is null and this throws
    // NullPointerException. It returns a live key view, unlike getTransformedFieldMap.
    return _transformedFieldMap.keySet();
  }

  /**
   * Retrieves a transformed field value, or null if the field is not in {@link #getTransformedFields()}.
   */
  public Object getFieldValue(@NotNull final MetafieldId inField) {
    // This has the same precondition as getTransformedFields.
    return _transformedFieldMap.get(inField);
  }

  /**
   * Retrieves the transformed field/value map.
   *
   * @return A copy of the transformed field/value map
   */
  public Map<MetafieldId, Object> getTransformedFieldMap() {
    // Callers may change the returned map without affecting this response.
    return (new HashMap<>(_transformedFieldMap)); // Always return a copy of the map
  }

  /** The transformed field/value map */
  private Map<MetafieldId, Object> _transformedFieldMap = null;

}
