/*
 * Integration tests that check the transfer-zone statistics calculator and end-TZ decking against
 * a live persistence layer. Each test builds ASC blocks paired with transfer-zone blocks, seeds
 * stack statuses, containers, reservation or transfer-time history, and sometimes an idle AGV. It
 * then asks the tzStatisticCalculator bean for occupancy, arrival, departure and traffic-regime
 * figures per QueueServerClass, or runs the control manager's decking call. Work is split across
 * many short transactions, either PersistenceTemplate callbacks or
 * startHibernateAtYard1111/endHibernate pairs, so each stage commits before the next reads it.
 * Entity keys, not entities, carry state between transactions.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.model.ITzStatisticCalculator;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeTest;

/**
 * Relies on inherited fixtures and helpers, such as _controlManager, _hibernateApi,
 * _vesselVisitKey, _qcCheKey, END_TZ_ROWS_START_AT and the session helpers. The
 * createAllBlocksForTZDeckingTests override below adds this suite's own blocks to that shared
 * setup.
 */
public class TransferZoneDeckingStatisticSaTestSuite extends BaseTzDeckingTestCase {

	/**
	 * Primary keys of the two discharge work instructions in the first test, kept in fields
	 * because the anonymous transaction callbacks cannot assign the test method's local variables;
	 * a later callback reloads each instruction by key.
	 */
	private Long _wiKey1;
	private Long _wiKey2;
	/**
	 * Joined with a block prefix and a two-digit number to form container equipment ids, for
	 * example UFV_PREFIX + BLOCK_PREFIXC + "01" gives "TEST0C01".
	 */
	private static final String UFV_PREFIX = "TEST";
	/**
	 * Block name prefixes; each has "CMP" appended to name the ASC block of one block/TZ pair, and
	 * the same prefix is handed to the discharge work-instruction factory.
	 */
	private static final String BLOCK_PREFIXC = "0C";
	private static final String BLOCK_PREFIXD = "0D";
	private static final String BLOCK_PREFIXG = "0G";
	private static final String BLOCK_PREFIXI = "0I";
	/**
	 * Names of the transfer-zone blocks paired with the 0C, 0D, 0G and 0I ASC blocks; stack names
	 * are built by appending four digits, as in TZ_WS_NAMEC + "0434".
	 */
	private static final String TZ_WS_NAMEC = "WC";
	private static final String TZ_WS_NAMED = "WD";
	private static final String TZ_WS_NAMEG = "WG";
	/**
	 * Second transfer zone attached to the 0G block with a COLLOW association, used to show that
	 * statistics are kept per TZ block.
	 */
	private static final String TZ_SD_NAMEG = "SG";
	private static final String TZ_WS_NAMEI = "WI";
	/**
	 * Both flags are passed unchanged as arguments to DeckingTestUtils.findOrCreateAscBlocks when
	 * the blocks are created.
	 */
	private static final boolean DISALLOW_TZ_DECKING_REFINEMENT = false;
	private static final boolean DISALLOW_YARD_PATH_CHECK = false;
	/**
	 * Shared logger; several methods force it to DEBUG so the occupancy, arrival and departure
	 * figures are written out before the traffic assertions.
	 */
	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingStatisticSaTestSuite.class);

	public TransferZoneDeckingStatisticSaTestSuite(String inS) {
		super(inS);
	}


	/**
	 * JUnit 3 style suite entry point that runs every public test method of this class.
	 */
	public static Test suite() {
		return new TestSuite(TransferZoneDeckingStatisticSaTestSuite.class);
	}

	/**
	 * Purges service events, alarms and all work instructions in a separate transaction before the
	 * base setup runs. A message in the returned collector fails the setup at once.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				ControlTestUtils.purgeAllServiceEventsAndAlarms();
				ControlTestUtils.purgeAllWorkInstructions();
			}
		});
		assertFalse("setUp", msg.containsMessage());

		// Base setup runs only after the purge, so it starts without instructions left over from
		// earlier runs.
		super.setUp();
		// Raises this class's logger to DEBUG for the whole run, not just for one test.
		Logger.getLogger(TransferZoneDeckingStatisticSaTestSuite.class.getName()).setLevel(Level.DEBUG);
	}


	/**
	 * The base teardown runs first, then a separate transaction sets
	 * TZ_DECKER_USES_ASCENDING_LANE_ORDER back to true, so a test that changed that setting does
	 * not affect the next one.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		PersistenceTemplate pt;
		MessageCollector msg;
		// Cleanup any setting if there are any
		pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, true);
			}
		});
		assertFalse("tearDown", msg.containsMessage());
	}


	/**
	 * Decks two inbound discharge instructions at the end TZ of block 0C. Both are expected to
	 * land on stack 0434 with no TZ reservation, and the traffic regime must read LIGHT for all
	 * three server classes. Every stage runs in its own PersistenceTemplate transaction and fails
	 * fast through a numbered assertFalse label.
	 */
	public void testCreateInboundEndTransferZoneWorkInstructionUseStatistic()
			throws Exception {
		final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXC + "01";
		final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXC + "02";
		// Declared final so the anonymous callbacks can capture them; the callbacks fill in the
		// blocks by assigning the pairs' fields, not the variables.
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		final DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		long usedTZSectionRow = END_TZ_ROWS_START_AT;

		try {
			// Remove any of this test's possible containers
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			// Removes containers and positionables from any earlier run before blocks are built,
			// so stack occupancy starts from the same state every time.
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					purgeAddedPositionables (true);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 1", msg.containsMessage());
			//create blocks
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			// Creates or reuses the 0C and 0D ASC blocks with their TZ blocks. A ROWHIGH
			// association is only rebuilt when none is found, and any old associations on the ASC
			// block are purged first.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXC + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEC, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					//Now create the TZ Association
					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
						// The level-1 ancestor of the ASC block is expected to be the yard model;
						// the Java assert only fires when assertions are enabled.
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						assert yardModel != null;
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0, 0);
					}
					// create blocks
					blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXD + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMED, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					//Now create the TZ Association
					tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair1._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock);
						YardBinModel yardModel = (YardBinModel) blTzPair1._ascBlock.findAncestorBinAtLevel(1L);
						assert yardModel != null;
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair1._ascBlock, blTzPair1._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0, 0);
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 2", msg.containsMessage());
			// set move kinds allowed on blocks
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			// Stack statuses must exist for both TZ blocks before move kinds can be set on them;
			// both TZs are opened for the WS move kinds.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMEC);
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

					ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMED);
					setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 3", msg.containsMessage());
			// Invalidate move kinds for a part of the transfer zone
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			// Row and column bounds here are equal, so only the single stack at row getMinRow() +
			// 1, column 5 of the 0C TZ loses its allowed move kinds.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMinRow() + 1, 5, 5);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 4", msg.containsMessage());
			// populate the transfer zone row
			populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, true);
			// Set the rack statuses of some stacks on the transfer zone
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			// Rack status is set on stacks 0411 to 0415 of the 0C TZ after the positionables are
			// loaded; the stack names are resolved inside the transaction.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					setTPRackStatusesForEndTZDeckingUseStatistic(TZ_WS_NAMEC);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 6", msg.containsMessage());
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Seeds completed reservation history for both the 0C and 0D transfer zones,
					// the data the statistics calculator reads.
					populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair1._tzBlock, 21, 22, true);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 7", msg.containsMessage());
			// Place an idle AGV at a transfer point
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			// An idle AGV is placed at stack 0432 of the 0C TZ through both its last position name
			// and a 20-foot yard position built on the same stack.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					Che cheAtTP;
					try {
						cheAtTP = ControlTestUtils.initAhtChe("AGVATTP", CheKindEnum.AGV);
						assertNotNull(cheAtTP);
						String tpForChe2LNP = TZ_WS_NAMEC + "0432";
						cheAtTP.setCheLastPosition(tpForChe2LNP);
						cheAtTP.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe2LNP, "", EquipBasicLengthEnum.BASIC20, true));
						cheAtTP.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 8", msg.containsMessage());
			//Create the two work instructions
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			// Two discharge instructions for the same QC and vessel visit, differing in slot and
			// equipment id, both aimed at the 0C block.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, BLOCK_PREFIXC, false);
						assertNotNull(dischWi1);
						WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0012.1", equipmentId2, null, BLOCK_PREFIXC, false);
						assertNotNull(dischWi2);
						// Only keys leave this transaction; the next callbacks reload the
						// instructions through _hibernateApi.
						_wiKey1 = (Long) dischWi1.getPrimaryKey();
						_wiKey2 = (Long) dischWi2.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 9", msg.containsMessage());
			// The target time window opens 60 minutes from now and closes 65 minutes from now, the
			// same window for both decking calls.
			final QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 60 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 65 * 60 * 1000));
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// The first instruction is decked on its own, so the second is still
						// undecked while the statistics are read.
						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi1);
						// Submit this work instruction to be decked
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// updatedReservations is filled in by the call; the synchronous request
						// type is passed with a false flag and most optional arguments are null.
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0, QueueServerClass.getSynchronousTransferTypeRequest(false),
								null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// this work instruction should not have a TZ reservation
						assertTrue(updatedReservations.isEmpty());
						// Decking writes the chosen bin into the instruction's position; stack
						// 0434 of the 0C TZ is expected.
						assertEquals(TZ_WS_NAMEC + "0434", dischWi1.getWiPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 10", msg.containsMessage());
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						final String tpName1 = TZ_WS_NAMEC + "0432";
						final String tpName2 = TZ_WS_NAMEC + "0415";
						LocPosition pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpName1, "", EquipBasicLengthEnum.BASIC20, true);
						LocPosition pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpName2, "", EquipBasicLengthEnum.BASIC20, true);
						List<Serializable> tpKeyList = new ArrayList<Serializable>();
						// The keys of stacks 0432 (where the AGV stands) and 0415 (one of the
						// racks given a rack status) are passed as unusable transfer points for
						// the undefined-request query.
						tpKeyList.add(pos1.getPosBin().getAbnGkey());
						tpKeyList.add(pos2.getPosBin().getAbnGkey());
						// The calculator's emulated current time is set three minutes in the past
						// rather than to now.
						Date timeForStatCalculation = new Date(ArgoUtils.timeNowMillis() - 3 * 60 * 1000);
						// test the statistics when no account was made for reservation by passing a null as the QueueJob list
						Map<String, Object> tzStatResults = getTzStatResults(blTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getUndefinedTransferTypeRequest(), tpKeyList, timeForStatCalculation);
						LOGGER.setLevel(Level.DEBUG);
						LOGGER.debug("OCCUPANCY " + tzStatResults.get("Occupancy"));
						LOGGER.debug("DEPARTURE " + tzStatResults.get("Departure"));
						LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
						assertEquals(QueueingModel.TrafficRegime.LIGHT, tzStatResults.get("Traffic"));
						// The asynchronous and synchronous queries pass an empty unusable-stack
						// list, unlike the first query above.
						tzStatResults = getTzStatResults(blTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getAsynchronousTransferType(), new ArrayList<Serializable>(), timeForStatCalculation);
						LOGGER.debug("OCCUPANCY " + tzStatResults.get("Occupancy"));
						LOGGER.debug("DEPARTURE " + tzStatResults.get("Departure"));
						LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
						assertEquals(QueueingModel.TrafficRegime.LIGHT, tzStatResults.get("Traffic"));
						tzStatResults = getTzStatResults(blTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getSynchronousTransferType(), new ArrayList<Serializable>(), timeForStatCalculation);
						LOGGER.debug("OCCUPANCY " + tzStatResults.get("Occupancy"));
						LOGGER.debug("DEPARTURE " + tzStatResults.get("Departure"));
						LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
						assertEquals(QueueingModel.TrafficRegime.LIGHT, tzStatResults.get("Traffic"));
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 11", msg.containsMessage());
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// second wi
						WorkInstruction dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
						// The second instruction is decked after the statistics have been read and
						// must get the same stack, again with no reservation.
						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						_controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(dischWi2), timeWindow, updatedReservations, 0,
								QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// this work instruction should not have a TZ reservation
						assertTrue(updatedReservations.isEmpty());
						assertEquals(TZ_WS_NAMEC + "0434", dischWi2.getWiPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
						fail(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: 12", msg.containsMessage());
		} finally {
			// Cleanup runs whether or not an assertion failed, deleting both containers and the
			// added positionables.
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					purgeAddedPositionables (true);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstructionUseStatistic: finally", msg.containsMessage());
		}
	}
	
	
	/**
	 * Runs four scenarios on the 0C transfer zone and compares the traffic regime per server class
	 * after each: baseline, most of the TZ temporarily blocked, only the first row blocked, and
	 * move kinds removed from the last row. Uses startHibernateAtYard1111/endHibernate pairs
	 * instead of PersistenceTemplate callbacks.
	 */
	public void testCreateInboundEndTransferZoneWorkInstructionTempBlockedLanesUseStatistic() throws Exception {
		
		DatabaseHelper dbHelper;
		// The database helper bean is read only to decide whether to skip the test.
		dbHelper = (DatabaseHelper) Roastery.getBean("dbHelper");			
		MetafieldIdList dummy = new MetafieldIdList(); 
		// Skip the test on Oracle databases
		if (dbHelper.isDatabaseType(DatabaseType.ORACLE)) {
			return;
		}
		
		try {

			// The ROWHIGH associations are always purged and recreated here, unlike the first
			// test, which keeps an existing one.
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			// create blocks for 0C
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXC + "CMP",YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEC, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			//Now create the TZ Association
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			// create blocks for 0D
			DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
			blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXD + "CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMED, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			//Now create the TZ Association
			YardTestUtils.purgeAllTZAssociations(blTzPair1._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair1._ascBlock, blTzPair1._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			// Each endHibernate closes the stage, so later stages see the blocks and associations
			// it committed.
			endHibernate();
			
			// set move kinds allowed on blocks
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMEC);
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock,true);
			ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMED);
			setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
			endHibernate();
				
			// populate the transfer zone row
			long usedTZSectionRow = END_TZ_ROWS_START_AT;
			// Called outside any open session; the helper spreads its work over several
			// transactions.
			populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, true);
			
			startHibernateAtYard1111();
			populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair1._tzBlock, 21, 22, true);
			endHibernate();
			
			// Set the rack statuses of some stacks on the transfer zone
			startHibernateAtYard1111();
			setTPRackStatusesForEndTZDeckingUseStatistic(TZ_WS_NAMEC);
			endHibernate();
			
			// test the statistics
			Map<String, QueueingModel.TrafficRegime> testResultMap = new HashMap<String, QueueingModel.TrafficRegime>();
			// Expected regimes are keyed by server-class type name; performAStatisticTest looks
			// each one up by the same name.
			testResultMap.put(QueueServerClass.getUndefinedTypeName(), QueueingModel.TrafficRegime.LIGHT);
			testResultMap.put(QueueServerClass.getAsynchronousTypeName(), QueueingModel.TrafficRegime.LIGHT);
			testResultMap.put(QueueServerClass.getSynchronousTypeName(), QueueingModel.TrafficRegime.LIGHT);
			performAStatisticTest(blTzPair, testResultMap);
			
			// purge move history (the statistical data source) and repopulate the containers
			startHibernateAtYard1111();
			// Move history is the statistics source, so it is purged and the containers and
			// reservation records are rebuilt, so each scenario starts from the same data.
			purgeMovesAndHistory();
			endHibernate();
			startHibernateAtYard1111();
			purgeAddedPositionables(true);
			endHibernate();
			populatePositionablesAtTZinMultipleTransactions(blTzPair, END_TZ_ROWS_START_AT, true);
			startHibernateAtYard1111();
			populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair1._tzBlock, 21, 22, true);
			endHibernate();
			
			// Temporarily block all rows of the TP racks except the last column
			startHibernateAtYard1111();
			// Existing statuses over the whole TZ are removed first so the temporary block below
			// is not mixed with leftovers. getMaxColumn() - 1 on the next call leaves the last
			// column unblocked.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMaxRow(),blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			// The status characters for temporary blocking come from StackStatusUtils; all rows
			// from getMinRow() to getMaxRow() are covered.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMaxRow(),blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn() - 1,
					StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			// The purge above also removed the rack statuses on 0411 to 0415, so they are set
			// again.
			setTPRackStatusesForEndTZDeckingUseStatistic(TZ_WS_NAMEC);
			endHibernate();
			
			testResultMap.clear();
			// With every row blocked except in the last column, all three server classes must
			// report HEAVY.
			testResultMap.put(QueueServerClass.getUndefinedTypeName(), QueueingModel.TrafficRegime.HEAVY);
			testResultMap.put(QueueServerClass.getAsynchronousTypeName(), QueueingModel.TrafficRegime.HEAVY);
			testResultMap.put(QueueServerClass.getSynchronousTypeName(), QueueingModel.TrafficRegime.HEAVY);
			performAStatisticTest(blTzPair, testResultMap);
			
			startHibernateAtYard1111();
			purgeMovesAndHistory();
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMaxRow(),blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			endHibernate();
			startHibernateAtYard1111();
			purgeAddedPositionables(true);
			endHibernate();
			populatePositionablesAtTZinMultipleTransactions(blTzPair, END_TZ_ROWS_START_AT, true);
			startHibernateAtYard1111();
			populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair1._tzBlock, 21, 22, true);
			endHibernate();
			
			// Temporarily block only the first row of the TP racks
			startHibernateAtYard1111();
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMaxRow(),blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			// Same blocking as before but limited to the first row: both row bounds are
			// getMinRow(), and the last column is again left free.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMinRow(),blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn() - 1,
					StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			setTPRackStatusesForEndTZDeckingUseStatistic(TZ_WS_NAMEC);
			endHibernate();
			
			testResultMap.clear();
			// Blocking only the first row raises the asynchronous class to HEAVY while undefined
			// and synchronous requests stay LIGHT.
			testResultMap.put(QueueServerClass.getUndefinedTypeName(), QueueingModel.TrafficRegime.LIGHT);
			testResultMap.put(QueueServerClass.getAsynchronousTypeName(), QueueingModel.TrafficRegime.HEAVY);
			testResultMap.put(QueueServerClass.getSynchronousTypeName(), QueueingModel.TrafficRegime.LIGHT);
			performAStatisticTest(blTzPair, testResultMap);
			
			startHibernateAtYard1111();
			purgeMovesAndHistory();
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMaxRow(),blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			endHibernate();
			startHibernateAtYard1111();
			purgeAddedPositionables(true);
			endHibernate();
			populatePositionablesAtTZinMultipleTransactions(blTzPair, END_TZ_ROWS_START_AT, true);
			startHibernateAtYard1111();

			// Clear the stack statuses of the transfer zone
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMaxRow(),blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

			// set the move kinds disallowed on the last row
			invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(),blTzPair._tzBlock.getMaxRow(), 
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn() - 1);
			// Rack statuses are restored after the move kinds were removed on the last row, again
			// sparing the last column.
			setTPRackStatusesForEndTZDeckingUseStatistic(TZ_WS_NAMEC);
			endHibernate();
			
			testResultMap.clear();
			// Removing move kinds on the last row moves only the synchronous class up, to MEDIUM.
			testResultMap.put(QueueServerClass.getUndefinedTypeName(), QueueingModel.TrafficRegime.LIGHT);
			testResultMap.put(QueueServerClass.getAsynchronousTypeName(), QueueingModel.TrafficRegime.LIGHT);
			testResultMap.put(QueueServerClass.getSynchronousTypeName(), QueueingModel.TrafficRegime.MEDIUM);
			performAStatisticTest(blTzPair, testResultMap);
			
		} finally {
			// Added positionables are purged even after a failed assertion; the blocks and
			// associations are kept.
			startHibernateAtYard1111();
			purgeAddedPositionables (true);
			endHibernate();
		}

	}

	
	/**
	 * Twins two discharge instructions to the 0I block, dispatches both to one lift AGV with an
	 * asynchronous transfer type, and then checks that the TZ arrival rate lies strictly between
	 * 14.5 and 15.5 per hour for the asynchronous and synchronous classes.
	 */
	public void testUseStatisticAfterTwinReservation() throws Exception {
		final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXI + "01";
		final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXI + "02";
		// Declared outside the try but only assigned and used inside it; the finally block touches
		// just the equipment ids.
		final DeckingTestUtils.BlockTZPair blTzPair;
		try {
			startHibernateAtYard1111();
			blTzPair = new DeckingTestUtils.BlockTZPair();
			//create blocks
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			// Both the ASC block and its TZ are given an EAST direction before they are found or
			// created.
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock( BLOCK_PREFIXI + "CMP",fieldChanges);
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEI, fieldChanges);
			//Now create the TZ Association
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			endHibernate();
			
			// set move kinds allowed on blocks 
			startHibernateAtYard1111();
			ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMEI);
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock,
					true);
			endHibernate();
			
			// Create the two discharge work instructions
			startHibernateAtYard1111();
			WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, BLOCK_PREFIXI,false);
			assertNotNull(dischWi1);
			WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0012.1", equipmentId2, null, BLOCK_PREFIXI,false);
			assertNotNull(dischWi2);

			// setup the use case for WI twining
			setTPRackStatusesForWholeEndTZRow(TZ_WS_NAMEI, "04");
			// After the rack statuses of TZ row "04" are set, only vessel discharge is allowed as
			// a move kind on the 0I TZ.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
			// set the door directions of both work instructions and UFVs
			dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
			// Instruction door directions are set to EAST while the containers' current door
			// direction is FWD; this is the setup the twinning below uses.
			dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
			dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			// twin up the plans for two UFVs
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
			// Yard-visit keys are captured now because the dispatch after the session ends needs
			// keys, not entities from this session.
			Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
			_hibernateApi.update(dischWi1);
			Serializable uyv2Key = dischWi2.getWiUyv().getPrimaryKey();
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
			_hibernateApi.update(dischWi2);
			endHibernate();
			
			// create CHE and assign jobs to exercise the twin plan workflow
			startHibernateAtYard1111();
			// The AGV waits idle at stack 0432 of the 0I TZ, and its key is kept for the
			// CheAssignment.
			final Che agvAtTP = ControlTestUtils.initLiftAgvChe("AGVATTP");
			assertNotNull(agvAtTP);
			String tpForAgv = TZ_WS_NAMEI + "0432";
			agvAtTP.setCheLastPosition(tpForAgv);
			agvAtTP.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForAgv, "", EquipBasicLengthEnum.BASIC20, true));
			agvAtTP.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			Serializable agvAtTpKey = agvAtTP.getPrimaryKey();
			endHibernate();
			
			// dispatch
			startHibernateAtYard1111();
			// Both units go to the AGV in one assignment with ITV_RECEIVE purpose, each with its
			// instruction's to-position and an asynchronous transfer type.
			CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
			CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(uyv2Key, dischWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
			CheAssignment cheAssignment = new CheAssignment(agvAtTpKey, 
					Arrays.asList(cheUnitAssignment1, cheUnitAssignment2),WaMovePurposeEnum.ITV_RECEIVE);
			// The dispatcher is built with both boolean options false.
			new TestControlDispatcher(false,false).dispatch(cheAssignment);
			endHibernate();

			// get the statistics after twining
			startHibernateAtYard1111();
			// The calculator's current time is set ten minutes in the past for both arrival
			// queries below.
			Date timeForStatCalculation = new Date(ArgoUtils.timeNowMillis() - 10 * 60 * 1000);
			Map<String, Object> tzStatResults = getTzStatResults(blTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getAsynchronousTransferType(), new ArrayList<Serializable>(), timeForStatCalculation);
			endHibernate();
			LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
			// Arrival comes back as Object from the map, so it is cast to Double; the range allows
			// 1.0 per hour around 15.
			assertTrue((Double) tzStatResults.get("Arrival") < 15.5  && 14.5 < (Double) tzStatResults.get("Arrival"));
			
			startHibernateAtYard1111();
			tzStatResults = getTzStatResults(blTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getSynchronousTransferType(), new ArrayList<Serializable>(), timeForStatCalculation);
			endHibernate();
			LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
			assertTrue((Double) tzStatResults.get("Arrival") < 15.5  && 14.5 < (Double) tzStatResults.get("Arrival"));
		
		} finally {
			// The containers are deleted even after a failure; blocks and the AGV are kept.
			startHibernateAtYard1111();
			// Remove any of this test's possible containers
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}

	
	/**
	 * Writes three ARRIVAL transfer-time records on the 0G TZ at fixed distances before now, then
	 * checks that the calculator reports 14 to 16 CHE arrivals per hour for every server class
	 * there, and almost none on the second TZ SG of the same block.
	 */
	public void testCalculateCheArrivalData() throws Exception{
		// Three arrivals are created relative to an anchor moment; only their distance to the anchor is used
		Date anchorData = new Date(2014, 12, 16, 11, 22, 18);
		// The deprecated Date constructor reads the year as an offset from 1900 and the month from
		// zero, so the month value rolls over; since all four dates share those fields, only the
		// clock differences matter.
		Date dateActualArrival1 = new Date(2014, 12, 16, 9, 16, 22);
		Date dateActualArrival2 = new Date(2014, 12, 16, 9, 36, 51);
		Date dateActualArrival3 = new Date(2014, 12,16, 11, 1, 36);
		// Offsets before the anchor: 2h05m56s (7556 s), 1h45m27s (6327 s) and 20m42s (1242 s).
		long timeDelta1 = anchorData.getTime() - dateActualArrival1.getTime();
		long timeDelta2 = anchorData.getTime() - dateActualArrival2.getTime();
		long timeDelta3 = anchorData.getTime() - dateActualArrival3.getTime();
		
		
		// Subtracting the same offsets from now gives arrivals about 126, 105 and 21 minutes ago,
		// whatever day the test runs.
		Date now = new Date();
		//keeping the deltas, populate the arrivals on the same time axis relative to now
		Date dateTest1 = new Date(now.getTime() - timeDelta1);
		Date dateTest2 = new Date(now.getTime() - timeDelta2);
		Date dateTest3 = new Date(now.getTime() - timeDelta3);
		
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		// create blocks for 0G
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock(BLOCK_PREFIXG + "CMP",YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEG, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		//Now create the TZ Association
		YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
		YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
		// Adds the SG transfer zone to the 0G block with a COLLOW association; the numeric
		// arguments match the ones used in createAllBlocksForTZDeckingTests.
		findOrCreateAdditionalTZ(blTzPair._ascBlock, TZ_SD_NAMEG, 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
		endHibernate();
		
		startHibernateAtYard1111();
		// Looked up again by name in the new session so move kinds can be set on the SG zone as
		// well.
		StackBlock additionalTZ = YardTestUtils.findOrCreateStackBlock(TZ_SD_NAMEG, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		ControlTestUtils.initializeStackStatusForBlock(TZ_WS_NAMEG);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		setWSMoveKindAllowedForTZ(additionalTZ, true);
		endHibernate();
		
		//Populate the transfer history so to test the system's capability of 'counting' the events
		startHibernateAtYard1111();
		// Lists the stack bins of the 0G TZ; the three history records below need at least three
		// entries.
		List<AbstractBin> tpList = blTzPair._tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		Che cheAgv1 = ControlTestUtils.initAhtChe("AGVTEST1", CheKindEnum.AGV);
		Che cheAgv2 = ControlTestUtils.initAhtChe("AGVTEST2", CheKindEnum.AGV);
		Che cheAgv3 = ControlTestUtils.initAhtChe("AGVTEST3", CheKindEnum.AGV);
		endHibernate();
		
		startHibernateAtYard1111();
		// Each record ties a different stack and AGV to its arrival time, all as ASYNC_PUT_SOFT
		// arrivals with a null second time.
		TransferTimeHistory.create(tpList.get(0), cheAgv1, dateTest1, null,
				ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT, TransferTimeHistoryTypeEnum.ARRIVAL);
		TransferTimeHistory.create(tpList.get(1), cheAgv2, dateTest2, null,
				ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT, TransferTimeHistoryTypeEnum.ARRIVAL);
		TransferTimeHistory.create(tpList.get(2), cheAgv3, dateTest3, null,
				ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT, TransferTimeHistoryTypeEnum.ARRIVAL);
		endHibernate();
		
		startHibernateAtYard1111();
		// No emulated current time is set on the calculator here, unlike in getTzStatResults.
		ITzStatisticCalculator tzsCalculator = (ITzStatisticCalculator) Roastery.getBean("tzStatisticCalculator");
		
		List<QueueJob> futureJobs = new ArrayList<QueueJob>();
		List<Serializable> unusableStacks = new ArrayList<Serializable>();

		// No future jobs and no unusable stacks are given, so only the seeded history affects the
		// figures.
		tzsCalculator.populateTzBlockAndFetchStatData(blTzPair._tzBlock, futureJobs, unusableStacks);
		tzsCalculator.preCalculateStatData(true);
		double cheArrivalsPerHour = tzsCalculator.getStatTzCheArrivalsPerHour(QueueServerClass.getUndefinedTransferTypeRequest());
		LOGGER.debug("Che arrivals per hour for UNDEFINED transfer type " +cheArrivalsPerHour);
		// The history was recorded as an asynchronous transfer, but the same 14 to 16 range is
		// expected for the undefined, synchronous and asynchronous classes.
		assertTrue( 14.0 < cheArrivalsPerHour && cheArrivalsPerHour < 16.0);
		
		cheArrivalsPerHour = tzsCalculator.getStatTzCheArrivalsPerHour(QueueServerClass.getSynchronousTransferType());
		LOGGER.debug("Che arrivals per hour for SYNCHRONOUS transfer type " +cheArrivalsPerHour);
		assertTrue(14.0 < cheArrivalsPerHour && cheArrivalsPerHour < 16.0);
		
		cheArrivalsPerHour = tzsCalculator.getStatTzCheArrivalsPerHour(QueueServerClass.getAsynchronousTransferType());
		LOGGER.debug("Che arrivals per hour for ASYNCHRONOUS " +cheArrivalsPerHour);
		assertTrue(14.0 < cheArrivalsPerHour && cheArrivalsPerHour < 16.0);
		//Also, test the system capacity to separate data from different TZs:
		//Since the count is done for a given block capacity of getting correct dedicated data is tested here too.
		tzsCalculator.populateTzBlockAndFetchStatData(additionalTZ, futureJobs, unusableStacks);
		// The same calculator bean is loaded again, this time for SG, which has no history
		// records.
		tzsCalculator.preCalculateStatData(true);
		cheArrivalsPerHour = tzsCalculator.getStatTzCheArrivalsPerHour(QueueServerClass.getUndefinedTransferTypeRequest());
		LOGGER.debug("Che arrivals per hour for UNDEFINED transfer type " +cheArrivalsPerHour);
		// A rate under 0.1 shows the three 0G records were not counted for the other zone.
		assertTrue( cheArrivalsPerHour < 0.1);
		endHibernate();
	}
	
	/**
	 * Needs an open session because it loads the TZ block through _hibernateApi. It sets the
	 * calculator's clock to inEmulationCurrentTime, loads the block's data with the given future
	 * jobs and unusable transfer-point keys, and precalculates. It then returns a new map with the
	 * keys "Occupancy", "Arrival", "Departure" and "Traffic" for one server class.
	 */
	private Map<String,Object> getTzStatResults(@NotNull Serializable inTzBlockKey,
			@Nullable List<QueueJob> inFutureJobs, 
			@NotNull QueueServerClass inQueueServerClass,
			@NotNull List<Serializable> inUnusableTpKeys, 
			@NotNull Date inEmulationCurrentTime) {
		
		// get, not load, is used, so the block must exist for this key.
		StackBlock tzBlock = (StackBlock) _hibernateApi.get(StackBlock.class, inTzBlockKey);
		ITzStatisticCalculator tzsCalculator = 
				(ITzStatisticCalculator) Roastery.getBean("tzStatisticCalculator");
		// Clock, then data, then precalculation: the getters below are only read after
		// preCalculateStatData.
		tzsCalculator.setCurrentTime(inEmulationCurrentTime);
		tzsCalculator.populateTzBlockAndFetchStatData(tzBlock, inFutureJobs, inUnusableTpKeys);
		tzsCalculator.preCalculateStatData(true);
		// Occupancy holds TP usages per hour; Arrival and Departure hold CHE rates per hour;
		// Traffic holds the QueueingModel regime.
		Map<String,Object> statResult = new HashMap<String,Object>();
		// test the statistics:
		statResult.put("Occupancy",
				tzsCalculator.getStatTpUsagesPerHour(inQueueServerClass));
		statResult.put("Arrival",
					tzsCalculator.getStatTzCheArrivalsPerHour(inQueueServerClass));
		statResult.put("Departure",
					tzsCalculator.getStatTzCheDeparturesPerHour(inQueueServerClass));	
		statResult.put("Traffic",
				tzsCalculator.getStatTzTrafficRegime(inQueueServerClass));
		
		return statResult;
	}

	/**
	 * Opens its own session, queries the undefined, asynchronous and synchronous server classes in
	 * turn against the same clock, and asserts each traffic regime equals the map entry under that
	 * class's type name. A missing entry is read as null and compared as such.
	 */
	private void performAStatisticTest(DeckingTestUtils.BlockTZPair inBlTzPair,
			Map<String, QueueingModel.TrafficRegime> inResultTrafficRegimes) {
		
		// All three queries share one emulated time set five minutes in the past.
		Date timeForStatCalculation = new Date(ArgoUtils.timeNowMillis() - 5 * 60 * 1000);
		startHibernateAtYard1111();
		Map<String,Object> tzStatResults = getTzStatResults(
				inBlTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getUndefinedTransferTypeRequest(), 
				new ArrayList<Serializable>(), timeForStatCalculation);
		LOGGER.setLevel(Level.DEBUG);
		LOGGER.debug("OCCUPANCY " + tzStatResults.get("Occupancy"));
		LOGGER.debug("DEPARTURE " + tzStatResults.get("Departure"));
		LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
		// The undefined request is checked against the undefined type name's entry; the two
		// queries below follow the same pattern.
		assertEquals(inResultTrafficRegimes.get(QueueServerClass.getUndefinedTypeName()), tzStatResults.get("Traffic"));
		
		tzStatResults = getTzStatResults(
				inBlTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getAsynchronousTransferType(), 
				new ArrayList<Serializable>(), timeForStatCalculation);
		LOGGER.debug("OCCUPANCY " + tzStatResults.get("Occupancy"));
		LOGGER.debug("DEPARTURE " + tzStatResults.get("Departure"));
		LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
		assertEquals(inResultTrafficRegimes.get(QueueServerClass.getAsynchronousTypeName()), tzStatResults.get("Traffic"));
		
		tzStatResults = getTzStatResults(
				inBlTzPair._tzBlock.getAbnGkey(), null, QueueServerClass.getSynchronousTransferType(), 
				new ArrayList<Serializable>(), timeForStatCalculation);
		LOGGER.debug("OCCUPANCY " + tzStatResults.get("Occupancy"));
		LOGGER.debug("DEPARTURE " + tzStatResults.get("Departure"));
		LOGGER.debug("ARRIVAL " + tzStatResults.get("Arrival"));
		assertEquals(inResultTrafficRegimes.get(QueueServerClass.getSynchronousTypeName()), tzStatResults.get("Traffic"));
		// The session is closed only after all three assertions pass.
		endHibernate();		
	}

	// Updates the rack status of the stacks 0411 to 0415 of the given transfer zone
	private static void setTPRackStatusesForEndTZDeckingUseStatistic(String inTZPrefix) {
		// Must run in an open session: each stack bin is resolved by name, its status is found or
		// created, and its rack status is set to true.
		StackStatus stackTPAsync;
		String stackName;
		stackName = inTZPrefix + "0411";
		stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackTPAsync, true);  
		stackName = inTZPrefix + "0412";
		stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackTPAsync, true); 
		stackName = inTZPrefix + "0413";
		stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackTPAsync, true);
		stackName = inTZPrefix + "0414";
		stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackTPAsync, true);
		stackName = inTZPrefix + "0415";
		stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackTPAsync, true);

	}
	
	/**
	 * Adds this suite's blocks to the base fixture: ASC/TZ pairs for 0C, 0D, 0G and 0I, all
	 * ROWHIGH. The 0G and 0I pairs differ from 0C and 0D only in the fourth numeric argument. The
	 * SG zone is added to 0G, and then the yard layout is rebuilt.
	 */
	@Override
	protected void createAllBlocksForTZDeckingTests() {
		super.createAllBlocksForTZDeckingTests();
		// The two booleans come from the DISALLOW constants, and END_TZ_ROWS_START_AT sets where
		// the TZ rows begin.
		DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXC + "CMP", TZ_WS_NAMEC, 3, 5, 2, 5, END_TZ_ROWS_START_AT, DISALLOW_TZ_DECKING_REFINEMENT, TZBlockAssociationEnum.ROWHIGH,DISALLOW_YARD_PATH_CHECK);
		DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXD + "CMP", TZ_WS_NAMED, 3, 5, 2, 5, END_TZ_ROWS_START_AT, DISALLOW_TZ_DECKING_REFINEMENT, TZBlockAssociationEnum.ROWHIGH,DISALLOW_YARD_PATH_CHECK);
		DeckingTestUtils.BlockTZPair blTzPair	= DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXG + "CMP", TZ_WS_NAMEG, 3, 5, 4, 5, END_TZ_ROWS_START_AT, DISALLOW_TZ_DECKING_REFINEMENT, TZBlockAssociationEnum.ROWHIGH,DISALLOW_YARD_PATH_CHECK);
		// Uses the ASC block returned for the 0G pair so that SG attaches to that same block with
		// the COLLOW association.
		findOrCreateAdditionalTZ(blTzPair._ascBlock, TZ_SD_NAMEG, 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
		DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXI + "CMP", TZ_WS_NAMEI, 3, 5, 4, 5, END_TZ_ROWS_START_AT, DISALLOW_TZ_DECKING_REFINEMENT, TZBlockAssociationEnum.ROWHIGH, DISALLOW_YARD_PATH_CHECK);
		// A BizViolation from the layout is logged through the DeckingTestUtils logger and not
		// rethrown, so setup goes on.
		try {
			ControlTestUtils.layoutYard();
		} catch (BizViolation iEx) {
			Logger.getLogger(DeckingTestUtils.class.getName()).error(iEx.getMessage());
		}
	}

}
