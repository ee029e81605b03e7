/*
 * Tells the base N4-to-TLS transformer which Java type each metafield is read as and produced as.
 */
package com.talbero.control.eci.tls;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.Request;
import com.talbero.control.eci.basetls.BaseN4ToTlsFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves the input and output classes of fields transformed from N4 to TLS.
 */
public class AbstractN4ToTlsFieldTransformer extends BaseN4ToTlsFieldTransformer {

  /**
   * Request and event fields are read as their TLS beans; any other field falls back to
   * findClassForField.
   */
  @Override
  @NotNull
  protected Class<?> getRequiredInputClassForField(@NotNull MetafieldId inField) {
    if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
      return Request.class;
    }
    if (EciBizMetafield.ECI_EVENT.equals(inField)) {
      return Event.class;
    }
    return findClassForField(inField);
  }

  /**
   * Every field other than request and event is produced as a String.
   */
  @Override
  @NotNull
  protected Class<?> getRequiredOutputClassForField(@NotNull MetafieldId inField) {
    if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
      return Request.class;
    }
    if (EciBizMetafield.ECI_EVENT.equals(inField)) {
      return Event.class;
    }
    return String.class;
  }

}
