package com.talbero.framework.esb.server.configuration;

import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.BizFailure;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's ESB configuration context: keeps what is set and returns it; its lifecycle steps
 * have nothing of the host's to prepare or release.
 */
public class DefaultESBConfigContext {

    private final List<String> _filesInClassPath = new ArrayList<>();
    private EsbConfigurationTypeEnum _configurationTypeEnum;
    private ESBNodeTypeEnum _overrideESBNodeTypeEnum;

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

    /** Runs before the context starts; the stand-in has nothing to prepare. */
    public void preInitialize() throws BizFailure {
    }

    /** Runs after the context has started; the stand-in has nothing to prepare. */
    public void postInitialize() throws BizFailure {
    }

    /** Releases the context; the stand-in holds nothing to release. */
    public void dispose() throws BizFailure {
    }

    /** @param inNodeType the node type to be used instead of the configured one */
    public void setOverrideESBNodeTypeEnum(@NotNull final ESBNodeTypeEnum inNodeType) {
        _overrideESBNodeTypeEnum = inNodeType;
    }

    /** @param inType the type of the configuration */
    public void setConfigurationTypeEnum(@NotNull final EsbConfigurationTypeEnum inType) {
        _configurationTypeEnum = inType;
    }
}
