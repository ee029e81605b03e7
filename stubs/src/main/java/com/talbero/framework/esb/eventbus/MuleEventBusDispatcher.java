package com.talbero.framework.esb.eventbus;

import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

/** Stand-in for the host platform's event-bus dispatcher: only what this module calls. */
public class MuleEventBusDispatcher {

    /** The ESB configuration the event bus runs in. */
    public static final EsbConfigurationTypeEnum ESB_CONFIGURATION_TYPE_ENUM = EsbConfigurationTypeEnum.EVENT_BUS;
}
