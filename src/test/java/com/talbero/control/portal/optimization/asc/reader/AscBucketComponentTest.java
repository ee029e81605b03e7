/*
 * Fills an imminent bucket with one move that has no times and one whose times lie before the
 * snapshot. It sets the component's snapshot time and bucket fields directly, then runs only the
 * adjusting step.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BasicAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import java.util.Date;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The ASC reader's time buckets: imminent move times kept at or after the snapshot time. */
public class AscBucketComponentTest {

    /** An unassigned move in the imminent bucket keeps its unset times; a scheduled one is moved up to the snapshot time. */
    @Test
    public void unassignedImminentMoveKeepsItsUnsetTimes() {
        final BasicAscMove scheduled = new BasicAscMove("M1", "M1");
        scheduled.getMutator().setStartTime(new Date(1000));
        scheduled.getMutator().setEndTime(new Date(2000));
        // No times are set, so this move stays unassigned.
        final BasicAscMove promoted = new BasicAscMove("M2", "M2");
        final BasicAscTimeBucket imminent = new BasicAscTimeBucket("imminent bucket", ControlAscTimeHorizonEnum.IMMINENT);
        imminent.addMove(promoted);
        // The unassigned move is added first, so the adjustment has to get past a move with null
        // times to reach the scheduled one.
        imminent.addMove(scheduled);

        final AscBucketComponent component = new AscBucketComponent();
        // The fields are set directly from the same package. 5000 ms is later than both the move's
        // start (1000) and its end (2000).
        component._snapshotTime = new Date(5000);
        component._imminentBucket = imminent;
        // Only this step runs; nothing else in the component is set up or called.
        component.ensureImminentMovesAfterSnapshotTime();

        assertNull(promoted.getStartTime());
        assertNull(promoted.getEndTime());
        // Both times are raised to 5000, so the end does not keep its 1000 ms distance from the
        // start.
        assertEquals(new Date(5000), scheduled.getStartTime());
        assertEquals(new Date(5000), scheduled.getEndTime());
    }
}
