/*
 * Tests TransferZoneWorkInstructionProvider.updateTransferWiWithCvId, which may record a
 * WI_CARRIER_LOC_ID field change for a work instruction. setUp builds a rail-load transfer work
 * instruction from the default rail load test data, with no carrier loc id, and keeps only its
 * gkey. Each test and helper hydrates it again by that gkey in its own Hibernate session. The
 * helpers run the update in a fresh session and report whether a change was recorded; when one is
 * expected, its new value must equal the cv id of the unit facility visit's intended outbound
 * carrier visit. Each session is opened with startHibernateAtYard1111 and ended in a finally
 * block, so a failed assertion still closes it.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.jetbrains.annotations.NotNull;

public class TransferZoneDeckerWorkInstructionProviderSaTestSuite extends BaseControlTestCase {

    public TransferZoneDeckerWorkInstructionProviderSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The default test data replaces the instance the field was initialised with, before any
        // session is opened.
        _testData = BasicRailLoadJobTestData.getDefaultData();
        startHibernateAtYard1111();
        try {
            _testData.initYardAndChes();
            _testData.initUnits();
            // The transfer WI reuses the carry WI's unit yard visit, work queue and to position,
            // and takes the next move number after the carry WI.
            WorkInstruction carryWi = _testData.getCarryWi();
            UnitYardVisit uyv = carryWi.getWiUyv();
            Double moveNumber = carryWi.calculateNewWiMoveNumberNext();
            WorkQueue wq = carryWi.getWiWorkQueue();
            LocPosition toPosition = carryWi.getWiToPosition();
            WorkInstruction transferWi = WorkInstruction.createWorkInstructionToPosition(uyv, moveNumber, wq, toPosition);
            // A RailLoad move kind with a cleared carrier loc id is the starting state that
            // testCvIdUpdatedOnRailWi expects the provider to fill in.
            transferWi.updateWiMoveKind(WiMoveKindEnum.RailLoad);
            transferWi.updateWiCarrierLocId(null);
            // Only the gkey survives this session; every later session hydrates the entity again
            // from it.
            _transferWiGkey = transferWi.getWiGkey();
        } finally {
            endHibernate();
        }

        // A second session confirms the setup was persisted: the carrier loc id is still null and
        // the intended outbound carrier visit, whose id assertCvIdPopulated compares against, is
        // present.
        startHibernateAtYard1111();
        try {
            WorkInstruction transferWi = WorkInstruction.hydrate(_transferWiGkey);
            assertNull("The carrier loc id is not null!", transferWi.getWiCarrierLocId());
            UnitFacilityVisit transferUfv = transferWi.getWiUfv();
            assertNotNull("the ufv intended ob carrier visit shouldn't be null", transferUfv.getUfvIntendedObCv());
        } finally {
            endHibernate();
        }
    }

    /**
     * Moves the transfer WI to a yard position at the test data's track-plan TZ slot, then expects
     * updateTransferWiWithCvId to record no carrier loc id change.
     */
    public void testCvIdNotUpdatedOnNonRailWi() throws Exception {
        startHibernateAtYard1111();
        try {
            WorkInstruction transferWi = WorkInstruction.hydrate(_transferWiGkey);
            LocPosition nonRailPosition = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
                    _testData.getTrackPlanTzSlot(),
                    "",
                    EquipBasicLengthEnum.BASIC20,
                    true
            );
            transferWi.updateWiPosition(nonRailPosition);
        } finally {
            endHibernate();
        }
        assertCvIdNotPopulated(_transferWiGkey);
    }

    /**
     * With a carrier loc id already set, no change may be recorded, and a fresh session must still
     * read back "NOTNULL".
     */
    public void testCvIdNotUpdatedOnRailWiWithExistingCarrierLocId() throws Exception {
        String cvId = "NOTNULL";
        startHibernateAtYard1111();
        try {
            WorkInstruction transferWi = WorkInstruction.hydrate(_transferWiGkey);
            transferWi.updateWiCarrierLocId(cvId);
        } finally {
            endHibernate();
        }
        assertCvIdNotPopulated(_transferWiGkey);
        startHibernateAtYard1111();
        try {
            WorkInstruction transferWi = WorkInstruction.hydrate(_transferWiGkey);
            assertEquals("The cv id should remained untouched", cvId, transferWi.getWiCarrierLocId());
        } finally {
            endHibernate();
        }
    }

    public void testCvIdUpdatedOnRailWi() throws Exception {
        assertCvIdPopulated(_transferWiGkey);
    }

    protected void assertCvIdPopulated(@NotNull Long inWiGkey) throws Exception {
        // The returned object is cast to FieldChange, so this helper only fits cases where the
        // provider records a change.
        FieldChange wiFieldChange = (FieldChange) runUpdateTransferWiWithCvId(inWiGkey);
        String wiCarrierLocId = (String) wiFieldChange.getNewValue();
        assertNotNull("The carrier visit id should be populated on the work instruction", wiCarrierLocId);
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(_transferWiGkey);
            // The intended outbound cv id is read in a new session and compared with the new value
            // the field change carried.
            String ufvIntendedObCvId = wi.getWiUfv().getUfvIntendedObCv().getCvId();
            assertEquals("The ufv intended ob cv id should be set on the wi carrier loc id", ufvIntendedObCvId, wiCarrierLocId);
        } finally {
            endHibernate();
        }
    }

    protected void assertCvIdNotPopulated(@NotNull Long inWiGkey) throws Exception {
        // Relies on runUpdateTransferWiWithCvId returning null when no WI_CARRIER_LOC_ID change
        // was recorded.
        assertNull("The carrier visit id should *not* be populated on the work instruction", runUpdateTransferWiWithCvId(inWiGkey));
    }

    /**
     * The FieldChanges starts empty, so any WI_CARRIER_LOC_ID entry read back was put there by
     * updateTransferWiWithCvId.
     */
    protected Object runUpdateTransferWiWithCvId(@NotNull final Long inWiGkey) throws Exception {
        startHibernateAtYard1111();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            FieldChanges fcs = new FieldChanges();
            TransferZoneWorkInstructionProvider.updateTransferWiWithCvId(fcs, wi);
            return fcs.getFieldChange(MovesField.WI_CARRIER_LOC_ID);
        } finally {
            endHibernate();
        }

    }

    private BasicRailLoadJobTestData _testData = new BasicRailLoadJobTestData();
    private Long _transferWiGkey;

}
