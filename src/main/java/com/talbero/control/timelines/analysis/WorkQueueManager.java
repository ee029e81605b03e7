/*
 * Learns, from vessel discharge and load events, which vessel each work-queue prefix belongs to.
 * The prefix is the text before the first dash. init() feeds every controller event through
 * processEvent. After that, getVesselForQueue resolves any queue name by its prefix. A prefix seen
 * with two different vessels is marked INVALID for good and resolves to null.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Strings;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class WorkQueueManager extends AbstractTimelineComponent {

    public static final TypedKey<WorkQueueManager> KEY = TypedKey.forClass(WorkQueueManager.class);
    private static final Logger LOGGER = Logger.getLogger(WorkQueueManager.class);

    /**
     * A random string compared by reference, so no vessel id can be taken for this marker even if
     * its text were equal.
     */
    static final String INVALID = UUID.randomUUID().toString();

    final Map<String, String> _prefixMap = new HashMap<>();

    @Override
    protected void init() {
        for (IEvent e : _controller.getEvents()) {
            processEvent(e);
        }
    }

    @Nullable
    public String getVesselForQueue(@Nullable String inQueue) {
        // A null queue resolves to null; unknown prefixes also give null because the map has no
        // entry.
        if (inQueue == null) {
            return null;
        }
        String prefix = getQueuePrefix(inQueue);
        return getVesselForPrefix(prefix);
    }

    protected String getVesselForPrefix(String inPrefix) {
        final String vessel = _prefixMap.get(inPrefix);
        return vessel == INVALID ? null : vessel;
    }

    protected void processEvent(IEvent inEvent) {

        // Events that are not vessel DSCH or LOAD moves, or that lack a vessel id or work queue,
        // are ignored.
        if (!LocTypeEnum.VESSEL.equals(inEvent.getEventLocType())) {
            return;
        }
        final String moveKind = inEvent.getEventMoveKind();
        if (!"DSCH".equals(moveKind) && !"LOAD".equals(moveKind)) {
            return;
        }
        final String vessel = inEvent.getEventLocId();
        if (Strings.isNullOrEmpty(vessel)) {
            return;
        }
        final String workQueue = inEvent.getEventWorkQueue();
        if (Strings.isNullOrEmpty(workQueue)) {
            return;
        }
        final String prefix = getQueuePrefix(workQueue);

        mapPrefixToVessel(prefix, vessel);
    }

    protected String getQueuePrefix(String inQueue) {
        int dashIndex = inQueue.indexOf('-');
        // Examples: QQQ-abc gives QQQ, QQQ- gives QQQ, and QQQ with no dash is returned whole.
        return dashIndex < 0 ? inQueue : inQueue.substring(0, dashIndex);
    }

    protected void mapPrefixToVessel(String inPrefix, String inVessel) {
        // The first vessel for a prefix is kept, and repeating the same vessel changes nothing. A
        // different vessel turns the entry into INVALID. Once INVALID, putIfAbsent leaves it alone
        // and the reference check skips the error, so the entry stays INVALID.
        String previous = _prefixMap.putIfAbsent(inPrefix, inVessel);
        if (previous != null && previous != INVALID && !previous.equals(inVessel)) {
            LOGGER.error("work queue prefix maps to more than one vessel and will be discarded: " +
                    inPrefix + ' ' + Arrays.asList(previous, inVessel));
            _prefixMap.put(inPrefix, INVALID);
        }
    }

    @Override
    public TypedKey<?> getComponentKey() {
        return KEY;
    }
}
