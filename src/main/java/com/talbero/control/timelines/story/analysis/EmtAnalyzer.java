/*
 * Collects the EMT values carried by the story's AGV events of the listed codes into an EmtData,
 * keyed by event timestamp. It stores the data on the story only when at least one value was
 * found. processEmtData then sets drift as the slope between the earliest and latest recorded
 * points.
 */
package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.story.IMoveStory;

import java.util.Date;
import java.util.SortedMap;

/**
 * The {@code EmtAnalyzer} examines all events related to a Move Story which contain EMT
 * information.
 */
public class EmtAnalyzer extends AbstractStoryAnalyzer {

  private static final String[] AGV_EVENTS = new String[]{"TYCO", "AYCO", "TVDR", "EXOR", "ENPB",
      "EXPB"};

  public EmtAnalyzer(IMoveStory inMoveStory) {
    super(inMoveStory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void analyze() {
    EmtData emtData = new EmtData();
    for (IEvent e : findAll(AGV_EVENTS)) {
      Date emt = e.getEventWiEmt();
      if (emt != null) {
        // The map is keyed by timestamp, so events sharing a timestamp keep only the EMT of the
        // later one in findAll order.
        emtData.addEmt(e.getEventTimestamp(), emt);
      }
    }

    if (emtData.size() > 0) {
      processEmtData(emtData);
      _moveStory.setEmtData(emtData);
    }
  }

  protected void processEmtData(EmtData inEmtData) {
    SortedMap<Date, Date> emts = inEmtData._emts;
    if (inEmtData.size() > 1) {
      final Date d1 = emts.firstKey();
      final Date d2 = emts.lastKey();
      final long xDiff = d2.getTime() - d1.getTime();
      final long yDiff = emts.get(d2).getTime() - emts.get(d1).getTime();
      // Drift is EMT change per elapsed millisecond. EMT moving 30 s later across 60 s of events
      // gives 0.5. Map keys differ, so xDiff is nonzero. With a single entry, drift stays 0.0.
      inEmtData._drift = ((double) yDiff) / ((double) xDiff);
    }
  }
}
