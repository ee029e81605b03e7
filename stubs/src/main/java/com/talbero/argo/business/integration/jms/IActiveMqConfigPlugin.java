package com.talbero.argo.business.integration.jms;

/** Stand-in for the host platform's ActiveMQ configuration plug-in contract: only what this module implements. */
public interface IActiveMqConfigPlugin {

    /**
     * @return the networkConnector elements this plug-in adds to the broker configuration
     */
    String getNetworkConnectorsXmlFragment();
}
