/*
 * Builds a pair of message processors for each active yard that passes the yard filter, and
 * exposes the two maps read-only. The constructor fetches all active yard paths through
 * getYardPaths and matches each one either whole or by getLastSegment. Both maps always get the
 * same keys. Nothing is added after the constructor, so the set of yards stays fixed for the
 * object's life.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sets up the message processors of the equipment control facade: one {@link FromEcn4MsgProcessor}
 * and one {@link ToEcn4MsgProcessor} for each yard, keyed by the yard's path.
 */
public class EquipmentControlBizFacadeBootstrap {

    private static final Logger LOGGER = Logger.getLogger(EquipmentControlBizFacadeBootstrap.class);

    /**
     * Keyed by the yard's full path, even when the yard was chosen by its last segment. A path
     * returned twice by the query would replace its earlier processors.
     */
    private final Map<String, FromEcn4MsgProcessor> _fromEcn4MessageProcessors = new HashMap<>();
    private final Map<String, ToEcn4MsgProcessor> _toEcn4MessageProcessors = new HashMap<>();

    /**
     * Makes the processors for every active yard when no yard is given; otherwise only for the yard
     * whose path, or last path segment (its id), is the one given.
     */
    public EquipmentControlBizFacadeBootstrap(@Nullable final String inYardPath) {
        for (String yardPath : getYardPaths()) {
            // A null filter takes every yard. Otherwise, for the path A/B/C, both "A/B/C" and "C"
            // match, and a filter equal to the last segment of several yards selects all of them.
            if (inYardPath == null || inYardPath.equals(yardPath) || inYardPath.equals(getLastSegment(yardPath))) {
                _fromEcn4MessageProcessors.put(yardPath, new FromEcn4MsgProcessor());
                _toEcn4MessageProcessors.put(yardPath, new ToEcn4MsgProcessor());
            }
        }
        // Only one map is checked, because both maps always share their keys. With no filter, an
        // empty result gives no warning.
        if (inYardPath != null && _fromEcn4MessageProcessors.isEmpty()) {
            LOGGER.warn(String.format("No active yard found for %s", inYardPath));
        }
    }

    /**
     * @return the processors of the messages from equipment control, by yard path
     */
    @NotNull
    public Map<String, FromEcn4MsgProcessor> getFromEcn4MessageProcessors() {
        return Collections.unmodifiableMap(_fromEcn4MessageProcessors);
    }

    /**
     * @return the processors of the messages to equipment control, by yard path
     */
    @NotNull
    public Map<String, ToEcn4MsgProcessor> getToEcn4MessageProcessors() {
        return Collections.unmodifiableMap(_toEcn4MessageProcessors);
    }

    /**
     * Scoping is disabled, so the paths of all active yards are returned.
     */
    private static List<String> getYardPaths() {
        DomainQuery dq = QueryUtils.createDomainQuery("Yard");
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        dq.setScopingEnabled(false);
        List<String> yardPaths = new ArrayList<>();
        for (Serializable yardGkey : HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq)) {
            Yard yard = Yard.hydrate(yardGkey);
            // Yards that can't be hydrated or have no path name are skipped, so they never get
            // processors.
            if (yard != null && yard.getYrdPathName() != null) {
                yardPaths.add(yard.getYrdPathName());
            }
        }
        return yardPaths;
    }

    /**
     * Splits on "/", so "A/B/C" gives "C". Split drops trailing empty segments, so "A/B/" gives
     * "B", and "/" splits to nothing and gives the empty string.
     */
    private static String getLastSegment(@NotNull final String inYardPath) {
        String[] segments = inYardPath.split("/");
        return segments.length > 0 ? segments[segments.length - 1] : "";
    }
}
