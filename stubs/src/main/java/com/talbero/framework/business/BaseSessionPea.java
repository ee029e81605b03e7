package com.talbero.framework.business;

import com.talbero.framework.persistence.HibernateApi;

/** Stand-in for the host platform's session-bean base class: only what this module calls. */
public class BaseSessionPea {

    /** The persistence API the bean uses. */
    protected final HibernateApi _hibernateApi = HibernateApi.getInstance();
}
