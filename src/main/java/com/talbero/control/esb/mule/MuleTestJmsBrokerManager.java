/*
 * Builds, holds and tears down one ActiveMQ broker made by an ESBBrokerFactoryBean from an XML
 * resource and a snippet generator. The single field _brokerFactoryBean is the only state: it is
 * non-null exactly while a broker started here is held. startBroker must not be called again until
 * stopBroker has run, while stopBroker on an idle instance simply returns. On start, the
 * configuration XML is read back and logged at info level.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;
import com.talbero.framework.esb.server.configuration.ESBBrokerFactoryBean;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.xbean.BrokerFactoryBean;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.InputStreamSource;
import org.springframework.core.io.Resource;

/**
 * Starts and stops an ActiveMQ broker built from an XML configuration resource, for tests.
 */
public class MuleTestJmsBrokerManager {

    public void startBroker(@NotNull Resource inActiveMqXmlSource, @NotNull ESBConfigSnippetGenerator inESBConfigSnippetGenerator)
            throws Exception {
        // A held bean makes this throw IllegalStateException before anything is created, so a
        // second start without a stop fails fast.
        Preconditions.checkState(_brokerFactoryBean == null, "can't start with current instance");

        ESBBrokerFactoryBean brokerFactoryBean = new ESBBrokerFactoryBean();
        brokerFactoryBean.setConfig(inActiveMqXmlSource);
        brokerFactoryBean.setParser(inESBConfigSnippetGenerator);
        brokerFactoryBean.setStart(true);
        brokerFactoryBean.afterPropertiesSet();

        brokerFactoryBean.init();
        LogUtils.forceLogAtInfo(LOGGER, String.format("jmsBrokerFactoryBean.config(%s)", getJmsBrokerFactoryBeanConfigAsString(brokerFactoryBean)));
        // The field is assigned only after init and the config logging both succeed, so a failure
        // in either leaves the manager unstarted and startBroker can be called again.
        _brokerFactoryBean = brokerFactoryBean;
    }

    public void stopBroker() throws Exception {
        if (_brokerFactoryBean == null) {
            return;
        }

        BrokerFactoryBean brokerFactoryBean = _brokerFactoryBean;
        // The field is cleared before destroy, so even if destroy throws, the manager counts as
        // stopped and a new start is allowed.
        _brokerFactoryBean = null;
        brokerFactoryBean.setStart(false);
        brokerFactoryBean.destroy();
    }

    @Nullable
    public BrokerService getBroker() {
        if (_brokerFactoryBean == null) {
            return null;
        }
        return _brokerFactoryBean.getBroker();

    }

    public boolean isStarted() {
        // Both conditions must hold: a bean from a successful startBroker, and a broker that
        // itself reports being started.
        return (_brokerFactoryBean != null) && _brokerFactoryBean.getBroker().isStarted();
    }

    @NotNull
    private static String getJmsBrokerFactoryBeanConfigAsString(@NotNull BrokerFactoryBean inBean) throws IOException {
        Resource config = inBean.getConfig();
        assert config != null;
        // Spring's Resource extends InputStreamSource, so this cast always succeeds. The stream is
        // closed by try-with-resources, and the reader decodes with the platform default charset.
        try (InputStream inputStream = ((InputStreamSource) config).getInputStream()) {
            return CharStreams.toString(new InputStreamReader(inputStream));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(MuleTestJmsBrokerManager.class);

    private ESBBrokerFactoryBean _brokerFactoryBean;
}
