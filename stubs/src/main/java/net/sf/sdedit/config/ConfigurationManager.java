/** Stand-in for the sdedit library's configuration manager (not served by a registry): only what this module calls. */
package net.sf.sdedit.config;

import net.sf.sdedit.ui.components.configuration.Bean;

/**
 * Makes diagram configurations.
 */
public final class ConfigurationManager {

    private ConfigurationManager() {
    }

    /**
     * @return a new configuration with the default settings
     */
    public static Bean<Configuration> createNewDefaultConfiguration() {
        return new Bean<>(new Configuration());
    }
}
