package com.talbero.framework.util;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;

/** Stand-in for the host platform's background job group helpers: only what this module calls. */
public final class JobGroupUtils {
    private JobGroupUtils() {
    }

    /** Deletes every job group. */
    public static void deleteAllJobGroups() {
        HibernateApi.getInstance().deleteByDomainQuery(QueryUtils.createDomainQuery("JobGroup"));
    }
}
