/*
 * Tests the lookup of transfer-zone bins by group name and the pre-dispatch of an ITV servicing
 * move. setUp switches yard 1111 to the yard model and deletes every transfer-zone association of
 * the yard bin model, so each test starts with none. createTzBlocksWithGroupName adds an ASC block
 * plus a workstation TZ tagged with a group name. The servicing test then re-creates AGV55 and
 * asks the control dispatcher for a move to the MAINTENANCE group. It checks the work assignment's
 * purpose, its drive instruction and its projected start time.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WoWiDispatchSaTestSuite extends BaseControlTestCase {

    public WoWiDispatchSaTestSuite(@NotNull final String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE_1);
        // Without this purge, associations left by earlier runs would also match the group and
        // break the count of exactly one.
        purgeTzAssociations();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testFindMatchingTzAssociationsForGroup() {
        createTzBlocksWithGroupName("01ASC", "01WS", "MAINTENANCE");

        startHibernateAtYard1111();

        List<Serializable> tzBins = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(ControlTestUtils.getYardBinModel(), "MAINTENANCE");

        // Exactly one TZ block, 01WS, was tagged MAINTENANCE after setUp's purge, so the lookup
        // must return a single bin.
        assertEquals("One matching record should be found", 1, tzBins.size());

        endHibernate();
    }

    public void testPredispatchItvServiceMove() throws BizViolation {
        //reinit the ITV
        startHibernateAtYard1111();
        // The purge is saved in its own session before AGV55 is created again in the next one.
        ControlTestUtils.purgeChe("AGV55");
        endHibernate();

        startHibernateAtYard1111();
        Che agv =  ControlTestUtils.initAhtChe("AGV55", CheKindEnum.AGV);
        Serializable agvGkey = agv.getCheGkey();
        endHibernate();


        //Init TZ details.
        createTzBlocksWithGroupName("01ASC", "01WS", "MAINTENANCE");

        startHibernateAtYard1111();

        ControlTestUtils.purgeAllDriveInstructions();
        ControlTestUtils.layoutYard();
        // The CHE is re-hydrated by key because the instance from the earlier session belongs to a
        // closed session.
        agv = Che.hydrate(agvGkey);
        agv.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        endHibernate();

        startHibernateAtYard1111();
        // The only TZ in group MAINTENANCE is 01WS, so the drive instruction is expected to point
        // at a position in that TZ.
        final WorkAssignment wa = getControlDispatcher().preDispatchItvServiceMove(agvGkey, "MAINTENANCE");
        assertNotNull("Expecting a work assignment for the ITV service move", wa);
        assertEquals("WorkAssignment move purpose ", WaMovePurposeEnum.ITV_SERVICING, wa.getWorkassignmentMovePurposeEnum());
        assertDriveInstructionForItvServiceWa(wa, "01WS");

        // The job-step manager is fetched by bean name. A non-null projected start time shows that
        // the new work assignment was scheduled.
        final IJobStepManager jobStepManager = (IJobStepManager)Roastery.getBean("jobStepManager");
        final Date projectedStartTime = jobStepManager.findProjectedStartTime(wa);
        assertNotNull(projectedStartTime);
        endHibernate();
    }

    /**
     * Finds the drive instruction linked to the work assignment and asserts that its position lies
     * in the named TZ, its type is SERVICING and the assignment's purpose is ITV_SERVICING.
     */
    private void assertDriveInstructionForItvServiceWa(WorkAssignment inItvServiceWa, String inTzName) {
        final DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inItvServiceWa);
        assertNotNull(driveInstruction);
        LocPosition pos = driveInstruction.getDiPosition();
        ControlTestUtils.assertPosIsTp(pos, inTzName);
        assertEquals("The DI type is not SERVICING", DriveInstructionTypeEnum.SERVICING, driveInstruction.getDiType());
        assertEquals("The WA move purpose is not ITV_SERVICING",
                WaMovePurposeEnum.ITV_SERVICING, inItvServiceWa.getWorkassignmentMovePurposeEnum());
    }


    private void createTzBlocksWithGroupName(String inAscBlock, String inTzBlockName, String inGroupName) {
        startHibernateAtYard1111();
        StackBlock ascBlock = ControlTestUtils.initAscBlock(inAscBlock);
        ControlTestUtils.initWsTz(ascBlock, inTzBlockName, inGroupName);
        endHibernate();
    }

    /**
     * Deletes each association of the yard bin model inside one session, so the deletions are
     * saved together when it ends.
     */
    private void purgeTzAssociations() {
        startHibernateAtYard1111();

        List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(ControlTestUtils.getYardBinModel());
        for (TransferZoneAssociation association: tzAssociations) {
            _hibernateApi.delete(association);
        }

        endHibernate();
    }

    /**
     * This yard model code is passed to changeModelForYard1111 in setUp.
     */
    private static final String YARD_MODEL_CODE_1 = "49911";
}
