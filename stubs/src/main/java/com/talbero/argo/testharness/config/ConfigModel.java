package com.talbero.argo.testharness.config;

import com.talbero.argo.models.N4SetupModel;
import com.talbero.framework.configuration.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's test model of configuration settings: only what this module calls. */
public class ConfigModel implements N4SetupModel {

    private final Map<Config, Object> _configs = new LinkedHashMap<>();

    /**
     * Adds a setting to the model.
     *
     * @param inConfig the setting
     * @param inValue its value
     * @return this model
     */
    public ConfigModel withConfig(final Config inConfig, final Object inValue) {
        _configs.put(inConfig, inValue);
        return this;
    }

    /**
     * @return the settings and their values, in the order added
     */
    public Map<Config, Object> getConfigs() {
        return new LinkedHashMap<>(_configs);
    }
}
