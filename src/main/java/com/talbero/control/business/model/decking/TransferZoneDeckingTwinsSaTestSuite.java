package com.talbero.control.business.model.decking;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Transfer zone decking tests for twinned vessel-load work instructions: each twin pair gets
 * transfer zone work instructions, and the tests check which transfer zone bins they land in.
 * <p>
 *  Title: TransferZoneDeckingTwinsSaTestSuite
 *  Description: Test cases related to transfer zone work instructions with twins
 * <p>
 * Transfer-zone decking tests for a twinned pair of vessel-load work instructions on a straddle
 * transfer-zone block served by an ASC block.
 * <p>
 * Checks where twin moves are decked in an end transfer zone as door directions change, for loads,
 * discharges and discharges through the platform.
 * <p>
 * Each test builds its yard setup in separate sessions, calls
 * findOrCreateRequiredTransferWorkInstruction, and checks the TZ bins chosen for twinned work
 * instructions. Every test purges its units in a finally block, so the equipment ids can be reused
 * by later tests and runs.
 * <p>
 * Twin-lift decking tests for the end transfer zone. Each test commits its setup in separate
 * sessions, runs the control manager on only the first WI of a twin pair, and checks the TZ work
 * instructions it returns and the bins set on the source WIs.
 * <p>
 * Transfer-zone decking tests for twinned work instructions whose halves belong to two ASC blocks,
 * 0A (TZ block WA) and 0B (TZ block WB).
 * <p>
 * This unit test validates automated generation of Transfer Zone WIs for import and export twins.
 * <p>
 * These tests run twin load WIs through transfer zone decking. Each phase runs in its own session.
 * <p>
 * Scenario test for transfer zone decking of twin load moves. Every step runs in its own Hibernate
 * session opened at yard 1111, so entities are reloaded by primary key after each endHibernate
 * instead of being reused.
 * <p>
 * Exercises twin load decking into the wheeled transfer zone "WC", which is paired with the ASC
 * block "0CCMP" on its high-row side. Both blocks face east and every unit's door is set to west.
 * <p>
 * Decks twinned load containers into the wheeled transfer zone "WC" of block "0CCMP", then checks
 * where REFINE re-decking puts each twin once its partner has already landed.
 * <p>
 * Each test step runs in its own Hibernate session and reloads entities by primary key, because
 * objects from a closed session are not reused.
 * <p>
 * Test cases for testing transfer zone decking of twin work instructions on an ASC.
 * <p>
 * Exercises transfer-zone decking of two twinned inter-block yard moves that start in the same ASC
 * block and end in different blocks.
 * <p>
 * Tests transfer-zone decking for twinned load and discharge instructions across two ASC blocks.
 * 0G has WG on its low row and LG on its high row; 0H has WH low and LH high.
 * <p>
 * Test suite for transfer zone decking in twin-move scenarios.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

	/**
	 * Entity keys carry state from one transaction to the next, since every pt.invoke opens a
	 * fresh transaction and entities are reloaded by key.
	 */
	private Long _wiKey1;
	private Long _wiKey2;
	private Long _wiKey3;
	private Long _wiKey4;

	private Long _ufvKey1;
	private Long _ufvKey2;
	private Long _ufvKey3;
	private Long _ufvKey4;

	private long _cheAscKey;

	private static final String UFV_PREFIX           = "TEST";
	private static final String BLOCK_PREFIXA        = "0A";
	private static final String BLOCK_PREFIXB        = "0B";
	private static final String BLOCK_PREFIXC        = "0C";
	private static final String BLOCK_PREFIXD        = "0D";
	private static final String BLOCK_PREFIXE        = "0E";
	private static final String BLOCK_PREFIXF        = "0F";
	private static final String BLOCK_PREFIXG        = "0G";
	private static final String BLOCK_PREFIXH        = "0H";
	private static final String BLOCK_PREFIXI        = "0I";
	private static final String BLOCK_PREFIXK        = "0K";
	private static final String TZ_WS_NAMEA          = "WA";
	private static final String TZ_SD_NAMEA          = "SA";
	private static final String TZ_WS_NAMEB          = "WB";
	private static final String TZ_WS_NAMEC          = "WC";
	private static final String TZ_WS_NAMED          = "WD";
	private static final String TZ_WS_NAMEE          = "WE";
	private static final String TZ_WS_NAMEF          = "WF";
	private static final String TZ_SD_NAMEI          = "SI";
	private static final String TZ_SD_NAMEK          = "SK";
	private static final String TZ_WS_NAMEG          = "WG";
	private static final String TZ_LS_NAMEG          = "LG";
	private static final String TZ_WS_NAMEH          = "WH";
	private static final String TZ_LS_NAMEH          = "LH";
	private static final String YARD_MODEL_CODE      = "89748";

	/**
	 * JUnit Constructor
	 */
	public TransferZoneDeckingTwinsSaTestSuite( final String name ) {
		super( name );
	}

	public static Test suite() {
		return new TestSuite( TransferZoneDeckingTwinsSaTestSuite.class );
	}


	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Decker debug logging helps when a bin assertion fails.
		Logger.getLogger( TransferZoneDeckingTwinsSaTestSuite.class.getName() ).setLevel( Level.DEBUG );
		LogUtils.setLogLevel( "com.talbero.extension.decking.yard.tz", Level.DEBUG );	}

	/**
	 * This test verifies successful creation of outbound transfer zone twins when the origin positions
	 * to the same transfer zone and they are planned to different rows.
	 *
	 * @throws BizViolation
	 */
	public void testCreateOutboundEndTransferZoneTwinWorkInstructions( ) throws BizViolation {

		String equipmentId1= "TEST0A01";
		String equipmentId2 = "TEST0A02";
		String equipmentId3 = "TEST0A03";
		String equipmentId4 = "TEST0A04";


		try {
			startHibernateAtYard1111();

			// Create ASC and TZ block.
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			// The ASC block must be tied only to WA. A leftover association to another transfer
			// zone could send units elsewhere and break the WA bin checks.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			// Clears old decking history so the history checks at the end see only records written
			// by this test.
			InventoryTestUtils.purgeAllDeckingHistoryRecords();
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();

			startHibernateAtYard1111();
			// Create 4 load work instructions on the asc block, twinned up in pairs below
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
					_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", true);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
					_vesselVisitKey, "01.03.82", _qcCheKey, "0012.1", equipmentId2, null, "0A", true);
			WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
					_vesselVisitKey, "01.07.82", _qcCheKey, "0013.1", equipmentId3, null, "0A", true);
			WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(
					_vesselVisitKey, "01.07.82", _qcCheKey, "0014.1", equipmentId4, null, "0A", true);

			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			assertNotNull(loadWi3);
			assertNotNull(loadWi4);
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);
			// Units 1 and 2 form one twin pair and units 3 and 4 the other. Each transfer call
			// below is given exactly one pair.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			ControlTestUtils.twinUpPlans(loadWi3, loadWi4);

			// Keep the unit keys of the first twin pair for the decking history checks.
			Serializable uyv1Gkey = loadWi1.getWiUyv().getPrimaryKey();
			Serializable uyv2Gkey = loadWi2.getWiUyv().getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			// Keys are read before the session ends, so the work instructions can be loaded again
			// in the next session.
			Serializable wi1Key = loadWi1.getPrimaryKey();
			Serializable wi2Key = loadWi2.getPrimaryKey();
			Serializable wi3Key = loadWi3.getPrimaryKey();
			Serializable wi4Key = loadWi4.getPrimaryKey();


			endHibernate();
			startHibernateAtYard1111();

			// reload the work instructions in the new session
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
			loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
			loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			wiList.add(loadWi2);

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList,
					null,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null,
					false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED
			);

			assertTrue(updatedReservations.isEmpty());

			// Results are read by index, so the returned list is taken to follow the input order:
			// index 0 is unit 1.
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);

			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			LocPosition pos1 = tzWi1.getWiPosition();
			// Test that the first TZ block (WA)  is used.
			assertEquals("WA0431", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			LocPosition pos2 = tzWi2.getWiPosition();
			// Test that both units are assigned to the same TZ block (WA)
			assertEquals("WA0411", tzWi2.getWiPosition().getPosBin().getAbnName());

			// the second twin pair has to avoid stack WA0431
			List<Serializable> avoidStackList = new ArrayList<Serializable>();
			// The avoid list holds bin primary keys, not bin names, so a yard position is built
			// only to reach the WA0431 bin.
			LocPosition avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WA0431", null, EquipBasicLengthEnum.BASIC20, true);
			avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());

			wiList.clear();
			wiList.add(loadWi3);
			wiList.add(loadWi4);

			updatedReservations.clear();
			// Second pair goes through the direct invoker call, with the avoid list as the eighth
			// argument.
			tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(
					wiList,
					null,
					updatedReservations,
					0,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null,
					false,
					avoidStackList,
					null,
					null,
					null,
					null
			);

			assertTrue(updatedReservations.isEmpty());
			tzWi1 = tzWiList.get(0);
			tzWi2 = tzWiList.get(1);

			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// Test that the 3rd transfer zone unit landed in block WA
			assertEquals("WA0412", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			// Test that the 4th transfer zone unit landed in block WA
			assertEquals("WA0432", tzWi2.getWiPosition().getPosBin().getAbnName());


			// Commits the transfer work instructions so the history checks read what was stored.
			endHibernate();
			startHibernateAtYard1111();

			// check decking history records exists in DB
			DeckingTestUtils.assertDeckingHistoryRecordCreated(uyv1Gkey, DeckingTypeEnum.TZ_DECKING.getKey(), pos1);
			DeckingTestUtils.assertDeckingHistoryRecordCreated(uyv2Gkey, DeckingTypeEnum.TZ_DECKING.getKey(), pos2);

			// Stays false until every check in the block passes. An IOException from reading the
			// details therefore reaches assertTrue(false) and fails the test, after the session is
			// closed.
			boolean jsonDeserializationOk = false;
			try{
				// readout json from DB
				List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(uyv1Gkey);
				// Takes the first record for unit 1. Purging all history during setup is what
				// makes this the record written by this run.
				DeckingHistory dhRecord = historyList.get(0);
				String details = dhRecord.getDhDetails();
				// check details is json parsable and content is valid
				ObjectMapper reader = new ObjectMapper();
				// Jackson maps JSON numbers to Integer or Long, so the penalty value below is
				// compared as a string rather than as a typed number.
				Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);
				// The decking history details are JSON. Readback must give the default tz
				// strategy, data provider and configuration provider class names.
				assertEquals("com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultSolveStrategy", detailsMap.get(DeckingDetailsFieldsEnum.SOLVE_STRATEGY.getKey()));
				assertEquals("com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultDataProvider", detailsMap.get(DeckingDetailsFieldsEnum.DATA_PROVIDER.getKey()));
				assertEquals("com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultConfigurationProvider", detailsMap.get(DeckingDetailsFieldsEnum.CONFIG_PROVIDER.getKey()));
				String urgencyStr = (String) detailsMap.get(DeckingDetailsFieldsEnum.URGENCY.getKey());
				// Matches the JobUrgency.UNDEFINED passed to the first transfer call, which decked
				// units 1 and 2.
				assertEquals("UNDEFINED", urgencyStr);
				//get TrafficRegimes sub map to check
				Map<String, String> trafficRegimesMap = (Map<String, String>) detailsMap.get(DeckingDetailsFieldsEnum.TRAFFIC_REGIMES.getKey());
				// With no other load in the test yard, all three queue server classes are expected
				// to report LIGHT traffic.
				assertEquals(QueueingModel.TrafficRegime.LIGHT.toString(), trafficRegimesMap.get(QueueServerClass.getUndefinedTypeName()));
				assertEquals(QueueingModel.TrafficRegime.LIGHT.toString(), trafficRegimesMap.get(QueueServerClass.getAsynchronousTypeName()));
				assertEquals(QueueingModel.TrafficRegime.LIGHT.toString(), trafficRegimesMap.get(QueueServerClass.getSynchronousTypeName()));
				//get AppliedPenalties sub map to check
				Map<String, Serializable> scoresMap = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.APPLIED_PENALTIES.getKey());
				// Exactly two penalties must be recorded for this decking, and ASNCPR must be one
				// of them with value 1.
				assertEquals(2L, scoresMap.size());
				assertNotNull(scoresMap.get("ASNCPR"));
				assertEquals("1", scoresMap.get("ASNCPR").toString());
				jsonDeserializationOk = true;
				endHibernate();
			} catch(IOException e){
				endHibernate();
				assertTrue(jsonDeserializationOk);
			}


		} finally {
			// A fresh session is opened because the test body may already have ended its own. All
			// four units are purged so a rerun does not meet the same equipment ids.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			endHibernate();
		}
	}

	/**
	 * This test verifies successful splitting of outbound transfer zone twins when the origin positions
	 * to the same transfer zone and they are planned into the same tz row.
	 *
	 * @throws BizViolation
	 */
	public void testSplitOutboundTwinsPlannedToSameRow() throws BizViolation {

		String equipmentId1 = "TEST3R01";
		String equipmentId2 = "TTST3R02";

		try {

			// Create RTG and TZ block.
			sessionForYard1111()
					.invokeRunnable(
							() -> {
								DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
								blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("3RTCMP", YardTestUtils.getDefaultRtgBlockFieldChanges());
								blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("3TZ", YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());

								YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.COLLOW);
								// Only vessel loads are allowed in the transfer zone range given
								// by these bounds, which narrows where the twins can be decked.
								allowMoveKindsForTzRange(blTzPair._tzBlock, 23L, 23L, 1L, 2L, Arrays.asList(WiMoveKindEnum.VeslLoad));
								ControlTestUtils.initializeStackStatusForBlock("3TZ");
							}
					)
					.throwIfError();

			// Create 2 load work instructions.
			sessionForYard1111()
					.throwIfError()
					.invokeRunnable(

				() -> {
					WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
							_vesselVisitKey, "01.01.82", _qcCheKey, "0021.1", "TEST3R01", null, "3R", true);
					WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
							_vesselVisitKey, "01.03.82", _qcCheKey, "0022.1", "TTST3R02", null, "3R", true);
					assertNotNull(loadWi1);
					assertNotNull(loadWi2);
					loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
					loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
					ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
					// Keys are stored in fields because the lambdas cannot assign locals. Later
					// sessions hydrate the work instructions from these keys.
					_wiKey1 = loadWi1.getWiGkey();
					_wiKey2 = loadWi2.getWiGkey();
				}
			).throwIfError();

			// Create 2 TZ work instructions.
			List<Long> tzWiList = (List<Long>) sessionForYard1111().invokeCallable(
					() -> {
						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<WorkInstruction> workInstructionList = Lists.newArrayList(
								WorkInstruction.hydrate(_wiKey1),
								WorkInstruction.hydrate(_wiKey2)
						);

						List<WorkInstruction> tzWis = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								workInstructionList,
								null,
								updatedReservations,												// updated reservations
								0,
								QueueServerClass.getUndefinedTransferTypeRequest(),
								null,
								false,
								null,
								null,
								QueueJob.JobUrgency.UNDEFINED
						);

						assertNotNull(tzWis);
						// One transfer zone work instruction is expected per twin.
						assertEquals("Expecting the number of transfer zone work instructions to be ", 2,
								tzWis.size());
						WorkInstruction tzWi1 = tzWis.get(0);
						WorkInstruction tzWi2 = tzWis.get(1);

						return Lists.newArrayList(tzWi1.getWiGkey(), tzWi2.getWiGkey());
					}
			).getResult();

			// Validate the creation parameters of the 2 TZ work instructions
			sessionForYard1111().invokeRunnable(
				() -> {

					WorkInstruction wi1 = WorkInstruction.hydrate(_wiKey1);
					WorkInstruction wi2 = WorkInstruction.hydrate(_wiKey2);

					WorkInstruction tzWi1 = WorkInstruction.hydrate(tzWiList.get(0));
					WorkInstruction tzWi2 = WorkInstruction.hydrate(tzWiList.get(1));

					assertNotNull("unexpected tzWi1 to be null", tzWi1);
					assertNotNull("unexpected tzWi2 to be null", tzWi2);
					// Both twins must be planned to the same transfer zone position, which is the
					// case this test covers.
					assertEquals("unexpected different tps used for twins", tzWi1.getWiToPosition().getPosName(), tzWi2.getWiToPosition().getPosName());

					// After the transfer is planned, each load work instruction starts from the
					// transfer zone position instead of its original yard slot.
					assertEquals("unexpected wi1FromPosition", "Y-YRD1111-3T04100.1", wi1.getWiFromPosition().getPosName());
					assertEquals("unexpected wi1ToPosition", "V-OBVS2-01.01.82", wi1.getWiToPosition().getPosName());
					// Each transfer work instruction starts from the yard slot given when its load
					// was created, 0021.1 or 0022.1 in block 3R.
					assertEquals("unexpected tzWi1FromPosition", "Y-YRD1111-3R0021.1", tzWi1.getWiFromPosition().getPosName());
					assertEquals("unexpected tzWi1ToPosition", "Y-YRD1111-3T04100.1", tzWi1.getWiToPosition().getPosName());

					assertEquals("unexpected wi2FromPosition", "Y-YRD1111-3T04100.1", wi2.getWiFromPosition().getPosName());
					assertEquals("unexpected wi2ToPosition", "V-OBVS2-01.03.82", wi2.getWiToPosition().getPosName());
					assertEquals("unexpected tzWi2FromPosition", "Y-YRD1111-3R0022.1", tzWi2.getWiFromPosition().getPosName());
					assertEquals("unexpected tzWi2ToPosition", "Y-YRD1111-3T04100.1", tzWi2.getWiToPosition().getPosName());
				}
			).throwIfError();
        } finally {
			// Clean up units & moves
			sessionForYard1111().invokeRunnable(
					() -> {
						// These ids must match the two units created above.
						InventoryTestUtils.purgeUnitsByEqId("TEST3R01");
						InventoryTestUtils.purgeUnitsByEqId("TTST3R02");
						ControlTestUtils.purgeAllEcEvents();

						// Moves and decking history are purged too, so later tests start without
						// records from this one.
						purgeMovesAndHistory();
					}
			).throwIfError();
		}
	}

    public void testSplitOutboundTwinsPlannedToDifferentRow() throws BizViolation {
        String equipmentId1 = "TEST3R01";
        String equipmentId2 = "TTST3R02";
        try {
            // A list rather than a local variable, because the lambda can only fill an effectively
            // final container; the AGV created in this session is read back in a later one.
            List<Che> cheList = new ArrayList<>();
            sessionForYard1111().invokeRunnable(() -> {

                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("3RTCMP", YardTestUtils.getDefaultRtgBlockFieldChanges());
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("3TZ", YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());
                YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.COLLOW);
                // Only this transfer zone range accepts vessel loads, which limits where the
                // transfer work instruction can land.
                allowMoveKindsForTzRange(blTzPair._tzBlock,
                        23L, 23L,
                        1L, 2L,
                        Arrays.asList(WiMoveKindEnum.VeslLoad));

                // create a transfer point of kind AGV
                ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
                PointOfWork pow = ControlTestUtils.findOrCreatePow("AGV", chePool);

                //Create AGVs
                Che agv = findOrCreateAgvAssignZones("AGV31", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
                // The AGV is turned into an automated truck before it is handed to the transfer
                // request below.
                ControlTestUtils.convertToAutoTruck(agv);
                cheList.add(agv);

                // initialize tz area
                ControlTestUtils.initializeStackStatusForBlock("3TZ");
            }).throwIfError();

            sessionForYard1111().invokeRunnable(() -> {
                WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0031.1", equipmentId1, null, "3R", false);
                WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0021.1", equipmentId2, null, "3R", false);
                assertNotNull(loadWi1);
                assertNotNull(loadWi2);
                loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
                loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
                // Pairing happens after the door direction is set on both twins, so the pair is
                // formed with matching doors.
                ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
                // Keys, not entities, are kept in fields so each later session can hydrate its own
                // copies.
                _wiKey1 = loadWi1.getWiGkey();
                _wiKey2 = loadWi2.getWiGkey();
            }).getResult();

            List<Long> tzWiList = sessionForYard1111().invokeCallable(() -> {
                Collection<QueueJob> updatedReservations = new ArrayList<>();
                // Only the first twin is passed in, so a single transfer work instruction is
                // expected and the second twin must keep its direct yard-to-vessel route.
                List<WorkInstruction> tzWis = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(WorkInstruction.hydrate(_wiKey1)),
                        null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, cheList.get(0), QueueJob.JobUrgency.UNDEFINED);
                assertNotNull(tzWis);
                assertEquals("Expecting the number of transfer zone work instructions to be ", 1, tzWis.size());
                WorkInstruction tzWi1 = tzWis.get(0);
                // Only the key is returned; the entity is hydrated again in the next session.
                return Lists.newArrayList(tzWi1.getWiGkey());
            }).getResult();

            sessionForYard1111().invokeRunnable(() -> {

                WorkInstruction wi1 = WorkInstruction.hydrate(_wiKey1);
                WorkInstruction wi2 = WorkInstruction.hydrate(_wiKey2);
                WorkInstruction tzWi1 = WorkInstruction.hydrate(tzWiList.get(0));
                assertNotNull("unexpected tzWi1 to be null", tzWi1);

                assertEquals("unexpected tzWi1FromPosition", "Y-YRD1111-3R0041.1", tzWi1.getWiFromPosition().getPosName());
                assertEquals("unexpected tzWi1ToPosition", "Y-YRD1111-3T04100.1", tzWi1.getWiToPosition().getPosName());
                // The load now starts from the transfer zone slot the transfer work instruction
                // delivers to, which chains the two moves.
                assertEquals("unexpected wi1FromPosition", "Y-YRD1111-3T04100.1", wi1.getWiFromPosition().getPosName());
                assertEquals("unexpected wi1ToPosition", "V-OBVS2-01.01.82", wi1.getWiToPosition().getPosName());
                // The second twin is left untouched: it still goes straight from its own yard row
                // to the vessel, confirming the pair was split.
                assertEquals("unexpected wi2FromPosition", "Y-YRD1111-3R0021.1", wi2.getWiFromPosition().getPosName());
                assertEquals("unexpected wi2ToPosition", "V-OBVS2-01.03.82", wi2.getWiToPosition().getPosName());

            }).throwIfError();
        } finally {
            // Units are purged even if an assertion fails, so a rerun does not find the same
            // equipment ids already in the yard.
            sessionForYard1111().invokeRunnable(() -> {
                // These literals must match equipmentId1 and equipmentId2 above.
                InventoryTestUtils.purgeUnitsByEqId("TEST3R01");
                InventoryTestUtils.purgeUnitsByEqId("TTST3R02");
            }).throwIfError();
        }
    }


    public void testSplitInboundTwinsPlannedToDifferentRow() throws BizViolation {
        String equipmentId1 = "TEST3R01";
        String equipmentId2 = "TTST3R02";
        try {
            List<Che> cheList = new ArrayList<>();
            sessionForYard1111().invokeRunnable(() -> {

                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("3RTCMP", YardTestUtils.getDefaultRtgBlockFieldChanges());
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("3TZ", YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());
                YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.COLLOW);
                // Same range as the outbound case, but open to discharges only, since these twins
                // come off the vessel.
                allowMoveKindsForTzRange(blTzPair._tzBlock,
                        23L, 23L,
                        1L, 2L,
                        Arrays.asList(WiMoveKindEnum.VeslDisch));

                // create a transfer point of kind AGV
                ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
                PointOfWork pow = ControlTestUtils.findOrCreatePow("AGV", chePool);

                //Create AGVs
                Che agv = findOrCreateAgvAssignZones("AGV31", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
                ControlTestUtils.convertToAutoTruck(agv);
                cheList.add(agv);

                // initialize tz area
                ControlTestUtils.initializeStackStatusForBlock("3TZ");
            }).throwIfError();

            sessionForYard1111().invokeRunnable(() -> {
                // Both twins are planned to different rows, which is what lets the pair be split
                // across a transfer move.
                WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "3R", true);
                WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0021.1", equipmentId2, null, "3R", true);
                assertNotNull(dischWi1);
                assertNotNull(dischWi2);
                // Door direction is set on the unit facility visit here, whereas the load test
                // sets it on the work instruction.
                dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
                dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
                ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
                _wiKey1 = dischWi1.getWiGkey();
                _wiKey2 = dischWi2.getWiGkey();
            }).throwIfError();

            List<Long> tzWiList = sessionForYard1111().invokeCallable(() -> {
                Collection<QueueJob> updatedReservations = new ArrayList<>();
                // Only the first discharge twin is handed over, with the AGV from setup, so
                // exactly one transfer work instruction is expected.
                List<WorkInstruction> tzWis = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(WorkInstruction.hydrate(_wiKey1)),
                        null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, cheList.get(0), QueueJob.JobUrgency.UNDEFINED);
                assertNotNull(tzWis);
                assertEquals("Expecting the number of transfer zone work instructions to be ", 1, tzWis.size());
                WorkInstruction tzWi1 = tzWis.get(0);
                return Lists.newArrayList(tzWi1.getWiGkey());
            }).getResult();

            sessionForYard1111().invokeRunnable(() -> {

                WorkInstruction wi1 = WorkInstruction.hydrate(_wiKey1);
                WorkInstruction wi2 = WorkInstruction.hydrate(_wiKey2);
                WorkInstruction tzWi1 = WorkInstruction.hydrate(tzWiList.get(0));
                assertNotNull("unexpected tzWi1 to be null", tzWi1);

                assertEquals("unexpected wi1FromPosition", "V-OBVS2-B00100.1", wi1.getWiFromPosition().getPosName());
                assertEquals("unexpected wi1ToPosition", "Y-YRD1111-3T04100.1", wi1.getWiToPosition().getPosName());
                // The transfer move picks up from the same transfer zone slot the discharge drops
                // into.
                assertEquals("unexpected tzWi1FromPosition", "Y-YRD1111-3T04100.1", tzWi1.getWiFromPosition().getPosName());
                assertEquals("unexpected tzWi1ToPosition", "Y-YRD1111-3R0011.1", tzWi1.getWiToPosition().getPosName());
                assertEquals("unexpected wi2FromPosition", "V-OBVS2-B00300.1", wi2.getWiFromPosition().getPosName());
                assertEquals("unexpected wi2ToPosition", "Y-YRD1111-3R0011.1", wi2.getWiToPosition().getPosName());
            }).throwIfError();
        } finally {
            sessionForYard1111().invokeRunnable(() -> {
                InventoryTestUtils.purgeUnitsByEqId("TEST3R01");
                InventoryTestUtils.purgeUnitsByEqId("TTST3R02");
            }).throwIfError();
        }
    }

    public void testSplitInboundTwinsPlannedToSameRow() throws BizViolation {
        String equipmentId1 = "TEST3R01";
        String equipmentId2 = "TTST3R02";
        try {
            // No AGV is created in this test; the transfer request below runs without a CHE.
            sessionForYard1111().invokeRunnable(() -> {

                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("3RTCMP", YardTestUtils.getDefaultRtgBlockFieldChanges());
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("3TZ", YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());
                YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.COLLOW);
                // The same discharge-only range is used here, so any difference in outcome comes
                // from the twins' planned rows.
                allowMoveKindsForTzRange(blTzPair._tzBlock,
                        23L, 23L,
                        1L, 2L,
                        Arrays.asList(WiMoveKindEnum.VeslDisch));

                // initialize tz area
                ControlTestUtils.initializeStackStatusForBlock("3TZ");
            }).throwIfError();
            sessionForYard1111().throwIfError().invokeRunnable(() -> {
                // The two twins are planned to adjacent slots of the same row.
                WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "3R", true);
                WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.1", "0012.1", equipmentId2, null, "3R", true);
                assertNotNull(dischWi1);
                assertNotNull(dischWi2);
                dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
                dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
                ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
                _wiKey1 = dischWi1.getWiGkey();
                _wiKey2 = dischWi2.getWiGkey();
            }).throwIfError();

            List<Long> tzWiList = sessionForYard1111().invokeCallable(() -> {
                Collection<QueueJob> updatedReservations = new ArrayList<>();
                List<WorkInstruction> workInstructionList = Lists.newArrayList(WorkInstruction.hydrate(_wiKey1), WorkInstruction.hydrate(_wiKey2));

                // Both twins are passed together and no CHE is given, unlike the split tests; two
                // transfer work instructions are expected, one per twin.
                List<WorkInstruction> tzWis = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructionList, null,
                        updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null,
                        false, null, null, QueueJob.JobUrgency.UNDEFINED);
                assertNotNull(tzWis);
                assertEquals("Expecting the number of transfer zone work instructions to be ", 2, tzWis.size());
                WorkInstruction tzWi1 = tzWis.get(0);
                WorkInstruction tzWi2 = tzWis.get(1);
                return Lists.newArrayList(tzWi1.getWiGkey(), tzWi2.getWiGkey());
            }).getResult();

            sessionForYard1111().invokeRunnable(() -> {

                WorkInstruction wi1 = WorkInstruction.hydrate(_wiKey1);
                WorkInstruction wi2 = WorkInstruction.hydrate(_wiKey2);
                WorkInstruction tzWi1 = WorkInstruction.hydrate(tzWiList.get(0));
                WorkInstruction tzWi2 = WorkInstruction.hydrate(tzWiList.get(1));
                assertNotNull("unexpected tzWi1 to be null", tzWi1);
                assertNotNull("unexpected tzWi2 to be null", tzWi2);
                // Twins planned to neighbouring slots of one row must share a single transfer
                // point, so both transfer moves start from the same position.
                assertEquals("unexpected different tps used for twins", tzWi1.getWiFromPosition().getPosName(), tzWi2.getWiFromPosition().getPosName());

                assertEquals("unexpected wi1FromPosition", "V-OBVS2-B00100.1", wi1.getWiFromPosition().getPosName());
                assertEquals("unexpected wi1ToPosition", "Y-YRD1111-3T04100.1", wi2.getWiToPosition().getPosName());
                assertEquals("unexpected tzWi1FromPosition", "Y-YRD1111-3T04100.1", tzWi1.getWiFromPosition().getPosName());
                assertEquals("unexpected tzWi1ToPosition", "Y-YRD1111-3R0011.1", tzWi1.getWiToPosition().getPosName());
                assertEquals("unexpected wi2FromPosition", "V-OBVS2-B00101.1", wi2.getWiFromPosition().getPosName());
                assertEquals("unexpected wi2ToPosition", "Y-YRD1111-3T04100.1", wi2.getWiToPosition().getPosName());
                assertEquals("unexpected tzWi2FromPosition", "Y-YRD1111-3T04100.1", tzWi2.getWiFromPosition().getPosName());
                // Each transfer move still ends at its own twin's planned yard slot.
                assertEquals("unexpected tzWi2ToPosition", "Y-YRD1111-3R0012.1", tzWi2.getWiToPosition().getPosName());

            }).throwIfError();
        } finally {
            sessionForYard1111().invokeRunnable(() -> {
                InventoryTestUtils.purgeUnitsByEqId("TEST3R01");
                InventoryTestUtils.purgeUnitsByEqId("TTST3R02");
            }).throwIfError();
        }
    }

	/**
	 * Feeds ASC lift and land events to the control logic so the ASC moves can be completed without
	 * a machine.
	 * <p>
	 * Raises ASC lift and land events directly, so that transfer moves complete without equipment
	 * messages.
	 * <p>
	 * One AscTasks instance is shared by every lift and land step in this suite.
	 * <p>
	 * One AscTasks instance drives the ASC job-step transitions in the second test; it holds no
	 * per-test keys.
	 */
	private final AscTasks _ascTasks = new AscTasks();

	/**
	 * @throws com.talbero.framework.util.BizViolation if an error occurs
	 */
	public void testCreateOutboundEndStraddleTransferZoneTwinWorkInstructions() throws BizViolation {
		// Both units are purged by equipment id in the finally block, so these ids must stay
		// unique to this test.
		String equipmentId1 = "TEST0F01";
		String equipmentId2 = "TTST0F02";

		try {
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0FCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

			FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WF", blockFieldChanges);

			// add some limited decking spots
			invalidateMoveKindsForTzRange(blTzPair._tzBlock, 21L, 26L, 1L, 4L);

			allowMoveKindsForTzRange(blTzPair._tzBlock, 23L, 23L, 1L, 2L, Arrays.asList(WiMoveKindEnum.VeslLoad));

			// Commit the block setup so the next session sees the restricted decking spots.
			endHibernate();

			startHibernateAtYard1111();

			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0F", true);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0F", true);

			assertNotNull(loadWi1);
			assertNotNull(loadWi2);

			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

			UnitFacilityVisit theUfv1 = loadWi1.getWiUfv();
			Serializable ufvKey1 = theUfv1.getPrimaryKey();

			Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();

			UnitFacilityVisit theUfv2 = loadWi2.getWiUfv();
			Serializable ufvKey2 = theUfv2.getPrimaryKey();

			// Twin up the two load plans
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

			// Commit the twinning before the transfer instructions are requested, because they are
			// planned from the twinned pair.
			endHibernate();

			startHibernateAtYard1111();

			// Get the work instruction keys
			Serializable wi1Key = loadWi1.getPrimaryKey();
			Serializable wi2Key = loadWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			wiList.add(loadWi2);

			// updatedReservations collection will be the holder of zero, one, or two queueJob Reservations
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			// An undefined transfer type request is expected to reserve no queue jobs.
			assertTrue(updatedReservations.isEmpty());

			// Check the result
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The twins get separate slots in row 23: the first twin goes to W023003 and the
			// second to W023001.
			assertEquals("W023003", tzWi1.getWiPosition().getPosBin().getAbnName());

			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("W023001", tzWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();


			startHibernateAtYard1111();

			// Cheat and create canned stack status for the TP slots

			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

			Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

			StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(tzWi1.getWiPosition().getPosBin());
			// Give both planned transfer slots a stack status with rack status set before the ASC
			// work is simulated.
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
			stackTPAsync = YardTestUtils.findOrCreateStackStatus(tzWi2.getWiPosition().getPosBin());
			StackStatusUtils.updateRackStatus(stackTPAsync, true);

			// allow the above preparation to take hold, so the CHE is online
			endHibernate();
			startHibernateAtYard1111();


			theUfv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey2);
			tzWi2 = theUfv2.getNextWorkInstruction();

			findOrCreateWorkAssignment(cheAsc1, tzWi2);

			// Lifting and then landing the second twin's transfer move puts that unit in W023001.
			// The asserts below check the unit and both ends of the instruction.
			_ascTasks.processAscContainerLifted(tzWi2.getWiCheWorkAssignment(), null, null, new Date());
			_ascTasks.processAscContainerLanded(tzWi2.getWiCheWorkAssignment(), null, null);

			assertEquals("W023001", theUfv2.getUfvLastKnownPosition().getPosBin().getAbnName());
			assertEquals("W023001", tzWi2.getWiFromPosition().getPosBin().getAbnName());
			assertEquals("W023001", tzWi2.getWiToPosition().getPosBin().getAbnName());


			endHibernate();
			startHibernateAtYard1111();

			// Process the first WI
			theUfv1 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			tzWi1 = theUfv1.getNextWorkInstruction();

			wiList.clear();
			wiList.add(tzWi1);

			// updatedReservations collection will be the holder of zero, one, or two queueJob Reservations
			updatedReservations.clear();
			// An asynchronous request with REFINE for the first twin must keep its existing slot,
			// W023003.
			tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
							QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi1 = tzWiList.get(0);

			LocPosition tzPos = tzWi1.getWiToPosition();
			assertEquals("W023003", tzPos.getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			// Now process the AGV.
			Che theAgv = ControlTestUtils.initLiftAgvChe("AGV01");
			Serializable agvKey = theAgv.getPrimaryKey();
			CheUnitAssignment cheUnitAssignment;
			CheAssignment cheAssignment;
			WorkAssignment wa;

			// Allow loads across the whole transfer zone range
			allowMoveKindsForTzRange(blTzPair._tzBlock, 21L, 26L, 1L, 4L, Arrays.asList(WiMoveKindEnum.VeslLoad));

			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
			WorkInstruction tzWi = loadWi2.getPreviousWorkInstruction();
			// The second unit's transfer move is completed into tzPos, the first twin's slot
			// W023003. That slot is now taken by the other unit.
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

			getUnitManager().recordAutomatedUnitYardMove(tzWi.getWiUfv(), tzPos.getPosSlot(), tzPos.getPosOrientation(), tzPos.getPosOperationalPosId());
			LocPosition otherRackPos = tzWi.getWiUfv().getUfvLastKnownPosition();
			assertEquals("W023003", otherRackPos.getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			cheUnitAssignment = new CheUnitAssignment(
					uyvKey1,
					loadWi1.getWiToPosition(),
					QueueServerClass.getSynchronousTransferType());

			cheAssignment = new CheAssignment(agvKey, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

			IControlDispatcher controlDispatcher = new TestControlDispatcher(false, false);

			// Because W023003 is occupied, the dispatch is expected to pick W023005 as the first
			// twin's load source.
			loadWi1 = WorkInstruction.hydrate(wi1Key);
			wa = controlDispatcher.dispatch(cheAssignment);
			assertEquals("W023005", loadWi1.getWiFromPosition().getPosBin().getAbnName());

			// Allow discharges in the upper tiers of row 23
			allowMoveKindsForTzRange(blTzPair._tzBlock, 23L, 23L, 3L, 4L, Arrays.asList(WiMoveKindEnum.VeslDisch));

			// Point the first twin's transfer instruction at the slot the other unit holds, then
			// cancel the dispatch. The next request must then find a new position.
			tzWi1 = loadWi1.getPreviousWorkInstruction();
			// Point the transfer instruction at the other rack position
			tzWi1.setFieldValue(MovesField.WI_POSITION, otherRackPos);

			controlDispatcher.cancelDispatch(wa, "Test", new Date());

			// Write the direct field change and the cancellation before the session ends.
			_hibernateApi.flush();

			endHibernate();
			startHibernateAtYard1111();

			tzWi1 = WorkInstruction.hydrate(tzWi1.getPrimaryKey());
			wiList.clear();
			wiList.add(tzWi1);
			// updatedReservations collection will be the holder of zero, one, or two queueJob Reservations
			updatedReservations.clear();
			tzWiList =
					_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
							QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			// A synchronous request with REFINE must return a transfer-zone position that is not
			// an asynchronous transfer point.
			tzWi1 = tzWiList.get(0);
			tzPos = tzWi1.getWiToPosition();
			assertTrue(tzPos.isTransferZone());
			assertFalse(tzPos.isAsynchronousTp());

			endHibernate();

		} finally {
			// Cleanup runs in its own session, so units from a failed run do not remain for later
			// runs.
			startHibernateAtYard1111();

			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	/**
	 * The class name is used as the logger name, so debug output from both tests can be filtered
	 * by this suite.
	 */
	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

	/**
	 * Used to run the AHT travel-to-ASC step on dispatched work assignments.
	 */
	private final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * Uses ASC block 0CCMP with wheeled TZ block WC, both facing EAST, plus one QC. Each step
	 * asserts the exact TZ bin chosen, so a later step depends on which slots the earlier steps
	 * used.
	 */
	public void testCreateEndTransferZoneTwinWorkInstructionsChangeDoorDir() throws BizViolation {

		// These equipment ids will be used for this test case.
		String equipmentId1 = "TEST0C01";
		String equipmentId2 = "TEST0C02";
		String equipmentId3 = "TEST0C03";
		String equipmentId4 = "TEST0C04";
		String equipmentId5 = "TEST0C05";
		String equipmentId6 = "TEST0C06";
		String equipmentId7 = "TEST0C07";
		String equipmentId8 = "TEST0C08";
		String equipmentId9 = "TEST0C09";
		String equipmentId10 = "TEST0C10";
    String equipmentId11 = "TEST0C11";
    String equipmentId12 = "TEST0C12";
    String equipmentId13 = "TEST0C13";
    String equipmentId14 = "TEST0C14";

		try {
			startHibernateAtYard1111();

			Che qcChe = ControlTestUtils.initQcChe("QC02", "QC02TZ", false);
			Serializable qcCheKey = qcChe.getPrimaryKey();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

			// Create the test ASC block with properties needed for this test.
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);

			// Create the test TZ block with properties needed for this test.
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

			// Make sure the association between the blocks is as expected.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();

			ControlTestUtils.initializeStackStatusForBlock("WC");

			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			//Clear EC Queue
			ControlTestUtils.purgeAllEcEvents();

			boolean allowWSMoves = true;
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();
			startHibernateAtYard1111();


			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", qcCheKey, "0011.1", equipmentId1, null, "0C", Boolean.valueOf(true));
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", qcCheKey, "0013.1", equipmentId2, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			Serializable wi1Key = loadWi1.getPrimaryKey();
			Serializable wi2Key = loadWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			// Keys were taken before the session ended, so the WIs are reloaded into the new
			// session before use. The same pattern is repeated after every restart below.
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			wiList.add(loadWi2);

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			LOGGER.debug("===== Loads ** -> FF =====");

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			// With no time window and an undefined transfer type request, no queue reservations
			// may be updated.
			assertTrue(updatedReservations.isEmpty());

			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// With both loads wanting FWD doors, the first twin lands in WC0431 and the second in
			// WC0411; the AA pass below expects exactly the reverse, so door direction alone
			// decides which slot each twin gets.
			assertEquals("WC0431", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("WC0411", tzWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();

			startHibernateAtYard1111();
			//purge Moves and moveHistory
			purgeMovesAndHistory();

			endHibernate();
			startHibernateAtYard1111();

			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", qcCheKey, "0011.1", equipmentId1, null, "0C", Boolean.valueOf(true));
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", qcCheKey, "0013.1", equipmentId2, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			wi1Key = loadWi1.getPrimaryKey();
			wi2Key = loadWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

			wiList.clear();
			wiList.add(loadWi1);
			wiList.add(loadWi2);

			updatedReservations.clear();

			LOGGER.debug("===== Loads ** -> AA =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, null, updatedReservations, Integer.valueOf(0),QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			assertTrue(updatedReservations.isEmpty());
			tzWi1 = tzWiList.get(0);
			tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// Same twin pair as the FF pass but with AFT doors: the slots swap, WC0411 for the
			// first and WC0431 for the second.
			assertEquals("WC0411", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("WC0431", tzWi2.getWiPosition().getPosBin().getAbnName());

			//Purge Rack status for whole TZ block
			endHibernate();

			startHibernateAtYard1111();

			// All stack status is cleared and then only row 04 of WC is given rack statuses, so
			// every TZ slot expected from here on is a WC04xx bin.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow()
					, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

			setTPRackStatusesForWholeEndTZRow("WC", "04");

			endHibernate();
			startHibernateAtYard1111();

			purgeMovesAndHistory();

			endHibernate();

			// The window opens 10 minutes from now and closes 20 minutes from now: 10*60*1000 =
			// 600000 ms and 20*60*1000 = 1200000 ms. Every later transfer request uses it.
			QueueTimeWindow timeWindow = new QueueTimeWindow((new Date(ArgoUtils.timeNowMillis() + (10 * 60 * 1000)))
					, (new Date(ArgoUtils.timeNowMillis() + (20 * 60 * 1000))));

			startHibernateAtYard1111();



			// This AGV is the che passed to the transfer requests. The EC events use a separate
			// AGV, AGVSTB.
			Che theAGV = ControlTestUtils.initLiftAgvChe("AGVFORDOORS");
			assertNotNull(theAGV);

			WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00100.1", "0012.1", equipmentId3, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi3);
			WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00100.2", "0032.1", equipmentId4, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi4);
			dischWi3.updateWiDoorDirection(DoorDirectionEnum.WEST);
			dischWi4.updateWiDoorDirection(DoorDirectionEnum.WEST);
			WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00101.2", "0013.1", equipmentId5, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi5);
			WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, qcCheKey, "B00101.1", "0033.1", equipmentId6, null, "0C", Boolean.valueOf(true));
			assertNotNull(dischWi6);
			dischWi5.updateWiDoorDirection(DoorDirectionEnum.WEST);
			dischWi6.updateWiDoorDirection(DoorDirectionEnum.WEST);
			ControlTestUtils.twinUpPlans(dischWi3, dischWi4);
			ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

			Serializable wiKey3 = dischWi3.getPrimaryKey();
			Serializable wiKey4 = dischWi4.getPrimaryKey();
			Serializable wiKey5 = dischWi5.getPrimaryKey();
			Serializable wiKey6 = dischWi6.getPrimaryKey();

			// Setting the discharges to CARRY_UNDERWAY with current doors AFT and FWD, while both
			// want WEST, gives the "AF -> WW" case in the log.
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			dischWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

			// The EC events report each container on AGVSTB with its carry position and door. They
			// match the current door directions set above.
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi5.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
			createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi6.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

			endHibernate();

			startHibernateAtYard1111();

			dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
			dischWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey4);

			wiList.clear();
			wiList.add(dischWi3);
			wiList.add(dischWi4);

			updatedReservations.clear();
			LOGGER.debug("===== Discharges AF -> WW =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// A twin discharge yields a single TZ transfer WI. Only dischWi3 is routed through the
			// TZ (WC0451), while dischWi4 keeps its ASC bin 0C0032.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The returned WI is a new transfer WI, not the discharge WI passed in.
			assertFalse(tzWi1.getWiGkey().equals(dischWi3.getWiGkey()));

			assertEquals("WC0451", dischWi3.getWiPosition().getPosBin().getAbnName());
			assertEquals("0C0032", dischWi4.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			dischWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
			dischWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey6);

			wiList.clear();
			wiList.add(dischWi5);
			wiList.add(dischWi6);

			updatedReservations.clear();
			LOGGER.debug("===== Discharges AF -> WW =====");
			// Same pattern as the previous pair, but with a synchronous request. dischWi5 is still
			// expected in WC0451 and dischWi6 in its ASC bin 0C0033.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi3.getWiGkey()));

			assertEquals("WC0451", dischWi5.getWiPosition().getPosBin().getAbnName());
			assertEquals("0C0033", dischWi6.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", qcCheKey, "0012.1", equipmentId7, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi7);
			WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", qcCheKey, "0032.1", equipmentId8, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi8);
			// Both loads already hold AFT doors, and their desired directions below are AFT and
			// FWD. This is the "AA -> AF" case.
			loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

			WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", qcCheKey, "0013.1", equipmentId9, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi9);
			WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", qcCheKey, "0033.1", equipmentId10, null, "0C", Boolean.valueOf(true));
			assertNotNull(loadWi10);
			ControlTestUtils.twinUpPlans(loadWi7, loadWi8);
			Serializable wiKey7 = loadWi7.getPrimaryKey();
			Serializable wiKey8 = loadWi8.getPrimaryKey();
			Serializable wiKey9 = loadWi9.getPrimaryKey();
			Serializable wiKey10 = loadWi10.getPrimaryKey();

			loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi8.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi9.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi10.updateWiDoorDirection(DoorDirectionEnum.FWD);

			// With current door ANY, the desired directions AFT and FWD are the only door input.
			// The log labels this pass "** -> AF".
			loadWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);
			loadWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			updatedReservations.clear();
			LOGGER.debug("===== Loads AA -> AF =====");
			wiList.clear();
			wiList.add(loadWi7);
			wiList.add(loadWi8);
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
				timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true),
				null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// For AA -> AF pair, one end-tz-to-asc transfer should be generated.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi3.getWiGkey()));
			assertEquals("WC0451", tzWi1.getWiPosition().getPosBin().getAbnName());
			// Only loadWi7 goes through the TZ. loadWi8 still points at its vessel bin B00300.
			assertEquals("B00300", loadWi8.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			// Changing the current doors to FWD before dispatch means loadWi7's from-position is
			// resolved again at dispatch, and it is expected to come out as WC0431 rather than the
			// WC0451 found above.
			loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

			endHibernate();
			startHibernateAtYard1111();
			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);

			// Dispatching to the AGV as ITV_RECEIVE fixes loadWi7's from-position in the TZ.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi7.getWiUyv().getUyvGkey(), loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			CheAssignment cheAssignment = new CheAssignment(theAGV.getCheGkey(), Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

			//a AHT service request should be created for the above.
			IControlDispatcher controlDispatcher = new TestControlDispatcher(false, false);
			WorkAssignment wa = controlDispatcher.dispatch(cheAssignment);
			_agvTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
			assertEquals("WC0431", loadWi7.getWiFromPosition().getPosBin().getAbnName());

			// Place use in Intermediate crane zone.
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che theAsc = findOrCreateAscAssignZones("ASC_BLOCK_K", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			theAsc.setCheStatusEnum(CheStatusEnum.WORKING);

			endHibernate();
			startHibernateAtYard1111();

			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			cheUnitAssignment = new CheUnitAssignment(loadWi8.getWiUyv().getUyvGkey(), loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			cheAssignment = new CheAssignment(theAsc.getCheGkey(), Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);
			wa = controlDispatcher.dispatch(cheAssignment);
			_agvTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
			assertEquals("WC0451", loadWi8.getWiFromPosition().getPosBin().getAbnName());
			// The position is kept so the TZ move can be recorded against it in the next session.
			LocPosition tzPos = loadWi8.getWiFromPosition();

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			// The previous WI of a load is its TZ transfer. Completing it and recording the yard
			// move places the unit at WC0451, which the slot choices that follow depend on.
			WorkInstruction tzWi = loadWi7.getPreviousWorkInstruction();
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			getUnitManager().recordAutomatedUnitYardMove(tzWi.getWiUfv(), tzPos.getPosSlot()
					, tzPos.getPosOrientation(), tzPos.getPosOperationalPosId());

			assertEquals("WC0451", tzWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);
			cheUnitAssignment = new CheUnitAssignment(loadWi8.getWiUyv().getUyvGkey(), loadWi8.getWiToPosition(), QueueServerClass.getSynchronousTransferTypeRequest(false));

			// loadWi7's TZ move was just recorded at WC0451, so loadWi8 has to take the next slot,
			// WC0452.
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, theAGV);
			tzWi2 = loadWi8.getPreviousWorkInstruction();
			Serializable loadWi8tzWiKey = tzWi2.getPrimaryKey();

			assertEquals("WC0452", loadWi8.getWiFromPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
			tzWi = loadWi7.getPreviousWorkInstruction();

			tzWi.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
			tzWi.updateWiDoorDirection(DoorDirectionEnum.FWD);
			loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);
	
			assertEquals("WC0451", tzWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			endHibernate();

			startHibernateAtYard1111();

			tzWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, loadWi8tzWiKey);
			tzWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

			// Forcing the TZ WI to WC0412, a 20-foot slot, checks that
			// findOrCreateWIForCheUnitAssignment keeps a position that is already set.
			LocPosition tzLocPos = LocPosition.createYardPosition(getYrd1111(), "WC0412", null, EquipBasicLengthEnum.BASIC20, true);
			tzWi2.updateWiPosition(tzLocPos);
			cheUnitAssignment = new CheUnitAssignment(tzWi2.getWiUyv().getUyvGkey(), tzLocPos, QueueServerClass.getSynchronousTransferTypeRequest(false));
			_controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, theAGV);

			assertEquals("WC0412", tzWi2.getWiPosition().getPosBin().getAbnName());
			tzWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

			endHibernate();
			startHibernateAtYard1111();

			loadWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);
			loadWi10 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey10);

			// Pairing loadWi9 and loadWi10 as TWIN_FIRST and TWIN_SECOND on one pending AGV
			// assignment is what makes them twins here, since twinUpPlans is never called for
			// them.
			WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV, WaMovePurposeEnum.ITV_RECEIVE);
			_controlManager.preDispatchUnitMoveToPendingAssignment(loadWi9, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest()
					, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
			_controlManager.preDispatchUnitMoveToPendingAssignment(loadWi10, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest()
					, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

			endHibernate();
			startHibernateAtYard1111();

			loadWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);
			loadWi10 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey10);

			wiList.clear();
			wiList.add(loadWi9);
			wiList.add(loadWi10);

			updatedReservations.clear();
			LOGGER.debug("===== Loads ** -> AF =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// Although there are two loads with desired destination AF, only
			// one TZ transfer will be generated because these loads are twins.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(loadWi9.getWiGkey()));
			// WC0451 and WC0452 are already used in row 04, so this pair's single TZ transfer
			// takes WC0453 while loadWi10 keeps its vessel bin B00101.
			assertEquals("WC0453", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("B00101", loadWi10.getWiPosition().getPosBin().getAbnName());

			// Tag the TZ move as a definite move.
			tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

			endHibernate();
			startHibernateAtYard1111();

			loadWi10 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey10);

			wiList.clear();
			wiList.add(loadWi10);

			updatedReservations.clear();
			LOGGER.debug("===== Loads ** -> AF =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);

			tzWi2 = tzWiList.get(0);
			assertEquals("WC0454", tzWi2.getWiPosition().getPosBin().getAbnName());
			Serializable loadWi10tzWiKey = tzWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction loadWi10tzWi = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, loadWi10tzWiKey);
			wiList.clear();
			wiList.add(loadWi10tzWi);

			updatedReservations.clear();
			LOGGER.debug("===== Loads ** -> AF =====");
			// Calling again on loadWi10's own TZ WI with REFINE must leave it in WC0454 rather
			// than move it.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList
					, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, TransferZoneRedeckingPreference.REFINE, theAGV, QueueJob.JobUrgency.UNDEFINED);
			// Single TZ WI returned.
			tzWi2 = tzWiList.get(0);
			assertEquals("WC0454", tzWi2.getWiPosition().getPosBin().getAbnName());


      //**************************************************************** DISCHARGES THROUGH PLATFORM *********************************

      endHibernate();
      startHibernateAtYard1111();

      WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipmentId11, null, "0C", true);
      assertNotNull(dischWi11);

      WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0012.1", equipmentId12, null, "0C", false);
      assertNotNull(dischWi12);

      dischWi11.updateWiDoorDirection(DoorDirectionEnum.WEST);
      dischWi12.updateWiDoorDirection(DoorDirectionEnum.WEST);

      Serializable wiKey11 = dischWi11.getPrimaryKey();
      Serializable wiKey12 = dischWi12.getPrimaryKey();

      dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
      dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

      ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

      endHibernate();
      startHibernateAtYard1111();

      dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);
      dischWi12 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey12);

      wiList.clear();
      wiList.add(dischWi11);
      wiList.add(dischWi12);
      updatedReservations.clear();

      LOGGER.debug("===== Discharges AF -> WW through platform =====");
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction
        (wiList, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
      tzWi1 = tzWiList.get(0);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      assertFalse(tzWi1.getWiGkey().equals(dischWi11.getWiGkey()));

      // After the earlier TZ moves, this platform twin discharge goes to WC0455, and dischWi12
      // keeps ASC bin 0C0012.
      assertEquals("WC0455", dischWi11.getWiPosition().getPosBin().getAbnName());
      assertEquals("0C0012", dischWi12.getWiPosition().getPosBin().getAbnName());

      //**************************************************************** Demonstration of the two offsets *************************************

      endHibernate();
      startHibernateAtYard1111();

      WorkInstruction dischWi13 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipmentId13, null, "0C", true);
      assertNotNull(dischWi13);

      WorkInstruction dischWi14 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0012.1", equipmentId14, null, "0C", false);
      assertNotNull(dischWi14);

      // These twins want opposite doors, EAST and WEST, while both currently face AFT.
      dischWi13.updateWiDoorDirection(DoorDirectionEnum.EAST);
      dischWi14.updateWiDoorDirection(DoorDirectionEnum.WEST);
      Serializable wiKey13 = dischWi13.getPrimaryKey();
      Serializable wiKey14 = dischWi14.getPrimaryKey();

      dischWi13.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
      dischWi14.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

      ControlTestUtils.twinUpPlans(dischWi13, dischWi14);

      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi13.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
      createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi14.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

      endHibernate();
      startHibernateAtYard1111();

      dischWi13 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey13);
      dischWi14 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey14);

      wiList.clear();
      wiList.add(dischWi13);
      wiList.add(dischWi14);
      updatedReservations.clear();

      LOGGER.debug("===== Discharges FF -> EW through platform =====");
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction
        (wiList, timeWindow, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());

      // Only dischWi13 is checked. It is expected in WC0453.
      assertEquals("WC0453", dischWi13.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {

			// Runs even when an assertion fails, in a fresh session, so that all fourteen units
			// are removed and a rerun starts without them.
			startHibernateAtYard1111();

			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId11);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId12);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId13);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId14);

    endHibernate();
		}
	}

	/**
	 * Twinned load work instructions in block 0B, with the door direction set to AFT.
	 * <p/>
	 * Decking is invoked for the first WI only; both twins are expected to get TZ positions WB0414 and WB0434.
	 */
	public void testCreateOutboundEndTransferZoneTwinWorkInstructionsSeparateDeckingInvoke() throws BizViolation
	{
		// These ids are purged again in the finally block, so they must stay the same as the ones
		// passed to createLoadWorkInstructionForDecking below.
		String equipmentId1 = "TEST0B01";
		String equipmentId2 = "TEST0B02";
		DeckingTestUtils.BlockTZPair blTzPair;
		WorkInstruction loadWi1, loadWi2;

		// The finally block purges the units even when an assertion fails. Without it, a failed
		// run would leave units behind under these ids.
		try
		{

			// 1. I pick an abn block , 0BCMP, and a TZ, "WB"
			startHibernateAtYard1111();

			blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			endHibernate();


			// 2. I create a stack status for the TZ and allow WS moves at it.
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();

			// 4. Create rack statuses listed in TZ for TPs, so reservations can be made
			startHibernateAtYard1111();
			setTPRackStatusesForEndTZDecking("WB");
			endHibernate();

			// 5. Create load wis and twin them, using the same qc and vv.
			startHibernateAtYard1111();

			// Create load wi for first container
			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0B", true);
			assertNotNull(loadWi1);

			// Create load wi for second container
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0B", true);
			assertNotNull(loadWi2);

			// The door direction is set on both twins in the same session as the twinning, so both
			// carry AFT when decking runs.
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

			// Twin the load plans.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			endHibernate();

			// 6. Close end TZ decking for the first load wi.
			startHibernateAtYard1111();
			// The key is taken in its own session and the WI is reloaded in a new one, so decking
			// runs against persisted state rather than the object from the session that created
			// it.
			Serializable wi1Key = loadWi1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// Only loadWi1 is passed in. The twin is expected to be decked along with it, which is
			// why two TZ WIs are asserted below.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                                             null,
			                                                                                             updatedReservations,
			                                                                                             0,
			                                                                                             QueueServerClass.getAsynchronousTransferTypeRequest(false),
			                                                                                             null,
			                                                                                             false,
			                                                                                             null,
			                                                                                             null,
			                                                                                             QueueJob.JobUrgency.UNDEFINED);
			// No reservations are expected to be reported, even though rack statuses were created
			// for WB.
			assertTrue(updatedReservations.isEmpty());
			// Two results from a single input WI: one TZ WI for each twin.
			assertEquals(2, tzWiList.size());
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// Result order matters: the first TZ WI is expected at WB0414 and the second at
			// WB0434.
			assertEquals("WB0414", tzWi1.getWiPosition().getPosBin().getAbnName());
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertEquals("WB0434", tzWi2.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		}
		finally
		{
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	/**
	 * Twinned load work instructions from different ASC blocks (0A and 0B).
	 * Decking is invoked for the first WI only; a single TZ WI at WA0434 is expected.
	 */
	public void testCreateOutboundEndTransferZoneTwinWorkInstructionsFromDifferentBlocksSeparateDeckingInvoke() throws BizViolation
	{
		// TEST0B02 is also used by the first test. That test's purge in its finally block keeps
		// this test from finding a leftover unit.
		String equipmentId1 = "TEST0A01";
		String equipmentId2 = "TEST0B02";
		DeckingTestUtils.BlockTZPair blTzPair1;
		DeckingTestUtils.BlockTZPair blTzPair2;
		WorkInstruction loadWi1, loadWi2;

		try
		{

			// 1. I pick an abn block , 0ACMP, and a TZ, "WA". The TZ associations of 0ACMP are replaced by WA only.
			startHibernateAtYard1111();

			blTzPair1 = new DeckingTestUtils.BlockTZPair();
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Old associations are removed before adding the ROWHIGH one, so WA is the only TZ for
			// 0ACMP. Any other association left in place could change the bin that is chosen.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			blTzPair2 = new DeckingTestUtils.BlockTZPair();
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			endHibernate();


			// 2. I create a stack status for both TZs and allow WS moves at them.
			startHibernateAtYard1111();

			ControlTestUtils.initializeStackStatusForBlock("WA");
			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			endHibernate();

			// 4. Create rack statuses listed in TZ for TPs, so reservations can be made. Only for the WA TZ.
			startHibernateAtYard1111();
			// Rack statuses are created only for WA. WB has a stack status and allows WS moves,
			// but it has no rack statuses.
			setTPRackStatusesForEndTZDecking("WA");
			endHibernate();

			// 5. Create load wis and twin them, using the same qc and vv.
			startHibernateAtYard1111();

			// Create load wi for first container
			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", false);
			assertNotNull(loadWi1);

			// Create load wi for second container
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0011.1", equipmentId2, null, "0B", false);
			assertNotNull(loadWi2);

			// Twin the load plans.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			endHibernate();

			// 6. Close end TZ decking for ONLY load wi1.
			startHibernateAtYard1111();
			Serializable wi1Key = loadWi1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                                             null,
			                                                                                             updatedReservations,
			                                                                                             0,
			                                                                                             QueueServerClass.getAsynchronousTransferTypeRequest(true),
			                                                                                             null,
			                                                                                             false,
			                                                                                             null,
			                                                                                             null,
			                                                                                             QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			// Only one TZ WI is expected, even though the plans are twinned. The twin from block
			// 0B is not decked together with wi1 from block 0A.
			assertEquals(1, tzWiList.size());
			WorkInstruction tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertEquals("WA0434", tzWi1.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		}
		finally
		{
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	/**
	 * Three pairs of twinned discharge work instructions in block 0A, decked in three separate sessions.
	 * <p/>
	 * Stack WA0435 is temporarily blocked and wis 3 and 6 are made heavy; the second and third pairs are decked with a lift AGV.
	 * Each pair is expected to be positioned at WA0432 and WA0412.
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructions() throws BizViolation
	{
		// TEST0A01 is shared with the previous test. The purges in both finally blocks keep these
		// ids free between tests.
		String equipmentId1 = "TEST0A01";
		String equipmentId2 = "TEST0A02";
		String equipmentId3 = "TEST0A03";
		String equipmentId4 = "TEST0A04";
		String equipmentId5 = "TEST0A05";
		String equipmentId6 = "TEST0A06";
		DeckingTestUtils.BlockTZPair blTzPair;
		WorkInstruction dischWi1, dischWi2, dischWi3, dischWi4, dischWi5, dischWi6;

		try
		{

			// 1. I pick an abn block , 0ACMP, and a TZ, "WA"
			startHibernateAtYard1111();

			blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			endHibernate();

			// 2. I create a stack status for the TZ and allow WS moves at it.
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();


			// 3. Set CHE weight limits and populate positionables at the TZ
			startHibernateAtYard1111();

			// Weight limits are set in the same session as the TZ setup, so they are in force
			// before any decking request below.
			InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils.getTestSettingsForCheWeightLimits());

			// Positionables are placed on TZ section row 21. purgeAddedPositionables(false) in the
			// finally block removes them again, using the same flag as this call.
			long usedTZSectionRow = 21L;
			populatePositionablesAtTZ(blTzPair, usedTZSectionRow, false);

			// 4. Create rack statuses listed in TZ for TPs, so reservations can be made
			setTPRackStatusesForEndTZDecking("WA");


			// Temporarily block the stack WA0435
			StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0435"));
			// WA0435 stays blocked through all three parts. The expected bins WA0432 and WA0412
			// are asserted with this block in place.
			stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Create a lift AGV with a lift capacity of 9000 kg
			Che theAGV = ControlTestUtils.initLiftAgvChe("AGVFORLIFT");
			assertNotNull(theAGV);
			theAGV.setFieldValue(ArgoField.CHE_LIFT_CAPACITY_IN_KG, new Double("9" + "000.0"));
			endHibernate();

			// 5. Create Discharge WIs
			startHibernateAtYard1111();

			// create a discharge wi, to be twinned with dischWi2
			dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "114.1",
			                                                                     "0011.1",
			                                                                     equipmentId1,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi1);

			// create a discharge wi, to be twinned with dischWi1
			dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "314.1",
			                                                                     "0031.1",
			                                                                     equipmentId2,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi2);

			// Create a discharge wi, to be twinned with dischWi4
			dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "113.1",
			                                                                     "0011.1",
			                                                                     equipmentId3,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi3);

			// Create a discharge wi, to be twinned with dischWi3, to test part B in this function
			dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "313.1",
			                                                                     "0031.1",
			                                                                     equipmentId4,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi4);

			// Create a discharge wi, to be twinned with dischWi6
			dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "112.1",
			                                                                     "0011.1",
			                                                                     equipmentId5,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi5);

			// Create a discharge wi, to be twinned with dischWi5, to test part C in this function
			dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
			                                                                     _qcCheKey,
			                                                                     "B" + "00" + "312.1",
			                                                                     "0031.1",
			                                                                     equipmentId6,
			                                                                     null,
			                                                                     "0A",
			                                                                     true);
			assertNotNull(dischWi6);

			// create a time window from 10 to 20 minutes from now
			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600 * 1000),
			                                                 new Date(ArgoUtils.timeNowMillis() + 2 * 600 * 1000));

			// a. Twin plans.
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
			ControlTestUtils.twinUpPlans(dischWi3, dischWi4);
			ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

			// Set a move stage on all wis.
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			// B.1 Set the door direction of all units to AFT
			dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			dischWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

			// Keys are captured before the session ends, so each part can reload its own pair in a
			// fresh session.
			Serializable wiKey1 = dischWi1.getPrimaryKey();
			Serializable wiKey2 = dischWi2.getPrimaryKey();
			Serializable wiKey3 = dischWi3.getPrimaryKey();
			Serializable wiKey4 = dischWi4.getPrimaryKey();
			Serializable wiKey5 = dischWi5.getPrimaryKey();
			Serializable wiKey6 = dischWi6.getPrimaryKey();

			// B.2 Make sure wis 3 and 6 are super heavy
			dischWi3.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("61" + "000.0"));
			dischWi6.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("61" + "000.0"));

			endHibernate();

			startHibernateAtYard1111();

			// ============== Part A: twin wis 1 and 2, synchronous request without a CHE. ==================

			// Switch to new sessions, to do a fetch and ensure we always query the DB for positions
			dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(dischWi1);
			wiList.add(dischWi2);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// The time window built above is shared by parts A to C. It was fixed at 10 to 20
			// minutes after creation (600 * 1000 ms = 10 min, 2 * 600 * 1000 ms = 20 min), so
			// later parts run against the same absolute window. timeNowMillis is read once for
			// each end, so the two ends are taken at slightly different instants.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                                             timeWindow,
			                                                                                             updatedReservations,
			                                                                                             0,
			                                                                                             QueueServerClass.getSynchronousTransferTypeRequest(
					                                                                                             false),
			                                                                                             null,
			                                                                                             false,
			                                                                                             null,
			                                                                                             null,
			                                                                                             QueueJob.JobUrgency.UNDEFINED);
			// No reservations are expected to be reported for this synchronous request without a
			// CHE.
			assertTrue(updatedReservations.isEmpty());
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The TZ WI must be a new work instruction, not the discharge WI returned back.
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

			// Positions are checked on the discharge WIs, not on the TZ WIs. Decking is expected
			// to leave the discharge WIs positioned at the TZ bins.
			assertEquals("WA" + "0432", dischWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA" + "0412", dischWi2.getWiPosition().getPosBin().getAbnName());
			endHibernate();

			// Switch to new sessions, to do a fetch and ensure we always query the DB for positions
			startHibernateAtYard1111();
			dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey3);
			dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey4);

			// ============== Part B: twin wis 3 and 4, asynchronous request with the lift AGV. ==================


			// Populate TZ list with wis
			wiList.clear();
			// wiList was cleared just above. Without the clear, wis 1 and 2 would be decked again
			// together with this pair.
			wiList.add(dischWi3);
			wiList.add(dischWi4);

			// Cleared so that the isEmpty assertion below covers only this call.
			updatedReservations.clear();
			// Unlike part A, this is an asynchronous request that passes the lift AGV as the CHE,
			// and wi 3 carries the 61000 kg unit.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                       timeWindow,
			                                                                       updatedReservations,
			                                                                       0,
			                                                                       QueueServerClass.getAsynchronousTransferTypeRequest(true),
			                                                                       null,
			                                                                       false,
			                                                                       null,
			                                                                       theAGV,
			                                                                       QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			tzWi1 = tzWiList.get(0);
			tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

			// The same two bins as in part A are expected, despite the heavy unit and the lift
			// AGV.
			assertEquals("WA" + "0432", dischWi3.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA" + "0412", dischWi4.getWiPosition().getPosBin().getAbnName());
			endHibernate();

			// ============== Part C: twin wis 5 and 6, asynchronous request with the lift AGV. ==================
			startHibernateAtYard1111();
			// The pair is reloaded in a new session, as in the earlier parts, so positions come
			// from the database.
			dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
			dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);

			// Populate TZ list with wis
			wiList.clear();
			wiList.add(dischWi5);
			wiList.add(dischWi6);

			updatedReservations.clear();
			// Same request as part B, with the lift AGV. Here the heavy unit is on wi 6, the
			// second of the pair, instead of the first.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
			                                                                       timeWindow,
			                                                                       updatedReservations,
			                                                                       0,
			                                                                       QueueServerClass.getAsynchronousTransferTypeRequest(true),
			                                                                       null,
			                                                                       false,
			                                                                       null,
			                                                                       theAGV,
			                                                                       QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			tzWi1 = tzWiList.get(0);
			tzWi2 = tzWiList.get(1);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
			assertNotNull(tzWi2);
			assertNotNull(tzWi2.getWiPosition());
			assertNotNull(tzWi2.getWiPosition().getPosBin());
			assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

			// Again WA0432 and WA0412: all three pairs are expected at the same bins.
			assertEquals("WA" + "0432", dischWi5.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA" + "0412", dischWi6.getWiPosition().getPosBin().getAbnName());

			endHibernate();


		}
		finally
		{
			// All six units and the TZ positionables from step 3 are purged even if an earlier
			// part failed. This leaves row 21 empty for the next run.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
			purgeAddedPositionables(false);
			endHibernate();
		}
	}

	/**
	 * Performs end-TZ decking twinned wi creation with full queue job invocation.
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructionsSeparateDeckingInvoke()
		throws BizViolation
	{
		// Create two discharge work instructions to decking positions in block 0A with twin statuses.
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		// The finally block purges the test units even when an assertion fails, so the fixed
		// equipment ids can be created again on the next run.
		try {
			startHibernateAtYard1111();
			purgeMovesAndHistory();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// Clears existing TZ associations of 0ACMP, so WA, linked at ROWLOW, is the only
			// transfer zone the decking can use for that block.
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock,
					blTzPair._tzBlock, TZBlockAssociationEnum.ROWLOW);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setTPRackStatusesForEndTZDecking("WA");
			endHibernate();

			startHibernateAtYard1111();
			//Discharge both units
			WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"B00100.1", "0011.1", equipmentId1, null, "0A", true);
			assertNotNull(dischWi1);
			WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"B00300.1", "0031.1", equipmentId2, null, "0A", true);
			assertNotNull(dischWi2);

			// The twins carry opposite door directions in this case.
			dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

			// The window runs from 10 to 20 minutes ahead: 10 * 60000 ms = 600000 ms, and 20 *
			// 60000 ms = 1200000 ms.
			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60000),
					new Date(ArgoUtils.timeNowMillis() + 20 * 60000));

			// Twinning comes before the move-stage change and the commit, so both WIs are
			// persisted as a pair.
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

			Serializable wiKey1 = dischWi1.getPrimaryKey();
			Serializable wiKey2 = dischWi2.getPrimaryKey();

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			endHibernate();
			startHibernateAtYard1111();

			// The WIs built in the previous session are reloaded by primary key so the manager
			// works on committed state in the current session, including the CARRY_UNDERWAY stage
			// and the twin link.
			dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			// Only the first twin goes in the list. The partner is reached only through the link
			// made by twinUpPlans.
			wiList.add(dischWi1);

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					timeWindow,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null,
					false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED);

			// No queue reservations are expected to change for this call.
			assertTrue(updatedReservations.isEmpty());
			assertEquals(1, tzWiList.size());

			WorkInstruction tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			// The TZ instruction must be a newly created WI, not the discharge WI handed back.
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));

			//Test for the destination
			assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("0A0031", dischWi2.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	/**
	 * Test end TZ decking wi creation for twinned units carried by an AGV.
	 */
	public void testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()
		throws BizViolation
	{
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		try {
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			// Both the ASC block and the TZ block face EAST in this test. The expected bins depend
			// on that direction together with ROWHIGH.
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock,
					blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			endHibernate();

			startHibernateAtYard1111();
			//Populate the row in TZ section
			long usedTZSectionRow = END_TZ_ROWS_START_AT;
			populatePositionablesAtTZ(blTzPair, usedTZSectionRow, false);
			setTPRackStatusesForEndTZDecking("WA");

			//Put a hold on the rack
			StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0435"));
			// Temporarily blocks bin WA0435. The bins expected further down (WA0412, WA0432) avoid
			// it, so the blocked bin must not be chosen.
			stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Clears earlier equipment-control events so that only the two put-to-AGV events
			// created below are present.
			ControlTestUtils.purgeAllEcEvents();

			endHibernate();
			startHibernateAtYard1111();

			//Create inter-block yard work instructions for both units
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
					_vesselVisitKey, "", "0011.1", "TEST0A01", null, "WB", "0A", false);
			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
					_vesselVisitKey, "", "0011.1", "TEST0A02", null, "WC", "0A", false);

			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60000),
					new Date(ArgoUtils.timeNowMillis() + 20 * 60000));

			ControlTestUtils.twinUpPlans(yardWi1, yardWi2);

			yardWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			yardWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			yardWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			yardWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
			yardWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
			yardWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
			Serializable wiKey1 = yardWi1.getPrimaryKey();
			Serializable wiKey2 = yardWi2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			yardWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(yardWi1);

			Che che = ControlTestUtils.initLiftAgvChe("AGVSTB");
			// Both units are on the same AGV, the first in the FWD carry slot and the second in
			// AFT, each with a FWD door. The WIs themselves were given AFT doors above.
			createEcEventForDischargePutToAgv(che, yardWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
			createEcEventForDischargePutToAgv(che, yardWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

			// Both WIs name the same carrying CHE, which matches the put-to-AGV events above.
			yardWi1.updateMvhsCarryCheId(che.getCheShortName());
			yardWi2.updateMvhsCarryCheId(che.getCheShortName());

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					timeWindow,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getSynchronousTransferTypeRequest(false),
					null,
					false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED);

			assertTrue("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()",
					updatedReservations.isEmpty());

			// Two TZ WIs are expected from the single input WI. A shorter list fails here with an
			// index error before any assertion runs.
			WorkInstruction tzWi1 = tzWiList.get(0);
			WorkInstruction tzWi2 = tzWiList.get(1);

			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi1);
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi1.getWiPosition());
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi1.getWiPosition().getPosBin());
			assertFalse("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()",
					tzWi1.getWiGkey().equals(yardWi1.getWiGkey()));

			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi2);
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi2.getWiPosition());
			assertNotNull("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", tzWi2.getWiPosition().getPosBin());
			assertFalse("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()",
					tzWi2.getWiGkey().equals(yardWi2.getWiGkey()));

			// With the blocks facing EAST and the association at ROWHIGH, the twins land in
			// different TZ bins of WA.
			assertEquals("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", "WA0412", yardWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("testCreateInboundEndTransferZoneTwinLoadAbortWorkInstructions()", "WA0432", yardWi2.getWiPosition().getPosBin().getAbnName());

			endHibernate();

		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			// Also removes the positionables added to the TZ row during setup.
			purgeAddedPositionables(false);

			endHibernate();
		}
	}


	/**
	 * Performs end-TZ decking twinned wi creation with full queue job invocation
	 * to different blocks.
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructionsToDifferentBlocksSeparateDeckingInvoke()
		throws BizViolation
	{
		// Create two discharge work instructions to decking position of 0A.1 and 0B.1 with twin statuses.
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0B02";
		try {
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock,
					blTzPair1._tzBlock, TZBlockAssociationEnum.ROWLOW);
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WA");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

			ControlTestUtils.initializeStackStatusForBlock("WB");
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			endHibernate();

			startHibernateAtYard1111();
			setTPRackStatusesForEndTZDecking("WA");
			setTPRackStatusesForEndTZDecking("WB");
			endHibernate();

			startHibernateAtYard1111();
			//Discharge both units
			WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"01.01.82", "0011.1", equipmentId1, null, "0A", true);
			assertNotNull(dischWi1);
			WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey,
				"03.01.82", "0011.1", equipmentId2, null, "0B", true);
			assertNotNull(dischWi2);

			QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60000),
					new Date(ArgoUtils.timeNowMillis() + 20 * 60000));

			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

			Serializable wiKey1 = dischWi1.getPrimaryKey();

			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			endHibernate();
			startHibernateAtYard1111();

			dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(dischWi1);

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
					timeWindow,
					updatedReservations,
					Integer.valueOf(0),
					QueueServerClass.getAsynchronousTransferTypeRequest(true),
					null,
					false,
					null,
					null,
					QueueJob.JobUrgency.UNDEFINED);

			// Only one WI is expected to be found.
			assertTrue(updatedReservations.isEmpty());
			// Only one TZ WI comes back even though the twin is planned to a different block, 0B.
			assertEquals(1, tzWiList.size());

			WorkInstruction tzWi1 = tzWiList.get(0);
			assertNotNull(tzWi1);
			assertNotNull(tzWi1.getWiPosition());
			assertNotNull(tzWi1.getWiPosition().getPosBin());
			assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));

			//Test for the destination
			assertEquals("WA0434", dischWi1.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

    /**
     * One long scenario in phases. A twin load is decked first, then discharge twins with FWD,
     * AFT, NORTH/UNKNOWN, SOUTH/NORTH and AFT/ANY door directions. Each phase commits with
     * endHibernate and reopens a session, so later phases see earlier state.
     */
    public void testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() throws BizViolation {
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0B02";
        String equipmentId3 = "TEST0A03";
        String equipmentId4 = "TEST0B04";
        String equipmentId5 = "TEST0A05";
        String equipmentId6 = "TEST0B06";
        String equipmentId7 = "TEST0A07";
        String equipmentId8 = "TEST0B08";
        String equipmentId9 = "TEST0A09";
        String equipmentId10 = "TEST0B10";
        String equipmentId11 = "TEST0A11";
        String equipmentId12 = "TEST0B12";
        // The finally block purges all twelve units, so a failed assertion still leaves no test
        // units behind.
        try {
            addBlockDirToQcTzBlock();

            startHibernateAtYard1111();

            DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
            blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
            blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Only the 0ACMP/WA pair gets a ROWLOW association here; old associations are purged
            // first so none left from earlier runs are used.
            YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWLOW);

            // Commit so the blocks and association are visible to the sessions opened below.
            endHibernate();

            startHibernateAtYard1111();

            ControlTestUtils.initializeStackStatusForBlock("WA");
            setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

            ControlTestUtils.initializeStackStatusForBlock("WB");
            setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

            endHibernate();
            startHibernateAtYard1111();

            ControlTestUtils.purgeAllEcEvents();

            // Both TZ blocks get their rack statuses set for end-TZ decking before any transfer
            // request is made.
            setTPRackStatusesForEndTZDecking("WA");
            setTPRackStatusesForEndTZDecking("WB");

            Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_V");
            Serializable cheAgvKey = cheAgv.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId1, null, "0A", true);
            assertNotNull(loadWi1);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId2, null, "0B", true);
            assertNotNull(loadWi2);

            // The window runs from 10 to 20 minutes ahead: 600000 ms is 10 min and 1200000 ms is
            // 20 min. The same window is reused for every request below.
            QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600000L), new Date(ArgoUtils.timeNowMillis() + 1200000L));

            // The two loads are twinned before their door directions are set; loadWi1 accepts ANY
            // and loadWi2 needs FWD.
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            Serializable wiKey1 = loadWi1.getPrimaryKey();
            Serializable wiKey2 = loadWi2.getPrimaryKey();

            loadWi1.updateWiDoorDirection(DoorDirectionEnum.ANY);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

            endHibernate();
            startHibernateAtYard1111();

            // Reloaded by key because the previous session has ended.
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);

            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(loadWi1);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // Only the first twin is passed in, yet exactly one TZ instruction must come back. No
            // reservation may be updated.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            assertEquals(1, tzWiList.size());
            WorkInstruction tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // The TZ instruction is a separate instruction, not the load instruction itself.
            assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
            // The first half of the twin is decked at WA0434.
            assertEquals("WA0434", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
            PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
            // This ASC serves the 0A block and its WA transfer zone and must be WORKING to take
            // the yard leg.
            Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_V", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
            cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
            // The AGV assignment asks with the flag false, unlike the true used for the first TZ
            // request.
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi1.getWiUyv().getUyvGkey(), loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            cheAgv = (Che) _hibernateApi.get(Che.class, cheAgvKey);
            WorkInstruction agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
            // The AGV must pick up from the same slot, WA0434, that the transfer request reserved.
            assertEquals("WA0434", agvWi.getWiFromPosition().getPosBin().getAbnName());
            // The ASC leg is the instruction chained before the AGV leg.
            WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();

            WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv, agvWi);
            // The events follow the physical hand-off. The AGV travels and arrives, the ASC lifts
            // and lands, then the AGV is loaded; the AGV assignment must exist before the ASC
            // events.
            _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
            _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

            findOrCreateWorkAssignment(cheAsc1, ascWi);
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());

            _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

            // Creates the container record for the first load unit with type T20.
            Container.findOrCreateContainer(equipmentId1, "T20", DataSourceEnum.TESTING);


            endHibernate();

            startHibernateAtYard1111();

            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
            wiList.clear();
            wiList.add(loadWi2);
            updatedReservations.clear();
            // Second twin, asked with the flag false; it is decked in the other block's TZ.
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            assertEquals(1, tzWiList.size());
            WorkInstruction tzWi2 = tzWiList.get(0);
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            assertFalse(tzWi2.getWiGkey().equals(loadWi1.getWiGkey()));
            // The second half goes to WB0411, in the WB transfer zone rather than WA.
            assertEquals("WB0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            // Discharge twin 3/4 from slots B00100.1 and B00100.2, bound for blocks 0A and 0B.
            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId3, null, "0A", true);
            assertNotNull(dischWi3);
            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId4, null, "0B", true);
            assertNotNull(dischWi4);

            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // Carry underway with a FWD door is the state the TZ request works from.
            dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
            dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
            Serializable wiKey3 = dischWi3.getPrimaryKey();
            Serializable wiKey4 = dischWi4.getPrimaryKey();

            // Each put-to-AGV event creates or reuses the AGVSTB lift AGV. The twin halves sit at
            // the FWD and AFT carry positions with a FWD door.
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

            // Second discharge twin 5/6 with an AFT door, used later to test a change of door
            // direction.
            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.1", "0011.1", equipmentId5, null, "0A", true);
            assertNotNull(dischWi5);
            WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.2", "0031.1", equipmentId6, null, "0B", true);
            assertNotNull(dischWi6);
            ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi5.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi6.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);

            //Change door direction hint
            dischWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            // wi5's block destination is saved so it can be restored after its ASC leg is purged.
            LocPosition posForDisch5InBlock = dischWi5.getWiToPosition();

            Serializable wiKey5 = dischWi5.getPrimaryKey();
            Serializable wiKey6 = dischWi6.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();

            dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey3);
            wiList.clear();
            wiList.add(dischWi3);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertEquals(1, tzWiList.size());
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // For a discharge the decked slot is read from the from-position. A FWD-door unit for
            // 0A gets WA0411.
            assertEquals("WA0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            // wi3 is marked complete before wi4 is asked for.
            dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);

            endHibernate();

            startHibernateAtYard1111();

            dischWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey4);
            wiList.clear();
            wiList.add(dischWi4);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // The twin partner for 0B gets WB0434.
            assertEquals("WB0434", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();

            startHibernateAtYard1111();

            dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
            wiList.clear();
            wiList.add(dischWi5);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertEquals(1, tzWiList.size());
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // An AFT-door unit for 0A gets WA0434, not the WA0411 slot given to the FWD case.
            assertEquals("WA0434", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();

            startHibernateAtYard1111();

            // Reloaded together so both halves can be corrected on the AGV in one session.
            dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
            dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);
            // wi5's chained ASC instruction is purged and its block position restored, so a new
            // request can deck it again.
            WorkInstruction ascWi5 = dischWi5.getNextWorkInstruction();
            if (ascWi5 != null) {
                ascWi5.purge();
            }
            dischWi5.setFieldValue(MovesField.WI_POSITION, posForDisch5InBlock);
            // Carry positions and door directions are swapped: wi5 becomes AFT/AFT and wi6 becomes
            // FWD/FWD.
            getControlDispatcher().correctWiOnItv(cheAgv, dischWi5, CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
            getControlDispatcher().correctWiOnItv(cheAgv, dischWi6, CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

            // Re-requesting transfer work, with dischg wi5 having door direction change, should not return the redeck location WA0434:
            endHibernate();
            startHibernateAtYard1111();

            dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);
            wiList.clear();
            wiList.add(dischWi5);
            updatedReservations.clear();
            // Uses the REFINE redecking preference with an undefined transfer type, unlike the
            // other requests.
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
            assertEquals(1, tzWiList.size());
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // After the door change wi5 is moved from WA0434 to WA0411.
            assertEquals("WA0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());
            // wi5's carry is marked complete before its twin is asked for.
            dischWi5.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_COMPLETE);

            endHibernate();

            startHibernateAtYard1111();

            dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);
            wiList.clear();
            wiList.add(dischWi6);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // wi6 keeps WB0434 even though its carry position and door changed.
            assertEquals("WB0434", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();


            // Third discharge twin 7/8: one door is NORTH, the other UNKNOWN, and the put events
            // report UNKNOWN too.
            WorkInstruction dischWi7 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId7, null, "0A", true);
            assertNotNull(dischWi7);
            WorkInstruction dischWi8 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId8, null, "0B", true);
            assertNotNull(dischWi8);
            ControlTestUtils.twinUpPlans(dischWi7, dischWi8);


            dischWi7.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi8.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
            dischWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
            Serializable wiKey7 = dischWi7.getPrimaryKey();
            Serializable wiKey8 = dischWi8.getPrimaryKey();

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi7.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi8.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);

            endHibernate();

            startHibernateAtYard1111();

            dischWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);
            wiList.clear();
            wiList.add(dischWi7);
            updatedReservations.clear();
            // The request must fail with the undetermined-door-direction key; the flag proves the
            // exception happened.
            boolean thownException = false;
            try {
                _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            } catch (BizViolation bv) {
                thownException = true;
                assertEquals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED, bv.getMessageKey());
            }
            assertTrue(thownException);


            endHibernate();
            startHibernateAtYard1111();
            // Only the partner's door is set to SOUTH. The next assertion shows this alone still
            // leaves wi7 without a solution.
            dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey8);
            dischWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
            endHibernate();

            startHibernateAtYard1111();

            dischWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);
            wiList.clear();
            wiList.add(dischWi7);
            updatedReservations.clear();
            thownException = false;
            try {
                tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            } catch (BizViolation bv) {
                thownException = true;
                assertEquals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED, bv.getMessageKey());
            }
            assertTrue(thownException);


            endHibernate();
            startHibernateAtYard1111();

            dischWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);
            dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey8);

            wiList.clear();
            wiList.add(dischWi7);
            updatedReservations.clear();

            Che qcChe = Che.hydrate(_qcCheKey);

            // After fetch-from-vessel events for both halves the same request succeeds. No try
            // block is used here, so a BizViolation fails the test.
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi7.getWiUfv().getPrimaryEqId(), qcChe, "M.C.L");
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi8.getWiUfv().getPrimaryEqId(), qcChe, "M.C.H");

            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - tzWiList is null", tzWiList);
            tzWi1 = tzWiList.get(0);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiFromPosition());
            assertNotNull(tzWi1.getWiFromPosition().getPosBin());
            // With the fetch events recorded, wi7 is decked at WA0434.
            assertEquals("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - abnName for 0th item is not WA0434 - " + tzWi1.getWiFromPosition().getPosBin().getAbnName(), "WA0434", tzWi1.getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();


            // Fourth twin 9/10 with SOUTH/NORTH doors. Its fetch events are recorded before
            // commit, so the first request already has them.
            WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId9, null, "0A", true);
            assertNotNull(dischWi9);
            WorkInstruction dischWi10 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId10, null, "0B", true);
            assertNotNull(dischWi10);
            ControlTestUtils.twinUpPlans(dischWi9, dischWi10);

            dischWi9.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi10.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
            dischWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
            Serializable wiKey9 = dischWi9.getPrimaryKey();

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi9.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.UNKNOWN);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi10.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);

            qcChe = Che.hydrate(_qcCheKey);

            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi9.getWiUfv().getPrimaryEqId(), qcChe, "M.C.L");
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi10.getWiUfv().getPrimaryEqId(), qcChe, "M.C.H");

            endHibernate();
            startHibernateAtYard1111();

            dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey9);

            wiList.clear();
            wiList.add(dischWi9);
            updatedReservations.clear();

            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // This twin gets WA0412, not a slot used in the earlier phases.
            assertEquals("WA0412", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();

            startHibernateAtYard1111();


            // Fifth twin 11/12 with AFT/ANY doors. A container record is created for the ANY half.
            WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId11, null, "0A", true);
            assertNotNull(dischWi11);
            WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1", equipmentId12, null, "0B", true);
            assertNotNull(dischWi12);

            ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

            dischWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);
            Container.findOrCreateContainer(equipmentId12, "T20", DataSourceEnum.TESTING);
            Serializable wiKey11 = dischWi11.getPrimaryKey();

            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
            createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.ANY);

            qcChe = Che.hydrate(_qcCheKey);

            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi11.getWiUfv().getPrimaryEqId(), qcChe, "M.C.L");
            ControlLoadDischargeTestUtils.createEcEventForDischargeFetchFromVessel(dischWi12.getWiUfv().getPrimaryEqId(), qcChe, "M.C.H");


            endHibernate();
            startHibernateAtYard1111();

            dischWi11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey11);

            wiList.clear();
            wiList.add(dischWi11);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            tzWi1 = tzWiList.get(0);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // This twin also gets WA0412.
            assertEquals("WA0412", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
        } finally {
            // A new session is opened because the try block may have ended with or without one.
            startHibernateAtYard1111();

            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId11);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId12);

            endHibernate();
        }
    }

    // -----------------------------------------------------------
    /**
     * Inbound: create TZ WIs for two discharge twin pairs, the first pair landing on the end TZ "WA" and the second
     * pair on the additional TZ "SA".
     */
    public void testCreateInboundMultipleTransferZoneTwinWorkInstructions() throws BizViolation {
        // The four equipment IDs are purged in the finally block, so a rerun starts without units
        // left over from a failed run.
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";
        String equipmentId3 = "TEST0A03";
        String equipmentId4 = "TEST0A04";

        try {
            // Each setup stage runs in its own Hibernate session, and endHibernate() closes it
            // before the next stage starts.
            startHibernateAtYard1111();
            purgeMovesAndHistory();
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Drops every existing TZ association of the block first, so only WA (ROWLOW) and SA
            // (COLLOW), added next, are in play.
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWLOW);
            // Add the "SA" transfer zone on the low column side of the block
            findOrCreateAdditionalTZ(blTzPair._ascBlock, "SA", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
            // SA is looked up as a StackBlock after being created so its row and column bounds can
            // be used for the move-kind setup below.
            StackBlock additionalTZ = YardTestUtils.findOrCreateStackBlock("SA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            endHibernate();

            startHibernateAtYard1111();
            ControlTestUtils.initializeStackStatusForBlock("WA");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            endHibernate();

            startHibernateAtYard1111();
            purgeMovesAndHistory();
            endHibernate();

            startHibernateAtYard1111();
            // Turns off move kinds along WA's max row across all its columns; the next call
            // reopens discharge only at rows 21 to 22, column 4.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(),
                    blTzPair._tzBlock.getMaxColumn());
            allowMoveKindsForTzRange(blTzPair._tzBlock, 21L, 22L, 4L, 4L, Arrays.asList(WiMoveKindEnum.VeslDisch));
            // Set TP to allow envelop
            allowMoveKindsForTzRange(additionalTZ, additionalTZ.getMinRow(), additionalTZ.getMaxRow(), additionalTZ.getMinColumn(),
                    additionalTZ.getMaxColumn(), Arrays.asList(WiMoveKindEnum.VeslDisch));
            // Applied to WA only, after its move kinds are set.
            setTPRackStatusesForEndTZDecking("WA");
            endHibernate();

            startHibernateAtYard1111();
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                    equipmentId1, null, "0A", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0031.1",
                    equipmentId2, null, "0A", true);
            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00101.1", "0012.1",
                    equipmentId3, null, "0A", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00301.1", "0032.1",
                    equipmentId4, null, "0A", true);
            assertNotNull(dischWi2);
            // The window opens 10 minutes from now (600,000 ms) and closes 20 minutes from now
            // (1,200,000 ms); both offsets are added to the current time in millis.
            QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000),
                    new Date(ArgoUtils.timeNowMillis() + 20 * 60 * 1000));

            // Pairs are twinned 1 with 2 and 3 with 4, and each pair is sent to the manager
            // together below.
            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // All four discharge WIs get the same move stage before the session ends.
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            // Keys are kept because the entities belong to the session that ends below; each later
            // session reloads them by key.
            Serializable wiKey1 = dischWi1.getPrimaryKey();
            Serializable wiKey2 = dischWi2.getPrimaryKey();
            Serializable wiKey3 = dischWi3.getPrimaryKey();
            Serializable wiKey4 = dischWi4.getPrimaryKey();

            // All four units get the same AFT door direction.
            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            endHibernate();

            startHibernateAtYard1111();
            // Only the first pair is loaded here; the second pair is reloaded in a later session.
            dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(dischWi1);
            wiList.add(dischWi2);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

            // Asynchronous request with a bin key of 0; the second pair below uses a synchronous
            // request.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            // Neither call is expected to change any reservation.
            assertTrue(updatedReservations.isEmpty());
            // The first two entries of the result are read as the TZ WIs for the pair.
            WorkInstruction tzWi1 = tzWiList.get(0);
            WorkInstruction tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // The discharge WIs' own positions are checked, so the call is expected to move them
            // onto TZ bins; the first pair stays on WA.
            assertEquals("WA0414", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("WA0434", dischWi2.getWiPosition().getPosBin().getAbnName());
            endHibernate();
            
            startHibernateAtYard1111();
            dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
            dischWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey4);
            // The list and the reservation collection are reused, so both are cleared to keep the
            // first pair out of this call and keep the isEmpty check meaningful.
            wiList.clear();
            wiList.add(dischWi3);
            wiList.add(dischWi4);
            updatedReservations.clear();

            // Verify the "envelop" rule: the second pair goes to the additional TZ
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
                    QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            tzWi1 = tzWiList.get(0);
            tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // The second pair is expected on SA rather than WA.
            assertEquals("SA0039", dischWi3.getWiPosition().getPosBin().getAbnName());
            assertEquals("SA0019", dischWi4.getWiPosition().getPosBin().getAbnName());
            endHibernate();
        }
        finally {
            // Cleanup gets a fresh session because it runs even when an assertion has ended the
            // test early.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            endHibernate();
        }
    }

    /**
     * Inbound: create a TZ twin WI pair on the side TZ "SI" and check that it stays there when the discharge
     * positions move within the block.
     */
    public void testCreateInboundSideTransferZoneTwinWorkInstructions() throws BizViolation {
        String equipmentId1 = "TEST0I01";
        String equipmentId2 = "TEST0I02";

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            // Finds or creates the block and the SI transfer zone without adding or purging TZ
            // associations, unlike the first test.
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            endHibernate();

            startHibernateAtYard1111();
            WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                    equipmentId1, null, "0I", true);
            assertNotNull(dischWi1);
            WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0031.1",
                    equipmentId2, null, "0I", true);
            assertNotNull(dischWi2);
            // The bin of the first discharge's planned yard position is captured now, before the
            // call reassigns that position, and is passed as the bin key in all three calls.
            Serializable binKeyToDeckClose = dischWi1.getWiPosition().getPosBin().getPrimaryKey();

            ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
            dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            Serializable wiKey1 = dischWi1.getPrimaryKey();
            Serializable wiKey2 = dischWi2.getPrimaryKey();

            dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

            endHibernate();

            startHibernateAtYard1111();
            dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            wiList.add(dischWi1);
            wiList.add(dischWi2);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

            // No time window is given here, unlike the first test.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, binKeyToDeckClose,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            WorkInstruction tzWi1 = tzWiList.get(0);
            WorkInstruction tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // Both WIs of the twin pair land on SI.
            assertEquals("SI0711", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("SI0731", dischWi2.getWiPosition().getPosBin().getAbnName());


            // Move the first WI to a new yard position and create the TZ WIs again
            LocPosition newBlockPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "0I0011.2", null, dischWi1.getWiUfv().getBasicLength(),
                    true);
            // Moves the first WI back to a block position, a different one from its original plan,
            // within the same session.
            dischWi1.updateWiPosition(newBlockPosition);
            // Flushes so the manager's lookups see the new position before the TZ WIs are
            // requested again.
            HibernateApi.getInstance().flush();
            // Same list, same bin key and same request type as the first call; only the first WI's
            // position differs.
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, binKeyToDeckClose,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            tzWi1 = tzWiList.get(0);
            tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // The same SI bins are expected as before, so moving a WI within the block doesn't
            // change the chosen TZ bins.
            assertEquals("SI0711", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("SI0731", dischWi2.getWiPosition().getPosBin().getAbnName());

            // Move the second WI to a new yard position and create the TZ WIs again
            newBlockPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "0I0031.2", null, dischWi2.getWiUfv().getBasicLength(),
                    true);
            // Now the second WI of the pair gets a new block position.
            dischWi2.updateWiPosition(newBlockPosition);
            HibernateApi.getInstance().flush();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, binKeyToDeckClose,
                    QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,QueueJob.JobUrgency.UNDEFINED);
            assertTrue(updatedReservations.isEmpty());
            tzWi1 = tzWiList.get(0);
            tzWi2 = tzWiList.get(1);

            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi1.getWiGkey().equals(dischWi1.getWiGkey()));
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            // Next -- is not primary key of associated work instruction
            assertFalse(tzWi2.getWiGkey().equals(dischWi2.getWiGkey()));

            // Still the same SI bins after both WIs have moved.
            assertEquals("SI0711", dischWi1.getWiPosition().getPosBin().getAbnName());
            assertEquals("SI0731", dischWi2.getWiPosition().getPosBin().getAbnName());
            
            // All three calls share this one session, so each sees the changes made by the
            // previous one.
            endHibernate();
        }
        finally {
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            endHibernate();
        }
    }

    // -----------------------------------------------------------
    /**
     * Sets the direction of the QC01TZ block to south.
     */
    private void addBlockDirToQcTzBlock() {
        // Runs in its own session and closes it at the end, so the direction change is committed
        // there.
        startHibernateAtYard1111();
        Yard yard = ContextHelper.getThreadYard();
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - yard is null", yard);
        AbstractBin model = yard.getYrdBinModel();
        BinType binType = BinType.findBinType("ABM_BLOCK");
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - binType is null");
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - binContext is null");
        // Looks for QC01TZ among the yard bin model's descendants, limited to the given bin
        // context and bin type.
        AbstractBin qcTzBin = model.findDescendantBinByNameAndType("QC01TZ", binContext, binType);
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks() - qcTzBin is null");
        // The lookup returns an AbstractBin, and the direction setter is on StackBlock, so the bin
        // is downcast first.
        StackBlock qcTzBlock = (StackBlock)HibernateApi.getInstance().downcast(qcTzBin, StackBlock.class);
        assertNotNull("testCreateEndTransferZoneTwinWorkInstructionsForDifferentBlocks(): qcTzBlock unexpectedly null", qcTzBlock);
        qcTzBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
        endHibernate();
    }


  /**
   Create and test a twin work instruction for TZ on the outbound side.
   Destination slots are available for both twins.
   twinRequiredMatch: SI0711, SI0731
   */
  public void testCreateOutboundSideTransferZoneTwinWorkInstructions() throws BizViolation {
    String equipmentId1 = "TEST0I01";
    String equipmentId2 = "TEST0I02";
    String blockName = "SI";
    try {
      startHibernateAtYard1111();
      DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
      blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
      blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(blockName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
      // Blocks are set up in their own session before any work instructions are created.
      endHibernate();
      startHibernateAtYard1111();
      // Create LOAD QC work instructions
      WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
      WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2", equipmentId2, null, "0I", false);
      // This bin key is taken from loadWi1's last known position and reused for all three calls,
      // including the one that recreates only the second twin's TZ WI.
      Serializable binKeyToDeckClose = loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
      assertNotNull(loadWi1);
      assertNotNull(loadWi2);
      // set manual door direction for the loads
      loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
      // twin up the work instructions
      ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
      // Keys are captured before the session ends, because each later session reloads entities by
      // primary key instead of reusing objects from an ended session.
      Serializable wiKey1 = loadWi1.getPrimaryKey();
      Serializable wiKey2 = loadWi2.getPrimaryKey();
      endHibernate();
      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
      loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
      List<WorkInstruction> wiList = new ArrayList<>();
      wiList.add(loadWi1);
      wiList.add(loadWi2);

      // The list is never cleared in this test, so each empty check also covers every earlier
      // call.
      Collection<QueueJob> updatedReservations = new ArrayList<>();
      List<WorkInstruction> tzWiList =
              _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                      null, updatedReservations, binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false),
                      null, false, null, null, QueueJob.JobUrgency.UNDEFINED); // block SI. only WHEELED is allowed
      assertTrue(updatedReservations.isEmpty());
      // The assertions expect index 0 in SI0731 and index 1 in SI0711, which is the reverse of the
      // order in the javadoc's twin match.
      WorkInstruction tzWi1 = tzWiList.get(0);
      WorkInstruction tzWi2 = tzWiList.get(1);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      // A TZ WI must be a new work instruction, never the load WI itself.
      assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
      assertNotNull(tzWi2);
      assertNotNull(tzWi2.getWiPosition());
      assertNotNull(tzWi2.getWiPosition().getPosBin());
      assertFalse(tzWi2.getWiGkey().equals(loadWi2.getWiGkey()));
      assertEquals("SI0731", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("SI0711", tzWi2.getWiPosition().getPosBin().getAbnName());
      Serializable tzWi1Gkey = tzWi1.getWiGkey();
      Serializable tzWi2Gkey = tzWi2.getWiGkey();
      endHibernate();

      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
      tzWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi1Gkey);
      tzWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi2Gkey);
      // tzWi1 is deleted and has to be created again
      HibernateApi.getInstance().delete(tzWi1);
      HibernateApi.getInstance().flush();
      wiList.clear();
      wiList.add(loadWi1);
      wiList.add(tzWi2);
      tzWiList =
              _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                      null, updatedReservations, binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false),
                      null, false, null, null, QueueJob.JobUrgency.UNDEFINED); // block SI. only WHEELED is allowed

      assertTrue(updatedReservations.isEmpty());
      tzWi1 = tzWiList.get(0);
      tzWi2 = tzWiList.get(1);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
      assertNotNull(tzWi2);
      assertNotNull(tzWi2.getWiPosition());
      assertNotNull(tzWi2.getWiPosition().getPosBin());
      assertFalse(tzWi2.getWiGkey().equals(loadWi1.getWiGkey()));
      assertEquals("SI0731", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("SI0711", tzWi2.getWiPosition().getPosBin().getAbnName());
      tzWi1Gkey = tzWi1.getWiGkey();
      tzWi2Gkey = tzWi2.getWiGkey();
      endHibernate();

      startHibernateAtYard1111();
      loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
      tzWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi1Gkey);
      tzWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, tzWi2Gkey);
      // tzWi2 is deleted and has to be created again
      HibernateApi.getInstance().delete(tzWi2);
      HibernateApi.getInstance().flush();
      wiList.clear();
      // The order is reversed from the previous call, with the TZ WI first and the load WI second.
      // Each result index is still expected in the same bin as before, SI0731 at index 0 and
      // SI0711 at index 1.
      wiList.add(tzWi1);
      wiList.add(loadWi2);
      tzWiList =
              _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                      null, updatedReservations, binKeyToDeckClose, QueueServerClass.getAsynchronousTransferTypeRequest(false),
                      null, false, null, null, QueueJob.JobUrgency.UNDEFINED); // block SI. only WHEELED is allowed

      assertTrue(updatedReservations.isEmpty());
      tzWi1 = tzWiList.get(0);
      tzWi2 = tzWiList.get(1);
      assertNotNull(tzWi1);
      assertNotNull(tzWi1.getWiPosition());
      assertNotNull(tzWi1.getWiPosition().getPosBin());
      assertFalse(tzWi1.getWiGkey().equals(loadWi1.getWiGkey()));
      assertNotNull(tzWi2);
      assertNotNull(tzWi2.getWiPosition());
      assertNotNull(tzWi2.getWiPosition().getPosBin());
      assertFalse(tzWi2.getWiGkey().equals(loadWi1.getWiGkey()));
      assertEquals("SI0731", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("SI0711", tzWi2.getWiPosition().getPosBin().getAbnName());
      endHibernate();
    } finally {
      // This runs even when an assertion fails, so a rerun finds no leftover units with these
      // equipment ids. The blocks stay in place, and findOrCreate reuses them.
      startHibernateAtYard1111();
      InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
      endHibernate();
    }
  }

  /**
   Create and test twin work instructions for TZ on the outbound side.
   The ASC block has a TZ block associated at its low row end and another at its high row end.
   Load WIs are configured with both door directions (FWD and AFT).
   Expected TZ slots: WG0451 for the first twin pair, LG0031 for the second.
   */
  public void testCreateOutboundTransferZoneTwinWorkInstructionForDoubleEndedBlock() throws BizViolation {
    String equipmentId1 = "TEST0G01";
    String equipmentId2 = "TEST0G02";
    String equipmentId3 = "TEST0G03";
    String equipmentId4 = "TEST0G04";
    try {
      startHibernateAtYard1111();
      DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
      FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
      // WG and 0GCMP are set to face EAST. LG keeps the default field changes.
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", fieldChanges);

      fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", fieldChanges);

      // Earlier associations are purged first, so only the ROWLOW link to WG and the ROWHIGH link
      // to LG set below apply to 0GCMP.
      YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
      YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWLOW);
      StackBlock additionalTZ = YardTestUtils.findOrCreateStackBlock("LG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
      YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, additionalTZ, TZBlockAssociationEnum.ROWHIGH);

      endHibernate();
      startHibernateAtYard1111();
      // Stack status is initialized only for WG.
      ControlTestUtils.initializeStackStatusForBlock("WG");
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      endHibernate();

      startHibernateAtYard1111();
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      setWSMoveKindAllowedForTZ(additionalTZ, true);
      // Load Wis
      WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId1, null, "0G", true);
      WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", equipmentId2, null, "0G", true);
      WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0051.1", equipmentId3, null, "0G", true);
      WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0052.1", equipmentId4, null, "0G", true);

      assertNotNull(loadWi1);
      assertNotNull(loadWi2);
      assertNotNull(loadWi3);
      assertNotNull(loadWi4);

      // Load 1 & 3 have FWD Door Directions
      // Load 2 & 4 have AFT Door Directions
      // All units currently face WEST
      loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
      loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi4.updateWiDoorDirection(DoorDirectionEnum.AFT);
      loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

      ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
      ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
      Serializable wi1Key = loadWi1.getPrimaryKey();
      Serializable wi2Key = loadWi2.getPrimaryKey();
      Serializable wi3Key = loadWi3.getPrimaryKey();
      Serializable wi4Key = loadWi4.getPrimaryKey();

      endHibernate();
      startHibernateAtYard1111();
      // Rack statuses are set for one end row in each TZ block, in a separate session before the
      // transfer requests.
      setTPRackStatusesForWholeEndTZRow("WG", "04");
      setTPRackStatusesForWholeEndTZRow("LG", "00");
      endHibernate();

      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
      loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
      // Unlike the first test, the bin key here comes from the load WI's from-position.
      Serializable load1BinKey = loadWi1.getWiFromPosition().getPosBin().getPrimaryKey();
      List<WorkInstruction> wiList = new ArrayList<>();
      wiList.add(loadWi1);
      wiList.add(loadWi2);
      Collection<QueueJob> updatedReservations = new ArrayList<>();
      LOGGER.debug("===== Loads WW -> FA, TZ ROWHIGH =====");

      List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
              updatedReservations, load1BinKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
      assertTrue(updatedReservations.isEmpty());
      WorkInstruction tzWi1 = tzWiList.get(0);
      // Only the first TZ WI's bin is asserted. The partner load keeps its planned vessel slot
      // B00300.
      assertEquals("WG0451", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("B00300", loadWi2.getWiPosition().getPosBin().getAbnName());
      endHibernate();

      startHibernateAtYard1111();
      loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
      loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);
      Serializable load3BinKey = loadWi3.getWiFromPosition().getPosBin().getPrimaryKey();
      wiList.clear();
      wiList.add(loadWi3);
      wiList.add(loadWi4);
      // The list is cleared so that the empty check applies only to the second pair's request.
      updatedReservations.clear();
      LOGGER.debug("===== Loads WW -> FA, TZ ROWHIGH =====");

      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
              updatedReservations, load3BinKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
      assertTrue(updatedReservations.isEmpty());
      tzWi1 = tzWiList.get(0);
      // The second pair is expected in LG, the ROWHIGH transfer zone. The first pair went to WG,
      // the ROWLOW one, so each end of the block is used once.
      assertEquals("LG0031", tzWi1.getWiPosition().getPosBin().getAbnName());
      assertEquals("B00301", loadWi4.getWiPosition().getPosBin().getAbnName());
      endHibernate();
      startHibernateAtYard1111();
      endHibernate();
    } finally {
      startHibernateAtYard1111();
      InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
      endHibernate();
    }
  }

	/**
	 * Checks that a twin pair of outbound loads with mixed door settings gets exactly one
	 * transfer-zone work instruction in the same transfer-zone slot, whatever the door
	 * combination.
	 */
	public void testCreateOutboundTransferZoneTwinWorkInstructionMixedDoors() throws BizViolation {
		String lt1 = "TEST0A01";
		String lt2 = "TEST0A02";
		String lt3 = "TEST0A03";
		String lt4 = "TEST0A04";
		String lt5 = "TEST0A05";
		String lt6 = "TEST0A06";

	  	// The finally block purges the six units even when an assertion fails, so a later run does
	  	// not find these equipment ids left over.
	  	try {
	        // Setup test data in Yard
	        startHibernateAtYard1111();

	        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
	        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
	        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
	        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

	        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
	        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
	        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

	        // Clears old associations so that only the ROWHIGH association made next decides where
	        // the transfer-zone slot goes.
	        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
	        YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			// Stack status for WA is set up before planning so that its slots can be picked as
			// transfer-zone positions.
			ControlTestUtils.initializeStackStatusForBlock("WA");
			
			// setup data for WorkInstruction
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			WorkInstruction loadWi1, loadWi2, loadWi3, loadWi4, loadWi5, loadWi6;
			loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", lt1, null, "0A", true);
			loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", lt2, null, "0A", true);
			loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0051.1", lt3, null, "0A", true);
			loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0052.1", lt4, null, "0A", true);
			loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0053.1", lt5, null, "0A", true);
			loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0054.1", lt6, null, "0A", true);
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			assertNotNull(loadWi3);
			assertNotNull(loadWi4);
			assertNotNull(loadWi5);
			assertNotNull(loadWi6);

			// The requested doors and the current door directions below give three pairs:
			// WEST/EAST to FWD/AFT, EAST/WEST to FWD/AFT, and EAST/WEST to FWD/FWD. These match
			// the three logged cases.
			loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);		
			loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);		
			loadWi4.updateWiDoorDirection(DoorDirectionEnum.AFT);
			loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);		
			loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);

			loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
			loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
			loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

			// Pairs are twinned before the session ends, so the twin link is saved along with the
			// work instructions.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
			ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

			Serializable wi1Key = loadWi1.getPrimaryKey();
			Serializable wi2Key = loadWi2.getPrimaryKey();
			Serializable wi3Key = loadWi3.getPrimaryKey();
			Serializable wi4Key = loadWi4.getPrimaryKey();
			Serializable wi5Key = loadWi5.getPrimaryKey();
			Serializable wi6Key = loadWi6.getPrimaryKey();

			// Ending the session here means the reloads below come from a fresh session, not from
			// the objects that were just built.
			endHibernate();

			// Start a new hibernation session.  This will make sure the part is not the same object that was used
			// to create the work instruction
			startHibernateAtYard1111();

			// setup
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

			// All three requests use the bin of loadWi1's from-position.
			Serializable load1BinKey = loadWi1.getWiFromPosition().getPosBin().getPrimaryKey();
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			wiList.add(loadWi2);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<WorkInstruction> tzWiList;
			WorkInstruction tzWi1;

			LOGGER.debug("===== Loads WE -> FA, TZ ROWHIGH =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load1BinKey,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			// A twin pair must collapse into one transfer work instruction, not one for each
			// container.
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			// All three door combinations are expected to land on the same slot, WA0411, so door
			// mixing must not move the transfer-zone position.
			assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());
			endHibernate();

			startHibernateAtYard1111();

			loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Key);
			loadWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi4Key);
			// The same list and reservation collection are reused, so they are cleared first.
			// Otherwise the previous pair would be sent again.
			wiList.clear(); wiList.add(loadWi3); wiList.add(loadWi4);
			updatedReservations.clear();

			LOGGER.debug("===== Loads EW -> FA, TZ ROWHIGH =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load1BinKey,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi5Key);
			loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi6Key);
			wiList.clear(); wiList.add(loadWi5); wiList.add(loadWi6);
			updatedReservations.clear();

			LOGGER.debug("===== Loads EW -> FF, TZ ROWHIGH =====");
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load1BinKey,
					QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertEquals(1, tzWiList.size());
			tzWi1 = tzWiList.get(0);
			assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());
			endHibernate();

		} finally {
	        // delete test data
	        startHibernateAtYard1111();
	        InventoryTestUtils.purgeUnitsByEqId(lt1);
	        InventoryTestUtils.purgeUnitsByEqId(lt2);
	        InventoryTestUtils.purgeUnitsByEqId(lt3);
	        InventoryTestUtils.purgeUnitsByEqId(lt4);
	        InventoryTestUtils.purgeUnitsByEqId(lt5);
	        InventoryTestUtils.purgeUnitsByEqId(lt6);
	        endHibernate();
		}
	}

  /**
   * Creates outbound transfer zone WIs for four pairs of twin load containers in the WC transfer zone,
   * lifting and landing the ASC moves between the AGV dispatches, and checks the chosen transfer zone
   * positions.
   *
   * @throws com.talbero.framework.util.BizViolation
   */
  public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction1() throws BizViolation {

    // Declared outside the try so the finally block can purge the units by these ids whether or
    // not the test fails.
    final String equipmentId1 = "TEST0C01";
    final String equipmentId2 = "TEST0C02";
    final String equipmentId3 = "TEST0C03";
    final String equipmentId4 = "TEST0C04";
    final String equipmentId5 = "TEST0C05";
    final String equipmentId6 = "TEST0C06";
    final String equipmentId7 = "TEST0C07";
    final String equipmentId8 = "TEST0C08";

    try {
      startHibernateAtYard1111();

      // Set up Block-TZ pair.
      DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

      FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);

      fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
      fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
      blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);
      // findOrCreateStackBlock can return a block left by an earlier run, so its old associations
      // are purged first. The ASC block then has exactly one association, to WC at ROWHIGH.
      YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
      YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock,
          TZBlockAssociationEnum.ROWHIGH);
      endHibernate();
      // End of setting up Block-TZ pair.

      // Run Block-TZ pair through stack status setup.
      startHibernateAtYard1111();

      // Initialize stack status for WC and allow WS moves there.
      ControlTestUtils.initializeStackStatusForBlock("WC");
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
      endHibernate();

      startHibernateAtYard1111();
      // Allow WS moves for WC.
      setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

      // Set the TP rack statuses for the whole end row of WC.
      setTPRackStatusesForWholeEndTZRow("WC", "04");  // Using WC for test.

      // Temporarily block the first column of the TZ with decking status.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

      // End of stack status setup for Block-TZ pair.

      // Set up and create 8 WIs for outbound containers from the 0C ASC block.
      WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1",
          _qcCheKey, "0011.1", equipmentId1, null, "0C", true);
      WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1",
          _qcCheKey, "0012.1", equipmentId2, null, "0C", true);
      WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1",
          _qcCheKey, "0013.1", equipmentId3, null, "0C", true);
      WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1",
          _qcCheKey, "0014.1", equipmentId4, null, "0C", true);
      WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00102.1",
          _qcCheKey, "0031.1", equipmentId5, null, "0C", true);
      WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00302.1",
          _qcCheKey, "0032.1", equipmentId6, null, "0C", true);
      WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.1",
          _qcCheKey, "0033.1", equipmentId7, null, "0C", true);
      WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.1",
          _qcCheKey, "0034.1", equipmentId8, null, "0C", true);

      // Verify the WIs have been created and store their keys for later operations.
      assertNotNull(loadWi1);
      assertNotNull(loadWi2);
      assertNotNull(loadWi3);
      assertNotNull(loadWi4);
      assertNotNull(loadWi5);
      assertNotNull(loadWi6);
      assertNotNull(loadWi7);
      assertNotNull(loadWi8);

      // Forward door preferred for all WIs.
      loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);
      loadWi8.updateWiDoorDirection(DoorDirectionEnum.FWD);

      // Each twin pair shares a door direction: pairs (1,2) and (5,6) face EAST, pairs (3,4) and
      // (7,8) face WEST. All eight WIs prefer FWD.
      loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
      loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
      loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

      // Keys are read while the entities are still attached to this session, and later sessions
      // reload from them. Only the first WI of each pair gets a UFV key, because only that unit's
      // ASC move is driven below. Both unit yard visit keys are needed for the AGV dispatch.
      Serializable _wi1Key = loadWi1.getPrimaryKey();
      Serializable _wi2Key = loadWi2.getPrimaryKey();
      Serializable ufv1Key = loadWi1.getWiUfv().getPrimaryKey();
      Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
      Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();

      Serializable _wi3Key = loadWi3.getPrimaryKey();
      Serializable _wi4Key = loadWi4.getPrimaryKey();
      Serializable ufv3Key = loadWi3.getWiUfv().getPrimaryKey();
      Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
      Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();

      Serializable _wi5Key = loadWi5.getPrimaryKey();
      Serializable _wi6Key = loadWi6.getPrimaryKey();
      Serializable ufv5Key = loadWi5.getWiUfv().getPrimaryKey();
      Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
      Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();

      Serializable _wi7Key = loadWi7.getPrimaryKey();
      Serializable _wi8Key = loadWi8.getPrimaryKey();
      Serializable ufv7Key = loadWi7.getWiUfv().getPrimaryKey();
      Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();
      Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();

      endHibernate();

      // First test outbound opportunistic TO creation.
      startHibernateAtYard1111();
      // This list and the reservation collection are reused and cleared before each later call.
      List<WorkInstruction> workInstructions = new ArrayList<>();
      loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi1Key);

      workInstructions.add(loadWi1);

      Collection<QueueJob> updatedReservations = new ArrayList<>();
      // This first call passes an undefined transfer type request. The later calls pass
      // asynchronous requests, with true only for the fifth WI.
      List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
          updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
          null, QueueJob.JobUrgency.UNDEFINED);

      // get(0) throws if no transfer WI came back. With the first TZ column temp-blocked the
      // expected bin is WC0432. Each later request blocks one more column and expects the next
      // bin: WC0433, WC0434, WC0435.
      assertEquals("WC0432", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());
      endHibernate();

      // Set up the ASC and the AGVs.
      startHibernateAtYard1111();
      ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");

      PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

      // The ASC is given zones on both the ASC block and its TZ block, so it can serve the moves
      // into WC.
      Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
      cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

      Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVOPRT01");
      Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVOPRT02");
      Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVOPRT03");
      Che theAGV4 = ControlTestUtils.initLiftAgvChe("AGVOPRT04");

      endHibernate();

      // Lift and land the first ASC move.
      startHibernateAtYard1111();
      UnitFacilityVisit theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv1Key);
      // The unit's next WI is the TZ WI created above, which the landing assertion ties to WC0432.
      WorkInstruction ascWi = theUfv.getNextWorkInstruction();

      Che cheAsc = cheAsc1;

      findOrCreateWorkAssignment(cheAsc, ascWi);

      // Lift is reported before land, as on the machine.
      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

      // The unit landed at the chosen transfer zone position.
      assertEquals("WC0432", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
      endHibernate();

      // Purge the decking locks and the stack status of the first TZ column, then reset the TP rack statuses.
      startHibernateAtYard1111();
      // All TZ_DECKING locks are cleared here, so the lock checked after the first dispatch must
      // have been taken by that pair's pre-dispatch or dispatch.
      ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
      // The TP rack statuses are reapplied after every stack status purge, so each dispatch starts
      // from the same end row setup.
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();

      // Pre-dispatch the first twin pair to a pending assignment of the first AGV.
      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi1Key);
      loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi2Key);

      // Both WIs of the pair go to one pending assignment, TWIN_FIRST before TWIN_SECOND.
      WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV1, WaMovePurposeEnum.ITV_RECEIVE);

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi1, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi2, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
      endHibernate();

      // Dispatch to AGV with both WIs.
      startHibernateAtYard1111();
      loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi1Key);
      loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi2Key);

      // Each unit assignment targets the WI's current to position, reloaded in this session.
      CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      CheAssignment cheAssignment = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // The second WI never had a TZ WI requested in this test, so its from position of WC0412
      // comes out of the twin dispatch.
      assertEquals("WC0412", loadWi2.getWiFromPosition().getPosBin().getAbnName()); ///twinned

      // Verify that a TZ decking lock exists.
      boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
      assertTrue(isLocked);
      endHibernate();

      // Temporarily block the first two TZ columns.
      startHibernateAtYard1111();
      // The temp block now spans two columns before the third WI's TZ WI is requested; the
      // expected bin moves from WC0432 to WC0433.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1,
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
      endHibernate();

      startHibernateAtYard1111();

      // Next test outbound opportunistic TO creation for the third WI.
      workInstructions.clear();
      loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wi3Key);

      workInstructions.add(loadWi3);

      updatedReservations.clear();
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
              updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
          null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

      ascWi = tzWiList.get(0);
      assertEquals("WC0433", ascWi.getWiToPosition().getPosBin().getAbnName());

      // Mark the ASC WI as a definite move.
      ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      endHibernate();

      // Lift and land the second ASC move.
      startHibernateAtYard1111();

      theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv3Key);
      ascWi = theUfv.getNextWorkInstruction();

      cheAsc = cheAsc1;

      findOrCreateWorkAssignment(cheAsc, ascWi);

      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

      assertEquals("WC0433", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
      endHibernate();

      // Purge the stack status of the first TZ column and reset the TP rack statuses.
      startHibernateAtYard1111();
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();

      // Twin up the plans of the third and fourth WIs.
      startHibernateAtYard1111();
      loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi3Key);
      loadWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi4Key);

      // Unlike the other pairs, this pair is twinned through its plans and dispatched without a
      // pending assignment.
      ControlTestUtils.twinUpPlans(loadWi3, loadWi4);

      endHibernate();

      startHibernateAtYard1111();
      loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi3Key);
      loadWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi4Key);

      // Dispatch to AGV with both WIs.
      cheUnitAssignment1 = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheUnitAssignment2 = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheAssignment = new CheAssignment(theAGV2.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // For this pair the second WI's from position after dispatch is WC0453.
      assertEquals("WC0453", loadWi4.getWiFromPosition().getPosBin().getAbnName()); ///twinned
      endHibernate();

      // Temporarily block the first three TZ columns.
      startHibernateAtYard1111();

      // The temp block now spans three columns; the fifth WI's TZ WI is expected at WC0434.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2,
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
      endHibernate();

      startHibernateAtYard1111();

      // Next test a second 0C ASC job for outbound container.
      workInstructions.clear();
      loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wi5Key);

      workInstructions.add(loadWi5);

      updatedReservations.clear();
      // The only call that passes true to the asynchronous transfer type request.
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
              updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(true),
          null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

      ascWi = tzWiList.get(0);
      assertEquals("WC0434", ascWi.getWiToPosition().getPosBin().getAbnName());

      // Mark the ASC WI as a definite move.
      ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      endHibernate();

      // Assign the ASC WI to the ASC, keeping its key for the later lift and land.
      startHibernateAtYard1111();

      theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv5Key);
      ascWi = theUfv.getNextWorkInstruction();
      // From the third pair on, the ASC move is only assigned at this point. Its lift and land run
      // after the AGV dispatch, so the dispatch sees the ASC move still open. The key is kept to
      // reload the WI in that later session.
      Serializable _ascWiKey = ascWi.getPrimaryKey();

      cheAsc = cheAsc1;

      findOrCreateWorkAssignment(cheAsc, ascWi);
      endHibernate();

      // Purge the stack status of the first three TZ columns and reset the TP rack statuses.
      startHibernateAtYard1111();
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2);
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();


      startHibernateAtYard1111();
      loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi5Key);
      loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi6Key);

      // Pre-dispatch the third twin pair to a pending assignment.
      waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV2, WaMovePurposeEnum.ITV_RECEIVE);

      // Same pending assignment pattern as the first pair: TWIN_FIRST, then TWIN_SECOND.
      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi5, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi6, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
      endHibernate();

      startHibernateAtYard1111();
      loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi5Key);
      loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi6Key);

      // Dispatch to AGV with both WIs.
      cheUnitAssignment1 = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheUnitAssignment2 = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheAssignment = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // For this pair the second WI's from position after dispatch is WC0414.
      assertEquals("WC0414", loadWi6.getWiFromPosition().getPosBin().getAbnName()); ///twinned
      endHibernate();

      // Lift and land the pending ASC move.
      startHibernateAtYard1111();

      // No landing position is asserted for this move or the last one; only the first two ASC
      // moves check where the unit landed.
      ascWi = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _ascWiKey);

      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
      endHibernate();

      // Temporarily block the first four TZ columns.
      startHibernateAtYard1111();
      // The temp block now spans four columns; the seventh WI's TZ WI is expected at WC0435.
      YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3,
          StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
      endHibernate();


      startHibernateAtYard1111();

      // Next test outbound opportunistic TO creation for the seventh WI.
      workInstructions.clear();
      loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wi7Key);

      workInstructions.add(loadWi7);

      updatedReservations.clear();
      tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(workInstructions, null,
          updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
          null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

      ascWi = tzWiList.get(0);
      assertEquals("WC0435", ascWi.getWiToPosition().getPosBin().getAbnName());

      // Mark the ASC WI as a definite move.
      ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      endHibernate();

      // Assign the ASC WI to the ASC, keeping its key for the later lift and land.
      startHibernateAtYard1111();

      theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufv7Key);
      ascWi = theUfv.getNextWorkInstruction();
      _ascWiKey = ascWi.getPrimaryKey();

      // cheAsc still holds cheAsc1, so every ASC move in this test goes to the same machine.
      findOrCreateWorkAssignment(cheAsc, ascWi);
      endHibernate();

      // Purge the stack status of the first four TZ columns and reset the TP rack statuses.
      startHibernateAtYard1111();
      YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
          blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
          blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3);
      setTPRackStatusesForWholeEndTZRow("WC", "04");
      endHibernate();

      // Pre-dispatch the fourth twin pair to a pending assignment.
      startHibernateAtYard1111();
      loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi7Key);
      loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi8Key);

      waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV3, WaMovePurposeEnum.ITV_RECEIVE);

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi7, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());

      _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi8, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE,
          QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
      endHibernate();


      startHibernateAtYard1111();
      loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi7Key);
      loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _wi8Key);

      // Dispatch to AGV with both WIs.
      cheUnitAssignment1 = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheUnitAssignment2 = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(),
          QueueServerClass.getAsynchronousTransferTypeRequest(false));
      cheAssignment = new CheAssignment(theAGV4.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
      getControlDispatcher().dispatch(cheAssignment);

      // For the last pair the second WI's from position after dispatch is WC0415.
      assertEquals("WC0415", loadWi8.getWiFromPosition().getPosBin().getAbnName()); ///twinned
      endHibernate();

      // Lift and land the pending ASC move.
      startHibernateAtYard1111();
      ascWi = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, _ascWiKey);

      _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
      _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
      endHibernate();
    } finally {
      // Runs in a fresh session and purges all eight units, so a rerun can create units under the
      // same equipment ids.
      startHibernateAtYard1111();
      InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
      InventoryTestUtils.purgeUnitsByEqId(equipmentId8);

      endHibernate();
    }
  }

    /**
     * Runs three rounds against one ASC machine and one transfer zone, and checks the bin picked
     * for each unit. The first round pre-dispatches a twin to one AGV and then dispatches it to
     * another. In the second and third rounds the first unit of each twin is landed in the zone
     * before the pair is dispatched, and the assertions pin where its mate is placed. Each
     * endHibernate commits, and the entities are reloaded by key afterwards.
     */
    public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction2() throws BizViolation {

        String equipmentId1 = "TEST0C01";
        String equipmentId2 = "TEST0C02";
        String equipmentId3 = "TEST0C03";
        String equipmentId4 = "TEST0C04";
        String equipmentId5 = "TEST0C05";
        String equipmentId6 = "TEST0C06";

        try {
            startHibernateAtYard1111();
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);
            fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);
            // Clears existing associations first, so that the ROWHIGH link created next is the
            // only one for this ASC block.
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
            // Commits the blocks before stack status is initialised for "WC" in a fresh session.
            endHibernate();
            startHibernateAtYard1111();
            ControlTestUtils.initializeStackStatusForBlock("WC");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            endHibernate();
            startHibernateAtYard1111();

            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            // Temp-blocks the first column of the zone across all rows, which steers the first
            // transfer to WC0432.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00104.1", _qcCheKey, "0033.1", equipmentId1, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00105.1", _qcCheKey, "0034.1", equipmentId2, null, "0C", Boolean.TRUE);
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
            assertNotNull(loadWi1);
            assertNotNull(loadWi2);
            loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            // Keys are captured now because the instances are not reused once the session ends.
            Serializable wi1Key = loadWi1.getPrimaryKey();
            Serializable wi2Key = loadWi2.getPrimaryKey();
            Serializable ufvKey1 = loadWi1.getWiUfv().getPrimaryKey();
            Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
            Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
            endHibernate();
            startHibernateAtYard1111();

            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            // create a transfer WI for the load
            List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
            wiList.add(loadWi1);
            Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            // Passes one load and no reservations. The first element returned is the ASC transfer
            // WI, with its destination inside the zone.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            WorkInstruction ascWi = tzWiList.get(0);
            assertEquals("WC0432", ascWi.getWiToPosition().getPosBin().getAbnName());
            //now schedule it so that it shows up in our interchange
            ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            endHibernate();
            startHibernateAtYard1111();
            ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
            PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
            // This single ASC machine serves every round. It is set to WORKING so that work
            // assignments can be created for it.
            Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
            cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
            // AGV2 takes the pending assignment, AGV3 takes the first dispatch, and AGV1 is left
            // unused until the last round.
            Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVOPRT01");
            Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVOPRT02");
            Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVOPRT03");
            endHibernate();
            startHibernateAtYard1111();
            UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
            // The unit's next WI is the transfer WI scheduled above, not the load.
            ascWi = theUfv.getNextWorkInstruction();
            Serializable ascWiKey = ascWi.getPrimaryKey();
            findOrCreateWorkAssignment(cheAsc1, ascWi);

            endHibernate();
            startHibernateAtYard1111();
            // Unblocks the first column before the twin is handled, so the block set earlier does
            // not apply to the dispatch.
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn()
            );
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            endHibernate();
            startHibernateAtYard1111();
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
            // Both loads are attached to one pending AGV2 assignment, as first and second of a
            // twin.
            WorkAssignment waPend = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAGV2, WaMovePurposeEnum.ITV_RECEIVE);
            _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi1, waPend, JobExecutionOrderEnum.TWIN_FIRST, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
            _controlManager.preDispatchUnitMoveToPendingAssignment(loadWi2, waPend, JobExecutionOrderEnum.TWIN_SECOND, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
            endHibernate();
            startHibernateAtYard1111();
            loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
            loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
            CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            // Sends the same pair to AGV3 while the pending AGV2 assignment still holds them.
            CheAssignment cheAssignment = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
            getControlDispatcher().dispatch(cheAssignment);
            // loadWi2 is the instance reloaded in this session, so the from-position set by
            // dispatch is visible without a reload.
            assertEquals("WC0412", loadWi2.getWiFromPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();
            ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
            // Completes the first unit's ASC transfer, lifting before landing, so its move is
            // closed out before cleanup.
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
            endHibernate();
            startHibernateAtYard1111();
            // Removes the round-one moves and units so that they do not occupy zone slots in the
            // later rounds.
            purgeMovesAndHistory();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            endHibernate();
            startHibernateAtYard1111();

            //Prepare block zones for proper decking
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );

            // Unit 3 pairs with unit 4 and unit 5 pairs with unit 6. Each pair is created here and
            // twinned later.
            WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId3, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", equipmentId4, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0013.1", equipmentId5, null, "0C", Boolean.TRUE);
            WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0014.1", equipmentId6, null, "0C", Boolean.TRUE);
            assertNotNull(loadWi3);
            assertNotNull(loadWi4);
            assertNotNull(loadWi5);
            assertNotNull(loadWi6);
            loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi5.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
            Serializable wi3Key = loadWi3.getPrimaryKey();
            Serializable wi4Key = loadWi4.getPrimaryKey();
            Serializable ufvKey3 = loadWi3.getWiUfv().getPrimaryKey();
            Serializable uyvKey3 = loadWi3.getWiUyv().getPrimaryKey();
            Serializable uyvKey4 = loadWi4.getWiUyv().getPrimaryKey();
            Serializable wi5Key = loadWi5.getPrimaryKey();
            Serializable wi6Key = loadWi6.getPrimaryKey();
            Serializable ufvKey5 = loadWi5.getWiUfv().getPrimaryKey();
            Serializable uyvKey5 = loadWi5.getWiUyv().getPrimaryKey();
            Serializable uyvKey6 = loadWi6.getWiUyv().getPrimaryKey();
            endHibernate();
            startHibernateAtYard1111();

            // create a transfer WI for the load
            wiList.clear();
            loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
            wiList.add(loadWi3);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            ascWi = tzWiList.get(0);
            assertEquals("WC0432", ascWi.getWiToPosition().getPosBin().getAbnName());
            //now schedule it so that it shows up in our interchange
            ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            endHibernate();
            startHibernateAtYard1111();
            Che theAGV11 = ControlTestUtils.initLiftAgvChe("AGVOPRT11");
            endHibernate();
            startHibernateAtYard1111();
            theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey3);
            ascWi = theUfv.getNextWorkInstruction();
            findOrCreateWorkAssignment(cheAsc1, ascWi);
            // Lands unit 3 in the zone before its twin is dispatched. The assertion confirms that
            // it sits at WC0432.
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
            assertEquals("WC0432",theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
            endHibernate();
            startHibernateAtYard1111();
            // Drops the decking locks left by the landing, so they cannot affect the twin dispatch
            // that follows.
            ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn()
            );
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            endHibernate();
            startHibernateAtYard1111();
            loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
            loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);
            // The plans are twinned only now, after unit 3 is already in the zone.
            ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
            // Invalidates move kinds from the third row to the last across every column, which
            // leaves only the first two rows usable. If minRow is 1, rows 3 through maxRow are
            // affected.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock,  blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(),  blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

            endHibernate();
            startHibernateAtYard1111();
            loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
            loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);
            cheUnitAssignment1 = new CheUnitAssignment(uyvKey3, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            cheUnitAssignment2 = new CheUnitAssignment(uyvKey4, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            cheAssignment = new CheAssignment(theAGV11.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
            getControlDispatcher().dispatch(cheAssignment);
            // With unit 3 already at WC0432, its mate is expected at WC0431.
            assertEquals("WC0431", loadWi4.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();

            //setting up tz availability to create outbound opportunistic requests
            startHibernateAtYard1111();
            // This time the first two columns are blocked (minColumn and minColumn + 1), so the
            // next transfer moves on to WC0433.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            // create a transfer WI for the load
            wiList.clear();
            loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
            wiList.add(loadWi5);
            updatedReservations.clear();
            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
            ascWi = tzWiList.get(0);
            assertEquals("WC0433", ascWi.getWiToPosition().getPosBin().getAbnName());
            //now schedule it so that it shows up in our interchange
            ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            endHibernate();
            startHibernateAtYard1111();
            theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey5);
            ascWi = theUfv.getNextWorkInstruction();
            findOrCreateWorkAssignment(cheAsc1, ascWi);
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
            assertEquals("WC0433", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());

            endHibernate();
            startHibernateAtYard1111();

            // Clears only the first-column block. The block on the second column set above is not
            // purged here.
            YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                    blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn()
            );
            setTPRackStatusesForWholeEndTZRow("WC", "04");
            endHibernate();
            startHibernateAtYard1111();
            loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
            loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);
            ControlTestUtils.twinUpPlans(loadWi5, loadWi6);
            // Same row restriction as in round two, applied before the third dispatch.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
            endHibernate();
            startHibernateAtYard1111();
            // Runs after the invalidation and in a later session, with its own commit.
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            // Column 3 is a literal, not derived from the block. The rows run from minRow + 2 to
            // maxRow.
            YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                    blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(),
                    3L, 3L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );
            endHibernate();
            startHibernateAtYard1111();

            // loadWi5 is still the instance from the previous session, and only its to-position is
            // read.
            loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);
            cheUnitAssignment1 = new CheUnitAssignment(uyvKey5, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            cheUnitAssignment2 = new CheUnitAssignment(uyvKey6, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            cheAssignment = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
            getControlDispatcher().dispatch(cheAssignment);
            // With unit 5 at WC0433, its mate is expected at WC0434.
            assertEquals("WC0434", loadWi6.getWiFromPosition().getPosBin().getAbnName());
            endHibernate();
        } finally {
            // Runs whether or not an assertion failed, so no test unit stays in inventory for
            // later runs.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
            endHibernate();
        }
    }

	/**
	 * Every step runs in its own transaction, followed by an assertion that the message collector
	 * holds no messages.
	 */
	public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction3() throws BizViolation {

		final String equipmentId1 = "TTST0C01";
		final String equipmentId2 = "TEST0C02";
		final String equipmentId3 = "TEST0C03";
		final String equipmentId4 = "TEST0C04";
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		try {
			// One user context is used for every transaction, so all of them work in the same yard
			// scope.
			final UserContext userContextAtYrd111 = getTestUserContextAtYrd1111();

			PersistenceTemplate pt = new PersistenceTemplate(userContextAtYrd111);
			MessageCollector msg;
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					//Clean any existing unit with same id
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());


			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP",
							YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair._tzBlock = YardTestUtils
							.findOrCreateStackBlock("WC",
									YardTestUtils.getDefaultWheeledTZBlockFieldChanges());


					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock,
							TZBlockAssociationEnum.ROWHIGH);
					// The association is only rebuilt when no ROWHIGH one exists, and other
					// associations of the block are cleared first.
					if(tza == null){
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
						// The yard model is taken from the block's ancestor bin at level 1 and
						// passed to the association.
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						assert (yardModel != null);
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// initialize stack status of the transfer zone block
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					// Stack status of "WC" is initialized before move kinds are allowed, and
					// before any slot is looked up.
					ControlTestUtils.initializeStackStatusForBlock("WC");
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// set TP rack statuses and temp-block the first column of the transfer zone
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
					// The whole stack status range of the block is purged in the next transaction,
					// so the rack statuses are set again there after the purge.
					setTPRackStatusesForWholeEndTZRow("WC", "04");
					YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
							blTzPair._tzBlock.getMinRow(),
							blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(),
							blTzPair._tzBlock.getMinColumn(),
							StackStatusUtils.getStatusCharsForTempBlocked("      D",true));
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// Moves and history from earlier runs are removed before positions are chosen,
					// so old work instructions cannot hold transfer zone slots.
					purgeMovesAndHistory();
					YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,blTzPair._tzBlock.getMinRow(),
							blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(),
							blTzPair._tzBlock.getMaxColumn());

					// This must follow the purge above, which cleared the full row and column
					// range, including these rack statuses and the temp block just set.
					setTPRackStatusesForWholeEndTZRow("WC","04");
					// Move kinds are invalidated for only the last two rows (maxRow-1 to maxRow)
					// across every column.
					invalidateMoveKindsForTzRange(blTzPair._tzBlock,
							blTzPair._tzBlock.getMaxRow()-1,
							blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(),
							blTzPair._tzBlock.getMaxColumn());
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// create two load WorkInstructions in the same row
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					try {
						// create and twin up two WorkInstructions
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.1",
								_qcCheKey, "0033.1", equipmentId1, null, "0C",Boolean.TRUE);
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.1",
								_qcCheKey, "0034.1", equipmentId2, null, "0C",Boolean.TRUE);

						loadWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
						loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
						loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
						loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

						_wiKey1 = (Long) loadWi1.getPrimaryKey();
						_wiKey2 = (Long) loadWi2.getPrimaryKey();

						// The plans are twinned after the keys are read, so the next transaction
						// finds both work instructions as a twin pair.
						ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

						_ufvKey1 = (Long) loadWi1.getWiUfv().getPrimaryKey();
						_ufvKey2 = (Long) loadWi2.getWiUfv().getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// find or create the transfer WorkInstructions for the twin
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey1);
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey2);

						// pass both twinned WorkInstructions
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);
						wiList.add(loadWi2);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Both twins go into one request, and the results come back in the same
						// order as wiList: index 0 for the first unit, index 1 for the second.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, null, updatedReservations, 0,
								QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,
								QueueJob.JobUrgency.UNDEFINED);
						// get(0) and get(1) assume the call returned one transfer instruction per
						// twin; a shorter list ends the test with an exception.
						WorkInstruction ascWi = tzWiList.get(0);
						assertEquals("WC0411", ascWi.getWiToPosition().getPosBin().getAbnName());

						// Only the first twin's transfer move is marked definite; the second is
						// left open so REFINE can revisit it later.
						ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

						ascWi = tzWiList.get(1);
						assertEquals("WC0431", ascWi.getWiToPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			//Create ASC for this row
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
					PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
					Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
					// The ASC is set to WORKING here, before any work assignment is made for it in
					// later transactions.
					cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
					_cheAscKey = (Long) cheAsc1.getPrimaryKey();
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// Now that we have a Che
			// create a work assignment for the move
			// Advance ASC work assignments so 1st one is DROPed off
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						Che cheAsc1 = Che.hydrate(_cheAscKey);
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey1);
						// The next work instruction of the unit is the transfer move created
						// above, and it is given to the ASC here.
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();
						findOrCreateWorkAssignment(cheAsc1, ascWi);

						// Lifted must be processed before landed; after landing, the unit's last
						// known position must be the slot it was planned to.
						_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
						_ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

						assertEquals("WC0411", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
						assertEquals("WC0411", ascWi.getWiFromPosition().getPosBin().getAbnName());
						assertEquals("WC0411", ascWi.getWiToPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// refine the transfer WorkInstruction of the second twin
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey2);
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// The first twin has already landed at WC0411, so the second twin is
						// refined on its own and should keep WC0431.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(ascWi),
								null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false,
								TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
						ascWi = tzWiList.get(0);
						assertEquals("WC0431", ascWi.getWiToPosition().getPosBin().getAbnName());


					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// create two more load WorkInstructions
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					try {
						// The move-kind flag is set again before the second pair of units is
						// created.
						setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

						WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.2",
								_qcCheKey, "0033.2", equipmentId3, null, "0C",Boolean.TRUE);
						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.2",
								_qcCheKey, "0034.2", equipmentId4, null, "0C",Boolean.TRUE);

						// This container record is looked up or created for the fourth unit only,
						// before it is twinned with the third.
						Container.findOrCreateContainer(equipmentId4, "T20", DataSourceEnum.TESTING);

						loadWi3.updateWiDoorDirection(DoorDirectionEnum.AFT);
						loadWi4.updateWiDoorDirection(DoorDirectionEnum.AFT);
						// The current door direction of these units is UNKNOWN, whereas the first
						// pair was EAST.
						loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
						loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);

						_wiKey3 = (Long) loadWi3.getPrimaryKey();
						_wiKey4 = (Long) loadWi4.getPrimaryKey();

						_ufvKey3 = (Long) loadWi3.getWiUfv().getPrimaryKey();
						_ufvKey4 = (Long) loadWi4.getWiUfv().getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// find or create the transfer WorkInstruction for the third unit, then twin it with the fourth
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey3);
						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey4);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Only the third unit is passed here, so its slot (WC0432) is chosen
						// before it has a twin; the twinning comes next.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi3),
								null, updatedReservations, 0,
								QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,
								QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction ascWi = tzWiList.get(0);
						assertEquals("WC0432", ascWi.getWiToPosition().getPosBin().getAbnName());

						ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

						// The third and fourth plans are twinned only after the third unit's
						// transfer move exists, so the fourth has no transfer slot yet.
						ControlTestUtils.twinUpPlans(loadWi3, loadWi4);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			//Advance ASC work assignments so the third unit is DROPed off
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						Che cheAsc1 = Che.hydrate(_cheAscKey);
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey3);
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();
						findOrCreateWorkAssignment(cheAsc1, ascWi);

						_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
						_ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
						// After landing, the third unit must stand at the slot it was planned to.
						assertEquals("WC0432", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// refine the transfer WorkInstruction of the fourth unit
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey4);
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(ascWi),
								null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false,
								TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
						ascWi = tzWiList.get(0);
						// REFINE places the fourth unit at WC0452, not beside its twin's slot
						// WC0432.
						assertEquals("WC0452", ascWi.getWiToPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

		}
		finally {
			// The units are purged even when an assertion fails, so the same equipment ids can be
			// reused on the next run.
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					//Clean any existing unit with same id
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(getTestUserContextAtYrd1111()), msg.containsMessage());
		}
	}

    // This test drops off 8 load work instructions as twins into the transfer zone
    public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction4() throws BizViolation
    {
        // These equipment IDs are also used in the finally block to purge the units, so the test
        // can be rerun without colliding with units from an earlier run.
        String equipmentId1 = "TEST0C01";
        String equipmentId2 = "TEST0C02";
        String equipmentId3 = "TEST0C03";
        String equipmentId4 = "TEST0C04";
        String equipmentId5 = "TEST0C05";
        String equipmentId6 = "TEST0C06";
        String equipmentId7 = "TEST0C07";
        String equipmentId8 = "TEST0C08";
        // The finally block purges the units even when an assertion fails part way through.
        try
        {
            // ********************************
        // 1 ASSIGN TRANSFER ZONES TO ASC BLOCK
        // ********************************
        startHibernateAtYard1111();

        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        // The ASC block and the wheeled TZ block both face EAST. The ufv door directions set later
        // (WEST for units 1-4, EAST for units 5-8) are measured against this facing.
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

        // Remove all TZ associations
        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());

        //Create Transfer Zone Associations
        YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
        // The block and the TZ association are committed before the stack status is initialised in
        // the next session.
        endHibernate();

        startHibernateAtYard1111();
        ControlTestUtils.initializeStackStatusForBlock("WC");

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        endHibernate();

        startHibernateAtYard1111();
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

        // Open the locations of the end TZ row
        setTPRackStatusesForWholeEndTZRow("WC", "04");

        // Temp block the first column of the TZ block
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn(),
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));


        // Create load WI's for ASC
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1", equipmentId1, null, "0C", true); // FWD
        // The trailing FWD/AFT notes match the door directions applied to each WI further down.
        // Each pair (1/2, 3/4, 5/6, 7/8) is later twinned.
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0012.1", equipmentId2, null, "0C", true); // AFT
        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00101.1", _qcCheKey, "0013.1", equipmentId3, null, "0C", true); // AFT
        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00301.1", _qcCheKey, "0014.1", equipmentId4, null, "0C", true); // FWD
        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00102.1", _qcCheKey, "0031.1", equipmentId5, null, "0C", true); // AFT
        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00302.1", _qcCheKey, "0032.1", equipmentId6, null, "0C", true); // FWD
        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.1", _qcCheKey, "0033.1", equipmentId7, null, "0C", true); // FWD
        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.1", _qcCheKey, "0034.1", equipmentId8, null, "0C", true); // AFT
        // A null here means the rest of the test would fail with a NullPointerException rather
        // than a clear assertion.
        assertNotNull(loadWi1);
        assertNotNull(loadWi2);
        assertNotNull(loadWi3);
        assertNotNull(loadWi4);
        assertNotNull(loadWi5);
        assertNotNull(loadWi6);
        assertNotNull(loadWi7);
        assertNotNull(loadWi8);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

        loadWi3.updateWiDoorDirection(DoorDirectionEnum.AFT);

        loadWi4.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);

        loadWi6.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi7.updateWiDoorDirection(DoorDirectionEnum.FWD);

        loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Set ufv current door direction
        loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        // Units 1-4 start with doors WEST and units 5-8 with doors EAST. This gives each group of
        // twins a different starting orientation.
        loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
        loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
        loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

        // Keys are captured so the entities can be reloaded after endHibernate. UFV keys are taken
        // only for the first WI of each pair, because only those are moved by the ASC on their
        // own. UYV keys are taken for every WI because the twin dispatch addresses units by UYV.
        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();
        Serializable ufvKey1 = loadWi1.getWiUfv().getPrimaryKey();
        Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
        Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();

        Serializable wi3Key = loadWi3.getPrimaryKey();
        Serializable wi4Key = loadWi4.getPrimaryKey();
        Serializable ufvKey3 = loadWi3.getWiUfv().getPrimaryKey();
        Serializable uyvKey3 = loadWi3.getWiUyv().getPrimaryKey();
        Serializable uyvKey4 = loadWi4.getWiUyv().getPrimaryKey();

        Serializable wi5Key = loadWi5.getPrimaryKey();
        Serializable wi6Key = loadWi6.getPrimaryKey();
        Serializable ufvKey5 = loadWi5.getWiUfv().getPrimaryKey();
        Serializable uyvKey5 = loadWi5.getWiUyv().getPrimaryKey();
        Serializable uyvKey6 = loadWi6.getWiUyv().getPrimaryKey();

        Serializable wi7Key = loadWi7.getPrimaryKey();
        Serializable wi8Key = loadWi8.getPrimaryKey();
        Serializable ufvKey7 = loadWi7.getWiUfv().getPrimaryKey();
        Serializable uyvKey7 = loadWi7.getWiUyv().getPrimaryKey();
        Serializable uyvKey8 = loadWi8.getWiUyv().getPrimaryKey();

        endHibernate();


        // ********************************
        // 2 FIRST DROPOFF WORKS FINE (first load wi) HAS ASC PAIRING
        // ********************************
        startHibernateAtYard1111();

        // wiList and updatedReservations are reused by every single drop-off below. Each use
        // clears them first so results from an earlier call cannot leak in.
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
        wiList.add(loadWi1);
        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
        // This is the only drop-off that uses the undefined transfer type request. The later ones
        // use the asynchronous request.
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,  null, updatedReservations, 0,
                                                                                                     QueueServerClass.getUndefinedTransferTypeRequest(),
                                                                                                     null, false, null, null,
                                                                                                     QueueJob.JobUrgency.UNDEFINED);

        // The minimum column of the TZ block is temp blocked, so the drop lands one column further
        // in. Each later phase blocks one more column, and the expected bin moves along with it:
        // WC0432, WC0433, WC0434, WC0435.
        assertEquals("WC0432", tzWiList.get(0).getWiToPosition().getPosBin().getAbnName());
        endHibernate();

        startHibernateAtYard1111();
        // The ASC and AGVs are created only after the first transfer WI exists. That first
        // drop-off is therefore planned with no ASC assigned to the block.
        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");

        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

        Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
        // One AGV is used per twin pair, so no AGV carries more than one dispatch.
        Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVOPRT01");
        Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVOPRT02");
        Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVOPRT03");
        Che theAGV4 = ControlTestUtils.initLiftAgvChe("AGVOPRT04");
        endHibernate();

        // Now do the actual pickup of the container
        startHibernateAtYard1111();
        UnitFacilityVisit theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey1);

        // Move the container
        WorkInstruction ascWi = theUfv.getNextWorkInstruction();
        // The ufv's next WI is the transfer WI created above, so the ASC is given that move rather
        // than the load.
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        // Lift then land completes the move. The landed position is checked against the planned
        // bin right after.
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

        // Make sure the container went to the correct location
        assertEquals("WC0432", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
        endHibernate();

        // ********************************
        // 3 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
        // Only the minimum column is unblocked here. The TZ_DECKING locks are cleared first so the
        // lock assertion in step 4 can only pass on a lock created by that dispatch.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // TWIN UP WI 1 AND 2
        // ********************************
        // 4 DROPOFF WORKS WITH 2nd LOAD WI (open loc) BECAUSE TH 1ST LOAD WI WAS DROPPED OFF
        // ********************************
        startHibernateAtYard1111();
        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);
        // Twinning is committed in its own session before the dispatch. The dispatch then sees the
        // pair as twins when it loads the plans.
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
        endHibernate();

        startHibernateAtYard1111();
        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        // Both halves of the twin go to one AGV as an ITV_RECEIVE. Each half is addressed by its
        // UYV and its load WI's to-position.
        CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        CheAssignment cheAssignment = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        // The second half of the twin is checked by its from-position, which is where the dispatch
        // put it in the TZ.
        assertEquals("WC0452", loadWi2.getWiFromPosition().getPosBin().getAbnName());
        // The dispatch is expected to leave a TZ_DECKING lock on the TZ block. This is checked
        // only for the first pair.
        boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
        assertTrue(isLocked);
        endHibernate();

        // ********************************
        // 5 TEMP BLOCK LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // The blocked range now spans two columns (min to min+1), which pushes the next single
        // drop to WC0433.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 1,
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        endHibernate();

        // ********************************
        // 6 DROPOFF WORKS WITH 3rd LOAD WI (open loc)
        // ********************************
        startHibernateAtYard1111();
        wiList.clear();
        loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Key);
        wiList.add(loadWi3);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
                                                                               QueueServerClass.getAsynchronousTransferTypeRequest(false),
                                                                               null, false, null, null,
                                                                               QueueJob.JobUrgency.UNDEFINED);

        ascWi = tzWiList.get(0);
        assertEquals("WC0433", ascWi.getWiToPosition().getPosBin().getAbnName());
        // The transfer WI is marked as a definite move before the ASC is assigned to it. The step
        // 2 transfer is not marked this way.
        ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        endHibernate();

        startHibernateAtYard1111();
        theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey3);
        // The unit is reloaded by its UFV key in a new session, so the ASC works the transfer WI
        // as it was committed, definite flag included.
        ascWi = theUfv.getNextWorkInstruction();
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

        // Make sure the container went to the correct location
        assertEquals("WC0433", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
        endHibernate();


        // ********************************
        // 7 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn());
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // TWIN UP WI 3 AND 4
        // ********************************
        // 8 DROPOFF WORKS WITH 4th LOAD WI (open loc) BECAUSE TH 3rd LOAD WI WAS DROPPED OFF
        // ********************************
        startHibernateAtYard1111();
        loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
        loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);

        ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
        endHibernate();

        startHibernateAtYard1111();
        loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Key);
        loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Key);

        cheUnitAssignment1 = new CheUnitAssignment(uyvKey3, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyvKey4, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(theAGV2.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        // The second destination for the twin should be in the expected spot.
        assertEquals("WC0473", loadWi4.getWiFromPosition().getPosBin().getAbnName());
        endHibernate();

        // ********************************
        // 9 TEMP BLOCK LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Three columns (min to min+2) are blocked, so the next drop is expected at WC0434.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2,
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        endHibernate();

        // ********************************
        // 9 DROPOFF WORKS WITH 5 LOAD WI (open loc)
        // ********************************
        startHibernateAtYard1111();
        wiList.clear();
        loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi5Key);
        wiList.add(loadWi5);
        updatedReservations.clear();
        // This is the only call that passes true to the asynchronous transfer type request. All
        // the other asynchronous requests pass false.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
                                                                               QueueServerClass.getAsynchronousTransferTypeRequest(true),
                                                                               null, false, null, null,
                                                                               QueueJob.JobUrgency.UNDEFINED);

        ascWi = tzWiList.get(0);
        assertEquals("WC0434", ascWi.getWiToPosition().getPosBin().getAbnName());
        ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        endHibernate();

        startHibernateAtYard1111();
        theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey5);
        ascWi = theUfv.getNextWorkInstruction();
        // The ASC WI key is kept because lift and land are deferred until after the twin dispatch,
        // in a later session.
        Serializable ascWiKey = ascWi.getPrimaryKey();
        // The ASC is assigned here but the container is not moved yet. Steps 11 and 15 therefore
        // dispatch a twin while the first half is assigned to the ASC rather than landed, unlike
        // steps 4 and 8.
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        endHibernate();


        // ********************************
        // 10 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 2);
        // The range unblocked here is min to min+2, the same range blocked in the step before. The
        // end TZ row is reopened after that.
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // ********************************
        // 11 DROPOFF WORKS WITH 6 LOAD WI (open loc) BECAUSE TH 5 LOAD dropoff WAS ASSIGNED to ASC
        // ********************************
        startHibernateAtYard1111();
        // Unit 5 has an ASC assignment but has not been lifted when it is twinned with unit 6.
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
        loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);
        ControlTestUtils.twinUpPlans(loadWi5, loadWi6);
        endHibernate();

        startHibernateAtYard1111();
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi5Key);
        loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi6Key);

        cheUnitAssignment1 = new CheUnitAssignment(uyvKey5, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyvKey6, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        assertEquals("WC0454", loadWi6.getWiFromPosition().getPosBin().getAbnName());
        endHibernate();

        startHibernateAtYard1111();
        // The deferred ASC move for unit 5 is carried out only after the twin dispatch has been
        // asserted.
        ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
        endHibernate();


        // ********************************
        // 12 TEMP BLOCK LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Four columns (min to min+3) are blocked, so the next drop is expected at WC0435.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                                      blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3,
                                                      StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        endHibernate();

        // ********************************
        // 13 DROPOFF WORKS WITH 7 LOAD WI (open loc)
        // ********************************
        startHibernateAtYard1111();
        wiList.clear();
        loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi7Key);
        wiList.add(loadWi7);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
                                                                               QueueServerClass.getAsynchronousTransferTypeRequest(false),
                                                                               null, false, null, null,
                                                                               QueueJob.JobUrgency.UNDEFINED);

        ascWi = tzWiList.get(0);
        assertEquals("WC0435", ascWi.getWiToPosition().getPosBin().getAbnName());
        ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        endHibernate();

        startHibernateAtYard1111();
        theUfv = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey7);
        ascWi = theUfv.getNextWorkInstruction();
        // The key is overwritten with unit 7's ASC WI. Unit 5's move was already completed in step
        // 11.
        ascWiKey = ascWi.getPrimaryKey();
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        endHibernate();

        // ********************************
        // 14 OPEN LOCATIONS ONCE MORE
        // ********************************
        startHibernateAtYard1111();
        // Clear out all the temp blocked locations.
        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMinColumn() + 3);
        setTPRackStatusesForWholeEndTZRow("WC", "04");
        endHibernate();

        // ********************************
        // 15 DROPOFF WORKS WITH 8 LOAD WI (open loc) BECAUSE TH 7 LOAD dropoff WAS ASSIGNED to ASC
        // ********************************
        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi7Key);
        loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi8Key);
        ControlTestUtils.twinUpPlans(loadWi7, loadWi8);
        endHibernate();

        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi7Key);
        loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi8Key);

        cheUnitAssignment1 = new CheUnitAssignment(uyvKey7, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheUnitAssignment2 = new CheUnitAssignment(uyvKey8, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
        cheAssignment = new CheAssignment(theAGV4.getCheGkey(), Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);
        getControlDispatcher().dispatch(cheAssignment);

        // Each pair has its own expected bin for the second half: WC0452, WC0473, WC0454, WC0475.
        assertEquals("WC0475", loadWi8.getWiFromPosition().getPosBin().getAbnName());
        endHibernate();

        startHibernateAtYard1111();
        ascWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ascWiKey);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
        endHibernate();
            
        }
        finally 
        {
            // Cleanup opens its own session, so it does not depend on how the try block ended.
            startHibernateAtYard1111();
    
            // Units for all eight equipment IDs are purged, which removes every unit this test
            // created whether or not it was moved.
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
    
            endHibernate();
            
        }
    
    }

        /**
         * Test that twin loads to a transfer zone attached to a block with a door direction of EAST get their
         * transfer zone positions ordered by the units' current door direction (EAST first, then WEST).
         *
         * @throws BizViolation
         */
        public void testCreateSideTransferZoneTwinWorkInstructionsChangeDoorDir() throws BizViolation {

            // These ids are purged in the finally block, so a rerun does not find units left
            // behind by a failed run.
            String equipmentId1 = "TEST0K01";
            String equipmentId2 = "TEST0K02";

            // The finally block runs even when an assertion fails, so both units are always
            // purged.
            try {
                startHibernateAtYard1111();

                ControlTestUtils.purgeAllEcEvents();

                // Construct the ASC block and its transfer zone block
                DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

                // ASC block
                FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
                // The ASC block and the SK block both face EAST. The expected slot order below
                // depends only on the units' current door direction relative to this.
                fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
                blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP", fieldChanges);

                // SK transfer zone block
                fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
                fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
                blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SK", fieldChanges);

                boolean allowWSMoves = true;
                // The session is ended and restarted right after, so the move-kind setting is
                // committed before any work instruction is created against SK.
                setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                endHibernate();
                startHibernateAtYard1111();

                // backbeach loads
                WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0K", true);

                WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0K", true);

                assertNotNull(loadWi1);
                assertNotNull(loadWi2);

                // Set the door directions in our plan such that this will twin
                loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
                // Both plans get the same door direction so the pair can be twinned. Only the
                // units' current door direction differs between the two passes.
                loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

                // Update both unit door directions; these are kept on the units separately from the work instructions.
                loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
                // EAST on both units means the first work instruction should get SK0031 and the
                // second SK0011.
                loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

                // Make them twin on the QC
                ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

                // Save primary keys to be reloaded
                Serializable wi1Key = loadWi1.getPrimaryKey();
                // Entities loaded in this session go stale when it ends, so only the keys are
                // carried across.
                Serializable wi2Key = loadWi2.getPrimaryKey();

                endHibernate();
                startHibernateAtYard1111();

                // Work instructions will be stale so reload.
                loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
                loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

                List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                wiList.add(loadWi1);
                wiList.add(loadWi2);

                // This collection is filled by the call below, which is why it must start empty
                // for the assertion after it to mean anything.
                Collection<QueueJob> updatedReservations = new ArrayList<>();

                LOGGER.debug("===== Loads EE -> FF =====");

                // The test reads the result by index and treats entry 0 as loadWi1's transfer
                // instruction and entry 1 as loadWi2's. Reordering wiList would change which slot
                // each assertion checks.
                List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                        wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
                        QueueJob.JobUrgency.UNDEFINED
                );
                assertTrue(updatedReservations.isEmpty()); // Nothing has been queried at this point so it must be empty.

                WorkInstruction tzWi1 = tzWiList.get(0);
                WorkInstruction tzWi2 = tzWiList.get(1);

                // With the units facing EAST, the first work instruction goes to the higher slot.
                assertNotNull(tzWi1);
                assertNotNull(tzWi1.getWiPosition());
                assertNotNull(tzWi1.getWiPosition().getPosBin());
                // EAST pass: loadWi1 goes to SK0031 and loadWi2 to SK0011. In the WEST pass below
                // the same two slots are swapped.
                assertEquals("SK0031", tzWi1.getWiPosition().getPosBin().getAbnName());

                assertNotNull(tzWi2);
                assertNotNull(tzWi2.getWiPosition());
                assertNotNull(tzWi2.getWiPosition().getPosBin());
                assertEquals("SK0011", tzWi2.getWiPosition().getPosBin().getAbnName());

                endHibernate();
                startHibernateAtYard1111();

                // Moves from the first pass are cleared before the same equipment ids and slots
                // are reused. Without this, the second pass would start with the first pass's
                // moves still present.
                purgeMovesAndHistory();

                endHibernate();
                startHibernateAtYard1111();

                // Keep it simple and reuse blocks
                setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0K", true);

                loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                        _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0K", true);

                assertNotNull(loadWi1);
                assertNotNull(loadWi2);

                // Set the door directions in our plan such that this will twin
                loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
                loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

                // Update both unit door directions; these are kept on the units separately from the work instructions.
                loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
                // Same plans as before, but with the units now facing WEST. This is the only input
                // that changes between the two passes.
                loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

                // Make them twin on the QC
                ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

                // Save primary keys to be reloaded
                wi1Key = loadWi1.getPrimaryKey();
                wi2Key = loadWi2.getPrimaryKey();

                endHibernate();
                startHibernateAtYard1111();

                // Work instructions will be stale so reload.
                loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
                loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

                // The list and the collection from the first pass are reused, so both are cleared.
                // Otherwise the second call would get four work instructions, and the emptiness
                // check would see old entries.
                wiList.clear();
                wiList.add(loadWi1);
                wiList.add(loadWi2);
                updatedReservations.clear();

                LOGGER.debug("===== Loads WW -> FF =====");

                tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                        wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
                        QueueJob.JobUrgency.UNDEFINED
                );
                assertTrue(updatedReservations.isEmpty()); // Nothing has been queried at this point so it must be empty.

                tzWi1 = tzWiList.get(0);
                tzWi2 = tzWiList.get(1);

                assertNotNull(tzWi1);
                assertNotNull(tzWi1.getWiPosition());
                assertNotNull(tzWi1.getWiPosition().getPosBin());
                // WEST pass: the order is reversed from the EAST pass, so loadWi1 goes to SK0011
                // and loadWi2 to SK0031.
                assertEquals("SK0011", tzWi1.getWiPosition().getPosBin().getAbnName());

                assertNotNull(tzWi2);
                assertNotNull(tzWi2.getWiPosition());
                assertNotNull(tzWi2.getWiPosition().getPosBin());
                assertEquals("SK0031", tzWi2.getWiPosition().getPosBin().getAbnName());

                endHibernate();

            } finally {

                // The finally block opens its own session, so the purge works whether the try
                // block stopped before or after its last endHibernate.
                startHibernateAtYard1111();

                InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                InventoryTestUtils.purgeUnitsByEqId(equipmentId2);

                endHibernate();
            }

        }
        
    /**
     * Test that once one part of a load twin has been dispatched and its transfer zone slots are temp blocked,
     * the second part of the twin keeps its transfer zone position.
     *
     * @throws BizViolation
     */
    public void testNotRefiningSecondTwinWorkInstructions() throws BizViolation {


        // Ids 1 and 2 are the load twin under test. Ids 3 and 4 are a backbeach discharge twin,
        // and 5 and 6 a platform discharge twin, all on the same QC and block.
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";
        String equipmentId3 = "TEST0A03";
        String equipmentId4 = "TEST0A04";
        String equipmentId5 = "TEST0A05";
        String equipmentId6 = "TEST0A06";

        try {
            startHibernateAtYard1111();

            // Use a separate QC for this test
            Che qcChe = ControlTestUtils.initQcChe("QC02", "QC02TZ", false);
            Serializable qcCheKey = qcChe.getPrimaryKey();


            // Moves are cleared before setup so earlier tests leave no work instructions competing
            // for WA slots.
            purgeMovesAndHistory();

            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Existing associations are removed first, so WA at ROWHIGH is the only transfer zone
            // of 0ACMP.
            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            endHibernate();
            startHibernateAtYard1111();

            ControlTestUtils.initializeStackStatusForBlock("WA");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
            // The "04" row passed here is the row of both slots asserted later, WA0431 and WA0411.
            setTPRackStatusesForWholeEndTZRow("WA", "04");
            endHibernate();
            startHibernateAtYard1111();

            // backbeach loads
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                    _vesselVisitKey, "B00100.1", qcCheKey, "0011.1", equipmentId1, null, "0A", true);

            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                    _vesselVisitKey, "B00300.1", qcCheKey, "0013.1", equipmentId2, null, "0A", true);

            assertNotNull(loadWi1);
            assertNotNull(loadWi2);

            // Make them twin on the QC
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            // Save primary keys to be reloaded
            Serializable wi1Key = loadWi1.getPrimaryKey();
            Serializable wi2Key = loadWi2.getPrimaryKey();

            // backbeach discharges

            WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
                    _vesselVisitKey, qcCheKey, "B00101.1", "0012.1", equipmentId3, null, "0A", true);
            WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
                    _vesselVisitKey, qcCheKey, "B00301.2", "0032.1", equipmentId4, null, "0A", true);

            assertNotNull(dischWi3);
            assertNotNull(dischWi4);

            // Make them twin on the QC
            ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

            // Save primary keys to be reloaded
            Serializable wi3Key = dischWi3.getPrimaryKey();
            Serializable wi4Key = dischWi4.getPrimaryKey();

            // platform based discharges

            WorkInstruction dischWi5 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0013.1", equipmentId5, null, "0A", true);
            WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(
                    _vesselVisitKey, qcCheKey, "0033.1", equipmentId6, null, "0A", false);

            assertNotNull(dischWi5);
            assertNotNull(dischWi6);

            // Make them twin on the QC
            ControlTestUtils.twinUpPlans(dischWi5, dischWi6);

            // Save primary keys to be reloaded
            Serializable wi5Key = dischWi5.getPrimaryKey();
            Serializable wi6Key = dischWi6.getPrimaryKey();

            // Keep the load unit keys so we can reload them later
            Serializable uyvKey1 = loadWi1.getWiUyv().getPrimaryKey();
            Serializable uyvKey2 = loadWi2.getWiUyv().getPrimaryKey();
            Serializable ufvKey1 = loadWi1.getWiUfv().getPrimaryKey();
            loadWi2.getWiUfv().getPrimaryKey();

            // Disc UYVs
            Serializable uyvKey3 = dischWi3.getWiUyv().getPrimaryKey();
            Serializable uyvKey4 = dischWi4.getWiUyv().getPrimaryKey();
            Serializable uyvKey5 = dischWi5.getWiUyv().getPrimaryKey();
            Serializable uyvKey6 = dischWi6.getWiUyv().getPrimaryKey();

            // AGV1 later carries the second load part, AGV2 the backbeach discharge twin, and AGV3
            // the platform discharge twin.
            Che theAGV1 = ControlTestUtils.initLiftAgvChe("AGVXYZ01");
            Che theAGV2 = ControlTestUtils.initLiftAgvChe("AGVXYZ02");
            Che theAGV3 = ControlTestUtils.initLiftAgvChe("AGVXYZ03");

            endHibernate();
            startHibernateAtYard1111();

            ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
            PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

            // One ASC with the 0ACMP block and its transfer zone assigned
            Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_H", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
            cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
            Serializable ascKey = cheAsc.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            // Work instructions will be stale so reload.
            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
            loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

            // Assign only the first part of the load twin, leaving the other part.
            CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            // Only the first half of the load twin is assigned, and it goes to the ASC itself. The
            // second half is dispatched much later on AGV1.
            CheAssignment cheAssignment1 = new CheAssignment(cheAsc.getCheGkey(), Arrays.asList(cheUnitAssignment1), WaMovePurposeEnum.ITV_RECEIVE);


            // The same dispatcher, with redecking preference NONE, is used for all four dispatches
            // in this test.
            TestControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.NONE);
            // Dispatching this single unit.
            controlDispatcher.dispatch(cheAssignment1);

            // The first half is decked to WA0431.1. The temp block below covers this stack and
            // WA0411.
            assertEquals("WA0431.1", loadWi1.getWiFromPosition().getPosSlot());

            endHibernate();
            startHibernateAtYard1111();

            dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi3Key);
            dischWi4 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi4Key);

            // One Twin (from backbeach discharges)
            CheUnitAssignment cheUnitAssignment3 = new CheUnitAssignment(uyvKey3, dischWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheUnitAssignment cheUnitAssignment4 = new CheUnitAssignment(uyvKey4, dischWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheAssignment cheAssignment2 = new CheAssignment(theAGV2.getCheGkey(), Arrays.asList(cheUnitAssignment3, cheUnitAssignment4), WaMovePurposeEnum.ITV_RECEIVE);

            // Both discharge twins are dispatched before the second load half, so they are already
            // present when its position is decided.
            controlDispatcher.dispatch(cheAssignment2);

            endHibernate();
            startHibernateAtYard1111();

            dischWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi5Key);
            dischWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi6Key);

            // One Twin (from platform discharges)
            CheUnitAssignment cheUnitAssignment5 = new CheUnitAssignment(uyvKey5, dischWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheUnitAssignment cheUnitAssignment6 = new CheUnitAssignment(uyvKey6, dischWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
            CheAssignment cheAssignment3 = new CheAssignment(theAGV3.getCheGkey(), Arrays.asList(cheUnitAssignment5, cheUnitAssignment6), WaMovePurposeEnum.ITV_RECEIVE);

            controlDispatcher.dispatch(cheAssignment3);

            endHibernate();
            startHibernateAtYard1111();

            // The ASC entity from the earlier session is stale, so it is hydrated again by key.
            cheAsc = Che.hydrate(ascKey);

            // Take the first load's next work instruction and walk the ASC through to laden at the transfer zone.
            UnitFacilityVisit theUfv1 = (UnitFacilityVisit)_hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
            WorkInstruction ascWi = theUfv1.getNextWorkInstruction();
            ascWi.getPrimaryKey();

            findOrCreateWorkAssignment(cheAsc, ascWi);
            // These steps must run in this order: moving to lift, then lifted, then at the
            // transfer zone laden. The assertion below expects the ASC to end in LADENATROW.
            _ascTasks.processAscMovingToLiftContainer(ascWi.getWiCheWorkAssignment(), new Date());
            _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
            _ascTasks.processAscAtTzLaden(ascWi.getWiCheWorkAssignment(), new Date());

            assertTrue(CheJobStepStateEnum.LADENATROW.equals(cheAsc.getCheJobStepStateEnum()));

            // Temp block the transfer zone stacks WA0411 and WA0431
            StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0411"));
            // Both WA0411 and WA0431 are temp blocked, so a fresh search for a transfer zone slot
            // would have to avoid them.
            stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));


            stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WA0431"));
            stackStatusTempBlock.setStackstatusStatusChars(StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

            endHibernate();
            startHibernateAtYard1111();

            // Reloaded in the new session so the dispatch below sees the committed stack statuses.
            loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);

            // Second part of the load twin
            CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));

            // The variable is reused for a new assignment. AGV2's discharge assignment was already
            // dispatched, so nothing still needs the old value.
            cheAssignment2 = new CheAssignment(theAGV1.getCheGkey(), Arrays.asList(cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

            controlDispatcher.dispatch(cheAssignment2);


            // Even though WA0411 is temp blocked, the second half keeps WA0411.1. This shows its
            // position was not searched for again after the first half was dispatched.
            assertEquals("WA0411.1", loadWi2.getWiFromPosition().getPosSlot());

            endHibernate();

        } finally {
            startHibernateAtYard1111();

            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);

            endHibernate();
        }
    }

	/**
	 * Both units leave 0C, one bound for 0D and one for 0E. After the ASC decks them into WC and
	 * one AGV picks both up, laden dispatch must not give the first unit a rack destination.
	 */
	public void testTwinInterBlockMove()
		throws BizViolation
	{
		// These IDs are also used by the cleanup in the finally block, which purges the units
		// whether or not the test passed.
		String equipmentId1 = "TEST0C01";
		String equipmentId2 = "TEST0C02";

		// Build three ASC blocks, each paired with an east-facing wheeled TZ block.
		try
		{
			startHibernateAtYard1111();

			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WD", fieldChanges);

			DeckingTestUtils.BlockTZPair blTzPair3 = new DeckingTestUtils.BlockTZPair();
			fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair3._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair3._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", fieldChanges);

			//Purge and create the block associations
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.purgeAllTZAssociations(blTzPair3._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair3._ascBlock, blTzPair3._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			// Each stage ends its session before the next stage starts, so the next stage works on
			// what the earlier one set up.
			endHibernate();

			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock("WC");
			ControlTestUtils.initializeStackStatusForBlock("WD");
			ControlTestUtils.initializeStackStatusForBlock("WE");
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair3._tzBlock, true);
			endHibernate();

			// Set the rack statuses on the end TZ row and the allowed move kinds of each TZ block
			startHibernateAtYard1111();
			// Rack statuses are set only on row 04, which is where both units are expected to be
			// decked in WC.
			setTPRackStatusesForWholeEndTZRow("WC", "04");
			setTPRackStatusesForWholeEndTZRow("WD", "04");
			setTPRackStatusesForWholeEndTZRow("WE", "04");

			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair1._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair2._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair3._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});

			endHibernate();

			// Two inter-block yard moves from block 0C, twinned together
			startHibernateAtYard1111();
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
					"0011.1",
					"0011.1",
					equipmentId1,
					null,
					"0C",
					"0D");
			assertNotNull(yardWi1);
			Serializable wiKey1 = yardWi1.getPrimaryKey();

			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
					"0011.2",
					"0011.2",
					equipmentId2,
					null,
					"0C",
					"0E");
			assertNotNull(yardWi2);
			Serializable wiKey2 = yardWi2.getPrimaryKey();

			Serializable ufvKey1 = yardWi1.getWiUfv().getPrimaryKey();
			Serializable ufvKey2 = yardWi2.getWiUfv().getPrimaryKey();
			Serializable uyvKey1 = yardWi1.getWiUyv().getPrimaryKey();
			Serializable uyvKey2 = yardWi2.getWiUyv().getPrimaryKey();

			// The two plans disagree on door direction (east and west) while both units currently
			// face east. Twinning happens only after these values are set.
			yardWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
			yardWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
			yardWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			yardWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
			ControlTestUtils.twinUpPlans(yardWi1, yardWi2);

			endHibernate();

			// Setup the AGV and the working ASC crane
			startHibernateAtYard1111();
			Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCKS_1W");
			Serializable cheAgvKey = cheAgv.getPrimaryKey();
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_1W", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
			// The crane is put in WORKING status before any lift or land task runs against it.
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);

			endHibernate();

			// The ASC lifts each container and lands it in the TZ
			startHibernateAtYard1111();

			// The units are reloaded by key because objects from the earlier session are not
			// reused here.
			UnitFacilityVisit theUfv1 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey1);
			UnitFacilityVisit theUfv2 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvKey2);

			WorkInstruction ascWi = theUfv1.getNextWorkInstruction();
			WorkAssignment ascWa = findOrCreateWorkAssignment(cheAsc, ascWi);

			_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
			_ascTasks.processAscContainerLanded(ascWa, null, null);

			// The first unit must land in WC row 04 and the second in the same row at another
			// position. The positions differ, so the twins sit apart in the TZ.
			assertEquals("WC0431", ascWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			ascWi = theUfv2.getNextWorkInstruction();
			ascWa = findOrCreateWorkAssignment(cheAsc, ascWi);

			_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
			_ascTasks.processAscContainerLanded(ascWa, null, null);

			assertEquals("WC0411", ascWi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnName());

			endHibernate();

			// Dispatch the AGV to carry both units as twins
			startHibernateAtYard1111();

			// The plans are re-read by key because yardWi1 and yardWi2 belong to a finished
			// session.
			yardWi1 = WorkInstruction.hydrate(wiKey1);
			yardWi2 = WorkInstruction.hydrate(wiKey2);

			CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyvKey1, yardWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyvKey2, yardWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
			// Both unit assignments go in one CheAssignment, so a single work assignment carries
			// the twins together.
			CheAssignment cheAssignment = new CheAssignment(cheAgvKey, Arrays.asList(cheUnitAssignment1, cheUnitAssignment2), WaMovePurposeEnum.ITV_RECEIVE);

			WorkAssignment waAgv = getControlDispatcher().dispatch(cheAssignment);
			Serializable waAgvKey = waAgv.getPrimaryKey();
			endHibernate();

			// Pickup
			startHibernateAtYard1111();
			waAgv = WorkAssignment.hydrate(waAgvKey);
			// The AGV must report arriving at the ASC before it reports being loaded.
			_agvTasks.processAhtAtAscToLoad(waAgv, null, new Date());
			_agvTasks.processAhtLoadedAtAsc(waAgv, new Date());
			endHibernate();

			// Laden dispatch must not send the first unit to a rack position
			startHibernateAtYard1111();
			cheAgv = Che.hydrate(cheAgvKey);
			// This is the call under test. It decides where the loaded AGV takes its units.
			getControlDispatcher().attemptLadenItvDispatch(cheAgv);

			theUfv1 = UnitFacilityVisit.hydrate(ufvKey1);
			WorkInstruction agvWi = theUfv1.getNextWorkInstruction();
			LocPosition pos = agvWi.getWiToPosition();
			// Only the first unit's next move is checked.
			assertFalse(pos.isRack());

			endHibernate();
		}
		finally
		{
			// Cleanup
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}
	public void testTwinsDifferentDoubleEndedBlocks() throws BizViolation{

		// The letter after TEST0 matches the block each unit is planned to: G for 0G, H for 0H.
		String equipmentId01 = "TEST0G01";
		String equipmentId02 = "TEST0H02";
		String equipmentId03 = "TEST0G03";
		String equipmentId04 = "TEST0H04";
		String equipmentId05 = "TEST0G05";
		String equipmentId06 = "TEST0H06";
		String equipmentId07 = "TEST0G07";
		String equipmentId08 = "TEST0H08";
		String equipmentId09 = "TEST0G09";
		String equipmentId10 = "TEST0H10";
		String equipmentId11 = "TEST0G11";
		String equipmentId12 = "TEST0H12";
		try {
			startHibernateAtYard1111();

			//0G has WG associated at low and LG at high
			//0H has WH associated at low and LH at high
			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			// Both the ASC blocks and their wheeled transfer zones are set to face east.
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", fieldChanges);

			DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
			fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0HCMP", fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WH", fieldChanges);

			// Associations are purged before both the low-row and high-row ones are added. Purging
			// after the high-row add would drop LG and LH.
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWLOW);

			YardTestUtils.purgeAllTZAssociations(blTzPair2._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, blTzPair2._tzBlock, TZBlockAssociationEnum.ROWLOW);

			// LG and LH keep the default wheeled field changes, with no direction set.
			StackBlock additionalTz1 = YardTestUtils.findOrCreateStackBlock("LG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			StackBlock additionalTz2 = YardTestUtils.findOrCreateStackBlock("LH", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, additionalTz1, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair2._ascBlock, additionalTz2, TZBlockAssociationEnum.ROWHIGH);

			// Each end/start pair ends the session and opens a new one, so the setup written so
			// far is seen by the steps that follow.
			endHibernate();
			startHibernateAtYard1111();

			ControlTestUtils.initializeStackStatusForBlock("WG");
			ControlTestUtils.initializeStackStatusForBlock("WH");

			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			// WG and WH get status "04" on their end row, while LG and LH get "00". The expected
			// blocks below rely on these values.
			setTPRackStatusesForWholeEndTZRow("WG", "04");
			setTPRackStatusesForWholeEndTZRow("WH", "04");

			setTPRackStatusesForWholeEndTZRow("LG", "00");
			setTPRackStatusesForWholeEndTZRow("LH", "00");

			//clear all EC events
			ControlTestUtils.purgeAllEcEvents();
			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0051.1", equipmentId01, null, "0G", true);
			assertNotNull(loadWi1);

			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId02, null, "0H", true);
			assertNotNull(loadWi2);

			WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0051.1", equipmentId03, null, "0G", true);
			assertNotNull(loadWi3);

			WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId04, null, "0H", true);
			assertNotNull(loadWi4);

			WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0051.1", equipmentId05, null, "0G", true);
			assertNotNull(loadWi5);

			WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1", equipmentId06, null, "0H", true);
			assertNotNull(loadWi6);

			// Each twin pairs a 0G instruction with a 0H instruction, so every twin spans the two
			// different double-ended blocks.
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
			ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
			ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

			// Keys are kept because the entity objects belong to the session that ends below.
			// Later steps reload them by key in each new session. wiKey4 is never reloaded.
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			Serializable wiKey2 = loadWi2.getPrimaryKey();
			Serializable wiKey3 = loadWi3.getPrimaryKey();
			Serializable wiKey5 = loadWi5.getPrimaryKey();
			Serializable wiKey6 = loadWi6.getPrimaryKey();

			// WG, LG and WH accept WS moves, LH does not. The first request below for the 0H twin
			// therefore expects WH.
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTz1, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
			// LH is switched on and off through the rest of the test. Each expected block depends
			// on the switches in force at that point.
			setWSMoveKindAllowedForTZ(additionalTz2, false);

			endHibernate();
			startHibernateAtYard1111();

			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi2);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

			// The first request passes 0 as the bin key, while later ones pass the bin of the
			// instruction's from- or to-position.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			WorkInstruction tzWi = tzWiList.get(0);
			assertEquals("WH", tzWi.getWiPosition().getBlockName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);

			wiList.clear();
			wiList.add(loadWi1);

			updatedReservations.clear();

			// The 0G twin lands on the high-row zone LG, as a position that is not asynchronous.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi1.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);

			wiList.clear();
			wiList.add(loadWi3);

			updatedReservations.clear();

			Serializable binKey = loadWi3.getWiFromPosition().getPosBin().getAbnGkey();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, binKey, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			// LH is allowed and WG disallowed before loadWi3 is retried with REFINE. The result is
			// still expected to stay on LG.
			setWSMoveKindAllowedForTZ(additionalTz2, true);
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, false);

			endHibernate();
			startHibernateAtYard1111();

			// The transfer instruction made for loadWi3 is re-fetched in the new session and
			// purged, and the flush pushes the delete out, so the next call for loadWi3 runs
			// without it.
			tzWi = (WorkInstruction)WorkInstruction.hydrate(tzWi.getPrimaryKey());
			tzWi.purge();
			_hibernateApi.flush();

			endHibernate();
			startHibernateAtYard1111();

			loadWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);

			wiList.clear();
			wiList.add(loadWi3);

			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, binKey, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			// WG is allowed again before loadWi5. These switches are set in this session and then
			// committed by the restart below.
			setWSMoveKindAllowedForTZ(additionalTz2, true);
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);

			wiList.clear();
			wiList.add(loadWi5);

			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi5.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			setWSMoveKindAllowedForTZ(additionalTz2, true);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, false);

			endHibernate();
			startHibernateAtYard1111();

			loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey6);

			wiList.clear();
			wiList.add(loadWi6);

			updatedReservations.clear();

			// LG is passed in the block-list argument, and the expected result is LH, the other
			// block's high-row zone, not LG.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),Arrays.asList(additionalTz1), false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LH", tzWi.getWiPosition().getBlockName());

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
			WorkInstruction ascWi = loadWi5.getPreviousWorkInstruction();

			wiList.clear();
			wiList.add(ascWi);

			updatedReservations.clear();

			// This request is for the instruction before loadWi5, not loadWi5 itself, with REFINE.
			// Unlike the earlier LG results, it must come back as an asynchronous TP position.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi5.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiPosition().getBlockName());
			assertTrue(tzWi.getWiPosition().isAsynchronousTp());

			setWSMoveKindAllowedForTZ(additionalTz2, false);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
			ascWi = loadWi5.getPreviousWorkInstruction();

			wiList.clear();
			wiList.add(ascWi);

			updatedReservations.clear();

			// Same request as above, but with WG passed in the block-list argument. The result
			// must be WG and no longer asynchronous.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, loadWi5.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),Arrays.asList(blTzPair1._tzBlock), false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("WG", tzWi.getWiPosition().getBlockName());
			assertFalse(tzWi.getWiPosition().isAsynchronousTp());

			setWSMoveKindAllowedForTZ(additionalTz2, false);
			setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();
			// Load-phase moves and history are purged in a fresh session before the discharge
			// phase starts on the same blocks.
			purgeMovesAndHistory();
			endHibernate();
			startHibernateAtYard1111();

			WorkInstruction dischWi7 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0052.1", equipmentId07,null, "0G", true);
			assertNotNull(dischWi7);

			// Every 0H discharge uses slot "0012.1" and every 0G discharge uses "0052.1", all in
			// bay "B00100.1".
			WorkInstruction dischWi8 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0012.1", equipmentId08,null, "0H", true);
			assertNotNull(dischWi8);

			WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0052.1", equipmentId09,null, "0G", true);
			assertNotNull(dischWi9);

			WorkInstruction dischWi10 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0012.1", equipmentId10,null, "0H", true);
			assertNotNull(dischWi10);

			WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0052.1", equipmentId11,null, "0G", true);
			assertNotNull(dischWi11);

			WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0012.1", equipmentId12,null, "0H", true);
			assertNotNull(dischWi12);

			ControlTestUtils.twinUpPlans(dischWi7, dischWi8);
			ControlTestUtils.twinUpPlans(dischWi9, dischWi10);
			ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

			Serializable wiKey7 = dischWi7.getPrimaryKey();
			Serializable wiKey8 = dischWi8.getPrimaryKey();
			Serializable wiKey9 = dischWi9.getPrimaryKey();
			Serializable wiKey11 = dischWi11.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();

			dischWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);

			wiList.clear();
			wiList.add(dischWi8);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			// The exact source bin is asserted, not just the block, when the bin-key argument is
			// 0.
			assertEquals("WH0411", tzWi.getWiFromPosition().getPosBin().getAbnName());

			endHibernate();
			startHibernateAtYard1111();

			dischWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);

			wiList.clear();
			wiList.add(dischWi7);
			updatedReservations.clear();

			// For discharges the transfer zone is the source, so from this point the asserts check
			// the from-position rather than the WI position.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi7.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			dischWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);

			wiList.clear();
			wiList.add(dischWi9);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi9.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			// This change is made without a session restart, so the request for dischWi11 that
			// follows runs in the same session as the change.
			setWSMoveKindAllowedForTZ(additionalTz2, true);

			dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);

			wiList.clear();
			wiList.add(dischWi11);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi11.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);

			wiList.clear();
			wiList.add(dischWi11);
			updatedReservations.clear();

			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi11.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("LG", tzWi.getWiFromPosition().getBlockName());
			assertFalse(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
			startHibernateAtYard1111();

			dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);

			wiList.clear();
			wiList.add(dischWi11);
			updatedReservations.clear();

			// Passing WG with REFINE moves the source from LG to WG and makes it asynchronous,
			// mirroring the load case above.
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, dischWi11.getWiPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false),Arrays.asList(blTzPair1._tzBlock), false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

			tzWi = tzWiList.get(0);
			assertEquals("WG", tzWi.getWiFromPosition().getBlockName());
			assertTrue(tzWi.getWiFromPosition().isAsynchronousTp());

			endHibernate();
		} finally
		{
			// Cleanup opens its own session, since the body may have ended its session or failed
			// mid-way. It purges all twelve units whether or not the test passed.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId01);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId02);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId03);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId04);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId05);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId06);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId07);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId08);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId09);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId10);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId11);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId12);

			endHibernate();
		}
	}

    public void testGetPairedWI() throws BizViolation {
        String equipmentId1 = "TEST0C01";
        String equipmentId2 = "TEST0C02";
        String equipmentId3 = "TEST0C03";
        String equipmentId4 = "TEST0C04";

        try {
            startHibernateAtYard1111();

            // create two ASC / TZ block pairs, both facing EAST
            DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
            FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", fieldChanges);
            fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", fieldChanges);

            DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
            fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", fieldChanges);
            fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
            fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
            blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WD", fieldChanges);

            // Use default settings for the third block pair.  Clear out any associations.
            DeckingTestUtils.BlockTZPair blTzPair3 = new DeckingTestUtils.BlockTZPair();
            blTzPair3._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair3._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
            // Existing associations are purged first so the ASC block ends up with only the
            // ROWHIGH association created next.
            YardTestUtils.purgeAllTZAssociations(blTzPair3._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair3._ascBlock, blTzPair3._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            // Associate TZ with ASC block
            YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            // The session is ended and restarted after each setup stage so later lookups run
            // against persisted data, not objects from the previous session.
            endHibernate();
            startHibernateAtYard1111();

            // Stack status is set up only for the two TZ blocks the transfers use.
            ControlTestUtils.initializeStackStatusForBlock("WC");
            ControlTestUtils.initializeStackStatusForBlock("WD");

            // For each TZ block to be tested mark TZ allowed for Move Kind of WS
            setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
            setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);

            endHibernate();
            startHibernateAtYard1111();

            WorkInstruction priorYardWi1 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0011.1", equipmentId1, null, "0C", "0D");

            // The primary key is kept so the WI can be rehydrated after each session restart.
            Serializable priorYardWi1Key = priorYardWi1.getPrimaryKey();

            // create two twin vessel load moves
            WorkInstruction loadWi1 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0211.1", equipmentId1, priorYardWi1.getWiUfv(), "0D", true);

            WorkInstruction loadWi2 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0011.2", equipmentId2, null, "0D", true);

            Serializable uyvGkey1 = priorYardWi1.getWiUyv().getUyvGkey();
            Serializable uyvGkey2 = loadWi2.getWiUyv().getUyvGkey();
            // The prior yard move is 1 and both twin loads are 2, so the yard move comes first for
            // the same unit.
            priorYardWi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
            loadWi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);
            loadWi2.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);

            // The loads share move number 2 so they can be twinned.
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

            // stack to TP moves followed by twin vessel loads
            WorkInstruction transferWi3 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0411.1", equipmentId3, null, "0C", "WC");

            Serializable transferWi3Key = transferWi3.getPrimaryKey();

            WorkInstruction transferWi4 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0031.2", "0411.1", equipmentId4, null, "0D", "WD");

            Serializable transferWi4Key = transferWi4.getPrimaryKey();

            WorkInstruction loadWi3 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0411.1", equipmentId1, transferWi3.getWiUfv(), "WC", true);

            WorkInstruction loadWi4 =
                    DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0011.2", equipmentId2, transferWi4.getWiUfv(), "0D", true);

            transferWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
            transferWi4.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0d);
            loadWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);
            loadWi4.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0d);
            // The stack-to-TP transfers are given the VeslLoad kind; the later pairing asserts
            // expect VeslLoad for the returned partner.
            transferWi3.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
            transferWi4.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);

            ControlTestUtils.twinUpPlans(loadWi3, loadWi4);
            endHibernate();
            startHibernateAtYard1111();

            // Entities from the closed session are reloaded by key before use.
            priorYardWi1 = WorkInstruction.hydrate(priorYardWi1Key);
            // A yard WI whose unit also has a twinned load must not be paired with that load.
            WorkInstruction pairedWi = ControlUtils.getPairedWIConsiderCompleted(priorYardWi1, false);
            LOGGER.debug("Twin WI from ASC stack and has intra-block previous WI:1 Twin LOAD should not be paired");
            assertNull(pairedWi);

            WorkInstruction transferWi1 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0411.1", equipmentId1, priorYardWi1.getWiUfv(), "0C", "WC");

            assertNotNull(transferWi1);

            UnitYardVisit uyv1 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey1);
            UnitYardVisit uyv2 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey2);
            // assertSame compares Integer references, so it passes only because Integer.valueOf
            // returns cached instances for small values (-128 to 127); a count above 127 would
            // fail even when equal.
            assertSame("Unexpected number of moves for the uyv1 ", Integer.valueOf(3), Integer.valueOf(uyv1.getUyvWiList().size()));
            assertSame("Unexpected number of moves for the uyv2 ", Integer.valueOf(1), Integer.valueOf(uyv2.getUyvWiList().size()));

            pairedWi = ControlUtils.getPairedWIConsiderCompleted(priorYardWi1, false);
            LOGGER.debug("Twin WI from ASC stack and has intra-block previous WI:2 Twin LOAD should not be paired");
            assertNull(pairedWi);

            assertEquals("WC", transferWi1.getWiPosition().getBlockName());
            // The cargo's last known position is moved onto the TZ before the transfer is
            // completed, then the prior yard WI is put under way.
            transferWi1.getWiUfv().updateLastKnownPositionForCargo(transferWi1.getWiPosition());
            transferWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            priorYardWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            endHibernate();
            startHibernateAtYard1111();

            priorYardWi1 = WorkInstruction.hydrate(priorYardWi1Key);
            transferWi1 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0411.1", "0011.1", equipmentId1, priorYardWi1.getWiUfv(), "WC", "0D");

            assertNotNull(transferWi1);

            // move the prior yard WI onto the TZ
            LocPosition tzLocPos = LocPosition.createYardPosition(getYrd1111(), "WD0411", null, EquipBasicLengthEnum.BASIC20, true);
            priorYardWi1.updateWiPosition(tzLocPos);

            uyv1 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey1);
            uyv2 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class, uyvGkey2);
            // One more move than before: the new WC-to-0D transfer is now in uyv1's list, while
            // uyv2 still has only its load.
            assertSame("Unexpected number of moves for the uyv1 ", Integer.valueOf(4), Integer.valueOf(uyv1.getUyvWiList().size()));
            assertSame("Unexpected number of moves for the uyv2 ", Integer.valueOf(1), Integer.valueOf(uyv2.getUyvWiList().size()));

            pairedWi = ControlUtils.getPairedWIConsiderCompleted(priorYardWi1, false);
            LOGGER.debug("Twin WI from ASC stack and has intra-block previous WI:2 Twin LOAD should not be paired");
            assertNull(pairedWi);
            endHibernate();
            startHibernateAtYard1111();

            transferWi3 = WorkInstruction.hydrate(transferWi3Key);
            transferWi4 = WorkInstruction.hydrate(transferWi4Key);
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi3, false);
            LOGGER.debug("Twin WI from TP and has stack to TP previous WI: stack to TP WI should be paired");
            LOGGER.debug("paired for " + transferWi3.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-WD0411.1", pairedWi.getWiToPosition().getPosName());

            // Only the partner transfer is marked carry-complete; transferWi3 keeps its earlier
            // stage so the next two lookups differ only by the flag.
            transferWi4.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_COMPLETE);
            endHibernate();
            startHibernateAtYard1111();

            transferWi3 = WorkInstruction.hydrate(transferWi3Key);
            // With transferWi4 at CARRY_COMPLETE, passing true still returns the stack-to-TP
            // partner ending at WD0411.1.
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi3, true);
            LOGGER.debug("Twin WI from TP and has stack to TP previous WI CARRY_COMPLETE: stack to TP WI should be paired");
            LOGGER.debug("paired for " + transferWi3.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-WD0411.1", pairedWi.getWiToPosition().getPosName());

            // Passing false instead returns the twin vessel load at 01.03.82 rather than the
            // carry-complete transfer, so the flag decides which partner is seen.
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi3, false);
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("V-OBVS2-01.03.82", pairedWi.getWiToPosition().getPosName());
            LOGGER.debug("Twin WI from TP and has stack to TP previous WI CARRY_COMPLETE: Twin LOAD TP-Vesselshould be paired");
            LOGGER.debug("paired for " + transferWi3.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.VeslLoad, pairedWi.getWiMoveKind());
            assertEquals("V-OBVS2-01.03.82", pairedWi.getWiToPosition().getPosName());

            // Both transfers are completed and flushed so the units are on the TPs before the
            // moves back to the ASC stack are created.
            transferWi3.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            transferWi4.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            _hibernateApi.flush();
            endHibernate();
            startHibernateAtYard1111();

            transferWi3 = WorkInstruction.hydrate(transferWi3Key);
            transferWi4 = WorkInstruction.hydrate(transferWi4Key);

            // moves from the TP back to an ASC stack
            WorkInstruction transferWi5 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0011.1", "0011.1", equipmentId3, transferWi3.getWiUfv(), "WC", "0E");

            assertNotNull(transferWi5);


            transferWi5.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            transferWi5.updateWiMoveKind(WiMoveKindEnum.YardMove);
            // Move number 1.5 sits between the completed transfers (1.0) and the loads (2.0), so
            // these TP-to-ASC moves fall between them in sequence.
            transferWi5.updateWiMoveNumber(1.5d);


            WorkInstruction transferWi6 =
                    DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
                            "0031.2", "0011.2", equipmentId4, transferWi4.getWiUfv(), "WD", "0E");

            assertNotNull(transferWi6);


            transferWi6.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            transferWi6.updateWiMoveKind(WiMoveKindEnum.YardMove);
            transferWi6.updateWiMoveNumber(1.5d);


            // Each TP-to-ASC move must pair with the other one: transferWi5 with 0E0011.2 and
            // transferWi6 with 0E0011.1.
            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi5,false);

            LOGGER.debug("Twin WI from TP stack and next WI to ASC stack: next ASC WI should be paired");
            LOGGER.debug("paired for " + transferWi5.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.YardMove, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-0E0011.2", pairedWi.getWiToPosition().getPosName());

            pairedWi = ControlUtils.getPairedWIConsiderCompleted(transferWi6,false);

            LOGGER.debug("Twin WI from TP stack and next WI to ASC stack: next ASC WI should be paired");
            LOGGER.debug("paired for " + transferWi6.describeWi() + " : " + pairedWi.describeWi());
            assertEquals(WiMoveKindEnum.YardMove, pairedWi.getWiMoveKind());
            assertEquals("Y-YRD1111-0E0011.1", pairedWi.getWiToPosition().getPosName());

            endHibernate();
        } finally {
            // The finally block opens a new session so the four test units are purged whether or
            // not the assertions pass.
            startHibernateAtYard1111();
            // purge the test units
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
            InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
            endHibernate();
        }
    }

    public void testTpDistToBlock() throws BizViolation {
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();

        WorkInstruction loadWi1 =
                DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", true);

        WorkInstruction loadWi2 =
                DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0012.1", equipmentId2, null, "0A", true);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        // Both loads get the same door direction before twinning.
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
        endHibernate();
        startHibernateAtYard1111();

        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();
        endHibernate();
        startHibernateAtYard1111();
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        endHibernate();
        startHibernateAtYard1111();
        List<WorkInstruction> wiList = new ArrayList<>();
        loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Key);
        wiList.add(loadWi1);
        loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Key);
        wiList.add(loadWi2);

        // closeness of the two TPs to the stowage block must be reciprocal
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null,
                new ArrayList<QueueJob>(),
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED);
        endHibernate();

        // tzWiList must hold at least two entries, one TP per load; get(1) below throws if fewer
        // come back.
        AbstractBin stowageBlock = tzWiList.get(0).getWiToPosition().getPosBin().getAbnParentBin();

        // The comparison must be antisymmetric: if both orders returned false for two equidistant
        // TPs, the left side would be false and the right side true, and the assert would fail.
        assertEquals("isTpACloserToStowageBlockThanTpB() - expected reciprical results for which TP is closer to Block",
                TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(tzWiList.get(0).getWiToPosition().getPosBin(), tzWiList.get(1).getWiToPosition().getPosBin(), stowageBlock),
                !TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(tzWiList.get(1).getWiToPosition().getPosBin(), tzWiList.get(0).getWiToPosition().getPosBin(), stowageBlock));

    }

    /**
     * Each call reuses one work instruction and sets the WI and UFV door directions to different
     * values, so each assertion shows which source wins for that move stage and kind. A planned
     * yard move or load takes the UFV direction; a carry underway yard move or discharge takes the
     * WI's own direction.
     */
    public void testGetYardDoorDirectionForWi() throws BizViolation {
        String equipId1 = "TEST0C01";
        startHibernateAtYard1111();
        WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1", "TEST0C01", null, "0B", "0C", false);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.NORTH, WiMoveStageEnum.PLANNED, WiMoveKindEnum.YardMove);
        DoorDirectionEnum doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.NORTH, doorDir);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveKindEnum.YardMove);
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.AFT, doorDir);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveKindEnum.VeslDisch);
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.AFT, doorDir);
        setupForGetYardDoorDirectionForWi(wi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.PLANNED, WiMoveKindEnum.VeslLoad);
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(wi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.FWD, doorDir);
        LocPosition tzLocPos = LocPosition.createYardPosition(getYrd1111(), "WC0431", null, EquipBasicLengthEnum.BASIC20, true);
        // This inserts a transfer-zone leg before the existing instruction in its chain, at a
        // 20-foot position in WC0431.
        WorkInstruction prevWi = WorkInstruction.createWorkInstructionToPosition(wi, WorkInstruction.WiChainInsertionPoint.PREV, wi.getWiWorkQueue(), tzLocPos);
        // The next instruction is set to FWD so that it differs from the AFT given to the previous
        // leg below.
        wi.updateWiDoorDirection(DoorDirectionEnum.FWD);
        setupForGetYardDoorDirectionForWi(prevWi, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveKindEnum.VeslDisch);
        // The previous leg's own direction is AFT, yet FWD is expected, so its own direction is
        // not the source here.
        doorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(prevWi);
        assertEquals("testGetYardDoorDirectionForWi", DoorDirectionEnum.FWD, doorDir);
        endHibernate();
    }

    /**
     * Twin load work instructions are decked to a column-low TZ block whose 40s do not extend ascending;
     * validates the TZ positions chosen for both work instructions.
     */
    public void testTwinOutboundDeckedToCLTzWhen40ExtendAscendingIsFalse() throws BizViolation {
        String equipmentId1 = "TEST0F01";
        String equipmentId2 = "TTST0F02";
        // Setup, creation of the instructions and decking each run in their own session. Later
        // sessions reload the instructions by key instead of reusing objects from a closed one.
        sessionForYard1111().invokeRunnable(() -> {
            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0FCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            // This drops any existing transfer-zone links to the block, so only the zone built
            // below is considered.
            AscTestUtils.deleteTransferZoneAssociationsReferencingBin(blTzPair._ascBlock.getAbnGkey());
            FieldChanges blockChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
            blockChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4R1C2.T1");
            blockChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4R1C2");
            // A minimum and maximum tier of 1 make the zone a single tier.
            blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN, 1);
            blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1);
            blockChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, false);
            FieldChanges clTZSecChanges = YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
            clTZSecChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
            WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad};
            // This builds a column-low zone over range 1 to 9 that accepts only vessel loads.
            blTzPair._tzBlock = ControlTestUtils.initTz(blTzPair._ascBlock, "WF00", null, wiMoveKindEnums, blockChanges, clTZSecChanges, 1, 1, 1, 9,
                    TZBlockAssociationEnum.COLLOW);
            assertNotNull(blTzPair._tzBlock);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_SORT_LOGICAL, true);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_INVERT_X, false);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_INVERT_Y, true);
            blTzPair._tzBlock.setFieldValue(YardField.STKBLK_ROTATE90, true);
            YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
            // All move kinds are invalidated before VeslLoad is allowed again, so no other kind
            // remains permitted on the range.
            invalidateMoveKindsForTzRange(blTzPair._tzBlock, 1L, 1L, 1L, 9L);
            allowMoveKindsForTzRange(blTzPair._tzBlock, 1L, 1L, 1L, 9L, Arrays.asList(new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad}));
        }).throwIfError();
        // An array holds the keys because the lambdas cannot assign outer locals.
        Serializable[] wiGKeys = new Serializable[2];
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", "TEST0F01", null, "0F", Boolean.TRUE);
            WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", "TTST0F02", null, "0F", Boolean.TRUE);
            assertNotNull(loadWi1);
            assertNotNull(loadWi2);
            // Both loads get the same door direction before they are twinned.
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
            loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
            wiGKeys[0] = loadWi1.getPrimaryKey();
            wiGKeys[1] = loadWi2.getPrimaryKey();
        }).throwIfError();
        sessionForYard1111().invokeRunnable(() -> {
            assertNotNull(wiGKeys);
            WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGKeys[0]);
            WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGKeys[1]);
            List<WorkInstruction> wiList = new ArrayList<>();
            wiList.add(loadWi1);
            wiList.add(loadWi2);
            Collection<QueueJob> updatedReservations = new ArrayList<>();
            LocPosition anchorPos = TransferZoneDeckerUtils.getPositionForTzDecking(loadWi1);
            List<WorkInstruction> tzWiList =  _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
                    updatedReservations, anchorPos.getPosBin().getAbnGkey(),
                    QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
                    null,
                    QueueJob.JobUrgency.UNDEFINED);
            // No queue reservation is expected to change for this request.
            assertTrue(updatedReservations.isEmpty());
            WorkInstruction tzWi1 = tzWiList.get(0);
            WorkInstruction tzWi2 = tzWiList.get(1);
            assertNotNull(tzWi1);
            assertNotNull(tzWi1.getWiPosition());
            assertNotNull(tzWi1.getWiPosition().getPosBin());
            // With 40s not extending ascending, the first twin is expected in WF0008 and the
            // second one below it in WF0007.
            assertEquals("WF0008", tzWi1.getWiPosition().getPosBin().getAbnName());
            assertNotNull(tzWi2);
            assertNotNull(tzWi2.getWiPosition());
            assertNotNull(tzWi2.getWiPosition().getPosBin());
            assertEquals("WF0007", tzWi2.getWiPosition().getPosBin().getAbnName());
        }).throwIfError();
    }

    /**
     * The same instruction is reconfigured between assertions, so every field the lookup reads is
     * overwritten on each call.
     */
    private static void setupForGetYardDoorDirectionForWi(WorkInstruction inWi,
            DoorDirectionEnum inWiDoorDirection,
            DoorDirectionEnum inUfvDoorDirection,
            WiMoveStageEnum inWiMoveStage,
            WiMoveKindEnum inWiMoveKind) {
        inWi.updateWiDoorDirection(inWiDoorDirection);
        inWi.getWiUfv().updateCurrentDoorDir(inUfvDoorDirection);
        inWi.updateWiMoveStage(inWiMoveStage);
        inWi.updateWiMoveKind(inWiMoveKind);
        // A carry CHE is set only for carry underway. Otherwise it is cleared so an AGV from an
        // earlier call does not carry over.
        if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWiMoveStage)) {
            inWi.updateMvhsCarryCheId(ControlTestUtils.initLiftAgvChe("AGV01").getCheShortName());
        }
        else {
            inWi.updateMvhsCarryCheId(null);
        }
    }

    /**
     * The flag is static, so it survives across instances of this suite, and shared setup runs
     * only once.
     */
    @Override
    protected boolean isSetupInvoked() {
        return _setupInvokedForTwinsTest;
    }

    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForTwinsTest = inSetupInvoked;
    }

    /**
     * The base blocks are created first, then the twin-specific ones.
     */
    @Override
    protected void createAllBlocksForTZDeckingTests() {
        super.createAllBlocksForTZDeckingTests();
        DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "WA", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0CCMP", "WC", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0DCMP", "WD", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0ECMP", "WE", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
        // 0FCMP is created here, and its transfer zone is reconfigured inside the column-low twin
        // test.
        DeckingTestUtils.findOrCreateAscBlocks("0FCMP", "WF", 3, 5, 6, 4, END_TZ_ROWS_START_AT, true, TZBlockAssociationEnum.ROWHIGH, true);
        // Blocks with an additional row-high TZ next to the row-low one
        DeckingTestUtils.BlockTZPair blTzPair;
        // Each of these blocks keeps a row-low zone and gets a second row-high zone next to it.
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0GCMP", "WG", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWLOW, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "LG", 0, 1, 4, 5, TZBlockAssociationEnum.ROWHIGH);
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0HCMP", "WH", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWLOW, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "LH", 0, 1, 4, 5, TZBlockAssociationEnum.ROWHIGH);
        DeckingTestUtils.findOrCreateAscBlocks("0ICMP", "SI", 3, 5, 20, 1, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.COLHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0KCMP", "SK", 1, 9, 20, 1, 1, false, TZBlockAssociationEnum.COLLOW, false);
        DeckingTestUtils.findOrCreateAscBlocks("3RTCMP", "3TZ", 3, 5, 6, 4, END_TZ_ROWS_START_AT, true, TZBlockAssociationEnum.COLLOW, true);
        // A layout failure is only logged, so the tests still run against whatever layout exists.
        try {
            ControlTestUtils.layoutYardWithBollards();
        } catch (BizViolation e) {
            Logger.getLogger(DeckingTestUtils.class.getName()).error(e.getMessage());
        }
    }

    @Override
    protected String getYardModelCode() {
        return "89748";
    }

    //----------------------------------------------------------
    // Static variables
    //----------------------------------------------------------
    private static boolean _setupInvokedForTwinsTest = false;

    //----------------------------------------------------------
    // Constants
    //----------------------------------------------------------
    private static final String SOLVE_STRATEGY  ="com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultSolveStrategy";
    private static final String DATA_PROVIDER   ="com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultDataProvider";
    private static final String CONFIG_PROVIDER ="com.talbero.extension.decking.yard.tz.TransferZoneDeckerDefaultConfigurationProvider";
}
