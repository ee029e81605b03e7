/*
 * Integration test that runs a twin load and then a twin discharge through the ASC and AGV
 * schedulers, then checks the outgoing TLS requests, work assignments, work instructions, move
 * histories and events. resetTestData builds the load and discharge data across several hibernate
 * sessions and holds the discharge moves back, so the load is picked up first. performTestScenario
 * then runs the load, the discharge and the request checks in that order. The block keys, pool key
 * and QC work assignment keys are kept in fields shared between the phases. emulateQcDischarge
 * must run before identifyAndCompleteDschCtrOffQc and checkWorkAssignments, because it fills
 * _dschQcWaGkeys.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SingleTwinBuildTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.TwinQCDischargeTarget;
import com.talbero.control.beans.tls.TwinQCLoadTarget;
import com.talbero.control.beans.tls.TwinTarget;
import com.talbero.control.beans.tls.UpdateContainerRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.control.integration.BaseQcTwinJobExecutionTestCase;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsQcTwinJobExecutionSaTestSuite extends BaseQcTwinJobExecutionTestCase implements TlsXmlNames {

	/**
	 * Keys of the two QC discharge work assignments, filled by emulateQcDischarge; null until the
	 * discharge phase has started.
	 */
	private Serializable[] _dschQcWaGkeys;
	/**
	 * Pool returned by assignItvPoolForTwinMoves; used by ensureYardPow and by every run of the
	 * advanced AGV scheduler.
	 */
	private Serializable _ahtPoolGKey;
	/**
	 * Block of the load's first origin ASC; -1L when getBlockGKey finds no block of that name.
	 */
	private Serializable _originBlockGKey;
	/**
	 * Block of the discharge's first destination ASC; the ASC scheduler runs on it after the AGV
	 * delivers the twin.
	 */
	private Serializable _destinationBlockGKey;

	private TlsAssertRequests _tlsRequests;
	/**
	 * Chosen from the clock's parity in resetTestData; it drives both the door directions set on
	 * discharge and the DoorOrientation expected in request 7.
	 */
	private boolean _dischargeWithDiffDoors;

	/**
	 * Raises logging for the extension callback and AGV test utilities so scheduler runs leave a
	 * detailed trace.
	 */
	public TlsQcTwinJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		LogUtils.setLogLevel(AbstractExtensionCallback.class, Level.ALL);
		AgvTestUtils.setMoreVerboseLogging(true);
	}

	/**
	 * Picks the door variant, purges AHTs, resets both data sets and lays out the yard, then
	 * positions the carry CHE and prepares the pool, blocks and yard POW. Each phase ends and
	 * restarts the hibernate session before the next. The parity of currentTimeMillis is 0 or 1,
	 * so each run takes one of the two door cases.
	 */
	protected void resetTestData() throws BizViolation {

		// Create different and same door directions alternatively
		_dischargeWithDiffDoors = (System.currentTimeMillis() % 2) == 1;
		// The chosen variant is logged, because request 7's expected DoorOrientation depends on
		// it.
		LOGGER.info(String.format("Running test with %s door directions when discharged", _dischargeWithDiffDoors ? "different" : "same"));

		changeModelForYard1111("631511");
		startHibernateAtYard1111();

		// Purge any AHTs that may exist
		ControlTestUtils.purgeAllAhts();

		// The session is ended and restarted so the purge is finished before the test data is
		// rebuilt.
		endHibernate();
		startHibernateAtYard1111();
		TlsVesselTwinLoadJobTestData twinLoadJobTestData = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		TlsVesselTwinDschJobTestData twinDschJobTestData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();

		// Set before reset(false) is called on the discharge data.
		twinDschJobTestData.setUseFakeQcWaCreation(true);

		twinLoadJobTestData.reset();
		twinDschJobTestData.reset(false);
		ControlTestUtils.layoutYardWithBollards();

		endHibernate();
		startHibernateAtYard1111();
		_tlsRequests = TlsAssertRequests.getNewInstance();

		// Position the carry CHE at the discharge destination TZ
		Che carryChe = twinLoadJobTestData.getCarryChe();
		// Builds a 20-foot yard position at the discharge destination TZ, so the load carry CHE
		// starts where the discharge will end.
		LocPosition originTzPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
				twinDschJobTestData.getDest1TzPosition(), null, EquipBasicLengthEnum.BASIC20, true);
		carryChe.setCheLastKnownLocPos(originTzPosition);

		// Clear the intended CHE of the discharge carry WIs
		twinDschJobTestData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, null);
		twinDschJobTestData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, null);

		// Hands both data sets to the base case; later methods read them back as _loadData and
		// _dschData.
		setData(twinLoadJobTestData, twinDschJobTestData);

		// Must come before ensureYardPow, which hydrates the pool by this key.
		_ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadJobTestData);
		_originBlockGKey = this.getBlockGKey(twinLoadJobTestData.getOrigin1AscBlockName());
		_destinationBlockGKey = this.getBlockGKey(twinDschJobTestData.getDest1AscBlockName());

        // Creates the yard POW for the AGV pool if it is absent.
        ensureYardPow();

		// Delay discharge moves so load will run first
		delayDischargeMoves();

		endHibernate();
	}


	/**
	 * The AHT scheduler is not started automatically; executeTwinLoad and executeTwinDischarge run
	 * it explicitly when each phase is ready.
	 */
	protected boolean shouldStartAhtScheduler() {
		return false;
	}


	/**
	 * Likewise the ASC scheduler runs only on demand, per block, from the two execute methods.
	 */
	protected boolean shouldStartAscScheduler() {
		return false;
	}


	/**
	 * Order matters: the discharge relies on the load having finished, and checkEciRequests
	 * expects requests in load-then-discharge order.
	 */
	@Override
	protected void performTestScenario() throws Exception {
		executeTwinLoad();
		executeTwinDischarge();
		checkEciRequests();
	}


	/**
	 * Checks the ten requests in order: two load ASC fetches, the AGV pick of the twin, the AGV
	 * ground at the QC, the AGV pick at the QC, two container updates, the AGV twin ground, and
	 * two ASC puts. In each load ASC fetch, the other unit is named as the twin container.
	 */
	protected void checkEciRequests()

	{
		// Exactly ten requests; an extra or missing job shifts every index checked below.
		_tlsRequests.log().assertRequestCount(10);

		// The data is held under the base types, so it is cast to reach TLS-specific getters.
		TlsVesselTwinLoadJobTestData loadData = (TlsVesselTwinLoadJobTestData)_loadData;
		TlsVesselTwinDschJobTestData dschData = (TlsVesselTwinDschJobTestData)_dschData;
		//----------------------------     LOAD TZ1 ASC FETCH ----------------------//
		_tlsRequests.assertRequestSent(0)
				.assertRootType(AddJobOrderRequest.class).assertJob()
				.assertJobSteps().save()
				.assertJobStep(JobTypeEnum.PICK.value(), true)
				.assertTypeInstance("Target", SingleTarget.class).restore()
				.assertJobStep(JobTypeEnum.GROUND.value(), true)
				.assertTypeInstance("Target", SingleTwinBuildTarget.class)
				.assertElement("ContainerID").assertAttribute("Name", loadData.getUnit1Id()).up()
				.assertTypeInstance("HandlingPosition", SlotPosition.class)
				.assertElement("Stack")
				.assertElement("AreaID").assertValue(loadData.getOrigin1AscBlockTzName()).up().up().up()

				.assertElement("TwinContainerID").assertAttribute("Name", loadData.getUnit2Id()).up()
				.assertTypeInstance("TwinContainerHandlingPosition", SlotPosition.class)
				.assertElement("Stack")
				.assertElement("AreaID").assertValue(loadData.getOrigin2AscBlockTzName()).up().up().up();
		//----------------------------     LOAD TZ2 ASC FETCH ----------------------//
		_tlsRequests.assertRequestSent(1)
				.assertRootType(AddJobOrderRequest.class).assertJob()
				.assertJobSteps().save()
				.assertJobStep(JobTypeEnum.PICK.value(), true)
				.assertTypeInstance("Target", SingleTarget.class).restore()
				.assertJobStep(JobTypeEnum.GROUND.value(), true)
				.assertTypeInstance("Target", SingleTwinBuildTarget.class)
				.assertElement("ContainerID").assertAttribute("Name", loadData.getUnit2Id()).up()
				.assertTypeInstance("HandlingPosition", SlotPosition.class)
				.assertElement("Stack")
				.assertElement("AreaID").assertValue(loadData.getOrigin2AscBlockTzName()).up().up().up()

				.assertElement("TwinContainerID").assertAttribute("Name", loadData.getUnit1Id()).up()
				.assertTypeInstance("TwinContainerHandlingPosition", SlotPosition.class)
				.assertElement("Stack")
				.assertElement("AreaID").assertValue(loadData.getOrigin1AscBlockTzName()).up().up().up();

		//----------------------------     LOAD AGV1 FETCH ----------------------//
		_tlsRequests.assertRequestSent(2)
				.assertRootType(AddJobOrderRequest.class).assertJob()
				.assertJobSteps()
				.assertJobStep(JobTypeEnum.PICK.value(), true)
				.assertTypeInstance("Target", TwinTarget.class)
				.assertElement("Container1ID").assertAttribute("Name", loadData.getUnit2Id()).up()
				.assertElement("Container2ID").assertAttribute("Name", loadData.getUnit1Id()).up();
		//----------------------------  Assert TWIN LOAD AGV->QCTP GROUND   ---------------------------//

		startHibernateAtYard1111();
		// A session is opened only to navigate from the carry WI to its work queue and berthing.
		WorkInstruction loadCarryWi = loadData.getCarryWi1();
		WorkQueue loadWq = loadCarryWi.getWiWorkQueue();
		// The composition orientation follows from the vessel bow direction and the relative order of the two bays
		CompassDirectionEnum vesselBowDir = CompassDirectionEnum.UNKNOWN;
		// A failure to find the berthing fails the test instead of leaving the bow direction as
		// UNKNOWN.
		try {
			VesselVisitBerthing vvb = getControlManager().findBerthingForVesselWorkQueue(loadWq);
			vesselBowDir = getControlManager().getVesselCompassDirection(vvb);
		} catch (BizViolation inBizViolation) {
			fail("Can't determine vv berthing using loadWq, reason: " + inBizViolation);
		}
		CompassDirectionEnum compositionOrientation = CompassDirectionEnum.UNKNOWN;
		try {
			// The first part of each destination position is read as the bay number. For example,
			// bays 14 and 10 give 14 > 10, so the orientation equals the bow direction. Bays 10
			// and 14, or equal bays, give the opposite direction. A non-numeric part throws and
			// fails the test.
			int bay1 = Integer.valueOf(loadData.getDest1PosParts().getPart(0));
			int bay2 = Integer.valueOf(loadData.getDest2PosParts().getPart(0));
			compositionOrientation = bay1 > bay2 ? vesselBowDir : CompassDirectionUtils.getOppositeDirection(vesselBowDir);
		} catch (Exception inFailed) {
			fail("Can't determine CompositionOrientation, reason: " + inFailed);
		}
		endHibernate();

		// Request 3 puts unit 2 at the front and unit 1 at the back. The orientation computed
		// above is converted to the TLS form before comparison.
		_tlsRequests.assertRequestSent(3)
				.assertRootType(AddJobOrderRequest.class).assertJob()
				.assertElement("CHEID").assertValue(loadData.getCarryCheName()).up()
				.assertJobSteps()
				.assertJobStep(JobTypeEnum.GROUND.value(), true)
				.assertTypeInstance("Target", TwinQCLoadTarget.class)
				.assertElement("QCID").assertValue(loadData.getPutChe1Name()).up()
				.assertElement("VesselVisitID").assertValue(loadData.getDest1CvId()).up()
				.assertElement("WorkQueueID").assertValue(loadWq.getWqName()).up()
				.assertElement("FrontContainerID").assertAttribute("Name", loadData.getUnit2Id()).up()
				.assertElement("FrontContainerLoadInformation").up()
				.assertElement("BackContainerID").assertAttribute("Name", loadData.getUnit1Id()).up()
				.assertElement("BackContainerLoadInformation").up()
				.assertElement("CompositionOrientation").assertValue(TlsCompassDirectionUtil.convertCompass2Orientation(compositionOrientation).value()).up();


		//----------------------------     DSCH AGV PICK AT QC ----------------------//
		startHibernateAtYard1111();
		// The discharge work queue name is read inside a session, then compared after the session
		// ends.
		WorkInstruction dschCarryWi = dschData.getCarryWi1();
		String dschWqName = dschCarryWi.getWiWorkQueue().getWqName();
		endHibernate();
		_tlsRequests.assertRequestSent(4).assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps().save()
				.assertJobStep(JobTypeEnum.PICK.value(), true)
				.assertTypeInstance("Target", TwinQCDischargeTarget.class)
				.assertElement("QCID").assertValue(dschData.getFetchChe1Name()).up()
				.assertElement("VesselVisitID").assertValue(dschData.getOrigin1CvId()).up()
				.assertElement("WorkQueueID").assertValue(dschWqName).up();

		//----------------------------     Containers Updated ----------------------//
		// Unit 2 is updated before unit 1
		_tlsRequests.assertRequestSent(5).assertRootType(UpdateContainerRequest.class)
				.assertElement("UpdateInfo")
				.assertElement("Name").assertAttribute("Name", dschData.getUnit2Id());

		// Request 6 is the second container update and names unit 1.
		_tlsRequests.assertRequestSent(6).assertRootType(UpdateContainerRequest.class)
				.assertElement("UpdateInfo")
				.assertElement("Name").assertAttribute("Name", dschData.getUnit1Id());


		//----------------------------     DSCH AGV TWIN GROUND ----------------------//
		String defaultOrientation = CardinalDirectionEnum.NORTH.value();
		String oppositeOrientation = CardinalDirectionEnum.SOUTH.value();
		// Container 1 is unit 2, always expected facing NORTH. Container 2 is unit 1, expected
		// SOUTH only when the run chose different doors; this matches AFT versus FWD passed in
		// identifyAndCompleteDschCtrOffQc.
		_tlsRequests.assertRequestSent(7)
				.assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps()
				.assertJobStep(JobTypeEnum.GROUND.value(), true)
				.assertTypeInstance("Target", TwinTarget.class)
				.assertElement("Container1ID").assertAttribute("Name", dschData.getUnit2Id()).up()
				.assertElement("Container1HandlingPosition").assertTypeInstance("Stack", FixedStack.class).up().assertElement("Tier").up()
				.assertElement("DoorOrientation").assertValue(defaultOrientation).up().up()
				.assertElement("Container2ID").assertAttribute("Name", dschData.getUnit1Id()).up()
				.assertElement("Container2HandlingPosition").assertTypeInstance("Stack", FixedStack.class).up().assertElement("Tier").up()
				.assertElement("DoorOrientation").assertValue(_dischargeWithDiffDoors ? oppositeOrientation :  defaultOrientation).up();

		//----------------------------     DSCH ASC PUTS ----------------------//
		_tlsRequests.assertRequestSent(8).
				assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps().save()
				.assertJobStep(JobTypeEnum.PICK.value(), true).assertTypeInstance("Target", SingleTarget.class).restore()
				.assertJobStep(JobTypeEnum.GROUND.value(), true).assertTypeInstance("Target", SingleTarget.class)
				.assertElement("ContainerID").assertAttribute("Name", dschData.getUnit1Id()).up();

		// Request 9 is the second ASC put and names unit 2, after request 8 named unit 1.
		_tlsRequests.assertRequestSent(9).
				assertRootType(AddJobOrderRequest.class).assertJob().assertJobSteps().save()
				.assertJobStep(JobTypeEnum.PICK.value(), true).assertTypeInstance("Target", SingleTarget.class).restore()
				.assertJobStep(JobTypeEnum.GROUND.value(), true).assertTypeInstance("Target", SingleTarget.class)
				.assertElement("ContainerID").assertAttribute("Name", dschData.getUnit2Id()).up();
	}


	/**
	 * Expects all ten load and discharge assignments complete. It needs _dschQcWaGkeys, so it is
	 * valid only after the discharge phase has run.
	 */
	@Override
	protected void checkWorkAssignments() {
		startHibernateWithEciUser();

		// Load WAs
		assertWaComplete(_fetchAscLoad1WaGkey);
		assertWaComplete(_fetchAscLoad2WaGkey);
		assertWaComplete(_unladenAgvLoadWaGkey);
		assertWaComplete(_ladenAgvLoadWaGkey);
		// Discharge WAs
		assertWaComplete(_dschQcWaGkeys[0]);
		assertWaComplete(_dschQcWaGkeys[1]);
		assertWaComplete(_unladenAgvDschWaGkey);
		assertWaComplete(_ladenAgvDsch1WaGkey);
		assertWaComplete(_putAscDsch1WaGkey);
		assertWaComplete(_putAscDsch2WaGkey);

		endHibernate();
	}


	/**
	 * Load carry WIs are expected only at CARRY_COMPLETE, while discharge carry WIs must reach
	 * COMPLETE. Fetch and put WIs are checked by key.
	 */
	@Override
	protected void checkWorkInstructions() {
		startHibernateWithEciUser();

		// Load WIs
		assertWiComplete(_fetchLoad1WiGkey);
		assertWiComplete(_fetchLoad2WiGkey);
		WorkInstruction wi;
		wi = _loadData.getCarryWi1();
		assertEquals(WiMoveStageEnum.CARRY_COMPLETE, wi.getWiMoveStage());
		wi = _loadData.getCarryWi2();
		assertEquals(WiMoveStageEnum.CARRY_COMPLETE, wi.getWiMoveStage());

		// Discharge WIs
		WorkInstruction dschCarryWi1 = _dschData.getCarryWi1();
		assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi1.getWiMoveStage());
		WorkInstruction dschCarryWi2 = _dschData.getCarryWi2();
		assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi2.getWiMoveStage());
		assertWiComplete(_putDisch1WiGkey);
		assertWiComplete(_putDisch2WiGkey);

		endHibernate();

		// Called after endHibernate because it opens and closes its own session.
		assertWiMvhsCheIdFields();
	}


	/**
	 * Checks move history CHE ids. Carry WIs expect the AGV twice, then the QC. Fetch WIs expect
	 * their ASC in all three fields. A WI that is null is skipped.
	 */
	protected void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		WorkInstruction fetchWi1 = WorkInstruction.hydrate(_fetchLoad1WiGkey);
		WorkInstruction fetchWi2 = WorkInstruction.hydrate(_fetchLoad2WiGkey);

		WorkInstruction carryWi1 = _loadData.getCarryWi1();
		WorkInstruction carryWi2 = _loadData.getCarryWi2();

		if (carryWi1 != null) {
			assertMoveHistoryCheId(carryWi1, _loadData.getCarryCheName(), _loadData.getCarryCheName(), _loadData.getPutChe1Name());
		}
		if (carryWi2 != null) {
			assertMoveHistoryCheId(carryWi2, _loadData.getCarryCheName(), _loadData.getCarryCheName(), _loadData.getPutChe2Name());
		}
		if (fetchWi1 != null) {
			assertMoveHistoryCheId(fetchWi1, _loadData.getFetchChe1Name(), _loadData.getFetchChe1Name(), _loadData.getFetchChe1Name());
		}
		if (fetchWi2 != null) {
			assertMoveHistoryCheId(fetchWi2, _loadData.getFetchChe2Name(), _loadData.getFetchChe2Name(), _loadData.getFetchChe2Name());
		}

		endHibernate();
	}


	@Override
	protected void checkUnitFacilityVisit() {

	}


	/**
	 * Each call pairs a CHE, the work assignment it worked and a unit id. Both containers share
	 * one AGV assignment per direction. Both discharge puts are checked against put CHE 1.
	 */
	@Override
	protected void checkEcEvents() {
		startHibernateWithEciUser();

		checkAscContainerMoveEvents(_loadData.getFetchChe1Name(), _fetchAscLoad1WaGkey, "TEST0000011");
		checkAscContainerMoveEvents(_loadData.getFetchChe2Name(), _fetchAscLoad2WaGkey, "TEST0000012");

		checkAgvReceiveFromAscEvents(_loadData.getCarryCheName(), _unladenAgvLoadWaGkey, "TEST0000011");
		checkAgvReceiveFromAscEvents(_loadData.getCarryCheName(), _unladenAgvLoadWaGkey, "TEST0000012");

		checkAgvDeliverToQcEvents(_loadData.getCarryCheName(), _ladenAgvLoadWaGkey, "TEST0000011");
		checkAgvDeliverToQcEvents(_loadData.getCarryCheName(), _ladenAgvLoadWaGkey, "TEST0000012");

		checkAgvReceiveFromQcEvents(_dschData.getCarryCheName(), _unladenAgvDschWaGkey, "TEST0000021");
		checkAgvReceiveFromQcEvents(_dschData.getCarryCheName(), _unladenAgvDschWaGkey, "TEST0000022");

		checkAgvDeliverToAscEvents(_dschData.getCarryCheName(), _ladenAgvDsch1WaGkey, "TEST0000021");
		checkAgvDeliverToAscEvents(_dschData.getCarryCheName(), _ladenAgvDsch1WaGkey, "TEST0000022");

		checkAscContainerMoveEvents(_dschData.getPutChe1Name(), _putAscDsch1WaGkey, "TEST0000021");
		checkAscContainerMoveEvents(_dschData.getPutChe1Name(), _putAscDsch2WaGkey, "TEST0000022");

		endHibernate();
	}


	/**
	 * Execute the twin load by running the ASC scheduler on the origin block and then the AGV scheduler,
	 * waiting for each stage to complete.
	 */
	private void executeTwinLoad() {
		// Suspends the discharge carry CHE so that only the load carry AGV takes jobs during this
		// phase.
		resetShuttle(_dschData.getCarryCheGkey(), true);

		// Run the ASC scheduler on the origin block
		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _originBlockGKey);
		// The ASC must finish both fetches before the AGV scheduler is run to carry the twin to
		// the QC.
		waitForCheckListItem(CheckListItem.ASC_LOAD_2_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		runAshAdvancedScheduler();
		waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

	}

	/**
	 * Runs the advanced AHT scheduler over the pool with a fresh test configuration each time.
	 */
	private void runAshAdvancedScheduler() {
		ControlTestUtils.runAdvancedAshScheduler(getTestUserContextAtYrd1111(), _ahtPoolGKey, new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
	}

	/**
	 * Execute the twin discharge: emulate the quay crane discharge, let the AGV carry both containers
	 * to the destination block and wait for the ASC puts to complete.
	 */
	private void executeTwinDischarge() throws Exception {
		resetShuttle(_loadData.getCarryCheGkey(), true); // Suspend the load job carry ash
		resetShuttle(_dschData.getCarryCheGkey(), false); // Not suspended for this discharge

		// Moves the discharge AGV to the origin QC transfer point so it can collect the twin.
		resetCheLocToCollectDischJob();

		// Moves the estimated times to one minute ago, undoing the 90-minute delay set in
		// resetTestData.
		activateDischargeMoves();

		// Emulate QC discharge
		emulateQcDischarge();

		// Listen for the FTCH event of the discharge carry CHE
		startHibernateWithEciUser();
		// The listener is registered before the scheduler runs so the FTCH event cannot be missed.
		ControlTestUtils.listenForEvent(_dschData.getCarryCheName(), "FTCH", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
		endHibernate();

		// Run the AGV scheduler
		runAshAdvancedScheduler();

		// Wait for the FTCH event of the discharge carry CHE
		ControlTestUtils.waitForEvent(_dschData.getCarryCheName(), "FTCH", 120, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);

		// Identify the discharged containers and complete the QC moves
		identifyAndCompleteDschCtrOffQc();
		// The laden job is first awaited as dispatched, then as completed, before the ASC
		// scheduler runs on the destination block.
		waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// Run the ASC scheduler on the destination block
		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _destinationBlockGKey);

		// Stagger the ASC move start times, then wait for both puts to be acknowledged
		reviseAscMoveTimes();
		// Both put acknowledgements are awaited; request 9 exists only after the second one.
		waitForCheckListItem(CheckListItem.ASC_DSCH_1_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
	}


	/**
	 * Dispatches the QC move and moves both containers from vessel to trolley to QC lane. Only
	 * indices 0 and 1 of the returned array are kept, so at least two assignments are assumed.
	 */
	private void emulateQcDischarge() throws Exception {
		startHibernateAtYard1111();

		WorkAssignment[] fetchWa = _dschData.dispatchQcMove();
		_dschData.moveFromVesselToMainTrolley(fetchWa);
		_dschData.moveUnknownFromMainTrolleyToQcLane(fetchWa);
		// The keys are kept instead of the objects because the session ends below;
		// identifyAndCompleteDschCtrOffQc hydrates them again.
		_dschQcWaGkeys = new Serializable[2];
		_dschQcWaGkeys[0] = fetchWa[0].getWorkassignmentGkey();
		_dschQcWaGkeys[1] = fetchWa[1].getWorkassignmentGkey();

		endHibernate();

	}


	/**
	 * Re-hydrates the two QC assignments in a new session, identifies the containers and completes
	 * the QC move. It then sets door directions: the first is AFT for the different-door run and
	 * FWD otherwise, the second is always FWD. The carry WIs' current door directions are passed
	 * in as well.
	 */
	private void identifyAndCompleteDschCtrOffQc() throws Exception {
		startHibernateAtYard1111();

		WorkAssignment[] fetchWa = new WorkAssignment[2];
		fetchWa[0] = WorkAssignment.hydrate(_dschQcWaGkeys[0]);
		fetchWa[1] = WorkAssignment.hydrate(_dschQcWaGkeys[1]);

		_dschData.identifyContainer(fetchWa);
		_dschData.completeQcMove(fetchWa);
		_dschData.updateDoorDirections(_dischargeWithDiffDoors
				? DoorDirectionEnum.AFT : DoorDirectionEnum.FWD,
				DoorDirectionEnum.FWD, _dschData.getCarryWi1().getWiDoorDirection(), _dschData.getCarryWi2().getWiDoorDirection()
		);

		endHibernate();
	}

    /**
     * Finds or creates the POW named "YARD" for the AGV pool, which must already be hydratable
     * from _ahtPoolGKey.
     */
    private void ensureYardPow() {
        ChePool agvPool = ChePool.hydrate(_ahtPoolGKey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }

    /**
     * Sets both discharge carry moves 90 minutes ahead so the scheduler takes the load moves
     * first. Runs inside the caller's session in resetTestData.
     */
    private void delayDischargeMoves() {
		_dschData.getCarryWi1().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 90));
		_dschData.getCarryWi2().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 90));
	}

	/**
	 * Moves both discharge carry times one minute into the past in a session of its own, making
	 * them due at once.
	 */
	private void activateDischargeMoves() {
		startHibernateAtYard1111();
		_dschData.getCarryWi1().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -1));
		_dschData.getCarryWi2().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -1));
		endHibernate();
	}

	/**
	 * Sets or clears the CHE's suspend-auto-dispatch flag and persists it via update in its own
	 * session. Suspended CHEs are kept out of the next scheduler run.
	 */
	private void resetShuttle(Serializable inCheGKey, boolean inSuspend) {
		startHibernateAtYard1111();

		Che ash = Che.hydrate(inCheGKey);
		ash.setCheSuspendAutoDispatch(inSuspend);
		_hibernateApi.update(ash);

		endHibernate();
	}

	/**
	 * Positions the discharge carry AHT at the first origin QC transfer point inside its own
	 * session.
	 */
	private void resetCheLocToCollectDischJob() {
		startHibernateAtYard1111();
		AgvTestUtils.positionAhtAtTz(_dschData.getCarryChe(), _dschData.getOrigin1QcTp());
		endHibernate();
	}


	/**
	 * Returns the block's primary key, or -1L when no block has that name; it needs an open
	 * session, as in resetTestData.
	 */
	@NotNull
	private static Serializable getBlockGKey(String inBlockName) {
		StackBlock block = StackBlock.findStackBlock(inBlockName);
		return block != null ? block.getPrimaryKey() : -1L;
	}

	/**
	 * Gives the ASC move for carry WI 1 a start of now and the one for carry WI 2 a start one
	 * minute later.
	 */
	private void reviseAscMoveTimes() {
		startHibernateAtYard1111();
		updateAscMoveStartTime(_dschData.getCarryWi1(), new Date());
		updateAscMoveStartTime(_dschData.getCarryWi2(), ControlTestUtils.incrementByMinute(new Date(), 1));
		endHibernate();
	}

	/**
	 * Follows the AGV WI to its related ASC WI, then to the scheduled ASC move. The test fails if
	 * either is missing, otherwise the move's start time is set.
	 */
	private static void updateAscMoveStartTime(WorkInstruction inAshWi, Date inStartTime) {
		IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
		WorkInstruction ascWi = getControlFinder().findRelatedAscWi(inAshWi);
		assertNotNull("Asc wi is null", ascWi);
		AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(ascWi.getWiGkey());
		assertNotNull("No Asc move scheduled for " + inAshWi.describeWi(), ascMove);
		ascMove.setAscmoveStartTime(inStartTime);
	}

	/**
	 * Logs the door variant chosen in resetTestData.
	 */
	private static final Logger LOGGER = Logger.getLogger(TlsQcTwinJobExecutionSaTestSuite.class);
}
