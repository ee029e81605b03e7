/*
 * Turns any payload object into a map of its bean properties whose keys match regardless of letter
 * case.
 */
package com.talbero.control.esb.yardcrane.transformers.outbound;

import java.util.Map;

import org.apache.log4j.Logger;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.util.BeanUtils;

/**
 * Converts a given object's fields into a case insensitive map
 */
public class ObjectFieldsToMap extends AbstractTransformer {
	public ObjectFieldsToMap() {
		// Declaring OBJECT as the source type lets Mule hand over any payload, and Map is declared
		// as the result type.
		registerSourceType(DataTypeFactory.OBJECT);
		setReturnDataType(DataTypeFactory.create(Map.class));
	}

	@SuppressWarnings("unchecked")
    @Override
	protected Object doTransform(final Object inSrc, final String inEncoding)
			throws TransformerException {
        // BeanUtils.describe collects the properties; wrapping them in CaseInsensitiveMap lets
        // get("toGkey") and get("TOGKEY") find one entry.
        return new org.apache.commons.collections.map.CaseInsensitiveMap(BeanUtils.describe(inSrc));
	}
	private static final Logger LOGGER_OFTM = Logger.getLogger(ObjectFieldsToMap.class);
}
