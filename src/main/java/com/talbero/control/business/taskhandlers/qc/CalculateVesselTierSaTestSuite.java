/*
 * Runs a quay-crane vessel-load scenario per test and checks which vessel slot, chiefly which
 * tier, each load work instruction ends up in. Each test plans units for load from the yard and
 * attaches them to QC501 through a work assignment. It then feeds crane-handled and
 * crane-identified events to QcTasks and checks the work instruction, the unit visit and any
 * position-updated service event. Helpers open and close their own Hibernate session around each
 * step, so work done by one step is committed before the next step reads it. Che and point-of-work
 * keys are static, so the yard and crane setup runs once and is shared by later tests.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.event.Event;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Before;

/**
 * @noinspection HardCodedStringLiteral
 */
public class CalculateVesselTierSaTestSuite extends BaseVesselLoadPositionTestCase {
	/**
	 * Receives the test name and passes it unchanged to the base test case.
	 */
	public CalculateVesselTierSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	/**
	 * Plan slot 430504 and a tier-less crane report of bay 43, row 05 give the same slot, so no
	 * position-updated event is expected.
	 */
	public void testNoServiceEventForLoadPosSameAsPlanned() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "430504", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);

		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "43", "05", null), "430504");
		assertNoServiceEventExistsForPosChange(wiGkey1);
	}

	/**
	 * Each unit's stow factor is set to its own container id, so the stow factor stored in the
	 * event shows which unit was planned to the slot that was taken.
	 */
	public void testServiceEventFieldChanges() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1, CTR_2);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "430504", _qc501PowGkey);
		Serializable wiGkey2 = planUnitLoad(CTR_2, "DLTR01", "010414.1", "430506", _qc501PowGkey);
		// The first move is started but never placed, so WI2 is placed before WI1 even though WI1
		// was planned to the lower slot 430504.
		initiateQcLoadMove(_che501Gkey, wiGkey1);
		Serializable wa2Gkey = initiateQcLoadMove(_che501Gkey, wiGkey2);

		// The stow factors must be committed in their own session before the crane event is
		// processed, or the event could not record them.
		startHibernateAtYard1111();
		WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
		WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
		UnitFacilityVisit ufv1 = wi1.getWiUfv();
		UnitFacilityVisit ufv2 = wi2.getWiUfv();
		ufv1.setFieldValue(UnitField.UFV_STOW_FACTOR, CTR_1);
		ufv2.setFieldValue(UnitField.UFV_STOW_FACTOR, CTR_2);
		endHibernate();

		// WI2 was planned to 430506 but is placed at 430504, which was CTR_1's planned slot. The
		// event must therefore hold the old slot 430506 and CTR_1's stow factor.
		assertLoadBeforeIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "43", "05", null), "430504");
		assertServiceEventExistsForPosChange(wiGkey2, "430506", CTR_1);
	}

	/**
	 * CTR_1 sits at 430504 on the other visit, DLTR02. The expected stow factor is CTR_2's, so the
	 * calculation is expected to consider only units planned to the visit being loaded.
	 */
	public void testStowFactorOfUfvPlannedToSameVisit() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeAllUnitsOnVessel("DLTR02");
		purgeUnits(CTR_1, CTR_2, CTR_3);
		// invokeRunnable runs the lambda in a yard 1111 session, and throwIfError makes any
		// failure in it fail the test.
		sessionForYard1111().invokeRunnable(() -> createUnitOnVessel(CTR_1, "DLTR02", "430504")).throwIfError();

		Serializable wiGkey2 = planUnitLoad(CTR_2, "DLTR01", "010414.1", "430504", _qc501PowGkey);
		Serializable wiGkey3 = planUnitLoad(CTR_3, "DLTR01", "010414.1", "430506", _qc501PowGkey);
		initiateQcLoadMove(_che501Gkey, wiGkey2);
		Serializable wa3Gkey = initiateQcLoadMove(_che501Gkey, wiGkey3);

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
			WorkInstruction wi3 = WorkInstruction.hydrate(wiGkey3);
			// Move numbers 1 and 2 give the two instructions a fixed order alongside their stow
			// factors.
			wi2.updateWiMoveNumber(1d);
			wi3.updateWiMoveNumber(2d);
			UnitFacilityVisit ufv2 = wi2.getWiUfv();
			UnitFacilityVisit ufv3 = wi3.getWiUfv();
			ufv2.setFieldValue(UnitField.UFV_STOW_FACTOR, CTR_2);
			ufv3.setFieldValue(UnitField.UFV_STOW_FACTOR, CTR_3);
		}).throwIfError();

		assertLoadBeforeIdentification(wa3Gkey, wiGkey3, CTR_3, getEciPosSlot("DLTR01", "43", "05", null), "430504");
		assertServiceEventExistsForPosChange(wiGkey3, "430506", CTR_2);
	}

	/**
	 * When the crane reports bay, row and tier, and they match the plan, the slot stays 430504
	 * both before and after identification, and no event is raised.
	 */
	public void testEciReportsBayRowTierForUnidentifiedCtr() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "430504", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);

		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "43", "05", "04"), "430504");
		assertNoServiceEventExistsForPosChange(wiGkey1);
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "43", "05", "04"), "430504");
	}

	/**
	 * The report has no tier, so a tier is calculated. With nothing else in bay 43, row 05 the
	 * result is 430504 instead of the planned 430508, and the event records 430508 with no stow
	 * factor.
	 */
	public void testEciReportsBayRowForUnidentifiedCtr() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "430508", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);

		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "43", "05", null), "430504");
		assertServiceEventExistsForPosChange(wiGkey1, "430508", null);
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "43", "05", null), "430504");
	}

	/**
	 * CTR_2 already occupies 410504, so the later report of bay 41, row 05 must be given the tier
	 * above it, 410506.
	 */
	public void testLoadWithDuplicatePosUpdatedEvents() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1, CTR_2);
		startHibernateAtYard1111();
		createUnitOnVessel(CTR_2, "DLTR01", "410504");
		endHibernate();

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "430508", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);

		// The same work assignment is reported three times with different bays. The slot follows
		// each report: 430504, 450508, then 410506.
		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "43", "05", null), "430504");
		//should send out event for planned position update
		assertServiceEventExistsForPosChange(wiGkey1, "430508", null);

		// The event is still expected to record the first planned slot, 430508, not 430504 from
		// the earlier report.
		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "45", "05", null), "450508");
		//should NOT send out event for duplicate planned position update
		assertServiceEventExistsForPosChange(wiGkey1, "430508", null);

		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "41", "05", null), "410506");
		//should NOT send out event for duplicate planned position update
		assertServiceEventExistsForPosChange(wiGkey1, "430508", null);

		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "41", "05", null), "410506");
	}

	/**
	 * One unit already sits at 331282, so a tier-less report of bay 33, row 12 lands one tier up
	 * at 331284 rather than the planned bay 35 slot.
	 */
	public void testOneWiWithOneUfvInStack() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1, CTR_2);
		startHibernateAtYard1111();
		createUnitOnVessel(CTR_1, "DLTR01", "331282");
		endHibernate();

		Serializable wiGkey1 = planUnitLoad(CTR_2, "DLTR01", "010414.1", "351282", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);

		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_2, getEciPosSlot("DLTR01", "33", "12", null), "331284");
		assertServiceEventExistsForPosChange(wiGkey1, "351282", null);
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_2, getEciPosSlot("DLTR01", "33", "12", null), "331284");
	}

	/**
	 * Checks that a tier given to a move is freed when that move goes back to planned.
	 */
	public void testTierCalcIgnoresContainerMovedFromStack() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1, CTR_2, CTR_3);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "430504", _qc501PowGkey);
		Serializable wiGkey2 = planUnitLoad(CTR_2, "DLTR01", "011214.1", "430506", _qc501PowGkey);
		Serializable wiGkey3 = planUnitLoad(CTR_3, "DLTR01", "011614.1", "430508", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);
		Serializable wa2Gkey = initiateQcLoadMove(_che501Gkey, wiGkey2);
		Serializable wa3Gkey = initiateQcLoadMove(_che501Gkey, wiGkey3);

		// WI1 gets 390402 and WI3 gets 390404, stacking in the order of the reports.
		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "39", "04", null), "390402");
		assertLoadBeforeIdentification(wa3Gkey, wiGkey3, CTR_3, getEciPosSlot("DLTR01", "39", "04", null), "390404");
		startHibernateAtYard1111();
		// WI3 goes back to PLANNED and is no longer almost current. With that state committed, it
		// should no longer hold 390404 in the stack.
		WorkInstruction wi3 = WorkInstruction.hydrate(wiGkey3);
		wi3.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		wi3.setFieldValue(MovesField.WI_IS_ALMOST_CURRENT, false);
		endHibernate();
		// WI2 therefore receives 390404, the tier WI3 had held, instead of 390406.
		assertLoadBeforeIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "39", "04", null), "390404");
		assertLoadAfterIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "39", "04", null), "390404");
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "39", "04", null), "390402");
	}

	/**
	 * Five tier-less reports at bay 39, row 04 fill tiers 02 through 10 in the order of the
	 * reports (WI4, WI1, WI5, WI3, WI2), not in the order planned.
	 */
	public void testTierCalcBelowDeckPriorMovesUnidentified() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1, CTR_2, CTR_3, CTR_4, CTR_5);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "430504", _qc501PowGkey);
		Serializable wiGkey2 = planUnitLoad(CTR_2, "DLTR01", "011214.1", "430506", _qc501PowGkey);
		Serializable wiGkey3 = planUnitLoad(CTR_3, "DLTR01", "011614.1", "430508", _qc501PowGkey);
		Serializable wiGkey4 = planUnitLoad(CTR_4, "DLTR01", "012214.1", "430510", _qc501PowGkey);
		Serializable wiGkey5 = planUnitLoad(CTR_5, "DLTR01", "010814.1", "430512", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);
		Serializable wa2Gkey = initiateQcLoadMove(_che501Gkey, wiGkey2);
		Serializable wa3Gkey = initiateQcLoadMove(_che501Gkey, wiGkey3);
		Serializable wa4Gkey = initiateQcLoadMove(_che501Gkey, wiGkey4);
		Serializable wa5Gkey = initiateQcLoadMove(_che501Gkey, wiGkey5);

		assertLoadBeforeIdentification(wa4Gkey, wiGkey4, CTR_4, getEciPosSlot("DLTR01", "39", "04", null), "390402");
		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "39", "04", null), "390404");
		assertLoadBeforeIdentification(wa5Gkey, wiGkey5, CTR_5, getEciPosSlot("DLTR01", "39", "04", null), "390406");
		assertLoadBeforeIdentification(wa3Gkey, wiGkey3, CTR_3, getEciPosSlot("DLTR01", "39", "04", null), "390408");
		assertLoadBeforeIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "39", "04", null), "390410");
		// Identification happens in a different order, and each instruction completes in the tier
		// it got before identification.
		assertLoadAfterIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "39", "04", null), "390410");
		assertLoadAfterIdentification(wa3Gkey, wiGkey3, CTR_3, getEciPosSlot("DLTR01", "39", "04", null), "390408");
		assertLoadAfterIdentification(wa5Gkey, wiGkey5, CTR_5, getEciPosSlot("DLTR01", "39", "04", null), "390406");
		assertLoadAfterIdentification(wa4Gkey, wiGkey4, CTR_4, getEciPosSlot("DLTR01", "39", "04", null), "390402");
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "39", "04", null), "390404");
	}

	/**
	 * WI1 is CARRY_COMPLETE before any crane event, and WA2 is started first. Both loads go
	 * straight to identification without a prior report.
	 */
	public void testTierCalcAboveDeckPriorMovesCarryComplete() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1, CTR_2);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "330782", _qc501PowGkey);
		Serializable wiGkey2 = planUnitLoad(CTR_2, "DLTR01", "011214.1", "330784", _qc501PowGkey);
		startHibernateAtYard1111();
		WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
		wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
		endHibernate();
		Serializable wa2Gkey = initiateQcLoadMove(_che501Gkey, wiGkey2);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);

		// WI2, planned for 330784, completes first and takes 330782. WI1, planned for 330782, then
		// takes 330784, so the tier follows the order of completion.
		assertLoadAfterIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "33", "07", null), "330782");
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "33", "07", null), "330784");
	}

	/**
	 * CTR_3 is planned to 330786 but never gets a work assignment. WI5 is planned to bay 35 yet is
	 * reported at bay 33.
	 */
	public void testTierCalcAboveDeckPriorMovesUnidentified() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeUnits(CTR_1, CTR_2, CTR_3, CTR_4, CTR_5);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "DLTR01", "010414.1", "330782", _qc501PowGkey);
		Serializable wiGkey2 = planUnitLoad(CTR_2, "DLTR01", "011214.1", "330784", _qc501PowGkey);
		planUnitLoad(CTR_3, "DLTR01", "011614.1", "330786", _qc501PowGkey);
		Serializable wiGkey4 = planUnitLoad(CTR_4, "DLTR01", "012214.1", "330788", _qc501PowGkey);
		Serializable wiGkey5 = planUnitLoad(CTR_5, "DLTR01", "010814.1", "350782", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);
		Serializable wa2Gkey = initiateQcLoadMove(_che501Gkey, wiGkey2);
		Serializable wa4Gkey = initiateQcLoadMove(_che501Gkey, wiGkey4);
		Serializable wa5Gkey = initiateQcLoadMove(_che501Gkey, wiGkey5);

		// Reports in the order WI5, WI2, WI1, WI4 give tiers 82, 84, 86 and 88 in bay 33, row 07.
		// WI1 therefore takes 330786, the slot planned for CTR_3.
		assertLoadBeforeIdentification(wa5Gkey, wiGkey5, CTR_5, getEciPosSlot("DLTR01", "33", "07", null), "330782");
		assertLoadBeforeIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "33", "07", null), "330784");
		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "33", "07", null), "330786");
		assertLoadBeforeIdentification(wa4Gkey, wiGkey4, CTR_4, getEciPosSlot("DLTR01", "33", "07", null), "330788");
		assertLoadAfterIdentification(wa2Gkey, wiGkey2, CTR_2, getEciPosSlot("DLTR01", "33", "07", null), "330784");
		assertLoadAfterIdentification(wa5Gkey, wiGkey5, CTR_5, getEciPosSlot("DLTR01", "33", "07", null), "330782");
		assertLoadAfterIdentification(wa4Gkey, wiGkey4, CTR_4, getEciPosSlot("DLTR01", "33", "07", null), "330788");
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("DLTR01", "33", "07", null), "330786");
	}

	/**
	 * The QC is told to place a container in a slot that doesn't exist within the vessel visit
	 * (bay/row/tier 99). The load should still be handled and tier calculated.
	 */
	public void testBargeLoadAutoDbSpecifiesInvalidSlot() throws BizViolation {
		purgeAllUnitsOnVessel("RMCU01");
		purgeUnits(CTR_1);

		Serializable wiGkey1 = planUnitLoad(CTR_1, "RMCU01", "010141.1", "010382", _qc501PowGkey);
		Serializable wa1Gkey = initiateQcLoadMove(_che501Gkey, wiGkey1);

		// Neither the tier-less report nor the full bay/row/tier report of 99 changes the planned
		// slot 010382, and neither raises an event.
		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("RMCU01", "99", "99", null), "010382");
		assertNoServiceEventExistsForPosChange(wiGkey1);
		assertLoadBeforeIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("RMCU01", "99", "99", "99"), "010382");
		assertNoServiceEventExistsForPosChange(wiGkey1);
		// Once identified, the work instruction and the unit's last known position both end at
		// slot 01A.
		assertLoadAfterIdentification(wa1Gkey, wiGkey1, CTR_1, getEciPosSlot("RMCU01", "99", "99", "99"), "01A");
	}

	@Override
	@Before
	public void setUp() throws Exception {
		// The yard model is applied before every test, while the block below runs only while the
		// static point-of-work key is still null.
		super.setUp();

		changeModelForYard1111(YARD_MODEL_CODE);
		// The static key is set by initYardAndChe, so the one-time setup runs once per JVM for
		// this class.
		if (_qc501PowGkey == null) {
			AutomationTestUtils.disableAutomationFeatures();
			EventBusTestUtils.setEventDistribution(false);

			// Debug logging for QcTasks and VesselLoadHandler shows the tier calculation in the
			// test log.
			Logger.getLogger(QcTasks.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(VesselLoadHandler.class.getName()).setLevel(Level.DEBUG);
			initYardAndChe();
			setupTestVesselVisits();
		}
		startHibernateAtYard1111();
		// Moves and history are purged before every test, so work instructions and events left by
		// an earlier test cannot affect tier calculation or event lookup.
		purgeMovesAndHistory();
		endHibernate();
	}

	/**
	 * Sets up the ASC block and che and the QC che with its point of work in yard 1111.
	 */
	private void initYardAndChe() {
		// Both keys are read inside the session and stored in static fields, so later tests reuse
		// them without opening a session.
		startHibernateAtYard1111();

		// Get the ASC block and ASC che
		ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01");

		// Get the QC che
		Che qc501Che = ControlTestUtils.initQcChe(QC501, QC501_TZ);
		_che501Gkey = qc501Che.getCheGkey();
		// The point of work is looked up by the QC's che id in the current thread's yard. Its key
		// is what planUnitLoad later uses to load the point of work.
		_qc501PowGkey = PointOfWork.findPointOfWorkByQCCheId(qc501Che.getCheId(), ContextHelper.getThreadYard())
				.getPointofworkGkey();
		assertNotNull(_qc501PowGkey);

		endHibernate();
	}

	/**
	 * Mimics an ECI event in which the crane moves the unit from its main trolley into the vessel slot.
	 */
	private void placeContainerInVesselSlot(Serializable inWaGkey, String inUnitRef, String inEciVesselSlot) throws BizViolation {
		// The caller must already have a session open. The move is always reported as coming from
		// the QC main trolley position, with an unknown lift mode and the current time.
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		EciPosition prevPos = getEciPositionFor(AUTODB_POS_QC_MAIN_TROLLEY);
		EciPosition currPos = getEciPositionFor(inEciVesselSlot);
		_qcTasks.processQcKnownCntrHandled(wa, inUnitRef, null, prevPos, currPos,
				EciCraneLiftMode.UNKNOWN, null, ArgoUtils.timeNow());
	}

	private void identifyContainer(Serializable inWaGkey, String inUnitRef, String inUnitId) throws BizViolation {
		// The unit reference is passed in both reference arguments together with the real
		// container id, and the optional arguments are null.
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		_qcTasks.processQcKnownCntrIdentified(wa, inUnitRef, inUnitRef, inUnitId, null, null, EciCraneLiftMode.UNKNOWN, null);
	}

	/**
	 * Builds a vessel position on the given visit with an AFT door direction. It stores that
	 * position as both the arrival position and the last known cargo position. A session must be
	 * open for the hydrate and the save.
	 */
	private static void recordUfvOnVesselSlot(Long inUfvGkey, String inCvId, String inVesselSlot) throws BizViolation {
		UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
		CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, inCvId);
		LocPosition vesselPosition = LocPosition.createLocPosition(cv, inVesselSlot, DoorDirectionEnum.AFT.getKey());
		ufv.updateArrivePosition(vesselPosition);
		ufv.updateLastKnownPositionForCargo(vesselPosition);
		HibernateApi.getInstance().saveOrUpdate(ufv);
	}

	/**
	 * Get the a container into the yard and planned for load on a vessel
	 *
	 * @return The gkey of the newly planned work instruction
	 */
	private Serializable planUnitLoad(String inUnitId,
	                                  String inCvId,
	                                  String inOrigin,
	                                  String inVesselSlot,
	                                  Serializable inPowGkey) throws BizViolation {
		startHibernateAtYard1111();

		// The point of work is loaded by its key in the same session that creates the instruction.
		PointOfWork pow = (PointOfWork)_hibernateApi.load(PointOfWork.class, inPowGkey);

		// Get a container to place on the vessel
		ControlTestUtils.purgeUnit(inUnitId);
		// Any unit with this id is purged first, so a plan for the same id cannot collide with an
		// earlier one.
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "4200", inOrigin);

		// Create a work instruction and put underway
		WorkInstruction wi = ControlTestUtils.planUnitLoad(uyv, inCvId, inVesselSlot, pow);
		// PUT_UNDERWAY is the stage that assertWiNotComplete expects to remain until the container
		// is identified.
		wi.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);

		// Bump the unit to the QC's platform
		StackBlock qcPlatformBlock = ControlUtils.getQcPlatformBlock(QC501);
		assertNotNull(qcPlatformBlock);
		// The unit is moved onto the QC501 platform block, so it starts from the crane side rather
		// than from a yard stack.
		getUnitManager().bumpUnit(uyv.getUyvUfv(), qcPlatformBlock.getAbnName());
		endHibernate();

		return wi.getWiGkey();
	}

	private Serializable initiateQcLoadMove(Long inCheGkey, Serializable inWiGkey) {
		startHibernateAtYard1111();
		// Each call creates a new accepted QC_MOVE assignment on the given crane. The order of
		// calls across instructions sets which moves are active when the crane reports.
		Che che = Che.hydrate(inCheGkey);

		// At this point, WI is planned, we need to prep the container to be grabbed by the crane
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);

		// Create a qcMove work assignment and associate it with the work instruction
		WorkAssignment wa = WorkAssignment.create(che, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
		Serializable waGkey = wa.getWorkassignmentGkey();
		assertNotNull("WorkAssignment is null", wa);
		wi.updateWiCheWorkAssignment(wa);
		// Refreshes the instruction's dispatch fields for this crane before it is saved with the
		// new assignment.
		getControlDispatcher().updateWorkInstructionDispatchFields(wi, che, null);
		HibernateApi.getInstance().saveOrUpdate(wi);

		endHibernate();
		return waGkey;
	}

	private void assertLoadBeforeIdentification(Serializable inWaGkey, Serializable inWiGkey,
	                                            String inCtrId, String inEciPosSlot,
	                                            String inExpectedWiPosSlot) throws BizViolation {
		// Only a crane-handled event is sent, without identification, so the instruction should
		// stay underway with a calculated or reported slot.
		startHibernateAtYard1111();
		placeContainerInVesselSlot(inWaGkey, getUnitRef(inCtrId), inEciPosSlot);
		endHibernate(); // to ensure position change is persisted

		// A fresh session reads the committed state rather than objects cached in the session that
		// processed the event.
		startHibernateAtYard1111();
		assertWiNotComplete(inWiGkey, inExpectedWiPosSlot);
		endHibernate();
	}

	private void assertLoadAfterIdentification(Serializable inWaGkey, Serializable inWiGkey,
	                                           String inCtrId, String inEciPosSlot,
	                                           String inExpectedWiPosSlot) throws BizViolation {
		startHibernateAtYard1111();
		// Identification comes before placement in the same session, so the placement is processed
		// for a known container and should complete the move.
		identifyContainer(inWaGkey, getUnitRef(inCtrId), inCtrId);
		placeContainerInVesselSlot(inWaGkey, getUnitRef(inCtrId), inEciPosSlot);
		endHibernate(); // to ensure position change is persisted

		startHibernateAtYard1111();
		assertWiComplete(inWiGkey, inExpectedWiPosSlot);
		endHibernate();
	}

	private void assertWiNotComplete(Serializable inWiGkey, String inExpectedSlot) {
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		// A placed but unidentified load must keep PUT_UNDERWAY and the almost-current flag, and
		// the instruction's slot must already equal the expected slot.
		assertEquals("Work instruction should still be ",
				WiMoveStageEnum.PUT_UNDERWAY, wi.getWiMoveStage());
		assertEquals("Work instruction position should be ",
				inExpectedSlot, wi.getWiPosition().getPosSlot());
		assertTrue("Work instruction should be marked almost current ",
				wi.getWiIsAlmostCurrent());
	}

	private void assertWiComplete(Serializable inWiGkey, String inExpectedSlot) {
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		// A completed load must show COMPLETE, a loaded unit visit, and a unit last known position
		// whose slot equals the instruction's slot.
		assertEquals("Work instruction should still be ",
				WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
		assertEquals("Work instruction position should be ",
				inExpectedSlot, wi.getWiPosition().getPosSlot());

		UnitFacilityVisit ufv = wi.getWiUfv();
		assertEquals("Ufv should be in loaded state ",
				UfvTransitStateEnum.S60_LOADED, ufv.getUfvTransitState());
		LocPosition position = ufv.getUfvLastKnownPosition();
		assertEquals("UFV position should match ", inExpectedSlot, position.getPosSlot());
	}

	private void assertServiceEventExistsForPosChange(Serializable inWiGkey,
	                                                  String inOriginalPlannedSlot,
	                                                  String inStowFactorOfUfvOriginallyPlannedToPosition) {
		// Passing null as the stow factor asserts that the event carries no stow factor change, or
		// a null new value.
		assertServiceEventForPosChange(inWiGkey, true, inOriginalPlannedSlot, inStowFactorOfUfvOriginallyPlannedToPosition);
	}

	private void assertNoServiceEventExistsForPosChange(Serializable inWiGkey) {
		assertServiceEventForPosChange(inWiGkey, false, null, null);
	}

	private void assertServiceEventForPosChange(Serializable inWiGkey, boolean inExpectEvent,
	                                             String inOriginalPlannedSlot,
	                                             String inStowFactorOfUfvOriginallyPlannedToPosition) {
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		// Whether an event exists is checked first. The field values are only read when one is
		// expected, because event is null otherwise.
		Event event = VesselLoadHandler.findPositionUpdatedEvent(wi);
		assertEquals("Expected a service event? ", inExpectEvent, event != null);

		if (inExpectEvent) {
			List<ValueObject> fcsList = event.getEventFieldChanges();
			String posSlot = null;
			String stowFactor = null;
			// Each field change is matched by its metafield id. If the same field appears more
			// than once, the last one wins. A field that is missing leaves its value null.
			for (ValueObject vao : fcsList) {
				if (ArgoField.POS_SLOT.equals(vao.getFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
					posSlot = vao.getFieldString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
				} else if (UnitField.UFV_STOW_FACTOR.equals(vao.getFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
					stowFactor = vao.getFieldString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
				}
			}

			assertEquals("Position slot recorded in the service event should be", inOriginalPlannedSlot, posSlot);
			assertEquals("Stow factor recorded in the service event should be", inStowFactorOfUfvOriginallyPlannedToPosition, stowFactor);
		}
	}

	// -------------------------------------------------------------------------
	// Helper methods
	// -------------------------------------------------------------------------

	private static String getUnitRef(String inCtrId) {
		// For example, CTR_1 gives REFTEST1434001. This reference identifies the unit in the crane
		// events before the real id is known.
		return "REF" + inCtrId;
	}

	/**
	 * Builds a dotted crane position, stopping at the first null part. For example, ("DLTR01",
	 * "43", "05", null) gives VESSEL.DLTR01.43.05, and a tier given after a null row is dropped.
	 */
	private static String getEciPosSlot(String inCvId, String inBay, String inRow, String inTier) {
		String slot = "VESSEL";
		if (inCvId == null)
			return slot;
		slot = slot + "." + inCvId; // DLTR01
		if (inBay == null)
			return slot;
		slot = slot + "." + inBay; // 10
		if (inRow == null)
			return slot;
		slot = slot + "." + inRow; // 01
		if (inTier == null)
			return slot;
		slot = slot + "." + inTier; // 02
		return slot;
	}

	// -------------------------------------------------------------------------
	// test data
	// -------------------------------------------------------------------------
	private QcTasks _qcTasks = new QcTasks();

	private static Long _qc501PowGkey;
	private static Long _che501Gkey;

	/**
	 * The same crane id is used to create the QC che and to look up its platform block.
	 */
	private static final String QC501 = "QC501"; // ECI name used in test
	private static final String QC501_TZ = "QC501T";
	private static final String YARD_MODEL_CODE = "63218";

	/**
	 * Sent as the previous position in every crane-handled event built by
	 * placeContainerInVesselSlot.
	 */
	public static final String AUTODB_POS_QC_MAIN_TROLLEY = "QCSPREADER.QC501.M.C.C";

	/**
	 * Each test purges the units it uses before planning them, so a run that was left unfinished
	 * does not block these ids.
	 */
	private static final String CTR_1 = "TEST1434001";
	private static final String CTR_2 = "TEST1434002";
	private static final String CTR_3 = "TEST1434003";
	private static final String CTR_4 = "TEST1434004";
	private static final String CTR_5 = "TEST1434005";
	private static final String CTR_6 = "TEST1434006";
	private static final String CTR_7 = "TEST1434007";

	private static final Logger LOGGER = Logger.getLogger(CalculateVesselTierSaTestSuite.class);
}
