/*
 * Deprecated abstract base for ESB config snippet generators. It supplies static helpers that read
 * ECI settings: an optional lookup, a required lookup that fails when the value is missing, and a
 * builder for an accessor that combines one adapter's settings with the base ECI settings.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;
import com.talbero.framework.util.BizViolation;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public abstract class DynamicEciConfigurer implements ESBConfigSnippetGenerator {
	@Nullable
	protected static String getAppSettingValue(@NotNull final PropertiesAccessor inEciPropertiesAccessor, @NotNull final String inEciSettingName) {
		return inEciPropertiesAccessor.getResolvedStringPropertyValue(inEciSettingName);
	}

	@NotNull
	protected static String getRequiredAppSettingValue(@NotNull final PropertiesAccessor inEciPropertiesAccessor, @NotNull final String inEciSettingName) throws BizViolation {
		final String controlPropertyValue = getAppSettingValue(inEciPropertiesAccessor, inEciSettingName);
		// Null and the empty string both count as missing, so a key set to an empty value throws
		// just as an absent key does.
		if (StringUtils.isEmpty(controlPropertyValue)) {
			throw BizViolation.create(ControlPropertyKeys.ECI_CONFIGURATION_ERROR,
			                          null,
			                          String.format(
					                          "required ECI property(%s) value is missing",
					                          inEciSettingName));
		}

		// Only reached with a non-empty value; the assert restates this for the NotNull contract.
		assert controlPropertyValue != null;
		return controlPropertyValue;
	}

	protected static PropertiesAccessor getPropertyAccessor(final String inAdapterId, final IEciConfiguration inEciConfiguration) {
		// adapter specific properties, followed by the base ECI properties
		final PropertiesAccessor eciPropertiesAccessor = inEciConfiguration.getPropertiesAccessor();
		// Narrows the lookup to the keys for this adapter id under the ECI property prefix.
		final PropertiesAccessor eciAdapterPropertiesAccessor = eciPropertiesAccessor.getSubpropertiesAccessor("com.talbero.eci", inAdapterId);

		// The full accessor is appended, so base ECI settings stay reachable through the returned
		// accessor.
		return eciAdapterPropertiesAccessor.getConcatenatedAccessor(eciPropertiesAccessor);
	}

}
