package com.talbero.framework.business.model;

import com.talbero.framework.configuration.LongConfig;
import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Stand-in for the host platform's purge-manager base class: only what this module calls and implements. */
public abstract class AbstractPurgeManager {

    /** @return the purges to run now, by name */
    public abstract Map<String, PurgeQuery> getPurgeQueries(UserContext inUserContext, long inNowInMilliSeconds);

    /** @return the time before which rows are purged: now less the number of days the setting retains */
    @NotNull
    public Date getCutoffDate(@NotNull final UserContext inUserContext, final long inNowInMilliSeconds, @NotNull final LongConfig inRetainDays) {
        return new Date(inNowInMilliSeconds - TimeUnit.DAYS.toMillis(inRetainDays.getValue(inUserContext)));
    }

    /** @return the time before which rows are purged: now less the number of hours the setting retains */
    @NotNull
    public Date getCutoffDateByHours(@NotNull final UserContext inUserContext, final long inNowInMilliSeconds, @NotNull final LongConfig inRetainHours) {
        return new Date(inNowInMilliSeconds - TimeUnit.HOURS.toMillis(inRetainHours.getValue(inUserContext)));
    }
}
