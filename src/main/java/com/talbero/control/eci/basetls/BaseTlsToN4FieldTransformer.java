/*
 * Abstract field transformer for the opposite direction that advertises the event, request,
 * response and current unit position metafields and returns event, request and response values
 * unchanged. Subclasses can build an EciPosition from a position adapter through a helper that
 * fixes the basic length to BASIC20.
 */
package com.talbero.control.eci.basetls;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.external.control.eci.AbstractFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base Class for transformers.
 *
 */
public abstract class BaseTlsToN4FieldTransformer extends AbstractFieldTransformer {

	private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<>();
    static {
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_EVENT);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_RESPONSE);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_REQUEST);
        // The current position field is listed as supported, but innerTransform has no branch for
        // it, so its values reach the error log and are returned as given.
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
    }

  @Override
  @Nullable
  public Set<MetafieldId> getSupportedFields() {
    return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);
  }

  /**
   * Creates a new EciPosition on each call from the current user context and the given adapter;
   * the length is BASIC20 whatever the adapter holds.
   */
  protected EciPosition getEciPosition(IEciPositionAdapter inAdapter) {
    return new EciPosition(getUserContext(), inAdapter, EquipBasicLengthEnum.BASIC20);
  }

  @Override
  @Nullable
  protected Object innerTransform(@NotNull MetafieldId inField, @NotNull Object inValue) {
    if (EciBizMetafield.ECI_EVENT.equals(inField)) {
      return inValue;
    } else if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
      return inValue;
    } else if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
      return inValue;
    } else {
      // Unknown fields are logged, then fall through to return the input unchanged.
      log(Level.ERROR, "Could not convert value for field [field=" + inField
        + " value=" + inValue + "]");
    }
    return inValue;
  }

}
