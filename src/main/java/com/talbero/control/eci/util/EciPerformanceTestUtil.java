/*
 * Writes a scatter-plot PNG with JFreeChart in which each observation timestamp in milliseconds is
 * the x value and its zero-based position in the collection is the y value, so the slope shows the
 * observation rate.
 */
package com.talbero.control.eci.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimePeriodValue;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;

public final class EciPerformanceTestUtil {

  /**
   * Creates the output file summarizing the performance observations recorded in inObservationTimes
   */
  public static void writeObservationRateGraph(@NotNull Collection<Long> inObservationTimes, @NotNull File inOutOutputFile, @NotNull String inPublishedTitle, @NotNull String inRangeLabel, @NotNull String inDomainLabel) throws IOException {
    final TimePeriodValues timePeriodValues = new TimePeriodValues("performance");
    // Points are numbered in the collection's iteration order; e.g. times 100, 250, 400 give
    // points (100,0), (250,1), (400,2).
    int observationNumber = 0;
    for (Long insertionTimeMsec : inObservationTimes) {
      timePeriodValues.add(new TimePeriodValue(
          new FixedMillisecond(insertionTimeMsec),
          (long) observationNumber++));
    }
    // The three false flags turn off the legend, tooltips and URLs.
    JFreeChart chart = ChartFactory.createScatterPlot(
        inPublishedTitle,
        inDomainLabel,
        inRangeLabel,
        new TimePeriodValuesCollection(timePeriodValues),
        PlotOrientation.VERTICAL,
        false,
        false,
        false);
    // Any IOException from writing the image propagates to the caller.
    ChartUtilities.saveChartAsPNG(inOutOutputFile, chart, 400, 300);
  }

  /**
   * Only static members, so no instances.
   */
  private EciPerformanceTestUtil() {
  }
}
