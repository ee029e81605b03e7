package com.talbero.control.portal.jsm;

import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.AtomizedEnum;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base for the built-in job step filters. Subclasses list their predicates, and getFilter joins
 * them under one AND root.
 */
public abstract class AbstractSystemProvidedJobStepConfigurationFilter implements ISystemProvidedJobStepConfigurationFilter {

	protected abstract ValueHolder[] configureFilter();

	//get Predicate Tree
	@Override
	public ValueHolder getFilter() {
		// Each call rebuilds the tree from configureFilter. Nothing is cached between calls.
		ValueHolder[] filterCriteria = configureFilter();
		return formatFilter(filterCriteria);
	}

	/**
	 * Creates a ValueHolder tree, typically used for a computed field QoE predicate.
	 * Tree consists of roots for each predicate directly associated with the field,
	 * and branches for each AND/OR predicate.
	 * @param inMfid Metafield ID or null for pure AND/OR predicate
	 * @param inVerb Verb
	 * @param inValue Values
	 * @param inOrder Order
	 * @param inIsNegated True if preceded by NOT
	 * @param inParmType Depending on predicate type, can be a constant (field value) or specific entity
	 * @param inParmLabel Label of field or entity
	 * @param inChildrenValueHolders Tree branches, can be null for node predicate
	 * @return ValueHolder tree
	 */
	protected ValueHolder createPredicateValueHolder(MetafieldId inMfid,
									PredicateVerbEnum inVerb, Object inValue, int inOrder,
									boolean inIsNegated, PredicateParmEnum inParmType,
									String inParmLabel, ValueHolder[] inChildrenValueHolders) {

		// The display string is derived here, so callers pass only the raw value. The holder keeps
		// both the raw value and its text.
		String uiValue = convertFieldValueToString(inValue);
		return SavedPredicate.createPredicateValueHolder(inMfid, inVerb,
											inValue, uiValue, inOrder, inIsNegated, inParmType,
											inParmLabel, inChildrenValueHolders);
	}

	/**
	 * Converts a value object to the display string that would be shown in the predicate UI.
	 * @param inPropertyValue value to convert
	 * @return String
	 */
	private String convertPropertyToUiValue(Object inPropertyValue) {

		return FrameworkPresentationUtils.convertFieldValueToString(inPropertyValue);
	}

	/**
	 * Converts a value to its display string. Atomized enums are translated in English,
	 * arrays are listed in brackets and cut short with ",..." once the text gets too long.
	 * @param inValue value to convert, may be null
	 * @return display string or null
	 */
	private static String convertFieldValueToString(Object inValue) {
		// Null stays null rather than becoming the text "null".
		if (inValue == null) {
			return null;
		}
		if (inValue instanceof AtomizedEnum) {
			AtomizedEnum atomizedEnum = (AtomizedEnum) inValue;
			return getTranslation(atomizedEnum.getDescriptionPropertyKey());
		}
		// Anything that is not an array of Serializable values is shown with its own toString,
		// e.g. Boolean.TRUE becomes "true".
		if (!(inValue instanceof Serializable[])
				&& (!(inValue instanceof Object[]) || !(((Object[]) inValue)[0] instanceof Serializable))) {
			return inValue.toString();
		}
		Object[] values = (Object[]) inValue;
		StringBuilder result = new StringBuilder();
		// Brackets are added only for two or more elements. A one-element array shows as its
		// element alone.
		if (values.length > 1) {
			result.append('[');
		}
		for (int i = 0; i < values.length; i++) {
			String valueStr = convertFieldValueToString(values[i]);
			// The first element is always written, however long it is.
			if (i == 0) {
				result.append(valueStr);
			} else {
				// The length check counts the opening bracket too. With "[" plus 30 characters
				// written, a 5-character value reaches 35, so ",..." is written instead. A null
				// later element also ends the list this way.
				if (valueStr == null || result.length() + valueStr.length() >= 35) {
					result.append(",...");
					break;
				}
				result.append(',').append(valueStr);
			}
		}
		// The closing bracket is still added after truncation, e.g. "[A,B,...]".
		if (values.length > 1) {
			result.append(']');
		}
		return result.toString();
	}

	/**
	 * Looks up the English text for the given property key.
	 */
	private static String getTranslation(PropertyKey inKey) {
		// The text is always English, whatever the user's locale. The provider bean is looked up
		// again on every call.
		IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
		MessageTranslator messageTranslator = translatorProvider.getMessageTranslator(Locale.ENGLISH);
		return messageTranslator.getMessage(inKey);
	}

	/**
	 * Fromats the filer according to the expected format.
	 *
	 * @param inValueHolder - Array of value holder objects that form the filter.
	 * @return AND predicate holding the given value holders
	 */
	protected ValueHolder formatFilter(ValueHolder[] inValueHolder) {
		// The root has no field and order 1. The subclass predicates become its children, so all
		// of them must match.
		return createPredicateValueHolder(null, PredicateVerbEnum.AND, null, 1, false, PredicateParmEnum.NO_PARM, null, inValueHolder);

	}
}
