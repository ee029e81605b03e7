package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import org.jetbrains.annotations.NotNull;

/**
 * Base test case that sets up a barge, a vessel visit without a bin model and two Hanjin-class
 * visits with one, all advanced to working.
 */
public class BaseVesselLoadPositionTestCase extends BaseMockEciControlTestCase {
	protected static final String VESSEL_CLASS_ID_HANJIN = "HNKO";
	protected static final String LINE_ID_HANJIN = "HANJIN";
	protected static final String HANJIN_SHIP_FILE_LOCATION = "testdata/HAN.HNKO.HANJIN KOBE.nsd";

	protected static final String VESSEL_CLASS_ID_APL = "C11";
	protected static final String LINE_ID_APL = "APL";
	protected static final String APL_SHIP_FILE_LOCATION = "testdata/APL.C11.nsd";


	protected static final String VV_WITH_BIN_MODEL_HANJIN = "DLTR01";
	protected static final String VESSEL_WO_BIN_MODEL = "NOBM01";
	protected static final String ANOTHER_VV_WITH_BIN_MODEL_HANJIN = "DLTR02";

	protected static final String BARGE = "RMCU01";

	/**
	 * Constructor.
	 *
	 * @param inS
	 */
	
	public BaseVesselLoadPositionTestCase(@NotNull String inS) {
		super(inS);
	}

	/**
	 * Ends its session before the bin models are generated, because
	 * generateBinModelAndAssociateToVisit opens its own session at yard 1111.
	 */
	protected void setupTestVesselVisits() {
		startHibernateAtYard1111();
		createBarge();
		// Vessel without bin model
		ControlLoadDischargeTestUtils.createTestVesselVisit(VESSEL_WO_BIN_MODEL, "DEEPSEA", LINE_ID_HANJIN);

		// Vessels with bin model
		ControlLoadDischargeTestUtils.createTestVesselVisit(VV_WITH_BIN_MODEL_HANJIN, VESSEL_CLASS_ID_HANJIN, LINE_ID_HANJIN);
		ControlLoadDischargeTestUtils.createTestVesselVisit(ANOTHER_VV_WITH_BIN_MODEL_HANJIN, VESSEL_CLASS_ID_HANJIN, LINE_ID_HANJIN);

		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking(BARGE);
		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking(VESSEL_WO_BIN_MODEL);
		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking(VV_WITH_BIN_MODEL_HANJIN);
		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking(ANOTHER_VV_WITH_BIN_MODEL_HANJIN);

		endHibernate();
		// The Hanjin class gets KNOWN LCGs. The APL class, which the barge uses, gets ESTIMATED
		// LCGs.
		generateBinModelAndAssociateToVisit(VESSEL_CLASS_ID_HANJIN, HANJIN_SHIP_FILE_LOCATION, ShipLcgsModeEnum.KNOWN);//.. import ship file and create _binModel  and associate with vessel class
		generateBinModelAndAssociateToVisit(VESSEL_CLASS_ID_APL, APL_SHIP_FILE_LOCATION, ShipLcgsModeEnum.ESTIMATED);//.. import ship file and create _binModel  and associate with vessel class

	}

	/**
	 * The barge is a visit of the APL vessel class with its stowage scheme set to UNKNOWN. It
	 * saves through the current session, so it must run inside one.
	 */
	private void createBarge() {
		CarrierVisit cv = ControlLoadDischargeTestUtils.createTestVesselVisit(BARGE, VESSEL_CLASS_ID_APL, LINE_ID_APL);
		VesselVisitDetails visitDetails = VesselVisitDetails.resolveVvdFromCv(cv);
		Vessel vessel = visitDetails.getVvdVessel();
		vessel.setFieldValue(VesselField.VES_STOWAGE_SCHEME, StowageSchemeEnum.UNKNOWN);
		_hibernateApi.saveOrUpdate(vessel);
	}

	/**
	 * Generate bin model and associate to vessel class
	 *
	 * @param inVesselClassId String VesselClassId
	 * @param inShipFileLocation String ship file location
	 * @param inShipLcgsModeEnum - LCG mode to set on the bin model
	 */
	protected void generateBinModelAndAssociateToVisit(String inVesselClassId, String inShipFileLocation, ShipLcgsModeEnum inShipLcgsModeEnum) {

		/*
			Ship bin model
		 */
		Long binModelGkey = ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass(inVesselClassId, inShipFileLocation);
		// Generation must yield a gkey, and the vessel class must then point to a bin model.
		// Otherwise the test fails here.
		assertNotNull(binModelGkey);

		startHibernateAtYard1111();
		VesselClass vesselClass = VesselClass.findVesselClassById(inVesselClassId);
		assertNotNull(vesselClass);
		assertNotNull(vesselClass.getVesclassBinModel());

		ShipBinModel binModel = (ShipBinModel) HibernateApi.getInstance().load(ShipBinModel.class, binModelGkey);
		// The LCG mode is set on the entity loaded in this session, before the session ends.
		binModel.setFieldValue(VesselField.LCG_MODE_ENUM, inShipLcgsModeEnum);

		endHibernate();
	}

	/**
	 * Create a dummy unit on the vessel.
	 *
	 * @param inUnitId   - Container ID
	 * @param inCvId
	 * @param inSlot     - Slot
	 * @return UnitFacilityVisit
	 * @throws BizViolation
	 */
	protected UnitFacilityVisit createUnitOnVessel(String inUnitId, String inCvId, String inSlot) throws BizViolation {
		//Purge this unit
		ControlTestUtils.purgeUnit(inUnitId);

		//Create unit on the vessel
		UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(inUnitId, "2200", inCvId, inSlot);
		// The unit is purged first so the same id can be reused. The new unit must sit at the
		// given slot and have a bin.
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		assertUfvPosition(ufv, true, inSlot);
		return ufv;
	}

	/**
	 * Assert the position a ufv should be in.
	 *
	 * @param inUfv      - UnitFacilityVisit
	 * @param inExpectBin  - Expect bins (0 or not)
	 * @param inPosSlot  - position slot
	 */
	protected void assertUfvPosition(UnitFacilityVisit inUfv, Boolean inExpectBin, String inPosSlot) {
		// The slot is always checked, but the bin only when inExpectBin is true. A null
		// inExpectBin throws NullPointerException on unboxing.
		LocPosition pos = inUfv.getUfvLastKnownPosition();
		assertTrue("Position should be a vessel position ", pos.isVesselPosition());
		assertEquals("Expected position slot of Ufv to be ", inPosSlot, pos.getPosSlot());
		if (inExpectBin) {
			assertNotNull("Position should have a valid bin ", pos.getPosBin());
		}
	}

	/**
	 * Delete all units from given vessel
	 *
	 * @param inCvId carrierId
	 */
	protected void purgeAllUnitsOnVessel(String inCvId) {
		startHibernateAtYard1111();
		ControlLoadDischargeTestUtils.purgeAllUnitsOnVessel(inCvId);
		endHibernate();

	}

	/**
	 * Purge units
	 *
	 * @param inCtrs - container ids
	 */
	protected void purgeUnits(String... inCtrs) {
		// All ids are purged in one session. With no ids, the session opens and closes with
		// nothing done.
		startHibernateAtYard1111();
		for (String ctr : inCtrs) {
			InventoryTestUtils.purgeUnitsByEqId(ctr);

		}
		endHibernate();


	}






}
