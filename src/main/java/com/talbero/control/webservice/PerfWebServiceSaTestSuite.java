/*
 * Integration tests that run TOS Groovy web-service code extensions for ASC moves, AGV repositions
 * and container decking against an emulated equipment interface, then check the resulting CHE,
 * work assignment and work instruction state in the database. setUp switches Yard1111 to
 * YARD_MODEL and re-registers the move and decking extensions. Each test then resets its test
 * data, attaches an event-bus callback that records the new work-assignment key into that data,
 * runs an extension through executeMove or a decking helper, and asserts on the outcome. Helpers
 * open and close their own Hibernate sessions, so a caller must end its own session before calling
 * one. Every test except testPerformDecking returns early when the ECI is not initialized.
 */
package com.talbero.control.webservice;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.extension.ArgoExtensionTypes;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class PerfWebServiceSaTestSuite extends AutomationEciEmulationTestCase {

	/**
	 * The JUnit test name is handed straight to the superclass.
	 */
	public PerfWebServiceSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		// The AutoDb emulation helper is the one used to emulate the equipment control interface
		// for this suite.
		return AutoDbEmulationTestHelper.class;
	}

	@Override
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		// These are the ECI adapter type names the superclass may use for this suite.
		return new String[]{"autodb","teams"};
	}

	@Override
	protected void setUp() throws Exception {
		// The superclass setup runs first so the yard context exists before the model is changed
		// and the extensions are replaced in their own sessions.
		super.setUp();
		changeModelForYard1111(YARD_MODEL);
		createPerformMoveExtension();
		createPerformDeckingExtension();
		EventBusTestUtils.setEventDistribution(false);
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	public void testPerformAscMove() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		// Post one job into TOS
		BasicIntraBlockJobTestData data = setupAscTestData(); 
		
		// Create mule test component to wait for specific work assignment to complete, or cancel and reject
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		// The callback must be in place before the move is started, or the WorkAssignment event
		// that supplies the carry work-assignment key would be missed.
		eventBusTestComponent.setEventCallback(getAscMoveCallback(data));
		eventBusTestComponent.setActive(true);
		try {
			// Setup is now complete
			startHibernateAtYard1111();
			// The unit's last known position is read now because performAscMove uses it to work
			// out which slot the CHE should end on.
			UnitFacilityVisit ufv = getUfvFor(data.getUnitId(), getYrd1111().getPrimaryKey());
			// At this point, last known position should be TZ
			LocPosition ufvLastLoc = ufv.getUfvLastKnownPosition();
			// The session is closed here because performAscMove opens and closes its own.
			endHibernate();
			performAscMove(data, false, ufvLastLoc);
			// A session is reopened only so that the endHibernate in the finally block has one to
			// close.
			startHibernateAtYard1111();
		} finally {
			endHibernate();
			// The shared test component is cleared and deactivated so this test's callback cannot
			// receive events from later tests.
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	public void testPerformAscMoveCancelledWithRedispatch() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		// Post one job into TOS
		BasicIntraBlockJobTestData data = setupAscTestData();
		
		// Create mule test component to wait for specific work assignment to complete, or cancel and reject
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		eventBusTestComponent.setEventCallback(getAscMoveCallback(data));
		eventBusTestComponent.setActive(true);
		try {
			// Setup is now complete
			startHibernateAtYard1111();
			UnitFacilityVisit ufv = getUfvFor(data.getUnitId(), getYrd1111().getPrimaryKey());

			// At this point, last known position should be TZ
			LocPosition ufvLastLoc = ufv.getUfvLastKnownPosition();

			// The CHE is loaded only to log its current slot next to the origin, destination and
			// unit position.
			Che che = Che.hydrate(data.getCarryCheGkey());
			LOGGER.debug("Performing move that should result in a cancel : che pos right now = " + che.getCheLastKnownLocPos().getPosSlot() + " : origin = " + data.getOrigin() + " : dest = " + data.getDestination() + " : UFV last pos = " + ufvLastLoc);
			endHibernate();
			// Passing true adds timeoutSecs to the request, so this move is expected to end with a
			// REJECTED work assignment.
			performAscMove(data, true, ufvLastLoc);

			// Last move went active, but abandoned and now starting over, but it should not go exception in this call
			startHibernateAtYard1111();
			// The unit position is read again because the cancelled move may have changed it, and
			// the second move's expected end slot depends on it.
			ufv = getUfvFor(data.getUnitId(), getYrd1111().getPrimaryKey());
			ufvLastLoc = ufv.getUfvLastKnownPosition();
			che = Che.hydrate(data.getCarryCheGkey());
			LOGGER.debug("Performing move that should NOT result in a cancel : che pos right now = " + che.getCheLastKnownLocPos().getPosSlot() + " : origin = " + data.getOrigin() + " : dest = " + data.getDestination() + " : UFV last pos = " + ufvLastLoc);
			endHibernate();
			// This second run sends no timeout and is expected to end with a COMPLETED work
			// assignment.
			performAscMove(data, false, ufvLastLoc);
		} finally {
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	/**
	 * Its name lacks the test prefix carried by the other test methods, so it is meant to be
	 * started by hand as a timing run and not with the suite.
	 */
	public void manualTestExecuteContinuousAscMoves() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		// The perform-move extension is registered again here even though setUp has already done
		// it.
		createPerformMoveExtension();

		startHibernateAtYard1111();

        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        endHibernate();

		String carryCheName = data.getCarryCheName();
		String unitId = data.getUnitId();
		String origin = data.getOrigin();
		String destination = data.getDestination();

		long startTime = ArgoUtils.timeNowMillis();
		// The loop runs 1000 moves of the same unit back and forth: odd counters go origin to
		// destination and even counters go destination to origin, so counter 1 moves A to B and
		// counter 2 moves B back to A.
		for (int counter = 1; counter <= 1000; counter++){
			if (counter % 2 == 0) {
				origin = data.getDestination();
				destination = data.getOrigin();
			} else {
				origin = data.getOrigin();
				destination = data.getDestination();
			}
			long startMove = ArgoUtils.timeNowMillis();

			startHibernateAtYard1111();
			// Each move gets its own session and sends no timeout, so no cancel is requested.
			GeneralN4CodeExtensionResponse response = executeMove(carryCheName, origin, destination, unitId, false, ASC_TIMEOUT_SECONDS);
			assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
			endHibernate();

			long endMove = ArgoUtils.timeNowMillis();
			// duration is the time of this single move, and total is the time since the loop
			// began.
			long duration = (endMove - startMove);
			long total = (endMove - startTime);
			// Warn level is used so the progress lines still appear when debug logging is off.
			LOGGER.warn("----- COMPLETED " + counter + " MOVES ~ LAST DURATION " + duration + " TOTAL DURATION " + total + " -----");
		}
	}

	public void testPerformAgvMove() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		// Post one job into TOS
		BasicAgvRepositionTestData data = setupAgvTestData();

		// Create mule test component to wait for specific work assignment to complete, or cancel and reject
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		eventBusTestComponent.setEventCallback(getAgvMoveCallback(data));
		eventBusTestComponent.setActive(true);
		try {
			// Setup is now complete
			performAgvMove(data, false);

		} finally {
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	public void testPerformAgvMoveCancelledWithRedispatch() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		// Post one job into TOS
		BasicAgvRepositionTestData data = setupAgvTestData();

		// Create mule test component to wait for specific work assignment to complete, or cancel and reject
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		eventBusTestComponent.setEventCallback(getAgvMoveCallback(data));
		eventBusTestComponent.setActive(true);
		try {
			// Setup is now complete
			LOGGER.debug("Performing move that should result in a cancel");
			// The first run passes a timeout so the move is cancelled and its work assignment ends
			// as REJECTED.
			performAgvMove(data, true);
			// Last move went active, but abandoned and now starting over, but it should not go exception in this call
			LOGGER.debug("Performing move that should NOT result in a cancel");
			// The second run, with no timeout, must complete on the redispatched work.
			performAgvMove(data, false);
		} finally {
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	public void testPerformDecking() throws BizViolation {
		// Needed for ASC decking, after decking we have to correct position again
		FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);
		// Turn on debugging for the extensions
		org.apache.log4j.Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
		// Also make code extension logging more verbose
		ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();

		// Post one job into TOS
		BasicIntraBlockJobTestData data = setupAscTestData();

		// Create mule test component to wait for specific work assignment to complete, or cancel and reject
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		// No event callback is set for decking; the component is only activated and then cleared
		// in the finally block.
		eventBusTestComponent.setActive(true);

		startHibernateAtYard1111();
		// The yard key is read inside a session so the live positionable cache can be rebuilt
		// later, after that session has ended.
		Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
		endHibernate();
		try {
			// Setup is now complete
			startHibernateAtYard1111();
			UnitFacilityVisit ufv = getUfvFor(data.getUnitId(), getYrd1111().getPrimaryKey());
			// At this point, last known position should be TZ
			LocPosition ufvLastLoc = ufv.getUfvLastKnownPosition();
			// Decking starts from a transfer-zone position, so a unit found elsewhere is first
			// moved into a transfer zone.
			if (!ufvLastLoc.isTransferZone()) {
				ufvLastLoc = correctUfvPositionToClosestTZ(ufv, ufvLastLoc);
			}
			// Allocations are created only when the position is in a transfer zone; otherwise the
			// call does nothing.
			createAllocationsForUfv(ufv, ufvLastLoc);

			// Clear the cache so it can be rebuilt
			endHibernate();
			// The cache is rebuilt after the session ends so that it picks up the corrected unit
			// position.
			YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

			performDecking(data, false, ufvLastLoc);
			// A session is reopened only so that the endHibernate in the finally block has one to
			// close.
			startHibernateAtYard1111();
		} finally {
			endHibernate();
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	/**
	 * The level-2 ancestor of the current bin is used as the block. The unit is moved to tier 1 of
	 * the transfer-zone bin from the first association returned, with a 20-foot basic length. If
	 * no association exists, the error is logged and the unchanged input position is returned. A
	 * BizViolation from the correction is logged and rethrown.
	 */
	private LocPosition correctUfvPositionToClosestTZ(@NotNull UnitFacilityVisit inUfv, @NotNull LocPosition inCurrentUfvPos) throws BizViolation {
		// Find the transfer zones associated with the current block
		AbstractBin blockBin = inCurrentUfvPos.getPosBin().findAncestorBinAtLevel(2);
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(blockBin);
		if (tzaList.isEmpty()) {
			LOGGER.error("Could not find TZ associations for block " + blockBin.getAbnName());
			return inCurrentUfvPos;
		}
		// Move UFV to the transfer zone
		try {
			AbstractBin tzBlockBin = tzaList.get(0).getTzaTransferZoneBin();
			LocPosition tzPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlockBin, null, EquipBasicLengthEnum.BASIC20, 1L);
			inUfv.correctPosition(tzPosition, false);
			return tzPosition;
		}	catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation);
			throw inBizViolation;
		}
	}

	/**
	 * The target block depends on the unit's current level-2 block: for a transfer-zone block it
	 * is the stowage bin of the first association, and for a stack block it is that block itself.
	 * For any other block, or when no association or middle stack is found, the error is logged
	 * and the input position is returned unchanged.
	 */
	private LocPosition correctUfvPositionToAscBlock(@NotNull UnitFacilityVisit inUfv, @NotNull LocPosition inCurrentUfvPos) throws BizViolation {
		// Stick it in the ASC block
		AbstractBin blockBin = inCurrentUfvPos.getPosBin().findAncestorBinAtLevel(2);
		AbstractYardBlock block = AbstractYardBlock.downcast(blockBin);
		AbstractBin ascBlockBin = null;
		if (block.isTransferZoneBlock()) {
			// We're in the transfer zone, use the associated stowage block
			List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(blockBin);
			if (tzaList.isEmpty()) {
				LOGGER.error("Container in TZ; could not find TZ associations for block " + blockBin.getAbnName());
				return inCurrentUfvPos;
			}
			ascBlockBin = tzaList.get(0).getTzaStowageBin();
		} else if (AbstractBin.isBinInstanceOf(block, StackBlock.class)) {
			ascBlockBin = block;
		} else {
			LOGGER.error("Container in block, not TZ and not stack block: " + blockBin.getAbnName());
			return inCurrentUfvPos;
		}
		// And put it in the middle of the block
		AbstractBlock ascBlock = AbstractBlock.downcast(ascBlockBin);
		// Find a stack near the middle of the block
		long ufvRow = (ascBlock.getMinRow() + ascBlock.getMaxRow()) / 2L;
		long ufvColumn = (ascBlock.getMinColumn() + ascBlock.getMaxColumn()) / 2L;
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, ufvRow);
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, ufvColumn);
		if (stack == null) {
			LOGGER.error("Cannot find stack in the middle of block: " + ascBlock.getAbnName());
			return inCurrentUfvPos;
		}
		// Move UFV
		try {
			// The unit is placed at tier 1 of the chosen stack with a 20-foot basic length.
			LocPosition thePosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), stack, null, EquipBasicLengthEnum.BASIC20, 1L);
			inUfv.correctPosition(thePosition, false);
			return thePosition;
		}	catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation);
			throw inBizViolation;
		}
	}

	/**
	 * The method returns without doing anything unless the position is in a transfer zone whose
	 * first association has a stowage bin that is a block. In that case it creates a test
	 * allocation group covering that block's full range for the unit.
	 */
	private void createAllocationsForUfv(@NotNull UnitFacilityVisit inUfv, @NotNull LocPosition inPosition) {
		if (!inPosition.isTransferZone()) {
			return;
		}
		AbstractBin tzBlock = inPosition.getPosBin().findAncestorBinAtLevel(2);
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(tzBlock);
		if (tzaList.isEmpty()) {
			return;
		}
		AbstractBin ascBlockBin = tzaList.get(0).getTzaStowageBin();
		if (!AbstractBin.isBinInstanceOf(ascBlockBin, AbstractBlock.class)) {
			return;
		}
		AbstractBlock ascBlock = AbstractBlock.downcast(ascBlockBin);

		YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(inUfv, ascBlock);
	}

	/**
	 * These values are sent as timeoutSecs only when a move is set up to be cancelled.
	 */
	private static final int AGV_TIMEOUT_SECONDS = 3;
	private static final int ASC_TIMEOUT_SECONDS = 3;

	/**
	 * The extension runs in one session and the checks run in a fresh one, so the checks read the
	 * state the move committed.
	 */
	private void performAscMove(@NotNull BasicIntraBlockJobTestData inData, boolean inSetUpForCancel, @NotNull LocPosition inUfvLastKnownPos) throws BizViolation {
		startHibernateAtYard1111();

		GeneralN4CodeExtensionResponse response =  executeMove(inData.getCarryCheName(), inData.getOrigin(), inData.getDestination(), inData.getUnitId(), inSetUpForCancel, ASC_TIMEOUT_SECONDS);
		assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		String codeExtentionResponseResult = (String) response.getResult();
		LOGGER.debug("codeExtentionResponseResult = " + codeExtentionResponseResult);
		endHibernate();

		startHibernateAtYard1111();
		Che che = Che.hydrate(inData.getCarryCheGkey());
		String expectedChePosSlotOnFinish;
		// The expected end slot is taken from where the unit already was: if its last known slot
		// equals the destination, the CHE should end at the origin; otherwise it should end at the
		// destination.
		if (inUfvLastKnownPos.getPosSlot().equals(inData.getDestination())) {
			expectedChePosSlotOnFinish = inData.getOrigin();
		} else {
			expectedChePosSlotOnFinish = inData.getDestination();
		}
		assertEquals("ASC " + che + " positions don't match", expectedChePosSlotOnFinish, che.getCheLastKnownLocPos().getPosSlot());
		// Did we leave with work to do?
		assertEquals("ASC " + inData.getCarryCheGkey() + " should have job step state IDLE", CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
		assertEquals("ASC " + inData.getCarryCheGkey() + " should have status WORKING", CheStatusEnum.WORKING, che.getCheStatusEnum());
		LOGGER.debug("Testing state for CHE auto dispatch" +che.getCheSuspendAutoDispatch()+" for " + che);

		UnitFacilityVisit ufv = getUfvFor(inData.getUnitId(), getYrd1111().getPrimaryKey());
		ufv.getUfvLastKnownPosition();

		WaStatusEnum expectedWaStatus;
		if (inSetUpForCancel) {
			expectedWaStatus = WaStatusEnum.REJECTED;
		} else {
			expectedWaStatus = WaStatusEnum.COMPLETED;
		}
		// Only work assignments of this CHE with the expected status are fetched, and the first
		// one is the one checked.
		List<WorkAssignment> was = findWAsForChe(che, expectedWaStatus);
		assertFalse(was.isEmpty());
		WorkAssignment workAssignment = was.get(0);
		if (inSetUpForCancel) {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not rejected", WaStatusEnum.REJECTED, workAssignment.getWorkassignmentStatusEnum());
		} else {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not complete", WaStatusEnum.COMPLETED, workAssignment.getWorkassignmentStatusEnum());
		}
		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(workAssignment);
		assertFalse(wis.isEmpty());
		// The work assignment must carry exactly one work instruction.
		assertEquals(1, wis.size());
		WorkInstruction wi = wis.get(0);
		// The single work instruction may be in either the COMPLETE or the PLANNED stage, whether
		// or not the move was cancelled.
		List<WiMoveStageEnum> expectedWiMoveStageEnums = Arrays.asList(WiMoveStageEnum.COMPLETE, WiMoveStageEnum.PLANNED);
		assertTrue("inSetUpForCancel ? " + inSetUpForCancel + " WI " + wi + " had unexpected move stage " + wi.getWiMoveStage(),
				expectedWiMoveStageEnums.contains(wi.getWiMoveStage()));

		endHibernate();
	}

	private void performDecking(@NotNull BasicIntraBlockJobTestData inData, boolean inSetUpForCancel, @NotNull LocPosition inUfvLastKnownPos) throws BizViolation {
		startHibernateAtYard1111();
		// Decking penalties are set up and committed in their own session before the extension
		// runs.
		ControlTestUtils.setupDeckingPenalties();
		endHibernate();

		startHibernateAtYard1111();
		GeneralN4CodeExtensionResponse response = executeIntraBlockDecking(inData.getUnitId());
		assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		// The inbound decking extension must return a non-empty result, which is then read as the
		// yard slot the unit was decked to.
		assertTrue(!response.getResult().toString().isEmpty());
		String codeExtentionResponseResult = (String) response.getResult();
		LOGGER.debug("codeExtentionResponseResult = " + codeExtentionResponseResult);
		endHibernate();

		// Stick the container in the ASC block to test rehandle in block; the cache then has to be rebuilt again
		startHibernateAtYard1111();
		UnitFacilityVisit ufv = getUfvFor(inData.getUnitId(), getYrd1111().getPrimaryKey());
		// The returned slot string is turned into a yard position, so that the block the unit was
		// decked into can be found.
		LocPosition ufvPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), codeExtentionResponseResult, null, EquipBasicLengthEnum.BASIC20, false);
		// The returned position is not used; only the correction of the unit matters here, and the
		// rebuilt cache below is what later calls see.
		correctUfvPositionToAscBlock(ufv, ufvPos);
		// Clear the cache so it can be rebuilt
		Long yardKey = (Long) ContextHelper.getThreadYardKey();
		endHibernate();
		// The cache is rebuilt after the session ends, so the rehandle decking sees the unit in
		// the ASC block.
		YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

		startHibernateAtYard1111();
		// The rehandle decking must also succeed and return a non-empty result.
		response = executeRehandleDecking(inData.getUnitId());
		assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		assertTrue(!response.getResult().toString().isEmpty());
		codeExtentionResponseResult = (String) response.getResult();
		LOGGER.debug("codeExtentionResponseResult = " + codeExtentionResponseResult);
		endHibernate();
	}

	/**
	 * The unit is looked up by its digits through the unitFinder bean. The found-count check is a
	 * Java assert, so it runs only when assertions are enabled. The visit is then loaded by the
	 * primary key of the first match.
	 */
	private static UnitFacilityVisit getUfvFor(@NotNull String inUnitId, @NotNull Serializable inYardGKey) throws BizViolation {
		// Go fetch the unit
		UnitFinder finder = (UnitFinder)Roastery.getBean("unitFinder");
		SearchResults results = finder.findUfvInYardByDigits(inUnitId, false);
		LOGGER.debug("UFV for " + inUnitId + " : " + results);
		assert(1 == results.getFoundCount());
		return (UnitFacilityVisit)HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
	}

	private void performAgvMove(@NotNull BasicAgvRepositionTestData inData, boolean inSetUpForCancel) throws BizViolation {
		startHibernateAtYard1111();
		// The same transfer-zone slot is sent as both origin and destination, with no container,
		// so the AGV repositions without carrying a unit.
		GeneralN4CodeExtensionResponse response = executeMove(inData.getCheName(), inData.getDestinationTzPosition(),
				inData.getDestinationTzPosition(), null, inSetUpForCancel, AGV_TIMEOUT_SECONDS);
		assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		String codeExtentionResponseResult = (String) response.getResult();
		LOGGER.debug("codeExtentionResponseResult = " + codeExtentionResponseResult);
		endHibernate();

		startHibernateAtYard1111();
		Che agv = Che.hydrate(inData.getCheGkey());
		// On finish the AGV must report the destination transfer-zone slot as its last known
		// position.
		assertEquals("AGV " + inData.getCheGkey() + " positions don't match", inData.getDestinationTzPosition(), agv.getCheLastKnownLocPos().getPosSlot());
		// Did we leave with work to do?
		assertEquals("AGV " + inData.getCheGkey() + " should have job step state IDLE", CheJobStepStateEnum.IDLE, agv.getCheJobStepStateEnum());
		assertEquals("AGV " + inData.getCheGkey() + " should have status WORKING", CheStatusEnum.WORKING, agv.getCheStatusEnum());
		WaStatusEnum expectedWaStatus;
		if (inSetUpForCancel) {
			expectedWaStatus = WaStatusEnum.REJECTED;
		} else {
			expectedWaStatus = WaStatusEnum.COMPLETED;
		}
		LOGGER.debug("Looking for WAs in expected state of " + expectedWaStatus + " for " + agv);
		// The first work assignment of the AGV with the expected status is the one checked.
		List<WorkAssignment> was = findWAsForChe(agv, expectedWaStatus);

		assertFalse(was.isEmpty());
		WorkAssignment workAssignment = was.get(0);
		if (inSetUpForCancel) {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not rejected", WaStatusEnum.REJECTED, workAssignment.getWorkassignmentStatusEnum());
		} else {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not complete", WaStatusEnum.COMPLETED, workAssignment.getWorkassignmentStatusEnum());
		}
		endHibernate();
	}
	/**
	 * The request carries the yard-scope parameters plus the unit as containerId.
	 */
	private static GeneralN4CodeExtensionResponse executeIntraBlockDecking(String inUnitId) {
		Map<String, Object> params = getNewParmsForYardScope();
		params.put("containerId", inUnitId);
		return ArgoExtensionUtils.invokeGeneralN4CodeExtension(PERFORM_INTRABLOCK_DECKING_GROOVY, params);
	}

	/**
	 * This builds the same request as executeIntraBlockDecking, but sends it to the rehandle
	 * decking extension.
	 */
	private static GeneralN4CodeExtensionResponse executeRehandleDecking(String inUnitId) {
		Map<String, Object> params = getNewParmsForYardScope();
		params.put("containerId", inUnitId);
		return ArgoExtensionUtils.invokeGeneralN4CodeExtension(PERFORM_REHANDLE_DECKING_GROOVY, params);
	}

	public void testDataInitialization() {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		// The setup-data extension is registered only by this test, since setUp does not create
		// it.
		createInitializeDataExtension();
		startHibernateAtYard1111();
		Map<String, Object> params = getNewParmsForYardScope();
		// One parameter map is reused, and its command key is overwritten for each reset command;
		// every command must return OK.
		for (String command : RESET_DATA_VALID_COMMANDS) {
			params.put("command", command);
			GeneralN4CodeExtensionResponse response =  ArgoExtensionUtils.invokeGeneralN4CodeExtension(SETUP_TEST_DATA_GROOVY, params);
			assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		}
		endHibernate();
	}

	/**
	 * The AGV test data is fetched and reset in its own committed session, and the session is
	 * closed before the data is returned so the caller starts with none open.
	 */
	private BasicAgvRepositionTestData setupAgvTestData() throws BizViolation {
		// Post one job into TOS

		startHibernateAtYard1111();

		BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestData();
		data.reset();
		endHibernate();


		return data;
	}

	/**
	 * The ASC test data is reset the same way as the AGV data, in its own session that is closed
	 * before return.
	 */
	private BasicIntraBlockJobTestData setupAscTestData() throws BizViolation {
		// Post one job into TOS

		startHibernateAtYard1111();

		BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
		data.reset();
		endHibernate();


		return data;
	}

	/**
	 * These are the commands sent to the setup-data extension, in list order.
	 */
	private static final List<String> RESET_DATA_VALID_COMMANDS = Arrays.asList("reset-ches",
			"reset-ches-move-data"
	);
	/**
	 * Invokes the perform-move code extension.
	 * @param inSetUpForCancel - if true, pass inTimeout as the timeout in seconds after which the move gets cancelled
	 */
	private static GeneralN4CodeExtensionResponse executeMove(String inCheId, String inOrigin, String inDestination, String inUnitId, boolean inSetUpForCancel, int inTimeout) {
		// containerId is set even when the unit id is null, as it is for AGV repositions;
		// timeoutSecs is added only for a cancel run.
		Map<String, Object> params = getNewParmsForYardScope();
		params.put("cheId", inCheId);
		params.put("originLoc", inOrigin);
		params.put("destLoc", inDestination);
		params.put("containerId", inUnitId);
		if (inSetUpForCancel) {
			params.put("timeoutSecs", String.valueOf(inTimeout));
		}
		return ArgoExtensionUtils.invokeGeneralN4CodeExtension(PERFORM_MOVE_GROOVY, params);
	}

	/**
	 * Handle callback from TOS
	 * @param inData AGV test data
	 */
	private static EventCallback getAgvMoveCallback(final BasicAgvRepositionTestData inData) {
		return new EventCallback() {
			public void eventReceived(final MuleEventContext inContext, final Object inComponent) throws Exception {
				MuleMessage message = inContext.getMessage();
				TestCase.assertTrue(message.getPayload() instanceof BaseBusEvent);

				BaseBusEvent inEvent = (BaseBusEvent) message.getPayload();
				// Look for a new work assignment
				if (inData.getWaGkey() == null && ("WorkAssignment").equals(inEvent.getPrimaryEntityName())) {
					Serializable waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					inData.setWaGkey(waGkey);
				}
			}
		};
	}

	/**
	 * Handle callback from TOS
	 * @param inData ASC test data
	 */
	private static EventCallback getAscMoveCallback(final BasicIntraBlockJobTestData inData) {
		return new EventCallback() {
			public void eventReceived(final MuleEventContext inContext, final Object inComponent) throws Exception {
				MuleMessage message = inContext.getMessage();
				TestCase.assertTrue(message.getPayload() instanceof BaseBusEvent);

				BaseBusEvent inEvent = (BaseBusEvent) message.getPayload();
				// Look for a new work assignment
				if (inData.getCarryWaGkey() == null && ("WorkAssignment").equals(inEvent.getPrimaryEntityName())) {
					Serializable waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					inData.setCarryWaGkey(waGkey);
				}
				if (inData.getCarryWiGkey() != null &&
						(WiMoveStageEnum.CARRY_UNDERWAY).equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))) {
					Object thisFieldValue = inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					if (inData.getCarryWiGkey().equals(thisFieldValue)) {
						// The carry work instruction is underway
						PerfWebServiceSaTestSuite.LOGGER.debug("Container was lifted @@@@ ");
					}
				}
			}
		};
	}

	/**
	 * A new map is built on each call, so callers can add their own keys without affecting one
	 * another. The fixed ids scope each extension call to Yard1111.
	 */
	private static Map<String, Object> getNewParmsForYardScope() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("operatorId", "OPR1");
		params.put("complexId", "CPX11");
		params.put("facilityId", "FCY111");
		params.put("yardId", "YRD1111");
		return params;
	}

	private void createInitializeDataExtension() {
		startHibernateAtYard1111();
		// The extension is deleted first so the create call starts with no existing extension of
		// that name.
		ExtensionTestUtils.deleteExtension(SETUP_TEST_DATA_GROOVY);
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, SETUP_TEST_DATA_GROOVY, SETUP_TEST_DATA_GROOVY);
		endHibernate();
	}

	private void createPerformMoveExtension() {
		startHibernateAtYard1111();
		ExtensionTestUtils.deleteExtension(PERFORM_MOVE_GROOVY);
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, PERFORM_MOVE_GROOVY, PERFORM_MOVE_GROOVY);
		endHibernate();
	}

	/**
	 * Both the inbound and the rehandle decking extensions are replaced in one session.
	 */
	private void createPerformDeckingExtension() {
		startHibernateAtYard1111();
		ExtensionTestUtils.deleteExtension(PERFORM_INTRABLOCK_DECKING_GROOVY);
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, PERFORM_INTRABLOCK_DECKING_GROOVY, PERFORM_INTRABLOCK_DECKING_GROOVY);

		ExtensionTestUtils.deleteExtension(PERFORM_REHANDLE_DECKING_GROOVY);
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, PERFORM_REHANDLE_DECKING_GROOVY, PERFORM_REHANDLE_DECKING_GROOVY);
		endHibernate();
	}

	public List<WorkAssignment> findWAsForChe(@NotNull Che inChe, @NotNull WaStatusEnum inWaStatusEnum) throws BizViolation {
		// The work assignments of the CHE with the given status are returned straight from the
		// control finder.
		return getControlFinder().findWorkAssignmentForChe(inChe, inWaStatusEnum);
	}

	/**
	 * These extension names are used both when the extensions are registered and when they are
	 * invoked, so the two must stay the same.
	 */
	private static final String SETUP_TEST_DATA_GROOVY = "SetupTestData";
	private static final String PERFORM_MOVE_GROOVY = "PerfTestMoves";
	private static final String PERFORM_INTRABLOCK_DECKING_GROOVY = "PerformInboundDeckingToBlock";
	private static final String PERFORM_REHANDLE_DECKING_GROOVY = "PerformRehandleDeckingInBlock";

	private static final Logger LOGGER = Logger.getLogger(PerfWebServiceSaTestSuite.class);
	/**
	 * This yard model is applied to Yard1111 in setUp before any extension is registered.
	 */
	private static final String YARD_MODEL = "57951";
}
