package com.talbero.yard.portal.moves;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.yard.cache.IPointOfWorkCache;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's finder of work in the live data caches: only what this module calls. */
public interface ICacheBasedWorkFinder {

    /** @return the cached values that match the query */
    List<ValueHolder> findValuesByDomainQuery(UserContext inUserContext, MessageCollector inMessageCollector, DomainQuery inQuery);

    /** @return the number of cached values that match the query */
    int findCountByDomainQuery(UserContext inUserContext, MessageCollector inMessageCollector, DomainQuery inQuery);

    /** @return the current work queue of the point of work, or null */
    ValueHolder findCurrentWorkQueue(UserContext inUserContext, MessageCollector inMessageCollector, Serializable inPowGkey);

    /** @return the work queue after the given one, or null */
    ValueHolder findNextWorkQueue(UserContext inUserContext, MessageCollector inMessageCollector, Serializable inWqGkey, boolean inFlag);

    /** @return the cache of points of work of the user's yard */
    IPointOfWorkCache getPowCache(UserContext inUserContext);
}
