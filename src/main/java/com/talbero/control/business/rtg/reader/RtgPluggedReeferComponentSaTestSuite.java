/*
 * Exercises the plugged-reefer component at two levels. The first three tests call its helpers
 * directly on EasyMock chains that lead from move to unit visit to unit. They check the plug test,
 * and check that the power request changes only when the unit currently wants power. The rest
 * write a lane A yard model through the harness and run the full sequencer. They then reload the
 * unit in a session to see whether its want-powered flag was cleared, which is how a disconnect
 * order shows up.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Integration tests for {@link RtgPluggedReeferComponent}.
 */
public class RtgPluggedReeferComponentSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testIsReeferCurrentlyPluggedIn() {
        IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
        UnitFacilityVisit ufv = EasyMock.createMock(UnitFacilityVisit.class);
        Unit unit = EasyMock.createMock(Unit.class);
        EasyMock.expect(move.getUfv()).andReturn(ufv).anyTimes();
        EasyMock.expect(ufv.getUfvUnit()).andReturn(unit).anyTimes();
        EasyMock.replay(move, ufv, unit);

        // No context is set, which works because the plug check only reads through the move and
        // never reaches the model.
        RtgPluggedReeferComponent component = new RtgPluggedReeferComponent();

        // Test with reefer unplugged
        EasyMock.reset(unit);
        // reset returns only the unit to record state, so a new isReeferPlugged answer can be
        // given while move and ufv stay replayed and keep handing back this same unit.
        EasyMock.expect(unit.isReeferPlugged()).andReturn(false);
        EasyMock.replay(unit);
        Assert.assertFalse(component.isReeferCurrentlyPluggedIn(move));
        // Without anyTimes the plug query must happen exactly once per check: a second call
        // throws, and verify fails if it is skipped.
        EasyMock.verify(unit);

        // Test with reefer plugged
        EasyMock.reset(unit);
        EasyMock.expect(unit.isReeferPlugged()).andReturn(true);
        EasyMock.replay(unit);
        Assert.assertTrue(component.isReeferCurrentlyPluggedIn(move));
        EasyMock.verify(unit);
    }

    @Test
    public void testIssueReeferDisconnect() {
        Date referenceDate = new Date();
        IRtgModel model = EasyMock.createMock(IRtgModel.class);
        IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
        UnitFacilityVisit ufv = EasyMock.createMock(UnitFacilityVisit.class);
        Unit unit = EasyMock.createMock(Unit.class);
        IRtgDataProviderContext context = EasyMock.createMock(IRtgDataProviderContext.class);

        // Each expectation here is for a single call, so the test pins the full path: the context
        // is asked once for RTG_MODEL to reach the reference date, and the unit is updated with
        // FALSE and with that same Date object.
        EasyMock.expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(model);
        EasyMock.expect(model.getReferenceDate()).andReturn(referenceDate);
        EasyMock.expect(move.getUfv()).andReturn(ufv);
        EasyMock.expect(ufv.getUfvUnit()).andReturn(unit);
        EasyMock.expect(unit.getUnitWantPowered()).andReturn(Boolean.TRUE);
        unit.updateWantPowered(Boolean.FALSE);
        EasyMock.expectLastCall();
        unit.updateUnitPowerRqstTime(referenceDate);
        EasyMock.expectLastCall();
        EasyMock.replay(model, move, ufv, unit, context);

        RtgPluggedReeferComponent component = new RtgPluggedReeferComponent();
        component.setContext(context);

        component.issueReeferDisconnect(move);

        EasyMock.verify(model, move, ufv, unit, context);
    }

    @Test
    public void testIssueReeferDisconnectDoesNotModify() {
        IRtgCandidateMove move = EasyMock.createMock(IRtgCandidateMove.class);
        UnitFacilityVisit ufv = EasyMock.createMock(UnitFacilityVisit.class);
        Unit unit = EasyMock.createMock(Unit.class);
        EasyMock.expect(move.getUfv()).andReturn(ufv).anyTimes();
        EasyMock.expect(ufv.getUfvUnit()).andReturn(unit).anyTimes();
        // With want-powered already FALSE neither update method is expected, so a call to either
        // would make the unit mock throw; no context is set because that path never needs the
        // model.
        EasyMock.expect(unit.getUnitWantPowered()).andReturn(Boolean.FALSE);
        EasyMock.replay(move, ufv, unit);

        RtgPluggedReeferComponent component = new RtgPluggedReeferComponent();

        component.issueReeferDisconnect(move);

        EasyMock.verify(move, ufv, unit);
    }

    @Test
    public void testOutboundMoveTruckDispatched() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Row 5 of A1 is declared a reefer range, and the moved container starts in that row.
        builder.addReeferRange(builder.rows("A1", 5, 5));
        ICoordinate tzCoordinate = builder.coordinate("T1", 5, 1, 1);
        // With the truck already at the transfer coordinate, the test expects the move to end
        // BLOCKED and carry the reefer message key.
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 5, 1, 1))
                .to(tzCoordinate)
                .withReefer(true, true)
                .withTruckArrivedAt(tzCoordinate);
        harness().writeModel(builder);

        IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
        Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, move.getState());
        Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_REEFER_STILL_PLUGGED, move.getUserMessage().getMessageKey());
        assertDisconnectOrderIssued(move.getUfvGkey(), true, "disconnect order should be issued");
    }

    @Test
    public void testOutboundMoveTruckNotDispatched() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.addReeferRange(builder.rows("A1", 5, 5));
        // Without a truck arrival only two things are checked: the blocked reason differs from the
        // reefer message key, and the disconnect order is still issued.
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 5, 1, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .withReefer(true, true);
        harness().writeModel(builder);

        IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
        Assert.assertNotEquals(ControlPropertyKeys.RTG_SEQUENCER_REEFER_STILL_PLUGGED, move.getBlockedReason());
        assertDisconnectOrderIssued(move.getUfvGkey(), true, "disconnect order should be issued");
    }

    @Test
    public void testIntrastackMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.addReeferRange(builder.rows("A1", 5, 5));
        // An intrastack move from row 5 to row 7 inside A1 also gets the plugged-reefer message;
        // only the message key and the disconnect are asserted, not the state.
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 5, 1, 1))
                .to(builder.coordinate("A1", 7, 1, 1))
                .withReefer(true, true);
        harness().writeModel(builder);

        IRtgCandidateMove move = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
        Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_REEFER_STILL_PLUGGED, move.getUserMessage().getMessageKey());
        assertDisconnectOrderIssued(move.getUfvGkey(), true, "disconnect order should be issued");
    }

    @Test
    public void testPluggedReeferAboveOutboundMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Rows 5 and 6 are reefer rows; the outbound move is created without withReefer, and the
        // plugged reefer sits one level above it at (A1, 5, 1, 2).
        builder.addReeferRange(builder.rows("A1", 5, 6));
        ICoordinate toCoordinate = builder.coordinate("T1", 5, 1, 1);
        ICoordinate fromCoordinate = builder.coordinate("A1", 5, 1, 1);
        builder.createOutboundMove().from(fromCoordinate).to(toCoordinate).withTruckArrivedAt(toCoordinate);
        RtgModelBuilder.RtgContainer reefer = builder.createContainer(builder.coordinate("A1", 5, 1, 2))
                .withReefer(true, true);
        harness().writeModel(builder);

        // This is an outbound move directly below a reefer
        // Reefer needs to be disconnected before this container can be moved
        // Both candidate moves are blocked and a disconnect order is issued for the reefer
        RtgSequencerResults results = runRtgSequencer("A");
        results.assertCandidateMoveCount(2, IRtgCandidateMove.State.BLOCKED);
        // The flag is read for the reefer container's own visit, not the outbound move's, since
        // the order targets the unit on top.
        assertDisconnectOrderIssued(reefer.getUfvGkey(), true, "disconnect order should be issued, so that reefer can be rehandled");
    }

    /**
     * Opens a session, reloads the unit visit by gkey and compares its want-powered flag with the
     * negation of inOrderIssued: true expects FALSE, and false expects TRUE. A null flag fails
     * either way, since Boolean.valueOf never yields null.
     */
    private void assertDisconnectOrderIssued(Long inUfvGkey, boolean inOrderIssued, String inMsg) {
        session().openAndRun(() -> {
            UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, inUfvGkey);
            Unit unit = ufv.getUfvUnit();
            Assert.assertEquals(inMsg, Boolean.valueOf(!inOrderIssued), unit.getUnitWantPowered());
        });
    }

}
