package com.talbero.framework.esb.server.configuration;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's reader of the ActiveMQ settings: only what this module calls. */
public class ESBActiveMQConfigGenerator implements ESBConfigSnippetGenerator {

    private String _amqPort;
    private String _n4DevAmqUrl;
    private String _brokerName;
    private ESBNodeTypeEnum _nodeType;
    private int _processPoolSize;
    private boolean _useJmx;
    private final List<AddressInfo> _centerNodesSettings = new ArrayList<>();

    @Override
    public String getXml(final String inType) {
        throw new UnsupportedOperationException("host ActiveMQ settings are not available");
    }

    /** @return the broker's port */
    public String getAmqPort() {
        return _amqPort;
    }

    /** @return the broker's host in development setups */
    public String getN4DevAmqUrl() {
        return _n4DevAmqUrl;
    }

    /** @return the broker's name */
    public String getBrokerName() {
        return _brokerName;
    }

    /** Sets the broker's name. */
    public void setBrokerName(final String inBrokerName) {
        _brokerName = inBrokerName;
    }

    /** Sets whether the broker is managed through JMX. */
    public void setUseJmx(final boolean inUseJmx) {
        _useJmx = inUseJmx;
    }

    /** @return the number of threads that process messages (0 while the host settings are not read) */
    public int getProcessPoolSize() {
        return _processPoolSize;
    }

    /** @return the kind of this node */
    public ESBNodeTypeEnum getNodeType() {
        return _nodeType;
    }

    /** @return the addresses of the centre nodes */
    public List<AddressInfo> getCenterNodesSettings() {
        return _centerNodesSettings;
    }

    /** Address of one node. */
    public static class AddressInfo {
        private final String _address;
        private final String _ipPort;

        /**
         * @param inAddress the host
         * @param inIpPort the port
         */
        public AddressInfo(final String inAddress, final String inIpPort) {
            _address = inAddress;
            _ipPort = inIpPort;
        }

        /** @return the host */
        public String getAddress() {
            return _address;
        }

        /** @return the port */
        public String getIpPort() {
            return _ipPort;
        }
    }
}
