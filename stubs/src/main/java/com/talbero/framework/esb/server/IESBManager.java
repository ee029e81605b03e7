package com.talbero.framework.esb.server;

import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;

/** Stand-in for the host platform's ESB manager: only what this module calls. */
public interface IESBManager {

    /** @return the running Mule context of the given type, or null */
    MuleContext getMuleContext(@NotNull EsbConfigurationTypeEnum inType);

    /** @return whether the context of the given type has started (TRUE, FALSE, or NULL when not known) */
    BooleanTriStateEnum isContextStarted(@NotNull EsbConfigurationTypeEnum inType);

    /** Starts the context of the given type. */
    MuleContext startMuleContext(@NotNull EsbConfigurationTypeEnum inType, boolean inForce);

    /** Stops the context of the given type. */
    void stopMuleContext(@NotNull EsbConfigurationTypeEnum inType, boolean inForce);
}
