package com.talbero.control.business.asc.reader.carmg;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.easymock.EasyMock;

/**
 * Tests for {@link PositionOnCarriageFilterComponent}, which defers a pair of inbound moves for a truck if either of
 * the moves has a UFV without a populated posSlotOnCarriage field.
 */
public class PositionOnCarriageFilterComponentSaTestSuite extends BaseAscDataTestCase {
    public PositionOnCarriageFilterComponentSaTestSuite(String s) {
        super(s);
    }

    public void testTwinDischargeMissingPositionOnCarriage() throws Exception {
        String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.twinCoupledUnitReceivalInTransferZone.xlsx";
        IAscModel model = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(model);

        //We want to update the UFV 04XY000001, but remove the posSlotOnCarriage field so we can verify deferment
        startHibernateWithAscUser();
        try {
            // The gkey of the persisted UFV is read from an optional property set on the unit when
            // the model was written to the database.
            Long ufvGkey = (Long) model.getUnits().findByNameKey("04XY000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
            // Checking that the field is populated first ties the deferral to clearing it, not to
            // the test data.
            assertNotNull(ufv.getUfvLastKnownPosition().getPosSlotOnCarriage());
            // The field is cleared inside its own Hibernate session, which is closed in the
            // finally block before the scheduler runs.
            ufv.getUfvLastKnownPosition().updatePosSlotOnCarriage(null);
        } finally {
            endHibernate();
        }

        //Assert that due to the fact that not all UFVs have the populated posOnCarriage field, the algorithm defers
        //the assignment of the UTR move to the truck.
        AscSchedulerTestResults results = runCarmgScheduler(blockGkey).assertSuccess();
        // Both moves of the twin pair must be deferred, not just the one whose UFV lost its
        // position.
        assertDeferredMoveCount(2, results.getOriginalModel());
    }


    public void testSingleDischargeMissingPositionOnCarriage() throws Exception {
        String filepath = "testdata/ascdata/carmg/utr/CarmgUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx";
        IAscModel model = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(model);

        //We want to update the UFV 04XY000001, but remove the posSlotOnCarriage field so we can verify deferment
        startHibernateWithAscUser();
        try {
            Long ufvGkey = (Long) model.getUnits().findByNameKey("04XY000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
            UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
            assertNotNull(ufv.getUfvLastKnownPosition().getPosSlotOnCarriage());
            ufv.getUfvLastKnownPosition().updatePosSlotOnCarriage(null);
        } finally {
            endHibernate();
        }

        //Assert that a single inbound UTR move is not deferred even though its UFV has no posSlotOnCarriage.
        runCarmgScheduler(blockGkey).assertSuccess();
        // A truck with one move is outside the two-move rule, so its move is still created despite
        // the missing position.
        assertAscMoveCountInDatabase(1, blockGkey);
    }

    public void testIsInboundUtrMove(){
        ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);
        PositionOnCarriageFilterComponent component = new PositionOnCarriageFilterComponent();
        // Each case resets the mock so that only the calls expected for that case are recorded.
        EasyMock.reset(candidateMove);

        // Only isAccepted is expected. verify fails if the method evaluates any later condition
        // after it returns false.
        EasyMock.expect(candidateMove.isAccepted()).andReturn(false);
        EasyMock.replay(candidateMove);
        assertFalse(component.isInboundUtrMove(candidateMove));
        EasyMock.verify(candidateMove);
        EasyMock.reset(candidateMove);

        EasyMock.expect(candidateMove.isAccepted()).andReturn(true);
        EasyMock.expect(candidateMove.isWiInbound()).andReturn(false);
        EasyMock.replay(candidateMove);
        assertFalse(component.isInboundUtrMove(candidateMove));
        EasyMock.verify(candidateMove);
        EasyMock.reset(candidateMove);

        EasyMock.expect(candidateMove.isAccepted()).andReturn(true);
        EasyMock.expect(candidateMove.isWiInbound()).andReturn(true);
        EasyMock.expect(candidateMove.isOngoingMove()).andReturn(true);
        EasyMock.replay(candidateMove);
        assertFalse(component.isInboundUtrMove(candidateMove));
        EasyMock.verify(candidateMove);
        EasyMock.reset(candidateMove);

        // Every condition but the transport type passes, so isTransportTypeUtr alone makes the
        // result false.
        EasyMock.expect(candidateMove.isAccepted()).andReturn(true);
        EasyMock.expect(candidateMove.isWiInbound()).andReturn(true);
        EasyMock.expect(candidateMove.isOngoingMove()).andReturn(false);
        EasyMock.expect(candidateMove.isTransportTypeUtr()).andReturn(false);
        EasyMock.replay(candidateMove);
        assertFalse(component.isInboundUtrMove(candidateMove));
        EasyMock.verify(candidateMove);
        EasyMock.reset(candidateMove);
    }
}
