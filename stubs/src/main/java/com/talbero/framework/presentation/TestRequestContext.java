package com.talbero.framework.presentation;

import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.context.RequestContext;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Stand-in for the host's test request context: only what this module calls.
 * Beans come from the application context; the user is the one set on it.
 */
public class TestRequestContext implements RequestContext {

    private UserContext _userContext;
    private final Map<String, Object> _attributes = new HashMap<>();

    /** Creates a context without a user. */
    public TestRequestContext() {
    }

    /** Sets the user of the request. */
    public void setUserContext(final UserContext inUserContext) {
        _userContext = inUserContext;
    }

    @Override
    public Object getBean(final String inBeanId) {
        return PortalApplicationContext.getBean(inBeanId);
    }

    @Override
    public UserContext getUserContext() {
        return _userContext;
    }

    @Override
    public IMetafieldDictionary getIMetafieldDictionary() {
        Map<String, IMetafieldDictionary> dictionaries = PortalApplicationContext.getBeanFactory().getBeansOfType(IMetafieldDictionary.class);
        return dictionaries.isEmpty() ? null : dictionaries.values().iterator().next();
    }

    @Override
    public ListableBeanFactory getListableBeanFactory() {
        return PortalApplicationContext.getBeanFactory();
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
