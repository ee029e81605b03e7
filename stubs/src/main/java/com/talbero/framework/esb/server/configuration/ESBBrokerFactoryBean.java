package com.talbero.framework.esb.server.configuration;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.xbean.BrokerFactoryBean;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's broker factory: ActiveMQ's own factory bean plus what this module calls. */
public class ESBBrokerFactoryBean extends BrokerFactoryBean {

    private ESBConfigSnippetGenerator _parser;

    /** @param inParser the generator of the configuration's snippets */
    public void setParser(@NotNull final ESBConfigSnippetGenerator inParser) {
        _parser = inParser;
    }

    /** Starts the broker when it is to be started and has not started yet. */
    public void init() throws Exception {
        final BrokerService broker = getBroker();
        if (isStart() && broker != null && !broker.isStarted()) {
            broker.start();
        }
    }
}
