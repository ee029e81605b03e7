package com.talbero.argo.business.integration.jms;

/** Stand-in for the host platform's embedded ActiveMQ broker: only what this module calls or overrides. */
public class ESBActiveMQN4 extends com.talbero.framework.esb.server.configuration.ESBActiveMQConfigGenerator {

    /**
     * @return the policyEntry elements of the broker configuration; not available outside the host platform
     */
    protected String injectPolicyEntry() {
        throw new UnsupportedOperationException("injectPolicyEntry needs the host platform");
    }
}
