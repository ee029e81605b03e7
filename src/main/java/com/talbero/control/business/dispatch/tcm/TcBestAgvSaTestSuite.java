/*
 * Tests how the dispatch precedence validator chooses between two AGVs that claim the same
 * transfer point, or the same lane, of a straddle transfer zone. It covers discharge-only,
 * load-only and mixed discharge/load pairs. Each test builds two moves with test-data builders,
 * advances both to the pre-dispatch step and reads their ITV work assignments. It then hands the
 * validator fixed projected end times: one assignment ends now, the other two minutes later.
 * assertTransferClaimsViolation runs the transfer-claim validator and then a partial mock of
 * ChePrecedenceValidator inside one yard session. It expects no violation for the AGV whose
 * assignment ends first and the "another CHE is more suitable for the lane" violation for the
 * other.
 */
package com.talbero.control.business.dispatch.tcm;

import com.google.common.collect.Lists;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.dispatch.ChePrecedenceValidator;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;

/**
 * The fields used below (_ascBlocksDetails, _cheNameToGkeyMap, _containerSizeType, _baseTest,
 * _compositeValidatorContext, LOGGER) are not declared here and come from the parent suite, which
 * receives the container size type through the constructor.
 */
public class TcBestAgvSaTestSuite extends TcValidatorFailureSaTestSuite {

	public TcBestAgvSaTestSuite(String inContainerSizeType) {
		super(inContainerSizeType);
	}

	@Test
	public void twoAgvsDispatchedForDischargeToSameTransferPoint() throws Exception {
		// Every test starts from the transfer-zone block of the first ASC block, so all moves
		// compete for the same transfer zone.
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		// Index 0 is read in every test and index 1 in the lane tests, so the lane tests need at
		// least two stacks in this lane.
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

		// Both discharge moves get this same position, which makes them claim one transfer point
		// rather than just one lane.
		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
		AbstractTcmTestData dschMove1data = new TcmVesselDschTestData("twoAgvsDispatchedForDischargeToSameTransferPoint")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("ITVV01").setDestination("50011.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		AbstractTcmTestData dschMove2data = new TcmVesselDschTestData("twoAgvsDispatchedForDischargeToSameTransferPoint")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("ITVV01").setDestination("50013.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		// Both moves are advanced before their work assignments are read, so each has an ITV work
		// assignment for getWiItvWa to load; they stop before AGV dispatch, which is what the
		// validator then checks.
		dschMove1data.advanceTo("preDispatchAgv");
		dschMove2data.advanceTo("preDispatchAgv");

		// The two-minute gap is the only thing that ranks the assignments: the mocked
		// getProjectedEndTimeFor returns these dates instead of computed projections.
		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);

		WorkAssignment wa1 = getWiItvWa(dschMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(dschMove2data.getItvWiGkey());

		// Pairs each work assignment with its stubbed end time; here wa1 (AGV01) ends at T and wa2
		// (AGV02) at T plus 2 minutes, so AGV01 ranks first.
		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa1, currTime), Tuple.create(wa2, futureTime));

		// AGV01 finishes earlier, so dispatching it must pass without a violation.
		assertTransferClaimsViolation("AGV01", dschMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, false);
		// AGV02 finishes two minutes later for the same transfer point, so it must be rejected in
		// favour of AGV01.
		assertTransferClaimsViolation("AGV02", dschMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, true);
	}

	@Test
	public void twoAgvsDispatchedForDischargeToSameLane() throws Exception {
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
		// The second discharge move uses the next stack in the same lane, so the points differ but
		// the lane is shared; the expected outcome is the same as for a shared point.
		LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[1]);

		AbstractTcmTestData dschMove1data = new TcmVesselDschTestData("twoAgvsDispatchedForDischargeToSameTransferPoint")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("ITVV01").setDestination("50011.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		AbstractTcmTestData dschMove2data = new TcmVesselDschTestData("twoAgvsDispatchedForDischargeToSameTransferPoint")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("ITVV01").setDestination("50013.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove2);

		dschMove1data.advanceTo("preDispatchAgv");
		dschMove2data.advanceTo("preDispatchAgv");

		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);

		WorkAssignment wa1 = getWiItvWa(dschMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(dschMove2data.getItvWiGkey());

		// Same ranking as the shared-point case: AGV01 at T, AGV02 at T plus 2 minutes.
		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa1, currTime), Tuple.create(wa2, futureTime));

		assertTransferClaimsViolation("AGV01", dschMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, false);
		assertTransferClaimsViolation("AGV02", dschMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, true);
	}

	@Test
	public void twoAgvsDispatchedForLoadToSameTransferPoint() throws Exception {
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

		// Load moves run the other way, from a yard slot to the vessel ITV, and still meet at the
		// transfer zone position.
		AbstractTcmTestData loadMove1data = new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteForSameTp")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("50011.1").setDestination("ITVV01")
				.setEquipmentType(_containerSizeType).setTzLocPosition(tzLocPositionForMove1);

		// A different source slot from move 1 but the same transfer position, so only the transfer
		// point is shared.
		AbstractTcmTestData loadMove2data = new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteForSameTp")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("50012.1").setDestination("ITVV01")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		loadMove1data.advanceTo("preDispatchAgv");
		loadMove2data.advanceTo("preDispatchAgv");

		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);

		WorkAssignment wa1 = getWiItvWa(loadMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(loadMove2data.getItvWiGkey());

		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa1, currTime), Tuple.create(wa2, futureTime));

		// For load moves too, the assignment that ends first (AGV01) passes and the later one
		// (AGV02) is flagged.
		assertTransferClaimsViolation("AGV01", loadMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, false);
		assertTransferClaimsViolation("AGV02", loadMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, true);
	}

	@Test
	public void twoAgvsDispatchedForLoadToSameLane() throws Exception {
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
		LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[1]);

		// Load moves at two different stacks of one lane, the lane-only counterpart of the
		// previous test.
		AbstractTcmTestData loadMove1data = new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteForSameTp")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("50011.1").setDestination("ITVV01")
				.setEquipmentType(_containerSizeType).setTzLocPosition(tzLocPositionForMove1);

		AbstractTcmTestData loadMove2data = new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteForSameTp")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("50012.1").setDestination("ITVV01")
				.setEquipmentType(_containerSizeType).setTzLocPosition(tzLocPositionForMove2);

		loadMove1data.advanceTo("preDispatchAgv");
		loadMove2data.advanceTo("preDispatchAgv");

		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);

		WorkAssignment wa1 = getWiItvWa(loadMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(loadMove2data.getItvWiGkey());

		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa1, currTime), Tuple.create(wa2, futureTime));

		// Same ranking as the other tests: AGV01 at T passes, AGV02 at T plus 2 minutes is
		// flagged.
		assertTransferClaimsViolation("AGV01", loadMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, false);
		assertTransferClaimsViolation("AGV02", loadMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, true);
	}

	@Test
	public void loadAndDschMoveForSameTransferPointAndLoadIsInFuture() throws Exception {
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

		//AGV02 for load move.
		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

		// Mixed pair: AGV01 discharges into the transfer point that AGV02 loads from.
		AbstractTcmTestData dschMove1data = new TcmVesselDschTestData("loadAndDschMoveForSameTransferPointAndLoadIsInFuture")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("ITVV01").setDestination("50011.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		AbstractTcmTestData loadMove2data = new TcmVesselLoadTestData("loadAndDschMoveForSameTransferPointAndLoadIsInFuture")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("50013.1")
				.setEquipmentType(_containerSizeType).setDestination("ITVV01")
				.setTzLocPosition(tzLocPositionForMove1);

		dschMove1data.advanceTo("preDispatchAgv");
		loadMove2data.advanceTo("preDispatchAgv");

		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);


		WorkAssignment wa1 = getWiItvWa(dschMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(loadMove2data.getItvWiGkey());

		// The discharge (wa1) ends at T and the load (wa2) at T plus 2 minutes, so the later load
		// on AGV02 is the one expected to be flagged.
		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa1, currTime), Tuple.create(wa2, futureTime));

		assertTransferClaimsViolation("AGV01", dschMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, false);
		assertTransferClaimsViolation("AGV02", loadMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, true);
	}

	@Test
	public void loadAndDschMoveForSameTransferLaneAndLoadIsInFuture() throws Exception {
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

		//AGV02 for load move.
		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
		// The load uses the second stack in the lane, so the discharge and the load share only the
		// lane.
		LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[1]);

		AbstractTcmTestData dschMove1data = new TcmVesselDschTestData("twoAgvsDispatchedForDischargeToSameTransferPoint")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("ITVV01").setDestination("50011.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		AbstractTcmTestData loadMove2data = new TcmVesselLoadTestData("loadAndDschMoveForSameTransferPointAndLoadIsInFuture")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("50013.1")
				.setEquipmentType(_containerSizeType).setDestination("ITVV01")
				.setTzLocPosition(tzLocPositionForMove2);

		dschMove1data.advanceTo("preDispatchAgv");
		loadMove2data.advanceTo("preDispatchAgv");

		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);

		WorkAssignment wa1 = getWiItvWa(dschMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(loadMove2data.getItvWiGkey());

		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa1, currTime), Tuple.create(wa2, futureTime));

		assertTransferClaimsViolation("AGV01", dschMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, false);
		// The load is later, so AGV02 must get the violation even though its move type differs
		// from AGV01's.
		assertTransferClaimsViolation("AGV02", loadMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, true);
	}

	@Test
	public void loadAndDschMoveForSameTransferPointAndDschIsInFuture() throws Exception {
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

		//AGV02 for load move.
		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

		// The moves are set up the same way as the load-in-future case; only the stubbed end times
		// below swap.
		AbstractTcmTestData dschMove1data = new TcmVesselDschTestData("loadAndDschMoveForSameTransferPointAndLoadIsInFuture")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("ITVV01").setDestination("50011.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		AbstractTcmTestData loadMove2data = new TcmVesselLoadTestData("loadAndDschMoveForSameTransferPointAndLoadIsInFuture")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("50013.1")
				.setEquipmentType(_containerSizeType).setDestination("ITVV01")
				.setTzLocPosition(tzLocPositionForMove1);

		dschMove1data.advanceTo("preDispatchAgv");
		loadMove2data.advanceTo("preDispatchAgv");

		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);


		WorkAssignment wa1 = getWiItvWa(dschMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(loadMove2data.getItvWiGkey());

		// The order is reversed: the load (wa2) ends at T and the discharge (wa1) at T plus 2
		// minutes, so the discharge is now later.
		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa2, currTime), Tuple.create(wa1, futureTime));

		// With the discharge later, AGV01 is now the AGV expected to be rejected, showing the
		// choice follows end time and not move type.
		assertTransferClaimsViolation("AGV01", dschMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, true);
		// AGV02's load ends first, so its dispatch must pass.
		assertTransferClaimsViolation("AGV02", loadMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, false);
	}

	@Test
	public void loadAndDschMoveForSameTransferLaneAndDschIsInFuture() throws Exception {
		long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
		Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

		//AGV02 for load move.
		LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
		LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[1]);

		AbstractTcmTestData dschMove1data = new TcmVesselDschTestData("twoAgvsDispatchedForDischargeToSameTransferPoint")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV01")).setContainerName("TEST0000001").setSource("ITVV01").setDestination("50011.1")
				.setEquipmentType(_containerSizeType)
				.setTzLocPosition(tzLocPositionForMove1);

		AbstractTcmTestData loadMove2data = new TcmVesselLoadTestData("loadAndDschMoveForSameTransferPointAndLoadIsInFuture")
				.setAgvGkey(_cheNameToGkeyMap.get("AGV02")).setContainerName("TEST0000002").setSource("50013.1")
				.setEquipmentType(_containerSizeType).setDestination("ITVV01")
				.setTzLocPosition(tzLocPositionForMove2);

		dschMove1data.advanceTo("preDispatchAgv");
		loadMove2data.advanceTo("preDispatchAgv");

		Date currTime = TimeUtils.getCurrentTime();
		Date futureTime = DateUtils.addMinutes(currTime, 2);

		WorkAssignment wa1 = getWiItvWa(dschMove1data.getItvWiGkey());
		WorkAssignment wa2 = getWiItvWa(loadMove2data.getItvWiGkey());

		// Lane-only version of the reversed case: the load on AGV02 at T, the discharge on AGV01
		// at T plus 2 minutes.
		List<Tuple<WorkAssignment, Date>> waDateList = Lists.newArrayList(Tuple.create(wa2, currTime), Tuple.create(wa1, futureTime));

		// AGV01's discharge ends later in the shared lane, so it is expected to be flagged.
		assertTransferClaimsViolation("AGV01", dschMove1data.getItvWiGkey(), wa1.getWorkassignmentGkey(), waDateList, true);
		assertTransferClaimsViolation("AGV02", loadMove2data.getItvWiGkey(), wa2.getWorkassignmentGkey(), waDateList, false);
	}

	//Reads getWorkassignmentErrorDetails() inside the session so the WorkAssignment is loaded before it is returned.
	private WorkAssignment getWiItvWa(final long inWiGkey){
		// The callable runs on the yard session and its return value is handed back to the test.
		return _baseTest.invokeCallableOnYard1111(() -> {
			WorkAssignment wa = WorkInstruction.hydrate(inWiGkey).getWiItvWorkAssignment();
			wa.getWorkassignmentErrorDetails();
			return wa;
		});
	}

	/**
	 * Inside a yard session, looks up the jobStepManager bean and creates or updates the job step
	 * projection for the instruction's ITV work assignment, using the given horizon time and
	 * revision reason.
	 */
	private void updateJobStepProjection(final long inWiGkey, final Date inHorizonTime, final JobStepRevisionReasonEnum inRevisionReasonEnum) {
		_baseTest.invokeRunnableForYard1111(() -> {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");
			jsm.createOrUpdateJobStepProjection(wi.getWiItvWorkAssignment(), inHorizonTime, inRevisionReasonEnum);
		});
	}

	/**
	 * Runs both validators for one CHE and asserts the precedence result; inViolationThrown
	 * chooses whether a violation must exist and carry the lane-suitability key, or must be
	 * absent.
	 */
	void assertTransferClaimsViolation(String inCheName, long inWiGkey, long inWaGkey, List<Tuple<WorkAssignment, Date>>  inWaDateList, boolean inViolationThrown){
		// Everything runs in one yard session, so the instruction and the CHE hydrated by the
		// validators are loaded in that session.
		_baseTest.invokeRunnableForYard1111(() -> {
			// The transfer-claim validator runs first for the same CHE, assignment and
			// instruction; nothing it returns is kept, and only the precedence validator's result
			// is asserted below.
			runTransferClaimValidator(_cheNameToGkeyMap.get(inCheName), inWaGkey, inWiGkey);


			// The full waDateList is passed for both AGVs, so each run sees both competing
			// assignments and their stubbed end times.
			BizViolation violation1 = runChePrecedenceValidatior(inCheName, inWiGkey, inWaDateList);
			if (inViolationThrown) {
				Assert.assertNotNull("Violation should be thrown", violation1);
				// A non-null violation alone is not enough: it must carry exactly the
				// lane-suitability message key, so a violation raised for another reason fails the
				// test.
				assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_IS_MORE_SUITABLE_FOR_THE_LANE, violation1.getMessageKey());
				LOGGER.info("Dispatch violation found:" + violation1.getMessage());
			} else {
				Assert.assertNull("No violation should be thrown", violation1);
			}
		});
	}

	/**
	 * Builds a fresh partial mock on each call, so expectations from one AGV's check never carry
	 * over to the other's.
	 */
	private BizViolation runChePrecedenceValidatior(String inCheName, long inWiGkey, List<Tuple<WorkAssignment, Date>>  inWaDateList) {
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		// The assignment passed to validateDispatch is re-read from the instruction in the current
		// session, not taken from waDateList.
		WorkAssignment wa = wi.getWiItvWorkAssignment();
		Che che = Che.hydrate(_cheNameToGkeyMap.get(inCheName));
		// Only getProjectedEndTimeFor is mocked; validateDispatch and every other method run their
		// real code, so the real comparison logic is tested against fixed times.
		ChePrecedenceValidator mockValidator = createMockBuilder(ChePrecedenceValidator.class)
				.addMockedMethod("getProjectedEndTimeFor").createMock();
		// Each listed assignment is expected at least once, matched by EasyMock's equals-based
		// argument matching; an assignment queried but not listed makes the mock throw.
		for(Tuple<WorkAssignment, Date> waDate : inWaDateList) {
			expect(mockValidator.getProjectedEndTimeFor(waDate.getFirst())).andReturn(waDate.getSecond()).atLeastOnce();
		}
		// Must follow all expect calls: before replay the mock only records expectations, and
		// calls to it do not return the stubbed dates.
		replay(mockValidator);
		// Calls the real validateDispatch on the mock with the shared composite validator context;
		// the BizViolation it returns, or null, is what the caller asserts.
		BizViolation violation = mockValidator.validateDispatch(_compositeValidatorContext, che, wi, wa);
		// Fails the test if the validator never asked for the projected end time of any listed
		// assignment, so both competing assignments must be considered.
		verify(mockValidator);
		return violation;
	}
}
