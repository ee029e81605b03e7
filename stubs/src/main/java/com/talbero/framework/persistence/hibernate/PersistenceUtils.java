package com.talbero.framework.persistence.hibernate;

import com.talbero.framework.persistence.Entity;
import org.hibernate.SessionFactory;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's persistence helpers: only what this module calls. */
public class PersistenceUtils {

    private PersistenceUtils() {
    }

    /** @return whether the object is a persisted entity, a Hibernate proxy or a Hibernate collection */
    public static boolean isHibernateObject(@Nullable final Object inObject) {
        return inObject instanceof Entity || inObject instanceof HibernateProxy || inObject instanceof PersistentCollection;
    }

    /** Not available: there is no session factory without the host database. */
    public static SessionFactory getSessionFactory() {
        throw new UnsupportedOperationException("no Hibernate session factory without the host database");
    }
}
