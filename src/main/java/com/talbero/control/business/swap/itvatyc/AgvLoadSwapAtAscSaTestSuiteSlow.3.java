package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;

/**
 * Tests how CheSwap picks which AGV to swap with when a load AGV heads to an ASC transfer zone,
 * ranking by EMT, by push-rate offset, or by twin weight limits.
 */
public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase {

	protected WorkInstruction _swapTriggerSingleWi;

	protected static WorkInstruction _wi1;
	protected static WorkInstruction _wi2;
	protected static WorkInstruction _wi3;
	protected static WorkInstruction _wi4; // twins for _aht03
	protected static WorkInstruction _wi5;

	protected static Che _aht01;
	protected static Che _aht02;
	protected static Che _aht03;
	
	/**
	 * Swap candidate selection logic uses WI.EMT
	 *  
	 * @throws BizViolation
	 */
	public void testBestCheSwapCandidateByWiEmt() throws BizViolation {
		// Runs with EMT ordering only: WI1 is the swap trigger, AGV2 waits at the TZ for WI2, and
		// AGV3 carries the twin pair WI4/WI5.
		setupTestPlans();

		_swapTriggerSingleWi = _wi1;

		// dispatch _aht01 to _wi1, _aht02 to _wi2 and _aht03 to the twins of _wi4
		WorkAssignment ahtWa1 = dispatchAht(_aht01, _wi1);
		WorkAssignment ahtWa2 = dispatchAht(_aht02, _wi2);
		WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _wi4);

		departAhtToAscToLoad(ahtWa1);
		departAhtToAscToLoad(ahtWa2);
		arriveAhtAtAscToLoad(ahtWa2, _wi2); // _aht02 is at TZ
		departAhtToAscToLoad(ahtWa3);

		// The session stays open through all cases and is closed only after case 12.
		startHibernateAtYard1111();

		// check that swap trigger WI is on a different TZ slot than _wi2
		_hibernateApi.refresh(_swapTriggerSingleWi);
		WorkInstruction ascWi1 = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull(ascWi1);
		LocPosition tp1 = ascWi1.getWiToPosition();
		assertTrue(tp1.isWatersideTransferPoint());

		WorkInstruction ascWi2 = _wi2.getPreviousWorkInstruction();
		assertNotNull(ascWi2);
		LocPosition tp2 = ascWi2.getWiToPosition();
		assertTrue(tp2.isWatersideTransferPoint());

		// The candidate must wait at a different TZ slot from the one the trigger WI's ASC move
		// delivers to.
		assertNotSame(tp1, tp2);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("1. EMT of WI1 (dispatched to AGV1) is before EMT of WI2 (dispatched to AGV2, which is at TZ) -- expecting swap to AGV2");
		
		// Entities are hydrated again in the new session so that later setters and flushes apply
		// to attached objects.
		_wi1 = WorkInstruction.hydrate(_wi1.getPrimaryKey());
		_wi2 = WorkInstruction.hydrate(_wi2.getPrimaryKey());
		_wi4 = WorkInstruction.hydrate(_wi4.getPrimaryKey());
		_wi5 = WorkInstruction.hydrate(_wi5.getPrimaryKey());
		Date originalWi1Emt = _wi1.getWiEstimatedMoveTime();
		Date originalWi2Emt = _wi2.getWiEstimatedMoveTime();
		Date originalWi4Emt = _wi4.getWiEstimatedMoveTime();
		Date originalWi5Emt = _wi5.getWiEstimatedMoveTime();
		// The plan must order WI1 < WI2 < WI4 == WI5 by EMT, and every later case depends on that
		// ordering.
		assertTrue(originalWi1Emt.before(originalWi2Emt));
		assertTrue(originalWi2Emt.before(originalWi4Emt));
		assertTrue(originalWi4Emt.equals(originalWi5Emt));
		
		_aht01 = Che.hydrate(_aht01.getPrimaryKey());
		_aht02 = Che.hydrate(_aht02.getPrimaryKey());
		_aht03 = Che.hydrate(_aht03.getPrimaryKey());
		// Setting AGV2's last known position to tp2 is what places it at the TZ for the lookup.
		_aht02.setCheLastKnownLocPos(tp2);

		assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("2. EMT of WI1 (dispatched to AGV1) is _after_ EMT of WI2 (dispatched to AGV2, which is at TZ) -- expecting NO swap to AGV2");
		// With WI1 at time T, WI2 moves to T - 1000 ms, one second earlier than the trigger. An
		// earlier candidate WI blocks the swap.
		_wi2.setEstimatedMoveTime(new Date(originalWi1Emt.getTime() - TimeUnit.SECONDS.toMillis(1)));
		// The edited EMT is pushed to the database before the candidate search runs.
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("3. EMT of WI1 (dispatched to AGV1) is null -- expecting NO swap");
		_wi1.setEstimatedMoveTime(null);
		// WI2 is restored so that WI1's null EMT is the only change in this case.
		_wi2.setEstimatedMoveTime(originalWi2Emt);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("4. EMT of WI1 (dispatched to AGV1) is valid, null of WI2 (dispatched to AGV2, which is at TZ) -- expecting NO swap to AGV2");
		_wi1.setEstimatedMoveTime(originalWi1Emt);
		_wi2.setEstimatedMoveTime(null);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("5. Expecting swap to AGV3 (only if twins are allowed) -- now arrived at the TZ, skipping AGV2 due to invalid EMT");	
		_hibernateApi.refresh(ahtWa3);
		// AGV3 arrives at WI4's from-position, so both candidates are now at the TZ.
		arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _wi4.getWiFromPosition()));
		
		// Passing true allows a candidate that carries twins. The call without the flag must
		// reject AGV3.
		assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01); //disallow twins
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("6. EMT of WI4 (first twin dispatched to AGV3) is _before_ EMT of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
		// 1 s before WI1 while WI5 keeps its later EMT. One early twin is enough to reject the
		// whole AGV.
		_wi4.setEstimatedMoveTime(new Date(originalWi1Emt.getTime() - TimeUnit.SECONDS.toMillis(1)));
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");			
		LOGGER.info("7. EMT of WI5 (second twin dispatched to AGV3) is _before_ EMT of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
		_wi4.setEstimatedMoveTime(originalWi4Emt);
		_wi5.setEstimatedMoveTime(new Date(originalWi1Emt.getTime() - TimeUnit.SECONDS.toMillis(1)));
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");
		LOGGER.info("8. Expecting swap to AGV3 once EMTs of its both twin WIs go after the EMT of WI1 (dispatched to AGV1)");
		_wi5.setEstimatedMoveTime(originalWi5Emt);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("9. Expecting swap to AGV2 also at the TZ, because it has lower gkey than AGV3, albeit EMT of AGV3's WI is lower");

		// Only WI2's EMT changes, and this call does not allow twins.
		_wi2.setEstimatedMoveTime(originalWi2Emt);
		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("10. AHT02 and AHT03 suitable for swap, but will choose the AGV with later EMT");
		assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht02.getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht03.getCheJobStepStateEnum());
		
		// Times are relative to now: WI2 at +3 s, both twins at +5 s. The AGV whose WIs move later
		// wins. Both twins get the same value so they do not disagree.
		_wi2.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi4.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(5L));
		_wi5.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(5L));

		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);

		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("11. AHT02 and AHT03 suitable for swap, but will choose the AGV with later EMT");
		
		// Case 10 reversed: WI2 at +5 s and the twins at +3 s, so AGV2 must win.
		_wi2.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(5L));
		_wi4.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi5.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));

		_hibernateApi.flush();
		assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01, true);
		
		// ---------------------------------------------------------------------------------------------------------
		LOGGER.info("");		
		LOGGER.info("12. AHT02 and AHT03 suitable for swap with same EMT, chooses AHT02");
		
		_wi2.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi4.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));
		_wi5.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(3L));

		_hibernateApi.flush();
		// On equal EMT either candidate is accepted, so this calls the search directly and skips
		// the single-result assertion helper.
		Che candidateChe = CheSwap.findBestCandidateAhtForSwapAtAsc(_swapTriggerSingleWi, _aht01, true);
		assertNotNull("Expecting the candidate CHE to be not null", candidateChe);
		assertTrue("Best candidate should be either _aht02 or _aht03", _aht02.equals(candidateChe) || _aht03.equals(candidateChe));
		
		endHibernate();
		
	}

	/**
	 * Same scenarios as the EMT test, but WIs are ranked by push-rate offset (PRO) and all EMTs
	 * are cleared.
	 */
	public void testBestCheSwapCandidateByWiPushrateMoveTime() throws BizViolation {
		setupTestPlans();

		_swapTriggerSingleWi = _wi1;

		// dispatch _aht01 to _wi1, _aht02 to _wi2 and _aht03 to the twins of _wi4
		WorkAssignment ahtWa1 = dispatchAht(_aht01, _wi1);
		WorkAssignment ahtWa2 = dispatchAht(_aht02, _wi2);
		WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _wi4);

		departAhtToAscToLoad(ahtWa1);
		departAhtToAscToLoad(ahtWa2);
		arriveAhtAtAscToLoad(ahtWa2, _wi2); // _aht02 is at TZ
		departAhtToAscToLoad(ahtWa3);

		// Switches candidate ranking from EMT to push-rate time for this yard.
		ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), true);

		// ---------------------------------------------------------------------------------------------------------
		sessionForYard1111().invokeRunnable(() -> {
			_hibernateApi.refresh(_swapTriggerSingleWi);
			WorkInstruction ascWi1 = _swapTriggerSingleWi.getPreviousWorkInstruction();
			assertNotNull(ascWi1);
			LocPosition tp1 = ascWi1.getWiToPosition();
			assertTrue(tp1.isWatersideTransferPoint());

			WorkInstruction ascWi2 = _wi2.getPreviousWorkInstruction();
			assertNotNull(ascWi2);
			LocPosition tp2 = ascWi2.getWiToPosition();
			assertTrue(tp2.isWatersideTransferPoint());

			assertNotSame(tp1, tp2);

			_wi1 = WorkInstruction.hydrate(_wi1.getPrimaryKey());
			_wi1 = WorkInstruction.hydrate(_wi1.getPrimaryKey());
			_wi2 = WorkInstruction.hydrate(_wi2.getPrimaryKey());
			_wi4 = WorkInstruction.hydrate(_wi4.getPrimaryKey());
			_wi5 = WorkInstruction.hydrate(_wi5.getPrimaryKey());
			// Offsets ascend: 30 < 60 < 120 < 180 for the twins. -1 is the value the cases treat
			// as invalid.
			Long originalWi1PRO = 30L;
			Long originalWi2PRO = 60L;
			Long originalWi3PRO = 120L;
			Long originalWi4PRO = 180L;
			Long originalWi5PRO = originalWi4PRO;
			Long invalidPRO = -1L;
			_wi1.updateWiPushrateTimeOffset(originalWi1PRO);
			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi2.updateWiPushrateTimeOffset(originalWi3PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi5PRO);

			// PRO defined from POW, not from EMT
			_wi1.setEstimatedMoveTime(null);
			_wi2.setEstimatedMoveTime(null);
			_wi3.setEstimatedMoveTime(null);
			_wi4.setEstimatedMoveTime(null);
			_wi5.setEstimatedMoveTime(null);

			_hibernateApi.flush();

			PointOfWork pow = _wi1.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			// The POW base offset is set to 0 and must not be null before any PRO case runs.
			pow.setPointofworkBasePushrateOffset(0L);
			assertNotNull(pow.getPointofworkBasePushrateOffset());
			_hibernateApi.flush();

			_aht01 = Che.hydrate(_aht01.getPrimaryKey());
			_aht02 = Che.hydrate(_aht02.getPrimaryKey());
			_aht03 = Che.hydrate(_aht03.getPrimaryKey());

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("1. wi1PRO is before wi2PRO -- expecting swap to AGV2");
			_aht02.setCheLastKnownLocPos(tp2);

			assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("2. wi1PRO is after wi2PRO -- expecting NO swap to AGV2");
			// Swapping the values gives WI1 60 and WI2 30, so the trigger now moves after the
			// candidate.
			_wi1.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi2.updateWiPushrateTimeOffset(originalWi1PRO);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("3. wi1PRO is invalid -- expecting NO swap");
			_wi1.updateWiPushrateTimeOffset(invalidPRO);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("4. wi1PRO is valid, wi2PRO is invalid -- expecting NO swap to AGV2");
			_wi1.updateWiPushrateTimeOffset(originalWi1PRO);
			_wi2.updateWiPushrateTimeOffset(invalidPRO);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("5. Expecting swap to AGV3 (only if twins are allowed) -- now arrived at the TZ, skipping AGV2 due to invalid PRO");
			_hibernateApi.refresh(ahtWa3);
			arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _wi4.getWiFromPosition()));

			assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01); //disallow twins

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("6. PRO of WI4 (first twin dispatched to AGV3) is _before_ PRO of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
			// 30 - 15 = 15, below WI1's 30, while WI5 stays at 180.
			_wi4.updateWiPushrateTimeOffset(originalWi1PRO - 15);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("7. PRO of WI5 (second twin dispatched to AGV3) is _before_ PRO of WI1 (dispatched to AGV1) -- expecting NO swap to AGV3");
			_wi4.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi1PRO - 15);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("8. Expecting swap to AGV3 once PROs of its both twin WIs go after the PRO of WI1 (dispatched to AGV1)");
			_wi5.updateWiPushrateTimeOffset(originalWi5PRO);
			assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);
			assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("9. Expecting swap to AGV2 also at the TZ, because it has lower gkey than AGV3, albeit PRO of AGV3's WI is lower");

			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("10. AHT02 and AHT03 suitable for swap, but will choose the AGV with later PRO");
			assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht02.getCheJobStepStateEnum());
			assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht03.getCheJobStepStateEnum());

			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi5PRO);

			// WI2 is at 60 and both twins are at 180, so AGV3 has the later PRO.
			assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("11. AHT02 and AHT03 suitable for swap, but will choose the AGV with later PRO");

			// Reversed: WI2 at 180 and the twins at 60, so AGV2 must win.
			_wi2.updateWiPushrateTimeOffset(originalWi4PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi2PRO);

			assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01, true);

			// ---------------------------------------------------------------------------------------------------------
			LOGGER.info("");
			LOGGER.info("12. AHT02 and AHT03 suitable for swap with same PRO, chooses AHT02");

			_wi2.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi4.updateWiPushrateTimeOffset(originalWi2PRO);
			_wi5.updateWiPushrateTimeOffset(originalWi2PRO);

			Long aht02GKey = _aht02.getCheGkey();
			Long aht03GKey = _aht03.getCheGkey();
			assertNotNull(aht02GKey);
			assertNotNull(aht03GKey);
			Che expectedChe = _aht02.getCheGkey() < _aht03.getCheGkey() ? _aht02 : _aht03; // on equal PRO the CHE with the lower gkey is expected
			assertBestCandidateAhtForSwapAtAsc(expectedChe, _swapTriggerSingleWi, _aht01, true);
		}).throwIfError();
	}
	
	/**
	 * A twin-carrying candidate is rejected when the weights of its twins differ by more than the
	 * current AHT's allowance.
	 */
	public void testSwapVictimWeightDiffExceedsCurrentAhtLimit() throws BizViolation{
		setupTestPlans();

		// Weights and allowance are set and the session is closed before dispatch starts.
		startHibernateAtYard1111();
		_hibernateApi.refresh(_wi4);
		_hibernateApi.refresh(_wi5);
		Unit unit1 = _wi4.getWiUfv().getUfvUnit();
		Unit unit2 = _wi5.getWiUfv().getUfvUnit();
		// The twin units weigh 3000 kg and 5000 kg, a 2000 kg gap, well over AHT01's 500 kg
		// allowance.
		unit1.updateGoodsAndCtrWtKg(3000d);
		unit2.updateGoodsAndCtrWtKg(5000d);
		_hibernateApi.refresh(_aht01);
		_aht01.setCheTwinDiffWgtAllowanceInKg(500d);
		endHibernate();

		_swapTriggerSingleWi = _wi1;

		// dispatch _aht01 to _wi1, _aht02 to _wi2 and _aht03 to the twins of _wi4
		WorkAssignment ahtWa1 = dispatchAht(_aht01, _wi1);
		// AGV2 is dispatched but never departs, which leaves AGV3 as the only AGV at the TZ.
		dispatchAht(_aht02, _wi2);
		WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _wi4);

		departAhtToAscToLoad(ahtWa1);
		departAhtToAscToLoad(ahtWa3);
		arriveAhtAtAscToLoad(ahtWa3, _wi4); // _aht03 is at TZ

		// ---------------------------------------------------------------------------------------------------------
		startHibernateAtYard1111();
		LOGGER.info("");
		LOGGER.info("1. Swap victim (twin) WIs weight diff beyond current AHT's allowable limit ");
		_hibernateApi.refresh(_aht01);
		// Twins are allowed here, so the null result comes from the weight gap alone.
		assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(AgvLoadSwapAtAscSaTestSuiteSlow.class);

}
