package com.talbero.control.portal.dtm.providers;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for DtmCltpBlockProvider CLTP methods.
 */
public class DtmCltpBlockSaTestSuite extends BaseN4Test {

    /**
     * Two distinct yard keys, so the tests can check that entries in one yard never affect the
     * other.
     */
    private static final Serializable YARD_GKEY_1 = 1L;
    private static final Serializable YARD_GKEY_2 = 2L;

    /**
     * The provider comes from the application context rather than being built per test, so its
     * state carries over between tests unless a test clears it.
     */
    private static DtmCltpBlockProvider getCltpBlockProvider() {
        return (DtmCltpBlockProvider) PortalApplicationContext.getBean("dtmCltpBlockProvider");
    }

    /**
     * Cantilever tiered zones are linked only when there are drive times between their TPs.
     */
    @Test
    public void testAreCantiLeverTzsLinked() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        // Clears this yard first; entries left by an earlier test in the same yard would otherwise
        // change the link results and counts below.
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 200.0, YARD_GKEY_1);
        // A link between two different TPs of T3 makes T3 linked to itself only. It does not link
        // T3 to T1 or T2.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T3.1.002", "CLTP.T3.1.010", 200.0, YARD_GKEY_1);
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T3", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T3", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T3", "T1", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T3", "T2", YARD_GKEY_1));
        // T4 has no entries at all. An unknown zone is expected to give false rather than fail.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T4", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T4", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T3", "T4", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T4", "T1", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T4", "T2", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T4", "T3", YARD_GKEY_1));
    }

    /**
     * Entries inserted more than once between the same TPs must not change the number of linked TPs.
     */
    @Test
    public void testDuplicateEntries() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // From T1 to T2 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        // With these two inserts, T1 to T2 has one origin TP (CLTP.T1.1.002) and two destination
        // TPs (CLTP.T2.1.002, CLTP.T2.1.010).
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        // From T2 to T1 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);
        // Duplicate entries which must not change the count.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 800.0, YARD_GKEY_1);
        // The same TP pair inserted again, once with a new value (800.0) and once with the same
        // value (400.0). A pair counts once however often it is inserted.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);

        // the linked positions are checked by their count.
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        // Both getters take (origin zone, destination zone). The "Dest" getter returns TPs of the
        // second zone, and the "Orig" getter returns TPs of the first zone.
        Assert.assertEquals(2, cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).size());
        Assert.assertEquals(1, cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).size());
        Assert.assertEquals(1, cltpBlockProvider.getTpsInDestLinkedFromOrig("T2", "T1", YARD_GKEY_1).size());
        Assert.assertEquals(2, cltpBlockProvider.getTpsInOrigLinkedToDest("T2", "T1", YARD_GKEY_1).size());
    }

    /**
     * After all drive times between the two tiered zones are set to -1, no TPs stay linked and the zones
     * are no longer linked.
     */
    @Test
    public void testBlockingOnlyCltpWithValidLinkToDestBlock() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // From T1 to T2 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        // From T2 to T1 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);
        // there should be two positions from different TZ linked.
        Assert.assertEquals(2, cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).size());
        Assert.assertEquals(1, cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).size());
        Assert.assertEquals(1, cltpBlockProvider.getTpsInDestLinkedFromOrig("T2", "T1", YARD_GKEY_1).size());
        Assert.assertEquals(2, cltpBlockProvider.getTpsInOrigLinkedToDest("T2", "T1", YARD_GKEY_1).size());
        // Remove all DriveTimes of T1 to T2 & T2 to T1
        // From T1 to T2
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        // A -1 drive time between two different TPs drops that link.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", -1.0, YARD_GKEY_1);
        // From T2 to T1
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        // Now, there should be no TP as link between them
        Assert.assertEquals(0, cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).size());
        Assert.assertEquals(0, cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).size());
        Assert.assertEquals(0, cltpBlockProvider.getTpsInDestLinkedFromOrig("T2", "T1", YARD_GKEY_1).size());
        Assert.assertEquals(0, cltpBlockProvider.getTpsInOrigLinkedToDest("T2", "T1", YARD_GKEY_1).size());
        // They are also not linked.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
    }

    /**
     * A TP whose drive times are all removed is blocked, while another TP keeps the zones linked from T1 to T2.
     */
    @Test
    public void testBlockedCltpWithValidLinkToDestBlock() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        // CLTP.T1.1.010 to CLTP.T2.1.002 is the only link that survives the -1 updates below. It
        // keeps T1 linked to T2.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.010", "CLTP.T2.1.002", 200.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);
        // remove all updates for the blocked one, CLTP.T1.1.002.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", -1.0, YARD_GKEY_1);
        // This pair never had a positive drive time. Setting it to -1 is expected to change
        // nothing.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);

        List<String> tpsLinkedInDestFromOrigin = cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1);
        List<String> tpsLinkedInOrigToDest = cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1);

        // Links are directional: T1 to T2 stays linked while T2 to T1 is not, because both links
        // into CLTP.T1.1.002 are set to -1.
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        Assert.assertEquals(1, tpsLinkedInDestFromOrigin.size());
        Assert.assertEquals(1, tpsLinkedInOrigToDest.size());
        Assert.assertTrue(tpsLinkedInDestFromOrigin.contains("CLTP.T2.1.002"));
        Assert.assertTrue(tpsLinkedInOrigToDest.contains("CLTP.T1.1.010"));
        Assert.assertFalse(tpsLinkedInOrigToDest.contains("CLTP.T1.1.002"));
        // blocked one, CLTP.T1.1.002, will not be returned as valid TPs.

        Assert.assertTrue(cltpBlockProvider.isTpBlocked("CLTP.T1.1.002",YARD_GKEY_1));
    }

    /**
     * origin linked to destination block.
     */
    @Test
    public void testCltpsFromOriginToDestBlock() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);

        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        // T1 to T2 has only CLTP.T1.1.002 as its origin. T2 to T1 has both T2 TPs as origins,
        // which gives 1 and 2 below.
        List<String> tpsLinkedInT1ToT2 = cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1);
        List<String> tpsLinkedInT2ToT1 = cltpBlockProvider.getTpsInOrigLinkedToDest("T2", "T1", YARD_GKEY_1);

        Assert.assertEquals(1, tpsLinkedInT1ToT2.size());
        Assert.assertEquals(2, tpsLinkedInT2ToT1.size());
        Assert.assertTrue(tpsLinkedInT1ToT2.contains("CLTP.T1.1.002"));
        Assert.assertTrue(tpsLinkedInT2ToT1.containsAll(Arrays.asList("CLTP.T2.1.002", "CLTP.T2.1.010")));
    }

    /**
     * destination TPs linked from the origin block.
     */
    @Test
    public void testCltpsToDestFromOriginBlock() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);

        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));

        List<String> tpsLinkedInT2FromT1 = cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1);
        List<String> tpsLinkedInT1FromT2 = cltpBlockProvider.getTpsInDestLinkedFromOrig("T2", "T1", YARD_GKEY_1);

        Assert.assertEquals(2, tpsLinkedInT2FromT1.size());
        Assert.assertEquals(1, tpsLinkedInT1FromT2.size());
        Assert.assertTrue(tpsLinkedInT2FromT1.containsAll(Arrays.asList("CLTP.T2.1.002", "CLTP.T2.1.010")));
        Assert.assertTrue(tpsLinkedInT1FromT2.contains("CLTP.T1.1.002"));
    }

    /**
     * A zone whose only link is inside itself is linked to itself and to no other zone, and
     * queries toward other zones return empty lists.
     */
    @Test
    public void testCltzWithoutLinksToOtherCltzs() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // From T1 to T2 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        // From T2 to T1 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);
        // From T3 to T3 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T3.1.002", "CLTP.T3.1.010", 200.0, YARD_GKEY_1);
        // T3 is linked to neither T1 nor T2.
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T3", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T3", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T3", "T1", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T3", "T2", YARD_GKEY_1));

        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T3", YARD_GKEY_1).isEmpty());
        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T2", "T3", YARD_GKEY_1).isEmpty());
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T3", "T1", YARD_GKEY_1).isEmpty());
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T3", "T2", YARD_GKEY_1).isEmpty());

        List<String> tpsInT3LinkedToT3 = cltpBlockProvider.getTpsInOrigLinkedToDest("T3", "T3", YARD_GKEY_1);
        List<String> tpsInT3LinkedFromT3 = cltpBlockProvider.getTpsInDestLinkedFromOrig("T3", "T3", YARD_GKEY_1);

        // A link between two different TPs of the same zone counts, unlike a TP linked to itself
        // (see testNoActiveLinkWithinTz).
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T3", "T3", YARD_GKEY_1));
        Assert.assertEquals(1, tpsInT3LinkedToT3.size());
        Assert.assertEquals(1, tpsInT3LinkedFromT3.size());
        Assert.assertTrue(tpsInT3LinkedToT3.contains("CLTP.T3.1.002"));
        Assert.assertTrue(tpsInT3LinkedFromT3.contains("CLTP.T3.1.010"));
    }

    /**
     * Clearing one yard removes its links and leaves another yard with the same entries unchanged.
     */
    @Test
    public void testRemoveAllForYard() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        cltpBlockProvider.removeAllForYard(YARD_GKEY_2);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_2);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_2);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_2);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_2);

        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_2));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_2));

        // Destroy CLTP Map for YARD 1 and are not valid after that.
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
        // Yard 2 keeps the links it had before yard 1 was cleared.
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_2));
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_2));
    }

    @Test
    public void testBlockedCltps() {
        // Only CLTP.T1.1.002 gets a -1 drive time to itself, so it is the only blocked TP.
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // Origin -> dest
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        // CLTP.T1.1.004 to CLTP.T2.1.010 is not touched below. It is what keeps T1 linked to T2
        // after CLTP.T1.1.002 is blocked.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.004", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        // Dest -> origin
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);
        // Remove links for blocked Cltp.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        // T1 is still linked to T2, but T2 is no longer linked to T1.
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        // Every link from T2 ends at CLTP.T1.1.002, which is both blocked and set to -1, so
        // nothing in T1 is reachable from T2.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));

        // Check blocked positions
        Assert.assertTrue(cltpBlockProvider.isTpBlocked("CLTP.T1.1.002",YARD_GKEY_1));
        // CLTP.T1.1.010 was never inserted in this test. A TP the provider has no entries for is
        // not blocked.
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T1.1.010",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T1.1.004",YARD_GKEY_1));
        // The cross-zone links of CLTP.T2.1.002 were set to -1, yet it is not blocked. Only a -1
        // from a TP to itself blocks it.
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T2.1.002",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T2.1.010",YARD_GKEY_1));
        // position from a different TZ.
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T3.1.002",YARD_GKEY_1));

    }

    /**
     * A TP blocked by a -1 drive time to itself is not returned among the linked TPs.
     */
    @Test
    public void testBlockedCltpNotReturned() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // Origin -> dest
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.004", "CLTP.T2.1.010", 200.0, YARD_GKEY_1);
        // Dest -> origin
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.002", 400.0, YARD_GKEY_1);
        // Blocked position
        // updated with -1 i.e remove CLTP.T1.1.002 -x- CLTP.T1.1.002.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        // the blocked TP from origin will not be returned.
        List<String> tpsInOrigLinkedToDest = cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1);
        // The positive links of CLTP.T1.1.002 into T2 are still in the map. Blocking alone is
        // enough to leave it out of the result.
        Assert.assertFalse(tpsInOrigLinkedToDest.contains("CLTP.T1.1.002"));
        // check for valid link
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).contains("CLTP.T1.1.004"));

        List<String> tpsInDestLinkedFromOrig = cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1);
        // CLTP.T2.1.002 was reached only through the blocked CLTP.T1.1.002, so it drops out.
        // CLTP.T2.1.010 stays because CLTP.T1.1.004 also reaches it.
        Assert.assertFalse(tpsInDestLinkedFromOrig.contains("CLTP.T2.1.002"));
        // check for valid link
        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).contains("CLTP.T2.1.010"));

        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        // The 300.0 and 400.0 entries were never removed. T2 is still not linked to T1 because
        // their only destination, CLTP.T1.1.002, is blocked.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_1));
    }

    /**
     * Removing DTM entries updates the linked TPs without blocking them.
     */
    @Test
    public void testRemoveDtmEntryIfPresent() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // From T1 to T2 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        // Before any removal, T1 to T2 has origins {CLTP.T1.1.002, CLTP.T1.1.010} and destination
        // {CLTP.T2.1.002}, giving the counts 2 and 1 asserted below.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.010", "CLTP.T2.1.002", 200.0, YARD_GKEY_1);
        // From T2 to T1 and see if there is any link
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.010", 400.0, YARD_GKEY_1);
        // Check both the TZs are valid
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        // only one TP in destination is linked from origin
        Assert.assertEquals(1, cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).size());
        // Two TPs in origin are linked to destination
        Assert.assertEquals(2, cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).size());
        // remove a DTM entry that exists in the map
        cltpBlockProvider.removeDtmEntryIfPresent("CLTP.T1.1.002", "CLTP.T2.1.002", YARD_GKEY_1);

        // only one TP in destination is linked from origin
        Assert.assertEquals(1, cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).size());
        // Only one TP in origin is linked to destination
        Assert.assertEquals(1, cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).size());
        // Removing the entry does not block the TPs
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T1.1.002",YARD_GKEY_1));
        // Removing an entry differs from setting it to -1 on a TP itself: neither end of the
        // removed pair becomes blocked.
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T2.1.002",YARD_GKEY_1));

        // remove a DTM entry that does not exist in the map
        cltpBlockProvider.removeDtmEntryIfPresent("CLTP.T1.1.002", "CLTP.T2.1.010", YARD_GKEY_1);
        // Assert the no of TPs from both the TZs are maintained as above
        Assert.assertEquals(1, cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).size());
        // Removing a pair that is not in the map is expected to change no count and to throw
        // nothing.
        Assert.assertEquals(1, cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).size());
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T1.1.002",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T2.1.010",YARD_GKEY_1));
    }

    /**
     * Test for an invalid large 'Drive time' like 1'0000'0000 -- no 'active' links should exist.
     */
    @Test
    public void testInvalidLargeDriveTime() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).contains("CLTP.T1.1.002"));
        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).contains("CLTP.T2.1.002"));

        // Invalid large 'drive time' update
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100000000.0, YARD_GKEY_1);
        // A drive time this large on a pair that was already linked replaces the earlier 100.0 and
        // drops the link. On a new pair it adds no link.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.004", "CLTP.T2.1.002", 100000000.0, YARD_GKEY_1);
        // No 'active' links should be present ; if present, should fail.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_1).isEmpty());
        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_1).isEmpty());
    }

    /**
     * post positive entry check . after blocking , to check if we can have valid links again. We can update/remove the value -1 to some value above -1 i.e
     * 0 & more.
     */
    @Test
    public void testActiveLinksAfterBlocking() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        // All CLTPs are blocked
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // Both TPs are blocked by a -1 to themselves and have no other entries.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", -1.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.004", "CLTP.T1.1.004", -1.0, YARD_GKEY_1);
        Assert.assertTrue(cltpBlockProvider.isTpBlocked("CLTP.T1.1.002",YARD_GKEY_1));
        Assert.assertTrue(cltpBlockProvider.isTpBlocked("CLTP.T1.1.004",YARD_GKEY_1));
        // Add a 'post positive' though it can be 0+
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.010", 100.0, YARD_GKEY_1);
        // A positive drive time from a blocked TP to another TP unblocks it, even though its -1
        // entry to itself is still in place.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.004", "CLTP.T2.1.010", 100.0, YARD_GKEY_1);
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T1.1.002",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T1.1.004",YARD_GKEY_1));

    }

    /**
     * 'active' link within same tiered zones like CLTP.T1.1.002 -> CLTP.T1.1.002, CLTP.T1.1.010 -> CLTP.T1.1.010, CLTP.T2.1.002 ->
     * CLTP.T2.1.002, CLTP.T2.1.010 -> CLTP.T2.1.010, those should not be counted.
     */
    @Test
    public void testNoActiveLinkWithinTz() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);

        // Each TP gets a drive time of 0.0 to itself. Such entries never link a zone, not even to
        // itself.
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", 0.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.010", "CLTP.T1.1.010", 0.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T2.1.002", 0.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T2.1.010", 0.0, YARD_GKEY_1);
        // No tiered zones are linked.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1","T1",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2","T2",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1","T2",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2","T1",YARD_GKEY_1));
    }

    /*
     * Try to enter a drive time calculation for positions which are not in ECS format like CLTPT11 then how the systems handles it.
     */
    @Test
    public void testInvalidDtEcsPositionInput() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // CLTPT11 -> CLTPT21
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTPT11", "CLTPT21", "ABC", YARD_GKEY_1);
        // Valid drive times
        // CLTPT11 -> CLTPT22
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTPT11", "CLTPT22", 100.0, YARD_GKEY_1);
        // CLTPT22 -> CLTPT11
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTPT22", "CLTPT11", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTPT22", "CLTPT12", 100.0, YARD_GKEY_1);
        // PB.01 -> PB.02
        cltpBlockProvider.updateCltpMapOnDtmInsert("PB.01", "PB.02", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", 0.0, YARD_GKEY_1);

        // The raw ids, which lack the dotted form, are passed as zone names here. No link is
        // expected and the call must not fail.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("CLTPT11", "CLTPT21",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("CLTPT21", "CLTPT11",YARD_GKEY_1));

        // Ids without the dotted form never count as blocked, whatever drive times they were
        // given.
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTPT11", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTPT12", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTPT21", YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTPT22", YARD_GKEY_1));

        // Removal is also expected to run without throwing for ids without the dotted form,
        // including the pair that only got a non-numeric drive time.
        cltpBlockProvider.removeDtmEntryIfPresent("CLTPT11", "CLTPT21", YARD_GKEY_1);
        cltpBlockProvider.removeDtmEntryIfPresent("CLTPT11", "CLTPT22", YARD_GKEY_1);
        cltpBlockProvider.removeDtmEntryIfPresent("CLTPT22", "CLTPT11", YARD_GKEY_1);
        cltpBlockProvider.removeDtmEntryIfPresent("CLTPT22", "CLTPT12", YARD_GKEY_1);
        cltpBlockProvider.removeDtmEntryIfPresent("PB.01", "PB.02", YARD_GKEY_1);

    }

    /**
     * Invalid drive time values must not create links.
     */
    @Test
    public void testInvalidDriveTimeInput() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);

        // Valid ECS format positions
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T1.1.002", 0.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.010", "CLTP.T1.1.010", 0.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T2.1.002", 0.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T2.1.010", 0.0, YARD_GKEY_1);

        // invalid drive times
        //CLTP.T1.1.002 --ABC -- CLTP.T2.1.002
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", "ABC", YARD_GKEY_1);
        // CLTP.T1.1.010--True--CLTP.T2.1.010
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.010", "CLTP.T2.1.010", true, YARD_GKEY_1);
        // CLTP.T1.1.010--NULL--CLTP.T2.1.010
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.010", "CLTP.T2.1.010", null, YARD_GKEY_1);
        // CLTP.T2.1.002--True--CLTP.T1.1.002
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", Boolean.TRUE, YARD_GKEY_1);
        // CLTP.T2.1.010--""--CLTP.T1.1.010
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.010", "", YARD_GKEY_1);
        // No TZs should be linked
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1","T1",YARD_GKEY_1));
        // Self entries never link a zone, and every cross-zone pair above got only non-numeric
        // drive times (a string, booleans, null). So no zone is linked.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2","T2",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1","T2",YARD_GKEY_1));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2","T1",YARD_GKEY_1));

        //Post update with valid ecs drive time position -> check active link.
        // CLTP.T1.1.002 --100.0 -- CLTP.T2.1.002
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        // The pair that first got "ABC" links once it gets a numeric drive time. An earlier
        // invalid value does not leave the pair unusable.
        Assert.assertTrue(cltpBlockProvider.areCltzsLinked("T1","T2",YARD_GKEY_1));
    }

    /**
     * no entries in a yard
     */
    @Test
    public void testYardWithoutAnyDtmEntries() {
        DtmCltpBlockProvider cltpBlockProvider = getCltpBlockProvider();
        // for yards with no entries for any dtm
        cltpBlockProvider.removeAllForYard(YARD_GKEY_1);
        // Yard 2 is cleared and then gets no entries, while yard 1 is filled below.
        cltpBlockProvider.removeAllForYard(YARD_GKEY_2);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.002", "CLTP.T2.1.002", 100.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T1.1.010", "CLTP.T2.1.002", 200.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.002", "CLTP.T1.1.002", 300.0, YARD_GKEY_1);
        cltpBlockProvider.updateCltpMapOnDtmInsert("CLTP.T2.1.010", "CLTP.T1.1.010", 400.0, YARD_GKEY_1);
        //post update, YARD_GKEY_2 will not be have any entries in cltp provider.
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T2", YARD_GKEY_2));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T2", "T1", YARD_GKEY_2));
        Assert.assertFalse(cltpBlockProvider.areCltzsLinked("T1", "T3", YARD_GKEY_2));
        // no TPs of dest will be returned as a valid linked position.
        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T1", "T2", YARD_GKEY_2).isEmpty());
        // isEmpty is called on the result, so an unknown yard must give an empty list rather than
        // null.
        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T2", "T1", YARD_GKEY_2).isEmpty());
        Assert.assertTrue(cltpBlockProvider.getTpsInDestLinkedFromOrig("T2", "T3", YARD_GKEY_2).isEmpty());

        // no TPs of origin will be returned as a valid linked position.
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T1", "T2", YARD_GKEY_2).isEmpty());
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T2", "T1", YARD_GKEY_2).isEmpty());
        Assert.assertTrue(cltpBlockProvider.getTpsInOrigLinkedToDest("T2", "T3", YARD_GKEY_2).isEmpty());

        // check for blocks
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T1.1.002", YARD_GKEY_2));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T2.1.002", YARD_GKEY_2));
        Assert.assertFalse(cltpBlockProvider.isTpBlocked("CLTP.T3.1.002", YARD_GKEY_2));

        // Even remove request cant be done due to no entries
        cltpBlockProvider.removeDtmEntryIfPresent("CLTP.T1.1.002", "CLTP.T2.1.002", YARD_GKEY_2);
        // Removing from a yard with no entries is expected to do nothing and not throw. The
        // repeated pair covers a second removal of the same key.
        cltpBlockProvider.removeDtmEntryIfPresent("CLTP.T2.1.002", "CLTP.T1.1.002", YARD_GKEY_2);
        cltpBlockProvider.removeDtmEntryIfPresent("CLTP.T1.1.002", "CLTP.T2.1.002", YARD_GKEY_2);
    }


    @Test
    /**
     * Test to build a compound key from the from and to positions and to get the positions back from it.
     */
    public void testCompoundKeyConversion() {
        // Round trip: a key built from two positions must give back the same two positions in the
        // same order. This includes mixed forms such as "PB.01" with a CLTP id.
        assertCompoundKeyContruction("CLTP.T1.1.002", "CLTP.T1.1.002");
        assertCompoundKeyContruction("PB.01", "CLTP.T1.1.002");
        assertCompoundKeyContruction("CLTP.T1.1.002", "PB.01");

        // Invalid compound keys give empty positions
        Assert.assertEquals("", DriveTimeCacheAccessor.getEcsPosFromCompoundKey("CLTP000001").getFirst());
        Assert.assertEquals("", DriveTimeCacheAccessor.getEcsPosFromCompoundKey("CLTP.T1.02.002").getSecond());
    }

    /**
     * Builds a compound key from the two ids and checks that parsing it returns the from id first
     * and the to id second.
     */
    private static void assertCompoundKeyContruction(@NotNull String inFromId, @NotNull String inToId) {
        String dtmCompoundKey = DriveTimeCacheAccessor.getCompoundKey(inFromId, inToId);
        Tuple<String, String> constructedPositions =
                DriveTimeCacheAccessor.getEcsPosFromCompoundKey(dtmCompoundKey);
        Assert.assertEquals(inFromId, constructedPositions.getFirst());
        Assert.assertEquals(inToId, constructedPositions.getSecond());
    }

    @Before
    public void setUp() {
        // Runs before every test, so event distribution is always off while the provider is
        // exercised.
        EventBusTestUtils.setEventDistribution(false);
    }
}
