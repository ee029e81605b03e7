/*
 * Scans a move story's events for fixed groups of event codes and attaches one note per matching
 * event, stamped with that event's timestamp. The group that matched decides the note type.
 * analyze runs the four checks in a fixed order. Each check relies on findAll, which keeps only
 * events of the story's units and returns them sorted by timestamp.
 */
package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;

/**
 * The {@code AbnormalEventAnalyzer} class checks for evidence of events that have not gone as planned
 * during the execution of a move.
 */
public class AbnormalEventAnalyzer extends AbstractStoryAnalyzer {

  public AbnormalEventAnalyzer(IMoveStory inMoveStory) {
    super(inMoveStory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void analyze() {
    // The four code groups share no code, so no event gets two notes. A story with no matching
    // events gets no notes.
    checkForUnitPositionCorrection();
    checkForLadenAbort();
    checkForAscAbort();
    checkForEcsAbort();
  }

  private void checkForUnitPositionCorrection() {
    for (IEvent e : findAll("UC1C", "UC0C")) {
      attachNote(NoteType.UNIT_POSITION_CORRECTED.createNote(e.getEventTimestamp()));
    }
  }

  private void checkForLadenAbort() {
    // A single code resolves to the non-varargs findAll overload. Its result is filtered and
    // ordered the same way as the varargs one.
    for (IEvent e : findAll("ABLA")) {
      attachNote(NoteType.AGV_LADEN_ABORT.createNote(e.getEventTimestamp()));
    }
  }

  private void checkForAscAbort() {
    for (IEvent e : findAll("ABLF", "ABER", "ABST", "ABDR", "ABJB")) {
      attachNote(NoteType.ASC_ABORT.createNote(e.getEventTimestamp()));
    }
  }

  private void checkForEcsAbort() {
    for (IEvent e : findAll("ABRJ")) {
      attachNote(NoteType.ECS_ABORT.createNote(e.getEventTimestamp()));
    }
  }
}
