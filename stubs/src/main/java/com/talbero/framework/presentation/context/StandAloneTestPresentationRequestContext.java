package com.talbero.framework.presentation.context;

import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Stand-in for the host's stand-alone test request context: only what this module calls.
 * Beans come from the application context; the user is known by id only until one is set.
 */
public class StandAloneTestPresentationRequestContext implements RequestContext {

    private final String _userId;
    private UserContext _userContext;
    private final Map<String, Object> _attributes = new HashMap<>();

    /** Creates a context for the user of the given id. */
    public StandAloneTestPresentationRequestContext(final String inUserId) {
        _userId = inUserId;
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
