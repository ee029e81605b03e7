package com.talbero.framework.ulc.server.context;

import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.context.RequestContext;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Stand-in for the host's ULC request context: only what this module calls.
 * Beans come from the given bean factory; the user is the given one.
 */
public class DefaultUlcRequestContext implements RequestContext {

    private final ListableBeanFactory _beanFactory;
    private final UserContext _userContext;
    private final Map<String, Object> _attributes = new HashMap<>();

    /** Creates a context over the given bean factory for the given user. */
    public DefaultUlcRequestContext(final ListableBeanFactory inBeanFactory, final UserContext inUserContext) {
        _beanFactory = inBeanFactory;
        _userContext = inUserContext;
    }

    @Override
    public Object getBean(final String inBeanId) {
        return _beanFactory.getBean(inBeanId);
    }

    @Override
    public UserContext getUserContext() {
        return _userContext;
    }

    @Override
    public IMetafieldDictionary getIMetafieldDictionary() {
        Map<String, IMetafieldDictionary> dictionaries = _beanFactory.getBeansOfType(IMetafieldDictionary.class);
        return dictionaries.isEmpty() ? null : dictionaries.values().iterator().next();
    }

    @Override
    public ListableBeanFactory getListableBeanFactory() {
        return _beanFactory;
    }

    @Override
    public Object getAttribute(final String inName) {
        return _attributes.get(inName);
    }

    @Override
    public void setAttribute(final String inName, final Object inValue) {
        _attributes.put(inName, inValue);
    }
}
