/*
 * Holds a lookup of named message templates whose placeholders are written as %{FIELD}. The
 * no-argument constructor seeds the lookup from BASE_TEMPLATES, and the map constructor then
 * layers caller entries on top. getProperty reads from that lookup by template name.
 */
package com.talbero.control.eci.autodb;

import com.talbero.control.util.PropertyGettable;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class stores the default AutoDb template names and template values
 */
public class DefaultAutoDbEciMessageEvaluatorTemplates implements PropertyGettable<String> {

	public DefaultAutoDbEciMessageEvaluatorTemplates() {
		// Each row is read as a name at index 0 and a template at index 1, so every row needs at
		// least two elements.
		for (String[] template : BASE_TEMPLATES) {
			_templateMap.put(template[0], template[1]);
		}
	}

	public DefaultAutoDbEciMessageEvaluatorTemplates(@NotNull final Map<String, String> inTemplateMap) {
		// The base templates must be loaded first so that putAll can replace any base entry with a
		// caller entry of the same name and add new names.
		this();
		_templateMap.putAll(inTemplateMap);
	}

	/**
	 * Returns the template stored under the given name
	 *
	 * @param inPropertyName String name of the property to get
	 */
	@Override
	public String getProperty(@NotNull final String inPropertyName) {
		// Unknown names give null, because HashMap.get returns null for an absent key.
		return _templateMap.get(inPropertyName);
	}


	/**
	 * Six name/template pairs: orders, commands and status for both agv and asc.
	 */
	public static final String[][] BASE_TEMPLATES = {
			{"agv_orders", "(%{AGVORD_CHEID},o%{AGVORD_ORDERGKEY}v%{AGVORD_ORDERVERSION},c%{AGVORD_COMMANDGKEY}v%{AGVORD_COMMANDVERSION},%{AGVORD_STATUS},%{AGVORD_AGVORDERTYPE},%{AGVORD_PLANNEDDESTINATION})"},
			{"agv_commands", "(%{AGVCOM_CHEID},c%{AGVCOM_COMMANDGKEY}v%{AGVCOM_COMMANDVERSION},o%{AGVCOM_ORDERGKEY}v%{AGVCOM_ORDERVERSION},%{AGVCOM_STATUS},%{AGVCOM_PARALLELBUFENTRY},%{AGVCOM_PARALLELBUFEXIT},%{AGVCOM_TIMEATDESTINATION})"},
			{"agv_status", "(%{CHEID},o%{ORDGKEY},c%{COMMANDGKEY},%{OPERATIONALSTATUS},%{TECHNICALSTATUS},%{LOCATION},%{NEXTLOCATION})"},

			{"asc_orders", "(%{ASCORD_CHEID},o%{ASCORD_ORDERGKEY}v%{ASCORD_ORDERVERSION},c%{ASCORD_COMMANDGKEY}v%{ASCORD_COMMANDVERSION},%{ASCORD_STATUS},%{ASCORD_ORIGIN},%{ASCORD_PLANNEDDESTINATION})"},
			{"asc_commands", "(%{ASCCOM_CHEID},c%{ASCCOM_COMMANDGKEY}v%{ASCCOM_COMMANDVERSION},o%{ASCCOM_ORDERGKEY}v%{ASCCOM_ORDERVERSION},%{ASCCOM_STATUS},%{ASCCOM_LIFTTIME},%{ASCCOM_SETTIME})"},
			{"asc_status", "(%{CHEID},o%{ORDERGKEY},c%{COMMANDGKEY},%{OPERATIONALSTATUS},%{TECHNICALSTATUS},%{WORKSTATUS},%{LOCATION})"}

	};

	private final Map<String, String> _templateMap = new HashMap<String, String>();
}
