/*
 * Exercises the validator's image-capture tank check against quay crane discharge moves in a
 * mocked control setup. Each test plans discharge units, some of equip type T20 with a varying
 * tank rail setting, and opens work assignments on crane QC501. It then registers crane events for
 * those assignments and asks the validator, through the inner subclass, whether each unit
 * reference counts as a tank. setUp builds the yard and cranes once and keeps their keys in static
 * fields; on every run it marks T20 as a tank ISO group and purges earlier moves. Each step runs
 * in its own hibernate session between startHibernateAtYard1111 and endHibernate.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.TankRailTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.external.control.AbstractUnitTransferAllowedValidator;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks the tank validation used for image capture: only tank containers without a tank rail type
 * are reported as tanks, so their transfer is not allowed.
 */
@SuppressWarnings({"JUnitTestMethodWithNoAssertions", "unchecked", "BooleanPrimitiveMethodReturningBooleanBox"})
public class ImageCaptureForTankSaTestSuite extends BaseMockEciControlTestCase {

	public ImageCaptureForTankSaTestSuite(@NotNull final String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();

		// The keys are static, so yard and CHE setup runs only when they are still null; later
		// test instances reuse them.
		if (_qc501PowGkey == null || _qc502PowGkey == null) {
			AutomationTestUtils.disableAutomationFeatures();
			initYardAndChe();
		}

		// Extension callback and code extension logging go to TRACE for the test; tearDown sets
		// the code extension level back with setCodeExtensionLogLevelLessVerbose.
		Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.TRACE);
		ControlTestUtils.setCodeExtensionLogLevel(Level.TRACE);

		startHibernateAtYard1111();
		// T20 must be a tank ISO group before any unit of that type is planned, and purging moves
		// and history keeps earlier tests' moves out of this one.
		createTankEquipTypes();
		purgeMovesAndHistory();
		endHibernate();

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
	}

	public void testTransferAllowedForImageCaptureForTanks() throws Exception {

		// Units 011 to 044 and 066 use the default equip type; 055 is a T20 with no rail type, 077
		// has UNKNOWN, and 088 and 099 have BOTTOM and BOTH but get no events in this test.
		final Long wi1Gkey = planUnitDisch("TEST0000011", "010202", "010201.1", _qc501PowGkey);
		final Long wi2Gkey = planUnitDisch("TEST0000022", "010204", "010121.1", _qc501PowGkey);
		final Long wi3Gkey = planUnitDisch("TEST0000033", "010206", "010207.1", _qc501PowGkey);
		final Long wi4Gkey = planUnitDisch("TEST0000044", "010208", "010042.1", _qc501PowGkey);
		planUnitDisch("TEST0000055", TANK_EQUIP_TYPE, "010210", "010202.1", _qc501PowGkey, null);
		planUnitDisch("TEST0000066", "010212", "010204.1", _qc501PowGkey);
		planUnitDisch("TEST0000077", TANK_EQUIP_TYPE, "010214", "010141.1", _qc501PowGkey, TankRailTypeEnum.UNKNOWN);
		planUnitDisch("TEST0000088", TANK_EQUIP_TYPE, "010216", "010156.1", _qc501PowGkey, TankRailTypeEnum.BOTTOM);
		planUnitDisch("TEST0000099", TANK_EQUIP_TYPE, "010218", "010162.1", _qc501PowGkey, TankRailTypeEnum.BOTH);

		startHibernateAtYard1111();
		// Seven accepted QC moves on crane 501; wa6 and wa7 stay without events until the first
		// four units have been identified.
		final WorkAssignment wa1 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa2 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa3 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa4 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa5 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa6 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa7 = initiateQcDischMove(_che501Gkey);
		endHibernate();

		startHibernateAtYard1111();
		final String rawPosMainSpreader = getRawPositionMainTrolley(QC501);
		final String rawPosPortalTrolley = getRawPositionPortalTrolley(QC501);
		// wa1 and wa4 also get a QCFL at the portal trolley position, so units seen at both
		// trolley positions are checked alongside units seen only at the main one.
		registerEcEvent("QCFL", wa1.getWorkassignmentGkey(), "REF_TEST0000011", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa1.getWorkassignmentGkey(), "REF_TEST0000011", getLocPosition(rawPosPortalTrolley));
		registerEcEvent("QCFL", wa2.getWorkassignmentGkey(), "REF_TEST0000022", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa3.getWorkassignmentGkey(), "REF_TEST0000033", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa4.getWorkassignmentGkey(), "REF_TEST0000044", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa4.getWorkassignmentGkey(), "REF_TEST0000044", getLocPosition(rawPosPortalTrolley));
		registerEcEvent("QCFL", wa5.getWorkassignmentGkey(), "REF_TEST0000055", getLocPosition(rawPosMainSpreader));
		endHibernate();

		startHibernateAtYard1111();
		// Only 055, the T20 without a rail type, is reported as a tank.
		assertTransferAllowed("REF_TEST0000011");
		assertTransferAllowed("REF_TEST0000022");
		assertTransferAllowed("REF_TEST0000033");
		assertTransferAllowed("REF_TEST0000044");
		assertTransferNotAllowed("REF_TEST0000055");
		endHibernate();

		startHibernateAtYard1111();
		// The first four units are identified and their work instructions moved to FETCH_UNDERWAY
		// before wa6 and wa7 get their events.
		identifyContainer(wi1Gkey, wa1.getWorkassignmentGkey(), "REF_TEST0000011");
		identifyContainer(wi2Gkey, wa2.getWorkassignmentGkey(), "REF_TEST0000022");
		identifyContainer(wi3Gkey, wa3.getWorkassignmentGkey(), "REF_TEST0000033");
		identifyContainer(wi4Gkey, wa4.getWorkassignmentGkey(), "REF_TEST0000044");
		endHibernate();

		startHibernateAtYard1111();
		// The pause separates the registration time of the next events, each stamped with new
		// Date(), from that of the earlier ones.
		sleep(1);
		registerEcEvent("QCFL", wa6.getWorkassignmentGkey(), "REF_TEST0000066", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa7.getWorkassignmentGkey(), "REF_TEST0000077", getLocPosition(rawPosMainSpreader));
		endHibernate();

		startHibernateAtYard1111();
		// 066 is not a tank, while 077 with rail type UNKNOWN counts as one, just as a null rail
		// type does.
		assertTransferAllowed("REF_TEST0000066");
		assertTransferNotAllowed("REF_TEST0000077");
		endHibernate();
	}

	public void testTransferAllowedIgnoresDuplicate() throws Exception {
		planUnitDisch("TEST0000011", "010202", "010201.1", _qc501PowGkey);
		planUnitDisch("TEST0000022", "010204", "010121.1", _qc501PowGkey);
		planUnitDisch("TEST0000033", "010206", "010207.1", _qc501PowGkey);
		planUnitDisch("TEST0000044", "010208", "010042.1", _qc501PowGkey);
		planUnitDisch("TEST0000055", TANK_EQUIP_TYPE, "010210", "010202.1", _qc501PowGkey, null);

		startHibernateAtYard1111();
		final WorkAssignment wa1 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa2 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa3 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa4 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa5 = initiateQcDischMove(_che501Gkey);
		endHibernate();

		startHibernateAtYard1111();
		final String rawPosMainSpreader = getRawPositionMainTrolley(QC501);
		// wa2 gets three identical QCFL events and wa4 two; the expected results match those of
		// single events, so repeats do not change the outcome.
		registerEcEvent("QCFL", wa1.getWorkassignmentGkey(), "REF_TEST0000011", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa2.getWorkassignmentGkey(), "REF_TEST0000022", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa2.getWorkassignmentGkey(), "REF_TEST0000022", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa2.getWorkassignmentGkey(), "REF_TEST0000022", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa3.getWorkassignmentGkey(), "REF_TEST0000033", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa4.getWorkassignmentGkey(), "REF_TEST0000044", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa4.getWorkassignmentGkey(), "REF_TEST0000044", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa5.getWorkassignmentGkey(), "REF_TEST0000055", getLocPosition(rawPosMainSpreader));
		endHibernate();

		startHibernateAtYard1111();
		assertTransferAllowed("REF_TEST0000011");
		assertTransferAllowed("REF_TEST0000022");
		assertTransferAllowed("REF_TEST0000033");
		assertTransferAllowed("REF_TEST0000044");
		assertTransferNotAllowed("REF_TEST0000055");
		endHibernate();
	}

	public void testTransferAllowedIgnoresPutOnVessel() throws Exception {

		// 033 is a T20 without a rail type and 055 a T20 with BOTH rails; no unit 022 is planned
		// in this test.
		planUnitDisch("TEST0000011", "010202", "010201.1", _qc501PowGkey);
		planUnitDisch("TEST0000033", TANK_EQUIP_TYPE, "010204", "010207.1", _qc501PowGkey, null);
		planUnitDisch("TEST0000044", "010206", "010302.1", _qc501PowGkey);
		planUnitDisch("TEST0000055", TANK_EQUIP_TYPE, "010208", "010304.1", _qc501PowGkey, TankRailTypeEnum.BOTH);

		startHibernateAtYard1111();
		final WorkAssignment wa1 = initiateQcDischMove(_che501Gkey);
		// Created without the ACCEPTED status and QC_MOVE purpose that initiateQcDischMove gives
		// the others.
		final WorkAssignment wa2 = WorkAssignment.create(Che.hydrate(_che501Gkey)); // PutOnVessel
		final WorkAssignment wa3 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa4 = initiateQcDischMove(_che501Gkey);
		final WorkAssignment wa5 = initiateQcDischMove(_che501Gkey);
		endHibernate();

		startHibernateAtYard1111();
		final String rawPosMainSpreader = getRawPositionMainTrolley(QC501);
		final String rawPosVessel = "VESSEL.IISVV";
		registerEcEvent("QCFL", wa1.getWorkassignmentGkey(), "REF_TEST0000011", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL",
				wa2.getWorkassignmentGkey(),
				"REF_TEST0000022",
				getLocPosition(rawPosMainSpreader));
		// A QCPL at the vessel position follows the QCFL for 022; the asserts below check that the
		// other units keep their results.
		registerEcEvent("QCPL",
				wa2.getWorkassignmentGkey(),
				"REF_TEST0000022",
				getLocPosition("VESSEL.IISVV"));
		registerEcEvent("QCFL", wa3.getWorkassignmentGkey(), "REF_TEST0000033", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa4.getWorkassignmentGkey(), "REF_TEST0000044", getLocPosition(rawPosMainSpreader));
		registerEcEvent("QCFL", wa5.getWorkassignmentGkey(), "REF_TEST0000055", getLocPosition(rawPosMainSpreader));
		endHibernate();

		startHibernateAtYard1111();
		assertTransferAllowed("REF_TEST0000011");
		// The railless tank 033 is reported as a tank, while 055 with BOTH rails is not.
		assertTransferNotAllowed("REF_TEST0000033");
		assertTransferAllowed("REF_TEST0000044");
		assertTransferAllowed("REF_TEST0000055");
		endHibernate();
	}

	// Passes only when the validator does not report the unit as a tank.
	private void assertTransferAllowed(String inUnitRef) throws BizViolation {
		assertTrue("Transfer allowed expected to be true  ", !isUnitRefATank(inUnitRef));
	}

	// Passes only when the validator reports the unit as a tank, that is when its transfer is not
	// allowed.
	private void assertTransferNotAllowed(String inUnitRef) throws BizViolation {
		assertFalse("Transfer allowed expected to be false ", !isUnitRefATank(inUnitRef));
	}

	// Always checks against crane 501, the CHE on which every test opens its work assignments.
	private boolean isUnitRefATank(String inUnitRef) throws BizViolation {
		return new UnitIsTank().isUnitRefATank(Che.hydrate(_che501Gkey), inUnitRef);
	}

	// The UCID event carries no position; the work instruction stage is then set directly. Callers
	// run this inside an open session, as both steps load entities by key.
	private void identifyContainer(Long inWiGkey, Long inWaGkey, String inUnitRef) {
		registerEcEvent("UCID", inWaGkey, inUnitRef, null);

		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
	}

	private void registerEcEvent(final String inEcEventType,
	                             final Long inWaGkey,
	                             final String inUnitRef,
	                             final LocPosition inPosition) {
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		LOGGER.debug("Registering EcEvent " + inEcEventType + " for " + inUnitRef);
		// The event is stamped with the current time; the work assignment is first loaded by its
		// key, so it must already exist.
		getControlManager().registerEcEvent(inEcEventType, new Date(), wa, inUnitRef, "100", inPosition, false, null);
	}

	// Opens its own session and fills the static CHE and point-of-work keys that setUp checks.
	private void initYardAndChe() {
		startHibernateAtYard1111();
		ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01");
		final Che qc501Che = ControlTestUtils.initQcChe(QC501, QC501_TZ);
		final Che qc502Che = ControlTestUtils.initQcChe(QC502, QC502_TZ);
		_che501Gkey = qc501Che.getCheGkey();
		_che502Gkey = qc502Che.getCheGkey();

		// Each QC's point of work is looked up by CHE id in the thread's yard; the tests plan
		// their units against QC501's.
		_qc501PowGkey = PointOfWork.findPointOfWorkByQCCheId(qc501Che.getCheId(), ContextHelper.getThreadYard()).getPointofworkGkey();
		_qc502PowGkey = PointOfWork.findPointOfWorkByQCCheId(qc502Che.getCheId(), ContextHelper.getThreadYard()).getPointofworkGkey();
		assertNotNull(_qc501PowGkey);
		assertNotNull(_qc502PowGkey);
		endHibernate();
	}

	// Defaults to equip type 4200 with no tank rail type, a unit the tank check does not report.
	private Long planUnitDisch(final String inUnitId,
	                           final String inOrigin,
	                           final String inYardSlot,
	                           final Long inPowGkey) throws BizViolation {
		return planUnitDisch(inUnitId, "4200", inOrigin, inYardSlot, inPowGkey, null);
	}

	// Opens and closes its own session, so the tests call it outside any open one. Purging the id
	// first lets each test create the same unit ids again.
	private Long planUnitDisch(final String inUnitId,
	                           final String inEqType,
	                           final String inOrigin,
	                           final String inYardSlot,
	                           final Long inPowGkey,
	                           final TankRailTypeEnum inTankRailTypeEnum) throws BizViolation {
		startHibernateAtYard1111();
		PointOfWork pow = (PointOfWork) _hibernateApi.load(PointOfWork.class, inPowGkey);
		ControlTestUtils.purgeUnit(inUnitId);
		final UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(inUnitId, inEqType, CV_ID, inOrigin);
		final Long wiGkey = ControlTestUtils.planUnitDsch(uyv, inYardSlot, pow).getWiGkey();
		// The rail type is set after planning; null leaves a T20 without rails, which the check
		// counts as a tank.
		Container.findContainer(inUnitId).updateEqTankRails(inTankRailTypeEnum);
		endHibernate();
		return wiGkey;
	}

	// Needs an open session; each call adds one more accepted QC move for the CHE.
	private static WorkAssignment initiateQcDischMove(Long inCheGkey) throws BizViolation {
		final Che che = Che.hydrate(inCheGkey);
		final WorkAssignment wa = WorkAssignment.create(che, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
		assertNotNull("WorkAssignment is null", wa);
		return wa;
	}

	// Marks T20 as ISO group TD so its units count as tank containers; findOrCreate lets setUp
	// repeat this for every test.
	private static void createTankEquipTypes() {
		EquipType equipType = EquipType.findOrCreateEquipType(TANK_EQUIP_TYPE);
		equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
	}

	// Turns a raw ECI position string into a LocPosition for basic length BASIC20, using the
	// thread's user context.
	private static LocPosition getLocPosition(String inRawPos) {
		UserContext userContext = ContextHelper.getThreadUserContext();
		IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(userContext, inRawPos);
		EciPosition eciPosition = new EciPosition(userContext, adapter, EquipBasicLengthEnum.BASIC20);
		return eciPosition.getLocPosition();
	}

	// For QC501 this gives QCSPREADER.QC501.M.C.C.
	private static String getRawPositionMainTrolley(String inQcCheId) {
		return String.format("QCSPREADER.%s.M.C.C", inQcCheId);
	}

	// For QC501 this gives QCSPREADER.QC501.P.WS.C.
	private static String getRawPositionPortalTrolley(String inQcCheId) {
		return String.format("QCSPREADER.%s.P.WS.C", inQcCheId);
	}

	// Exposes the validator's performTankValidationForImageCapture under a tank-check name; true
	// means a tank, so transfer is not allowed.
	private class UnitIsTank extends AbstractUnitTransferAllowedValidator {
		boolean isUnitRefATank(Che inChe, String inUnitRef) {
			return performTankValidationForImageCapture(inChe, inUnitRef);
		}
	}

	// Static so the yard setup done in one setUp is shared by later test instances; null until
	// initYardAndChe runs.
	private static Long _qc501PowGkey = null;
	private static Long _qc502PowGkey = null;
	private static Long _che501Gkey = null;
	private static Long _che502Gkey = null;

	private static final String QC501 = "QC501";
	private static final String QC502 = "QC502";
	private static final String QC501_TZ = "QC501T";
	private static final String QC502_TZ = "QC502T";

	// Carrier visit id of the vessel on which the units are created.
	private static final String CV_ID = "IISVV";
	// Equip type id used for the tank units in these tests.
	private static final String TANK_EQUIP_TYPE = "T20";

	private static final Logger LOGGER = Logger.getLogger(ImageCaptureForTankSaTestSuite.class);
}
