/*
 * Integration tests for rail-load planning when the container must pass through a transfer zone
 * between the yard and a railcar. setUp builds a fresh yard (workflow rules, moves, units and
 * CHEs) from the default rail-load test data inside one Hibernate session. Each test then runs a
 * chain of short sessions opened by startHibernateAtYard1111 and closed by endHibernate, reloading
 * work instructions by primary key at the start of each one. The tests call the control manager to
 * create the transfer-zone and railcar legs, record moves or CHE events so the unit reaches each
 * position, and then assert the resulting positions, move kinds and work queue.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.PreferredTpCollector;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each public method whose name starts with test is one test case, and each needs the data that
 * setUp rebuilds before it.
 */
public class RailLoadDeckingSaTestSuite extends BaseControlTestCase {

	/**
	 * Set up in setUp and read by every test for railcar, train and CHE identifiers, origin
	 * positions and the prepared carry work instruction.
	 */
	BasicRailLoadJobTestData _data;

	/**
	 * The name is passed unchanged to the base test case.
	 */
	public RailLoadDeckingSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	/**
	 * The order matters: the yard model and logging are set before Hibernate starts, and moves and
	 * history are purged before the default data is created, so each test sees only its own units
	 * and work instructions.
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();

		// Switches yard 1111 to the model whose code is held in YARD_MODEL_CODE.
		changeModelForYard1111(YARD_MODEL_CODE);

		// Debug logging for the control, decking and position classes exercised below, plus trace
		// logging for extension callbacks, so a failing run shows how the transfer zone was
		// chosen.
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlUtils.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.TRACE);
		Logger.getLogger(TransferZoneDeckerUtils.class).setLevel(Level.DEBUG);
		Logger.getLogger(DeckingDoorOrientationUtils.class).setLevel(Level.DEBUG);
		Logger.getLogger(PreferredTpCollector.class).setLevel(Level.DEBUG);
		Logger.getLogger(AutoDbEciPositionAdapter.class).setLevel(Level.DEBUG);
		Logger.getLogger(BaseTzDeckingTestCase.class).setLevel(Level.DEBUG);

		// The following persists the task solutions to the database in case they are not there.
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();

		// This will purge all Workflows and start with a fresh data condition for each test
		resetWorkflowRulesArtifacts();

		// This session is only for purging and seeding; the tests open their own sessions.
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		// Yard and CHEs are set up before units, so the units can be placed in a yard that already
		// exists.
		_data = BasicRailLoadJobTestData.getDefaultData();
		_data.initYardAndChes();
		_data.initUnits();

		// Closing the session here commits the seeded data before any test reads it.
		endHibernate();
        Logger.getLogger(RailLoadDeckingSaTestSuite.class).setLevel(Level.DEBUG);
	}

   /**
    * Plans rail loads for two units through the transfer zone, drops both there, and checks that
    * the transfer-zone-to-rail leg is created both with and without a preferred transfer-zone
    * block.
    */
   public void testRailLoadFromRackEnsureCorrectPreferredTZ() {
       try {
           startHibernateAtYard1111();
           // The unit id is purged before it is created again in the yard below.
           ControlTestUtils.purgeUnit("TEST0000220");

           // An outbound train visit with one S2X20 railcar gives the second unit a railcar
           // position to be planned onto.
           Serializable trainVisitGKey = ControlRailTestUtils.createTrainVisitDetails(_data.getTrainCvId(), TrainDirectionEnum.OUTBOUND);
           Serializable railcarVisitGKey1 = ControlRailTestUtils.createRailcarVisit(trainVisitGKey, _data.getRailcarCvId(), _data.getRailcarSequence(), ControlRailTestUtils.RailCarTypeEnum.S2X20, _data.getRailcarPos());

           RailcarVisit railcarVisit = RailcarVisit.hydrate(railcarVisitGKey1);
           TrainVisitDetails trainVisitDetails = TrainVisitDetails.hydrate(trainVisitGKey);
           // The train's carrier visit is the one passed when the second unit is created in the
           // yard.
           CarrierVisit trainVisit = trainVisitDetails.getCvdCv();

           // Position on rail car
           LocPosition railcarPos = LocPosition.createRailcarPosition(railcarVisit, _data.getPosOnRailCar(), null);

           // Unit in yard
           UnitYardVisit anotherUyv = ControlRailTestUtils.createUnitInYard("TEST0000220", "2200", _data.getOrigin(), null, trainVisit);
           // Only the key is kept, because the work instruction object belongs to this session;
           // later sessions reload it from this key.
           Serializable anotherWiGkey = ControlRailTestUtils.planUnitRailLoad(anotherUyv, railcarPos, _data.getPutChe().getChePointOfWork()).getWiGkey();

           endHibernate();

           //----------------------------------------------------------------------------
           startHibernateAtYard1111();

           // Get YR WI for the rail unit
           WorkInstruction railLoadWi = _data.getCarryWi();
           // Kept so the first unit's rail-load work instruction can be reloaded in the last
           // session.
           Serializable railLoadWiKey = railLoadWi.getPrimaryKey();
           List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
           wiList.add(railLoadWi);

           // This one list is passed to every findOrCreateRequiredTransferWorkInstruction call in
           // this test.
           ArrayList<QueueJob> updatedReservations = new ArrayList<QueueJob>();
           // No preferredTz blocks passed in
           List<WorkInstruction> tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
           // Only the first returned work instruction is used, the leg toward the transfer zone,
           // and the assertion checks that its destination is a transfer zone.
           WorkInstruction tzWi = tzWiList.get(0);
           Serializable tzWiKey = tzWi.getPrimaryKey();
           LocPosition tzPos = (LocPosition)tzWi.getWiToPosition();
           assertTrue(tzPos.isTransferZone());

           endHibernate();

           //----------------------------------------------------------------------------
           startHibernateAtYard1111();

           // Reloaded by key because the object from the earlier session belongs to a session that
           // has been closed.
           tzWi = (WorkInstruction)HibernateApi.getInstance().load(WorkInstruction.class, tzWiKey);
           
           // Complete the WI
           tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

           // Move unitYardVisit
           getUnitManager().recordAutomatedUnitYardMove(tzWi.getWiUfv(), tzPos.getPosSlot(), tzPos.getPosOrientation(), tzPos.getPosOperationalPosId());

           endHibernate();

           //----------------------------------------------------------------------------
           startHibernateAtYard1111();

           // Get YR WI for the other unit
           WorkInstruction anotherRailLoadWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, anotherWiGkey);
           // The list is cleared and reused, so each call below plans only the one rail-load work
           // instruction in it.
           wiList.clear();
           wiList.add(anotherRailLoadWi);

           // No preferredTz blocks passed in
           tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
           // The second unit is still in the yard at this point, so a transfer-zone destination is
           // expected for it as well.
           WorkInstruction anotherTzWi = tzWiList.get(0);
           Serializable anotherTzWiKey = anotherTzWi.getPrimaryKey();

           tzPos = (LocPosition)anotherTzWi.getWiToPosition();
           assertTrue(tzPos.isTransferZone());
           endHibernate();

           //----------------------------------------------------------------------------
           // Drop second unit in the TZ
           startHibernateAtYard1111();

           // Completing the stage and recording the yard move together put the second unit in the
           // transfer-zone slot that was planned for it.
           anotherTzWi = (WorkInstruction)HibernateApi.getInstance().load(WorkInstruction.class, anotherTzWiKey);
           anotherTzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
           getUnitManager().recordAutomatedUnitYardMove(anotherTzWi.getWiUfv(), tzPos.getPosSlot(), tzPos.getPosOrientation(), tzPos.getPosOperationalPosId());

           endHibernate();

           //----------------------------------------------------------------------------
           startHibernateAtYard1111();

           // Get YR WI again for the other unit
           anotherRailLoadWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, anotherWiGkey);
           // Same call as before, but the unit now sits in the transfer zone, so the leg returned
           // this time runs from the transfer zone to the railcar, as the assertions at the end of
           // this section check.
           wiList.clear();
           wiList.add(anotherRailLoadWi);

           tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
           tzWi = tzWiList.get(0);

           //----------------------------------------------------------------------------

           AbstractBin fromBlock = railLoadWi.getWiFromPosition().getPosBin().findAncestorBinAtLevel(2);
           // findAncestorBinAtLevel(2) gives the block holding each position; each leg must start
           // and end in different blocks.
           AbstractBin toBlock = railLoadWi.getWiToPosition().getPosBin().findAncestorBinAtLevel(2);
           assertFalse(fromBlock.equals(toBlock));

           fromBlock = tzWi.getWiFromPosition().getPosBin().findAncestorBinAtLevel(2);
           toBlock = tzWi.getWiToPosition().getPosBin().findAncestorBinAtLevel(2);
           assertFalse(fromBlock.equals(toBlock));

           // After the second unit is dropped, both ends of its rail-load work instruction are in
           // a transfer zone, while the new leg runs from the transfer zone to a rail position.
           assertTrue(anotherRailLoadWi.getWiFromPosition().isTransferZone());
           assertTrue(anotherRailLoadWi.getWiToPosition().isTransferZone());
           assertTrue(tzWi.getWiFromPosition().isTransferZone());
           assertTrue(tzWi.getWiToPosition().isRailPosition());

           endHibernate();

           //----------------------------------------------------------------------------
           startHibernateAtYard1111();

           // Reloads the first unit's transfer-zone work instruction to find the block the first
           // unit was dropped in.
           tzWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, tzWiKey);
           assertTrue(tzWi.getWiUfv().getUfvLastKnownPosition().isTransferZone());
           AbstractBin fromBin = tzWi.getWiUfv().getUfvLastKnownPosition().getPosBin();
           AbstractBin tzBlockBin = fromBin.findAncestorBinAtLevel(2);
           // This block is passed below as the only preferred transfer-zone block.
           StackBlock fromTzBlock = StackBlock.downcast(tzBlockBin);

           // Reloads the first unit's rail-load work instruction so it can be planned again with
           // the preferred block.
           railLoadWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, railLoadWiKey);
           wiList.clear();
           wiList.add(railLoadWi);
           // preferredTz is the block the unit was last dropped in
           tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), Arrays.asList(fromTzBlock), false, null, null, QueueJob.JobUrgency.UNDEFINED);
           // The legs are expected to come out as in the run without a preferred block: each one
           // crosses blocks and runs from the transfer zone to a rail position.
           tzWi = tzWiList.get(0);

           //----------------------------------------------------------------------------
           fromBlock = railLoadWi.getWiFromPosition().getPosBin().findAncestorBinAtLevel(2);
           toBlock = railLoadWi.getWiToPosition().getPosBin().findAncestorBinAtLevel(2);
           assertFalse(fromBlock.equals(toBlock));

           fromBlock = tzWi.getWiFromPosition().getPosBin().findAncestorBinAtLevel(2);
           toBlock = tzWi.getWiToPosition().getPosBin().findAncestorBinAtLevel(2);
           assertFalse(fromBlock.equals(toBlock));

           assertTrue(railLoadWi.getWiFromPosition().isTransferZone());
           assertTrue(railLoadWi.getWiToPosition().isTransferZone());
           assertTrue(tzWi.getWiFromPosition().isTransferZone());
           assertTrue(tzWi.getWiToPosition().isRailPosition());

           endHibernate();

       } catch(BizViolation bv) {
           // A business violation is logged and turned into a test failure that carries its
           // message, instead of reaching JUnit as an error.
           Logger.getLogger(RailLoadDeckingSaTestSuite.class).error(bv.getMessage());
           fail(bv.getMessage());
       }
   }

    /**
     * Lifts and lands the unit with the fetch CHE, then checks that the carry CHE's work
     * instruction runs straight from where the fetch CHE put it down to the railcar.
     */
    public void testRailLoadFromRackAvoidPrematureDeckingToRailTZ() {
        try {
            startHibernateAtYard1111();

            // Get LOAD WI for the rail unit
            WorkInstruction railLoadWi = _data.getCarryWi();
            // The railcar position is both the goal of the CHE assignment and the position the
            // carry work instruction must end at.
            LocPosition railCarPos = (LocPosition)railLoadWi.getWiToPosition();
            railLoadWi.getPrimaryKey();

            // Create and assign ASC WI for the unit
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_data.getUyvGkey(), railCarPos);
            // The fetch CHE's work instruction for this assignment; its destination, kept as
            // lstpPos, is where the carry leg has to start.
            WorkInstruction ascWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, _data.getFetchChe());
            LocPosition lstpPos = (LocPosition)ascWi.getWiToPosition();
            Serializable ascWiKey = ascWi.getPrimaryKey();
            ascWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, ascWiKey);
            // A work assignment is needed because the lifted and landed events below are processed
            // per assignment.
            WorkAssignment waAsc = ControlTestUtils.findOrCreateWorkAssignment(_data.getFetchChe(), ascWi);
            Serializable waAscKey = waAsc.getPrimaryKey();
            waAsc = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, waAscKey);
            // Lifted comes before landed, matching the real sequence, so the unit ends at the
            // fetch CHE's destination before the carry work instruction is asked for.
            _ascTasks.processAscContainerLifted(waAsc, null, null, new Date());
            _ascTasks.processAscContainerLanded(waAsc, null, new Date());

            // The same assignment asked for the carry CHE. Its from position must equal the
            // landing spot, and its to position must be the railcar, without another transfer-zone
            // stop between them.
            WorkInstruction agvWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, _data.getCarryChe());
            assertTrue(agvWi.getWiFromPosition().isSamePosition(lstpPos));
            assertTrue(agvWi.getWiToPosition().isSamePosition(railCarPos));

            endHibernate();

        } catch(BizViolation bv) {
            // Logged, then failed with the same message as in the other tests.
            Logger.getLogger(RailLoadDeckingSaTestSuite.class).error(bv.getMessage());
            fail(bv.getMessage());
        }
    }

    /**
     * Follows a unit from vessel discharge through yard storage and a transfer zone to a railcar,
     * and checks that every rail leg keeps the RailLoad move kind while the discharge keeps
     * VeslDisch.
     */
    public void testRailLoadFromRackEnsureMoveKindAndWorkQueue() {
        try {
            startHibernateAtYard1111();
            ControlTestUtils.purgeUnit("TEST0000220");

            // The same outbound train and railcar set up as in the first test.
            Serializable trainVisitGKey = ControlRailTestUtils.createTrainVisitDetails(_data.getTrainCvId(), TrainDirectionEnum.OUTBOUND);
            Serializable railcarVisitGKey1 = ControlRailTestUtils.createRailcarVisit(trainVisitGKey, _data.getRailcarCvId(), _data.getRailcarSequence(), ControlRailTestUtils.RailCarTypeEnum.S2X20, _data.getRailcarPos());

            RailcarVisit railcarVisit = RailcarVisit.hydrate(railcarVisitGKey1);
            TrainVisitDetails trainVisitDetails = TrainVisitDetails.hydrate(trainVisitGKey);
            CarrierVisit trainVisit = trainVisitDetails.getCvdCv();

            // Position on rail car
            LocPosition railcarPos = LocPosition.createRailcarPosition(railcarVisit, _data.getPosOnRailCar(), null);

            // Vessel
            CarrierVisit vesselCv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), INBOUND_VESSEL_ID);
            // The vessel visit is found or created under INBOUND_VESSEL_ID at the thread's
            // facility.
            assertNotNull("CarrierVisit Failed", vesselCv);

            // Unit in vessel at the position given
            UnitFacilityVisit ufvVessel = InventoryTestUtils.makeUfv("TEST0000220", UfvTransitStateEnum.S30_ECIN, vesselCv, trainVisit, _data.getVesselSlot());
            // The unit is made on the vessel at the test data's vessel slot, in the given transit
            // state, with the vessel visit and the train visit passed.
            assertNotNull(ufvVessel);
            // The yard visit for yard 1111 is what the discharge and rail-load work instructions
            // are built on.
            UnitYardVisit uyv = ufvVessel.getUyvForYard(getYrd1111());
            Serializable uyvGkey = uyv.getUyvGkey();

            assertNotNull(uyv);
            // Found or created as a yard-type queue, so the discharge work instruction has a queue
            // to belong to.
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("WQTEST", WqTypeEnum.YARD);

            assertNotNull(wq);
            // A 20-foot yard position at the test data's origin, used both as the discharge
            // destination and as the put position recorded below.
            LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),_data.getOrigin(),"",EquipBasicLengthEnum.BASIC20, true);
            WorkInstruction wiVY = WorkInstruction.createWorkInstruction(uyv, 0.5, wq, 1, yardPosition);

            // Key kept so the discharge work instruction can be reloaded in later sessions.
            Serializable wiVYGkey = wiVY.getWiGkey();

            endHibernate();

            startHibernateAtYard1111();
            wiVY = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiVYGkey);
            // Recording PUT_COMPLETE at the yard position in its own session places the unit in
            // the yard before the rail load is planned.
            getControlManager().recordWiYardMove(wiVY,WiMoveStageEnum.PUT_COMPLETE,yardPosition);

            endHibernate();

            startHibernateAtYard1111();
            uyv = (UnitYardVisit) HibernateApi.getInstance().load(UnitYardVisit.class, uyvGkey);
            // The rail load is planned from the yard position to the railcar slot for the put
            // CHE's point of work.
            Serializable wiYRGKey = ControlRailTestUtils.planUnitRailLoad(uyv, railcarPos, _data.getPutChe().getChePointOfWork()).getWiGkey();

            endHibernate();

            startHibernateAtYard1111();

            // Get YR WI for the rail unit
            WorkInstruction wiYR = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiYRGKey);
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(wiYR);

            // Planning links the rail-load work instruction to the discharge before it, and each
            // keeps its own move kind.
            WorkInstruction prevWi = wiYR.getPreviousWorkInstruction();
            assertEquals (WiMoveKindEnum.VeslDisch, prevWi.getWiMoveKind());
            assertEquals (WiMoveKindEnum.RailLoad, wiYR.getWiMoveKind());

            // One reservation list is shared by both transfer calls in this test.
            ArrayList<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // No preferredTz blocks passed in
            List<WorkInstruction> tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            // This leg goes toward the transfer zone and must still carry the RailLoad move kind.
            WorkInstruction anotherTzWi = tzWiList.get(0);
            Serializable anotherTzWiKey = anotherTzWi.getPrimaryKey();
            LocPosition tzPos = (LocPosition)anotherTzWi.getWiToPosition();
            assertTrue(tzPos.isTransferZone());
            assertEquals (WiMoveKindEnum.RailLoad, anotherTzWi.getWiMoveKind());


            endHibernate();

            //----------------------------------------------------------------------------
            startHibernateAtYard1111();

            // Reloaded because its session ended; recording PUT_COMPLETE at the planned
            // transfer-zone position puts the unit there.
            anotherTzWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, anotherTzWiKey);

            // Complete the WI
            getControlManager().recordWiYardMove(anotherTzWi,WiMoveStageEnum.PUT_COMPLETE,tzPos);

            // Recording the put does not change the move kind of the transfer-zone leg.
            assertEquals (WiMoveKindEnum.RailLoad, anotherTzWi.getWiMoveKind());

            endHibernate();

            //----------------------------------------------------------------------------
            startHibernateAtYard1111();

            // All three work instructions are reloaded so the move-kind checks at the end read
            // their state in this session.
            wiYR = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiYRGKey);
            anotherTzWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, anotherTzWiKey);

            wiVY = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiVYGkey);

            wiList.clear();
            wiList.add(wiYR);

            // With the unit now in the transfer zone, this call returns the leg from there to the
            // railcar.
            List<WorkInstruction> railtzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            WorkInstruction railtzWi = railtzWiList.get(0);

            assertTrue(railtzWi.getWiFromPosition().isTransferZone());
            assertTrue(railtzWi.getWiToPosition().isRailPosition());
            assertEquals (WiMoveKindEnum.RailLoad, railtzWi.getWiMoveKind());
            // The transfer-zone-to-rail leg is expected in the work queue named RAIL_TRANSFER.
            assertEquals ("RAIL_TRANSFER",railtzWi.getWiWorkQueue().getWqName());

            // The work instruction before the rail leg must end at a rail transfer point and also
            // keep the RailLoad kind.
            WorkInstruction contextWi = railtzWi.getPreviousWorkInstruction();
            assertTrue(contextWi.getWiToPosition().isRailTransferPoint());
            assertEquals (WiMoveKindEnum.RailLoad, contextWi.getWiMoveKind());

            // The earlier legs keep their kinds after the rail leg is created: RailLoad for the
            // yard and transfer-zone legs, VeslDisch for the discharge.
            assertEquals (WiMoveKindEnum.RailLoad, wiYR.getWiMoveKind());
            assertEquals (WiMoveKindEnum.RailLoad, anotherTzWi.getWiMoveKind());
            assertEquals (WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
        } catch(BizViolation bv) {
            // Same handling as the other tests: log the violation, then fail with its message.
            Logger.getLogger(RailLoadDeckingSaTestSuite.class).error(bv.getMessage());
            fail(bv.getMessage());
        }
    }

    /**
     * Used by the second test to send lifted and landed events for the fetch CHE's work
     * assignment.
     */
    private final AscTasks _ascTasks = new AscTasks();
    /**
     * Vessel visit id found or created by the move-kind test.
     */
    private static final String INBOUND_VESSEL_ID = "INVS01";
	/**
	 * Yard model code that setUp passes to changeModelForYard1111 before every test.
	 */
	private static final String YARD_MODEL_CODE = "67767";

}
