/*
 * Fills the model's period set with five back-to-back six-minute periods, named "1" to "5",
 * starting at the model's snapshot time. It needs a model whose snapshot time has already been
 * set.
 */
package com.talbero.control.portal.optimization.zup.reader;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.period.BasicZupPeriod;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class ZupPeriodComponent extends AbstractZupModelReaderComponent {

  @Override
  protected void doRun(IZupModelReaderContext inContext) {
    IndexSet<IZupPeriod> periods = inContext.getModel().getPeriods();

    Date snapshotDate = inContext.getModel().getSnapshotTime();
    Calendar cal = Calendar.getInstance();
    cal.setTime(snapshotDate);

    // The calendar is moved forward each turn, so each period starts where the one before it
    // ended. For a snapshot at 10:00, period "1" covers 10:00–10:06 and period "5" covers
    // 10:24–10:30.
    for (int i = 0; i < NUM_OF_PERIOD; i++) {
      Integer periodNumber = i + 1;
      Date start = cal.getTime();
      cal.add(Calendar.MINUTE, MINUTES_IN_PERIOD);
      Date end = cal.getTime();
      // Every period carries the same snapshot date along with its own start and end.
      IZupPeriod period = new BasicZupPeriod(periodNumber.toString(), start, end, snapshotDate);
      periods.add(period);
    }
  }

  /**
   * Together with MINUTES_IN_PERIOD, this sets the horizon: 5 × 6 = 30 minutes from the snapshot.
   */
  private static final int NUM_OF_PERIOD = 5;

  private static final int MINUTES_IN_PERIOD = 6;

  private static final Logger LOGGER = Logger.getLogger(ZupPeriodComponent.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }
}
