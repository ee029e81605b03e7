package com.talbero.framework.configuration.setting;

/** Stand-in for the host platform's single application setting: only what this module calls. */
public interface AppSetting {

    /** @return the setting's name */
    String getName();

    /** @return the setting's value */
    String getValue();

    /** @return the system property the setting was read from */
    String getSystemProperty();
}
