/*
 * Copies setting values from an AppSettings tree into a caller-supplied Properties object, keyed
 * by each setting's system property name. loadProperties handles one node's own settings first,
 * then recurses into each child component with the same target and prefix. Because children are
 * written later, a child's value replaces a parent's value for the same key.
 */
package com.talbero.control.configuration;

import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the settings of an AppSettings object (and of its child components) into a Properties object.
 *
 */
public class AppSettingsPropertyLoader
{
    public void loadProperties(
        @NotNull Properties inOutProperties,
        @Nullable String inPropertyNamePrefix,
        @NotNull AppSettings inAppSettings)
    {
        for (AppSetting appSetting : inAppSettings.getSettings())
        {
            String propertyName = appSetting.getSystemProperty();

            // A null prefix copies every setting. Otherwise only names starting with the prefix
            // are copied: prefix "a.b" keeps "a.b.c" but not "x.a.b".
            if ((inPropertyNamePrefix == null) || propertyName.startsWith(inPropertyNamePrefix))
            {
                LOGGER.debug(String.format("setting: %s=%s", propertyName, appSetting.getValue()));

                inOutProperties.setProperty(propertyName, appSetting.getValue());
            }
        }

        for (String childComponentName : inAppSettings.getChildComponentKeys())
        {
            loadProperties(inOutProperties, inPropertyNamePrefix, inAppSettings.getComponent(childComponentName));
        }
    }

    // - Data Members - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private static final Logger LOGGER = Logger.getLogger(AppSettingsPropertyLoader.class);
}
