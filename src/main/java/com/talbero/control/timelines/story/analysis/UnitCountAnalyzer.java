/*
 * Flags a story whose unit count is unusual by attaching an ABNORMAL_UNIT_COUNT note, timed at the
 * story's start, whose message names the count.
 */
package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;

public class UnitCountAnalyzer extends AbstractStoryAnalyzer {

    public UnitCountAnalyzer(IMoveStory inMoveStory) {
        super(inMoveStory);
    }

    @Override
    public void analyze() {
        // a story with 3 units or more than 4 units is flagged as unusual
        int unitCount = _moveStory.getUnitCount();
        // Counts of 3, 5, 6 and up are flagged; counts of 0, 1, 2 and 4 are not.
        if (unitCount == 3 || unitCount > 4) {
            attachNote(NoteType.ABNORMAL_UNIT_COUNT.createNote("this story involves an unusual number of units: " + unitCount, _moveStory.getStartTime()));
        }
    }

}
