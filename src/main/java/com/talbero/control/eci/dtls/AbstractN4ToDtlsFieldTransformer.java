/*
 * Maps each metafield to the class that an N4-to-DTLS transform reads and writes. The event,
 * request and response fields map to the DTLS beans on both sides. Other fields get their input
 * class from the inherited findClassForField lookup, but their output class is always String, so
 * the two classes can differ for one field.
 */
package com.talbero.control.eci.dtls;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.eci.basetls.BaseN4ToTlsFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * AbstractN4ToDtlsFieldTransformer
 * 
 * Purpose Base class for the DefaultN4ToDtlsFieldTransformer
 * 
 */
@SuppressWarnings("UnusedDeclaration")
public class AbstractN4ToDtlsFieldTransformer extends BaseN4ToTlsFieldTransformer {

	@NotNull
	@Override
	protected Class<?> getRequiredInputClassForField(@NotNull MetafieldId inField) {
		if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
			return Request.class;
		}

		if (EciBizMetafield.ECI_EVENT.equals(inField)) {
			return Event.class;
		}

		if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
			return Response.class;
		}

		// For input only, other fields use the inherited lookup, whereas on output they are fixed
		// to String.
		return findClassForField(inField);
	}

	@NotNull
	@Override
	protected Class<?> getRequiredOutputClassForField(@NotNull MetafieldId inField) {
		if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
			return Request.class;
		}

		if (EciBizMetafield.ECI_EVENT.equals(inField)) {
			return Event.class;
		}

		if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
			return Response.class;
		}

		// all other fields are output as strings
		return String.class;
	}
}
