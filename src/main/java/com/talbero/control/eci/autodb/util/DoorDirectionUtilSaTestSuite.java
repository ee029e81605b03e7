/*
 * Tests how DoorDirectionUtil turns unit, work-instruction, section and block door directions into
 * the strings sent to AGV and ASC controllers (HIGHROW, LOWROW, YARDSIDE, TRACKSIDE, UNKNOWN, NA).
 * It also checks how transfer-zone plans, completed yard moves and unit capture change stored door
 * directions. Each test builds data through shared test-data classes and splits its work into
 * sessions opened by startHibernateAtYard1111 and closed by endHibernate, so later steps read what
 * earlier sessions saved. Controller input is imitated with a ValueObject keyed by MovesField and
 * UnitField fields. The fields _interData, _intraData, _posBinGkey and _currentEquipType carry
 * state from setupData and updateEquipToTankType into the assertion helpers and tearDown.
 */
package com.talbero.control.eci.autodb.util;

import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.ServiceTestUtils;
import com.talbero.services.util.EventTestUtils;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.Position;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single test case class; every test method relies on setUp having switched yard 1111 to
 * YARD_MODEL_CODE and loaded the system code extensions and problem solutions first.
 */
public class DoorDirectionUtilSaTestSuite extends BaseMockEciControlTestCase {

	/**
	 * Raises DoorDirectionCommon's logger to DEBUG so that the door-direction decisions made
	 * during each test appear in the test log.
	 */
	public DoorDirectionUtilSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		Logger.getLogger(DoorDirectionCommon.class.getName()).setLevel(Level.DEBUG);
	}

	/**
	 * Table test of the rail string mapping: a NULL track-side flag or an "UNKNOWN" row direction
	 * gives UNKNOWN; TRUE maps HIGHROW to YARDSIDE and LOWROW to TRACKSIDE; FALSE swaps them, so
	 * HIGHROW gives TRACKSIDE and LOWROW gives YARDSIDE.
	 */
	public void testAgvRailDoorDirectionString() throws BizViolation {
		String doorDirectionForNullTrackSide = DoorDirectionUtil
				.getAgvRailDoorDirectionString(BooleanTriStateEnum.NULL, "HIGHROW");
		assertEquals("mismatch door direction", doorDirectionForNullTrackSide, "UNKNOWN");

		String doorDirectionForUnknownDD = DoorDirectionUtil
				.getAgvRailDoorDirectionString(BooleanTriStateEnum.TRUE, "UNKNOWN");
		assertEquals("mismatch door direction", doorDirectionForUnknownDD, "UNKNOWN");

		String doorDirectionCase1 = DoorDirectionUtil
				.getAgvRailDoorDirectionString(BooleanTriStateEnum.TRUE, "HIGHROW");
		assertEquals("mismatch door direction", doorDirectionCase1, "YARDSIDE");

		String doorDirectionCase2 = DoorDirectionUtil
				.getAgvRailDoorDirectionString(BooleanTriStateEnum.TRUE, "LOWROW");
		assertEquals("mismatch door directions", doorDirectionCase2, "TRACKSIDE");

		String doorDirectionCase3 = DoorDirectionUtil
				.getAgvRailDoorDirectionString(BooleanTriStateEnum.FALSE, "HIGHROW");
		assertEquals("mismatch door directions", doorDirectionCase3, "TRACKSIDE");

		String doorDirectionCase4 = DoorDirectionUtil
				.getAgvRailDoorDirectionString(BooleanTriStateEnum.FALSE, "LOWROW");
		assertEquals("mismatch door directions", doorDirectionCase4, "YARDSIDE");
	}

	/**
	 * Checks that a rail-load work instruction whose door direction is UNKNOWN makes a DELIVER
	 * order report "NA" rather than a row or side string.
	 */
	public void testRailLoadMoveUnknownDoorDirection() throws BizViolation {
		// The first session builds the yard, CHEs and units and is closed before the carry WI is
		// read, so the second session works on saved data.
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		BasicRailLoadJobTestData testData = BasicRailLoadJobTestData.getDefaultData();
		assertNotNull(testData);
		testData.initYardAndChes();
		testData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction railLoadWi = testData.getCarryWi();
		assertNotNull(railLoadWi);
		WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
		assertNotNull(transferWq);

		// Create Transfer WorkInstruction that has position parsed as TO position for WI and FROM position for (future) CARRY moves
		LocPosition railTzLocPosition =
				LocPosition.createYardPosition(getYrd1111(), testData.getDestinationTzName(), "", null, true);
		// The last argument is false here; throughout this suite it is true where the plan is
		// built at the origin transfer zone and false at the destination transfer zone.
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(railLoadWi, transferWq, railTzLocPosition, false);

		// Move kind and door direction are set after the transfer plan exists and then saved, so
		// the lookup below finds a RailLoad WI with UNKNOWN direction.
		railLoadWi.updateWiMoveKind(WiMoveKindEnum.RailLoad);
		railLoadWi.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
		HibernateApi.getInstance().saveOrUpdate(railLoadWi);
		endHibernate();

		// The bin of the WI's to-position is kept in the shared field and passed as the unit's
		// current bin in the controller input.
		_posBinGkey = railLoadWi.getWiToPosition().getPosBin().getAbnGkey();
		// Imitates the controller request: WI key, its door direction, a YARD location type, the
		// bin and the WI position.
		ValueObject vao = new ValueObject("");
		vao.setFieldValue(MovesField.WI_GKEY, railLoadWi.getWiGkey());
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.UNKNOWN);
		vao.setFieldValue(UnitField.WI_UFV_POS_LOC_TYPE, LocTypeEnum.YARD);
		vao.setFieldValue(UnitField.WI_UFV_POS_BIN, _posBinGkey);
		vao.setFieldValue(MovesField.WI_POSITION, railLoadWi.getWiToPosition());
		startHibernateAtYard1111();
		String deliverOrderDoorDirection = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		assertEquals("NA", deliverOrderDoorDirection);
		endHibernate();
	}

	/**
	 * Unit sits on a railcar with AFT orientation while its carry WI says NORTH; both transfer
	 * plans must copy NORTH and the unit must end up NORTH after each completed move.
	 */
	public void testRailDischDoorDirection() throws BizViolation {
		startHibernateAtYard1111();
		BasicRailDschJobTestData testData = BasicRailDschJobTestData.getDefaultData();
		testData.reset();

		ControlRailTestUtils.layoutRailYard();
		endHibernate();
		startHibernateAtYard1111();

		WorkInstruction carryWi = testData.getCarryWi();
		assertNotNull(carryWi);
		UnitFacilityVisit ufv = carryWi.getWiUfv();
		assertNotNull(ufv);
		LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
		// The railcar position is rebuilt with the AFT key as orientation so that the unit's last
		// known position carries an orientation, which the assertion below requires.
		LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(LocTypeEnum.RAILCAR,
				ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), DoorDirectionEnum.AFT.getKey());
		ufv.correctPosition(ufvPositionWithPosOrientation, true);
		// The unit's current door direction is set separately from the position orientation; both
		// are AFT here.
		ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
		assertNotNull(ufv.getUfvLastKnownPosition().getPosOrientation());
		// The WI is given NORTH and then fetched again from the test data before the plans are
		// built from it.
		carryWi.updateWiDoorDirection(DoorDirectionEnum.NORTH);
		carryWi = testData.getCarryWi();
		assertNotNull(carryWi);

		// test 1, if carry wi door is north
		ufv = carryWi.getWiUfv();
		assertNotNull(ufv);
		WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
		assertNotNull(transferWq);
		LocPosition railTzLocPosition = LocPosition.createYardPosition(getYrd1111(), testData.getOriginTzName(),
				null, null, true);
		assertNotNull(railTzLocPosition);
		WorkInstruction tzWi1 = TransferZoneWorkInstructionProvider.
				createTransferPlanForWi(carryWi, transferWq, railTzLocPosition, true);

		// The origin transfer plan inherits NORTH from the carry WI, not AFT from the unit.
		assertEquals(tzWi1.getWiDoorDirection(), DoorDirectionEnum.NORTH);
		// The plan is marked definite before its yard move is recorded as complete.
		tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		// Records tzWi1 as COMPLETE at the origin transfer zone through recordWiYardMove.
		updateUfvPosition(tzWi1, railTzLocPosition);

		// After the completed move the unit's door direction follows the WI's NORTH instead of its
		// earlier AFT.
		assertEquals(ufv.getUfvDoorDirection(), DoorDirectionEnum.NORTH);

		LocPosition lsTzLocPosition =
				LocPosition.createYardPosition(getYrd1111(), testData.getDestinationTzPosition(), null, null, true);
		WorkInstruction tzWi2 =
				TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, transferWq, lsTzLocPosition, false);

		// transfer plan should maintain same door direction as wi
		assertEquals(tzWi2.getWiDoorDirection(), DoorDirectionEnum.NORTH);
		// Completion is recorded through tzWi1 again, now at the destination transfer-zone
		// position, and the unit stays NORTH.
		updateUfvPosition(tzWi1, lsTzLocPosition);
		assertEquals(ufv.getUfvDoorDirection(), DoorDirectionEnum.NORTH);
	}

	/**
	 * Rail-load case where all three blocks face SOUTH, the WI says AFT and the unit's current
	 * door is SOUTH with AFT orientation; the origin plan must take SOUTH, the destination plan
	 * must keep AFT, and the unit must read NORTH after each completed move.
	 */
	public void testRailLoadMoveDoorDirection() throws BizViolation {
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		BasicRailLoadJobTestData testData = BasicRailLoadJobTestData.getDefaultData();
		assertNotNull(testData);
		testData.initYardAndChes();
		testData.initUnits();

		// Block names come from the test data so the compass directions below land on the blocks
		// the job actually uses.
		String orgAscBlock = testData.getOriginAscBlockName();
		String originTzName = testData.getOriginTzName();
		String destTzName = testData.getDestinationTzName();
		// Set Downstream Bins for Setting Asc Door Direction
		updateBlockDoorDirection(orgAscBlock, CompassDirectionEnum.SOUTH,
				YardTestUtils.getDefaultAscBlockFieldChanges());
		// Each block is created if absent with the given default field changes (ASC, wheeled
		// transfer zone, RTG) before its direction is set to SOUTH.
		updateBlockDoorDirection(originTzName, CompassDirectionEnum.SOUTH,
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		updateBlockDoorDirection(destTzName, CompassDirectionEnum.SOUTH,
				YardTestUtils.getDefaultRtgBlockFieldChanges());
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction railLoadWi = testData.getCarryWi();
		assertNotNull(railLoadWi);
		UnitFacilityVisit ufv = railLoadWi.getWiUfv();

		// Sets the unit's actual inbound carrier visit to the generic truck visit of its complex
		// before the position is corrected.
		CarrierVisit genTruck = CarrierVisit.getGenericTruckVisit(ufv.getUfvUnit().getUnitComplex());
		ufv.updateActualIbCv(genTruck);

		assertNotNull(ufv);
		LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
		// Keeps the unit's current location type and slot but adds AFT as orientation, so the
		// position has an orientation to check afterwards.
		LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(), ufvPosition
				.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), DoorDirectionEnum.AFT.getKey());
		ufv.correctPosition(ufvPositionWithPosOrientation, true);
		ufv.updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
		assertNotNull(ufv.getUfvLastKnownPosition().getPosOrientation());
		railLoadWi.updateWiDoorDirection(DoorDirectionEnum.AFT);
		WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
		assertNotNull(transferWq);

		// Create Transfer WorkInstruction that has position parsed as TO position for WI and FROM position for (future) CARRY moves
		LocPosition originTzLocPosition =
				LocPosition.createYardPosition(getYrd1111(), testData.getOriginTzName(), "A", null, true);
		WorkInstruction tzWi1 = TransferZoneWorkInstructionProvider
				.createTransferPlanForWi(railLoadWi, transferWq, originTzLocPosition, true);

		// The origin transfer plan gets SOUTH, not the WI's AFT.
		assertEquals(tzWi1.getWiDoorDirection(), DoorDirectionEnum.SOUTH);
		tzWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		updateUfvPosition(tzWi1, originTzLocPosition);
		// Verify Unit Position and Door Direction
		assertEquals(ufv.getUfvDoorDirection(), DoorDirectionEnum.NORTH);
		assertNotNull(ufv.getUfvLastKnownPosition().getPosOrientation());

		LocPosition railTzLocPosition =
				LocPosition.createYardPosition(getYrd1111(), testData.getDestinationTzName(), "A", null, true);
		WorkInstruction tzWi2 = TransferZoneWorkInstructionProvider
				.createTransferPlanForWi(railLoadWi, transferWq, railTzLocPosition, false);

		// The destination transfer plan keeps the WI's own AFT direction.
		assertEquals(tzWi2.getWiDoorDirection(), DoorDirectionEnum.AFT);

		updateUfvPosition(tzWi1, railTzLocPosition);
		// Verify Unit Position and Door Direction
		assertEquals(ufv.getUfvDoorDirection(), DoorDirectionEnum.NORTH);
		assertNotNull(ufv.getUfvLastKnownPosition().getPosOrientation());
		endHibernate();
	}

	/**
	 * Destination block faces NORTH; a rail-load WI with NORTH must give YARDSIDE for DELIVER, and
	 * after the WI is changed to SOUTH the same input must give TRACKSIDE.
	 */
	public void testRailLoadMoveWithCompassWiDoorDirection() throws BizViolation {
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		BasicRailLoadJobTestData testData = BasicRailLoadJobTestData.getDefaultData();
		assertNotNull(testData);
		testData.initYardAndChes();
		testData.initUnits();

		String orgAscBlock = testData.getOriginAscBlockName();
		String originTzName = testData.getOriginTzName();
		String destTzName = testData.getDestinationTzName();
		// Set Downstream Bins for Setting Asc Door Direction
		updateBlockDoorDirection(orgAscBlock, CompassDirectionEnum.SOUTH,
				YardTestUtils.getDefaultAscBlockFieldChanges());
		updateBlockDoorDirection(originTzName, CompassDirectionEnum.SOUTH,
				YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		// Unlike the previous test, the destination block is set NORTH while the two origin blocks
		// stay SOUTH.
		updateBlockDoorDirection(destTzName, CompassDirectionEnum.NORTH,
				YardTestUtils.getDefaultRtgBlockFieldChanges());
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction railLoadWi = testData.getCarryWi();
		assertNotNull(railLoadWi);

		WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
		assertNotNull(transferWq);
		// Create Transfer WorkInstruction that has position parsed as TO position for WI and FROM position for (future)
		// CARRY moves
		LocPosition railTzLocPosition =
				LocPosition.createYardPosition(getYrd1111(), testData.getDestinationTzName(), "", null, true);
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(railLoadWi, transferWq, railTzLocPosition, false);

		railLoadWi.updateWiMoveKind(WiMoveKindEnum.RailLoad);
		railLoadWi.updateWiDoorDirection(DoorDirectionEnum.NORTH);
		HibernateApi.getInstance().saveOrUpdate(railLoadWi);
		endHibernate();

		_posBinGkey = railLoadWi.getWiToPosition().getPosBin().getAbnGkey();
		// No WI_DOOR_DIRECTION is put into this input, so the two differing results below come
		// only from the door direction stored on the WI found by its key.
		ValueObject vao = new ValueObject("");
		vao.setFieldValue(MovesField.WI_GKEY, railLoadWi.getWiGkey());
		vao.setFieldValue(UnitField.WI_UFV_POS_LOC_TYPE, LocTypeEnum.YARD);
		vao.setFieldValue(UnitField.WI_UFV_POS_BIN, _posBinGkey);
		vao.setFieldValue(MovesField.WI_POSITION, railLoadWi.getWiToPosition());
		startHibernateAtYard1111();
		String deliverOrderDoorDirection = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		assertEquals("YARDSIDE", deliverOrderDoorDirection);
		endHibernate();
		startHibernateAtYard1111();
		// Saved and flushed in its own session so the next lookup, which reuses the same input
		// object, reads SOUTH from the stored WI.
		railLoadWi.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
		HibernateApi.getInstance().saveOrUpdate(railLoadWi);
		HibernateApi.getInstance().flush();
		endHibernate();
		startHibernateAtYard1111();
		String deliverOrderDoorDirection2 = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		assertEquals("TRACKSIDE", deliverOrderDoorDirection2);
		endHibernate();
	}

	/**
	 * This test case verifies if the isStackBinCloserToTrackPlan returns correct boolean tri-state enum which indicates
	 * the stack is closer to block in the TrackPlan compared to its sibling blocks
	 *
	 * @throws BizViolation
	 */
	public void testCloserStackBinsForAgvDoorDirection() throws BizViolation {
		// Starts from clean rail discharge data: moves, history and AGVs purged and the rail yard
		// laid out.
		BasicRailDschJobTestData railDschJobTestData = resetAndGetBasicRailDschJobTestData();
		startHibernateAtYard1111();
		StackBlock railTzBlock = StackBlock.findStackBlock(railDschJobTestData.getTrackPlanTzName());
		assertNotNull("railTzBlock is null", railTzBlock);
		Long railTzBlockGkey = railTzBlock.getAbnGkey();
		// Sets the track-plan block's rack flag to false before the stacks are read.
		ControlRailTestUtils.setRailTpToRack(railTzBlock, false);

		// Takes the section at row index 1 of the track-plan block and all stacks it owns; the
		// first stack is the one tested.
		YardSection yardSection = YardSection.findYardSectionFromBlockAndRowIndex(railTzBlock, 1L);
		assertNotNull("yardSection is null", yardSection);
		Serializable[] yardStack = YardStack.findAllYardStacksOwnedBySection(yardSection.getAbnGkey());
		assertFalse("yardStack is null", (yardStack.length == 0));
		endHibernate();
		startHibernateAtYard1111();

		// Reloads the first stack by its key in a new session before asking whether it is closer
		// to the track plan.
		YardStack stackBin = (YardStack) _hibernateApi.get(YardStack.class, yardStack[0]);
		assertNotNull("stackBin is null", stackBin);
		Long stackBinGkey = stackBin.getAbnGkey();

		// With the normal layout the stack is reported as not closer (FALSE).
		BooleanTriStateEnum isStackBlockCloserToTrackPlan = DoorDirectionUtil.isStackBinCloserToTrackPlan(stackBin);
		endHibernate();

		// Assertions when the siblings blocks and the TP are setup in normal fashion
		assertEquals("mismatch closer stack block", BooleanTriStateEnum.FALSE, isStackBlockCloserToTrackPlan);

		startHibernateAtYard1111();
		// Reverses the column indexes of every section in the track-plan block, for example
		// 1,2,3,4 becomes 4,3,2,1.
		reverseColumnIndex((StackBlock) _hibernateApi.load(StackBlock.class, railTzBlockGkey));
		endHibernate();

		// Assertions when all conditions are same as above and the TP column index is reversed
		startHibernateAtYard1111();
		// The same stack object as before is passed; after the column reversal the answer flips to
		// TRUE.
		BooleanTriStateEnum isStackBlockNotCloserToTrackPlan = DoorDirectionUtil.isStackBinCloserToTrackPlan(stackBin);
		endHibernate();

		assertEquals("mismatch closer stack block", BooleanTriStateEnum.TRUE, isStackBlockNotCloserToTrackPlan);

		startHibernateAtYard1111();
		StackBlock railTzBlock1 = (StackBlock) _hibernateApi.load(StackBlock.class, railTzBlockGkey);
		// Changes the track-plan block type to a wheeled transfer zone; the stack, freshly loaded
		// by key, must still be reported as closer (TRUE).
		railTzBlock1.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);
		endHibernate();

		startHibernateAtYard1111();
		YardStack stackBin1 = (YardStack) _hibernateApi.load(YardStack.class, stackBinGkey);
		assertNotNull("stackBin1 is null", stackBin1);
		BooleanTriStateEnum isStackBinCloserToTrackPlan = DoorDirectionUtil.isStackBinCloserToTrackPlan(stackBin1);

		assertEquals("mismatch closer stack block", BooleanTriStateEnum.TRUE,
				isStackBinCloserToTrackPlan);
	}


	/**
	 * This test case verifies if the Agv Door Direction is correct when the source bin used is a
	 * Non Stack Block
	 *
	 * @throws BizViolation
	 */
	public void testGetAgvDoorDirectionByUsingNonStackBlock() throws BizViolation {
		// setupData(null) places the unit at the inter-block job origin and sets that bin's parent
		// section to OPPOSITE.
		setupData(null);
		startHibernateAtYard1111();
		// Runs the rest of the test with AUTOMATION as the thread data source.
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

		Yard yard = ContextHelper.getThreadYard();
		assertNotNull("yard is null", yard);
		// Finds or creates the non-stack block "GEN" in the yard's bin model to serve as a heap
		// bin.
		NonStackBlock nonStackBlock = NonStackBlock
				.findOrCreateNonStackBlock(YardBinModel.downcast(yard.getYrdBinModel()), "GEN");
		// creating data
		WorkInstruction workInstruction = _interData.getCarryWi();
		UnitFacilityVisit ufv = workInstruction.getWiUfv();

		// Move unit to Heap Bin
		LocPosition heap = LocPosition
				.createYardPosition(getYrd1111(), nonStackBlock, "", ufv.getBasicLength(), null);
		ufv.correctPosition(heap, true);
		ufv.updateCurrentDoorDir(DoorDirectionEnum.SOUTH);

		ValueObject vao = new ValueObject("");
		// input from controller
		vao.setFieldValue(UnitField.WI_UFV_POS_LOC_TYPE, LocTypeEnum.YARD);
		// The heap block's key is passed as the unit's current bin, with FWD as the WI's door
		// direction.
		vao.setFieldValue(UnitField.WI_UFV_POS_BIN, nonStackBlock.getAbnGkey());
		vao.setFieldValue(MovesField.WI_GKEY, _interData.getCarryWiGkey());
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.FWD);

		// Verify Agv Door Direction for Receive from Heap bin
		String agvDoorDirRcvFromHeap = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals(String.format("door direction(%s)", agvDoorDirRcvFromHeap), "UNKNOWN", agvDoorDirRcvFromHeap);

		// Verify Agv Door Direction for Deliver to Asc block
		vao.setFieldValue(MovesField.WI_POSITION, workInstruction.getWiPosition());
		String agvDoorDirDlvToAsc = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		assertEquals(String.format("door direction(%s) for " + workInstruction.describeWi(), agvDoorDirDlvToAsc),
				"HIGHROW", agvDoorDirDlvToAsc);

		// Change wi's to position to heap
		workInstruction.updateWiPosition(heap);
		vao.setFieldValue(MovesField.WI_POSITION, workInstruction.getWiPosition());
		endHibernate();

		// Verify Agv Door Direction for Deliver to Heap bin
		startHibernateAtYard1111();
		String agvDoorDirDlvToHeap = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		endHibernate();
		assertEquals(String.format("door direction(%s)", agvDoorDirDlvToHeap), "UNKNOWN", agvDoorDirDlvToHeap);

	}

	/**
	 * Runs the shared AGV assertions with the unit placed at the inter-block job origin.
	 */
	public void testAgvDoorDirectionInAscBlock() throws BizViolation {
		setupData(null);
		assertDoorDirectionsAgv();
	}

	/**
	 * Runs the same AGV assertions with the unit placed at YARD_SLOT, after the ASC blocks and CHE
	 * are set up and that slot's stack status is set to rack.
	 */
	public void testAgvDoorDirectionInTP() throws BizViolation {
		setupData(YARD_SLOT);
		assertDoorDirectionsAgv();
	}

	/**
	 * This test case verifies if the Agv Door Direction is correct depending upon section door direction
	 * when wi deliveryPosition is a stackPosition.
	 * 1. If sectionDoorDir of deliveryPosition is "any" or "unknown", return "NA".
	 * 2. If sectionDoorDir of deliveryPosition is "same", return W.H.I.
	 * 3. If sectionDoorDir of deliveryPosition is "opposite", return the opposite of W.H.I.
	 *
	 * @throws BizViolation
	 */
	public void testAgvDoorDirectionForAgvXrayVisit() throws BizViolation {
		// The x-ray data is reset in its own session before the section overrides are changed in
		// the next one.
		startHibernateAtYard1111();
		BasicXrayJobTestData xrayTestData = BasicXrayJobTestData.getTestData();
		xrayTestData.reset();
		endHibernate();

		ValueObject vao = new ValueObject("");
		startHibernateAtYard1111();
		// Input has no WI door direction or current bin; the delivery position is the carry WI's
		// to-position, a stack position.
		vao.setFieldValue(MovesField.WI_GKEY, xrayTestData.getCarryWiGkey());
		vao.setFieldValue(UnitField.WI_UFV_POS_LOC_TYPE, LocTypeEnum.YARD);
		vao.setFieldValue(MovesField.WI_POSITION, xrayTestData.getCarryWi().getWiToPosition());

		// Get Yard Section of deliveryPosition(stackPosition)
		AbstractBin posBin = xrayTestData.getCarryWi().getWiToPosition().getPosBin();
		// The ancestor bin at level 3 of the to-position is used as the section, as in
		// assertDoorDirectionsAgv.
		AbstractBin section = posBin.findAncestorBinAtLevel(3L);
		assertNotNull("section is null", section);

		// Change default door direction of the yardSection
		// 1. If sectionDoorDir of deliveryPosition is "any" or "unknown", return "NA".
		section.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.UNKNOWN);
		assertEquals("NA", DoorDirectionUtil.getAgvDoorDirection(vao, "X-RAY"));

		section.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.ANY);
		assertEquals("NA", DoorDirectionUtil.getAgvDoorDirection(vao, "X-RAY"));

		// 2. If sectionDoorDir of deliveryPosition is "same", return W.H.I.
		section.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
		assertEquals("HIGHROW", DoorDirectionUtil.getAgvDoorDirection(vao, "X-RAY"));

		// 3. If sectionDoorDir of deliveryPosition is "opposite", return the opposite of W.H.I.
		section.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.OPPOSITE);
		assertEquals("LOWROW", DoorDirectionUtil.getAgvDoorDirection(vao, "X-RAY"));

		endHibernate();
	}

	/**
	 * Places the unit at YARD_SLOT, then checks AGV strings once its equipment type has been
	 * changed to the tank group.
	 */
	public void testAgvDoorDirectionForEquipTypeTank() throws BizViolation {
		setupData(YARD_SLOT);
		assertAgvDoorDirectionsForEquipTypeTank(_interData.getUfvGkey());
	}

	/**
	 * ASC door direction depends on the unit's current door direction and the WI's: with both
	 * sections SAME, AFT gives LOWROW and FWD gives HIGHROW, and OPPOSITE on the current section
	 * still gives HIGHROW; once the unit sits at its to-position, so the plan is no longer
	 * ASC-suitable, the WI direction AFT or FWD gives LOWROW or HIGHROW.
	 */
	@SuppressWarnings("ConstantConditions")
	public void testAscDoorDirection() throws BizViolation {
		startHibernateAtYard1111();
		_intraData = BasicIntraBlockJobTestData.getTestData();
		_intraData.reset();

		endHibernate();
		startHibernateAtYard1111();

		LocPosition locPosition = _intraData.getCarryWi().getWiToPosition();
		assertNotNull(locPosition);
		AbstractBin bin = locPosition.getPosBin();
		assertNotNull(bin);
		endHibernate();
		startHibernateAtYard1111();
		// Both the destination bin's parent and the unit's current bin's parent get SAME, so the
		// first assertions start from matching section settings.
		Long destPosBinGkey = _intraData.getCarryWi().getWiToPosition().getPosBin().getAbnGkey();
		_intraData.getCarryWi().getWiToPosition().getPosBin().getAbnParentBin().setFieldValue
				(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
		Long currUfvPosBinGkey = _intraData.getCarryWi().getWiUfv().getUfvLastKnownPosition()
				.getPosBin().getAbnGkey();
		_intraData.getCarryWi().getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnParentBin()
				.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
		ValueObject vao = new ValueObject("");
		// input from controller
		vao.setFieldValue(MovesField.WI_GKEY, _intraData.getCarryWiGkey());
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.AFT);
		vao.setFieldValue(UnitField.WI_UFV_POS_LOC_TYPE, LocTypeEnum.YARD);
		vao.setFieldValue(MovesField.WI_POSITION, locPosition);
		// WI_POS_BIN carries the destination bin and WI_UFV_POS_BIN the bin the unit is in now.
		vao.setFieldValue(UnitField.WI_POS_BIN, destPosBinGkey);
		vao.setFieldValue(UnitField.WI_UFV_POS_BIN, currUfvPosBinGkey);

		// While the unit is elsewhere the carry WI counts as an ASC-suitable plan.
		assertTrue(ControlUtils.isAscSuitablePlan(_intraData.getCarryWi()));
		// The unit's and the input's door directions are changed together for each case, AFT first
		// and then FWD.
		_intraData.getCarryWi().getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		assertEquals("LOWROW", DoorDirectionUtil.getAscDoorDirection(vao));
		_intraData.getCarryWi().getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.FWD);
		assertEquals("HIGHROW", DoorDirectionUtil.getAscDoorDirection(vao));
		_intraData.getCarryWi().getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnParentBin().setFieldValue
				(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.OPPOSITE);
		// Switching only the current bin's section to OPPOSITE does not change the FWD result.
		assertEquals("HIGHROW", DoorDirectionUtil.getAscDoorDirection(vao));
		endHibernate();

		startHibernateAtYard1111();
		// Moves the unit to the WI's to-position through an automated yard move, so from and to
		// positions become the same.
		updateUfvlastKnownPosition(_intraData.getCarryWi().getWiUfv(), _intraData.getCarryWi().getWiToPosition());
		assertTrue(_intraData.getCarryWi().getWiFromPosition().isSamePosition(_intraData.getCarryWi().getWiToPosition()));

		// With from equal to to, the WI is no longer an ASC-suitable plan; the current bin key in
		// the input is refreshed to match the new position.
		assertFalse(ControlUtils.isAscSuitablePlan(_intraData.getCarryWi()));
		currUfvPosBinGkey = _intraData.getCarryWi().getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnGkey();
		vao.setFieldValue(UnitField.WI_UFV_POS_BIN, currUfvPosBinGkey);
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.FWD);
		endHibernate();

		startHibernateAtYard1111();
		// The stored WI and the input both get AFT, and the result is LOWROW.
		_intraData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.AFT);
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.AFT);
		assertTrue(_intraData.getCarryWi().getWiFromPosition().isSamePosition(_intraData.getCarryWi().getWiToPosition()));
		assertEquals("LOWROW", DoorDirectionUtil.getAscDoorDirection(vao));
		endHibernate();

		startHibernateAtYard1111();
		// The stored WI and the input both get FWD, and the result is HIGHROW.
		_intraData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.FWD);
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.FWD);
		assertTrue(_intraData.getCarryWi().getWiFromPosition().isSamePosition(_intraData.getCarryWi().getWiToPosition()));
		assertEquals("HIGHROW", DoorDirectionUtil.getAscDoorDirection(vao));
		endHibernate();

		// The input still holds FWD, which the tank helper expects for its first HIGHROW
		// assertion.
		assertAscDoorDirectionsForEquipTypeTank(_intraData.getUfvGkey(), vao);
	}

	/**
	 * Test that when a wi carried on an agv to TP gets completed, wi's and ufv's door
	 * direction is set to the ASC's door direction
	 *
	 * @throws BizViolation
	 */
	public void testDoorDirectionAfterAgvExitedOriginTp() throws BizViolation {

		// Given carry wi to deliver to ASC
		startHibernateAtYard1111();
		// Unit and carry WI both start NORTH before the AGV is dispatched.
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		testData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
		testData.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.NORTH);
		endHibernate();
		startHibernateAtYard1111();

		// Dispatch AGV and load container from ASC
		testData.dispatchCarryWi();
		testData.arriveAgvAtAscToLoad();
		testData.completeAscLoadContainerOnAgv();
		endHibernate();
		startHibernateAtYard1111();

		// When agv exits Origin TP
		WorkAssignment ladenOriginalItvWa =
				getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
		assertNotNull(ladenOriginalItvWa);
		_agvTasks.processAhtTravelToAscToUnload(ladenOriginalItvWa, new Date());
		_agvTasks.processAhtExitedOrigin(ladenOriginalItvWa, new Date());

		// It should set itv delivery wi's and ufv's door direction to ASC's door direction
		assertEquals("Itv delivery wi door direction is wrong", DoorDirectionEnum.NORTH,
				testData.getCarryWi().getWiDoorDirection());

		assertEquals("Ufv door direction after Agv exited origin is wrong", DoorDirectionEnum.NORTH,
				testData.getUfv().getUfvDoorDirection());
		endHibernate();
	}

	/**
	 * The unknown-door event must be recorded only when the unit's new yard position has door
	 * group "U"; an empty group or "F" must not record it.
	 */
	public void testServiceEventCreatedUnknownDoorDirection() throws BizViolation {

		Long eventGkey = null;
		startHibernateAtYard1111();
		// All notices, service events and alarms are purged first so that the checks below see
		// only events from this test.
		ServiceTestUtils.purgeAllNoticesServiceEventsAndAlarms();
		_intraData = BasicIntraBlockJobTestData.getTestData();
		_intraData.reset();
		endHibernate();

		startHibernateAtYard1111();
		UnitFacilityVisit ufv = _intraData.getUfv();
		Unit unit = ufv.getUfvUnit();
		// The caller's data source is kept so changeUfvPosition can restore it after each
		// correction.
		DataSourceEnum currentSource = ContextHelper.getThreadDataSource();
		assertFalse(EventTestUtils.sm().hasEventTypeBeenRecorded(UNKNOWN_DOOR_EVENT_TYPE, unit));

		// group name is null, event does not need to be recorded
		LocPosition.createYardPosition(getYrd1111(), "L101", null, ufv.getBasicLength(), true);
		// Moving to "L101" with an empty door string must not record the event.
		changeUfvPosition("L101", "", currentSource, ufv);
		assertFalse(EventTestUtils.sm().hasEventTypeBeenRecorded(UNKNOWN_DOOR_EVENT_TYPE, unit));

		// group name is not null and it is not equal to U, event does not need to be recorded
		changeUfvPosition("010261", "F", currentSource, ufv);
		assertFalse(EventTestUtils.sm().hasEventTypeBeenRecorded(UNKNOWN_DOOR_EVENT_TYPE, unit));

		//group name is not null and it is equal to U, event does need to be recorded
		changeUfvPosition("010281", "U", currentSource, ufv);

		// Only after the move with group "U" is the event recorded for the unit.
		assertTrue(EventTestUtils.sm().hasEventTypeBeenRecorded(UNKNOWN_DOOR_EVENT_TYPE, unit));
		endHibernate();
		startHibernateAtYard1111();

		// In a new session, the most recent event of that type for the unit must exist.
		EventManager eventManager = (EventManager) Roastery.getBean("eventManager");
		Event event = eventManager.getMostRecentEventByType(EventType.resolveIEventType(UNKNOWN_DOOR_EVENT_TYPE), unit);
		assertNotNull("No Event created", event);
		eventGkey = event.getEvntGkey();

		endHibernate();
	}

	/*
	 * Test description - Unit is misidentified, Queue Unassigned. Check if current door Direction is invalid for unmanned
	 * binding(0), it is not changed to valid for unmanned binding (3)
	 */
	public void testInvalidCurrentDoorDirectionForMisidentifiedUnit() throws Exception {

		// The queue is set up before the capture is triggered and matches only the misidentified
		// unassigned event type.
		BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
				new BusEventMatcher(BusEventTypeEnum.ECI_QC_UNASSIGNED_MISIDENTIFIED.getName()));

		BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		assertNotNull(loadData);
		Serializable ufvGkey = null;
		startHibernateAtYard1111();

		loadData.reset();

		ufvGkey = loadData.getUfvGkey();

		// Update the current door direction for the ufv as East, invalid for unmanned binding
		loadData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

		assertEquals(loadData.getUfv().getUfvDoorDirection(), DoorDirectionEnum.EAST);

		endHibernate();

		// Trigger unit capture for unit at TC, Identify Unit
		triggerLoadUnitCapture(UNITCAPTUREOPERATION_IDENTIFY, loadData);

		// Expected event is ECI_QC_UNASSIGNED_MISIDENTIFIED
		IBusEvent foundBusEvent = busEventQueue.poll(300, TimeUnit.SECONDS);
		assertNotNull(foundBusEvent);
		assertEquals("wrong message type", BusEventTypeEnum.ECI_QC_UNASSIGNED_MISIDENTIFIED.getName(), foundBusEvent
				.getEventType());

		startHibernateAtYard1111();

		// Reloads the unit by key in a fresh session to read its stored door direction after the
		// capture.
		UnitFacilityVisit ufv = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufvGkey);

		// verify current door direction is East
		assertEquals(DoorDirectionEnum.EAST, ufv.getUfvDoorDirection());
		endHibernate();
	}

	/**
	 * Records an automated yard move of the unit to the slot, orientation and operational position
	 * id of the given position.
	 */
	private static void updateUfvlastKnownPosition(@NotNull UnitFacilityVisit inUfv, @NotNull Position inPosToCompleteTo)
			throws BizViolation {
		getUnitManager().recordAutomatedUnitYardMove(inUfv, inPosToCompleteTo.getPosSlot(), inPosToCompleteTo
				.getPosOrientation(), inPosToCompleteTo.getPosOperationalPosId());
	}

	/**
	 * With the WI input fixed at FWD, RECEIVE follows the unit's current door direction: section
	 * SAME or OPPOSITE with AFT both give LOWROW and FWD gives HIGHROW; against a NORTH block,
	 * NORTH gives HIGHROW, SOUTH LOWROW and EAST UNKNOWN; against an EAST block, EAST gives
	 * HIGHROW and WEST LOWROW.
	 */
	private void assertDoorDirectionsAgv() {
		ValueObject vao = new ValueObject("");
		vao.setFieldValue(MovesField.WI_GKEY, _interData.getCarryWiGkey());
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.FWD);
		vao.setFieldValue(UnitField.WI_UFV_POS_LOC_TYPE, LocTypeEnum.YARD);
		vao.setFieldValue(UnitField.WI_UFV_POS_BIN, _posBinGkey);

		startHibernateAtYard1111();
		WorkInstruction workInstruction = _interData.getCarryWi();
		UnitFacilityVisit ufv = workInstruction.getWiUfv();

		// The bin stored by setupData is loaded here and its level 3 ancestor is used as the
		// section.
		AbstractBin posBin = (AbstractBin) HibernateApi.getInstance().load(AbstractBin.class, _posBinGkey);
		AbstractBin section = posBin.findAncestorBinAtLevel(3L);
		assertNotNull("section is null", section);

		// 1.Verify W.H.I with section door direction
		ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
		section.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
		String agvDoorDirectionForLowRow1 = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("LOWROW", agvDoorDirectionForLowRow1);

		section.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.OPPOSITE);
		String agvDoorDirectionForHighRow1 = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("LOWROW", agvDoorDirectionForHighRow1);

		ufv.updateCurrentDoorDir(DoorDirectionEnum.FWD);
		String agvDoorDirectionForHighRow2 = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("HIGHROW", agvDoorDirectionForHighRow2);

		// 2.Verify W.H.I with block door direction
		StackBlock stackBlock = DoorDirectionCommon.getAncestorEntityForAbstractBin(posBin, 2L, StackBlock.class);

		// Block set to NORTH; unit directions on the same axis give a row, EAST across the axis
		// gives UNKNOWN.
		stackBlock.updateStkblkDirection(CompassDirectionEnum.NORTH);
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
		String agvDoorDirectionForNorthNorth = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("HIGHROW", agvDoorDirectionForNorthNorth);

		ufv.updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
		String agvDoorDirectionForSouthNorth = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("LOWROW", agvDoorDirectionForSouthNorth);

		ufv.updateCurrentDoorDir(DoorDirectionEnum.EAST);
		String agvDoorDirectionForEastNorth = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("UNKNOWN", agvDoorDirectionForEastNorth);

		// Block turned to EAST while the unit is still EAST, so the same-direction case gives
		// HIGHROW.
		stackBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
		String agvDoorDirectionForEastEast = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("HIGHROW", agvDoorDirectionForEastEast);

		ufv.updateCurrentDoorDir(DoorDirectionEnum.WEST);
		String agvDoorDirectionForWestEast = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		assertEquals("LOWROW", agvDoorDirectionForWestEast);

		endHibernate();
	}

	/**
	 * For a tank unit, DELIVER follows the input's WI direction: FWD gives HIGHROW, UNKNOWN or ANY
	 * give NA; RECEIVE follows the unit's current direction: FWD gives HIGHROW, UNKNOWN gives NA.
	 */
	private void assertAgvDoorDirectionsForEquipTypeTank(@NotNull Serializable inUnitFacilityVisitGkey) {
		// Change equip type to Tank
		updateEquipToTankType(inUnitFacilityVisitGkey);

		ValueObject vao = new ValueObject("");
		vao.setFieldValue(MovesField.WI_GKEY, _interData.getCarryWiGkey());
		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.FWD);
		vao.setFieldValue(UnitField.WI_UFV_POS_LOC_TYPE, LocTypeEnum.YARD);
		vao.setFieldValue(UnitField.WI_UFV_POS_BIN, _posBinGkey);

		startHibernateAtYard1111();
		vao.setFieldValue(MovesField.WI_POSITION, _interData.getCarryWi().getWiPosition());
		String doorDirectionForTankDlvWithSpecifiedDD = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		endHibernate();
		assertEquals("HIGHROW", doorDirectionForTankDlvWithSpecifiedDD);

		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.UNKNOWN);
		startHibernateAtYard1111();
		String doorDirectionForTankDlvWithUnknownDD = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		endHibernate();
		assertEquals("NA", doorDirectionForTankDlvWithUnknownDD);

		vao.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.ANY);
		startHibernateAtYard1111();
		String doorDirectionForTankDlvWithAnyDD = DoorDirectionUtil.getAgvDoorDirection(vao, "DELIVER");
		endHibernate();
		assertEquals("NA", doorDirectionForTankDlvWithAnyDD);

		// case for receive
		startHibernateAtYard1111();
		// The input still says ANY here, so the RECEIVE results below come from the unit's
		// direction set in this session.
		_interData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();

		startHibernateAtYard1111();
		String doorDirectionForTankRcvWithSpecifiedDD = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		endHibernate();
		assertEquals("HIGHROW", doorDirectionForTankRcvWithSpecifiedDD);

		startHibernateAtYard1111();
		_interData.getUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
		endHibernate();

		startHibernateAtYard1111();
		String doorDirectionForTankRcvWithUnknownDD = DoorDirectionUtil.getAgvDoorDirection(vao, "RECEIVE");
		endHibernate();
		assertEquals("NA", doorDirectionForTankRcvWithUnknownDD);
	}

	/**
	 * For a tank unit the ASC string is HIGHROW for the FWD passed in, and NA once the input's WI
	 * direction is UNKNOWN or ANY.
	 */
	private void assertAscDoorDirectionsForEquipTypeTank(@NotNull Serializable inUnitFacilityVisitGkey,
	                                                     @NotNull ValueObject inVoa) {
		// Change equip type to Tank
		updateEquipToTankType(inUnitFacilityVisitGkey);

		startHibernateAtYard1111();
		String doorDirectionForEquipTypeTank = DoorDirectionUtil.getAscDoorDirection(inVoa);
		endHibernate();
		assertEquals("HIGHROW", doorDirectionForEquipTypeTank);

		inVoa.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.UNKNOWN);
		startHibernateAtYard1111();
		String doorDirectionForTankUnknownDD = DoorDirectionUtil.getAscDoorDirection(inVoa);
		endHibernate();
		assertEquals("NA", doorDirectionForTankUnknownDD);

		inVoa.setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.ANY);
		startHibernateAtYard1111();
		String doorDirectionForTankAnyDD = DoorDirectionUtil.getAscDoorDirection(inVoa);
		endHibernate();
		assertEquals("NA", doorDirectionForTankAnyDD);
	}

	/**
	 * Gives equipment type "T20" the TD ISO group and assigns it to the unit's primary equipment;
	 * the previous type is kept in _currentEquipType so tearDown can put it back.
	 */
	private void updateEquipToTankType(@NotNull Serializable inUnitFacilityVisitGkey) {
		startHibernateAtYard1111();
		EquipType equipType = EquipType.findOrCreateEquipType("T20");
		equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);

		UnitFacilityVisit unitFacilityVisit = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, inUnitFacilityVisitGkey);
		Equipment equipment = unitFacilityVisit.getUfvUnit().getPrimaryEq();
		_currentEquipType = equipment.getEqEquipType();
		equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, equipType);
		endHibernate();
	}

	/**
	 * Purges moves, history and AGVs, resets the rail discharge data and lays out the rail yard,
	 * each in a separate session.
	 */
	private BasicRailDschJobTestData resetAndGetBasicRailDschJobTestData() throws BizViolation {
		BasicRailDschJobTestData railDschJobTestData = BasicRailDschJobTestData.getDefaultData();
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		endHibernate();
		startHibernateAtYard1111();
		railDschJobTestData.reset();
		endHibernate();
		startHibernateAtYard1111();

		// Turn "on" possible containers on Rail TP blocks.
		ControlRailTestUtils.layoutRailYard();

		endHibernate();
		return railDschJobTestData;
	}

	/**
	 * For the given inPosBin it reverses the column index.
	 * From   1,2,3,4 to 4,3,2,1
	 */
	private void reverseColumnIndex(@NotNull StackBlock inPosBin) {
		List<YardSection> yardSectionList = YardSection.findAllYardSectionsFromBlockGkey(inPosBin.getAbnGkey());
		assertFalse("yardSectionList is empty", yardSectionList.isEmpty());

		List<YardSection> newYardSectionList = YardSection.findAllYardSectionsFromBlockGkey(inPosBin.getAbnGkey());
		assertFalse(newYardSectionList.isEmpty());

		// Each section of the block is renumbered on its own; stacks are assumed to hold column
		// indexes 1 to n, since each index from 1 to n is looked up in the map.
		for (YardSection yardSection : newYardSectionList) {
			Serializable[] yardStacks = YardStack.findAllYardStacksOwnedBySection(yardSection.getAbnGkey());
			assertNotNull("yardStacks is null", yardStacks);
			int stackLength = yardStacks.length;
			// The map from column index to stack key is filled completely before any index is
			// changed, so renumbering cannot mix up stacks that already got a new index.
			Map<Long, Serializable> stackMap = new HashMap<Long, Serializable>(stackLength);
			for (Serializable yardStackGkey : yardStacks) {
				YardStack yardStack = (YardStack) _hibernateApi.get(YardStack.class, yardStackGkey);
				stackMap.put(yardStack.getAstColIndex(), yardStack.getAbnGkey());
			}

			for (long i = 1; i <= yardStacks.length; i++) {
				YardStack stack = (YardStack) _hibernateApi.get(YardStack.class, stackMap.get(i));
				// Post-decrement gives the first column n, then n-1 and so on; with n = 4, columns
				// 1,2,3,4 receive 4,3,2,1.
				stack.setFieldValue(BlockField.AST_COL_INDEX, stackLength--);
			}
		}
	}

	/**
	 * Switches yard 1111 to YARD_MODEL_CODE and loads the system code extensions and problem
	 * solutions before each test.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111(YARD_MODEL_CODE);
		ControlTestUtils.loadSystemProvidedCodeExtensions();
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
	}

	/**
	 * If a test changed the equipment type, puts the saved type back on the unit of _interData, or
	 * of _intraData when _interData is null.
	 */
	@Override
	protected void tearDown() throws Exception {
		// Reset the test Equip Type
		if (_currentEquipType != null) {
			startHibernateAtYard1111();
			UnitFacilityVisit unitFacilityVisit = (_interData != null) ? _interData.getUfv()
					: (_intraData != null) ? _intraData.getUfv() : null;
			if (unitFacilityVisit != null) {
				Equipment equipment = unitFacilityVisit.getUfvUnit().getPrimaryEq();
				equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, _currentEquipType);
			}
			endHibernate();
		}
		super.tearDown();
	}

	/**
	 * With a slot, sets up the ASC blocks and CHE and marks that slot's stack status as rack;
	 * without one, uses the job origin. Then stores the slot's bin key, sets its parent section to
	 * OPPOSITE and records the slot as the unit's last known position.
	 */
	private void setupData(@Nullable String inSlot) throws BizViolation {
		startHibernateAtYard1111();
		_interData = BasicInterBlockJobTestData.getTestData();
		_interData.reset();
		String slotName;
		if (inSlot != null) {
			slotName = inSlot;
			ControlTestUtils.initAscBlockAndChe(ASC_STOWAGE_BLOCK_NAME, ASC_WSTZ_BLOCK_NAME, ASC_LSTZ_BLOCK_NAME,
					ASC_CLTZ_BLOCK_NAME, FETCH_CHE_NAME, false).getCheGkey();
			StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(slotName));
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
		} else {
			slotName = _interData.getOrigin();
		}
		endHibernate();

		startHibernateAtYard1111();

		WorkInstruction workInstruction = _interData.getCarryWi();
		UnitFacilityVisit ufv = workInstruction.getWiUfv();
		assertNotNull(ufv);
		LocPosition pos =
				LocPosition.createYardPosition(getYrd1111(), slotName, null, ufv.getBasicLength(), true);
		assertNotNull("pos is null", pos);
		_posBinGkey = pos.getPosBin().getAbnGkey();

		AbstractBin bin = (AbstractBin) _hibernateApi.load(AbstractBin.class, _posBinGkey);
		AbstractBin sectionBin = (AbstractBin) _hibernateApi.load(AbstractBin.class, bin.getAbnParentBin().getAbnGkey());
		sectionBin.setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.OPPOSITE);

		ufv.updateLastKnownPositionForCargo(pos);
		endHibernate();
	}

	/**
	 * Corrects the unit to the given location and door group with XPS as thread data source, then
	 * restores the data source passed in.
	 */
	private void changeUfvPosition(String inLoc, String inDoor, DataSourceEnum inDataSource, UnitFacilityVisit inUfv)
			throws BizViolation {
		LocPosition newPosition =
				LocPosition.createYardPosition(inUfv.getUfvLastKnownPosition().resolveYard(), inLoc, inDoor,
						inUfv.getUfvUnit().getBasicLength(), true);
		ContextHelper.setThreadDataSource(DataSourceEnum.XPS);
		inUfv.correctPosition(newPosition, true);
		ContextHelper.setThreadDataSource(inDataSource);
	}

	/**
	 * Finds or creates the stack block with the given field changes, sets its compass direction
	 * and saves it.
	 */
	private static void updateBlockDoorDirection(@NotNull String inBlockName, @NotNull CompassDirectionEnum inDoorDirToSet,
	                                             @NotNull FieldChanges inFieldChanges) {
		// base block will be used to set sibling block's (asc/stack) door direction
		StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock(inBlockName, inFieldChanges);
		assertNotNull(stackBlock);
		stackBlock.updateStkblkDirection(inDoorDirToSet);
		HibernateApi.getInstance().saveOrUpdate(stackBlock);
	}

	/**
	 * Records the WI's yard move as COMPLETE at the given position.
	 */
	private static void updateUfvPosition(@NotNull WorkInstruction inWi, LocPosition inPosToUpdateTo) throws BizViolation {
		getControlManager().recordWiYardMove(inWi, WiMoveStageEnum.COMPLETE, inPosToUpdateTo);
	}

	/*
	 * Triggers a unit capture web service call for the load unit and returns its result.
	 */

	private String triggerLoadUnitCapture(@NotNull String inUnitCaptureOperation, @NotNull BasicVesselLoadJobTestData inData)
			throws Exception {
		LOGGER.info("triggering capture (" + inData.getUnitId() + ") for " + inData.getQcRefId() + " at "
				+ inData.getPutCheName());

		// The capture is called as an authenticated admin user with empty scope coordinates.
		UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
				new ScopeCoordinates());

		// Sends the capture for the load unit at its quay crane and CHE with NORTH as the reported
		// door direction and the shared web-service scope.
		return CasTestUtils.invokeWSForUnitCaptureAndVerify(inData.getCvId(), inData.getQcRefId(), String.valueOf(inData
						.getQcRefId()), inData.getPutCheName(), inUnitCaptureOperation, inData.getUnitId(),
				String.valueOf(7000),
				DoorDirectionEnum.NORTH, null, adminUserContext, _scopeCoordinatesWSType, "Y");
	}

	private static final Logger LOGGER = Logger.getLogger(DoorDirectionUtilSaTestSuite.class);

	/**
	 * Yard model applied in setUp before each test.
	 */
	private static final String YARD_MODEL_CODE = "43386";
	// ASC block and che names
	private static final String ASC_STOWAGE_BLOCK_NAME = "A101";
	private static final String ASC_WSTZ_BLOCK_NAME = "W104";
	private static final String ASC_LSTZ_BLOCK_NAME = "L101";
	private static final String ASC_CLTZ_BLOCK_NAME = "C101";
	private static final String FETCH_CHE_NAME = "ASC01";
	/**
	 * Slot used by the tests that place the unit in a transfer point.
	 */
	private static final String YARD_SLOT = "W10412";
	private static final String EXCEPTION_MESSAGE = "Dummy Exception for UnitTest...";

	private static final String UNIT_ECALARM_GROOVY = "UnitEcAlarmRecorder";
	private static final String UNIT_ECALARM_RECORDER_GROOVY_PATH = "extension/system/UnitEcAlarmRecorder.groovy";
	/**
	 * Event type the service-event test expects only for door group "U".
	 */
	private static final IEventType UNKNOWN_DOOR_EVENT_TYPE = EventEnum.UNKNOWN_DOOR_DIRECTION_ENCOUNTERED;

	/**
	 * Operation name passed to the unit capture call.
	 */
	private static final String UNITCAPTUREOPERATION_IDENTIFY = "Identify";
	/**
	 * Scope coordinates passed with every unit capture call.
	 */
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1",
			"CPX11", "FCY111", "YRD1111");

	/**
	 * Used to feed AGV travel and exit events straight to the task handlers.
	 */
	private final IAgvTaskDelegate _agvTasks = new AgvTasks();

	/**
	 * Set by setupData and by the intra-block tests; tearDown uses them to find the unit whose
	 * equipment type must be restored.
	 */
	private BasicInterBlockJobTestData _interData;
	private BasicIntraBlockJobTestData _intraData;

	/**
	 * Bin key of the unit's position, set by setupData or a rail-load test and used as the current
	 * bin in controller input.
	 */
	private Long _posBinGkey;
	/**
	 * Equipment type before updateEquipToTankType changed it; null means nothing to restore.
	 */
	private EquipType _currentEquipType;
	private final HibernateApi _hibernateApi = HibernateApi.getInstance();

}
