/*
 * Maps each metafield to the Java class that a DTLS-to-N4 transform expects as input and produces
 * as output. The event, request and response envelope fields map to the DTLS Event, Request and
 * Response beans. Every other field goes to the inherited findClassForField lookup, so the input
 * and output class are the same for every field.
 */
package com.talbero.control.eci.dtls;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.Response;
import com.talbero.control.eci.basetls.BaseTlsToN4FieldTransformer;
import com.talbero.framework.metafields.MetafieldId;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * AbstractDtlsToN4FieldTransformer
 * 
 * Purpose Base class for the DefaultDtlsToN4FieldTransformer.
 * 
 */
@SuppressWarnings("UnusedDeclaration")
public class AbstractDtlsToN4FieldTransformer extends BaseTlsToN4FieldTransformer {

	@NotNull
	@Override
	protected Class<?> getRequiredInputClassForField(@NotNull MetafieldId inField) {
		if (EciBizMetafield.ECI_EVENT.equals(inField)) {
			return Event.class;
		}

		if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
			return Request.class;
		}

		if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
			return Response.class;
		}

		// Any field that is not one of the three envelope fields is resolved by the base class
		// lookup.
		return findClassForField(inField);
	}

	@NotNull
	@Override
	protected Class<?> getRequiredOutputClassForField(@NotNull MetafieldId inField) {
		if (EciBizMetafield.ECI_EVENT.equals(inField)) {
			return Event.class;
		}

		if (EciBizMetafield.ECI_REQUEST.equals(inField)) {
			return Request.class;
		}

		if (EciBizMetafield.ECI_RESPONSE.equals(inField)) {
			return Response.class;
		}

		return findClassForField(inField);
	}
}
