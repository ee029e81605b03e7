package com.talbero.framework.esb.server.mule;

import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.esb.server.configuration.DefaultESBConfigContext;
import com.talbero.framework.util.BizViolation;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;

/** Stand-in for the host platform's Mule server manager: only what this module calls; the host's Mule setup is not part of this build. */
public class ESBMuleServerManager implements IESBManager {

    @Override
    public MuleContext getMuleContext(@NotNull final EsbConfigurationTypeEnum inType) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    @Override
    public BooleanTriStateEnum isContextStarted(@NotNull final EsbConfigurationTypeEnum inType) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    @Override
    public MuleContext startMuleContext(@NotNull final EsbConfigurationTypeEnum inType, final boolean inForce) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    @Override
    public void stopMuleContext(@NotNull final EsbConfigurationTypeEnum inType, final boolean inForce) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** Stops the context of the given type. */
    public void stopMuleContext(@NotNull final EsbConfigurationTypeEnum inType) {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** Starts a Mule context for tests from the given configuration; a failure to start is a violation. */
    public void startMuleContextForTesting(@NotNull final DefaultESBConfigContext inConfigContext) throws BizViolation {
        throw new UnsupportedOperationException("host ESB is not available");
    }

    /** Stops the Mule server. */
    public void stopMuleServer() {
        throw new UnsupportedOperationException("host ESB is not available");
    }
}
