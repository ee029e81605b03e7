package com.talbero.eci.client.bootstrap.impl;

import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;
import com.talbero.eci.client.service.impl.EciClientAdapterFacadeImpl;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ECI client's bootstrap service: only what this module calls. Built with the enabled adapter's
 * property sections, it starts the client's context holding the adapter facade {@code clientAdapter} for the
 * adapter's coordinate (section {@code adapter.properties}, key {@code coordinate}) with the SQL queries of section
 * {@code sqlOverride.properties}; destroying it stops the adapter and closes the context.
 */
public class EciClientBootstrapServiceImpl implements IEciClientBootstrapService {

    private final Map<String, Map<String, String>> _properties;
    private final EciClientAdapterFacadeImpl _clientAdapter;
    private GenericApplicationContext _eciClientContext;

    /**
     * @param inProperties the client's property sections: section name, then key, then value
     */
    public EciClientBootstrapServiceImpl(final Map<String, Map<String, String>> inProperties) {
        _properties = inProperties == null ? new HashMap<>() : new HashMap<>(inProperties);
        _clientAdapter = new EciClientAdapterFacadeImpl(
                _properties.getOrDefault("adapter.properties", Collections.emptyMap()).get("coordinate"),
                _properties.getOrDefault("sqlOverride.properties", Collections.emptyMap()));
        final GenericApplicationContext context = new GenericApplicationContext();
        context.getBeanFactory().registerSingleton("clientAdapter", _clientAdapter);
        context.refresh();
        _eciClientContext = context;
    }

    /**
     * @return the property sections the service was built with
     */
    public Map<String, Map<String, String>> getProperties() {
        return new HashMap<>(_properties);
    }

    /** {@inheritDoc} */
    @Override
    public ApplicationContext getEciClientContext() {
        return _eciClientContext;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInitialized() {
        return _eciClientContext != null;
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
        _clientAdapter.destroy();
        if (_eciClientContext != null) {
            _eciClientContext.close();
        }
        _eciClientContext = null;
    }
}
