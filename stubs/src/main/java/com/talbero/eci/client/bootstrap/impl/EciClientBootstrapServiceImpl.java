package com.talbero.eci.client.bootstrap.impl;

import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;
import org.springframework.context.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ECI client's bootstrap service: only what this module calls. It keeps the property sections
 * it is built with; the ECI client itself is not part of this build, so no client context is ever started.
 */
public class EciClientBootstrapServiceImpl implements IEciClientBootstrapService {

    private final Map<String, Map<String, String>> _properties;
    private ApplicationContext _eciClientContext;

    /**
     * @param inProperties the client's property sections: section name, then key, then value
     */
    public EciClientBootstrapServiceImpl(final Map<String, Map<String, String>> inProperties) {
        _properties = inProperties == null ? new HashMap<>() : new HashMap<>(inProperties);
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
        _eciClientContext = null;
    }
}
