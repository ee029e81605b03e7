/*
 * Base class for converters of field values: a subclass lists the fields it handles, gives each
 * field's required input and output class, and does the conversion in innerTransform. transform
 * wraps that conversion in guards. A null input yields null, and an input of the wrong class is
 * returned unchanged. A null result or one of the wrong class also falls back to the unchanged
 * input, so only a checked result replaces a value. Helpers look up a field's value class in the
 * metafield dictionary and copy a ValueObject.
 */
package com.talbero.external.control.eci;

import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.Metafield;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.ITranslationContext;
import com.talbero.framework.util.internationalization.TranslationUtils;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFieldTransformer extends AbstractExtensionCallback implements EFieldTransformer {

	private static final Logger LOGGER = Logger.getLogger(AbstractFieldTransformer.class);

	@Override
	public boolean isSupportedField(@NotNull final MetafieldId inField) {
		// A null collection counts as supporting no fields, so a subclass need not return an empty
		// one.
		final Collection<MetafieldId> supportedFields = getSupportedFields();
		return supportedFields != null && supportedFields.contains(inField);
	}

	@Nullable
	@Override
	public Object transform(@NotNull final MetafieldId inField, @Nullable final Object inValue) {
		// The only path that returns null; every other failure hands back the original value.
		if (inValue == null) {
			log(Level.ERROR, "Could not convert null value for field [field=" + inField + "]");
			return null;
		}

		final Class<?> requiredInputClass = getRequiredInputClassForField(inField);

		// isAssignableFrom accepts subclasses too, e.g. a required class of Number lets an Integer
		// through.
		if (!requiredInputClass.isAssignableFrom(inValue.getClass())) {
			log(Level.ERROR, "Value cannot be transformed because it is the improper type [field= " + inField + " valueClass= " + inValue.getClass() + " required=" + requiredInputClass.getSimpleName() + "]");
			return inValue;
		}

		// By this point the value is non-null and of the required input class, so innerTransform
		// need not check either.
		final Object convertedValue = innerTransform(inField, inValue);
		if (convertedValue == null) {
			log(Level.ERROR, "Value transformation yielded a null value for field [field=" + inField + "]; will return input value");
			return inValue;
		}

		final Class<?> requiredOutputClass = getRequiredOutputClassForField(inField);

		// A result of the wrong class is discarded rather than passed on, so callers never receive
		// a type the field does not declare.
		if (!requiredOutputClass.isAssignableFrom(convertedValue.getClass())) {
			log(Level.ERROR, "Value transformation yielded an improper type [field= " + inField + " valueClass= " + convertedValue.getClass() + " required=" + requiredOutputClass.getSimpleName() + "]");
			return inValue;
		}

		return convertedValue;
	}

	@NotNull
	protected abstract Class<?> getRequiredInputClassForField(@NotNull final MetafieldId inField);

	@NotNull
	protected abstract Class<?> getRequiredOutputClassForField(@NotNull final MetafieldId inField);

	@Nullable
	protected abstract Object innerTransform(@NotNull final MetafieldId inField, @NotNull final Object inValue);

	@NotNull
	protected Class<?> findClassForField(@NotNull final MetafieldId inField) {
		// The dictionary comes from the translation context of the current user context, so the
		// lookup depends on the user context this callback holds.
		final ITranslationContext tcxt = TranslationUtils.getTranslationContext(getUserContext());
		final IMetafieldDictionary dict = tcxt.getIMetafieldDictionary();
		final Metafield field = dict.findMetafield(inField);

		if (field != null) {
			return field.getValueClass();
		} else {
			// Falling back to Object.class means that, if used as a required class, any non-null
			// value passes the check.
			LOGGER.warn("Could not find metafield in dictionary for field id = " + inField);
			return Object.class;
		}
	}

	/**
	 * Creates a fresh {@link ValueObject} instance with the entity class name, primary key field and primary key of
	 * the input ValueObject, and appends the input ValueObject's values to it.
	 *
	 * @param inValueObject {@link ValueObject}
	 * @return a fresh copy
	 */
	@NotNull
	protected ValueObject cloneValueObject(@NotNull final ValueObject inValueObject) {
		ValueObject valueObjectClone = new ValueObject(inValueObject.getEntityClassName());
		final MetafieldId primaryKeyField = inValueObject.getPrimaryKeyField();
		// The key field and key are set only when present on the source, so a source without them
		// gives a copy without them.
		if (primaryKeyField != null) {
			valueObjectClone.setPrimaryKeyField(primaryKeyField);
		}
		final Serializable entityPrimaryKey = inValueObject.getEntityPrimaryKey();
		if (entityPrimaryKey != null) {
			valueObjectClone.setEntityPrimaryKey(entityPrimaryKey);
		}
		// Values are appended after the key is set, so the copy has the source's identity as well
		// as its field values.
		valueObjectClone.appendValueObject(inValueObject);

		return valueObjectClone;
	}

}
