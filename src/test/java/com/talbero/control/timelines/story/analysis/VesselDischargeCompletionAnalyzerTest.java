/*
 * Builds a discharge story for QC01 with two units and runs the analyzer on it. Both units are
 * lifted by the QC at seconds 1 and 2, but an ASC laden event is recorded only for U2 at second 3.
 * The story must therefore stay incomplete. Every event comes from the event helper, which sets
 * the time in seconds, the code, the CHE, the unit and move kind DSCH.
 */
package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.events.BasicEvent;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.story.factory.BasicMoveStory;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/**
 * Runs the {@link VesselDischargeCompletionAnalyzer} on a discharge story of two units.
 */
public class VesselDischargeCompletionAnalyzerTest {

    /**
     * QC01 lifts U1 and U2, but only U2 is fetched laden by an ASC; U1's hash event is missing, so
     * the story stays incomplete.
     */
    @Test
    public void leavesHashUnsetWhenOneUnitHasNoAscLadenEvent() {
        // The double-brace initializer sets the QC on the story before any unit or event is added.
        final BasicMoveStory story = new BasicMoveStory() {
            {
                setQc("QC01");
            }
        };
        story.addUnit("U1");
        story.addUnit("U2");
        story.addEvent(event(1, "QCFL", "QC01", "U1"));
        story.addEvent(event(2, "QCFL", "QC01", "U2"));
        // This is the only ASC event, so U1 never gets one.
        story.addEvent(event(3, "LRTP", "ASC01", "U2"));

        new VesselDischargeCompletionAnalyzer(story).analyze();

        assertFalse(story.isComplete());
    }

    /** A discharge event of the unit at the given second, on the main trolley (sub type 1). */
    private static BasicEvent event(final long inSecond, final String inCode, final String inChe, final String inUnit) {
        final BasicEvent event = new BasicEvent(new Date(inSecond * 1000L), inSecond) {
            {
                setEceventSubType(1L);
                // The CHE id is taken from the second, so each event's id is different: 1, 2 and
                // 3.
                setEceventCheId(inSecond);
            }
        };
        event.setEceventTypeDescription(inCode);
        event.setEceventCheName(inChe);
        event.setMoveKind("DSCH");
        event.setUnitId(inUnit);
        // A CHE name starting with ASC marks the event as an ASC event; every other name counts as
        // the QC's main trolley.
        event.setCheKind(inChe.startsWith("ASC") ? CheKind.ASC : CheKind.QC_MAIN);
        return event;
    }
}
