/*
 * Base for timeline components that are bound to one controller and then run. run checks the
 * binding, returns early when the component is disabled, times the subclass init step, and
 * afterwards registers the component with the controller under its key if it has one. Resource
 * lookups go to the controller, so setController must be called before them.
 */
package com.talbero.control.timelines.control;

import com.google.common.base.Preconditions;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Optional;

import org.apache.log4j.Logger;

public abstract class AbstractTimelineComponent implements ITimelineComponent {

  private static final Logger LOGGER = Logger.getLogger(AbstractTimelineComponent.class);

  protected TimelineController _controller;

  @Override
  public final ITimelineComponent setController(final TimelineController inController) {
    // Setting the same controller again passes; setting a different controller after the first one
    // fails.
    Preconditions.checkState(_controller == null || _controller == inController, "controller has already been set");
    _controller = inController;
    return this;
  }

  @Override
  public final void run() {
    Preconditions.checkState(_controller != null, "controller must be set before run is called");
    if (!isEnabled()) {
      LOGGER.info("skipping disabled component: " + getClass().getSimpleName());
      return;
    }
    LOGGER.info("running " + getClass().getSimpleName());
    final var mark = System.currentTimeMillis();
    init();
    final var elapsed = System.currentTimeMillis() - mark;
    LOGGER.info("finished " + getClass().getSimpleName() + ", elapsed time " + elapsed + "ms");
    final TypedKey key = getComponentKey();
    // Registration happens only after init has completed. A key that is already present makes run
    // throw, so a keyed component cannot be registered twice.
    if (key != null && !_controller.putValueIfAbsent(key, this)) {
      throw new IllegalArgumentException("value is already present for: " + key);
    }
  }

  protected abstract void init();

  @Override
  public <T> Optional<T> findResourceOptional(final TypedKey<T> inKey) {
    return _controller.findResourceOptional(inKey);
  }

  @Override
  public boolean containsKey(final TypedKey<?> inKey) {
    return _controller.containsKey(inKey);
  }
}
