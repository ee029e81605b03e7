/*
 * Tests the decking cache adapter against a real store and against mocked resources. The
 * round-trip tests write in one session and read in another. They check that the key map survives
 * the conversion, that a second write sets the change date, and that an empty store or a zero
 * threshold returns nothing. The mock tests feed fixed created and changed dates straight into
 * isCacheStale. Some tests purge all JSON resources first because the record name is shared, and a
 * leftover record would change what the write or the read sees.
 */
package com.talbero.control.business.ycbalancer.reservationlessdecking;

import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.PurgeGroup;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class ReservationlessDeckingCacheAdapterSaTestSuite extends BaseN4Test {

    /**
     * Ten seconds is long enough for a freshly written record to count as fresh, and short enough
     * for the mock date 20 seconds in the past to count as stale.
     */
    protected static final long STALE_CACHE_THRESHOLD_SECONDS = 10;

    @Test
    public void testCacheWriteReadCycle() {
        final Map<Long, Long> deckingResponse = new HashMap<>();
        deckingResponse.put(-1L, -3L);
        deckingResponse.put(-2L, -2L);
        deckingResponse.put(-3L, -1L);

        // The write and the read run in separate sessions, so the read must find the record in the
        // store rather than in anything the writing call held.
        session().openAndRun(() -> new ReservationlessDeckingCacheAdapter().writeResultsToCache(deckingResponse));

        session().openAndRun(() -> {
            final Optional<PredictedInboundMoveSlotChoices> rdResultsOpt =
                    new ReservationlessDeckingCacheAdapter().readRdResultsFromCache(STALE_CACHE_THRESHOLD_SECONDS);
            Assert.assertTrue(rdResultsOpt.isPresent());
            // Rebuilds the map from the stored choices. The keys are unique because they came from
            // a map, so toMap cannot hit a duplicate key.
            final Map<Long, Long> wiGkeysChosenBinGkeys = rdResultsOpt.get().getResponses().stream().collect(Collectors.toMap(
                    r -> r.getWiGkey(),
                    r -> r.getBinGkey()
            ));
            Assert.assertEquals(wiGkeysChosenBinGkeys, deckingResponse);
        });
    }

    @Test
    public void testCacheWriteReadCycleUpdateTimeCheck() throws InterruptedException {
        harness();
        // Purging makes sure the first write creates the record, which is why its change date is
        // still null.
        PurgeGroup.purgeAll(Collections.singleton(PurgeGroup.JSON_RESOURCE));
        final Map<Long, Long> deckingResponse = new HashMap<>();

        session().openAndRun(() -> new ReservationlessDeckingCacheAdapter().writeResultsToCache(deckingResponse));

        session().openAndRun(() -> {
            final IJsonResourceManager jsonManager =
                    (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
            final Optional<JsonResource<PredictedInboundMoveSlotChoices>> rdResultsJsonOpt =
                    jsonManager.findByName(PredictedInboundMoveSlotChoices.class, ReservationlessDeckingCacheAdapter.YCB_RD_RESULTS);
            final Date changed = rdResultsJsonOpt.get().getJsonresChanged();
            Assert.assertNull(changed);
        });

        // Waits a little over a second between the write that creates the record and the write
        // that updates it.
        Thread.sleep(1100);

        // Uses the same resource name, so this write updates the existing record and sets its
        // change date.
        session().openAndRun(() -> new ReservationlessDeckingCacheAdapter().writeResultsToCache(deckingResponse));

        session().openAndRun(() -> {
            final IJsonResourceManager jsonManager =
                    (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
            final Optional<JsonResource<PredictedInboundMoveSlotChoices>> rdResultsJsonOpt =
                    jsonManager.findByName(PredictedInboundMoveSlotChoices.class, ReservationlessDeckingCacheAdapter.YCB_RD_RESULTS);
            final Date changed = rdResultsJsonOpt.get().getJsonresChanged();
            Assert.assertNotNull(changed);
        });
    }

    @Test
    public void testReadRdResultsFromCacheNoResults() {
        harness();
        // With the store empty, the read takes the not-found branch.
        PurgeGroup.purgeAll(Collections.singleton(PurgeGroup.JSON_RESOURCE));

        session().openAndRun(() -> {
            final Optional<PredictedInboundMoveSlotChoices> rdResultsOpt =
                    new ReservationlessDeckingCacheAdapter().readRdResultsFromCache(STALE_CACHE_THRESHOLD_SECONDS);
            Assert.assertFalse(rdResultsOpt.isPresent());
        });
    }

    @Test
    public void testReadRdResultsFromCacheStaleResults() {
        final Map<Long, Long> deckingResponse = new HashMap<>();
        deckingResponse.put(-1L, -3L);
        deckingResponse.put(-2L, -2L);
        deckingResponse.put(-3L, -1L);
        session().openAndRun(() -> new ReservationlessDeckingCacheAdapter().writeResultsToCache(deckingResponse));

        session().openAndRun(() -> {
            final Optional<PredictedInboundMoveSlotChoices> rdResultsOpt =
                    new ReservationlessDeckingCacheAdapter().readRdResultsFromCache(0);
            Assert.assertFalse(rdResultsOpt.isPresent());
        });
    }
    @Test
    public void testIsCacheStaleChangedIsNull() {
        final JsonResource<PredictedInboundMoveSlotChoices> jsonResource = EasyMock.createMock(JsonResource.class);
        // once() together with verify checks that isCacheStale reads each date exactly once. With
        // changed null, it compares the creation time (now) against 10 seconds, so the record is
        // not stale.
        EasyMock.expect(jsonResource.getJsonresCreated()).andReturn(new Date()).once();
        EasyMock.expect(jsonResource.getJsonresChanged()).andReturn(null).once();
        EasyMock.replay(jsonResource);
        Assert.assertFalse(new ReservationlessDeckingCacheAdapter().isCacheStale(STALE_CACHE_THRESHOLD_SECONDS, jsonResource));
        EasyMock.verify(jsonResource);
    }

    @Test
    public void testIsCacheStaleChangedIsStale() {
        final JsonResource<PredictedInboundMoveSlotChoices> jsonResource = EasyMock.createMock(JsonResource.class);
        final Date changedDate = new Date();
        // The change date is 20000 ms in the past while the creation date is now. The stale result
        // shows that the change date decides, not the creation date.
        changedDate.setTime(changedDate.getTime() - 20000);
        EasyMock.expect(jsonResource.getJsonresCreated()).andReturn(new Date()).once();
        EasyMock.expect(jsonResource.getJsonresChanged()).andReturn(changedDate).once();
        EasyMock.replay(jsonResource);
        Assert.assertTrue(new ReservationlessDeckingCacheAdapter().isCacheStale(STALE_CACHE_THRESHOLD_SECONDS, jsonResource));
        EasyMock.verify(jsonResource);
    }

    @Test
    public void testIsCacheStaleChangedIsFresh() {
        final JsonResource<PredictedInboundMoveSlotChoices> jsonResource = EasyMock.createMock(JsonResource.class);
        EasyMock.expect(jsonResource.getJsonresCreated()).andReturn(new Date()).once();
        // Both dates are now, so the record is within 10 seconds and not stale.
        EasyMock.expect(jsonResource.getJsonresChanged()).andReturn(new Date()).once();
        EasyMock.replay(jsonResource);
        Assert.assertFalse(new ReservationlessDeckingCacheAdapter().isCacheStale(STALE_CACHE_THRESHOLD_SECONDS, jsonResource));
        EasyMock.verify(jsonResource);
    }
}
