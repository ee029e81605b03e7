package com.talbero.control.business.model.decking;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase {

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
}
