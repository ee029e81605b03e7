/*
 * Tells the base TLS-to-N4 transformer which Java type each metafield is read as and produced as.
 */
package com.talbero.control.eci.tls;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.eci.basetls.BaseTlsToN4FieldTransformer;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.ValueObject;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves the input and output classes of fields transformed from TLS to N4.
 */
public class AbstractTlsToN4FieldTransformer extends BaseTlsToN4FieldTransformer {

  /**
   * Event and response fields are read as TLS beans and the unit's current position as a String;
   * other fields fall back to findClassForField.
   */
  @Override
  @NotNull
  protected Class<?> getRequiredInputClassForField(@NotNull MetafieldId inField) {
    if (EciBizMetafield.ECI_EVENT.equals(inField)) {
      return Event.class;
    }
    if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
      return Response.class;
    }
    if (EciBizMetafield.ECI_UNIT_CURRENT_POSITION.equals(inField)) {
      return String.class;
    }
    return findClassForField(inField);
  }


  @Override
  @NotNull
  protected Class<?> getRequiredOutputClassForField(@NotNull MetafieldId inField) {
    if (EciBizMetafield.ECI_EVENT.equals(inField)) {
      return Event.class;
    }
    if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
      return Response.class;
    }
    // The current position read in as a String is produced as a ValueObject, the only field here
    // whose input and output types differ.
    if (EciBizMetafield.ECI_UNIT_CURRENT_POSITION.equals(inField)) {
      return ValueObject.class;
    }


    return findClassForField(inField);
  }


}
