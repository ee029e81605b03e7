/*
 * Checks that the unladen dispatch validator accepts a twin-lift pair of work instructions and
 * rejects the pair, with a specific message, when any single rule is broken. Most tests share one
 * pattern: they build a paired inbound discharge move with initializeTwinInboundDischMove, confirm
 * that dispatch passes, change one attribute of the CHE, a unit, a position or a work instruction,
 * and then require one violation. That violation must have the twin-lift-infeasible key and a
 * localized text equal to the one built by getMessage from the expected key and arguments. Each
 * body runs inside the yard session from sessionForYard1111, and throwIfError is called on the
 * result so that a failure inside the lambda fails the test. Two tests check how companion links
 * behave when one side's reference is cleared, and one runs the laden validator.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.AscTwinLiftValidatorBaseTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Fixtures, the CHE from getChe, work-instruction builders and getMessage come from the base test
 * case; the tests here only arrange state and call the validator helpers at the bottom of the
 * class.
 */
public class AscTwinLiftDispatchValidatorSaTestSuite extends AscTwinLiftValidatorBaseTestCase {

	public AscTwinLiftDispatchValidatorSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Baseline: an unchanged pair must pass dispatch whichever of the two work instructions is
	 * dispatched, so the validation succeeds from both sides of the pair.
	 */
	public void testDispatchSuccess() {
		sessionForYard1111().invokeRunnable(() -> {
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					// Every failure test below begins from this same accepted state, so a
					// rejection can be traced to the single change that test makes.
					assertTwinDispatchValidationSucceeds(getChe(), wi1);
					assertTwinDispatchValidationSucceeds(getChe(), wi2);
				}
		).throwIfError();
	}

	//////////////////////////////////////////////////////////////////
	////////////////// DISPATCH CHE VALIDATIONS //////////////////////
	//////////////////////////////////////////////////////////////////

	public void testCheIsNotAsc() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					assertTwinDispatchValidationSucceeds(che, wi1);
					// The CHE stays automated and only its kind changes, so the expected rejection
					// has to come from the kind check and not from some other CHE rule.
					che.updateCheKindEnum(CheKindEnum.RTG);
					che.setCheIsAutomated(true);
					// The CHE itself is the message argument, so the text depends on how the CHE
					// formats inside the message.
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_CHE_KIND, che);
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testCheTwinLiftCapability() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					assertTwinDispatchValidationSucceeds(che, wi1);
					// The rejection here is caused by the capability flag alone; kind and
					// automation are left as the fixture set them.
					che.setCheTwinLiftCapable(Boolean.FALSE);
					String message = getMessage(ControlPropertyKeys.CHE_NOT_TWIN_LIFT_CAPABLE, che);
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	//////////////////////////////////////////////////////////////////
	////////////////// DISPATCH COMMON VALIDATIONS ///////////////////
	//////////////////////////////////////////////////////////////////

	public void testInvalidMoveKind() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					// Both instructions get the same disallowed kind, which keeps the
					// different-move-kind rule from firing first; the expected message names wi1
					// and its kind.
					wi1.updateWiMoveKind(WiMoveKindEnum.YardShift);
					wi2.updateWiMoveKind(WiMoveKindEnum.YardShift);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_MOVE_KIND_NOT_ALLOWED, wi1.describeWi(), wi1.getWiMoveKind());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testDifferentMoveKind() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					// This pair is built by hand instead of with initializeTwinInboundDischMove,
					// because it never forms a valid pair and so has no passing baseline to check.
					WorkInstruction wi1 = createWi("SUMU5500011", "0022001.1", "010051.1");
					WorkInstruction wi2 = createWi("SUMU6600012", "010111.1", "010012.1");
					wi1.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
					wi2.updateWiMoveKind(WiMoveKindEnum.Delivery);
					// Pairing is needed so that the validator, given wi1, finds wi2 as its
					// companion and compares their move kinds.
					WorkInstruction.setAsYcTwinLiftCompanions(wi1, wi2);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_DIFFERENT_MOVE_KIND, wi1.describeWi(), wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testLiftModeSingle() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					// First stage: only the dispatched instruction prefers a single lift, and the
					// message must name wi1.
					wi1.updateWiLiftModePreference(LiftModeEnum.SINGLE);
					String message1 = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_WI_LIFT_MODE_PREF, wi1.describeWi(), wi1.getWiLiftModePreference());
					assertTwinDispatchValidationFails(che, wi1, message1);
					// wi1 is put back to TWIN before wi2 is changed, so the second rejection can
					// only come from the companion; dispatching wi1 still fails, which shows the
					// validator also checks the companion's preference.
					wi1.updateWiLiftModePreference(LiftModeEnum.TWIN);
					wi2.updateWiLiftModePreference(LiftModeEnum.SINGLE);
					String message2 = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_WI_LIFT_MODE_PREF, wi2.describeWi(), wi2.getWiLiftModePreference());
					assertTwinDispatchValidationFails(che, wi1, message2);
				}
		).throwIfError();
	}

	//////////////////////////////////////////////////////////////////
	////////////////// DISPATCH UNIT VALIDATIONS /////////////////////
	//////////////////////////////////////////////////////////////////

	public void testInvalidFreightKindUnit1() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					Unit unit1 = wi1.getWiUfv().getUfvUnit();
					// Only unit1's freight kind changes; the expected message carries wi1's
					// description and the new freight kind as its arguments.
					unit1.updateFreightKind(FreightKindEnum.FCL);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_UNIT_FREIGHT_KIND, wi1.describeWi(), unit1.getUnitFreightKind());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testInvalidFreightKindUnit2() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					Unit unit2 = wi2.getWiUfv().getUfvUnit();
					// The change is on the companion's unit, but dispatch is still asked for wi1,
					// so the validator has to look through to wi2's unit for the rejection to
					// appear.
					unit2.updateFreightKind(FreightKindEnum.BBK);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_INVALID_UNIT_FREIGHT_KIND, wi2.describeWi(), unit2.getUnitFreightKind());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testUnit1Reefer() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					Unit unit1 = wi1.getWiUfv().getUfvUnit();
					// Marking the unit as needing power is what makes the validator treat it as a
					// reefer; the message takes only the instruction description.
					unit1.updateRequiresPower(Boolean.TRUE);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_REEFER, wi1.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testUnit2Reefer() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					Unit unit2 = wi2.getWiUfv().getUfvUnit();
					// Same reefer rule applied to the companion's unit while wi1 is the one
					// dispatched.
					unit2.updateRequiresPower(Boolean.TRUE);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_REEFER, wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testUnit1Tank() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					Unit unit1 = wi1.getWiUfv().getUfvUnit();
					Equipment eq1 = unit1.getPrimaryEq();
					// The type change below needs a primary equipment record; without it this
					// assertion fails before the validator is reached.
					assertNotNull(eq1);
					// Changing the primary equipment type is the only difference from the passing
					// baseline, and the expected message is the tank one naming wi1.
					eq1.upgradeEqType("T20", DataSourceEnum.TESTING);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_TANK, wi1.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testUnit2Tank() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					Unit unit2 = wi2.getWiUfv().getUfvUnit();
					Equipment eq2 = unit2.getPrimaryEq();
					assertNotNull(eq2);
					// Same tank rule on the companion's equipment, with wi2 named in the message
					// while wi1 is dispatched.
					eq2.upgradeEqType("T20", DataSourceEnum.TESTING);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_TANK, wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	//////////////////////////////////////////////////////////////////
	////////////////// DISPATCH MOVE VALIDATIONS /////////////////////
	//////////////////////////////////////////////////////////////////

	public void testNonAdjacentOrigin() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					UnitFacilityVisit ufv1 = wi1.getWiUfv();
					// A new yard position is built in the thread's yard with the unit's basic
					// length and assigned as ufv1's last known position; the validator reads the
					// origin from there and must find it not adjacent to wi2's origin.
					LocPosition nonAdjOrgPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010093.1", null, ufv1.getBasicLength(), true);
					ufv1.updateLastKnownPosition(nonAdjOrgPos, null);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_ORIGIN_POSITION_NOT_ADJACENT, wi1.describeWi(), wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testOriginPosTiers() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					UnitFacilityVisit ufv1 = wi1.getWiUfv();
					// The new origin differs from the fixture's only in the part after the dot,
					// and the test relies on it giving a different tier.
					LocPosition diffTierOrgPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010111.2", null, ufv1.getBasicLength(), true);
					ufv1.updateLastKnownPosition(diffTierOrgPos, null);
					LocPosition wi1FromPos = wi1.getWiFromPosition();
					LocPosition wi2FromPos = wi2.getWiFromPosition();
					assertNotNull(wi1FromPos);
					assertNotNull(wi2FromPos);
					// This confirms that changing the unit's last known position changed wi1's
					// from-position tier as well, so the rejection can be put down to the tier
					// rule and not to adjacency.
					assertNotSame(wi1FromPos.getPosTier(), wi2FromPos.getPosTier());
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_ORIGIN_POSITION, wi1.describeWi(), wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testNonAdjacentDestination() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					UnitFacilityVisit ufv1 = wi1.getWiUfv();
					LocPosition nonAdjDestPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010111.1", null, ufv1.getBasicLength(), true);
					// Unlike the origin tests, the destination is changed on the work instruction
					// itself, so only wi1's to-position moves.
					wi1.updateWiPosition(nonAdjDestPos);
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_DESTINATION_POSITION_NOT_ADJACENT, wi1.describeWi(), wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testDestinationPosTiers() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					UnitFacilityVisit ufv1 = wi1.getWiUfv();
					LocPosition diffTierDestPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010111.2", null, ufv1.getBasicLength(), true);
					wi1.updateWiPosition(diffTierDestPos);
					// Reading the to-positions back after the update shows that updateWiPosition
					// sets the destination the tier rule compares.
					LocPosition wi1ToPos = wi1.getWiToPosition();
					LocPosition wi2ToPos = wi2.getWiToPosition();
					assertNotNull(wi1ToPos);
					assertNotNull(wi2ToPos);
					assertNotSame(wi1ToPos.getPosTier(), wi2ToPos.getPosTier());
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_DESTINATION_POSITION, wi1.describeWi(), wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	//////////////////////////////////////////////////////////////////
	////////////////// DISPATCH WEIGHT VALIDATIONS ///////////////////
	//////////////////////////////////////////////////////////////////

	public void testTotalWeightExceedsLiftCapacity() {
		sessionForYard1111().invokeRunnable(() -> {
					Che che = getChe();
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					assertTwinDispatchValidationSucceeds(che, wi1);
					Unit unit1 = wi1.getWiUfv().getUfvUnit();
					// Both units are set to 40000 kg, so the pair weighs 80000 kg in total and the
					// combined lift must be rejected by the weight check.
					unit1.updateGoodsAndCtrWtKg(40000.0);

					Unit unit2 = wi2.getWiUfv().getUfvUnit();
					unit2.updateGoodsAndCtrWtKg(40000.0);

					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_WEIGHT_VALIDATION_FAILED, wi1.describeWi(), wi2.describeWi());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	public void testWeightDifferenceExceedsThreshold() {
		sessionForYard1111().invokeRunnable(() -> {
					// No passing baseline is checked here; the allowance on the CHE is set before
					// the unit weights, so the weight-difference rule has a known limit to test
					// against.
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					Che che = getChe();
					// Worked example: the units weigh 20400 kg and 20800 kg, a difference of 400
					// kg, which is over the 200 kg allowance and so must be rejected.
					che.setCheTwinDiffWgtAllowanceInKg(200.0);
					Unit unit1 = wi1.getWiUfv().getUfvUnit();
					unit1.updateGoodsAndCtrWtKg(20400.0);

					Unit unit2 = wi2.getWiUfv().getUfvUnit();
					unit2.updateGoodsAndCtrWtKg(20800.0);
					// The difference is read back from the units and not written as 400, so the
					// formatted message matches however the validator renders that number.
					double weightDiff = Math.abs(unit1.getUnitGoodsAndCtrWtKg() - unit2.getUnitGoodsAndCtrWtKg());
					String message = getMessage(ControlPropertyKeys.TWIN_LIFT_NOT_FEASIBLE_WEIGHT_DIFF_EXCEEDS_LIMIT, wi1.describeWi(), wi2.describeWi(), weightDiff, che.getCheTwinDiffWgtAllowanceInKg());
					assertTwinDispatchValidationFails(che, wi1, message);
				}
		).throwIfError();
	}

	///////////////////////////////////////////////////////////////////////////
	////////////////// DISPATCH WORK INSTRUCTIONS VALIDATIONS /////////////////
	///////////////////////////////////////////////////////////////////////////

	public void testWiIncorrectYcTwinCompanionReference() {
		sessionForYard1111().invokeRunnable(() -> {
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					// Setting wi2's companion key to 0 is expected to break the pairing seen from
					// both sides, so neither instruction may resolve a companion afterwards.
					wi2.updateYcTwinCompanionWiGkey(0L);
					assertNull(wi1.getYcTwinCompanionWi());
					assertNull(wi2.getYcTwinCompanionWi());
				}
		).throwIfError();
	}

	public void testTwinWiNullYcTwinCompanionReference() {
		sessionForYard1111().invokeRunnable(() -> {
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					WorkInstruction wi2 = wis.get(1);
					// The fixture pairs the two instructions both ways; this is checked first so
					// that the later nulls come from the update and not from the fixture.
					assertEquals(wi2, wi1.getYcTwinCompanionWi());
					assertEquals(wi1, wi2.getYcTwinCompanionWi());
					// Clearing only wi2's key must also make wi1's lookup return null, so the link
					// is treated as a pair and not as two independent references.
					wi2.updateYcTwinCompanionWiGkey(null);
					assertNull(wi1.getYcTwinCompanionWi());
					assertNull(wi2.getYcTwinCompanionWi());
				}
		).throwIfError();
	}

	public void testLadenValidationRulesPass() {
		sessionForYard1111().invokeRunnable(() -> {
					List<WorkInstruction> wis = initializeTwinInboundDischMove();
					WorkInstruction wi1 = wis.get(0);
					// The laden validator is run with wi1 changed to a yard move and, unlike the
					// unladen checks, it must report no violation for this pair.
					wi1.updateWiMoveKind(WiMoveKindEnum.YardMove);
					WorkInstruction wi2 = wis.get(1);
					Che che = getChe();
					BizViolation bv = getLadenDispatchValidator().validateDispatch(che, wi1);
					assertNull("Expecting no violation, got " + bv, bv);
				}
		).throwIfError();
	}

	/**
	 * Uses the unladen validator; a non-null violation fails the test, and its text goes into the
	 * assertion message so the unexpected rule can be seen.
	 */
	private static void assertTwinDispatchValidationSucceeds(@NotNull final Che inChe, @NotNull final WorkInstruction inWi) {
		BizViolation bv = getUnladenDispatchValidator().validateDispatch(inChe, inWi);
		assertNull("Expecting no violation, got " + bv, bv);
	}

	/**
	 * Requires the unladen validator to return a violation with the twin-lift-infeasible key, and
	 * its localized text must equal the expected string exactly, so a change in the message
	 * arguments or their order also fails the test.
	 */
	private static void assertTwinDispatchValidationFails(@NotNull final Che inChe,
														  @NotNull final WorkInstruction inWi,
														  @NotNull final String inExpectedMessageString) {
		BizViolation bv = getUnladenDispatchValidator().validateDispatch(inChe, inWi);
		assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_YC_TWIN_LIFT_INFEASIBLE, bv.getMessageKey());
		assertEquals(inExpectedMessageString, bv.getLocalizedMessage());
	}

	/**
	 * The validator is fetched by bean name from Roastery and cast to DispatchValidatorImpl, so a
	 * bean of another type under this name fails with a cast error.
	 */
	private static DispatchValidatorImpl getUnladenDispatchValidator() {
		return (DispatchValidatorImpl) Roastery.getBean("unladenDispatchValidator");
	}

	/**
	 * Same lookup under the laden bean name; only testLadenValidationRulesPass uses it.
	 */
	private static DispatchValidatorImpl getLadenDispatchValidator() {
		return (DispatchValidatorImpl) Roastery.getBean("ladenDispatchValidator");
	}

}
