package com.talbero.argo.business.reference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's line operator entity: only what this module calls. */
public class LineOperator extends ScopedBizUnit {

    private static final Map<String, LineOperator> BY_ID = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GKEY = new AtomicLong(1);

    /**
     * Finds the line operator with the given id, creating it if there is none.
     *
     * @param inId the id
     * @return the line operator
     */
    public static LineOperator findOrCreateLineOperator(final String inId) {
        return BY_ID.computeIfAbsent(inId, inKey -> {
            final LineOperator line = new LineOperator();
            line.setBzuId(inKey);
            line.setBzuGkey(NEXT_GKEY.getAndIncrement());
            return line;
        });
    }
}
