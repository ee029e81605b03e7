/*
 * Unit tests check when a move-time predicate provider builds a push rate offset expression
 * instead of filtering on the estimated move time field. They cover a point of work passed
 * directly and one reached through a work queue. Each test builds a nice EasyMock point of work
 * with createPow, may add the inter/intra strategy expectation, and replays the mock. It then gets
 * a provider subclass whose global push rate flag is set by hand, and checks
 * shouldUsePushrateOffset. Last, it passes the predicate from the horizon or range method to one
 * of two helpers: one looks for the estimated move time metafield in the field values, the other
 * looks for the offset subtraction in HQL rendered with alias "e".
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.portal.KeyValuePair;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.WiMoveTimePredicateProvider;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Three inputs drive the expected result: the global push rate flag, isVesselPow and the
 * inter/intra strategy flag. With the global flag on, a vessel pow gives true and so does a
 * strategy flag of true, while a vessel pow with the global flag off gives false.
 */
public class MoveTimePredicateProviderSaTestSuite {

    @Test
    public void vesselPowUsePushRateTime() {

        final PointOfWork pow = createPow(true);
        // Passing true makes isMoveTimeSourceSetToGlobalPushrateTime return true, which together
        // with a vessel pow selects the offset.
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        EasyMock.replay(pow);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
    }

    @Test
    public void vesselPowNotUsingPushRateTime() {

        final PointOfWork pow = createPow(true);
        // With the global flag off, being a vessel pow is not enough to use the offset.
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(false);
        EasyMock.replay(pow);

        Assert.assertFalse(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
    }

    @Test
    public void nonVesselPow() {
        // No strategy expectation is recorded, so the nice mock answers false for
        // isPushRateStrategyTypeSetToInterOrIntra and the offset is not used even with the flag
        // on.
        final PointOfWork pow = createPow(false);
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        EasyMock.replay(pow);

        Assert.assertFalse(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
    }

    @Test
    public void powPushRateStrategySetToIntraOrInter() {
        final PointOfWork pow = createPow(false);
        // This expectation must be recorded after createPow and before replay, while the mock is
        // still recording; anyTimes lets the provider ask any number of times.
        EasyMock.expect(pow.isPushRateStrategyTypeSetToInterOrIntra()).andReturn(true).anyTimes();
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        EasyMock.replay(pow);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
    }

    @Test
    public void powPushRateStrategyNotSetToIntraOrInter() {
        final PointOfWork pow = createPow(false);
        // An explicit false gives the same outcome as the nice mock's default in nonVesselPow.
        EasyMock.expect(pow.isPushRateStrategyTypeSetToInterOrIntra()).andReturn(false).anyTimes();
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        EasyMock.replay(pow);

        Assert.assertFalse(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
    }

    @Test
    public void predForNonVesselPow() {
        final PointOfWork pow = createPow(false);
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        EasyMock.replay(pow);

        Assert.assertFalse(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        // With 60 as the horizon and no offset in use, the predicate is expected to filter on the
        // estimated move time field.
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeWithinHorizonPredicate(pow, 60);

        assertEmtPredicate(pred);
    }

    @Test
    public void predForVesselPow() {
        final PointOfWork pow = createPow(true);
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        EasyMock.replay(pow);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        // The same horizon for a vessel pow is expected to render the push rate offset subtraction
        // in HQL.
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeWithinHorizonPredicate(pow, 60);

        assertPushRateOffsetPredicate(pred);
    }

    @Test
    public void predForIntraOrInterPow() {
        final PointOfWork pow = createPow(false);
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        EasyMock.expect(pow.isPushRateStrategyTypeSetToInterOrIntra()).andReturn(true).anyTimes();
        EasyMock.replay(pow);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeWithinHorizonPredicate(pow, 60);

        assertPushRateOffsetPredicate(pred);
    }

    @Test
    public void predForNonVesselPowInRange() {
        final PointOfWork pow = createPow(false);
        // Calling replay before creating the provider works because the provider is a plain
        // subclass, not a mock.
        EasyMock.replay(pow);
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);

        Assert.assertFalse(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        // The range variant takes a lower and an upper bound, 0 and 10 here, instead of a single
        // horizon.
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeInRangePredicate(pow, 0, 10);

        assertEmtPredicate(pred);
    }

    @Test
    public void predForVesselPowInRange() {
        final PointOfWork pow = createPow(true);
        EasyMock.replay(pow);
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeInRangePredicate(pow, 0, 10);

        assertPushRateOffsetPredicate(pred);
    }

    @Test
    public void predForIntraOrInterPowInRange() {
        final PointOfWork pow = createPow(false);
        EasyMock.expect(pow.isPushRateStrategyTypeSetToInterOrIntra()).andReturn(true).anyTimes();
        EasyMock.replay(pow);
        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeInRangePredicate(pow, 0, 10);
        assertPushRateOffsetPredicate(pred);
    }

    // Tests with Wq
    @Test
    public void predForNonVesselWq() {
        final PointOfWork pow = createPow(false);
        // A nice mock lets any WorkQueue call that is not stubbed return a default value.
        final WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
        // The provider reaches the pow through getWqPowViaWorkShift; once() records one expected
        // call, but no verify runs, so the count is not checked afterwards.
        EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).once();
        // Both mocks must be replayed before the provider calls into the queue.
        EasyMock.replay(pow, wq);

        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        // The decision is checked on the pow itself, while the predicate below is built from the
        // queue.
        Assert.assertFalse(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeWithinHorizonPredicate(wq, 60);
        assertEmtPredicate(pred);
    }

    @Test
    public void predForVesselWq() {
        final PointOfWork pow = createPow(true);
        final WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
        EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).once();
        EasyMock.replay(pow, wq);

        // Built directly instead of through getPredicateProvider, with the same flag setting.
        final TestWiMoveTimePredProvider wiMoveTimePredProvider = new TestWiMoveTimePredProvider();
        wiMoveTimePredProvider.setUsePushRateTime(true);
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeWithinHorizonPredicate(wq, 60);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        assertPushRateOffsetPredicate(pred);
    }

    @Test
    public void predForIntraOrInterWq() {
        // A vessel pow with the flag on is enough to select the offset path for this queue.
        final PointOfWork pow = createPow(true);
        final WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
        EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).once();
        EasyMock.replay(pow, wq);

        final TestWiMoveTimePredProvider wiMoveTimePredProvider = new TestWiMoveTimePredProvider();
        wiMoveTimePredProvider.setUsePushRateTime(true);
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeWithinHorizonPredicate(wq, 60);

        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        assertPushRateOffsetPredicate(pred);
    }

    @Test
    public void predForNonVesselWqInRange() {
        final PointOfWork pow = createPow(false);
        final WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
        EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).once();
        EasyMock.replay(pow, wq);

        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        Assert.assertFalse(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        // The range variant for a queue whose pow is not a vessel pow is expected to keep the
        // estimated move time field.
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeInRangePredicate(wq, 0, 10);
        assertEmtPredicate(pred);
    }

    @Test
    public void predForVesselWqInRange() {

        final PointOfWork pow = createPow(true);
        final WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
        EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).once();
        EasyMock.replay(pow, wq);

        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));
        // The range variant for a vessel pow's queue is expected to contain the offset expression.
        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeInRangePredicate(wq, 0, 10);

        assertPushRateOffsetPredicate(pred);
    }

    @Test
    public void predForIntraOrInterWqInRange() {
        final PointOfWork pow = createPow(true);
        final WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
        EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).once();
        EasyMock.replay(pow, wq);

        final IWiMoveTimePredicateProvider wiMoveTimePredProvider = getPredicateProvider(true);
        Assert.assertTrue(wiMoveTimePredProvider.shouldUsePushrateOffset(pow));

        final PredicateIntf pred = wiMoveTimePredProvider.getWiMoveTimeInRangePredicate(wq, 0, 10);
        assertPushRateOffsetPredicate(pred);
    }


    private static PointOfWork createPow(boolean inIsVesselPow) {
        // Methods that are not stubbed return false, 0 or null, so each test stubs only what it
        // needs. The mock is returned still recording, so callers can add expectations before
        // replay.
        final PointOfWork pow = EasyMock.createNiceMock(PointOfWork.class);
        // A fixed gkey of 1 is returned for every call.
        EasyMock.expect(pow.getPointofworkGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(pow.isVesselPow()).andReturn(inIsVesselPow).anyTimes();
        return pow;
    }

    private static IWiMoveTimePredicateProvider getPredicateProvider(boolean inUsePushrateOffset) {
        // The concrete subclass is returned through the interface type, but setUsePushRateTime is
        // called first, while its own type is still visible.
        final TestWiMoveTimePredProvider predProvider = new TestWiMoveTimePredProvider();
        predProvider.setUsePushRateTime(inUsePushrateOffset);
        return predProvider;
    }

    private static void assertEmtPredicate(@NotNull final PredicateIntf inPredicate) {
        Assert.assertNotNull(inPredicate);
        // The loop returns as soon as the estimated move time metafield appears. An empty array,
        // or one without that field, falls through to the failure.
        final KeyValuePair[] predKeyValuePairs = inPredicate.getFieldValues();
        for (final KeyValuePair kvp : predKeyValuePairs) {
            if (MovesField.WI_ESTIMATED_MOVE_TIME.equals(kvp.getMetafieldId())) {
                return;
            }
        }

        Assert.fail("Expecting the estimated move time field to be in the predicate");
    }

    private static void assertPushRateOffsetPredicate(@NotNull final PredicateIntf inPredicate) {
        Assert.assertNotNull(inPredicate);
        // The alias "e" is used as the prefix of every property path, so the expected substring
        // below starts each path with "e.".
        final String hqlString = inPredicate.toHqlString("e");
        Assert.assertNotNull(hqlString);
        // The match is an exact substring, so any change in spacing or property path in the
        // rendered HQL makes this assertion fail.
        Assert.assertTrue("Expecting the push rate offset calculation to be in the predicate",
                hqlString.contains("(e.wiPushrateTimeOffset-e.wiWorkQueue.wqFirstRelatedShift.workshiftOwnerPow.pointofworkBasePushrateOffset)"));
    }

    /**
     * This subclass overrides the global move-time-source lookup, so each test sets the flag
     * itself instead of relying on the base class's answer.
     */
    private static class TestWiMoveTimePredProvider extends WiMoveTimePredicateProvider {
        /**
         * The flag stays false until setUsePushRateTime is called.
         */
        private boolean _usePushRateTime;

        @Override
        public boolean isMoveTimeSourceSetToGlobalPushrateTime() {
            return _usePushRateTime;
        }

        void setUsePushRateTime(boolean inUsePushRateTime) {
            _usePushRateTime = inUsePushRateTime;
        }
    }
}
