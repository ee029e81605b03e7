package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Decking tests for ASH carriers in transfer zones. Each case checks the exact slot the decker
 * writes as a work instruction's from-position.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

	/**********
	 * Tests the locations decked for open-top and tank units (with bottom and
	 * top rail types) in two transfer zones.
	 */
	public void testSecondTierIncompatibleUnits() throws Exception {
		// The ids only need to be distinct. The first four go to the W1 transfer zone and the rest
		// to W2, matching the block prefix of the expected slots.
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";
		String equipmentId4 = "TEST0104";

		String equipmentId5 = "TEST0205";
		String equipmentId6 = "TEST0206";
		String equipmentId7 = "TEST0207";
		String equipmentId8 = "TEST0208";

		String equipmentId9 = "TEST0209";
		String equipmentId10 = "TEST0210";
		String equipmentId11 = "TEST0211";
		String equipmentId12 = "TEST0212";

		String eqType20Ot = "21U0";

		String cheName1 = "ASH01";
		String cheName2 = "ASH02";
		String cheName3 = "ASH03";
		String cheName4 = "ASH04";

		String cheName5 = "ASH05";
		String cheName6 = "ASH06";
		String cheName7 = "ASH07";
		String cheName8 = "ASH08";

		/**** First set **/

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
		blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP",
				YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		// Re-create the blocks facing east.
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAshTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", fieldChanges);

		fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", fieldChanges);
		fieldChanges = getBlockFieldChangesForAshTz();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", fieldChanges);
		// Each step runs between startHibernateAtYard1111 and endHibernate. Later steps carry only
		// primary keys forward and reload entities with hydrate, rather than reusing objects from
		// an ended session.
		endHibernate();

		startHibernateAtYard1111();
		// Existing stack status is purged so the expected slots are reached from an empty zone.
		// The two queries below assert that no rows remain for either transfer block.
		YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);
		endHibernate();

		// Verify that there are no status entries for these blocks
		startHibernateAtYard1111();
		// Counts stack status rows for the first transfer block; zero is required before any
		// decking.
		DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
				.addDqField(ArgoField.STACKSTATUS_BIN_NAME)
				.addDqField(ArgoField.STACKSTATUS_STATUS_CHARS)
				.addDqPredicate(
						PredicateFactory.eq(ArgoField.STACKSTATUS_BIN,
								blTzPair1._tzBlock.getAbnGkey()));
		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		assertEquals(0, qr.getTotalResultCount());

		dq = QueryUtils.createDomainQuery("StackStatus")
				.addDqField(ArgoField.STACKSTATUS_BIN_NAME)
				.addDqField(ArgoField.STACKSTATUS_STATUS_CHARS)
				.addDqPredicate(
						PredicateFactory.eq(ArgoField.STACKSTATUS_BIN,
								blTzPair2._tzBlock.getAbnGkey()));
		qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		assertEquals(0, qr.getTotalResultCount());
		endHibernate();

		startHibernateAtYard1111();
		// Tier-1 yard position in the transfer block. It is given to each ASH as its last known
		// location, which the decker starts from.
		LocPosition locForAsh1 = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), blTzPair1._tzBlock, "",
				EquipBasicLengthEnum.BASIC20, Long.valueOf(1L));
		LocPosition locForAsh2 = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), blTzPair2._tzBlock, "",
				EquipBasicLengthEnum.BASIC20, Long.valueOf(1L));

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe(cheName1, CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh1);
		Serializable ash1Key = theAsh1.getPrimaryKey();
		// Sets 1 and 2 use "01" and "02" here, and their units land in W1 and W2 respectively.
		WorkInstruction loadWi1 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.1",
						equipmentId1,
						null, "01", Boolean.FALSE);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		// Unit 1 gets the eqType20Ot type, so the first decking is for a non-tank unit.
		Container.findOrCreateContainer(equipmentId1,
				eqType20Ot, DataSourceEnum.TESTING);
		// A single-unit move uses sequence 1; twin moves below use 1 and 2 to fix the order within
		// the pair.
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment ua1 = new CheUnitAssignment(uyv1Key,
				loadWi1.getWiToPosition(), QueueServerClass
						.getAsynchronousTransferType());

		CheAssignment as1 = new CheAssignment(ash1Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		// A single dispatcher instance is used for every assignment in this test.
		IControlDispatcher controlDispatcher = new TestControlDispatcher(
				"TEST1_TZ_DECKER");
		// Reloaded in this session before dispatch, so the from-position read after dispatch comes
		// from a live entity.
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(as1);
		// The first unit takes row A, slot 003.
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe(cheName2, CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh1);
		Serializable ash2Key = theAsh2.getPrimaryKey();
		WorkInstruction loadWi2 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.2",
						equipmentId2,
						null, "01", Boolean.FALSE);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		Serializable ufv2Key = loadWi2.getWiUfv().getPrimaryKey();
		String eqType20t = "20T0";
		Container.findOrCreateContainer(equipmentId2,
				eqType20t, DataSourceEnum.TESTING);
		// The tank is given a bottom rail type. The asserts after its dispatch re-read the unit to
		// confirm it is a tank with BOTTOM rail.
		updateTankRailType(ufv2Key, TankRailTypeEnum.BOTTOM);
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		ua1 = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		as1 = new CheAssignment(ash2Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(as1);
		// The bottom-rail tank lands in row B beside the open-top unit in W1A003.1, not in the
		// same row.
		assertEquals("W1B003.1", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		EquipType eqType = loadWi2.getWiUfv().getUfvUnit().getPrimaryEq()
				.getEqEquipType();
		assertTrue(eqType.isTank());
		TankRailTypeEnum railType = (TankRailTypeEnum) loadWi2.getWiUfv().getUfvUnit().getFieldValue(UnitField.UFV_PRIMARY_EQ_TANK_RAIL_TYPE);
		assertTrue(TankRailTypeEnum.BOTTOM.equals(railType));
		endHibernate();

		startHibernateAtYard1111();
		// No container type is set for this unit, so it keeps whatever type the work-instruction
		// helper created. It is expected at W1A001.1.
		Che theAsh3 = ControlTestUtils.initAhtChe(cheName3, CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh1);
		Serializable ash3Key = theAsh3.getPrimaryKey();
		WorkInstruction loadWi3 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.3",
						equipmentId3,
						null, "01", Boolean.FALSE);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		ua1 = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		as1 = new CheAssignment(ash3Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(as1);
		assertEquals("W1A001.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh4 = ControlTestUtils.initAhtChe(cheName4, CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh1);
		Serializable ash4Key = theAsh4.getPrimaryKey();
		WorkInstruction loadWi4 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0011.4",
						equipmentId4,
						null, "01", Boolean.FALSE);
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		Serializable ufv4Key = loadWi4.getWiUfv().getPrimaryKey();
		Container.findOrCreateContainer(equipmentId4,
				eqType20t, DataSourceEnum.TESTING);
		// Same tank type as unit 2, but with TOP rail; it is expected at W1B001.1 below.
		updateTankRailType(ufv4Key, TankRailTypeEnum.TOP);
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		// Checks the unit state before dispatch, so a failure here points at the setup rather than
		// the decker.
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		eqType = loadWi4.getWiUfv().getUfvUnit().getPrimaryEq().getEqEquipType();
		assertTrue(eqType.isTank());
		railType = (TankRailTypeEnum) loadWi4.getWiUfv().getUfvUnit().getFieldValue(UnitField.UFV_PRIMARY_EQ_TANK_RAIL_TYPE);
		assertTrue(TankRailTypeEnum.TOP.equals(railType));
		endHibernate();

		startHibernateAtYard1111();
		ua1 = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		as1 = new CheAssignment(ash4Key, Arrays.asList(ua1),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		controlDispatcher.dispatch(as1);
		assertEquals("W1B001.1", loadWi4.getWiFromPosition().getPosSlot());
		endHibernate();

		/**** Second Set ****/

		startHibernateAtYard1111();
		Che theAsh5 = ControlTestUtils.initAhtChe(cheName5, CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh2);
		Serializable ash5Key = theAsh5.getPrimaryKey();
		WorkInstruction loadWi5 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0012.1",
						equipmentId5,
						null, "02", Boolean.FALSE);
		Serializable loadWi5Key = loadWi5.getPrimaryKey();
		Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi6 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0012.2",
						equipmentId6,
						null, "02", Boolean.FALSE);
		Serializable loadWi6Key = loadWi6.getPrimaryKey();
		Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();
		// Twins the two plans. Both get door direction AFT and a current door direction of EAST,
		// the same direction the blocks were given.
		ControlTestUtils.twinUpPlans(loadWi5, loadWi6);
		loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		Container.findOrCreateContainer(equipmentId6,
				eqType20Ot, DataSourceEnum.TESTING);
		loadWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi6.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		endHibernate();

		startHibernateAtYard1111();
		// Twin members use getAsynchronousTransferTypeRequest(false), while single units above use
		// getAsynchronousTransferType.
		CheUnitAssignment ua5 = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		CheUnitAssignment ua6 = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash5Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		controlDispatcher.dispatch(as1);

		// This must be assigned.
		assertEquals("W2A005.1", loadWi5.getWiFromPosition().getPosSlot());
		// The twin pair takes odd slots 005 and 007 in row A, two apart, in the same numbering
		// step as single units (001, 003).
		assertEquals("W2A007.1", loadWi6.getWiFromPosition().getPosSlot());
		// Kept so the next ASH starts from the slot just filled by the second twin member.
		LocPosition posA7 = loadWi6.getWiFromPosition();

		// The next ASH starts from the slot of the open-top unit just decked
		endHibernate();


		/*** Third Set ****/

		startHibernateAtYard1111();
		Che theAsh6 = ControlTestUtils.initAhtChe(cheName6, CheKindEnum.ASH);
		// Starting at W2A007.1, this pair is expected in row B at the same slots 005 and 007.
		theAsh6.setCheLastKnownLocPos(posA7);
		Serializable ash6Key = theAsh6.getPrimaryKey();
		WorkInstruction loadWi7 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0013.1",
						equipmentId7,
						null, "02", Boolean.FALSE);
		Serializable loadWi7Key = loadWi7.getPrimaryKey();
		Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi8 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0013.2",
						equipmentId8,
						null, "02", Boolean.FALSE);
		Serializable loadWi8Key = loadWi8.getPrimaryKey();
		Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
		ControlTestUtils.twinUpPlans(loadWi7, loadWi8);
		loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		Container.findOrCreateContainer(equipmentId8,
				eqType20t, DataSourceEnum.TESTING);
		updateTankRailType(ufv2Key, TankRailTypeEnum.BOTTOM);
		loadWi7.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi8.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		endHibernate();

		startHibernateAtYard1111();
		ua5 = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		ua6 = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash6Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		loadWi8 = WorkInstruction.hydrate(loadWi8Key);

		controlDispatcher.dispatch(as1);

		assertEquals("W2B005.1", loadWi7.getWiFromPosition().getPosSlot());
		assertEquals("W2B007.1", loadWi8.getWiFromPosition().getPosSlot());
		endHibernate();

		/*** Fourth Set ****/

		startHibernateAtYard1111();
		Che theAsh7 = ControlTestUtils.initAhtChe(cheName7, CheKindEnum.ASH);
		// This ASH starts back at the zone's first position. The pair has no container types set
		// and fills the remaining row-A slots 001 and 003.
		theAsh7.setCheLastKnownLocPos(locForAsh2);
		Serializable ash7Key = theAsh7.getPrimaryKey();
		WorkInstruction loadWi9 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0031.1",
						equipmentId9,
						null, "02", Boolean.FALSE);
		Serializable loadWi9Key = loadWi9.getPrimaryKey();
		Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi10 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0031.2",
						equipmentId10,
						null, "02", Boolean.FALSE);
		Serializable loadWi10Key = loadWi10.getPrimaryKey();
		Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();
		ControlTestUtils.twinUpPlans(loadWi9, loadWi10);
		loadWi9.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi10.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi9.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi10.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		endHibernate();

		startHibernateAtYard1111();
		ua5 = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		ua6 = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash7Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi9 = WorkInstruction.hydrate(loadWi9Key);
		loadWi10 = WorkInstruction.hydrate(loadWi10Key);

		controlDispatcher.dispatch(as1);

		// This must be assigned.
		assertEquals("W2A001.1", loadWi9.getWiFromPosition().getPosSlot());

		// This must also be assigned.
		assertEquals("W2A003.1", loadWi10.getWiFromPosition().getPosSlot());
		endHibernate();

		/*** Last Set ****/
		startHibernateAtYard1111();
		Che theAsh8 = ControlTestUtils.initAhtChe(cheName8, CheKindEnum.ASH);
		theAsh8.setCheLastKnownLocPos(locForAsh2);
		Serializable ash8Key = theAsh8.getPrimaryKey();
		WorkInstruction loadWi11 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0032.1",
						equipmentId11,
						null, "02", Boolean.FALSE);
		Serializable loadWi11Key = loadWi11.getPrimaryKey();
		Serializable uyv11Key = loadWi11.getWiUyv().getPrimaryKey();

		WorkInstruction loadWi12 = DeckingTestUtils
				.createLoadWorkInstructionForDecking(
						_vesselVisitKey,
						"01.01.82",
						_qcCheKey,
						"0032.2",
						equipmentId12,
						null, "02", Boolean.FALSE);
		Serializable loadWi12Key = loadWi12.getPrimaryKey();
		Serializable uyv12Key = loadWi12.getWiUyv().getPrimaryKey();
		Serializable ufv12Key = loadWi12.getWiUfv().getPrimaryKey();

		// Of this last twin pair, only the second member is a tank, with TOP rail. The pair is
		// expected in row B at 001 and 003.
		ControlTestUtils.twinUpPlans(loadWi11, loadWi12);
		loadWi11.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi12.updateWiDoorDirection(DoorDirectionEnum.AFT);
		loadWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		loadWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		Container.findOrCreateContainer(equipmentId12,
				eqType20t, DataSourceEnum.TESTING);
		// Sets the top rail type on the tank member of the pair.
		updateTankRailType(ufv12Key, TankRailTypeEnum.TOP);
		loadWi11.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		loadWi12.setFieldValue(MovesField.WI_SEQUENCE, 2L);
		endHibernate();

		startHibernateAtYard1111();
		ua5 = new CheUnitAssignment(uyv11Key, loadWi11.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		ua6 = new CheUnitAssignment(uyv12Key, loadWi12.getWiToPosition(), QueueServerClass.getAsynchronousTransferTypeRequest(false));
		as1 = new CheAssignment(ash8Key, Arrays.asList(ua5, ua6), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi11 = WorkInstruction.hydrate(loadWi11Key);
		loadWi12 = WorkInstruction.hydrate(loadWi12Key);
		controlDispatcher.dispatch(as1);

		// This must be assigned.
		assertEquals("W2B001.1", loadWi11.getWiFromPosition().getPosSlot());
		assertEquals("W2B003.1", loadWi12.getWiFromPosition().getPosSlot());
		endHibernate();

	}

}
