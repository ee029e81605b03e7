/*
 * Builds several vessel visits berthed on two quay berths, some with fore and aft bollard names
 * and offsets and some without. It then checks which visits
 * VesselVisitBerthing.findActiveVvbsEnclosingThePoint returns for QC01 positions given as a
 * bollard plus an offset. setUp clears bollard names on existing berthings, purges and recreates
 * the visits, moves them to WORKING, berths them and closes its session. Each later check opens
 * and closes its own session. One test adds a reversed starboard berthing for DSK. The other
 * purges DD_DSK and departs DSK, then expects positions inside DSK's span to match no visit at
 * all.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Tests resolving the vessel visit berthed at a QC position, based on the bollard information of the
 * vessel visit berthings.
 */
public class FindVisitBasedOnCheLocationSaTestSuite extends BaseMockEciControlTestCase {

	public FindVisitBasedOnCheLocationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * VISIT_DSK and VISIT_DD_DSK are berthed on BERTH_DS1 over the same span in setUp, and
	 * VISIT_RMC on BERTH_DS2.
	 */
	private static final String BERTH_DS1       = "DS1";
	private static final String BERTH_DS2       = "DS2";
	private static final String VISIT_RMC       = "RMCU_01";
	private static final String VISIT_DSK       = "DSKD_01";
	private static final String VISIT_DD_DSK	= "DD_DSK";
	private static final String QC01			= "QC01";
	private static final String QC02			= "QC02";
	private        Serializable _rmcCvGkey;
	/**
	 * Captured in setUp so the departure test can hydrate the DSK visit again in a later session.
	 */
	private        Serializable _dskCvGkey;
	private static final String YARD_MODEL_CODE = "50498";

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// use 3C model as currently we have autoInstalled bollard information for 3C
		changeModelForYard1111(YARD_MODEL_CODE);
		//TODO - remove this log level once testing is done
		LogUtils.setLogLevel(TransformersHelper.class, Level.DEBUG);

		// Change mocking parameters
		resetBollardInformation();
		startHibernateAtYard1111();
		// purge the vessels
		purgeCarrierVisit(VISIT_RMC);
		// Purging before creating means each run starts from freshly created visits, even when a
		// previous run left them behind.
		purgeCarrierVisit(VISIT_DSK);
		purgeCarrierVisit(VISIT_DD_DSK);
		purgeCarrierVisit("NOBOLNAMES");
		purgeCarrierVisit("NOBOLOFFSET");

		// Berths and their bollards are created before any berthing below names bollards on them.
		VesselDataLayoutFor3C.create3cBerthsWithBollards();

		// Create vessels
		CarrierVisit dsk = createVesselVisit(VISIT_DSK);
		CarrierVisit rmc = createVesselVisit(VISIT_RMC);
		CarrierVisit dbldckDsk = createVesselVisit(VISIT_DD_DSK);
		CarrierVisit vvbWoBollardNames = createVesselVisit("NOBOLNAMES");
		CarrierVisit vvbWoBollardOffset = createVesselVisit("NOBOLOFFSET");

		_dskCvGkey = dsk.getCvGkey();
		_rmcCvGkey = rmc.getCvGkey();


		// Vessel scheduling
		VesselVisitDetails dskVvd = ControlTestUtils.resolveVesselVisitDetailsAsDeepseaOfLength(dsk, 25019l);
		// Span runs from BM002 at -25 to BM017 at +53. The test expects BM002 at -26 to fall
		// outside it and BM002 at 0 to fall inside.
		ControlTestUtils.createVesselVisitBerthing(dskVvd, BERTH_DS1, "BM002", -25L, "BM017", 53L, BerthSideTypeEnum.PORTSIDE);

		VesselVisitDetails dbldckDskVvd = ControlTestUtils.resolveVesselVisitDetailsAsDeepseaOfLength(dbldckDsk, 25019l);
		// Identical span to DSK, so a position there can match two berthings. posResolvesToAVisit
		// only needs one of them to carry the requested id.
		ControlTestUtils.createVesselVisitBerthing(dbldckDskVvd, BERTH_DS1, "BM002", -25L, "BM017", 53L, BerthSideTypeEnum.PORTSIDE);


		VesselVisitDetails rmcVvd = ControlTestUtils.resolveVesselVisitDetailsAsDeepseaOfLength(rmc, 21550l);
		// Span runs from BM021 at +26 to BM034 at -78. Positions such as BM033 at +30 are expected
		// inside it and BM034 at 0 outside it.
		ControlTestUtils.createVesselVisitBerthing(rmcVvd, BERTH_DS2, "BM021", 26L, "BM034", -78L, BerthSideTypeEnum.PORTSIDE);

		// A DS2 berthing with no bollard names; the helper asserts that both names and both
		// offsets are null.
		createBerthingWithoutBollardInformation(vvbWoBollardNames, null, null);

		// Bollard names are set but no offsets, so the offset assertions in the helper still hold.
		createBerthingWithoutBollardInformation(vvbWoBollardOffset, "BM021", "BM034");

		// getLocPositionForQc builds its positions for QC01, so that CHE must exist first.
		ControlTestUtils.initQcChe(QC01, "QC01TP");
		ControlTestUtils.initQcChe(QC02, "QC02TP");

		endHibernate();
	}


	/**
	 * Must run inside an open session, as it does in setUp. It berths the visit starboard on DS2
	 * with DataSourceEnum.TESTING. Names are set only when both are non-null; if either is null,
	 * the new berthing is instead asserted to have no names. Offsets are never set, so both are
	 * asserted null either way.
	 */
	private static void createBerthingWithoutBollardInformation(CarrierVisit inCv, String inForeBollardName, String inAftBollardName) {

		// Finds the DS2 quay, or creates it if it does not yet exist.
		Quay quay = Quay.findOrCreateQuay(ContextHelper.getThreadFacility(), BERTH_DS2);
		assertNotNull(quay);
		VesselVisitDetails nullBollardVvd = ControlTestUtils.resolveVesselVisitDetailsAsDeepseaOfLength(inCv, 21550l);
		VesselVisitBerthing vvb = VesselVisitBerthing.createBerthing(quay, nullBollardVvd, BerthSideTypeEnum.STARBOARD, DataSourceEnum.TESTING);
		if (inForeBollardName != null && inAftBollardName != null) {
			vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, inForeBollardName);
			vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, inAftBollardName);
		} else {
			assertNull("Fore bollard is null", vvb.getBrthgAbsBollardFore());
			assertNull("Aft bollard is null", vvb.getBrthgAbsBollardAft());
		}

		assertNull("Fore bollard offset is null", vvb.getBrthgAbsBollardForeOffset());
		assertNull("Aft bollard offset is null", vvb.getBrthgAbsBollardAftOffset());
	}

	@SuppressWarnings("Duplicates")
	public void testVisitBasedOnChePosition() throws BizViolation {
		UserContext userContext = getTestUserContextAtYrd1111();
		// BM001 at +10 lies before DSK's start at BM002 -25, so no visit is expected.
		LocPosition locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM001", 10);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM002", -26);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM002", 0);
		assertPosResolvesToVisit(locPosition, VISIT_DSK);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM011", -20);
		assertPosResolvesToVisit(locPosition, VISIT_DSK);

		// Runs createVesselVisit for the DSK id again and adds a berthing with fore and aft
		// swapped (BM017 +53 fore, BM002 -25 aft) on the starboard side. BM017 at +30 is then
		// expected to resolve to DSK.
		startHibernateAtYard1111();
		CarrierVisit dsk = createVesselVisit(VISIT_DSK);
		VesselVisitDetails dskVvd = ControlTestUtils.resolveVesselVisitDetailsAsDeepseaOfLength(dsk, 25019l);
		ControlTestUtils.createVesselVisitBerthing(dskVvd, BERTH_DS1, "BM017", 53L, "BM002", -25L, BerthSideTypeEnum.STARBOARD);
		endHibernate();

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM017", 30);
		assertPosResolvesToVisit(locPosition, VISIT_DSK);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM018", 0);
		// BM018 and BM020 positions lie between DSK's end at BM017 +53 and RMC's start at BM021
		// +26, so no visit is expected.
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM020", 0);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM020", 15);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM021", 45);
		assertPosResolvesToVisit(locPosition, VISIT_RMC);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM032", -20);
		assertPosResolvesToVisit(locPosition, VISIT_RMC);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM033", 30);
		assertPosResolvesToVisit(locPosition, VISIT_RMC);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM034", 0);
		// BM034 at 0 lies past RMC's aft end at BM034 -78.
		assertPosDoesNotResolveToVisit(locPosition);
	}

	/**
	 * DD_DSK is purged first because its berthing covers the same span as DSK's and would
	 * otherwise still match. DSK is then departed in a separate session, and every position
	 * checked is expected to match no visit at all.
	 */
	public void testFindVesselVisitBerthingIgnoresDepartedVisits() throws BizViolation {

		startHibernateAtYard1111();
		purgeCarrierVisit(VISIT_DD_DSK);
		endHibernate();

		startHibernateAtYard1111();

		// Loads DSK in the new session from the key saved in setUp.
		CarrierVisit cv = CarrierVisit.hydrate(_dskCvGkey);
		cv.departFromFacility(new Date());

		endHibernate();

		UserContext userContext = getTestUserContextAtYrd1111();
		LocPosition locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM001", 10);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM002", -26);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM002", 0);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM011", -20);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM017", 30);
		assertPosDoesNotResolveToVisit(locPosition);

		locPosition = TransformersHelper.getLocPositionForQc(userContext, QC01, "BM018", 0);
		assertPosDoesNotResolveToVisit(locPosition);
	}

	private void assertPosDoesNotResolveToVisit(LocPosition inPosition) {
		// A null id makes any enclosing berthing count, so this asserts that the position matches
		// no visit at all.
		assertFalse(posResolvesToAVisit(inPosition, null));
	}

	private void assertPosResolvesToVisit(LocPosition inPosition, String inVisitId) {
		assertTrue(posResolvesToAVisit(inPosition, inVisitId));
	}

	/**
	 * Opens its own session and fetches the active berthings enclosing the position's anchor. It
	 * follows each berthing to its carrier visit and compares visit ids, stopping at the first
	 * match. An empty list, or no matching id, gives false. The session is ended before returning.
	 */
	private boolean posResolvesToAVisit(LocPosition inPosition, String inVisitId) {
		startHibernateAtYard1111();
		List<VesselVisitBerthing> vvbList = VesselVisitBerthing.findActiveVvbsEnclosingThePoint(inPosition.getPosAnchor());
		boolean foundVisit = false;
		for (VesselVisitBerthing vvb : vvbList) {
			if (inVisitId == null || inVisitId.equals(vvb.getBrthgVvd().getCvdCv().getCvId())) {
				foundVisit = true;
				break;
			}
		}
		endHibernate();

		return foundVisit;
	}

	/**
	 * Expects an open session. Visits in CREATED or INBOUND are arrived and moved to WORKING; a
	 * visit in any other phase is returned unchanged.
	 */
	private CarrierVisit createVesselVisit(String inVisitId) {
		CarrierVisit cv = createTestVesselVisit(inVisitId, "MSC");
		assertNotNull(cv);
		if (cv.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || cv.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
			cv.arriveToFacility(new Date());
			cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
		}
		return cv;
	}

	/**
	 * Clears the fore and aft bollard names on every berthing the query returns, leaving offsets
	 * untouched.
	 */
	private void resetBollardInformation(){
		startHibernateAtYard1111();
		DomainQuery query = QueryUtils.createDomainQuery("VesselVisitBerthing");
		List<VesselVisitBerthing> berthings = HibernateApi.getInstance().findEntitiesByDomainQuery(query);

		for (VesselVisitBerthing vvb : berthings) {
			vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, null);
			vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, null);
		}
		endHibernate();
	}
}
