package com.talbero.framework.esb.server;

import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;

/**
 * Stand-in for the host platform's ESB server helper: only what this module calls. The host's broker and
 * Mule contexts are not part of this build, so every call says so.
 */
public final class ESBServerHelper {

    private ESBServerHelper() {
    }

    /** @return the URL of the in-VM broker */
    public static String getESBVmBrokerURL() {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** @return whether this node is the ESB centre node */
    public static BooleanTriStateEnum isCurrentNodeAsCenter() {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** @return whether the ESB context of the given type runs */
    public static BooleanTriStateEnum isESBContextRunning(@NotNull final EsbConfigurationTypeEnum inType, @Nullable final String inNodeName) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** @return the running Mule context of the given type */
    public static MuleContext getMuleContext(@NotNull final EsbConfigurationTypeEnum inType) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** @return the broker's name */
    public static String getESBBrokerName() {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** @return a bean of the ESB context of the given type */
    public static Object getBean(@NotNull final EsbConfigurationTypeEnum inType, @NotNull final String inBeanName) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** @return the ESB's working directory */
    public static String getPersistentWorkingDirectory() {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** @return the failover URIs of the centre nodes */
    public static String getFailoverCenterNodeUris() {
        throw new UnsupportedOperationException("host ESB is not available");
    }
}
