package com.talbero.control.business.model.decking;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Runs transfer-zone decking scenarios on a host stack block and its wheeled transfer zone,
 * asserting which transfer-zone bin each work instruction is placed in.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {
	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

	/**
	 * Each step runs in its own transaction. Work instructions and machines pass between steps
	 * only as the primary keys held here, and each transaction reloads them by key.
	 */
	private Long _wiKey1;
	private Long _wiKey2;
	private Long _wiKey3;
	private Long _wiKey4;
	private Long _wiKey5;
	private Long _wiKey6;
	private Long _wiKey7;
	private Long _wiKey8;
	private Long _wiKey9;
	private Long _wiKey10;
	/**
	 * These are primitive longs, so the Long from getPrimaryKey is unboxed on assignment and a
	 * null key throws NullPointerException at that point.
	 */
	private long _che1Key;
	private long _che2Key;
	private long _che3Key;
	private long _che4Key;
	private long _cheAscKey;
	private LocPosition _locPos6;
	private LocPosition _locPos8;
	/**
	 * Reassigned in steps 7 and 10. Every request after a reassignment uses the newest window, so
	 * moving or removing either of those steps changes the window that all later steps see.
	 */
	private QueueTimeWindow _timeWindow;


	/**
	 * One scenario of 33 steps, each in its own transaction. Later steps depend on keys, locks,
	 * windows and move-kind limits left by earlier ones, so steps cannot be reordered or run
	 * alone.
	 */
	public void testCreateEndTransferZoneWorkInstructionForDualCycling() throws Exception {
		final String equipmentId1 = "TEST0I01";
		final String equipmentId2 = "TEST0I02";
		final String equipmentId3 = "TEST0I03";
		final String equipmentId4 = "TEST0I04";
		final String equipmentId5 = "TEST0I05";
		final String equipmentId6 = "TEST0I06";
		final String equipmentId7 = "TEST0I07";
		final String equipmentId8 = "TEST0I08";
		final String equipmentId9 = "TEST0I09";
		final String equipmentId10 = "TEST0I10";
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// Each step opens a new PersistenceTemplate and runs one callback. Any message collected
		// in that transaction fails the assertFalse that follows it.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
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
			}
		});
		// The purge must finish without messages before any setup, because steps 3, 18 and 29
		// create units with these same equipment IDs.
		assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: finally", msg.containsMessage()); //NOSONAR

		// The finally block purges all ten equipment IDs whether or not a step fails, so a rerun
		// does not find leftover units.
		try {
			//Setup: 1
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges()); //Host Block
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
					
					//Central Configuration
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges()); //Host Block
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					// When no ROWHIGH association exists for the host block, all of its
					// associations are purged, and a new one is created through the yard model
					// found at ancestor level 1.
					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock , TZBlockAssociationEnum.ROWHIGH);
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);

						// Associate with Yard and Yard Blocks Model
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						// A Java assert runs only when assertions are enabled with -ea; otherwise
						// a null yard model is passed on to the next call.
						assert (yardModel != null);

						TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}
				}
			});
			//1

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 1", msg.containsMessage()); //NOSONAR

		 	//Setup: 2
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    // Initializes stack status for the transfer zone, allows the WS move kind
				    // across all of it, and sets rack statuses for end row "04". Steps 20 and 21
				    // set those rack statuses again.
				    ControlTestUtils.initializeStackStatusForBlock("WI");
				    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				    setTPRackStatusesForWholeEndTZRow("WI", "04");
				}
			});
			//2

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 2", msg.containsMessage()); //NOSONAR

			//Setup: 3
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// WI1 - Discharge
						WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(dischWi1);
						// Discharge WIs are moved to CARRY_UNDERWAY, while load WIs keep the stage
						// they are created with.
						dischWi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// WI2 - Load
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0I", false);
						assertNotNull(loadWi2);
						_wiKey2 = (Long) loadWi2.getPrimaryKey();

						// WI3 - Discharge
						WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.03.82", "0013.1", equipmentId3, null, "0I", false);
						assertNotNull(dischWi3);
						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey3 = (Long) dischWi3.getPrimaryKey();
						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						// Only WI3's unit gets TRANSFER_DIRECT yard stowage. WI1 and WI6 keep the
						// type they were created with.
						dischWi3.getWiUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

						// WI4 - Load
						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId4, null, "0I", false);
						assertNotNull(loadWi4);
						_wiKey4 = (Long) loadWi4.getPrimaryKey();

						// WI5 - Load
						WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.05.82", _qcCheKey, "0015.1", equipmentId5, null, "0I", false);
						assertNotNull(loadWi5);
						_wiKey5 = (Long) loadWi5.getPrimaryKey();

						// WI6 - Discharge
						WorkInstruction dischWi6 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.06.82", "0031.1", equipmentId6, null, "0I", false);
						assertNotNull(dischWi6);
						dischWi6.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey6 = (Long) dischWi6.getPrimaryKey();
						// Captured before any transfer request changes WI6's position; step 15
						// restores it.
						_locPos6 = dischWi6.getWiToPosition();

						// 4 AGVs, 1 ASC
						Che theAGV1 = ControlTestUtils.initAhtChe("AGVFORDSP1", CheKindEnum.AGV);
						theAGV1.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV1);
						_che1Key = (Long) theAGV1.getPrimaryKey();

						Che theAGV2 = ControlTestUtils.initAhtChe("AGVFORDSP2", CheKindEnum.AGV);
						theAGV2.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV2);
						_che2Key = (Long) theAGV2.getPrimaryKey();

						Che theAGV3 = ControlTestUtils.initAhtChe("AGVFORDSP3", CheKindEnum.AGV);
						theAGV3.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV3);
						_che3Key = (Long) theAGV3.getPrimaryKey();

						Che theAGV4 = ControlTestUtils.initAhtChe("AGVFORDSP4", CheKindEnum.AGV);
						theAGV4.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV4);
						_che4Key = (Long) theAGV4.getPrimaryKey();

						ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
						PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

						// The ASC is assigned zones covering both the host block and the transfer
						// zone and is set to WORKING. Steps 20 to 21 load it by key.
						Che cheAsc = findOrCreateAscAssignZones("AGV_BLOCK_P", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
						cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
						_cheAscKey = (Long) cheAsc.getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //3

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 3", msg.containsMessage()); //NOSONAR

            // The first window opens 10 minutes ahead and closes 17 minutes ahead: 10 * 60 * 1000
            // = 600,000 ms and (10 + 7) * 60 * 1000 = 1,020,000 ms, a 7-minute span. It is kept in
            // a field so that later transactions can reuse it.
            _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + (10 + 7) * 60 * 1000));
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
                        WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                        wiList.add(dischWi1);

                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        Che theAGV1 = Che.hydrate(_che1Key);

                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV1, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        // Checks the position of the discharge WI itself, not the returned
                        // transfer WI, so the request is expected to move WI1 onto the
                        // transfer-zone bin. Steps 7, 12, 16, 23, 27 and 30 use the same pattern.
                        assertEquals("WI0431", dischWi1.getWiPosition().getPosBin().getAbnName());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            //4

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 4", msg.containsMessage()); //NOSONAR

			//Setup: 5
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					 // Clears TZ_DECKING locks left by step 4, so the lock asserted in step 6 can
					 // only come from the request made there.
					 ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
				}
			});
            //5

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 5", msg.containsMessage()); //NOSONAR

			//Setup: 6
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV1 = Che.hydrate(_che1Key);
						WorkInstruction dischWi1 = WorkInstruction.hydrate(_wiKey1);
						// AGV1 is assigned to discharge WI1 before load WI2 is requested with the
						// same AGV; this is the dual-cycling case under test. Steps 8 and 11 do
						// the same for AGV2 and AGV3.
						findOrCreateWorkAssignment(theAGV1, dischWi1, false, true);
						
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi2);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV1, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0451", tzWi.getWiPosition().getPosBin().getAbnName());

                        // Before the next step asks for a slot, the new transfer WI is set to
                        // planned, dispatched, definite and imminent, with move number 1.0. Step 9
                        // does the same for its transfer WI.
                        tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
                        tzWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
                        tzWi.setFieldValue(MovesField.WI_EC_STATE_DISPATCH, true);
                        boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
                        assertTrue(isLocked);
                    } catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //6

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 6", msg.containsMessage()); //NOSONAR

			//Setup: 7
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi3);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Replaces the shared window with one from 7 to 12 minutes ahead, 420,000
						// to 720,000 ms. Step 9 also runs under this window, since it reads the
						// field without resetting it.
						_timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 7 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 12 * 60 * 1000));
						// A synchronous transfer type is used here, for the TRANSFER_DIRECT unit
						// of WI3. The reservation list is expected to stay empty.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0452", dischWi3.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //7

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 7", msg.containsMessage()); //NOSONAR

			//Setup: 8
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
						findOrCreateWorkAssignment(theAGV2, dischWi3, false, true);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //8

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 8", msg.containsMessage()); //NOSONAR

			//Setup: 9
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi4);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0432", tzWi.getWiPosition().getPosBin().getAbnName());
                        tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE,true);
                        tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
                        tzWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
                        tzWi.setFieldValue(MovesField.WI_EC_STATE_DISPATCH, true);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //9

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 9", msg.containsMessage()); //NOSONAR

			//Setup: 10
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
                        // The window now opens 4 minutes and closes 8 minutes from now, 240,000 to
                        // 480,000 ms ahead, a 4-minute span. Because it is a field, every later
                        // request in this test uses it, including the ASC and AGV4 requests from
                        // step 20 on.
                        _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 4 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 8 * 60 * 1000));
						
						WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey5);

						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi5);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV3, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0433", tzWi.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
		    //10

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 10", msg.containsMessage()); //NOSONAR

			//Setup: 11
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey5);
						findOrCreateWorkAssignment(theAGV3, loadWi5, false, true);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //11

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 11", msg.containsMessage()); //NOSONAR

			//Setup: 12
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi6);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV3, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0453", dischWi6.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //12

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 12", msg.containsMessage()); //NOSONAR

			//Setup: 13
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// First removes allowed move kinds from row minRow + 2 to the last row in every
				// column. Then it removes them from every row in columns up to 2 and from column 4
				// on. Only column 3 of the first two rows keeps its move kinds; with rows 1 to 4,
				// for example, that leaves rows 1 and 2 of column 3.
				protected void doInTransaction() {
				    // disallow for all WI moves except the last row of TZ
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
					// also for TO bays
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 2L);
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 4L, blTzPair._tzBlock.getMaxColumn());
				}
			});
            //13

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 13", msg.containsMessage()); //NOSONAR

			//Setup: 14
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi6);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV3, QueueJob.JobUrgency.UNDEFINED);
                        // With only those slots open, the request for WI6 is expected to return
                        // null rather than a list, so nothing is read from it.
                        assertNull(tzWiList);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //14

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 14", msg.containsMessage()); //NOSONAR

			//Setup: 15
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// Reopens the whole transfer zone and then closes columns up to 2 and from 4 on
				// again. Compared with step 13, only the row limit is lifted, so column 3 is open
				// in every row for step 16.
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                    // disallow for the TO bays
                    YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 2L);
                    YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 4L, blTzPair._tzBlock.getMaxColumn());

                    WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
				    // Puts WI6 back on the to-position captured when it was created in step 3.
				    // This undoes the position assigned in step 12, so step 16 starts from the
				    // same place and is expected to reach the same bin, WI0453.
				    dischWi6.updateWiPosition(_locPos6);
				}
			});

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 15", msg.containsMessage()); //NOSONAR

			//Setup: 16
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV3 = Che.hydrate(_che3Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi6);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, TransferZoneRedeckingPreference.REFINE, theAGV3, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0453", dischWi6.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //16

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 16", msg.containsMessage()); //NOSONAR

			//Setup: 17
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
                     setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
			});
            //17

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 17", msg.containsMessage()); //NOSONAR

			//Setup: 18
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// Clears moves and history before WI7 and WI8 are created. WI7 reuses
						// WI5's bay "01.05.82", and WI8 reuses WI6's bay "01.06.82" and slot
						// "0031.1".
						purgeMovesAndHistory();
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.05.82", _qcCheKey, "0035.1", equipmentId7, null, "0I", false);
						assertNotNull(loadWi7);
						_wiKey7 = (Long) loadWi7.getPrimaryKey();

						WorkInstruction dischWi8 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.06.82", "0031.1", equipmentId8, null, "0I", false);
						assertNotNull(dischWi8);
						dischWi8.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey8 = (Long) dischWi8.getPrimaryKey();
						// Captured before any request changes WI8's position; step 26 restores it.
						_locPos8 = dischWi8.getWiToPosition();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 18", msg.containsMessage()); //NOSONAR

			//Setup: 19
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);
						// Locks are cleared again, so the lock asserted in step 23 comes from that
						// step's request.
						ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						findOrCreateWorkAssignment(theAGV4, dischWi8);
						// WI8 is assigned to AGV4 and checked at WI0431 before the temporary block
						// is applied. The block therefore affects only requests from step 20 on.
						// It covers columns 1 to 4 in every row and is lifted in step 21.
						assertEquals("WI0431", dischWi8.getWiPosition().getPosBin().getAbnName());

						// Now turn around and block this row!!!
						YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 1L, 4L,
								StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			//19
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 19", msg.containsMessage()); //NOSONAR

			//Setup: 20
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che cheAsc = Che.hydrate(_cheAscKey);
						// Load dual cycled WI (SEA long cycle) from a load unit
						WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi7);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, cheAsc, QueueJob.JobUrgency.UNDEFINED);

						// With the ASC as the machine, the result list is not used. The check is
						// on the work instruction that precedes WI7, whose to-position is expected
						// in WI0435.
						WorkInstruction ascWi = loadWi7.getPreviousWorkInstruction();
						assertNotNull(ascWi);
						assertEquals("WI0435", ascWi.getWiToPosition().getPosBin().getAbnName());

                        setTPRackStatusesForWholeEndTZRow("WI", "04");
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //20

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 20", msg.containsMessage()); //NOSONAR

            //Setup: 21
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che cheAsc = Che.hydrate(_cheAscKey);
					    // Load dual cycled WI (SEA long cycle) from a load unit
                        WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);

                        findOrCreateWorkAssignment(cheAsc, loadWi7, false, true);
						// Clears stack statuses over the whole transfer zone, which lifts the
						// temporary block set in step 19. The end-row rack statuses are set again
						// after this purge because the purge range covers that row as well.
						YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
						
                        setTPRackStatusesForWholeEndTZRow("WI", "04");
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
        	});
            //21

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 21", msg.containsMessage()); //NOSONAR

         	//Setup: 22
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    Che theAGV4 = Che.hydrate(_che4Key);

					// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
					WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
					// Pre-dispatches WI7 to AGV4 with the ITV_RECEIVE purpose, passing the
					// asynchronous transfer type for both transfer-type arguments.
					ControlTestUtils.getControlDispatcher().preDispatchUnitMove(loadWi7, theAGV4.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null
							, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, QueueServerClass.getAsynchronousTransferTypeRequest(false), new Date());
				}
			});
            //22

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 22", msg.containsMessage()); //NOSONAR

         	//Setup: 23
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);

						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi8);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, theAGV4, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0455", dischWi8.getWiPosition().getPosBin().getAbnName());

						// The REFINE request is expected to leave a TZ_DECKING lock on the
						// transfer-zone block.
						boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
						assertTrue(isLocked);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //23

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 23", msg.containsMessage()); //NOSONAR

          	//Setup: 24
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// Removes allowed move kinds from row minRow + 2 onward in every column, then from
				// every row in columns up to 4. Only columns 5 and beyond of the first two rows
				// keep them. Unlike step 13, the upper columns are not purged here.
				protected void doInTransaction() {
				    // disallow for all WI moves except the last row of TZ
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2L, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
					// also for TO bays
					YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 4L);
				}
			});
            //24

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 24", msg.containsMessage()); //NOSONAR

			//Setup: 25
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);

						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi8);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, theAGV4, QueueJob.JobUrgency.UNDEFINED);
                        // Under the limits of step 24, the REFINE request for WI8 is expected to
                        // return null instead of a list.
                        assertNull(tzWiList);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //25

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 25", msg.containsMessage()); //NOSONAR

            //Setup: 26
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				// Same pattern as step 15: the whole zone is reopened and then columns up to 4 are
				// closed again, leaving columns 5 onward open in every row for step 27.
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                    // disallow for the TO bays
                    YardTestUtils.purgeMoveKindAllowedForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), 4L);

				    WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
				    // Puts WI8 back on the to-position captured in step 18, undoing the position
				    // assigned in step 23, so step 27 is expected to repeat the WI0455 result.
				    dischWi8.updateWiPosition(_locPos8);
				}
			});
            //26

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 26", msg.containsMessage()); //NOSONAR

			//Setup: 27
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV4 = Che.hydrate(_che4Key);
						// Load redecking short cycle WI (SEA Short Cycle, Redeck for TO creation)
						WorkInstruction dischWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi8);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, theAGV4, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0455", dischWi8.getWiPosition().getPosBin().getAbnName());

						boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
						assertTrue(isLocked);
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //27

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 27", msg.containsMessage()); //NOSONAR

          	//Setup: 28
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
				    // allow WS moveKind for entire TZ again
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
            //28

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 28", msg.containsMessage()); //NOSONAR

			//Setup: 29
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// WI9 - Discharge
						WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.09.82", "0031.1", equipmentId9, null, "0I", false);
						assertNotNull(dischWi9);
						dischWi9.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey9 = (Long) dischWi9.getPrimaryKey();

						// WI10 - Load
						WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.10.82", _qcCheKey, "0014.1", equipmentId10, null, "0I", false);
						assertNotNull(loadWi10);
						_wiKey10 = (Long) loadWi10.getPrimaryKey();

                        // Block allows only the VeslDisch moveKind
						YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			//29

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 29", msg.containsMessage()); //NOSONAR

			//Setup: 30
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						Che theAGV2 = Che.hydrate(_che2Key);

						WorkInstruction dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey9);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi9);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						assertNotNull(tzWiList);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0451", dischWi9.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
            //30

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 30", msg.containsMessage()); //NOSONAR

			//Setup: 31
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);
						WorkInstruction dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey9);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(dischWi9);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);

						// The result is discarded. This second request for WI9, now with the
						// undefined transfer type, is expected to move WI9 from the WI0451 bin of
						// step 30 to WI0431.
						assertEquals("WI0431", dischWi9.getWiPosition().getPosBin().getAbnName());
					} catch(BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			//31

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 31", msg.containsMessage()); //NOSONAR

			//Setup: 32
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);

						// Now turn around and unblock this row!!!
						WorkInstruction dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey9);
						findOrCreateWorkAssignment(theAGV2, dischWi9, false, true);
						// Opens VeslLoad only for the last column, maxColumn to maxColumn, in
						// every row. Step 33 expects load WI10 to be placed in that column at
						// WI0435.
						allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxColumn(), blTzPair._tzBlock.getMaxColumn(),
							Collections.singletonList(WiMoveKindEnum.VeslLoad));
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			//32
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 32", msg.containsMessage()); //NOSONAR

			//Setup: 33
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
					    Che theAGV2 = Che.hydrate(_che2Key);

					    // Now turn around and dispatch load order from TZ
						WorkInstruction loadWi10 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey10);
						// Other queuing algo stuff
						List<WorkInstruction> wiList = Collections.singletonList(loadWi10);
                        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Dispatch to transferZone!!!
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, theAGV2, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WI0435", tzWi.getWiPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			//33
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: 33", msg.containsMessage()); //NOSONAR
		} finally {
			// Cleanup runs in its own transaction and is checked for messages like every step.
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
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
				}
			});

			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCycling: finally", msg.containsMessage()); //NOSONAR
		}
	}
}
