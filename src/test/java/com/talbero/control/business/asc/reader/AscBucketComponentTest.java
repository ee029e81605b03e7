/*
 * Checks createBuckets on an AscBucketComponent whose settings are overridden to zero candidate
 * buckets, a 300000 ms imminent duration and a 600000 ms candidate duration. The test assigns the
 * bucket set and snapshot time itself before the call, then checks how many buckets result and
 * which one stands first.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The ASC reader's time buckets. */
public class AscBucketComponentTest {

    /** With no candidate buckets configured, the buckets are made and the far-ahead bucket stands for the first candidate. */
    @Test
    public void noCandidateBucketsLeavesTheFarAheadBucketAsFirstCandidate() {
        final AscBucketComponent component = new AscBucketComponent() {
            @Override
            protected int getCandiateBucketCount() {
                return 0;
            }

            @Override
            protected long getImminentBucketDurationMiliseconds() {
                return 300000L;
            }

            @Override
            protected long getCandidateBucketDurationMilliseconds() {
                return 600000L;
            }
        };
        // The bucket set and a snapshot time of epoch zero are supplied by hand right before
        // createBuckets.
        component._buckets = new IndexSet<IAscTimeBucket>(1);
        component._snapshotTime = new Date(0L);

        component.createBuckets();

        // With zero candidates only two buckets exist. The first-candidate reference must be the
        // very same far-ahead bucket object.
        assertEquals(2, component._buckets.size());
        assertSame(component._farAheadBucket, component._firstCandidateBucket);
    }
}
