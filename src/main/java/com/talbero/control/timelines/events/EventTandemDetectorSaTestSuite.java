package com.talbero.control.timelines.events;

import com.talbero.control.timelines.BaseTimelineTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class EventTandemDetectorSaTestSuite extends BaseTimelineTest {

    /**
     * check only a few ec_events - one tandem
     */
    public void testSmall() {

        String filePath = "../extrafiles/timelines/ecevents/lbct/lbct_tandem_1Pair_18lines.txt";

        List<IEvent> liv = loadEvents(filePath);

        // verify if tandem pairs look ok
        assertTandemPair(liv, 27676553L, 27676552L);
        // Each pair is checked from both sides because markTandem links the two events to each
        // other.
        assertTandemPair(liv, 27676552L, 27676553L);
        assertTandemPair(liv, 27676004L, 27676024L);
        assertTandemPair(liv, 27676024L, 27676004L);

        // verify remaining events are NOT tandem
        ArrayList<IEvent> aiv = new ArrayList<IEvent>(liv);

        // With the four paired events removed, every event left in the list must be unmarked.
        aiv.removeIf(event -> event.getEventGkey().equals(27676553L));
        aiv.removeIf(event -> event.getEventGkey().equals(27676552L));
        aiv.removeIf(event -> event.getEventGkey().equals(27676024L));
        aiv.removeIf(event -> event.getEventGkey().equals(27676004L));

        aiv.forEach(event -> assertNoTandemPair(liv, event.getEventGkey()));

        // basic counters
        Long nbrOfTandems = liv.stream().filter(iv -> iv.getEventIsTandemMove()).count();
        // Two pairs, with both events of each pair marked, give 4.
        assertTrue("There are only 4 ec events marked as tandems", nbrOfTandems.equals(4L));

        // make sure that we have the same transac_id provided
        assertTandemPairsHaveSameTranId(liv);
    }

    /**
     * check only a large list of ec_events 
     */
    public void testLarger() {

        // This larger file holds the same two pairs as the small one, so the same gkeys are
        // checked here.
        String filePath = "../extrafiles/timelines/ecevents/lbct/ecvents20160315.txt";

        List<IEvent> liv = loadEvents(filePath);

        // verify if tandem pairs look ok
        assertTandemPair(liv, 27676553L, 27676552L);
        assertTandemPair(liv, 27676552L, 27676553L);
        assertTandemPair(liv, 27676004L, 27676024L);
        assertTandemPair(liv, 27676024L, 27676004L);


        // make sure that we have the same transac_id provided
        assertTandemPairsHaveSameTranId(liv);
    }

    /**
     * check only a large list of ec_events
     * this scenario will produce no tandems at all
     */
    public void testNoTandem() {

        String filePath = "../extrafiles/timelines/ecevents/rwgmv2/ecevents_root_bridge_09302015.txt";

        List<IEvent> liv = loadEvents(filePath);

        // verify remaining events are NOT tandem
        Long nbrOfTandems = liv.stream().filter(iv -> iv.getEventIsTandemMove()).count();
        // log the events found as tandem
        List<IEvent> livT = liv.stream().filter(iv -> iv.getEventIsTandemMove()).collect(Collectors.toList());
        // On failure, these fields identify the events that were wrongly marked. Transaction id,
        // unit id and timestamp are the values the detector groups, compares and times.
        livT.forEach(iv -> {
            LOGGER.info(iv.getEventGkey());
            LOGGER.info(iv.getEventUnitId());
            LOGGER.info(iv.getEventTransactionId());
            LOGGER.info(iv.getEventTimestamp());
        });
        assertTrue("There should be no tandem in this dataset, found " + nbrOfTandems, nbrOfTandems.equals(0L));

        // make sure that we have the same transac_id provided
        assertTandemPairsHaveSameTranId(liv);
    }


    // ---------------- helper functions: private ---------------

    // this is a big asserts function. Checks all tandem pairs have the same transaction id
    // it is allowed to pass empty list
    private void assertTandemPairsHaveSameTranId(List<IEvent> inListEvents) {

        // Every marked event is assumed to have a non-null partner. Events are grouped by a key
        // that starts with the transaction id, so partners should share it. An empty or unmarked
        // list passes trivially.
        inListEvents.stream().filter(iv -> iv.getEventIsTandemMove()).forEach(iv -> {

            Long gkey1 = iv.getEventGkey();
            String tid1 = iv.getEventTransactionId();

            IEvent pair = iv.getTandemPairEvent();
            Long gkey2 = pair.getEventGkey();
            String tid2 = pair.getEventTransactionId();

            assertTrue("Tandem have disctinct transaction id, gkey1=" + gkey1 + ", gkey2=" + gkey2 + ", tid1=" + tid1
                    + ", tid2=" + tid2, tid1.equals(tid2));

        });

    }

    // verifies a pair of ec events is marked and set as tandem, and with the proper gkey.
    // if input ec events are not found in the list input, then assert fails
    private void assertTandemPair(List<IEvent> inListEvents, Long inGkey1, Long inGkey2) {

        // The first event with the gkey is used. A missing event fails the check instead of
        // throwing.
        Optional<IEvent> iev1 = inListEvents.stream().filter(iv -> iv.getEventGkey().equals(inGkey1)).findFirst();

        assertTrue("Input IEvent not present, gkey=" + inGkey1, iev1.isPresent());
        assertTrue("Input IEvent gkey=" + inGkey1 + " should be marked as tandem", iev1.get().getEventIsTandemMove() == true);
        assertTrue("Input IEvent gkey=" + inGkey1 + " marked as tandem but set to null", iev1.get().getTandemPairEvent() != null);
        assertTrue("Input IEvent gkey=" + inGkey1 + " marked as tandem but paired with wrong IEvent; should be paired with IEvent with gkey=" + inGkey2,
                iev1.get().getTandemPairEvent().getEventGkey().equals(inGkey2));
    }

    // verifies an ec event is not marked or set as tandem
    private void assertNoTandemPair(List<IEvent> inListEvents, Long inGkey1) {

        Optional<IEvent> iev1 = inListEvents.stream().filter(iv -> iv.getEventGkey().equals(inGkey1)).findFirst();

        assertTrue("Input IEvent not present, gkey=" + inGkey1, iev1.isPresent());
        assertTrue("Input IEvent gkey=" + inGkey1 + " should not be marked as tandem", !iev1.get().getEventIsTandemMove());

    }

    /**
     * Mirrors the load order: read the file, scan all events, reconcile each one, then detect
     * tandems. The scan covers the whole list before any single event is reconciled.
     */
    private List<IEvent> loadEvents(String inFilePath) {

        // now read data from a text file
        EcEventTextFileReader eEvents = new EcEventTextFileReader(inFilePath);
        List<IEvent> events = eEvents.get();
        EcEventReconciler reconciler = new EcEventReconciler();
        reconciler.scanAllEvents( events );

        List<IEvent> liv = new ArrayList<IEvent>(events.size());
        for (IEvent e : events) {
            reconciler.reconcile(e);
            liv.add(e);
        }

        // The detector marks the events in place. The instance is not needed afterwards.
        new EventTandemDetector(liv);

        return liv;
    }
    /**
     * The logger is static, so it is ready before any test method runs, even though it is declared
     * last.
     */
    private static final Logger LOGGER = Logger.getLogger(EventTandemDetectorSaTestSuite.class);
}
