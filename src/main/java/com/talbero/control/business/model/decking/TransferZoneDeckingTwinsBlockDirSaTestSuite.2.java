package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Transfer zone decking tests for twin loads where both the stacking block and its wheeled
 * transfer zone face east. The assertions check that the block direction decides which slot each
 * twin gets.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase
{

	/**
	 * The logger is keyed to TransferZoneDeckingTwinsSaTestSuite, so its output appears under that
	 * category.
	 */
	private static final Logger LOGGER = Logger.getLogger( TransferZoneDeckingTwinsSaTestSuite.class );

	/**
	 * With an east facing block and transfer zone, checks the transfer zone slots given to twin loads
	 * for several current door directions of the units.
	 */
	public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockEastHighRowTz() throws
		Exception
	{
		String equipmentId1 = "TEST0A01";
		String equipmentId2 = "TEST0A02";
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllEcEvents();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		// The block direction is the variable under test. The transfer zone is set to the same
		// direction on the next block.
		fieldChanges.setFieldChange( YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST );
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock( "0ACMP", fieldChanges );
		fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		fieldChanges.setFieldChange( YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST );
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock( "WA", fieldChanges );
		StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock( "LA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges() );

		// Only WA accepts this move kind, so LA exists as a second transfer zone that must not be
		// picked. Every expected slot name therefore starts with WA.
		setWSMoveKindAllowedForTZ( blTzPair._tzBlock, true );
		setWSMoveKindAllowedForTZ( additionalTz, false );

		// Stack status is initialised for both transfer zones before any slot is assigned in them.
		YardTestUtils.initializeStackStatusForBlock( blTzPair._tzBlock );
		YardTestUtils.initializeStackStatusForBlock( additionalTz );
		endHibernate();
		startHibernateAtYard1111();
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", true );
		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", true );
		assertNotNull( loadWi1 );
		assertNotNull( loadWi2 );
		// Twins the plans before the door direction is set. They are twinned again after the
		// update so the pair holds the new planned direction.
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );

		UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
		UnitFacilityVisit ufv2 = loadWi2.getWiUfv();
		Serializable ufv1Key = ufv1.getPrimaryKey();
		Serializable ufv2Key = ufv2.getPrimaryKey();

		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		Serializable wi1Key = loadWi1.getPrimaryKey();
		Serializable wi2Key = loadWi2.getPrimaryKey();
		// Ending the session here lets the next session start from stored state. Only primary keys
		// cross the boundary, and the objects are fetched again by key.
		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		// Current door direction is set in a session separate from the plan changes, so the first
		// run reads it from stored state.
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.EAST );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.EAST );
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
		List<WorkInstruction> tzWiList;
		WorkInstruction tzWi1;
		WorkInstruction tzWi2;
		// Each run's label gives the two units' current door directions, then the planned
		// direction (FWD), then the block direction. Across the five runs, EE and FF give the
		// first load WA0431 and the second WA0411, while WW, WA and AA swap the two slots.
		LOGGER.debug( "===== Loads EE -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		// No queue job reservations are expected to change for any of these runs.
		assertTrue( updatedReservations.isEmpty() );
		// The first result is read as the transfer for the first load in wiList. Keep loadWi1
		// ahead of loadWi2 when building the list.
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi2.getWiPosition().getPosBin().getAbnName() );
		endHibernate();
		startHibernateAtYard1111();
		// Clears the previous run's moves so the next run starts without transfer slots already
		// taken. The unit visits stay and are fetched again by key below.
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		// The existing unit visit is passed instead of null, so the new plans attach to the same
		// units and equipment ids.
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		// From the second run on, the door directions are set in the same session that creates the
		// plans. They are then committed together before the transfer is requested.
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.WEST );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.WEST );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		// The list and the reservation output are reused, so they are cleared to keep results from
		// the earlier run out of this call.
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads WW -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi2.getWiPosition().getPosBin().getAbnName() );
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.WEST );
		// With one unit WEST and the other ANY, the slots come out the same as in the WW run, so
		// ANY does not override the other twin's direction here.
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.ANY );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads WA -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi2.getWiPosition().getPosBin().getAbnName() );
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.FWD );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.FWD );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads FF -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi2.getWiPosition().getPosBin().getAbnName() );
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.AFT );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.AFT );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads AA -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi2.getWiPosition().getPosBin().getAbnName() );
		// Swaps the move kind flags back the other way from the setup before the session ends.
		setWSMoveKindAllowedForTZ( blTzPair._tzBlock, false );
		setWSMoveKindAllowedForTZ( additionalTz, true );
		endHibernate();
	}

}
