package com.talbero.framework.ulc.server.context;

import com.talbero.framework.portal.context.PortalApplicationContext;
import org.springframework.context.ApplicationContext;

/** Stand-in for the host's stand-alone ULC application context: only what this module calls. */
public class StandAloneUlcApplicationContextBootstrap {

    private StandAloneUlcApplicationContextBootstrap() {
    }

    /** @return the application context of the stand-alone application (the process's one) */
    public static ApplicationContext getApplicationContext() {
        return PortalApplicationContext.getApplicationContext();
    }
}
