package com.talbero.framework.presentation.context;

import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.portal.UserContext;
import org.springframework.beans.factory.ListableBeanFactory;

/** Stand-in for the host's presentation request context: only what this module calls. */
public interface RequestContext {

    /** @return the bean of the given id */
    Object getBean(String inBeanId);

    /** @return the user of the request */
    UserContext getUserContext();

    /** @return the metafield dictionary of the request */
    IMetafieldDictionary getIMetafieldDictionary();

    /** @return the bean factory behind {@link #getBean(String)} */
    ListableBeanFactory getListableBeanFactory();

    /** @return the request attribute of the given name, or null */
    Object getAttribute(String inName);

    /** Sets a request attribute. */
    void setAttribute(String inName, Object inValue);
}
