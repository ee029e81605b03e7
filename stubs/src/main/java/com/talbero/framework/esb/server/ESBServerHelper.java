package com.talbero.framework.esb.server;

import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.configuration.ESBActiveMQConfigGenerator;
import com.talbero.framework.esb.server.configuration.ESBNodeTypeEnum;
import com.talbero.framework.portal.context.PortalApplicationContext;
import org.apache.activemq.broker.BrokerService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;

/**
 * Stand-in for the host platform's ESB server helper: only what this module calls. It tells the in-VM URL of the
 * host's broker and the node's role; the host's Mule contexts are not part of this build, so the other calls say so.
 */
public final class ESBServerHelper {

    private ESBServerHelper() {
    }

    /** @return the URL of the in-VM broker: the host's broker {@code jmsBroker}, by its name */
    public static String getESBVmBrokerURL() {
        return "vm://" + ((BrokerService) PortalApplicationContext.getBean("jmsBroker")).getBrokerName() + "?create=false";
    }

    /** @return whether this node is the ESB centre node: TRUE when the ActiveMQ settings make it the centre */
    public static BooleanTriStateEnum isCurrentNodeAsCenter() {
        return new ESBActiveMQConfigGenerator().getNodeType() == ESBNodeTypeEnum.CENTER ? BooleanTriStateEnum.TRUE : BooleanTriStateEnum.FALSE;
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
