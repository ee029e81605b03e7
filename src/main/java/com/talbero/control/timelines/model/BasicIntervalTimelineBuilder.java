/*
 * Base for builders that regroup intervals into timelines keyed by label. A subclass's
 * processIntervals walks the input timelines and calls addInterval for each interval it keeps. On
 * the first use of a label, addInterval creates a BasicTimeline of the builder's type, with the
 * label also set as its equipment id. The grouped timelines are read back through getTimelines.
 */
package com.talbero.control.timelines.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BasicIntervalTimelineBuilder implements IIntervalTimelineBuilder {
    private static final Logger LOGGER = Logger.getLogger(BasicIntervalTimelineBuilder.class);
    protected final TimelineType _timelineType;
    protected final Map<String, ITimeline> _timelines;

    public BasicIntervalTimelineBuilder(final TimelineType inTimelineType) {
        _timelineType = inTimelineType;
        _timelines = new HashMap<>();
    }

    @Override
    abstract public void processIntervals(final Collection<? extends ITimeline> inTimelines);

    protected void addInterval(final String inTimelineLabel, final IInterval inInterval) {
        final ITimeline timeline = _timelines.computeIfAbsent(inTimelineLabel, label -> {
            BasicTimeline tl = new BasicTimeline(label, _timelineType);
            tl.setEquipmentId(label);
            return tl;
        });

        // A failing add is logged and skipped, so processing goes on with later intervals; the
        // timeline made for its label stays in the map even if it ends up empty.
        try {
            timeline.addInterval(inInterval);
        } catch (Exception ex) {
            LOGGER.warn("Skipped the interval " + inInterval + " due to exception:", ex);
        }
    }

    /**
     * Returns the map's live values view, in no defined order.
     */
    @Override
    public Collection<ITimeline> getTimelines() {
        return _timelines.values();
    }
}
