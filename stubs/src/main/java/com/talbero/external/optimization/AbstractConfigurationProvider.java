package com.talbero.external.optimization;

import com.talbero.framework.configuration.BooleanConfig;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.LongConfig;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's base configuration provider: only what this module calls. */
public abstract class AbstractConfigurationProvider extends AbstractOptimizationCallback implements IConfigurationProvider {

    /**
     * This stand-in keeps no settings by id.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public String getConfigValue(@NotNull final String inKey) {
        throw new UnsupportedOperationException("settings by id are not kept by this stand-in: " + inKey);
    }

    /**
     * Reads a host setting in the user context of the solver (the thread's before wiring).
     *
     * @param inConfig the setting
     * @return its effective value as text
     */
    @Override
    public String getConfigValue(@NotNull final Config inConfig) {
        final UserContext userContext = getProblemSolver() == null ? getUserContext() : getProblemSolver().getUserContext();
        if (inConfig instanceof BooleanConfig) {
            return String.valueOf(((BooleanConfig) inConfig).isOn(userContext));
        }
        if (inConfig instanceof LongConfig) {
            return String.valueOf(((LongConfig) inConfig).getValue(userContext));
        }
        final Object defaultValue = inConfig.getConfigDefaultValue();
        return defaultValue == null ? null : String.valueOf(defaultValue);
    }
}
