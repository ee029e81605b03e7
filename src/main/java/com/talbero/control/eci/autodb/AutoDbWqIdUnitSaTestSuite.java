/*
 * Checks that AutoDbWqId converts between N4 work queue names and the AutoDb "name~gkey" form in
 * both directions. It also checks that fromAutoDbName throws IllegalArgumentException for strings
 * outside its name~digits pattern. Work queues come from a helper that returns replayed nice
 * mocks, and one shared assertion compares name, gkey and toString together.
 */
package com.talbero.control.eci.autodb;

import com.talbero.inventory.business.moves.WorkQueue;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertEquals;

/**
 * Test the functionality of {@link AutoDbWqId}
 */
public class AutoDbWqIdUnitSaTestSuite {

    private static final String N4_WQ_NAME_1 = "APLC-load-15A";
    /**
     * AutoDbWqId.of appends ":0" to a name that has no ':' part, so APLC-load-15A becomes
     * APLC-load-15A:0.
     */
    private static final String AUTO_DB_WQ_NAME_PART1 = String.format("%s%s", N4_WQ_NAME_1, ":0");
    private static final long N4_WQ_GKEY1 = 139L;

    private static final String N4_WQ_NAME_2 = "APLC-load-15A:1";
    /**
     * This name already splits into two ':' parts, so of keeps it unchanged.
     */
    private static final String AUTO_DB_WQ_NAME_PART2 = N4_WQ_NAME_2;
    private static final long N4_WQ_GKEY2 = 140L;

    /**
     * Matches the name~gkey form of toString, for example APLC-load-15A:0~139, and is also passed
     * back to fromAutoDbName.
     */
    private static final String AUTODB_WQ1_REPRESENTATION = String.format("%s%s%s", AUTO_DB_WQ_NAME_PART1, "~", N4_WQ_GKEY1);
    private static final String AUTODB_WQ2_REPRESENTATION = String.format("%s%s%s", AUTO_DB_WQ_NAME_PART2, "~", N4_WQ_GKEY2);

    @Test
    public void testN4ToAutoDbWqId() {
        //when WQ name doesn't have a ':' suffix
        AutoDbWqId autoDbWqId = AutoDbWqId.of(getWorkQueue(N4_WQ_GKEY1, N4_WQ_NAME_1));
        assertAutoDbWqIdMatches(autoDbWqId, AUTODB_WQ1_REPRESENTATION, AUTO_DB_WQ_NAME_PART1, N4_WQ_GKEY1);

        //when WQ name already has a ':' suffix
        AutoDbWqId autoDbWqId2 = AutoDbWqId.of(getWorkQueue(N4_WQ_GKEY2, N4_WQ_NAME_2));
        assertAutoDbWqIdMatches(autoDbWqId2, AUTODB_WQ2_REPRESENTATION, AUTO_DB_WQ_NAME_PART2, N4_WQ_GKEY2);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testInvalidFormat() {
        AutoDbWqId.fromAutoDbName("random string");
    }

    @Test(expected = IllegalArgumentException.class)
    public void testEmptyName() {
        AutoDbWqId.fromAutoDbName("");
    }

    @Test(expected = IllegalArgumentException.class)
    public void testMissingWqName() {
        // The pattern needs at least one character other than '~' before the '~'.
        AutoDbWqId.fromAutoDbName("~3830");
    }

    @Test(expected = IllegalArgumentException.class)
    public void testMissingWqGkey() {
        // The pattern needs at least one digit after the '~'.
        AutoDbWqId.fromAutoDbName("ABC~");
    }

    @Test(expected = IllegalArgumentException.class)
    public void testIncorrectFormat() {
        // Everything after the '~' must be digits; digits in the name part alone are allowed.
        AutoDbWqId.fromAutoDbName("1123~ABC");
    }

    @Test
    public void testAutoDbWqIdToN4() {
        AutoDbWqId autoDbWqId = AutoDbWqId.fromAutoDbName(AUTODB_WQ1_REPRESENTATION);
        assertAutoDbWqIdMatches(autoDbWqId, AUTODB_WQ1_REPRESENTATION, AUTO_DB_WQ_NAME_PART1, N4_WQ_GKEY1);
        // getN4WqName splits on ":0", so APLC-load-15A:0 yields APLC-load-15A, while
        // APLC-load-15A:1 has no ":0" and comes back unchanged.
        assertEquals(N4_WQ_NAME_1, autoDbWqId.getN4WqName());

        AutoDbWqId autoDbWqId2 = AutoDbWqId.fromAutoDbName(AUTODB_WQ2_REPRESENTATION);
        assertAutoDbWqIdMatches(autoDbWqId2, AUTODB_WQ2_REPRESENTATION, AUTO_DB_WQ_NAME_PART2, N4_WQ_GKEY2);
        assertEquals(N4_WQ_NAME_2, autoDbWqId2.getN4WqName());
    }

    private static void assertAutoDbWqIdMatches(@NotNull AutoDbWqId inAutoDbWqId, @NotNull String inExpectedRepresentation, @NotNull String inExpectedNamePart, long inGkey) {
        assertEquals("The name part of the work queue does not match ", inExpectedNamePart, inAutoDbWqId.getName());
        assertEquals("The gkey part of the work queue does not match", inGkey, inAutoDbWqId.getGkey().longValue());
        assertEquals("The work queue representation for AutoDb does not match", inExpectedRepresentation, inAutoDbWqId.toString());
    }

    @SuppressWarnings("static-access")
    private static WorkQueue getWorkQueue(long inWqGkey, @NotNull String inWqName) {
        WorkQueue wq = createNiceMock(WorkQueue.class);
        // Each getter is recorded once, matching the single getWqName and getWqGkey call that of
        // makes.
        expect(wq.getWqName()).andReturn(inWqName);
        expect(wq.getWqGkey()).andReturn(inWqGkey);

        replay(wq);
        return wq;
    }

}
