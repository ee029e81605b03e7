/*
 * Abstract field transformer that advertises the request, response and event metafields and
 * returns their values unchanged, so subclasses inherit a pass-through conversion. It also serves
 * as a position adapter delegate that gives no transfer zone position prefix.
 */
package com.talbero.control.eci.basetls;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.IN4EciPositionAdapterDelegate;
import com.talbero.external.control.eci.AbstractFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;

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
public abstract class BaseN4ToTlsFieldTransformer extends AbstractFieldTransformer implements IN4EciPositionAdapterDelegate {

	/**
	 * Shared by every instance; filled once by the static block below and handed out only as an
	 * unmodifiable view.
	 */
	private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<>();

    static {
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_REQUEST);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_RESPONSE);
        SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_EVENT);
	}

  @Override
  @Nullable
  protected Object innerTransform(@NotNull MetafieldId inField, @NotNull Object inValue) {
    if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
      return inValue;
    } else if (EciBizMetafield.ECI_EVENT.equals(inField)) {
      return inValue;
    } else if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
      return inValue;
    } else {
      // Other fields are logged as errors, but execution still falls through and the value is
      // returned unchanged rather than null.
      log(Level.ERROR, "Could not convert value for field [field=" + inField
        + " value=" + inValue + "]");
    }
    return inValue;
  }

  @Override
  @Nullable
  public Set<MetafieldId> getSupportedFields() {
    return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);
  }

  @Nullable
  @Override
  public String getTransferZonePositionPrefix(@NotNull LocPosition inLocPosition) {
    // Null is returned for every position, whatever its contents.
    return null;
  }

}
