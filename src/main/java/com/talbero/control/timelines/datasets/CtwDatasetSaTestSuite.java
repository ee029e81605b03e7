/*
 * Checks the timeline pipeline against the CTW event file. One shared builder supplies a
 * TimelineTester configured with the event path, name patterns that sort equipment into kinds, and
 * output flags. Each test asks it for a tester and checks the event total, the equipment counts
 * per kind, or that the report writers complete.
 */
package com.talbero.control.timelines.datasets;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.model.chekind.ICheKindManager;
import com.talbero.control.timelines.model.chekind.NameBasedCheKindManager;
import com.talbero.control.timelines.report.BIEventWriter;
import com.talbero.control.timelines.report.BIIntervalWriter;

import java.util.function.Supplier;

public class CtwDatasetSaTestSuite extends BaseTimelineTest {

    /**
     * Straddle names must match "S0.*" and rail cranes "RC.*", so a name such as S012 counts as a
     * straddle. Both QC patterns are set to the literal XXX.
     */
    static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.newBuilder()
            .with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/datasets/CTW/EcEvents_CTW.txt")
            .with(NameBasedCheKindManager.STRADDLE_PATTERN, "S0.*")
            .with(NameBasedCheKindManager.RAIL_CRANE_PATTERN, "RC.*")
            .with(NameBasedCheKindManager.QC_DOUBLE_TROLLEY_PATTERN, "XXX")
            .with(NameBasedCheKindManager.QC_SINGLE_TROLLEY_PATTERN, "XXX")
            .with(TimelineController.CREATE_OUTPUT_FILES, true)
            .with(TimelineController.OPEN_BROWSER, true);


    public void testEventCounts() {
        TimelineTester tester = TEST_SUPPLIER.get();
        assertEquals("unexpected number of events", 2477, tester.getEvents().size());
    }

    public void testCheCounts() {
        TimelineTester tester = TEST_SUPPLIER.get();
        // The kind manager is looked up from the tester's resources under its key and cast; the
        // totals of 16 and 3 depend on how its patterns sort the equipment names.
        ICheKindManager cheKindManager = (ICheKindManager) tester.findResource(ICheKindManager.KEY);
        assertEquals("unexpected number of strads", 16, cheKindManager.getCheNames(CheKind.STRAD).size());
        assertEquals("unexpected number of rail cranes", 3, cheKindManager.getCheNames(CheKind.RAIL_CRANE).size());
    }

    public void testBiWriters() {
        TimelineTester tester = TEST_SUPPLIER.get();
        // No assertion follows, so the test passes when both writers run over the same tester
        // without throwing.
        new BIEventWriter().run(tester);
        new BIIntervalWriter().run(tester);
    }
}
