package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * This is a single scenario test for decking into an end transfer zone. It uses stack block 0DCMP
 * and wheeled TZ block WC, joined by a ROWHIGH association. Each step runs in its own transaction
 * and asserts that no messages were collected, so later steps see the committed state of earlier
 * ones.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase
{
	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

	/**
	 * Keys are held in fields because the anonymous callbacks cannot assign to the test method's
	 * locals. _wiKey1 is reused in turn for the discharges of equipment1, 2, 3 and 4.
	 */
	private              Long   _wiKey1;
	private              Long   _wiKey3;
	/**
	 * This key belongs to the equipment5 discharge.
	 */
	private              Long   _wiKey6;
	private              Long   _wiKey7;
	private              Long   _wiBypassedKey;
	private              Long   _wiSuspendKey;
	/**
	 * This is the discharge into WC that is marked as fetch underway. It is purged at step 628.
	 */
	private              Long   _wiOtherKey;

	public void testCreateInboundEndTransferZoneWorkInstruction() throws Exception
	{

		String equipmentId1 = "TEST0D01";
		String equipmentId2 = "TEST0D02";
		String equipmentId3 = "TEST0D03";
		String equipmentId4 = "TEST0D04";
		String equipmentId5 = "TEST0D05";
		String equipmentId7 = "TEST0D07";
		String equipmentIdVsl = "TEST0DTOTZ05";

		// blTzPair is final so the callbacks can fill in its block fields. The later steps then
		// read those fields.
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		// There ought not to be any Positionables on the yard when starting this test
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
				InventoryTestUtils.purgeUnitsByEqId(equipmentIdVsl);
				purgeAddedPositionables(false);
			}
		});

		// The purges at the start must leave no messages, or the run would begin with units left
		// over from an earlier run.
		assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 1", msg.containsMessage());

		try
		{

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					// decking area
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

					// transfer zone
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					// find/create the SectionAssociation
					YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
					// All existing TZ associations of the stack block are purged first. After
					// that, WC under ROWHIGH is the only association.
					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 2", msg.containsMessage());

			// initialize the transfer zone block to ALLOW any/all moves
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					ControlTestUtils.initializeStackStatusForBlock("WC");
					// Wheeled moves are allowed while the TZ is being populated, then disallowed
					// again at step 4.
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 3", msg.containsMessage());

			// populate positionables in TZ section row 21
			final long usedTZSectionRow = 21;
			// These UFV keys are scanned at step 8 to find the unit at WC0414.1.
			List<Serializable> ufvsAtTpKeys = populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, false);

			// initialize the _tzBlock to disallow all wheeled moves into TZ
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					boolean allowWSMoves = false;
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
					setTPRackStatusesForEndTZDecking("WC");
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 4", msg.containsMessage());

			// create the discharge WIs used below
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi1 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0D", false);
						assertNotNull(dischWi1);

						new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// another discharge into the TZ, already fetch underway
						WorkInstruction dischWiOther = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82", "0415.1", equipmentIdVsl, null, "WC", false);
						assertNotNull(dischWiOther);
						// These fields make this WI count as already moving: imminent, definite,
						// move number 1, dispatched and fetch underway. That holds until it is
						// purged at step 628.
						dischWiOther.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
						dischWiOther.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
						dischWiOther.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
						dischWiOther.setFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH, true);
						dischWiOther.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.FETCH_UNDERWAY);
						_wiOtherKey = (Long) dischWiOther.getPrimaryKey();

						WorkInstruction dischWi6 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.86", "0053.1", equipmentId5, null, "0D", false);
						assertNotNull(dischWi6);
						_wiKey6 = (Long) dischWi6.getPrimaryKey();

						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						assertNotNull(dischWi7);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();

					}
					catch (BizViolation inBizViolation)
					{
						// A BizViolation is only logged, so it does not abort the step. A failed
						// create shows up as a null key in a later step.
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 5", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// Each transaction reloads the WI by key instead of reusing the object
						// created in an earlier transaction.
						WorkInstruction dischWi1 = _hibernateApi.load(WorkInstruction.class, _wiKey1);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi1);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						// This discharge WI should still discharge to the deck.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
								QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// Wheeled moves into the TZ were disallowed at step 4, so no TZ WI may be
						// created. The discharge must stay aimed at the FDEC logical block
						// position.
						assertNull(tzWiList);
						assertTrue(updatedReservations.isEmpty());
						assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), dischWi1.getWiToPosition());

						// The unit is purged so that the same equipment can be discharged again,
						// from the same slot, at step 7.
						InventoryTestUtils.purgeUnitsByEqId(equipmentId1);

					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 6", msg.containsMessage());

			// recreate the discharge WI
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// recreate discharge for equipment1
						WorkInstruction dischWi1 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0D", false);
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// allow WS moves into the WC block again
						boolean allowWSMoves = true;
						// Wheeled moves into WC are re-enabled before the bypass and suspend
						// scenario runs.
						setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 7", msg.containsMessage());

			// Bypass the WI of the unit at "WC0414.1", or suspend the next WI of a unit headed there
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					// Both keys are cleared first so a rerun never reuses keys from an earlier
					// pass. The loop stops at the first unit found at WC0414.1, but it does not
					// stop after a suspend, so a later match overwrites _wiSuspendKey. Steps 335
					// and 395 reload these keys to lift the bypass and the suspend.
					_wiBypassedKey = null;
					_wiSuspendKey = null;
					for (Serializable ufvKey : ufvsAtTpKeys)
					{
						UnitFacilityVisit ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvKey);
						LocPosition ufvPos = ufv.getUfvLastKnownPosition();
						String posSlot = ufvPos.getPosSlot();
						WorkInstruction wi = ufv.getNextWorkInstruction();
						if (wi == null)
						{
							continue;
						}

						if (posSlot != null && posSlot.equals("WC0414.1"))
						{
							// bypass the WI of the unit at "WC0414.1"
							wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
							_wiBypassedKey = (Long) wi.getPrimaryKey();
							break;
						}
						else
						{
							// check whether the WI goes to "WC0414.1"
							posSlot = wi.getWiToPosition().getPosSlot();
							WorkInstruction nextWi = wi.getNextWorkInstruction();
							if (nextWi != null && posSlot != null && posSlot.equals("WC0414.1"))
							{
								// suspend the following WI
								nextWi.updateWiSuspendState(WiSuspendStateEnum.SUSPEND);
								_wiSuspendKey = (Long) nextWi.getPrimaryKey();
							}
						}
					}
				}

			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 8", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi7);

						// The window runs from 25 to 32 minutes after now, which is 1,500,000 to
						// 1,920,000 ms. The two ends read the clock separately, so the width is
						// about 7 minutes.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// While the WC0414.1 WI is bypassed, an asynchronous request inside a
						// timed window must still leave the WI on FDEC.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertNull(tzWiList);
						assertTrue(updatedReservations.isEmpty());
						assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), dischWi7.getWiToPosition());

						InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 9", msg.containsMessage());

			// recreate discharge for equipment7
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// recreate discharge for equipment7
						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();
						// set the Suspend to NONE
						WorkInstruction wiBypassed = _hibernateApi.get(WorkInstruction.class, _wiBypassedKey);
						// Lifting the bypass leaves only the suspended WI in effect for step 11.
						wiBypassed.updateWiSuspendState(WiSuspendStateEnum.NONE);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 10", msg.containsMessage());

			// Do the same test as above
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi7);

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertNull(tzWiList);
						assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), dischWi7.getWiToPosition());
						assertTrue(updatedReservations.isEmpty());

						InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 11", msg.containsMessage());

			// recreate discharge for equipment7
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// recreate discharge for equipment7
						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();
						// set the Suspend to NONE
						WorkInstruction wiSuspended = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiSuspendKey);
						// With the suspend lifted as well, no WI from step 8 is held any more.
						wiSuspended.updateWiSuspendState(WiSuspendStateEnum.NONE);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 12", msg.containsMessage());

			// Disable the TZ decking temporal model setting
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					boolean temporalNModelEnabled = false;
					// With the temporal model off, the only expectation is that no TZ WI is
					// returned. The target position is not checked here.
					setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, temporalNModelEnabled);
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 13", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);

						List<WorkInstruction> wiList = new ArrayList<>();
						wiList.add(dischWi7);

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertNull(tzWiList);

						InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 14", msg.containsMessage());

			// enable the temporal model setting
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// turn ON the setting
						boolean temporalNModelEnabled = true;
						// The setting is turned back on in the same transaction that recreates the
						// discharge. Step 16 therefore runs with the temporal model enabled.
						setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, temporalNModelEnabled);
						// recreate discharge for equipment7
						WorkInstruction dischWi7 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.88", "0053.1", equipmentId7, null, "0D", false);
						_wiKey7 = (Long) dischWi7.getPrimaryKey();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 15", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						List<QueueJob> updatedReservations = new ArrayList<>();

						WorkInstruction dischWi7 = _hibernateApi.load(WorkInstruction.class, _wiKey7);
						List<WorkInstruction> wiList = new ArrayList<>();
						wiList.add(dischWi7);
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// TZ WI is created successfully.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						// The assertion checks the discharge WI's position. The returned TZ WI is
						// only checked for a non-null position and bin.
						assertEquals("WC0434", dischWi7.getWiPosition().getPosBin().getAbnName());

						// WC0415's stack status is reset here because the next request, for
						// equipment1, expects to land in WC0415.
						AbstractBin stackToInitializeStackStatus = BaseControlTestCase.getYardBinFromBinName("WC0415");
						YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 16", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi1);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// This is a synchronous request. It must place equipment1 in WC0415
						// without changing any reservation.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WC0415", dischWi1.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 17", msg.containsMessage());

			// The list is filled inside the next transaction with bin primary keys. Keys are
			// stored instead of bin objects so they can be used in a later transaction.
			List<Serializable> avoidStackList = new ArrayList<Serializable>();

			// Create the needed TZ location to avoid
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi6 = _hibernateApi.load(WorkInstruction.class, _wiKey6);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi6);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						updatedReservations.clear();
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// Three reservations must change. WI6 is expected in WC0434, the same bin
						// WI7 received at step 16.
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WC0434", dischWi6.getWiPosition().getPosBin().getAbnName());

						LocPosition avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WC0434", null, EquipBasicLengthEnum.BASIC20,
								true);
						avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());

						avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WC0415", null, EquipBasicLengthEnum.BASIC20, true);
						avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());

						avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WC0435", null, EquipBasicLengthEnum.BASIC20, true);
						avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 18", msg.containsMessage());

			// Create Move
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi1);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 32 * 60 * 1000));

						// The avoid list holds the bins of WC0434, WC0415 and WC0435. Those three
						// bins are excluded, and the allocator is expected to fall back to WC0412
						// while changing two reservations.
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, avoidStackList, null, null, null, null);

						assertEquals(2, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						assertNotNull(tzWi);
						assertNotNull(tzWi.getWiPosition());
						assertNotNull(tzWi.getWiPosition().getPosBin());
						assertEquals("WC0412", dischWi1.getWiPosition().getPosBin().getAbnName());

						// The list is cleared so that no later call inherits these exclusions.
						avoidStackList.clear();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 19", msg.containsMessage());

			// Delete the simulated discharge
			safelyPurgeWorkInstruction(_wiOtherKey);

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// create discharge for equipment2
						WorkInstruction dischWi2 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.83", "0012.1", equipmentId2, null, "0D", false);
						assertNotNull(dischWi2);
						_wiKey1 = (Long) dischWi2.getPrimaryKey();

						// disallow "deep" moves
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5);

						// disallow moves on the last TZ row
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 20", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi2 = _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<QueueJob> updatedReservations = new ArrayList<>();
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi2);
						// This window is 10 to 19 minutes out, from 600,000 to 1,140,000 ms. With
						// the deep cell and the last row closed, equipment2 is expected at WC0412
						// with no reservation changes.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 19 * 60 * 1000));
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						assertEquals("WC0412", dischWi2.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 21", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// This discharge uses "CMP" in place of the numeric slots used by the
						// other discharges.
						WorkInstruction dischWi3 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.84", "CMP", equipmentId3, null, "0D", false);
						assertNotNull(dischWi3);
						_wiKey1 = (Long) dischWi3.getPrimaryKey();

						// allow "deep" moves
						allowMoveKindsForTzRange(
								blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5, Collections.singletonList(
										WiMoveKindEnum.VeslDisch));
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 22", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi3);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// This is a shorter window, 10 to 14 minutes. With the deep cell reopened
						// for VeslDisch only, equipment3 is expected at WC0415.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 10 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 14 * 60 * 1000));
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						assertEquals("WC0415", dischWi3.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 23", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi3);
						// A later window, 24 to 28 minutes, must give the same WC0415 result.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 24 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 28 * 60 * 1000));
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertTrue(updatedReservations.isEmpty());
						assertEquals("WC0415", dischWi3.getWiPosition().getPosBin().getAbnName());

						InventoryTestUtils.purgeUnitsByEqId(equipmentId3);

					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 24", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi4 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.84", "CMP", equipmentId3, null, "0D", false);
						assertNotNull(dischWi4);

						new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 30 * 60 * 1000), new Date(ArgoUtils.timeNowMillis() + 40 * 60 * 1000));
						// The deep cell is closed again and the unit purged before equipment3 is
						// recreated in the next transaction under _wiKey3.
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5);
						InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 25", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi4 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.84", "CMP", equipmentId3, null, "0D", false);
						_wiKey3 = (Long) dischWi4.getPrimaryKey();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 26", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi4 = _hibernateApi.load(WorkInstruction.class, _wiKey3);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi4);
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 30 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 40 * 60 * 1000));
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						// Exactly four reservations must change. The job is matched to the WI by
						// client key, so theJob stays null and the next line throws if no such job
						// is returned.
						assertEquals(4, updatedReservations.size());
						QueueJob theJob = null;
						for (QueueJob job : updatedReservations)
						{
							if (job.getClientKey().equals(wiList.get(0).getPrimaryKey()))
							{
								theJob = job;
								break;
							}
						}
						// Reservation start minus window start must exceed 100,000 ms, which is
						// 100 seconds. The window starts 30 minutes from now, so the reservation
						// must begin more than 30 min 100 s out.
						assertTrue(theJob.getReservationStart().getTime() - timeWindow.getStart().getTime() > 100000);
						assertEquals("WC0412", dischWi4.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 27", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						// Every TZ cell is closed first. Only column 2 of the last row is then
						// reopened, and only for VeslDisch, so the expected WC0432 is the only
						// cell left for this discharge.
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

						// allow discharges at column 2 of the last TZ row
						allowMoveKindsForTzRange(
								blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(), 2, 2, Collections.singletonList(
										WiMoveKindEnum.VeslDisch));

						// discharge from 01.07.84
						WorkInstruction dischWi5 = DeckingTestUtils
								.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.07.84", "CMP", equipmentId4, null, "0D", false);
						assertNotNull(dischWi5);
						_wiKey1 = (Long) dischWi5.getPrimaryKey();
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 28", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					try
					{
						WorkInstruction dischWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(dischWi5);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 30 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 40 * 60 * 1000));
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, timeWindow, updatedReservations, 0,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertEquals(5, updatedReservations.size());
						QueueJob theJob = null;
						for (QueueJob job : updatedReservations)
						{
							if (job.getClientKey().equals(wiList.get(0).getPrimaryKey()))
							{
								theJob = job;
								break;
							}
						}
						// This threshold is 220,000 ms, which is 3 min 40 s past the window start.
						// It is stricter than the 100 s in step 27 because five reservations now
						// compete for the single open cell.
						assertTrue(theJob.getReservationStart().getTime() - timeWindow.getStart().getTime() > 220000);
						assertEquals("WC0432", dischWi5.getWiPosition().getPosBin().getAbnName());
					}
					catch (BizViolation inBizViolation)
					{
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: 29", msg.containsMessage());
		}

		finally
		{
			// The same set of units is purged again so that a failed run does not leave units
			// behind for the next run.
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
					InventoryTestUtils.purgeUnitsByEqId(equipmentIdVsl);
					purgeAddedPositionables(false);
				}
			});

			assertFalse("testCreateInboundEndTransferZoneWorkInstruction: finally", msg.containsMessage());
		}
	}

}
