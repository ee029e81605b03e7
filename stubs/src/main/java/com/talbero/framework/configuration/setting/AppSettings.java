package com.talbero.framework.configuration.setting;

import java.util.Collection;
import java.util.List;

/** Stand-in for the host platform's group of application settings: only what this module calls. */
public interface AppSettings {

    /** @return the setting of the given name (without a value when none is set) */
    AppSetting getSetting(String inName);

    /** @return the sub-group of the given name (empty when there is none) */
    AppSettings getComponent(String inName);

    /** @return the names of the sub-groups */
    Collection<String> getChildComponentKeys();

    /** @return the settings of this group */
    List<AppSetting> getSettings();

    /** @return the system property the settings were read from */
    String getSystemProperty();
}
