package com.talbero.road.business.util;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.time.TimeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

/** Stand-in for the host platform's road helpers: only what this module calls. */
public final class RoadBizUtil {

    private RoadBizUtil() {
    }

    /** @return the current time */
    @NotNull
    public static Date getDate() {
        return new Date(TimeUtils.getCurrentTimeMillis());
    }

    /** @return the message collector of the current thread's work, or null */
    @Nullable
    public static MessageCollector getMessageCollector() {
        return MessageCollectorUtils.getMessageCollector();
    }
}
