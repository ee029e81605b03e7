/*
 * These tests check whether an AGV delivery planned to a direct-interchange (DI) transfer point in
 * block ws99 ends with the work instruction's to-position switched to a rack or left as planned.
 * The outcome depends on the setup flags, the rack's state, the equipment type, and the lanes,
 * blocks and door directions of twin moves. Each test plans moves and looks up bins inside a
 * yard-1111 Hibernate session and then closes it. It then calls the AGV setup helper with primary
 * keys and bin gkeys, and reopens a session to rehydrate and assert. setUp turns the
 * transfer-to-rack setting on, and tearDown turns it off.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.agv.AgvDeliveryDirectToRackTransferHandler;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import org.apache.log4j.Level;

public class AgvLadenToAscTaskHandlerSaTestSuite extends BaseAgvLadenToAscTaskHandlerTestCase {

    /**
     * The mock ECI adapter type and id are set in the constructor, before setUp, so every test in
     * the suite uses the same adapter.
     */
    public AgvLadenToAscTaskHandlerSaTestSuite(String inTestName) {
        super(inTestName);
        setMockEciAdapterType("teams");
        setMockEciAdapterId("teams1");
        LogUtils.setLogLevel(AbstractExtensionCallback.class, Level.ALL);
    }

    @Override
    protected void setUp() throws Exception {
        // The base setUp runs first, then the setting is written, so that the session helpers the
        // base class prepares are available to resetConfig.
        super.setUp();
        // Every test therefore runs with
        // CONTROL_TRANSFER_TO_RACK_WHEN_NO_ASC_DISPATCHED_FOR_DI_TRANSFER enabled.
        resetConfig(true);
        LogUtils.setLogLevel(AgvDeliveryDirectToRackTransferHandler.class, Level.ALL);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Setting the value back to false stops the enabled setting from leaking into later
        // suites.
        resetConfig(false);
        // Restores DEBUG, the level other suites see, after setUp raised it to ALL.
        LogUtils.setLogLevel(AgvDeliveryDirectToRackTransferHandler.class, Level.DEBUG);
    }

    public void testChangeToRackAscNotDispatchedToReceiveDiTransfer() throws BizViolation {
        startHibernateAtYard1111();

        // The arguments are a unit id, an equipment type id, a from-position and a to-position in
        // block 99.
        WorkInstruction move88To99 = planYardMove("TEST1230741", "4000", "880401.1", "990401.1");
        // The true flag selects the rack transfer point, while the DI lookups in the two-block
        // test pass false.
        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        // The final true asks for a DI in the rack's own lane, and the different-lane test passes
        // false here instead.
        AbstractBin diInSameLane = ControlUtils.getTpByTypeAndLane(rackTp,
                null, false, true);
        // The session is closed before the setup call, which takes only keys and gkeys, not loaded
        // entities.
        endHibernate();

        // The third argument is false here and true in the next test, and that difference alone
        // flips the expected result from rack to DI.
        setupAgvToDeliverSingle(move88To99.getPrimaryKey(), diInSameLane.getAbnGkey(), false, true);

        startHibernateAtYard1111();
        // The instruction is reloaded by primary key in the new session so that the assertion sees
        // the state left by the setup call.
        move88To99 = WorkInstruction.hydrate(move88To99.getPrimaryKey());

        assertTrue("Transfer position must be rack", move88To99.getWiToPosition().isRack());
        endHibernate();
    }

    public void testDoNotChangeToRackAscIsDispatchedToReceiveDiTransfer() throws BizViolation {
        startHibernateAtYard1111();

        WorkInstruction move88To99 = planYardMove("TEST1230741", "4000", "880401.1", "990401.1");
        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        AbstractBin diInSameLane = ControlUtils.getTpByTypeAndLane(rackTp,
                null, false, true);
        endHibernate();

        setupAgvToDeliverSingle(move88To99.getPrimaryKey(), diInSameLane.getAbnGkey(), true, true);

        startHibernateAtYard1111();
        move88To99 = WorkInstruction.hydrate(move88To99.getPrimaryKey());

        // Comparing gkeys lets the DI bin found in the earlier session be matched against the
        // position bin loaded in this session.
        AbstractBin tpPosBin = move88To99.getWiToPosition().getPosBin();
        assertEquals("Transfer position should be DI", diInSameLane.getAbnGkey(),
                tpPosBin.getAbnGkey());
        endHibernate();

    }

    public void testAgvDeliverAtDiTransferAndRackInLaneOccupied() throws BizViolation {

        // The rack is occupied by a container, so with the flag false and type "4000" (the same
        // inputs that converted in the first test) the DI must remain.
        executeAgvDeliverAtDiTransferAndCannotConvertToRack(true, "4000");
    }


    public void testAgvDeliverAtDiTransferAndRackInLaneHasReservation() throws BizViolation {
        // Passing false to occupyRackWithContainerAtWs99 gives the case that the test name calls a
        // reservation rather than an occupying container.
        executeAgvDeliverAtDiTransferAndCannotConvertToRack(false, "4000");
    }

    public void testAgvDeliverAtDiTransferAndCtrNotSuitableForRack() throws BizViolation {
        // Only the equipment type differs from the first test, and "20T0" must keep the DI.
        executeAgvDeliverAtDiTransferAndCannotConvertToRack(false, "20T0");
    }


    /**
     * All three "cannot convert" cases share this helper, which changes only the rack's state and
     * the equipment type, and then expects the DI to be kept.
     */
    private void executeAgvDeliverAtDiTransferAndCannotConvertToRack(boolean inOccupyRackWithCtr,
                                                                     String inEqTypeId) throws BizViolation {
        startHibernateAtYard1111();

        WorkInstruction move88To99 = planYardMove("TEST1230741", inEqTypeId, "880401.1", "990401.1");
        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        AbstractBin diInSameLane = ControlUtils.getTpByTypeAndLane(rackTp,
                null, false, true);
        endHibernate();

        // The rack's state is set after the lookup session closes and before delivery setup, so it
        // is already in place when the handler decides.
        occupyRackWithContainerAtWs99(rackTp.getAbnGkey(), inOccupyRackWithCtr);
        setupAgvToDeliverSingle(move88To99.getPrimaryKey(), diInSameLane.getAbnGkey(), false, true);

        startHibernateAtYard1111();
        move88To99 = WorkInstruction.hydrate(move88To99.getPrimaryKey());

        AbstractBin tpPosBin = move88To99.getWiToPosition().getPosBin();
        assertEquals("Transfer position should be DI", diInSameLane.getAbnGkey(),
                tpPosBin.getAbnGkey());
        endHibernate();
    }



    /**
     * Two "2000" units in slots .1 and .2, both delivered to the same DI with the flag false, must
     * both convert to rack.
     */
    public void testChangeToRackAscNotDispatchedToReceiveTwinAtDi() throws BizViolation {
        startHibernateAtYard1111();

        WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
        WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "990401.2");
        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        AbstractBin diInSameLane = ControlUtils.getTpByTypeAndLane(rackTp, null, false, true);
        endHibernate();

        setupAgvToDeliverTwins(move1.getPrimaryKey(), move2.getPrimaryKey(),
                diInSameLane.getAbnGkey(), diInSameLane.getAbnGkey(), false);

        startHibernateAtYard1111();
        move1 = WorkInstruction.hydrate(move1.getPrimaryKey());
        assertTrue("Transfer position must be rack", move1.getWiToPosition().isRack());

        move2 = WorkInstruction.hydrate(move2.getPrimaryKey());
        assertTrue("Transfer position must be rack", move2.getWiToPosition().isRack());
        endHibernate();
    }

    public void testDoNotChangeToRackAscIsDispatchedToReceiveTwinAtDi() throws BizViolation {
        startHibernateAtYard1111();

        WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
        WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "990401.2");
        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        AbstractBin diInSameLane = ControlUtils.getTpByTypeAndLane(rackTp, null, false, true);
        endHibernate();

        // This is the twin counterpart of the single-unit test: with the flag true, both moves
        // keep the DI.
        setupAgvToDeliverTwins(move1.getPrimaryKey(), move2.getPrimaryKey(), diInSameLane.getAbnGkey(), diInSameLane.getAbnGkey(), true);

        startHibernateAtYard1111();
        move1 = WorkInstruction.hydrate(move1.getPrimaryKey());

        assertFalse("Transfer position must be Direct Interchange", move1.getWiToPosition().isRack());

        move2 = WorkInstruction.hydrate(move2.getPrimaryKey());
        assertFalse("Transfer position must be Direct Interchange", move2.getWiToPosition().isRack());
        endHibernate();
    }

    public void testAgvTwinDeliverAtDiAndRackInLaneOccupied() throws BizViolation {
        startHibernateAtYard1111();

        WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
        WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "990401.2");
        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        AbstractBin diInSameLane = ControlUtils.getTpByTypeAndLane(rackTp,
                null, false, true);
        endHibernate();

        // An occupied rack blocks conversion for both twins even though the flag is false.
        occupyRackWithContainerAtWs99(rackTp.getAbnGkey(), true);

        setupAgvToDeliverTwins(move1.getPrimaryKey(), move2.getPrimaryKey(),
                diInSameLane.getAbnGkey(), diInSameLane.getAbnGkey(), false);

        startHibernateAtYard1111();
        move1 = WorkInstruction.hydrate(move1.getPrimaryKey());

        assertFalse("Transfer position must be Direct Interchange", move1.getWiToPosition().isRack());
        move2 = WorkInstruction.hydrate(move2.getPrimaryKey());
        assertFalse("Transfer position must be Direct Interchange", move2.getWiToPosition().isRack());
        endHibernate();

    }

    // Rack in the different lane
    public void testDoNotChangeToRackAgvDeliveringTwinAtDiffLanes() throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
        WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "990401.2");
        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        // different lane
        AbstractBin diInDiffLane = ControlUtils.getTpByTypeAndLane(rackTp, null,
                false, false);
        endHibernate();

        // Move 2 is delivered straight to the rack transfer point, so each move is expected to
        // keep its own planned kind.
        setupAgvToDeliverTwins(move1.getPrimaryKey(), move2.getPrimaryKey(), diInDiffLane.getAbnGkey(), rackTp.getAbnGkey(), false);

        startHibernateAtYard1111();
        move1 = WorkInstruction.hydrate(move1.getPrimaryKey());
        assertFalse("Transfer position must be Direct Interchange as planned", move1.getWiToPosition().isRack());
        move2 = WorkInstruction.hydrate(move2.getPrimaryKey());
        assertTrue("Transfer position must be Rack as planned", move2.getWiToPosition().isRack());
        endHibernate();
    }

    public void testDoNotChangeToRackAgvDeliveringTwinToDiffBlocks() throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
        // The second move targets block 77, so the twins are split across two blocks.
        WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "770401.1");

        AbstractBin diInWs99 = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, false);
        AbstractBin diInWs77 = ControlTestUtils.getOneTpOfType(_ws77BlockGkey, false);
        endHibernate();

        // Each move is given a DI in its own block.
        setupAgvToDeliverTwins(move1.getPrimaryKey(), move2.getPrimaryKey(), diInWs99.getAbnGkey(), diInWs77.getAbnGkey(), false);

        startHibernateAtYard1111();
        move1 = WorkInstruction.hydrate(move1.getPrimaryKey());
        assertFalse("Transfer position must be Direct Interchange as planned", move1.getWiToPosition().isRack());

        move2 = WorkInstruction.hydrate(move2.getPrimaryKey());
        assertFalse("Transfer position must be Direct Interchange as planned", move2.getWiToPosition().isRack());
        endHibernate();
    }

    public void testAgvTwinDeliverAtDiWithDifferentDoors() throws BizViolation {
        startHibernateAtYard1111();

        WorkInstruction move1 = planYardMove("TEST1230741", "2000", "880401.1", "990401.1");
        WorkInstruction move2 = planYardMove("TEST1230742", "2000", "880401.2", "990401.2");

        // Both units' current door direction is FWD, but the instructions ask for AFT and FWD. The
        // updates are made while the session is still open.
        move1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
        move2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

        move1.updateWiDoorDirection(DoorDirectionEnum.AFT);
        move2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        AbstractBin rackTp = ControlTestUtils.getOneTpOfType(_ws99BlockGkey, true);
        AbstractBin diInSameLane = ControlUtils.getTpByTypeAndLane(rackTp, null, false, true);

        endHibernate();

        // The left unit is carried AFT with its door AFT, and the right unit FWD with its door
        // AFT. This orientation is set before delivery, and the expected result is that neither
        // converts to rack.
        final CarryPositionEnum leftCarryPos = CarryPositionEnum.AFT;
        final DoorDirectionEnum leftDoorDir = DoorDirectionEnum.AFT;
        final CarryPositionEnum rightCarryPos = CarryPositionEnum.FWD;
        final DoorDirectionEnum rightDoorDir = DoorDirectionEnum.AFT;

        initUnitOrientationOnAgv(leftCarryPos, leftDoorDir, rightCarryPos, rightDoorDir);

        setupAgvToDeliverTwins(move1.getPrimaryKey(), move2.getPrimaryKey(),
                diInSameLane.getAbnGkey(), diInSameLane.getAbnGkey(), false);

        startHibernateAtYard1111();
        move1 = WorkInstruction.hydrate(move1.getPrimaryKey());

        assertFalse("Transfer position must be Direct Interchange", move1.getWiToPosition().isRack());
        move2 = WorkInstruction.hydrate(move2.getPrimaryKey());
        assertFalse("Transfer position must be Direct Interchange", move2.getWiToPosition().isRack());
        endHibernate();

    }

    /**
     * The setting is written inside a yard-1111 session via invokeRunnable, and throwIfError is
     * called on the result of that run.
     */
    private void resetConfig(boolean inValue) {
        sessionForYard1111().invokeRunnable(() -> {
            setSetting(ControlConfig.CONTROL_TRANSFER_TO_RACK_WHEN_NO_ASC_DISPATCHED_FOR_DI_TRANSFER, inValue);
        }).throwIfError();
    }
}
