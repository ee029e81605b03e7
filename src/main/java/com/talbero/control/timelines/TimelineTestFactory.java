/*
 * Builds test TimelineTester instances from typed-key properties. newBuilder presets the output
 * directory, turns the browser off, turns output files on and sets the maximum delay to
 * Long.MAX_VALUE. The named factories add fixed event-file paths to that. A Builder collects
 * values in a TypedMap. The first get or build creates the tester and runs its analysis, and after
 * that any later with call is rejected.
 */
package com.talbero.control.timelines;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talbero.control.timelines.analysis.QcHalfCycleDelayDetector;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class TimelineTestFactory {

  /**
   * Unseeded, so which dataset random() picks can differ from one run to the next.
   */
  private static final Random RANDOM = new Random();
  private static final Logger LOGGER = Logger.getLogger(TimelineTestFactory.class);

  private TimelineTestFactory() {
  }

  public static Builder newBuilder() {
    return new Builder().with(TimelineController.OUTPUT_DIRECTORY, new File("timelines"))
                        .with(TimelineController.OPEN_BROWSER, false)
                        .with(TimelineController.CREATE_OUTPUT_FILES, true)
                        .with(QcHalfCycleDelayDetector.MAX_DELAY_DURATION_MS, Long.MAX_VALUE);
  }

  public static class Builder implements Supplier<TimelineTester> {

    private Builder() {
    }

    /**
     * Fails with IllegalStateException once createAndRun has started, because the map has already
     * been handed to a tester by then.
     */
    public <T> Builder with(TypedKey<T> inKey, T inValue) {
      LOGGER.debug(inKey + " " + inValue);
      Preconditions.checkState(!_alreadyRun.get(), "cannot adjust properties after the analysis has already run");
      _map.putValue(inKey, inValue);
      return this;
    }

    /**
     * The flag is set before the run, so with stays blocked even if the run throws.
     * Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked ones
     * in a RuntimeException.
     */
    private TimelineTester createAndRun() {
      _alreadyRun.set(true);
      try {
        return new TimelineTester(_map).run();
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }

    @Override
    public TimelineTester get() {
      // The first call creates and runs the tester, and later calls return the cached one. If the
      // soft reference has been cleared, createAndRun runs again and builds a new tester from the
      // same map.
      return _softReference.get();
    }

    public TimelineTester build() {
      return get();
    }

    private final TypedMap _map = TypedMap.create();
    private final AtomicBoolean _alreadyRun = new AtomicBoolean();
    /**
     * Holds the tester only softly, so memory pressure can discard it. In that case the analysis
     * is run again on the next get.
     */
    private final SoftReferenceSupplier<TimelineTester> _softReference = new SoftReferenceSupplier<>(this::createAndRun);

  }

  public static Builder random() {
    // nextInt(5) returns 0 through 4, one for each case, so the default branch is reached only if
    // the bound and the cases stop matching. getMaerskSirac and getMaerskMary are never chosen
    // here.
    int i = RANDOM.nextInt(5);
    switch (i) {
      case 0:
        return getMaerskKure();
      case 1:
        return getApmtLota();
      case 2:
        return newBuilder().with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/datasets/W03FR2416 Sample Vessel Two/EcEvents.txt")
                           .with(TimelineController.SRV_EVENT_PATH, "../extrafiles/timelines/datasets/W03FR2416 Sample Vessel Two/ServiceEvents.txt");
      case 3:
        return getMaerskNienburg();
      case 4:
        return getRwg20160907();
      default:
        throw new IllegalArgumentException("invalid case");
    }
  }

  public static Builder getMaerskKure() {
    return newBuilder().with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/ecevents/terminalamv2/2016-02-05 Sample Vessel One EcEvents.txt")
                       .with(TimelineController.SRV_EVENT_PATH, "../extrafiles/timelines/srvevents/2016-02-05 Sample Vessel One ServiceEvents.txt");
  }
  
  public static Builder getApmtLota() {
    return newBuilder().with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/datasets/Terminal A prod 2016-03-12/ecevents.txt")
                       .with(TimelineController.SRV_EVENT_PATH, "../extrafiles/timelines/datasets/Terminal A prod 2016-03-12/serviceevents.txt");
  }

  public static Builder getMaerskSirac() {
    return newBuilder().with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/datasets/W03FR1616 Sample Vessel Two/EcEvents.txt")
                       .with(TimelineController.SRV_EVENT_PATH, "../extrafiles/timelines/datasets/W03FR1616 Sample Vessel Two/ServiceEvents.txt");
  }

  public static Builder getMaerskMary() {
    // The only factory here that sets no SRV_EVENT_PATH, so the analysis gets EC events only.
    return newBuilder().with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/ecevents/terminalamv2/2016-01-23 Sample Vessel Three EcEvents.txt");
  }

  public static Builder getMaerskNienburg() {
    return newBuilder().with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/datasets/30BTH2516 Sample Vessel Four/EcEvents.txt")
                       .with(TimelineController.SRV_EVENT_PATH, "../extrafiles/timelines/datasets/30BTH2516 Sample Vessel Four/ServiceEvents.txt");
  }

  public static Builder getRwg20160907() {
    return newBuilder().with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/datasets/Terminal B 2016-09-07/EcEvents.txt")
                       .with(TimelineController.SRV_EVENT_PATH, "../extrafiles/timelines/datasets/Terminal B 2016-09-07/ServiceEvents.txt");
  }

}
