/*
 * Checks that changes to work instructions, units, CHEs and work queues in the yard model are
 * mirrored into the shared status database (WORK_INSTRUCTION_STATUS, QC_WORK_QUEUE_STATUS,
 * AGV_ORDERS), and that the bus-event message generator emits the expected message kinds. Most
 * tests change entities inside a yard-scoped Hibernate session, either with
 * startHibernateAtYard1111/endHibernate pairs or sessionForYard1111().invokeRunnable, and close it
 * so the change commits. They then poll the shared database with SQL for up to 60000 ms, because
 * that table is only updated after the session ends. The remaining tests build a BaseBusEvent by
 * hand and pass it to assertWiStatusGeneratorProducesMsgs, which compares the message names
 * produced. Inherited fields such as _wiGkey, _hibernateApi, _dataVslLoad and _vvd are shared
 * across tests, and several tests overwrite _wiGkey.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselDschPlannedToWheeledAreaTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.NonStackBlock;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends BaseWiStatusBusEventToEciMessageGeneratorTestCase {

	/**
	 * Suite logger; the static block below forces it to DEBUG, so the step logs written through
	 * LogUtils and the CodeTimer bound to it are emitted whatever the external log configuration
	 * says.
	 */
	private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);
	/**
	 * Classpath XML read by ContainerMoveTestDataProvider in
	 * testWiMovedFromImminentWqToFarAheadWq; that test indexes the discharge move list as 0 and 1,
	 * so the file must yield at least two vessel discharge moves.
	 */
	private static final String TEST_D2B_SCHEDULER_DISC_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoMoves.xml";
	private CodeTimer _codeTimer = new CodeTimer(LOGGER);

	static {
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * The JUnit test name is passed straight to the base test case, which uses it to select the
	 * test method to run.
	 */
	public WiStatusBusEventToEciMessageGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}
	
  
	/**
	 * Drives a vessel load carry WI up to the quay crane platform, then redirects it to the apron.
	 * It checks that the original WI's status row switches its next QC location from VESSEL to
	 * APRON, and that the WI returned by updateMoveToApron appears as PLANNED toward VESSEL. The
	 * yard model is switched to "58464" for the run and set back to "40286" at the end.
	 */
	public void testBackgroundJobForApronToVessel() throws BizViolation, InterruptedException {	   
		failIfNoAutoDbOrTeamsEci();
		// The model is switched before the tables are cleared and the load data is reset, so the
		// job is built against model "58464".
		changeModelForYard1111("58464");
        deleteN4Tables();
		AutomationTestUtils.disableWorkFlows();
		startHibernateAtYard1111();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// reset() rebuilds the load job; ending and restarting the session right after commits
		// that data before any dispatch.
		testData.reset();
		endHibernate();
		startHibernateAtYard1111();			
		// dispatchCarryWi returns the AGV work assignment, which completeAscLoadContainerOnAgv
		// consumes to record the ASC putting the container onto the AGV.
		testData.completeAscLoadContainerOnAgv(testData.dispatchCarryWi());
		endHibernate();
		startHibernateAtYard1111();
		// The main trolley steps below need a work assignment for the put CHE and the carry WI;
		// findOrCreateWorkAssignment reuses an existing one when present.
		WorkAssignment fetchWa = ControlTestUtils.findOrCreateWorkAssignment(testData.getPutChe(), testData.getCarryWi());
		assertNotNull("WorkAssignment is null", fetchWa);
		testData.mainTrolleyLiftContainerOffAgv(fetchWa);
		testData.mainTrolleySetInPosition(fetchWa, testData.getAutoDbPosQcPlatform());
		WorkInstruction wi = testData.getCarryWi();		
		// The gkey is read while the session is still open, so the SQL below can be built after
		// endHibernate.
		Long wiGkey1 = (Long)wi.getWiGkey();
		endHibernate();
	
        // Three placeholders: WI gkey, move stage and next QC location type. The gkey is quoted,
        // so CONTAINER_WI_REF is compared as a string literal.
        String wiSqlTemplate =
        "select CONTAINER_NEXT_QC_LOC_TYPE " +
        		"from WORK_INSTRUCTION_STATUS " +   
        		"where CONTAINER_WI_REF = '%s' and " +
        		"MOVE_STAGE = '%s' and " +
        		"CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
        
        String wiSqlStatement = String.format(wiSqlTemplate, wiGkey1, "PUT_UNDERWAY", "VESSEL");
        // waitForQueryResult polls for up to 60000 ms; a size of 1 means exactly one status row
        // matches the WI, stage and destination.
        Collection result1 = this.getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement, 60000);
        assertEquals(1, result1.size());
        startHibernateAtYard1111();	
       
        // Mark Wi to apron
        WorkInstruction wiApron = getControlManager().updateMoveToApron(testData.getCarryWi());
        Long wiGkey2 = (Long) Preconditions.checkNotNull(wiApron).getWiGkey();
        endHibernate();
        
        
        // Same WI and stage as before, but the next QC location type is now expected to read
        // APRON.
        String wiSqlStatement2 = String.format(wiSqlTemplate, wiGkey1, "PUT_UNDERWAY", "APRON");
        Collection result2 = this.getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, 60000);
        assertEquals(1, result2.size());
        
        // The WI returned by the apron update must show as PLANNED with VESSEL still as its next
        // QC location.
        String wiSqlStatement3 = String.format(wiSqlTemplate, wiGkey2, "PLANNED", "VESSEL");
        Collection result3 = this.getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement3, 60000);
        assertEquals(1, result3.size());
	// Sets the yard model back to "40286" for the tests that follow.
	changeModelForYard1111("40286");
	}
	
	/**
	 * Inserts a status row by hand, confirms the inter-block carry WI shows as PLANNED, then
	 * updates that WI inside a facility-scoped session rather than a yard one. It expects the
	 * status row to reach CARRY_UNDERWAY without the update failing.
	 */
	public void testNoNPEWhenWiUpdatedAtFacilityLevel() throws BizViolation, BizFailure {
		failIfNoAutoDbOrTeamsEci();
	
		/* Reset database */
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
		// resetDataForYard prepares the inter-block data used through _dataInterBlockTestData; the
		// row inserted on the next line is keyed by the inherited _wiGkey.
		resetDataForYard();
		// Manually add a record into WIS
		insertARecordIntoWisForRefId(_wiGkey.toString());
		
		// Declared outside the try block so the gkey outlives the session it was read in.
		Serializable wiGkey = null;
		startHibernateAtYard1111();
		
		// try/finally guarantees endHibernate runs even if getCarryWi throws, so the facility
		// session opened below does not start inside a dangling yard session.
		try{
			WorkInstruction wi = _dataInterBlockTestData.getCarryWi();
			wiGkey = wi.getWiGkey();
		}finally {
			endHibernate();
		}
		
		//assert here to verify that WI has been updated.
        String sqlCarryReadyWisForWiRef =
                String.format("select * from WORK_INSTRUCTION_STATUS " +	
                "where CONTAINER_WI_REF in(%s) and " +
                "MOVE_STAGE = '%s'", wiGkey, "PLANNED");
        // assertNonEmptyResult waits up to 60000 ms and fails if no PLANNED row for the WI
        // appears; the assertTrue(true) that follows only marks the step as passed.
        getAutoDbEciTestMethods().assertNonEmptyResult(sqlCarryReadyWisForWiRef, 60000);
        assertTrue(true);

        	//Now updating above selected WI under facility scope
        startHibernateAtFcy111();
	    try {
	        // The WI is loaded again by gkey because the entity read earlier belongs to a session
	        // that has ended.
	        WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
	        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
	        wi.setEstimatedMoveTime(ArgoUtils.timeNow());
	        _hibernateApi.save(wi);
	        // Flushing inside the try makes any BizFailure from writing the update surface here,
	        // where the catch turns it into a test failure.
	        _hibernateApi.flush();
	        }
        catch (BizFailure inBizFailure) {
        // Reports the BizFailure message through fail() instead of letting it escape as an error.
        fail("posting failed due to exception : " + inBizFailure.getMessage());

        }
    finally {
        endHibernate();
    }
	    
        // Assert that previous updated record is updated
        String wiSqlStatement2 =  String.format("select * from WORK_INSTRUCTION_STATUS " +	
                "where CONTAINER_WI_REF in(%s) and " +
                "MOVE_STAGE = '%s'", wiGkey, "CARRY_UNDERWAY");
        // Exactly one row with CARRY_UNDERWAY shows that the facility-scoped update reached the
        // status table.
        Collection result2 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, 60000);
        assertEquals(1, result2.size());
    }	

	
	 
	/**
	 * After the same reset and manual row insert as the facility test, sets the inter-block carry
	 * WI to CARRY_READY in a yard session and waits for a CARRY_READY status row.
	 */
	public void testWIStatusYard()throws BizViolation, InterruptedException{
		failIfNoAutoDbOrTeamsEci();
		
		/* Reset database */
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
		
		resetDataForYard();
	    
		// Manually add a record into WIS
		insertARecordIntoWisForRefId(_wiGkey.toString());
		startHibernateAtYard1111();
		
		// The WI updated here comes from _dataInterBlockTestData, while the query below is keyed
		// by _wiGkey, so the test passes only if both name the same WI.
		WorkInstruction wi = _dataInterBlockTestData.getCarryWi();
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();
		
		// Assert that previous updated record is updated
		String sqlCarryReadyWisForWiRef =
		String.format("select * from WORK_INSTRUCTION_STATUS " +	
			                "where CONTAINER_WI_REF in(%s) and " +
			                "MOVE_STAGE = '%s'", _wiGkey, "CARRY_READY");
                // Waits up to 60000 ms for a CARRY_READY row; the assertTrue(true) after it is
                // only a marker.
                getAutoDbEciTestMethods().assertNonEmptyResult(sqlCarryReadyWisForWiRef, 60000);
                assertTrue(true);

	}
	
	/**
	 * Changes the destination transfer-zone block of a discharge WI to TRANSFER_ZONE_WHEELED and
	 * expects its status row to show TRUCK as the next QC location.
	 */
	public void testDischPlannedToOnWheelsIsDirectedOnTruck() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

        startHibernateAtYard1111();
        VesselDschPlannedToWheeledAreaTestData planToWheelsData = VesselDschPlannedToWheeledAreaTestData.getDschPlannedToWheelsTestData();
        planToWheelsData.reset();
        WorkInstruction wi = planToWheelsData.getCarryWi();
        Long wiGkey = wi.getWiGkey();
        // Change the tz block type to TZ_WHEELED
        LocPosition locPosition = wi.getWiToPosition();
        assertNotNull("locPosition is null", locPosition);
        AbstractBin bin = locPosition.getPosBin();
        assertNotNull("bin is null", bin);
        AbstractBlock block = BinModelHelper.getBlockFromModelBin(bin);
        assertNotNull("block is null", block);
        // BinModelHelper returns an AbstractBlock. It is turned into an AbstractYardBlock through
        // HibernateApi.downcast, so the yard-specific AYBLK_BLOCK_TYPE field can be set on it.
        AbstractYardBlock tzBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(block, AbstractYardBlock.class);
        assertNotNull("tzBlock is null", tzBlock);
        tzBlock.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);
        // Ending the session commits the new block type. The query below has no move-stage filter,
        // so any row for the WI whose next QC location is TRUCK satisfies it.
        endHibernate();

        // Assert that the WI is now directed to a truck
        String sqlNextTruckWisForWiRef =
                String.format("select * from WORK_INSTRUCTION_STATUS " +
                        "where CONTAINER_WI_REF in(%s) and " +
                        "CONTAINER_NEXT_QC_LOC_TYPE = '%s'", wiGkey, "TRUCK");
        getAutoDbEciTestMethods().assertNonEmptyResult(sqlNextTruckWisForWiRef, 60000);
        assertTrue(true);
	}

    /**
     * Resets the discharge-on-AGV data in its own session, then runs the shared
     * receive-and-deliver flow with the carry CHE left as an AGV; throwIfError rethrows any error
     * raised inside the lambda.
     */
    public void testAgvOrderUpdateForVslDschReceiveAndDeliveryOnAgv() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();

        sessionForYard1111().invokeRunnable(() -> testData.reset(true)).throwIfError();
        implAgvOrderUpdateForVslDschReceiveAndDeliveryOnAht(testData);
    }

    /**
     * Same flow as the AGV variant, except that during the reset the carry CHE is made an
     * automated ITV, so the same message sequence is expected for an automated truck.
     */
    public void testAgvOrderUpdateForVslDschReceiveAndDeliveryOnAutoTruck() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();

        sessionForYard1111().invokeRunnable(() -> {
            testData.reset(true);
            testData.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
            testData.getCarryChe().setCheIsAutomated(true);
        }).throwIfError();
        implAgvOrderUpdateForVslDschReceiveAndDeliveryOnAht(testData);
    }

    // basic flow for getting data from vessel discharge job test data, and using it to send in events and assert
    private void implAgvOrderUpdateForVslDschReceiveAndDeliveryOnAht(BasicVesselDschOnAgvJobTestData inTestData) throws BizViolation {
        startHibernateAtYard1111();

        // Dispatch the carry WI - creates a new AGV Order
        WorkAssignment agvRcvWa = inTestData.dispatchCarryWi();
        // Confirm AGV Order is created
        Map<MetafieldId, Object> wiNewLocPosition = new HashMap<>(1);
        Map<MetafieldId, Serializable> agvWiAttrs =  ImmutableMap.of(MovesField.WI_GKEY, inTestData.getCarryWi().getPrimaryKey(),
                MovesField.WI_POSITION, (Serializable) wiNewLocPosition);
        // A DB_ENTITY_UPDATED event for entity "WorkInstruction", keyed by WI_GKEY, naming WI_GKEY
        // and WI_POSITION as its attributes.
        IBusEvent agvWiUpdateEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkInstruction",
                MovesField.WI_GKEY, agvWiAttrs);
        // Right after dispatch, only a work_instruction_status message is expected.
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "work_instruction_status");

        // Advance the move stage of the receive work assignment
        getControlManager().advanceWiMoveStageForWa(agvRcvWa, WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "work_instruction_status");
        getControlManager().advanceWiMoveStageForWa(agvRcvWa, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_UNDERWAY);
        // The carry CHE is recorded in the WI's history before the next generator check.
        getControlManager().updateHistoryChesForCarryOnly(inTestData.getCarryWi(), agvRcvWa.getWorkassignmentChe());
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "work_instruction_status");

        // manually set the WA complete - and ask the AGV to take the container to the platform
        getControlManager().advanceWorkAssignmentStatus(agvRcvWa, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
        getControlDispatcher().requestLadenDispOrMakeItvIdle(agvRcvWa);
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "work_instruction_status");

        // call dispatcher to make the delivery work assignment for the laden AGV
        inTestData.getCarryWi().updateWiActualSequence(1L);
        WorkAssignment agvDlvWa = getControlDispatcher().attemptLadenItvDispatch(inTestData.getCarryChe());
        assertNotNull(agvDlvWa);
        assertEquals(WaMovePurposeEnum.ITV_DELIVER, agvDlvWa.getWorkassignmentMovePurposeEnum());

        // Assert the sent messages
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "agv_orders_update_pos", "work_instruction_status");

        endHibernate();
    }

    /**
     * Vessel load counterpart of the discharge tests: resets the load job in its own session with
     * an AGV carry CHE, then runs the load flow.
     */
    public void testAgvOrderUpdateForVesselLoadReceiveAndDeliveryOnAgv() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        sessionForYard1111().invokeRunnable(() -> testData.reset(true)).throwIfError();
        implAgvOrderUpdateForVesselLoadReceiveAndDeliveryOnAht(testData);
    }

    /**
     * Same load flow, but during the reset the carry CHE becomes an automated ITV.
     */
    public void testAgvOrderUpdateForVesselLoadReceiveAndDeliveryOnAutoTruck() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        sessionForYard1111().invokeRunnable(() -> {
            testData.reset(true);
            testData.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
            testData.getCarryChe().setCheIsAutomated(true);
        }).throwIfError();
        implAgvOrderUpdateForVesselLoadReceiveAndDeliveryOnAht(testData);
    }

    // basic flow for getting data from vessel load job test data, and using it to send in events and assert
    private void implAgvOrderUpdateForVesselLoadReceiveAndDeliveryOnAht(BasicVesselLoadJobTestData inTestdata) throws BizViolation {
        startHibernateAtYard1111();

        //Dispatch the carry WI - creates a new AGV Order
        WorkAssignment agvRcvWa = inTestdata.dispatchCarryWi();
        WorkInstruction ascWi = inTestdata.getMoveTo1stTz();

        // confirm AGV Order is created
        Map<MetafieldId, Object> wiNewLocPosition = new HashMap<>(1);
        IBusEvent agvWiUpdateEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkInstruction",
                MovesField.WI_GKEY, ImmutableMap.of(MovesField.WI_GKEY, inTestdata.getCarryWi().getPrimaryKey(),
                MovesField.WI_POSITION, (Serializable) wiNewLocPosition));
        IBusEvent ascWiUpdateEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkInstruction",
                MovesField.WI_GKEY, ImmutableMap.of(MovesField.WI_GKEY, ascWi.getPrimaryKey(),
                MovesField.WI_POSITION, (Serializable) wiNewLocPosition));
        IBusEvent wiEmtUpdateEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkInstruction",
                MovesField.WI_GKEY, ImmutableMap.of(MovesField.WI_GKEY, inTestdata.getCarryWi().getPrimaryKey(),
                MovesField.WI_ESTIMATED_MOVE_TIME, ArgoUtils.timeNow()));

        // WI time EMT should not trigger any message
        assertWiStatusGeneratorProducesMsgs(wiEmtUpdateEvent);

        // WI position update of the AGV WI
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "work_instruction_status");

        // WI position update of the ASC WI
        assertWiStatusGeneratorProducesMsgs(ascWiUpdateEvent, "work_instruction_status",
                                                              "agv_orders_update_pos",
                                                              "asc_orders_update_pos");

        // complete all moves to first transfer zone
        inTestdata.performMoveTo1stTz();

        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "work_instruction_status");

        // manually set the WI move stage and the work assignment complete using the control interface
        getControlManager().advanceWiMoveStageForWa(agvRcvWa, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        getControlManager().advanceWorkAssignmentStatus(agvRcvWa, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);

        getControlDispatcher().requestLadenDispOrMakeItvIdle(agvRcvWa);
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "work_instruction_status");

        // call dispatcher to make the delivery work assignment for the laden AGV
        WorkAssignment agvDlvWa = getControlDispatcher().attemptLadenItvDispatch(inTestdata.getCarryChe());
        assertNotNull(agvDlvWa);
        assertEquals(WaMovePurposeEnum.ITV_DELIVER, agvDlvWa.getWorkassignmentMovePurposeEnum());

        // After the laden AGV gets its delivery assignment, the AGV order position update is
        // expected again alongside the status message.
        assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent, "agv_orders_update_pos", "work_instruction_status");

        endHibernate();
    }

    // Confirming that a null wq name is safe
    public void testNoNpeOnNullWq() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        sessionForYard1111().invokeRunnable(() -> testData.reset(true)).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            
            WorkInstruction wi = testData.getCarryWi();
            wi.getWiWorkQueue().updateWqName(null);            
            Map<MetafieldId, Object> wiNewLocPosition = new HashMap<>(1);
            IBusEvent agvWiUpdateEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkInstruction",
                    MovesField.WI_GKEY, ImmutableMap.of(MovesField.WI_GKEY, testData.getCarryWi().getPrimaryKey(),
                    MovesField.WI_SEQUENCE, 10L));
            assertWiStatusGeneratorProducesMsgs(agvWiUpdateEvent);
        }).throwIfError();

    }

    /**
     * Sets up a discharge carry WI under the ECI user context and checks its status row: VESSEL to
     * AGV, PLANNED, relative position "C.C". It then completes the WI and expects the same row
     * with only MOVE_STAGE changed to COMPLETE.
     */
    public void testWIStatusRelativeCarrierPosition() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		
		/* Set up data for vessel discharge */
		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		// The setup session runs as the ECI user context, not the plain yard session used by the
		// later update.
		this.startHibernateWithUser(this.getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();
        
        /**
         * When a carry WI is first generated and sent to ECI-Shared DB the following are true:
         * - CONTAINER_QC_LOC_TYPE has value VESSEL
         * - CONTAINER_NEXT_QC_LOC_TYPE has value AGV
         * - MOVE_STAGE is PLANNED
         * - RELATIVE_POS_ON_CARRIER is C.C
         */
		String expectedRelativePosOnCarrier = "C.C";

		// Five placeholders in order: WI gkey, current QC location type, next QC location type,
		// move stage and relative position on carrier. The two calls below fill them with the same
		// values except the stage.
		String wiSqlTemplate = "select RELATIVE_POS_ON_CARRIER from WORK_INSTRUCTION_STATUS" +
				" where CONTAINER_WI_REF = '%s' " + // WORK_INSTRUCTION.WI_GKEY
				" and CONTAINER_QC_LOC_TYPE = '%s'" +
				" and  CONTAINER_NEXT_QC_LOC_TYPE = '%s'" +
				" and MOVE_STAGE = '%s'" +
				" and RELATIVE_POS_ON_CARRIER = '%s'";
        String wiSqlStatement = String.format(wiSqlTemplate	,
                //last entry when work instruction created
				wiGkey,
				"VESSEL",
				"AGV",
				"PLANNED",
				expectedRelativePosOnCarrier);

		// Fails unless exactly one row matches all five columns.
		this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        
	    LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status COMPLETE and wait for WORK_INSTRUCTION_STATUS update");
       	this.startHibernateAtYard1111();
	    // Reloads the WI by gkey, because the instance from the setup session belongs to a closed
	    // session.
	    WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
       	wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
       	this.endHibernate();
       	
        String wiSqlStatement2 = String.format(wiSqlTemplate,
                wiGkey,
                "VESSEL",
                "AGV",
                "COMPLETE",
                expectedRelativePosOnCarrier); 

		// Completing the WI updates the carry WI's move stage. MOVE_STAGE changes to COMPLETE
        // and RELATIVE_POS_ON_CARRIER stays C.C
        assertSqlProducesExactlyOneRecord(wiSqlStatement2);
	}
	
	
	/**
	 * Checks that once a WI's status row reads COMPLETE, a later update to an earlier stage leaves
	 * it at COMPLETE while the door direction still updates. The row also stays COMPLETE after
	 * every WorkInstruction is deleted.
	 */
	public void testWiCompleteMoveStageCannotMoveBackwards() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		
		/* Set up data for vessel discharge */
		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		this.startHibernateWithUser(this.getEciUserContext());
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		// The expected door string is computed by the same utility the status row uses, and while
		// the session is open, because it reads the WI and its related entities.
		String expectedDoorDir = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(testData.getCarryWi());
		endHibernate();
        
        /**
         * When a carry WI is first generated and sent to ECI-Shared DB the following are true:
         * - MOVE_STAGE is PLANNED
         * - DOOR_DIRECTION_ON_CARRIER is the door direction computed for the carry WI
         */
		String wiSqlTemplate = "select * from WORK_INSTRUCTION_STATUS WI," +
                                        " QC_WORK_QUEUE_STATUS WQ" +
                                        " where WI.CONTAINER_WI_REF = '%s' " + // WORK_INSTRUCTION.WI_GKEY
                                        " and WI.MOVE_STAGE = '%s'" +
                                        " and WI.DOOR_DIRECTION_ON_CARRIER = '%s'" +
                                        " and WI.WORK_QUEUE = WQ.WORK_QUEUE";

		this.assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey, "PLANNED", expectedDoorDir));
		
	   	/*
	   	 * Update the carry WI so that the door direction is UNKNOWN and the move stage is COMPLETE.
	   	 * After that, expect that the status table message to be generated
	   	 */
	    LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status COMPLETE, door dir FWD, " +
                "and wait for WORK_INSTRUCTION_STATUS update");
       	this.startHibernateAtYard1111();
	    WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
       	wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
       	// In this table the UNKNOWN door direction is expected to appear as the literal "UNKNOWN",
       	// as the statement built below shows.
       	wi.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
        this.endHibernate();

       	final String wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "COMPLETE", "UNKNOWN");

		// Update/insert into WI_Status table
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        
        /* Now move stage is COMPLETE.
		 * Update the WI to have door direction AFT and move stage PUT_UNDERWAY.
		 * Assert that the door direction was updated and the move stage stays COMPLETE
		 */
       	this.startHibernateAtYard1111();

        WorkInstruction wi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkey);
    	// PUT_UNDERWAY comes before COMPLETE, so this update tries to move the stage backwards;
    	// only the door change to AFT is expected to reach the row.
    	wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        wi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
        
        // The expected door string is recomputed from wi2 after AFT is set, so it reflects the new
        // direction.
        expectedDoorDir = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi2);
        this.endHibernate();

        // The stage placeholder stays "COMPLETE" even though the WI was just set to PUT_UNDERWAY.
        final String wiSqlStatement2 = String.format(wiSqlTemplate, wiGkey, "COMPLETE", expectedDoorDir);

		// Update/insert into WI_Status table
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement2);
       	
       	/* Now delete the WIs. When the WI is deleted, flush changes to the database.
       	*/
       	this.startHibernateAtYard1111();
		// A domain query with no filter deletes every WorkInstruction visible to the session;
		// flush sends the deletes before the session ends.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.flush();
        this.endHibernate();
	
        /* Assert that the move stage is still COMPLETE and does not get changed to NONE after the above delete query
		 * executes when _hibernateApi.flush() is called.
		 */
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement2);
	}
	
	/**
	 * Four PLANNED WIs share one work queue. Rows of completed WIs keep their COMPLETE stage and
	 * queue when deleted normally. A completed WI deleted as a revert, and PLANNED WIs deleted
	 * outright, end with stage NONE and a null queue.
	 */
	public void testWiMoveStageAndWqRetainedUponWiRevert() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();
		
		/* Set up data for vessel discharge */
		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");

		/**
		 * Set up 4 wis for the vessel, all on the same WQ
		 */
		List<WorkInstruction> wiList = setupVeselTestData();
		
       	this.startHibernateAtYard1111();
		
       	// Checked inside the session, before the gkeys are read; the four index reads below assume
       	// this count.
       	assertTrue("Unexpected # of Wis",wiList.size()==4);
       	
       	final Serializable wi1Gkey = wiList.get(0).getWiGkey();
       	final Serializable wi2Gkey = wiList.get(1).getWiGkey();
       	final Serializable wi3Gkey = wiList.get(2).getWiGkey();
       	final Serializable wi4Gkey = wiList.get(3).getWiGkey();
       	// AutoDbWqId.of(...).toString() gives the WORK_QUEUE column value. Only the first WI's
       	// queue is taken and used in all four checks, so they also prove the four WIs share that
       	// queue.
       	final String wqStr = AutoDbWqId.of(wiList.get(0).getWiWorkQueue()).toString();
	    this.endHibernate();
        
        /**
         * When a carry WI is first generated and sent to ECI-Shared DB the following are true:
         * - MOVE_STAGE is PLANNED
         * - WORK_QUEUE is <currentwq>
         */
		String wiSqlTemplate = "select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS " +
                "where CONTAINER_WI_REF = '%s' " + // WORK_INSTRUCTION.WI_GKEY
                " and MOVE_STAGE = '%s'" +
                " and WORK_QUEUE = '%s'";

		String wiSqlStatement = String.format(wiSqlTemplate	, wi1Gkey, "PLANNED", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        wiSqlStatement = String.format(wiSqlTemplate	, wi2Gkey, "PLANNED", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        wiSqlStatement = String.format(wiSqlTemplate	, wi3Gkey, "PLANNED", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        wiSqlStatement = String.format(wiSqlTemplate	, wi4Gkey, "PLANNED", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);

       	/* Update the first WI's move stage to CARRY_READY and door direction to AFT. The WQ stays the same. */
	    LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status CARRY_READY, door dir AFT, " +
                "and wait for WORK_INSTRUCTION_STATUS update");

       	this.startHibernateAtYard1111();   	
       	WorkInstruction wi1 =(WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
       	wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
        // Flushing before endHibernate sends the stage and door changes in this session.
        _hibernateApi.flush();

        this.endHibernate();
        wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "CARRY_READY", wqStr);
		// Update/insert into WI_Status table
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        

        /*
		 *  Update the first two WIs to COMPLETE.
     	 *  Assert that the WQ is preserved on all the wis.
		 */
       	
       	this.startHibernateAtYard1111();
       	
       	WorkInstruction w11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
       	w11.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        // w11 is saved, and the single flush after w21's change sends both completions together.
        _hibernateApi.save(w11);
        
        WorkInstruction w21 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
       	w21.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
       	_hibernateApi.flush();

        this.endHibernate();
        // Both completed WIs must keep the shared queue; the two untouched WIs stay PLANNED.
        wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "COMPLETE", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        
        wiSqlStatement = String.format(wiSqlTemplate, wi2Gkey, "COMPLETE", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
        
        wiSqlStatement = String.format(wiSqlTemplate, wi3Gkey, "PLANNED", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
       	 
        wiSqlStatement = String.format(wiSqlTemplate, wi4Gkey, "PLANNED", wqStr); 
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
       	

		/* Delete the first WI
       	 */
       	this.startHibernateAtYard1111();
       	WorkInstruction wi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
       	// A plain delete of a completed WI, with no external user set.
       	_hibernateApi.delete(wi11);
       	_hibernateApi.flush();
        this.endHibernate();
        
        // Same columns as the earlier template with different spacing; it checks that the deleted
        // completed WI still reads COMPLETE with its queue.
        String wqSqlTemplate = "select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'  and MOVE_STAGE = '%s'" +
        					   " and WORK_QUEUE = '%s'";
        
        // The deleted completed wi keeps its COMPLETE move stage and its wq
        wiSqlStatement = String.format(wqSqlTemplate, wi1Gkey, "COMPLETE", wqStr);
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);
      
        /*
		 *  Now the second wi with complete state is deleted as a revert of a completed wi.
     	 *  Assert that 2nd wi's move stage is NONE and wq is changed to null.
		 */       
      	
       	this.startHibernateAtYard1111();
       	WorkInstruction wi21 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
       
       	// Mark the delete as a revert of a completed wi
   	    ContextHelper.setThreadExternalUser("REVERT_COMPLETED_WI");
       	_hibernateApi.delete(wi21);
        this.endHibernate();
        
        // The template is replaced with one that needs WORK_QUEUE IS NULL and takes only the gkey
        // and stage; it is reused for the remaining deletes.
        wqSqlTemplate = "select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'  and MOVE_STAGE = '%s'" +
		   				" and WORK_QUEUE is NULL";
        wiSqlStatement = String.format(wqSqlTemplate, wi2Gkey, "NONE");
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);

        /*
		 *  Now the third wi with PLANNED state is being deleted.
     	 *  Assert that 3rd wi's move stage is NONE and wq is changed to null.
		 *  When the wi is deleted, flush changes to the database.
		 */    
       	this.startHibernateAtYard1111();
       	WorkInstruction wi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Gkey);
       	// Clears the revert marker so the PLANNED WI is deleted as an ordinary delete.
       	ContextHelper.setThreadExternalUser(null);
       	_hibernateApi.delete(wi3);
       	_hibernateApi.flush();
        this.endHibernate();

        wiSqlStatement = String.format(wqSqlTemplate, wi3Gkey, "NONE");
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);

        /*
		 *  Now the last wi with PLANNED state is being deleted.
     	 *  Assert that 4th wi's move stage is NONE and wq is null.
		 */    
       	this.startHibernateAtYard1111();
       	WorkInstruction wi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi4Gkey);
       	_hibernateApi.delete(wi4);
        this.endHibernate();

        // The last PLANNED WI's row must also read NONE with a null queue.
        wiSqlStatement = String.format(wqSqlTemplate, wi4Gkey, "NONE");
        this.assertSqlProducesExactlyOneRecord(wiSqlStatement);

	    LogUtils.forceLogAtInfo(LOGGER, "test ended successfully");
	}

	/**
	 * Sets up a discharge carry WI, checks its initial row (C.C, VESSEL to AGV), completes it, and
	 * expects exactly one row for that WI still showing the same three values.
	 */
	public void testAutoDbWIStatusTableIsUnchangedDuringMoveCompletion() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		/* Set up data for vessel discharge */
		this.startHibernateWithUser(this.getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		/**
		 * When a carry WI is first generated and sent to ECI-Shared DB the following are true:
		 * - CONTAINER_QC_LOC_TYPE has value VESSEL
		 * - CONTAINER_NEXT_QC_LOC_TYPE has value AGV
		 * - RELATIVE_POS_ON_CARRIER is C.C
		 */
		String wiSqlTemplate = "select * from work_instruction_status" +
				" where RELATIVE_POS_ON_CARRIER = '%s'" +
				" and CONTAINER_QC_LOC_TYPE = '%s'" +
				" and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
		String wiSqlStatement = String.format(wiSqlTemplate, "C.C", "VESSEL", "AGV");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		// Complete the carry WI
		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();

		// Now assert that only one entry in the WI status table has the just completed WI with
		// RELATIVE_POS_ON_CARRIER C.C
		final String wiSqlTemplate2 = "select * from WORK_INSTRUCTION_STATUS" +
            	" where CONTAINER_WI_REF in(%s)" + // WORK_INSTRUCTION.WI_GKEY
            	" and RELATIVE_POS_ON_CARRIER = '%s'" +
                " and CONTAINER_QC_LOC_TYPE = '%s'" +
                " and  CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
		final String wiSqlStatement2 = String.format(wiSqlTemplate2, wiGkey, "C.C", "VESSEL", "AGV");

		// Completing the WI leaves RELATIVE_POS_ON_CARRIER unchanged
		assertSqlProducesExactlyOneRecord(wiSqlStatement2);
	}

	/**
	 * Records the origin carrier slot of a discharge WI, then sets its UFV's actual inbound
	 * carrier to the generic truck visit with a truck arrive position. It expects
	 * ORIGIN_CARRIER_SLOT in the status row to be unchanged.
	 */
	public void testAutoDbWIStatusTableIsUnchangedForWrongIbCarrier() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		/* Set up data for vessel discharge */
		this.startHibernateWithUser(this.getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		// Store value of origin position on carrier to check at end of test
		String originCarrierSlotAtStart = testData.getOriginPositionEcsFormat();
		endHibernate();

		// A record should exist in the WI Status table for this after setup
		String wiSqlTemplate = "select * from work_instruction_status where CONTAINER_WI_REF = '%s'";
		String wiSqlStatement = String.format(wiSqlTemplate, wiGkey);
		// awaitNonEmptyResult returns rows as maps keyed by column name; the upper-case
		// "ORIGIN_CARRIER_SLOT" key is read below.
		List result = getAutoDbEciTestMethods().awaitNonEmptyResult(wiSqlStatement, 60000);
		int resultSize = result.size();
		assertEquals(1, resultSize);
		Map resultEntry = (Map) result.get(0);
		String originCarrierSlot = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
		// Assert that the setup origin position for the WI is the same as that in Autodb
		assertEquals(originCarrierSlotAtStart, originCarrierSlot);

		startHibernateAtYard1111();
		// Now update the carrier visit
		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
		// The truck position has no slot or extra details (both nulls), and it becomes the UFV's
		// arrive position after the inbound carrier change.
		LocPosition truckPosition = LocPosition.createTruckPosition(truckVisit, null, null);
		testData.getUfv().updateActualIbCv(truckVisit);
		testData.getUfv().updateArrivePosition(truckPosition);
		// Flushes the carrier and position changes before the session ends.
		HibernateApi.getInstance().flush();
		endHibernate();


		wiSqlTemplate = "select * from work_instruction_status where CONTAINER_WI_REF = '%s'";
		wiSqlStatement = String.format(wiSqlTemplate, wiGkey);
		result = getAutoDbEciTestMethods().awaitNonEmptyResult(wiSqlStatement, 60000);
		resultSize = result.size();
		assertEquals(1, resultSize);
		resultEntry = (Map) result.get(0);
		String originCarrierSlotAtEnd = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
		// Assert that the origin position for the WI does not change after changing the
		// IB CV of the WI's UFV
		LOGGER.warn("Original OriginCarrierSlot: " + originCarrierSlotAtStart + ". Final OriginCarrierSlot: " + originCarrierSlotAtEnd);
		// The final slot must equal the one captured at setup, so changing the inbound carrier to
		// a truck does not rewrite the origin slot.
		assertEquals(originCarrierSlotAtStart, originCarrierSlotAtEnd);
	}

    /**
     * Shows that moving the UFV's last known position to the QC platform leaves
     * ORIGIN_CARRIER_SLOT unchanged, while a new arrive position on the vessel changes it. Each
     * UFV change is made together with a WI move stage change, and the matching stage row is then
     * read.
     */
    public void testAutoDbWIStatusTableIsUpdatedWhenUfvArrivePositionChanges() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();

        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();

        // Set up data for vessel discharge
        Serializable[] wiGkey = new Serializable[1];
        sessionForYard1111().invokeRunnable(() -> {
            testData.reset();
            wiGkey[0] = testData.getCarryWiGkey();
        }).throwIfError();

        String originCarrierSlotAtStart = testData.getOriginPositionEcsFormat();

        // A record should exist in the WI Status table for this after setup
        AutoDbEcsTestMethods autoDbEcsMethod = getAutoDbEciTestMethods();
        String wiSqlTemplate = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";
        // The PLANNED row is the one written at setup; its origin slot must equal the value
        // captured from the test data.
        String wiSqlStatement = String.format(wiSqlTemplate, wiGkey[0], "PLANNED");
        List result = autoDbEcsMethod.awaitNonEmptyResult(wiSqlStatement, 60000);

        // Assert that the setup origin position for the WI is the same as that in Autodb
        assertEquals(1, result.size());
        Map resultEntry = (Map) result.get(0);
        String originCarrierSlot = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
        assertEquals(originCarrierSlotAtStart, originCarrierSlot);

        sessionForYard1111().invokeRunnable(() -> {

            // Now update UFV platform
            UnitFacilityVisit ufv = testData.getUfv();
            // A yard position at the test data's QC platform slot, BASIC40 length.
            LocPosition qcPlatform = LocPosition.createYardPosition(
                    Preconditions.checkNotNull(ContextHelper.getThreadYard()),
                    testData.getLocSlotQcPlatform(), null, EquipBasicLengthEnum.BASIC40, true);
            // Only the cargo's last known position moves to the platform; the arrive position is
            // untouched, and the row read below must keep the original origin slot.
            ufv.updateLastKnownPositionForCargo(qcPlatform);

            // Update the WiMoveStage to trigger update
            testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        }).throwIfError();

        // Verify that the move stage is updated
        wiSqlTemplate = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";
        wiSqlStatement = String.format(wiSqlTemplate, wiGkey[0], "CARRY_READY");
        result = autoDbEcsMethod.awaitNonEmptyResult(wiSqlStatement, 60000);

        assertEquals(1, result.size());
        resultEntry = (Map) result.get(0);

        String originCarrierSlotAtPF = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
        LOGGER.info("Original OriginCarrierSlot: " + originCarrierSlotAtStart + ".after platform update OriginCarrierSlot: " + originCarrierSlotAtPF);

        assertEquals(originCarrierSlotAtStart, originCarrierSlotAtPF);

        // Now update Arrive Position of UFV
        sessionForYard1111().invokeRunnable(() -> {
            UnitFacilityVisit ufv = testData.getUfv();
            // A new arrive position on the same inbound vessel at slot "01.04.88", with the AFT
            // door key.
            LocPosition newVesselPosition = LocPosition.createLocPosition(ufv.getUfvActualIbCv(), "01.04.88", DoorDirectionEnum.AFT.getKey());
            ufv.updateArrivePosition(newVesselPosition);

            // Update the WiMoveStage to trigger update
            testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        }).throwIfError();

        // Assert that the origin position for the WI does change after changing the
        // MoveStage and Ufv Arrive Position
        wiSqlTemplate = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";
        wiSqlStatement = String.format(wiSqlTemplate, wiGkey[0], "CARRY_UNDERWAY");
        result = autoDbEcsMethod.awaitNonEmptyResult(wiSqlStatement, 60000);

        assertEquals(1, result.size());
        resultEntry = (Map) result.get(0);

        String originCarrierSlotNew = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
        // The expected origin slot ends with the slot "01.04.88" set above, so ORIGIN_CARRIER_SLOT
        // now follows the new arrive position.
        String newArrivalSlotAtEnd = "VESSEL.CLAD01.01.04.88";
        LOGGER.info("New Arrival slot: VESSEL.CLAD01.01.04.88. New OriginCarrierSlot: " + originCarrierSlotNew);
        assertEquals(newArrivalSlotAtEnd, originCarrierSlotNew);

    }
	
	
	/**
	 * On a vessel load WI whose unit is turned into a tank (type "T20", ISO group TD), checks
	 * DOOR_DIRECTION_ON_CARRIER as the WI door direction changes. AFT and FWD must match the
	 * utility's computed string; UNKNOWN and ANY must show "NA".
	 */
	public void testOrientationOnCarrierForTankContainer() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		/* Set up data for vessel loading */
		dataSet();
		
		updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);
		
		// Joined with the queue status table, so each carry WI needs its queue to have a status
		// row as well.
		String wiSqlTemplate = "select * from work_instruction_status wi, qc_work_queue_status wq" +
								" where wi.container_wi_ref = '%s'" +
								" and wi.work_queue = wq.work_queue";
		assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, _dataVslLoad.getCarryWi1Gkey()));
		assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, _dataVslLoad.getCarryWi2Gkey()));
		
        startHibernateAtYard1111();
        WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
        // Overwrites the shared _wiGkey with the first carry WI's gkey.
        _wiGkey = wi1.getWiGkey();
        wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Update the UFV's primary equipment to a tank
        UnitFacilityVisit ufv = wi1.getWiUfv();
        // Finds or creates type "T20" and sets its ISO group to TD, then makes it the equipment
        // type of the unit's primary equipment, so the unit counts as a tank.
        EquipType equipType = EquipType.findOrCreateEquipType("T20");
        equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
        Equipment equipment = ufv.getUfvUnit().getPrimaryEq();
        equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, equipType);
        ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        assertNotNull("unit facility visit is null", ufv);
        CarrierVisit cv = ufv.getUfvActualObCv();
        assertNotNull("carrier visit is null", cv);
        // Computed inside the session after the tank type, door direction and current door
        // direction are all set, so the expected string reflects all of them.
        String expectedDoorDir = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1);
        endHibernate();

        //Capture updated DOOR_DIRECTION value
        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", expectedDoorDir), 60000);

        startHibernateAtYard1111();
        // Each door change runs in its own session, so each one commits and is checked separately.
        _dataVslLoad.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
        endHibernate();

        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "NA"), 60000);

        startHibernateAtYard1111();
        _dataVslLoad.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.FWD);
        expectedDoorDir = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(_dataVslLoad.getCarryWi1());
        endHibernate();
        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", expectedDoorDir), 60000);

        startHibernateAtYard1111();
        _dataVslLoad.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.ANY);
        endHibernate();
        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "NA"), 60000);

	}
	
	/**
	 * Checks that a discharge WI's status row reads VESSEL to AGV, then that after the WI position
	 * is set to the apron slot "APRN" the next QC location reads APRON while the current one stays
	 * VESSEL.
	 */
	public void testWiLocTypeAndNextLocType() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		/* Set up data for vessel discharge */
		this.startHibernateWithUser(this.getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();
		
		 /**
         * When a carry WI is first generated and sent to ECI-Shared DB the following are true:
         * - CONTAINER_QC_LOC_TYPE has value VESSEL
         * - CONTAINER_NEXT_QC_LOC_TYPE has value AGV
         */
		
		String wiSqlTemplate = "select * from work_instruction_status wi, qc_work_queue_status wq" +
                               " where wi.container_wi_ref = '%s'" + 
                               " and wi.container_qc_loc_type = '%s'" +
                               " and wi.container_next_qc_loc_type = '%s'" +
                               " and wi.work_queue=wq.work_queue";

		this.assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey, "VESSEL", "AGV"));

		this.startHibernateWithUser(this.getEciUserContext());
		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull(threadYard);
		// The apron yard position uses the UFV's basic length, so it matches the unit's size.
		LocPosition pos = LocPosition.createYardPosition(threadYard , "APRN", null, testData.getUfv().getBasicLength(),true);
		WorkInstruction wi = testData.getCarryWi();
	    // The position is written directly through setFieldValue on WI_POSITION.
	    wi.setFieldValue(MovesField.WI_POSITION, pos);
	    this.endHibernate();
	    
	    this.assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey, "VESSEL", "APRON"));
	}

    /**
     * Builds a hazardous booked unit with stow factor "StowFactor" on a vessel load WI, then
     * checks CONTAINER_STOW_FACTOR. While hazardous it must hold the container id "06UH000001";
     * once hazardous is off and the WI is COMPLETE, it holds "StowFactor"; after the WI is set to
     * strict load, it holds the container id again.
     */
    public void testStowFactor() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        this.startHibernateAtYard1111();
        // Existing units and WIs are purged in their own session, so this test's container starts
        // fresh.
        purgeUnitAndWI();
        this.endHibernate();

        this.startHibernateAtYard1111();

        //create booked unit
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv = createUnitFacilityVisit("06UH000001", "2200");
        ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "StowFactor");
        Unit unit = ufv.getUfvUnit();
        assertNotNull("unit is null", unit);
        // create work queue for booked container
        String wqName = "wq";
        // A YARD-type queue named "wq" is made active, and a WORKING row is written for it in the
        // queue status table before the WI exists.
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");

        // create work instruction
        WorkInstruction wi = createTestWorkInstruction(wq, ufv, WiMoveKindEnum.VeslLoad, true);
        assertNotNull("wi is null", wi);
        Serializable wiGkey = wi.getWiGkey();

        GoodsBase unitGoods = unit.ensureGoods();
        Hazards unitHazards = unitGoods.getGdsHazards();
        // A Hazards entity is created and attached only when the goods have none, so a rerun
        // against existing goods does not attach a second one.
        if (unitHazards == null) {
            Hazards unitHazards2 = Hazards.createHazardsEntity();
            unitHazards2.attachHazardToEntity("GoodsBase", unitGoods.getGdsGkey());
            unitGoods.setFieldValue(UnitField.GDS_HAZARDS, unitHazards2);
        }
        unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS,  Boolean.TRUE);
        Serializable unitGoodsGkey = unitGoods.getGdsGkey();
        // The goods are saved explicitly; the WI stage change to CARRY_COMPLETE follows in the
        // same session.
        _hibernateApi.save(unitGoods);
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);

        this.endHibernate();

        AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
        // Two placeholders: WI ref and expected stow factor value.
        String sql = "select CONTAINER_STOW_FACTOR from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'" +
                     " and CONTAINER_STOW_FACTOR = '%s' ";


        List<?> wisList = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "06UH000001"),
                60000);

        assertTrue("wisList is empty", !wisList.isEmpty());
        assertNotNull("wisList.get(0) is null", wisList.get(0));

        this.startHibernateAtYard1111();
        // The goods are reloaded by the gkey captured earlier, because the earlier instance
        // belongs to a closed session.
        GoodsBase unitGoods2 = (GoodsBase) _hibernateApi.load(GoodsBase.class, unitGoodsGkey);
        unitGoods2.setFieldValue(InventoryField.GDS_IS_HAZARDOUS,  Boolean.FALSE);
        _hibernateApi.save(unitGoods2);

        WorkInstruction wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
        wiUpdate.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

        _hibernateApi.save(wiUpdate);
        this.endHibernate();

        List<?> wisList2 = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "StowFactor"), 60000);

        assertTrue("wisList2 is empty", !wisList2.isEmpty());
        assertNotNull("wisList2 is null", wisList2.get(0));

        this.startHibernateAtYard1111();

        // Only setFieldValue is needed, so the loaded WI is used as a plain Entity.
        Entity wiStrict = (Entity) _hibernateApi.load(WorkInstruction.class, wiGkey);
        wiStrict.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.TRUE);
        this.endHibernate();


        List<?> wisList3 = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "06UH000001"), 60000);

        assertTrue("wisList3 is empty", !wisList3.isEmpty());
        assertNotNull("wisList3 is null", wisList3.get(0));

    }

    /**
     * Moves a discharge carry WI to FETCH_UNDERWAY, then applies the SYSTEM_BYPASS suspend state
     * under the ECI user context. It expects the status row's hold column to read "BYPASSED".
     */
    public void testWorkInstructionSuspendState() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();

        BasicVesselDschJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();

        startHibernateAtYard1111();
        dischTestData.reset();
        // Overwrites the shared _wiGkey with the discharge carry WI's gkey.
        this._wiGkey = dischTestData.getCarryWiGkey();

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction workInstruction = dischTestData.getCarryWi();
        workInstruction.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
        endHibernate();

        // The suspend state is set in a session running as the ECI user, not the yard session.
        startHibernateWithUser(getEciUserContext());
        dischTestData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        endHibernate();
	    
        List queryForList =  findWiRecords(dischTestData.getCarryWiGkey());
       
        assertNotNull("queryForList is null", queryForList);
        assertFalse(queryForList.isEmpty());

        Map map = (Map) queryForList.get(0);

        // findWiRecords returns rows as maps with lower-case column keys such as "hold".
        String hold = (String) map.get("hold");
        assertNotNull( "hold is null", hold);
        assertEquals("WI_SUSPEND_STATE_BYPASS not equal to hold",
                "BYPASSED", hold);

    }

    /**
     * Sends a hand-built unit update event carrying a new gross weight of 25000.0 kg and expects
     * the generator to produce a work_instruction_status message for the unit's WI.
     */
    public void testUnitGrossWtUpdated() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        // Event distribution is turned off before the data reset; the gross weight event below is
        // fed straight to the generator.
        EventBusTestUtils.setEventDistribution(false);

        BasicVesselDschJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();

        startHibernateAtYard1111();
        dischTestData.reset();

        Long unitGkey = dischTestData.getUfv().getUfvUnit().getUnitGkey();
        WorkQueue wq = dischTestData.getCarryWi().getWiWorkQueue();
        AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);

        endHibernate();

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Waits until the carry WI's work queue has a queue status row before the event is sent.
        autodbEciTestMethods.assertNonEmptyResult(String.format("select * from QC_WORK_QUEUE_STATUS where " +
                "WORK_QUEUE = '%s'", autoDbWqId.toString()), 60000);

        // Unit gross weight update
        Map<MetafieldId, Serializable> unitUpdatedAttrs =  ImmutableMap.of(UnitField.UNIT_GKEY, unitGkey,
                UnitField.UNIT_GOODS_AND_CTR_WT_KG, (Serializable) 25000.0);

        IBusEvent unitGrossWtUpdatedEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(),
                "Unit", InventoryField.UNIT_GKEY, unitUpdatedAttrs);

        assertWiStatusGeneratorProducesMsgs(unitGrossWtUpdatedEvent, "work_instruction_status");


    }

    /**
     * Inserts one status row for ref "32683" with insertARecordIntoWisForRefId and reads it back
     * with findWiRecords. The assertions pin every column value that helper writes, so a change to
     * it must be matched here.
     */
    public void testLoadAutoDbEciWIData() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
        String containerWiRef = "32683";
        insertARecordIntoWisForRefId(containerWiRef);
        List queryForList =  findWiRecords(containerWiRef);
        assertNotNull(queryForList);
        Map<?, ?> map = (Map<?, ?>) queryForList.get(0);
        assertEquals("TEST0000012", (String) map.get("container_id"));
        assertEquals(606L, ((Number) map.get("container_length_cm")).longValue());
        assertEquals(259L, ((Number) map.get("container_height_cm")).longValue());
        assertEquals(2250L, ((Number) map.get("container_weight_kg")).longValue());
        assertEquals("2200", (String) map.get("container_iso"));
        assertEquals("NO", (String) map.get("is_tank"));
        assertEquals("YES", (String) map.get("rack_suitable"));
        assertEquals("NONE", (String) map.get("hold"));
        assertEquals("CLAD-load-02A", (String) map.get("work_queue"));
        assertEquals("QC101", (String) map.get("point_of_work"));
        assertEquals("LOAD", (String) map.get("move_kind"));
        assertEquals("FETCH_UNDERWAY", (String) map.get("move_stage"));
        assertEquals(1L, ((Number) map.get("order_seq")).longValue());
        assertEquals("TEST0000011", (String) map.get("logical_predecessor"));
        assertEquals("TEST0000013", (String) map.get("physical_predecessor"));
        assertEquals("CONTAINER_STOW_FACTOR field updated to 60 characters from 25", (String) map.get("container_stow_factor"));
        assertEquals(2000L, ((Number) map.get("container_weight_margin_kg")).longValue());
        // Both lift and carry references are stored as Long.MAX_VALUE; they are read back through
        // Number, so the column's numeric type does not matter.
        assertEquals(Long.MAX_VALUE, ((Number) map.get("lift_reference")).longValue());
        assertEquals(Long.MAX_VALUE, ((Number) map.get("carry_reference")).longValue());
        assertEquals("NA", (String) map.get("relative_pos_on_carrier"));
        assertEquals("0", (String) map.get("origin_carrier_slot"));
        assertEquals("CLAD01_R01.02.82", (String) map.get("destination_carrier_slot"));
        assertEquals("HIGHBOLLARD", (String) map.get("door_direction_on_carrier"));
        assertEquals(0L, ((Number) map.get("offset_to_bay_center_cm")).longValue());
        assertEquals("AGV", (String) map.get("container_qc_loc_type"));
        assertEquals("Vessel", (String) map.get("container_next_qc_loc_type"));
        assertEquals("UNKNOWN", (String) map.get("has_top_rails"));
        assertEquals("UNKNOWN", (String) map.get("has_bottom_rails"));
    }
    
    /**
     * Checks that status row updates are not repeated when nothing changed. First every field is
     * checked through two update statements; then, on a fresh row, MOVESTAGE and WORKQUEUE are
     * updated one at a time. The last-effective-update timestamp returned by each step is passed
     * to the next.
     */
    public void testNoRedundantWisUpdateCheckForEachField() {

        failIfNoAutoDbOrTeamsEci();
        final String CONTAINER_WI_REF = "32683";
        
        /*
        1. Verify all fields individually using MetaFields.
        */
        
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
        verifyUpdateOfAllFields("jdbc://updateWiStatusRecordStmtKey");
        verifyUpdateOfAllFields("jdbc://updateWiStatusRecordsForGkeyStmtKey");

        /*
        2. Verify Update of MOVESTAGE and WORKQUEUE individually.
        */
        
        // Flushing WIS Table and Re-populate with new row.
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");     
        
        // Inserting new row and getting the update timestamp.
        EciMessageMutator eciMessageMutator = getPrepopulatedWisMutatorForRefId(CONTAINER_WI_REF);
        // The first update through the record statement gives the baseline timestamp for the
        // single-field checks.
        Date lastEffectiveUpdate = updateWisAndGetUpdTimestamp(eciMessageMutator,"jdbc://updateWiStatusRecordStmtKey");
       
        // Updating MOVESTAGE only - with check for No redundant update.
        String wisUpdateStmt = "jdbc://updateWiStatusRecordsForMoveStageStmtKey";
        // Both single-field steps use the move-stage statement key; they differ in the boolean
        // argument, the field name and the new value.
        lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, wisUpdateStmt, false, lastEffectiveUpdate, "MOVESTAGE", "PUT_UNDERWAY");
        
        // Updating WORKQUEUE only - with check for No redundant update.
        lastEffectiveUpdate =  verifyUpdateOfOneField(eciMessageMutator, wisUpdateStmt, true, lastEffectiveUpdate, "WORKQUEUE", "Another WQ");
    }
    
     /**
      * Builds a vessel discharge WI on a portside berth and checks DOOR_DIRECTION_ON_CARRIER for
      * container "KIRU1000001" as the UFV door direction changes. ANY must show "UNKNOWN"; AFT and
      * FWD must match the utility's computed string, including after the unit becomes a tank.
      */
     public void testDoorDirectionOnCarrierForDischMove() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		
		//Config Bin model required for vessel discharge/shob move.
		Long binModelGkey = ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass("HNKO",
				"testdata/HAN.HNKO.HANJIN KOBE.nsd");
		assertNotNull("Bin model not found", binModelGkey);
		
		//Create basic test data for vessel discharge or shob move.
		createBasicTestDataForVesselDischOrShobMove(true);
		
        this.startHibernateAtYard1111();
        // Create vessel berthing
		ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, 
				"BM017", AFT_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);
        WorkInstruction wi1 = InventoryTestUtils.createWorkInstruction(_uyv, _dischWq, WiMoveKindEnum.VeslDisch,
                WiMoveStageEnum.PLANNED, _vesselPosition);
        Serializable wiGkey = wi1.getPrimaryKey();
        final Long ufvGkey = wi1.getWiUfv().getUfvGkey();		
        // The estimated move time is set on the new WI before the session ends; the joined query
        // below then needs exactly one row for it.
        wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
        this.endHibernate();

        String wiSqlTemplate = "select * from work_instruction_status wi," + 
                " qc_work_queue_status wq" + 
                " where wi.container_wi_ref = '%s'" + 
                " and wi.work_queue=wq.work_queue";

        this.assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey));
        
        // updateUfvDoorDirection sets the UFV door direction by gkey; for ANY the row must read
        // "UNKNOWN".
        updateUfvDoorDirection(wiGkey, ufvGkey, DoorDirectionEnum.ANY);
        AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
        String query1 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", 
        	"KIRU1000001", "UNKNOWN");
        autodbEciTestMethods.assertNonEmptyResult( query1, 60000); 
        
        updateUfvDoorDirection(wiGkey, ufvGkey, DoorDirectionEnum.AFT);
        this.startHibernateAtYard1111();
        	// Reload WI to get the latest ufv data
			WorkInstruction wi = WorkInstruction.hydrate(wi1.getPrimaryKey());
			assertNotNull(wi);
			String expectedDoorDir = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi);
     	this.endHibernate();
        final String query2 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", 
        	"KIRU1000001", expectedDoorDir);
        autodbEciTestMethods.assertNonEmptyResult( query2, 60000); 
        
        updateUfvDoorDirection(wiGkey, ufvGkey, DoorDirectionEnum.FWD);
		this.startHibernateAtYard1111();
			wi = WorkInstruction.hydrate(wi1.getPrimaryKey());
			assertNotNull(wi);
			expectedDoorDir = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi);
		this.endHibernate();
		final String query3 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", 
			"KIRU1000001", expectedDoorDir);
		autodbEciTestMethods.assertNonEmptyResult( query3, 60000);  
		
        /* Next update the EquipType on the Equipment to TankType and ensure door direction is still set properly.
        */
        this.startHibernateAtYard1111();
	        // The unit's primary equipment becomes type "T20" in ISO group TD, so the last check
	        // covers a tank with door direction AFT.
	        EquipType equipType = EquipType.findOrCreateEquipType("T20");
	        equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
	        UnitFacilityVisit ufv = (UnitFacilityVisit) Preconditions.checkNotNull(UnitFacilityVisit.hydrate(ufvGkey));
	        Equipment equipment = ufv.getUfvUnit().getPrimaryEq();
	        equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, equipType);
	    this.endHibernate();
        
        // Now that the UFV on the WI is a tank unit, set the door direction to AFT and check the orientation on carrier
        updateUfvDoorDirection(wiGkey, ufvGkey, DoorDirectionEnum.AFT);
		this.startHibernateAtYard1111();
			wi = WorkInstruction.hydrate(wi1.getPrimaryKey());
			assertNotNull(wi);
			expectedDoorDir = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi);
		this.endHibernate();
		final String query4 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'",
			"KIRU1000001", expectedDoorDir);
		autodbEciTestMethods.assertNonEmptyResult( query4, 60000);
	}

    /**
     * Puts a discharge carry WI's queue into the queue status table. Setting the WI to
     * CARRY_UNDERWAY is then expected to show that queue as EMPTY, and setting it back to
     * FETCH_UNDERWAY as WORKING.
     */
    public void testDischargeForContainerWhichOutOffTheQC() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        //Arrange - complete an Auto-TOS Work Instruction
        this.startHibernateAtYard1111();

        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.reset();
        WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
        AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);

        this.endHibernate();
        //! After flush in N4, the updates in this table happen asynchronously. Wait for their completion
        AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();

        // The queue row must exist before the stage changes, so the later status checks compare
        // against an existing row.
        autodbEciTestMethods.assertNonEmptyResult( String.format("select * from QC_WORK_QUEUE_STATUS where " +
                "WORK_QUEUE = '%s'", autoDbWqId.toString()), 60000);


        this.startHibernateAtYard1111();
        testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        this.endHibernate();

        // Queue status must read EMPTY once the carry WI is CARRY_UNDERWAY.
        String sqlNotWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where " +
                "WORK_QUEUE = '%s' and WQ_STATUS = '%s'",  autoDbWqId.toString(), "EMPTY");
        autodbEciTestMethods.assertNonEmptyResult( sqlNotWorkingQcWqForWq, 60000);

        this.startHibernateAtYard1111();
        testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
        this.endHibernate();

        // Moving the WI back to FETCH_UNDERWAY must make the queue status read WORKING again.
        String sqlWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where " +
                "WORK_QUEUE = '%s' and WQ_STATUS = '%s'",  autoDbWqId.toString(), "WORKING");
        autodbEciTestMethods.assertNonEmptyResult( sqlWorkingQcWqForWq, 60000);


    }

    /**
     * Compares the UPDATED timestamp of a discharge WI's status row and the
     * WORK_INSTRUCTION_STATUS_UPDATE trigger sequence across three changes. A move stage change
     * must advance both, while an estimated-move-time change must leave both where they were.
     */
    public void testNoRedundantWIStatusUpdate() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();

		/* Set up data for vessel discharge */
        LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
        this.startHibernateWithUser(this.getEciUserContext());
        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.reset();
        Serializable wiGkey = testData.getCarryWiGkey();
        this.endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, "step: test data setup complete");

        /**
         When a carry WI is first generated and sent to ECI-Shared DB the record with MOVE_STAGE PLANNED has an UPDATED value.
         */
        final String wisMsSqlTmpl = "select UPDATED from WORK_INSTRUCTION_STATUS where " +
                "CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s'";
        final Timestamp wisMsPlannedTs = this.getWisUpdateTsFromSql(String.format(wisMsSqlTmpl, wiGkey,
                "PLANNED"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsPlannedTs(%s)", wisMsPlannedTs));

        /**
         Make a change in the work instruction that writes into WI_status table e.g update WI move stage.
         - After the update calls, the UPDATED field in the WORK_INSTRUCTION_STATUS table should be updated with current timestamp.
         */
        disableQcWqRefreshBackgroundJobAutoScheduling();

        this.updateWiMoveStage(wiGkey, WiMoveStageEnum.CARRY_UNDERWAY);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: updateWiMoveStage(%s)", WiMoveStageEnum.CARRY_UNDERWAY));


        final Timestamp wisMsCarryTs = this.getWisUpdateTsFromSql(String.format(wisMsSqlTmpl, wiGkey,
                "CARRY_UNDERWAY"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsCarryTs(%s)", wisMsCarryTs));
        this.assertNotSame(wisMsCarryTs, wisMsPlannedTs);

        AutoDbEcsTestMethods autoDbEciTestMethods = this.getAutoDbEciTestMethods();
        // The trigger sequence is read after the CARRY_UNDERWAY update as the baseline. The EMT
        // change must leave it equal, and the PUT_UNDERWAY change must make it differ.
        Number wisTriggerSeq1 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq1(%s)", wisTriggerSeq1));

        Date timeNow = ArgoUtils.timeNow();

        /**
        Make a change to EMT field in the work instruction that does not write into WI_status table.
        - After the update calls, the UPDATED field in the WORK_INSTRUCTION_STATUS table should not change from the updated value in the previous step.                         
         */
        this.setWiEmt(wiGkey, timeNow);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: setWiEmt(%s)", timeNow));
        
        this.assertWisUpdTsStaysAt(wiGkey, wisMsCarryTs);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: assertWisUpdTsStaysAt(%s)", wisMsCarryTs));

        Number wisTriggerSeq2 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq2(%s)", wisTriggerSeq2));
        this.assertEquals("WI_STATUS table entry was updated in TRIGGER_EVENT_STATUS table",
                wisTriggerSeq1, wisTriggerSeq2);
        

        /**
        Make a change in the work instruction move stage that writes into WI_status table.
        - After the update calls, the UPDATED field in the WORK_INSTRUCTION_STATUS table should be updated
         */
        this.updateWiMoveStage(wiGkey, WiMoveStageEnum.PUT_UNDERWAY);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: updateWiMoveStage(%s)", WiMoveStageEnum.PUT_UNDERWAY));

        final Timestamp wisMsPutTs = this.getWisUpdateTsFromSql(String.format(wisMsSqlTmpl, wiGkey,
                "PUT_UNDERWAY"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsPutTs(%s)", wisMsPutTs));
        this.assertNotSame(wisMsCarryTs, wisMsPutTs);

        Number wisTriggerSeq3 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq3(%s)", wisTriggerSeq3));
        this.assertNotSame("WI_STATUS table entry was not updated in TRIGGER_EVENT_STATUS table",
                wisTriggerSeq1, wisTriggerSeq3);
    }

    /**
     * Test CONTAINER_QC_LOC_TYPE is APRON for a vessel discharge container moved to the apron.
     */
    public void testContainerQcLocType() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        BasicVesselDschJobTestData data = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();

        /* Initialize unit data for vessel discharge and initialize Yard position & ITV */
        this.startHibernateAtYard1111();
        // initYardAndChes and initUnits run in place of a full reset, and _wiGkey is overwritten
        // with the carry WI's gkey.
        data.initYardAndChes();
        data.initUnits();
        this._wiGkey = data.getCarryWiGkey();
        this.endHibernate();
        /* Move the carry container to the apron */
        this.startHibernateAtYard1111();
        // The unit is moved to the apron through the unit manager; the WI itself is not changed.
        this.getUnitManager().recordAutomatedUnitYardMove(data.getUfv(), "APRN", null, null);
        this.endHibernate();

        final AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
        // Waits until the queue status table has any row before the WI check.
        autodbEciTestMethods.assertNonEmptyResult("select * from qc_work_queue_status", 60000);

        /**
         Wait for 1 record to be reflected in the WI_STATUS table where CONTAINER_QC_LOC_TYPE is APRON
         */
        String sqlStatement = "select * from WORK_INSTRUCTION_STATUS where " +
                "CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_QC_LOC_TYPE = '%s'";
        final String sqlFetchUnderwayNextAtAgvWisForWiRef = String.format(sqlStatement, this._wiGkey, "PLANNED", "APRON");

        autodbEciTestMethods.assertNonEmptyResult(sqlFetchUnderwayNextAtAgvWisForWiRef, 60000);
    }

    /**
     * Test CONTAINER_NEXT_QC_LOC_TYPE stays AGV while the carry WI advances
     */
    public void testContainerNextQcLocType() throws BizViolation, InterruptedException {
		
		failIfNoAutoDbOrTeamsEci();

		/* Set up data for vessel discharge */
		this.startHibernateWithUser(this.getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		/**
		 When a carry WI is first generated and sent to ECI-Shared DB the following are true:
		 - MOVE_STAGE is PLANNED
		 - CONTAINER_NEXT_QC_LOC_TYPE has the value AGV
		 */

		String wiSqlTemplate = "select container_next_qc_loc_type from work_instruction_status" +
            	" where container_wi_ref = '%s' " + // WORK_INSTRUCTION.WI_GKEY
            	" and move_stage='%s'" +
            	" and container_next_qc_loc_type='%s'";
        String wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "PLANNED", "AGV");
        
        // Wait, since it can take some time for the record to appear in the WI_STATUS table
        Collection result1List = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement, 60000);
        assertNotNull("result1List is null", result1List);
        assertTrue("result1List size is not 1", result1List.size() == 1);

        // Complete the carry WI
        startHibernateAtYard1111();
    	final String heapBlockCode = "170824";
        // Heap block "170824" is found or created and marked WHEELED_HEAP, and slot "A" in it, at
        // BASIC40 length, becomes the WI position.
        final NonStackBlock heap = YardTestUtils.findOrCreateHeapBlock(heapBlockCode);
        //Set heap is wheeled
        heap.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.WHEELED_HEAP);
        LocPosition locPosition = LocPosition.createYardPosition(
            Preconditions.checkNotNull(ContextHelper.getThreadYard()),
            heapBlockCode, "A", EquipBasicLengthEnum.BASIC40, true);
        
        WorkInstruction workInstruction = testData.getCarryWi();
        workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        workInstruction.setFieldValue(MovesField.WI_POSITION, locPosition);
        // The estimated move time is refreshed together with the stage and position changes in the
        // same session.
        workInstruction.setEstimatedMoveTime(ArgoUtils.timeNow());
        
        endHibernate();


         /**
         Wait for 1 record with MOVE_STAGE CARRY_COMPLETE and CONTAINER_NEXT_QC_LOC_TYPE AGV
         */
        String wiSqlStatement1 = String.format(wiSqlTemplate, wiGkey, "CARRY_COMPLETE", "AGV");
        Collection result2 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement1, 60000);
        assertNotNull("results2 is null", result2);
        assertTrue("results2 size is not 1", result2.size() == 1);

        // mark WI put underway
        startHibernateAtYard1111();
        WorkInstruction workInstruction1 = testData.getCarryWi();
        workInstruction1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        workInstruction1.setEstimatedMoveTime(ArgoUtils.timeNow());
        endHibernate();

        String wiSqlStatement2 = String.format(wiSqlTemplate, wiGkey, "PUT_UNDERWAY", "AGV");


		/**
		 Wait for 1 record with MOVE_STAGE PUT_UNDERWAY and CONTAINER_NEXT_QC_LOC_TYPE AGV
		 */
		Collection result3 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, 60000);
        	assertNotNull("result3 is null", result3);
        	assertTrue("result3 size is not 1", result3.size() == 1);
	}

    /**
     * With a vessel load carry WI on ITV 123, checks CONTAINER_QC_LOC_TYPE through four CHE
     * states. Manned and at ship to drop gives TRUCK_AT_QC; automated gives AGV; manned heading to
     * ship gives TRUCK; kind AGV gives AGV. Each CHE change is made in the same session as a WI
     * move stage change.
     */
    public void testContainerQcLocTypeForTruckAtQc() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        /* Initialize unit data for vessel load and initialize Yard position & ITV */
        this.startHibernateAtYard1111();
        data.initYardAndChes();
        data.initUnits();
        this._wiGkey = data.getCarryWiGkey();

        this.endHibernate();

        this.startHibernateAtYard1111();
        /* Create ITV and assign a planned work instruction */
        Che itvChe = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        assertNotNull("itvChe is null", itvChe);
        itvChe.updateCheKindEnum(CheKindEnum.ITV);
        itvChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTODROPCNTR);


        // A SENDING ITV_DELIVER assignment for the ITV is attached to the carry WI, so the WI's
        // location type is worked out from this CHE.
        WorkAssignment workAssignment = WorkAssignment.create(itvChe, WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_DELIVER);

        WorkInstruction wi = data.getCarryWi();
        wi.updateWiItvWorkAssignment(workAssignment);

        this.endHibernate();
        //! After flush in N4, the updates in this table happen asynchronously. Wait for their completion
        AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
        autodbEciTestMethods.assertNonEmptyResult("select * from qc_work_queue_status", 60000);

        /**
         When the carry WI is on a manned ITV at the ship the CONTAINER_QC_LOC_TYPE is TRUCK_AT_QC.
         */
        String sqlStatement = "select * from work_instruction_status where container_wi_ref = '%s'" +
                " and container_qc_loc_type = '%s'";
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "TRUCK_AT_QC"), 60000);


        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = data.getCarryWi();
            wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

            /* Update the CHE */
            Che itvChe1 = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
            // Confirms the CHE is still manned from the previous step before making it automated.
            assertFalse(itvChe1.isAutomatedChe());
            itvChe1.setCheIsAutomated(true);
        }).throwIfError();

        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "AGV"), 60000);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = data.getCarryWi();
            wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            /* Update the CHE */
            Che itvChe1 = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
            // Confirms the automated flag persisted across sessions before switching the CHE back
            // to manned and to TOSHIPTODROPCNTR.
            assertTrue(itvChe1.isAutomatedChe());
            itvChe1.setCheIsAutomated(false);
            itvChe1.setCheJobStepStateEnum(CheJobStepStateEnum.TOSHIPTODROPCNTR);
        }).throwIfError();

        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "TRUCK"), 60000);

        sessionForYard1111().invokeRunnable(() -> {
            /* Update the CHE */
            Che che = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
            // The CHE kind changes to AGV and both the CHE and the WI are saved explicitly before
            // the session ends.
            che.updateCheKindEnum(CheKindEnum.AGV);
            _hibernateApi.save(che);

            WorkInstruction wi2 = data.getCarryWi();
            wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
            _hibernateApi.save(wi2);
        }).throwIfError();

        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "AGV"), 60000);
    }

    /**
     * Computes the WI door direction on the carrier for a vessel load directly, with no polling,
     * across four berthings. Starboard with BM017 fore and BM002 aft gives LOWBOLLARD; starboard
     * with the offsets swapped gives HIGHBOLLARD; portside with BM002 fore and BM017 aft gives
     * HIGHBOLLARD; portside with BM017 at the aft offset first gives LOWBOLLARD.
     */
    public void testDoorDirectionOnCarrierForLoadMove() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        deleteN4Tables();
        dataSet();

        // The carry WIs move to FETCH_UNDERWAY with the same 30 offset used in the tank test.
        updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);

        this.startHibernateAtYard1111();

        /* Set isTandemWithNext off on Carry1 */
        WorkInstruction wi1 = this._dataVslLoad.getCarryWi1();
        this._wiGkey = wi1.getWiGkey();
        // Tandem-with-next is turned off and the door direction set to AFT before any berthing,
        // and these stay fixed while only the berthing varies.
        wi1.updateWiIsTandemWithNext(false);

        // set the unit door orientation to AFT
        wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Get the unit facility visit
        UnitFacilityVisit ufv = wi1.getWiUfv();
        assertNotNull("unit facility visit is null", ufv);
        
        /* Add VesselBerthing to Vessel Visit */
        VesselDataLayoutFor3C.create3cBerthsWithBollards();
        _vvd = VesselVisitDetails.resolveVvdFromCv(this._dataVslLoad.getUfv1().getUfvIntendedObCv());
        assertNotNull(_vvd);
        
        // The arguments are berth "DS2", the first bollard and its offset, the second bollard and
        // its offset, then the berth side.
        ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM017", FORE_BOLLARD_OFFSET_STARBOARD, 
        	"BM002", AFT_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);
        
        final String doorDirectionW1 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1);
        assertNotNull("orientation is null", doorDirectionW1);
        assertEquals("LOWBOLLARD", doorDirectionW1);
        
        ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", AFT_BOLLARD_OFFSET_STARBOARD, 
        	"BM017", FORE_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);
        final String doorDirectionW2 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1);
        assertNotNull("orientation is null", doorDirectionW2);
        assertEquals("HIGHBOLLARD", doorDirectionW2);
        
        this.endHibernate();

        /* Reload Carry1 and check the portside berthings */
        this.startHibernateAtYard1111();
        // In a new session the WI is fetched with get by gkey, and the two portside cases are
        // computed on that instance.
        WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, this._wiGkey);
        
        ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, 
        	"BM017", AFT_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);
        final String doorDirectionW3 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi3);
        assertNotNull("orientation is null", doorDirectionW3);
        assertEquals("HIGHBOLLARD", doorDirectionW3);
        
        ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM017", AFT_BOLLARD_OFFSET_PORTSIDE, 
        	"BM002", FORE_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);
        final String doorDirectionW4 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi3);
        assertNotNull("orientation is null", doorDirectionW4);
        assertEquals("LOWBOLLARD", doorDirectionW4);
     
        this.endHibernate();
    }

    /**
     * Creates a ShiftOnBoard WI from the vessel to the same vessel, inserts its status row by
     * hand, then sets door direction AFT and stage FETCH_UNDERWAY. It expects
     * DOOR_DIRECTION_ON_CARRIER to read "NA" for container "KIRU1000001".
     */
    public void testDoorDirectionOnCarrierForShobMove() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		
		//Create basic test data for vessel discharge or shob move.
		createBasicTestDataForVesselDischOrShobMove(false);

        this.startHibernateAtYard1111();

		  // create a work instruction from vessel to vessel
        WorkInstruction wi1 = InventoryTestUtils.createWorkInstruction(_uyv, _dischWq, WiMoveKindEnum.ShiftOnBoard,
                WiMoveStageEnum.PLANNED, _vesselPosition);
        assertEquals("From vessel to same vessel:", WiMoveKindEnum.ShiftOnBoard,	wi1.getWiMoveKind());
        final Serializable wiGkey = wi1.getPrimaryKey();
		// The row is inserted under the new WI's gkey before the update, so the update acts on an
		// existing row.
		insertARecordIntoWisForRefId(wiGkey.toString());
        
		this.startHibernateAtYard1111();
        WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));
		wi.updateWiDoorDirection(DoorDirectionEnum.AFT);
		wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		
		//Door direction updated as N/A
        this.endHibernate();
        
        String expectedDoorDir = "NA";
		final String query1 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", 
			"KIRU1000001", expectedDoorDir);
		this.getAutoDbEciTestMethods().assertNonEmptyResult( query1, 60000);  
	}

    /**
     * Dispatches an AGV carry move and an ASC move on inter-block data and waits for both orders.
     * It then marks the AGV as at its destination by setting TIME_AT_DESTINATION on an inserted
     * AGV_COMMANDS row, and moves the ASC WI to another transfer point in the same lane. The AGV
     * order location must then equal the new to-position transformed into the shared-database
     * format.
     */
    public void testWiPositionUpdateAfterAgvReachedDestination() throws BizViolation, InterruptedException {

        //test depends on a yard rack lane with 2 TPs
        failIfNoAutoDbOrTeamsEci();

        /* Set up data for inter block */
        this.startHibernateWithUser(this.getEciUserContext());
        BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();

        data.reset();
        // Racks are set up at the origin transfer zone before the moves are dispatched.
        ControlTestUtils.setupRacks(data.getOriginTzName());
        this.endHibernate();

        LogUtils.forceLogAtInfo(LOGGER, "dispatch AGV move");
        // send the agv move to AGV_ORDERS
        this.startHibernateWithUser(this.getEciUserContext());
        WorkAssignment agvWa = data.dispatchCarryWi();
        // Both the AGV and the ASC assignments are set to SENDING, and the order records are then
        // waited for.
        agvWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
        Long agvWaGkey = (Long) agvWa.getWorkassignmentGkey();

        this.endHibernate();

        LogUtils.forceLogAtInfo(LOGGER, "dispatch ASC move");
        // send the asc move to ASC_ORDERS
        this.startHibernateWithUser(this.getEciUserContext());
        // The ASC WI is taken as the unit yard visit's next work instruction; assertNotNull fails
        // the test if there is none.
        WorkInstruction ascWi = data.getUyv().getNextWorkInstruction();
        assertNotNull(ascWi);
        Serializable ascWiGkey = ascWi.getWiGkey();
        WorkAssignment ascWa = ControlTestUtils.findOrCreateWorkAssignment(data.getFetchChe(), ascWi);
        ascWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
        this.endHibernate();

        LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS and ASC_ORDERS entries in AutoDb database");
        this.waitAndAssertForAutoDbData(data.getCarryWiGkey(), ascWiGkey);

        //get the agv order gkey
        //Since we don't have the AGV Gkey, we just find a record that matches the WA
        String agvOrderGkeyQuery = "select ORDER_GKEY from AGV_ORDERS where WA_REF = " + agvWaGkey;
        List qr = getAutoDbEciTestMethods()
                .waitForQueryResult(agvOrderGkeyQuery, 60000);
        Assert.assertEquals(1, qr.size());
        Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);
        // EciMessageAccessor reads ORDER_GKEY from the row map as a Long.
        Long agvOrderGkey = EciMessageAccessor.getEciMessageFieldValue(Long.class, entry, "ORDER_GKEY");
        assertNotNull(agvOrderGkey);

        EcsDbDatabaseHelper autodbDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();

        insertAnAgvCommandsRecord(autodbDatabaseHelper, data.getCarryCheName(), agvOrderGkey);

        // TIME_AT_DESTINATION is set to the row's own UPDATED value, which makes it non-null; the
        // query after it waits for that state.
        autodbDatabaseHelper.execute(String.format("update AGV_COMMANDS set TIME_AT_DESTINATION = UPDATED " +
                        "where ORDER_GKEY = %s",
                agvOrderGkey));

        String sqlForAgvCommandHasNotNullTimeAtDest = String.format("select * from AGV_COMMANDS where " +
                "ORDER_GKEY = %s and TIME_AT_DESTINATION is not null", agvOrderGkey);

        getAutoDbEciTestMethods().assertNonEmptyResult(sqlForAgvCommandHasNotNullTimeAtDest, 60000);

        LogUtils.forceLogAtInfo(LOGGER, "update ASC move position");
        // change ASC Wi planned destination
        this.startHibernateWithUser(this.getEciUserContext());

        // Update position to another TP in the same lane
        ascWi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(ascWiGkey));
        LocPosition plannedDestination = ascWi.getWiToPosition();
        assertNotNull(plannedDestination);
        boolean isRack = plannedDestination.isRack();
        // The TP type argument is the negation of whether the current destination is a rack.
        // checkNotNull fails the test if the lane has no such TP, and the comment at the top says
        // the test needs a lane with two TPs.
        AbstractBin anotherTpInSameLane = Preconditions.checkNotNull(
                ControlUtils.getTpByTypeAndLane(plannedDestination.getPosBin(), null, !isRack, true));
        // The new destination keeps the old orientation, with BASIC40 length and tier 1.
        LocPosition newPlannedDestination = LocPosition.createYardPosition(
                Preconditions.checkNotNull(ContextHelper.getThreadYard()), anotherTpInSameLane,
                plannedDestination.getPosOrientation(),
                EquipBasicLengthEnum.BASIC40, 1L);
        ascWi.updatePosition(newPlannedDestination);
        this.endHibernate();

        LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS record to reflect planned destination");

        this.startHibernateWithUser(this.getEciUserContext());

        // Build the value object for the toPosSlot node
        ValueObject toPosVaoAfter = new ValueObject("");
        ascWi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(ascWiGkey));
        toPosVaoAfter.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
        toPosVaoAfter.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV);
        toPosVaoAfter.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC40);


        // Transform the new PosSlot and ensure that it matches the new AGV order location
        String autodbUpdatedToTz = (String) EciExtensionUtils.transformN4ToEci(
                getAutoDbEciAdapterId(), InventoryBizMetafield.WI_TO_POS_SLOT, toPosVaoAfter);
        assertNotNull(autodbUpdatedToTz);
        this.endHibernate();

        // The WI ref is passed as a string; the final true is forwarded to
        // assertAgvOrdersRecordLocation as it stands.
        assertAgvOrdersRecordLocation(data.getCarryWiGkey().toString(), autodbUpdatedToTz, true);
    }

    /**
     * Dispatches an intra-block carry WI, waits for CARRY_READY, moves the WI to yard slot
     * "010121.1"/"A" at BASIC20, and sends a position event. It expects a status message and an
     * ASC order position update whose ASCORD_DOORDIRECTIONINYARD reads "LOWROW".
     */
    public void testAscOrderDoordirectionInYardWhenWiPositionChanged() throws BizViolation {

        failIfNoAutoDbOrTeamsEci();

        BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();

        this.startHibernateAtYard1111();
        testData.reset(true);
        testData.dispatchCarryWi();
        testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
        this.endHibernate();
        
        this.getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS " +
                        "where CONTAINER_WI_REF in(%s) and " +
                        "MOVE_STAGE = '%s'", testData.getCarryWiGkey(), "CARRY_READY"), 60000);
        
        this.startHibernateAtYard1111();
        // The new position is a 20-foot slot in row "A" of "010121.1"; the door direction checked
        // below is worked out from this position.
        LocPosition newLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010121.1", "A", EquipBasicLengthEnum.BASIC20, true);
        testData.getCarryWi().updateWiPosition(newLocPosition);
        this.endHibernate();
        
        this.startHibernateAtYard1111();

        Map<MetafieldId, Object> wiNewLocPosition = new HashMap<>(1);
        Map<MetafieldId, Serializable> ascWiAttrs =  ImmutableMap.of(MovesField.WI_GKEY, testData.getCarryWi().getPrimaryKey(),
                MovesField.WI_POSITION, (Serializable) wiNewLocPosition);
        IBusEvent ascWiUpdateEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkInstruction",
                MovesField.WI_GKEY, ascWiAttrs);
        
        // Only the two message names are checked here; the message contents are read separately
        // below.
        assertWiStatusGeneratorProducesMsgs(ascWiUpdateEvent, "work_instruction_status", "asc_orders_update_pos");
        
        // inspect the generated DB messages to see the door direction in yard
        List<Map<String, Object>> generatedEciMessages = getWiStatusGeneratedEciMessages(ascWiUpdateEvent);
        assertTrue(!generatedEciMessages.isEmpty());
        
        // The first generated message is read as the ASC order message.
        Map<String, Object> ascOrderMsg = generatedEciMessages.get(0);
        assertEquals("LOWROW", ascOrderMsg.get("ASCORD_DOORDIRECTIONINYARD"));
        
        this.endHibernate();

    }

    /**
     * Makes the intra-block carry CHE an automated RTG, dispatches and lifts the container to
     * CARRY_UNDERWAY, then expects a position event to produce the same status and ASC order
     * position messages as for an ASC.
     */
    public void testAscOrderUpdatePosForRtg() throws BizViolation {
    
        failIfNoAutoDbOrTeamsEci();
        BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();

        sessionForYard1111().invokeRunnable(() -> {
            testData.reset(true);
            Che rtgChe = testData.getCarryChe();
            rtgChe.updateCheKindEnum(CheKindEnum.RTG);
            rtgChe.setCheIsAutomated(true);
            testData.dispatchCarryWi();
            testData.completeAscLiftContainer(WiMoveStageEnum.CARRY_UNDERWAY);
        }).throwIfError();
        
        sessionForYard1111().invokeRunnable(() -> {
            Map<MetafieldId, Object> wiNewLocPosition = new HashMap<>(1);
            // Entry order in ImmutableMap.of does not matter for lookups; here WI_POSITION is
            // listed before WI_GKEY.
            Map<MetafieldId, Serializable> ascWiAttrs =  ImmutableMap.of(MovesField.WI_POSITION, (Serializable) wiNewLocPosition,
                    MovesField.WI_GKEY, testData.getCarryWi().getPrimaryKey());
            IBusEvent ascWiUpdateEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkInstruction",
                    MovesField.WI_GKEY, ascWiAttrs);
            assertWiStatusGeneratorProducesMsgs(ascWiUpdateEvent, "work_instruction_status", "asc_orders_update_pos");
        }).throwIfError();
    }

    /**
     * Test CONTAINER_QC_LOC_TYPE for:
     * Manned ITV at the QC - TRUCK_AT_QC
     * Automated ITV - AGV
     * Manned ITV - TRUCK
     */
    public void testContainerQcLocTypeForVariousWiPositions() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        /* Initialize unit data for vessel load and initialize Yard position & ITV */
        sessionForYard1111().invokeRunnable(() -> {
            data.initYardAndChes();
            data.initUnits();
            // Assigning the inherited _wiGkey field inside the lambda is allowed, because only
            // locals must be effectively final.
            this._wiGkey = data.getCarryWiGkey();
        });

        sessionForYard1111().invokeRunnable(() -> {
            /* Create ITV and assign a planned work instruction */
            Che itvChe = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
            assertNotNull("itvChe is null", itvChe);
            itvChe.updateCheKindEnum(CheKindEnum.ITV);
            itvChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTODROPCNTR);

            WorkAssignment workAssignment = WorkAssignment.create(itvChe, WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_DELIVER);

            WorkInstruction wi = data.getCarryWi();
            wi.updateWiItvWorkAssignment(workAssignment);

        });

        //! After flush in N4, the updates in this table happen asynchronously. Wait for their completion
        AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
        autodbEciTestMethods.assertNonEmptyResult("select * from qc_work_queue_status", 60000);

        /**
         When the carry WI is on a manned ITV at the ship the CONTAINER_QC_LOC_TYPE is TRUCK_AT_QC.
         */
        String sqlStatement = "select * from work_instruction_status where container_wi_ref = '%s'" +
                " and container_qc_loc_type = '%s'";
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "TRUCK_AT_QC"), 60000);


        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = data.getCarryWi();
            wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

            /* Update the CHE */
            Che itvChe1 = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
            assertFalse(itvChe1.isAutomatedChe());
            itvChe1.setCheIsAutomated(true);
        }).throwIfError();

        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "AGV"), 60000);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = data.getCarryWi();
            wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            /* Update the CHE */
            Che itvChe1 = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
            assertTrue(itvChe1.isAutomatedChe());
            itvChe1.setCheIsAutomated(false);
            itvChe1.setCheJobStepStateEnum(CheJobStepStateEnum.TOSHIPTODROPCNTR);
        });

        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "TRUCK"), 60000);

        sessionForYard1111().invokeRunnable(() -> {
            /* Update the CHE */
            Che che = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
            che.updateCheKindEnum(CheKindEnum.AGV);
            _hibernateApi.save(che);

            WorkInstruction wi2 = data.getCarryWi();
            wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
            _hibernateApi.save(wi2);
        });

        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, this._wiGkey, "AGV"), 60000);
    }

    /**
     * Loads two discharge moves on different queues, with estimated move times 5 and 100 minutes
     * ahead. Only the near WI and its queue must appear in the status tables. After the two WIs
     * swap queues and their estimated move times are cleared, the near WI must appear as PLANNED
     * on the other queue.
     */
    public void testWiMovedFromImminentWqToFarAheadWq() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        // N4 model tables and both status tables are emptied, so the empty-result check below
        // starts from a clean table.
        deleteN4Tables();
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
        getAutoDbEciTestMethods().truncateDbEcsTables("QC_WORK_QUEUE_STATUS");

        // The AHT pool name is set before the provider builds the discharge moves from the XML.
        ControlTestUtils.setAhtPoolName("AGVD2B");
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null
                , TEST_D2B_SCHEDULER_DISC_DATA_TWO_MOVES_XML, null, null, null,
                null, null, null);

        final BasicVesselDschOnAgvJobTestData dschList1 = testdataProvider.getVesselDischargeMoveList().get(0);

        final BasicVesselDschOnAgvJobTestData dschList2 = testdataProvider.getVesselDischargeMoveList().get(1);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = dschList1.getCarryWi();
            WorkInstruction wi2 = dschList2.getCarryWi();
            // Estimated move times of +5 and +100 minutes put the first WI near and the second far
            // ahead.
            wi1.setEstimatedMoveTime(ArgoTestUtil.incrementByMinute(ArgoUtils.timeNow(), 5));
            wi2.setEstimatedMoveTime(ArgoTestUtil.incrementByMinute(ArgoUtils.timeNow(), 100));
        }).throwIfError();


        // One-element arrays hold the values read inside the lambda below for use in the SQL
        // afterwards.
        final Serializable[] wiGkey1 = new Serializable[1];
        final Serializable[] wiGkey2 = new Serializable[1];

        final String[] autoDbWqId1 = new String[1];
        final String[] autoDbWqId2 = new String[1];

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = dschList1.getCarryWi();
            WorkInstruction wi2 = dschList2.getCarryWi();

            WorkQueue wq1 = wi1.getWiWorkQueue();
            WorkQueue wq2 = wi2.getWiWorkQueue();

            // assertNotSame compares the two queue objects by reference.
            assertNotSame("Expected the WQs should be different ", wq1, wq2);

            wq1.setActive(true);
            wq2.setActive(true);

            autoDbWqId1[0] = AutoDbWqId.of(wq1).toString();
            autoDbWqId2[0] = AutoDbWqId.of(wq2).toString();

            wiGkey1[0] = wi1.getWiGkey();
            wiGkey2[0] = wi2.getWiGkey();

            // wi1 is not tandem with the next WI
            wi1.updateWiIsTandemWithNext(false);
        }).throwIfError();

        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE" +
                " = '%s'", autoDbWqId1[0]), 60000);

        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where " +
                "CONTAINER_WI_REF in(%s) and WORK_QUEUE = '%s'", wiGkey1[0], autoDbWqId1[0]), 60000);


        // The far ahead WI is not reflected yet
        getAutoDbEciTestMethods().assertEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where " +
                "CONTAINER_WI_REF in(%s) and WORK_QUEUE = '%s'", wiGkey2[0], autoDbWqId2[0]), 60000);


        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = dschList1.getCarryWi();
            WorkInstruction wi2 = dschList2.getCarryWi();

            // Each WI is given the other's queue pkey through WI_WQ_PKEY, and both estimated move
            // times are then cleared.
            wi1.setFieldValue(MovesField.WI_WQ_PKEY, wi2.getWiWorkQueue().getWqPkey());
            wi2.setFieldValue(MovesField.WI_WQ_PKEY, wi1.getWiWorkQueue().getWqPkey());

            wi1.setEstimatedMoveTime(null);
            wi2.setEstimatedMoveTime(null);
        }).throwIfError();

        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE" +
                " = '%s'", autoDbWqId1[0]), 60000);

        // The first WI must now be PLANNED on the second WI's queue.
        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where " +
                "CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and WORK_QUEUE = '%s'", wiGkey1[0], "PLANNED", autoDbWqId2[0]), 60000);

    }


    /**
     * Creates a yard-born container with a vessel arrive position and a discharge WI on an active
     * queue. It checks that no status row exists for the WI, then deletes it and expects a row
     * with stage NONE and a null queue.
     */
    public void testWiStatusTableDuringDelete() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        purgeUnitAndWI();
        deleteN4Tables();
        WorkInstruction wi =
                (WorkInstruction) sessionForYard1111()
                        .invokeCallable(() -> {
                            // invokeCallable returns the created WI through getResult after
                            // throwIfError; everything inside runs in one yard session.
                            Container ctr = Container.findOrCreateContainer("06UH000005", "2200",
                                    DataSourceEnum.TESTING);

                            Facility facility = Preconditions.checkNotNull(ContextHelper.getThreadFacility());
                            ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);

                            UnitFacilityVisit ufv =
                                    getUnitManager().createYardBornUnit(facility, ctr, "M90242.1" , null);

                            String wqName = "wq";
                            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.DISCH);
                            wq.setActive(true);
                            wq.updateWqPosLocType(LocTypeEnum.VESSEL);
                            // A WORKING row for the new queue is written to the queue status table
                            // before the WI is created.
                            insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");

                            CarrierVisit cv = createTestVesselVisit("SPRVV01", "HANJIN");
                            // Arrive position slot "010484" on the new vessel visit, with no door
                            // direction.
                            LocPosition locPosition4 = LocPosition.createLocPosition(cv, "010484",
                                    null);
                            ufv.updateArrivePosition(locPosition4);


                            return createTestWorkInstruction(wq, ufv, WiMoveKindEnum.VeslDisch, false);
                        }).throwIfError().getResult();


        final Serializable[] wiGkeys = new Serializable[1];
        final Serializable[] wqStr = new Serializable[1];
        // The gkey and queue id are read in a second session from the WI returned by the first.
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys[0] = wi.getWiGkey();
            wqStr[0] = AutoDbWqId.of(wi.getWiWorkQueue()).toString();
        }).throwIfError();

        // Check work instructions are not reflected in database prior to commit
        String sqlWisForTwoRefIds = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)",
                wiGkeys[0]);
        LogUtils.forceLogAtInfo(LOGGER, String.format("confirm new WIs(%s) are not reflected in ECI Shared Database", wiGkeys[0]));
        // Waits for 10000 ms, shorter than the 60000 used for non-empty checks, to confirm no row
        // appears for the WI before the delete.
        getAutoDbEciTestMethods().assertEmptyResult(sqlWisForTwoRefIds, 10000);

        /*
		 *  Delete the WI
       	 */
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);

            // The WI is loaded by gkey and deleted in a new session; the flush sends the delete
            // before the session ends.
            _hibernateApi.delete(wi1);

            _hibernateApi.flush();
        }).throwIfError();


        String wqSqlTemplate1 = "select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'  and MOVE_STAGE = '%s'" +
                " and WORK_QUEUE is NULL";
        // The delete must leave exactly one row for the WI with stage NONE and WORK_QUEUE null.
        this.assertSqlProducesExactlyOneRecord(String.format(wqSqlTemplate1, wiGkeys[0], "NONE"));

        LogUtils.forceLogAtInfo(LOGGER, "test ended successfully");
    }


    /**
     * Test VesselLoad with Container Loc type set as heap block
     */
    public void testVesselLoadContainerLocTypeFromHeapBlock() {
        failIfNoAutoDbOrTeamsEci();

        BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        /* Initialize unit data for vessel load and initialize Yard position & ITV */
        sessionForYard1111().invokeRunnable(() -> {
            data.initYardAndChes();
            data.initUnits();
            this._wiGkey = data.getCarryWiGkey();
            // The carry WI's queue is made active, and a WORKING queue status row is written for
            // it in a separate session.
            data.getCarryWi().getWiWorkQueue().setActive(true);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() ->
                insertIntoQcWqStatusAutoDb(AutoDbWqId.of(data.getCarryWi().getWiWorkQueue()).toString(), "WORKING")).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            final String heapBlockCode = "170824";
            final NonStackBlock heap = YardTestUtils.findOrCreateHeapBlock(heapBlockCode);
            //Set heap is wheeled
            heap.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.WHEELED_HEAP);
            LocPosition locPosition = LocPosition.createYardPosition(
                    Preconditions.checkNotNull(ContextHelper.getThreadYard()),
                    heapBlockCode, "A", EquipBasicLengthEnum.BASIC40, true);

            WorkInstruction wi = data.getCarryWi();
            // Only the unit's last known position moves to the heap; the WI position itself is not
            // set.
            wi.getWiUfv().updateLastKnownPosition(locPosition, null);
            wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
            // Confirms the WI has no ITV assignment, so no CHE supplies the location type.
            assertNull(wi.getWiItvWorkAssignment());

        }).throwIfError();

        //! After flush in N4, the updates in this table happen asynchronously. Wait for their completion
        String sqlStatement = "select * from WORK_INSTRUCTION_STATUS where " +
                "CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_QC_LOC_TYPE is NULL";
        final String sqlFetchUnderwayNextAtAgvWisForWiRef = String.format(sqlStatement, this._wiGkey, "CARRY_READY");

        this.getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtAgvWisForWiRef, 60000);
    }

}
