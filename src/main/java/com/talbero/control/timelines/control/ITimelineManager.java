/*
 * Access to the built timelines: adding and replacing by label, lookup by name, prefix or type,
 * equipment and transfer point name sets, and time ranges. As a component, the manager registers
 * itself under KEY once it has run.
 */
package com.talbero.control.timelines.control;

import com.google.common.collect.Range;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface ITimelineManager extends Iterable<ITimeline>, ITimelineComponent {

  /**
   * This key is the one getComponentKey returns, and it is how other components find the manager.
   */
  TypedKey<ITimelineManager> KEY = TypedKey.forClass(ITimelineManager.class);

  void addTimeline(final ITimeline inTimeline);

  void replace(final ITimeline inTimeline);

  ITimeline getTimeline(final String inName);

  Set<String> getQcNames();

  Set<String> getAgvNames();

  Set<String> getAscNames();

  Set<String> getContainerNames();

  Set<String> getTpNames(final String inAscName);

  Set<String> getRackTpNames(final String inAscName);

  @Nullable
  ITimeline findTimelineMaybeNull(final String inLabelStartsWith, final TimelineType inType);

  List<ITimeline> ofType(final TimelineType inType);

  List<ITimeline> ofType(final TimelineType inType, final TimelineType... inTypes);

  Range<Date> getDateRange();

  Range<Long> getTimeRange();

  Range<Long> getTimeRangeForQc(final String inQcName);

  default boolean hasPortalCrane(final String inQcName) {
    final ITimeline t = findTimelineMaybeNull(inQcName, TimelineType.QC_PORTAL_CRANE);
    // A portal timeline that exists but has no entries counts as no portal crane.
    return t != null && t.size() > 0;
  }

  @Override
  default TypedKey<ITimelineManager> getComponentKey() {
    return KEY;
  }
}
