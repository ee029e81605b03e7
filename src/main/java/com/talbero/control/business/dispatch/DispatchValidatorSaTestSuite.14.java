package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Tests for the dispatch validators. Each test splits its steps across separate Hibernate
 * sessions, so every later step reads what the earlier session committed rather than cached
 * objects.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

	private final AgvTasks _agvTasks = new AgvTasks();
	/**
	 * Kept in a field because the lambdas below cannot assign a local variable. It is set in the
	 * first session of a test and read in the later ones.
	 */
	private BasicInterBlockJobTestData _basicInterBlockJobTestData;
	private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);


	/**
	 * Dispatches twinned loads to an AGV, loads both containers on it at the ASC and
	 * validates that no transfer type conflict is reported for the carry WI.
	 *
	 * @throws com.talbero.framework.util.BizViolation
	 */
	public void testTransferTypeConflictValidationForAgvDispatchToQc() throws BizViolation {

		//Arrange
		//instantiate hibernateApi
		startHibernateAtYard1111();

		// Declared outside the try so the later sessions of this test can keep using the same test
		// data.
		BasicVesselTwinLoadJobTestData testData;
		try {
			testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
			ControlTestUtils.purgeAllAgvs();

			//This is done for testing Agv-Asc-Qc sequence
			testData.reset();

			//twinned dispatch
			testData.getCarryWi1().updateWiTwinIntendedPut(true);
			// Dispatch orders 1 and 2 set the sequence of the two twinned carry WIs on the AGV.
			// Both are flagged as an intended twin put.
			testData.getCarryWi1().updateWiItvDispatchOrder(1L);

			testData.getCarryWi2().updateWiTwinIntendedPut(true);
			testData.getCarryWi2().updateWiItvDispatchOrder(2L);

			//change door direction of Carry wi2 to AFT
			testData.getCarryWi2().setFieldValue(MovesField.WI_DOOR_DIRECTION, DoorDirectionEnum.AFT);


			//dispatch the twinned loads to Carry Agv
			WorkAssignment agvWa1 = testData.dispatchFirstTwinnedCarryWi();

			//mark the agv at tz for loads
			testData.arriveAgvToAscToLoad();

			assertNotNull("The Agv should have been dispatched", agvWa1);
			// After arriving at the ASC for loads, the carry CHE must be waiting to collect; the
			// later load steps depend on this state.
			assertTrue("The Agv should already be at Tz to collect", CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(testData.getCarryChe().getCheJobStepStateEnum()));

		} finally {
			endHibernate();
		}

		//re-instantiate hibernate so that the CarryWi2 is re-read from the DB
		startHibernateAtYard1111();

		try {

			//ARRANGE : Now get other twin wi
			WorkInstruction agvWi2 = testData.getCarryWi2();

			// Looks up the WI for the second twin's unit and position. The assert below requires
			// the existing carryWi2 to be returned, not a new WI.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(agvWi2.getWiUyv().getUyvGkey(), agvWi2.getWiPosition());
			WorkInstruction agvWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, testData.getCarryChe());

			assertEquals("The AGV second dispatchable wi should be the same as carryWi2", agvWi2.getWiGkey(), agvWi.getWiGkey());

		} finally {
			endHibernate();
		}

		//instantiate hibernate
		startHibernateAtYard1111();
		try {
			//ACT : mark the first twin wi done at ASC
			testData.performAscMove(testData.getUyv1(), testData.getFetchChe1());

			Date commandsUpdatedTime = Calendar.getInstance().getTime();
			// Reports the first twin as loaded on the AGV at the ASC, using the current time as
			// the commands-updated time.
			_agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

			endHibernate();
		} finally {
			endHibernate();
		}


		//instantiate hibernate
		startHibernateAtYard1111();

		try {
			//Mark second carry as dispatched
			testData.dispatchSecondTwinnedCarryWi();

			//mark the second twin wi done at ASC
			testData.performAscMove(testData.getUyv2(), testData.getFetchChe2());

			Date commandsUpdatedTime = Calendar.getInstance().getTime();
			// The same loaded-at-ASC processing runs again, now with both containers on the AGV.
			_agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

			endHibernate();
		} finally {
			endHibernate();
		}


		//instantiate hibernate
		startHibernateAtYard1111();

		// Validates the first carry WI against the carry WA once both twins are loaded. No
		// transfer type conflict is expected.
		BizViolation violation = runTransferTypeConflictValidator(testData.getCarryChe(), testData.getCarryWi1Gkey(), testData.getCarryWaGkey());

		assertNoViolation(violation);

		//we do not need to flush at the end
		endHibernate();

	}

	/**
	 * Create a tz and create racks and TP. Dispatch the target wi to squirrel.
	 * Then create transfer planning wi and reserve room for it in rack.
	 * Dispatch the transfer wi to ASC.
	 * When confirming the ASC dispatch, the user should get a warning that
	 * transfer type conflict exist as the scheduler is requesting a rack
	 * location and the preferred type on the container is direct.
	 *
	 * @throws BizViolation
	 */
	public void testTransferTypeConflictValidationForAscDispatch() throws BizViolation {

		//Change provider for some simulations
		changeModelForYard1111("725592");

		//instantiate hibernate
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadData.reset();

		//create racks for TZ to be used for transfer tasks
		ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());

		ContextHelper.getThreadYardKey();
		endHibernate();


		//instantiate hibernate
		startHibernateAtYard1111();

		//Pre dispatch the target wi to squirrel
		List<WorkInstruction> wis = Arrays.asList(loadData.getCarryWi1());
		// The carry WI is pre-dispatched before the container's stowage type is set to direct. The
		// transfer plan created in the next session then meets that preference.
		WorkAssignment itvWa = predispatchCarryWis(wis, loadData.getCarryChe());
		itvWa.getWorkassignmentGkey();

		//Prefer direct transfer for the container
		loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

		// Commits the direct-transfer preference before the rack transfer plan is created.
		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Create transfer plan wi
		YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
		assertNotNull("Should setup racks for TZ", rackStack);
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		// The transfer plan starts from the rack stack found in the TZ block, so the planned
		// transfer type is rack. This conflicts with the direct preference.
		LocPosition origPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction ascWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, origPosition, true);
		assertNotNull("Transfer WI not created", ascWi);
		// Only the gkey is kept, because the validator runs in a later session where this entity
		// is no longer attached.
		Long ascWiGkey = ascWi.getWiGkey();

		// Flush so the new transfer WI is written before the ASC pre-dispatch runs against it.
		_hibernateApi.flush();
		//Pre dispatch the transfer wi to ASC
		WorkAssignment fetchWa = preDispatchFetchWi(ascWi, loadData.getFetchChe1());
		assertNotNull("Asc work assignment not pre-dispatched", fetchWa);

		Long fetchWaGkey = fetchWa.getWorkassignmentGkey();

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		// Validated against the fetch CHE and its WA. The scheduler asks for a rack location while
		// the container prefers direct, so the origin conflict key is expected.
		BizViolation violation = runTransferTypeConflictValidator(loadData.getFetchChe1(), ascWiGkey, fetchWaGkey);

		assertEquals("Transfer type conflict error not reported - container is planned to Rack but scheduler prefers Direct",
				ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN, violation.getMessageKey());

		//we do not need to flush at the end
		endHibernate();
	}

	/**
	 * Create a tz and create racks and TP. Reserve rack room for target wi pick and delivery.
	 * Move the target container from TZ to rack. Now dispatch AGV for this move. Since the
	 * container is on rack, and there won't be other alternative, we do allow the AGV to be dispatched.
	 * @throws BizViolation
	 */
	public void testTransferTypeConflictForContainerAlreadyOnRack() throws BizViolation {

		//Change provider for some simulations
		changeModelForYard1111("725593");

		//instantiate hibernate
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadData.reset();

		// Racks are set up in two sections of the TZ block, one for the pick and one for the
		// delivery of the target container.
		setupRacksInSection(loadData.getOrigin1AscBlockTzName(), 21L);
		setupRacksInSection(loadData.getOrigin1AscBlockTzName(), 22L);

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Create transfer plan wi
		YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
		assertNotNull("Should setup racks for TZ", rackStack);
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		LocPosition origPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction ascWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, origPosition, true);
		assertNotNull("Transfer WI not created", ascWi);

		_hibernateApi.flush();
		//Pre dispatch the transfer wi to ASC
		WorkAssignment fetchWa = preDispatchFetchWi(ascWi, loadData.getFetchChe1());
		assertNotNull("Asc work assignment not pre-dispatched", fetchWa);

		endHibernate();

		startHibernateAtYard1111();
		// The ASC move puts the container on the rack before any carry dispatch. Because of this,
		// the later conflict must be tolerated.
		loadData.performAscMove(loadData.getUyv1(), loadData.getFetchChe1());

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Pre dispatch the target wi to squirrel
		List<WorkInstruction> wis = Arrays.asList(loadData.getCarryWi1());
		WorkAssignment itvWa = predispatchCarryWis(wis, loadData.getCarryChe());
		// Gkey kept for the validator, which runs in a new session.
		Long carrayWaGkey = itvWa.getWorkassignmentGkey();

		//Prefer direct transfer for the container
		loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//validate the dispatch
		BizViolation violation = runUnladenDispatchValidator((Long) loadData.getCarryCheGkey(), carrayWaGkey, (Long) loadData.getCarryWi1Gkey());

		// A container already on a rack has no other transfer option, so the unladen dispatch is
		// accepted even though the direct preference is broken.
		assertNull("As container has already been moved to rack, Agv dispatch should NOT fail though the actual transfer type conflicts preferred type", violation);

		//we do not need to flush at the end
		endHibernate();
	}

	/**
	 * Create a tz and create racks and TP. Dispatch the target wi to squirrel.
	 * Then create transfer planning wi and reserve room for it in rack.
	 * Temp block all the non-rack TPs. Since the TZ has no usable TP of the preferred type,
	 * no transfer type conflict is reported.
	 *
	 * @throws BizViolation
	 */
	public void testNoTransferTypeConflictValidationForAgvDispatch() throws BizViolation {

		//Change provider for some simulations
		changeModelForYard1111("737582");
		//instantiate hibernate
		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		loadData.reset();

		//create racks for TZ to be used for transfer tasks
		ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Pre dispatch the target wi to squirrel
		List<WorkInstruction> wis = Arrays.asList(loadData.getCarryWi1());
		WorkAssignment itvWa = predispatchCarryWis(wis, loadData.getCarryChe());
		itvWa.getWorkassignmentGkey();

		//Prefer direct transfer for the container
		loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

		endHibernate();

		//instantiate hibernate
		startHibernateAtYard1111();

		//Create transfer plan wi
		YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
		assertNotNull("Should setup racks for TZ", rackStack);
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		LocPosition origPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, origPosition, true);

		// Temp-blocks every non-rack stack owned by the TZ block. Only racks stay usable, so no TP
		// of the preferred direct type is left.
		StackBlock tzBlock = StackBlock.findStackBlock(loadData.getOrigin1AscBlockTzName());
		List<YardStack> tpStacks = YardStack.findYardStacksOwnedByBlock(tzBlock.getAbnGkey());
		for (YardStack stack : tpStacks) {
			if (!stack.isRack()) {
				// The test name is used as the block reason.
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, "testNoTransferTypeConflictValidationForAgvDispatch");
			}
		}

		endHibernate();
		//instantiate hibernate
		startHibernateAtYard1111();

		BizViolation violation = runTransferTypeConflictValidator(loadData.getCarryChe(), loadData.getCarryWi1Gkey(), loadData.getCarryWaGkey());

		// The validator reports a conflict only when a TP of the preferred type could actually be
		// used.
		assertNull("Though preferred type is violated, should not report transfer type conflict error as the TZ has no TPs of preferred type", violation);

		//we do not need to flush at the end
		endHibernate();
	}

	/**
	 * Dispatch a vessel load move to an AGV with null estimatedMoveTime on the WI; the dispatch should fail.
	 */
	public void testAgvDispatchValidationErrorForMoveTime() throws BizViolation {

		LogUtils.forceLogAtInfo(LOGGER, "log level set to info");

		startHibernateAtYard1111();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

		testData.reset();
		// The missing estimated move time is what the dispatch validation must reject.
		testData.getCarryWi().setEstimatedMoveTime(null);

		endHibernate();

		startHibernateAtYard1111();

		boolean isBizViolation = false;
		// Pre-dispatch still succeeds without a move time. The check only runs when the pending WA
		// is dispatched.
		WorkAssignment pendingWa = predispatchCarryWis(Arrays.asList(testData.getCarryWi()), testData.getCarryChe());
		//assert WorkAssignment
		assertNotNull("WorkAssignment is null", pendingWa);
		assertTrue("ITV_RECEIVE WA should be in PENDING_DISPATCH", WaStatusEnum.PENDING_DISPATCH.equals(pendingWa.getWorkassignmentStatusEnum()));

		try {
			//act
			getControlDispatcher().dispatchPendingWorkAssignment(pendingWa).getWorkassignmentGkey();
			// fail throws an assertion error, not a BizViolation, so the catch below does not
			// swallow it.
			fail("BizViolation was expected in the last call");
		} catch (BizViolation bv) {
			//assert
			assertTrue("Error key not found ", bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE_MISSING_ESTIMATED_MOVE_TIME));
			// The expected text must match the localized message exactly, including the carry CHE
			// name.
			String localMsg = "Cannot dispatch " + testData.getCarryCheName() + ", Load/Discharge moves requires estimated move time";
			assertTrue("Error Message is not correct ", bv.getLocalizedMessage().equals(localMsg));
			isBizViolation = true;
		}

		assertTrue("No BizViolation", isBizViolation);

		endHibernate();
	}
	/**
	 * Dispatch a vessel load move to an automated ITV with null estimatedMoveTime on the WI; the dispatch should fail.
	 */
	public void testAutoTruckDispatchValidationErrorForMoveTime() throws BizViolation {

		LogUtils.forceLogAtInfo(LOGGER, "log level set to info");

		// Setup runs in its own session and returns the data, so the next session works on
		// committed state.
		BasicVesselLoadJobTestData testData = (BasicVesselLoadJobTestData) sessionForYard1111().invokeCallable(() -> {

			BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

			data.reset();
			data.getCarryWi().setEstimatedMoveTime(null);
			// The carry CHE is made an automated ITV, so the same move-time rule is checked for
			// automated trucks.
			data.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
			data.getCarryChe().setCheIsAutomated(true);

			return data;
		}).getResult();

		sessionForYard1111().invokeRunnable(() -> {

			boolean isBizViolation = false;
			WorkAssignment pendingWa = predispatchCarryWis(Arrays.asList(testData.getCarryWi()), testData.getCarryChe());
			//assert WorkAssignment
			assertNotNull("WorkAssignment is null", pendingWa);
			assertTrue("ITV_RECEIVE WA should be in PENDING_DISPATCH", WaStatusEnum.PENDING_DISPATCH.equals(pendingWa.getWorkassignmentStatusEnum()));

			try {
				//act
				getControlDispatcher().dispatchPendingWorkAssignment(pendingWa).getWorkassignmentGkey();
				fail("BizViolation was expected in the last call");
			} catch (BizViolation bv) {
				//assert
				assertTrue("Error key not found ", bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE_MISSING_ESTIMATED_MOVE_TIME));
				String localMsg = "Cannot dispatch " + testData.getCarryCheName() + ", Load/Discharge moves requires estimated move time";
				assertTrue("Error Message is not correct ", bv.getLocalizedMessage().equals(localMsg));
				isBizViolation = true;
			}

			assertTrue("No BizViolation", isBizViolation);
		}).throwIfError();
	}

	/**
	 * Test to ensure unladen dispatch (outbound) is rejected when the dispatched from pos is tempblocked
	 *
	 * @throws BizViolation
	 */
	public void testDispatchValidationForUnladenAgvDispatchedFromPosTempBlocked() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			Yard yard = ContextHelper.getThreadYard();
			assertNotNull(yard);

			LocPosition fromPosition = _basicInterBlockJobTestData.getCarryWi().getWiFromPosition();
			assertNotNull(fromPosition);

			// Blocks the stack at the carry WI's from position. An unladen dispatch must then be
			// rejected because it would collect from there.
			StackStatusUtils.markStackTempBlocked(yard, fromPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//UnladenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _unladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertEquals("Expected Error message ", ControlPropertyKeys.DISPATCH_VALIDATE_FROM_POSITION_BLOCKED, bv.getMessageKey());
		}).throwIfError();
	}

	/**
	 * Test to ensure unladen dispatch (outbound) is rejected when the dispatched from pos is tempblocked
	 * @throws BizViolation
	 */
	public void testDispatchValidationForUnladenAutoTruckDispatchedFromPosTempBlocked() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
			// Same scenario as the AGV test above, with the carry CHE turned into an automated
			// ITV.
			_basicInterBlockJobTestData.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
			_basicInterBlockJobTestData.getCarryChe().setCheIsAutomated(true);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			Yard yard = ContextHelper.getThreadYard();
			assertNotNull(yard);

			LocPosition fromPosition = _basicInterBlockJobTestData.getCarryWi().getWiFromPosition();
			assertNotNull(fromPosition);

			StackStatusUtils.markStackTempBlocked(yard, fromPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//UnladenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _unladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertEquals("Expected Error message ", ControlPropertyKeys.DISPATCH_VALIDATE_FROM_POSITION_BLOCKED, bv.getMessageKey());
		}).throwIfError();
	}
	/**
	 * Test to ensure laden dispatch (inbound) is restricted when TO pos is tempblocked
	 * @throws BizViolation
	 */
	public void testDispatchValidationForLadenAgvDispatchedToTempBlockedTP() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			_basicInterBlockJobTestData.dispatchCarryWi();
			_basicInterBlockJobTestData.arriveAgvAtAscToLoad();
			_basicInterBlockJobTestData.completeAscLoadContainerOnAgv();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// The laden dispatch must succeed before any blocking. This shows that the later
			// violation comes only from the blocked TO position.
			WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(_basicInterBlockJobTestData.getCarryWaFromWi(), true);
			//Assert
			assertNotNull(newWorkAssignment);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			Yard yard = ContextHelper.getThreadYard();

			assertNotNull(yard);

			LocPosition toPosition = _basicInterBlockJobTestData.getCarryWi().getWiToPosition();
			assertNotNull(toPosition);

			// The TO position is blocked only after the laden dispatch, so the validator sees a
			// laden CHE heading to a blocked TP.
			StackStatusUtils.markStackTempBlocked(yard, toPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//LadenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _ladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertSpecificError(bv, ControlPropertyKeys.DISPATCH_VALIDATE_TO_POSITION_BLOCKED);
		}).throwIfError();
	}
	/**
	 * Test to ensure laden dispatch (inbound) is restricted when TO pos is tempblocked
	 * @throws BizViolation
	 */
	public void testDispatchValidationForLadenAutoTruckDispatchedToTempBlockedTp() throws BizViolation {
		sessionForYard1111().invokeRunnable(() -> {
			_basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
			_basicInterBlockJobTestData.reset();
			// Same laden scenario with the carry CHE turned into an automated ITV.
			_basicInterBlockJobTestData.getCarryChe().updateCheKindEnum(CheKindEnum.ITV);
			_basicInterBlockJobTestData.getCarryChe().setCheIsAutomated(true);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Arrange
			_basicInterBlockJobTestData.dispatchCarryWi();
			_basicInterBlockJobTestData.arriveAgvAtAscToLoad();
			_basicInterBlockJobTestData.completeAscLoadContainerOnAgv();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment newWorkAssignment = ControlTestUtils.getControlDispatcher().dispatchItvIfLaden(_basicInterBlockJobTestData.getCarryWaFromWi(), true);
			//Assert
			assertNotNull(newWorkAssignment);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			Yard yard = ContextHelper.getThreadYard();

			assertNotNull(yard);

			LocPosition toPosition = _basicInterBlockJobTestData.getCarryWi().getWiToPosition();
			assertNotNull(toPosition);

			StackStatusUtils.markStackTempBlocked(yard, toPosition.getPosBin(), "");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			//Act
			//LadenDispatchValidator.validateDispatch (bizviolation test)
			BizViolation bv = _ladenDispatchValidator.validateDispatch(_basicInterBlockJobTestData.getCarryChe(), _basicInterBlockJobTestData.getCarryWi());

			//Assert
			assertSpecificError(bv, ControlPropertyKeys.DISPATCH_VALIDATE_TO_POSITION_BLOCKED);
		}).throwIfError();
	}

}
