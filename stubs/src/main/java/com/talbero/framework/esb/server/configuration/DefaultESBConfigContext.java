package com.talbero.framework.esb.server.configuration;

import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's ESB configuration context: keeps what is set and returns it. */
public class DefaultESBConfigContext {

    private final List<String> _filesInClassPath = new ArrayList<>();
    private EsbConfigurationTypeEnum _configurationTypeEnum;

    /** @return the configuration files on the class path */
    @NotNull
    public List<String> getFilesInClassPath() {
        return _filesInClassPath;
    }

    /** @param inFiles the configuration files on the class path */
    public void setFilesInClassPath(@NotNull final List<String> inFiles) {
        _filesInClassPath.clear();
        _filesInClassPath.addAll(inFiles);
    }

    /** @return the type of the configuration */
    public EsbConfigurationTypeEnum getConfigurationTypeEnum() {
        return _configurationTypeEnum;
    }

    /** @param inType the type of the configuration */
    public void setConfigurationTypeEnum(@NotNull final EsbConfigurationTypeEnum inType) {
        _configurationTypeEnum = inType;
    }
}
