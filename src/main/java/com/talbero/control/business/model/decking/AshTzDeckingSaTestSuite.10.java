package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Places ash trucks at a stack location, loads work instructions for them,
 * dispatches each truck to its unit, and checks the stack slot each unit is picked up from.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

	 /**
	  * Dispatches twenty ASH trucks one at a time and checks which TZ slot each unit is taken
	  * from. Each expected slot depends on every earlier dispatch and on the temporary block added
	  * after the tenth, so reordering, dropping or adding a dispatch changes the expected values
	  * from that point on.
	  */
	 public void testTierStackPenalty() throws Exception {
		 String equipmentId1 = "TEST0301";
		 String equipmentId2 = "TEST0302";
		 String equipmentId3 = "TEST0303";
		 String equipmentId4 = "TEST0304";
		 String equipmentId5 = "TEST0305";
		 String equipmentId6 = "TEST0306";
		 String equipmentId7 = "TEST0307";
		 String equipmentId8 = "TEST0308";
		 String equipmentId9 = "TEST0309";
		 String equipmentId10 = "TEST0310";
		 String equipmentId11 = "TEST0311";
		 String equipmentId12 = "TEST0312";
		 String equipmentId13 = "TEST0313";
		 String equipmentId14 = "TEST0314";
		 String equipmentId15 = "TEST0315";
		 String equipmentId16 = "TEST0316";
		 String equipmentId17 = "TEST0317";
		 String equipmentId18 = "TEST0318";
		 String equipmentId19 = "TEST0319";
		 String equipmentId20 = "TEST0320";


		 // Opens the session that finds or creates both blocks. Every later step runs in a fresh
		 // session on the same yard.
		 startHibernateAtYard1111();

		 // Create the 03CMP ASC block and the W3 TZ block for ASH trucks
		 DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		 // findOrCreate can return a block that is already there, so the TZ block's stack status
		 // is purged below rather than assumed empty.
		 blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		 blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W3", getBlockFieldChangesForAshTz());

		 // All twenty trucks are given this one last known position, so no slot choice below can
		 // come from a difference in where the trucks stand.
		 LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock,
 			"", EquipBasicLengthEnum.BASIC20, 1L);

		 // The blocks are closed out in their own session before their stack status is purged and
		 // the TZ move kind is set in the next one.
		 endHibernate();
		 startHibernateAtYard1111();

		 // Deleting all the previous stack status entries for the block
		 YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		 // Set in a setup session so that every dispatch below already runs with it in place.
		 setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		 endHibernate();
		 startHibernateAtYard1111();

		 // creating 20 trucks. Truck1
		 Che theAsh1 = ControlTestUtils.initAhtChe( "ASH01", CheKindEnum.ASH);
		 theAsh1.setCheLastKnownLocPos(locForAsh);
		 // Only keys are carried past this session. CheAssignment takes the truck key, and the
		 // work instruction is hydrated again from its key before each dispatch.
		 Serializable ash1Key = theAsh1.getPrimaryKey();

		 // All twenty load work instructions share every argument except the unit id, so each
		 // dispatch competes for the same TZ slots.
		 WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0301", null, "03", false);
		 Serializable loadWi1Key = loadWi1.getPrimaryKey();
		 // CheUnitAssignment is built from this uyv key, not from the work instruction key.
		 Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

		 // Truck2
		 Che theAsh2 = ControlTestUtils.initAhtChe( "ASH02", CheKindEnum.ASH);
		 theAsh2.setCheLastKnownLocPos(locForAsh);
		 Serializable ash2Key = theAsh2.getPrimaryKey();

		 WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0302", null, "03", false);
		 Serializable loadWi2Key = loadWi2.getPrimaryKey();
		 Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();

		 // Truck3
		 Che theAsh3 = ControlTestUtils.initAhtChe( "ASH03", CheKindEnum.ASH);
		 theAsh3.setCheLastKnownLocPos(locForAsh);
		 Serializable ash3Key = theAsh3.getPrimaryKey();

		 WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0303", null, "03", false);
		 Serializable loadWi3Key = loadWi3.getPrimaryKey();
		 Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();

		 // Truck4
		 Che theAsh4 = ControlTestUtils.initAhtChe( "ASH04", CheKindEnum.ASH);
		 theAsh4.setCheLastKnownLocPos(locForAsh);
		 Serializable ash4Key = theAsh4.getPrimaryKey();

		 WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0304", null, "03", false);
		 Serializable loadWi4Key = loadWi4.getPrimaryKey();
		 Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();

		 // Truck5
		 Che theAsh5 = ControlTestUtils.initAhtChe( "ASH05", CheKindEnum.ASH);
		 theAsh5.setCheLastKnownLocPos(locForAsh);
		 Serializable ash5Key = theAsh5.getPrimaryKey();

		 WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0305", null, "03", false);
		 Serializable loadWi5Key = loadWi5.getPrimaryKey();
		 Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();

		 // Truck6
		 Che theAsh6 = ControlTestUtils.initAhtChe( "ASH06", CheKindEnum.ASH);
		 theAsh6.setCheLastKnownLocPos(locForAsh);
		 Serializable ash6Key = theAsh6.getPrimaryKey();

		 WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0306", null, "03", false);
		 Serializable loadWi6Key = loadWi6.getPrimaryKey();
		 Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();

		 // Truck7
		 Che theAsh7 = ControlTestUtils.initAhtChe( "ASH07", CheKindEnum.ASH);
		 theAsh7.setCheLastKnownLocPos(locForAsh);
		 Serializable ash7Key = theAsh7.getPrimaryKey();

		 WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0307", null, "03", false);
		 Serializable loadWi7Key = loadWi7.getPrimaryKey();
		 Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();

		 // Truck8
		 Che theAsh8 = ControlTestUtils.initAhtChe( "ASH08", CheKindEnum.ASH);
		 theAsh8.setCheLastKnownLocPos(locForAsh);
		 Serializable ash8Key = theAsh8.getPrimaryKey();

		 WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0308", null, "03", false);
		 Serializable loadWi8Key = loadWi8.getPrimaryKey();
		 Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();

		 // Truck9
		 Che theAsh9 = ControlTestUtils.initAhtChe( "ASH09", CheKindEnum.ASH);
		 theAsh9.setCheLastKnownLocPos(locForAsh);
		 Serializable ash9Key = theAsh9.getPrimaryKey();

		 WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0309", null, "03", false);
		 Serializable loadWi9Key = loadWi9.getPrimaryKey();
		 Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();

		 // Truck10
		 Che theAsh10 = ControlTestUtils.initAhtChe( "ASH10", CheKindEnum.ASH);
		 theAsh10.setCheLastKnownLocPos(locForAsh);
		 Serializable ash10Key = theAsh10.getPrimaryKey();

		 WorkInstruction loadWi10 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0310", null, "03", false);
		 Serializable loadWi10Key = loadWi10.getPrimaryKey();
		 Serializable uyv10Key = loadWi10.getWiUyv().getPrimaryKey();

		 // Truck11
		 Che theAsh11 = ControlTestUtils.initAhtChe( "ASH11", CheKindEnum.ASH);
		 theAsh11.setCheLastKnownLocPos(locForAsh);
		 Serializable ash11Key = theAsh11.getPrimaryKey();

		 WorkInstruction loadWi11 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0311", null, "03", false);
		 Serializable loadWi11Key = loadWi11.getPrimaryKey();
		 Serializable uyv11Key = loadWi11.getWiUyv().getPrimaryKey();

		 // Truck12
		 Che theAsh12 = ControlTestUtils.initAhtChe( "ASH12", CheKindEnum.ASH);
		 theAsh12.setCheLastKnownLocPos(locForAsh);
		 Serializable ash12Key = theAsh12.getPrimaryKey();

		 WorkInstruction loadWi12 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0312", null, "03", false);
		 Serializable loadWi12Key = loadWi12.getPrimaryKey();
		 Serializable uyv12Key = loadWi12.getWiUyv().getPrimaryKey();

		 // Truck13
		 Che theAsh13 = ControlTestUtils.initAhtChe( "ASH13", CheKindEnum.ASH);
		 theAsh13.setCheLastKnownLocPos(locForAsh);
		 Serializable ash13Key = theAsh13.getPrimaryKey();

		 WorkInstruction loadWi13 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0313", null, "03", false);
		 Serializable loadWi13Key = loadWi13.getPrimaryKey();
		 Serializable uyv13Key = loadWi13.getWiUyv().getPrimaryKey();

		 // Truck14
		 Che theAsh14 = ControlTestUtils.initAhtChe( "ASH14", CheKindEnum.ASH);
		 theAsh14.setCheLastKnownLocPos(locForAsh);
		 Serializable ash14Key = theAsh14.getPrimaryKey();

		 WorkInstruction loadWi14 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0314", null, "03", false);
		 Serializable loadWi14Key = loadWi14.getPrimaryKey();
		 Serializable uyv14Key = loadWi14.getWiUyv().getPrimaryKey();

		 // Truck15
		 Che theAsh15 = ControlTestUtils.initAhtChe( "ASH15", CheKindEnum.ASH);
		 theAsh15.setCheLastKnownLocPos(locForAsh);
		 Serializable ash15Key = theAsh15.getPrimaryKey();

		 WorkInstruction loadWi15 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0315", null, "03", false);
		 Serializable loadWi15Key = loadWi15.getPrimaryKey();
		 Serializable uyv15Key = loadWi15.getWiUyv().getPrimaryKey();

		 // Truck16
		 Che theAsh16 = ControlTestUtils.initAhtChe( "ASH16", CheKindEnum.ASH);
		 theAsh16.setCheLastKnownLocPos(locForAsh);
		 Serializable ash16Key = theAsh16.getPrimaryKey();

		 WorkInstruction loadWi16 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0316", null, "03", false);
		 Serializable loadWi16Key = loadWi16.getPrimaryKey();
		 Serializable uyv16Key = loadWi16.getWiUyv().getPrimaryKey();

		 // Truck17
		 Che theAsh17 = ControlTestUtils.initAhtChe( "ASH17", CheKindEnum.ASH);
		 theAsh17.setCheLastKnownLocPos(locForAsh);
		 Serializable ash17Key = theAsh17.getPrimaryKey();

		 WorkInstruction loadWi17 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0317", null, "03", false);
		 Serializable loadWi17Key = loadWi17.getPrimaryKey();
		 Serializable uyv17Key = loadWi17.getWiUyv().getPrimaryKey();

		 // Truck18
		 Che theAsh18 = ControlTestUtils.initAhtChe( "ASH18", CheKindEnum.ASH);
		 theAsh18.setCheLastKnownLocPos(locForAsh);
		 Serializable ash18Key = theAsh18.getPrimaryKey();

		 WorkInstruction loadWi18 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0318", null, "03", false);
		 Serializable loadWi18Key = loadWi18.getPrimaryKey();
		 Serializable uyv18Key = loadWi18.getWiUyv().getPrimaryKey();

		 // Truck19
		 Che theAsh19 = ControlTestUtils.initAhtChe( "ASH19", CheKindEnum.ASH);
		 theAsh19.setCheLastKnownLocPos(locForAsh);
		 Serializable ash19Key = theAsh19.getPrimaryKey();

		 WorkInstruction loadWi19 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0319", null, "03", false);
		 Serializable loadWi19Key = loadWi19.getPrimaryKey();
		 Serializable uyv19Key = loadWi19.getWiUyv().getPrimaryKey();

		 // Truck20
		 Che theAsh20 = ControlTestUtils.initAhtChe( "ASH20", CheKindEnum.ASH);
		 theAsh20.setCheLastKnownLocPos(locForAsh);
		 Serializable ash20Key = theAsh20.getPrimaryKey();

		 WorkInstruction loadWi20 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
				  _qcCheKey, "0011.1", "TEST0320", null, "03", false);
		 Serializable loadWi20Key = loadWi20.getPrimaryKey();
		 Serializable uyv20Key = loadWi20.getWiUyv().getPrimaryKey();

		 // All twenty get the same sequence value, 1. The expected slots below follow the order of
		 // the dispatch calls.
		 loadWi1.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi2.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi3.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi4.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi5.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi6.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi7.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi8.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi9.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi10.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi11.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi12.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi13.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi14.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi15.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi16.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi17.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi18.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi19.setFieldValue(MovesField.WI_SEQUENCE,  1L);
		 loadWi20.setFieldValue(MovesField.WI_SEQUENCE,  1L);

		 // Ending the session here carries the sequence values into the sessions the dispatches
		 // run in.
		 endHibernate();
		 startHibernateAtYard1111();

		 // One dispatcher instance serves all twenty dispatches.
		 IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		 CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 // Loaded again in the current session; the assertion reads the from-position of this
		 // instance after dispatch.
		 loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		 controlDispatcher.dispatch(cheAssignment);
		 // The first four dispatches take the .1 slot of 007 under A, B, C and D in turn, before
		 // any .2 slot is used.
		 assertEquals("W3A007.1",  loadWi1.getWiFromPosition().getPosSlot());

		 // Each dispatch ends its own session, so the next dispatch starts from the state this one
		 // left.
		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B007.1",  loadWi2.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3C007.1",  loadWi3.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3D007.1",  loadWi4.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash5Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		 controlDispatcher.dispatch(cheAssignment);
		 // With all four 007 .1 slots used, the fifth dispatch goes back to A, now at .2.
		 assertEquals("W3A007.2",  loadWi5.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash6Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		 // The sixth and seventh dispatches are not asserted. The slots they take are still part
		 // of the state that the eighth expectation, D007.2, relies on.
		 controlDispatcher.dispatch(cheAssignment);

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash7Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		 controlDispatcher.dispatch(cheAssignment);

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash8Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi8 = WorkInstruction.hydrate(loadWi8Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3D007.2",  loadWi8.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash9Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi9 = WorkInstruction.hydrate(loadWi9Key);
		 controlDispatcher.dispatch(cheAssignment);
		 // After D007.2 the picks move on to 005, starting again at A with .1 and then .2.
		 assertEquals("W3A005.1",  loadWi9.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv10Key, loadWi10.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash10Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi10 = WorkInstruction.hydrate(loadWi10Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A005.2",  loadWi10.getWiFromPosition().getPosSlot());

		 //Marking the stacks of the block's max row as temporarily blocked
		 YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(),
				 blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
				 StackStatusUtils.getStatusCharsForTempBlocked("", true));

		 // Ending the session commits the temporary block, so only dispatches eleven to twenty see
		 // it. No expected slot after this point uses D, which earlier held D007.1 and D007.2.
		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv11Key, loadWi11.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash11Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi11 = WorkInstruction.hydrate(loadWi11Key);
		 controlDispatcher.dispatch(cheAssignment);
		 // From here each letter takes its .1 and then its .2 slot in a row: B005, then C005.
		 assertEquals("W3B005.1",  loadWi11.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv12Key, loadWi12.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash12Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi12 = WorkInstruction.hydrate(loadWi12Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B005.2",  loadWi12.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv13Key, loadWi13.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash13Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi13 = WorkInstruction.hydrate(loadWi13Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3C005.1",  loadWi13.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv14Key, loadWi14.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash14Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi14 = WorkInstruction.hydrate(loadWi14Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3C005.2",  loadWi14.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv15Key, loadWi15.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash15Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi15 = WorkInstruction.hydrate(loadWi15Key);
		 controlDispatcher.dispatch(cheAssignment);
		 // After C005 the picks go to A003 and then A001 before B003. Changing any expected value
		 // here shifts every later one.
		 assertEquals("W3A003.1",  loadWi15.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv16Key, loadWi16.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash16Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi16 = WorkInstruction.hydrate(loadWi16Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A003.2",  loadWi16.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv17Key, loadWi17.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash17Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi17 = WorkInstruction.hydrate(loadWi17Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A001.1",  loadWi17.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv18Key, loadWi18.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash18Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi18 = WorkInstruction.hydrate(loadWi18Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3A001.2",  loadWi18.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv19Key, loadWi19.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash19Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi19 = WorkInstruction.hydrate(loadWi19Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B003.1",  loadWi19.getWiFromPosition().getPosSlot());

		 endHibernate();
		 startHibernateAtYard1111();

		 cheUnitAssignment = new CheUnitAssignment(uyv20Key, loadWi20.getWiToPosition(), QueueServerClass.getAsynchronousTransferType());
		 cheAssignment = new CheAssignment(ash20Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		 loadWi20 = WorkInstruction.hydrate(loadWi20Key);
		 controlDispatcher.dispatch(cheAssignment);
		 assertEquals("W3B003.2",  loadWi20.getWiFromPosition().getPosSlot());

		 // Closes the last session. Nothing is asserted after the twentieth dispatch.
		 endHibernate();
	 }

}
