/*
 * Contract for a runnable timeline component that finds resources and is bound to a controller; by
 * default it has no registration key and is always enabled.
 */
package com.talbero.control.timelines.control;

import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;

public interface ITimelineComponent extends ResourceFinder, Runnable {

  ITimelineComponent setController(final TimelineController inController);

  default void run(final TimelineController inController) {
    // Binding comes first because run checks that a controller is set.
    setController(inController);
    run();
  }

  default TypedKey<?> getComponentKey() {
    return null;
  }

  default boolean isEnabled() {
    return true;
  }
}
