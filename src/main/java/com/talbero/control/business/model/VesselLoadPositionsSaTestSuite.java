/*
 * Checks which vessel slot a loaded unit ends up recorded at, depending on the destination string
 * the quay crane reports when it sets the container down. setUp rebuilds the yard model, two
 * vessel visits (DLTR01 with a bin model, NOBM01 without) and a barge before every test. It also
 * registers a groovy unplanned-load validator and turns off event distribution. Each test builds
 * job data with initTestData, runs the whole load with loadUnit and then compares the unit's last
 * known position with an expected slot. Each step opens and closes its own Hibernate session, so
 * entities are looked up again rather than carried between steps.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.extension.InventoryExtensionTypes;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VesselLoadPositionsSaTestSuite extends BaseMockEciControlTestCase {

  public VesselLoadPositionsSaTestSuite(String inS) {
    super(inS);
  }

  protected void setUp() throws Exception {
    super.setUp();

    // The flag is static, so the log levels and the solution loading happen only on the first
    // setUp of this class; the steps after this block repeat for every test.
    if (!_testEnvInitialized) {
      _testEnvInitialized = true;

      Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
      Logger.getLogger(QcTasks.class.getName()).setLevel(Level.DEBUG);

      OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    }

// Change the yard model to extension

    changeModelForYard1111(YARD_MODEL_CODE);

    // The vessel visits are created at the thread's facility inside this session, so they exist
    // before the extension is registered in the next session.
    startHibernateAtYard1111();
    createVesselVisit(VESSEL_WITH_BIN_MODEL, true);
    createVesselVisit(VESSEL_WO_BIN_MODEL, false);
    createBarge();

    endHibernate();
    startHibernateAtFcy111();
    // Registers the groovy validator from VESSEL_LOAD_VALIDATOR as the custom unplanned-load
    // validator extension type, found or created by name.
    ControlTestUtils.findOrCreateExtension("CustomUnplannedLoadValidator",
                                           InventoryExtensionTypes.INV_CUSTOM_UNPLANNED_LOAD_VALIDATOR.getTypeId(),
                                           VESSEL_LOAD_VALIDATOR);
    endHibernate();
    // Event distribution is switched off only after all setup writes are done.
    EventBusTestUtils.setEventDistribution(false);
  }

  /**
   * Here the reported destination names no bay or row, and the expected slot is "01A" rather than
   * the planned "011382"; the two tests below expect the same with the visit id or the bay added.
   */
  public void testVesselLoadTeamsSpecifiesOnlyVessel() throws BizViolation {
    initTestData(CTR_1, "010141.1", "011382", AGV01, VESSEL_WITH_BIN_MODEL);
    String teamsDestination = "VESSEL";
    loadUnit(teamsDestination);
    assertUfvPosition(false, "01A");
  }

  public void testVesselLoadTeamsSpecifiesOnlyVisitId() throws BizViolation {
    initTestData(CTR_1, "010141.1", "011382", AGV01, VESSEL_WITH_BIN_MODEL);
    String teamsDestination = "VESSEL.DLTR01";
    loadUnit(teamsDestination);
    assertUfvPosition(false, "01A");
  }

  public void testVesselLoadTeamsSpecifiesBay() throws BizViolation {
    initTestData(CTR_1, "010141.1", "011382", AGV01, VESSEL_WITH_BIN_MODEL);
    String teamsDestination = "VESSEL.DLTR01.08";
    loadUnit(teamsDestination);
    assertUfvPosition(false, "01A");
  }


  /**
   * The planned slot is "081182" but the reported destination gives bay 01 and row 13. The
   * expected "011382" starts with those digits, 01 and 13, and ends with 82, which also ends the
   * planned slot.
   */
  public void testVesselLoadTeamsSpecifiesBayAndRow() throws BizViolation {
    initTestData(CTR_1, "010141.1", "081182", AGV01, VESSEL_WITH_BIN_MODEL);
    String teamsDestination = "VESSEL.DLTR01.01.13";  //BAY.ROW
    loadUnit(teamsDestination);
    assertUfvPosition(false, "011382");
  }

  /**
   * CTR_1 and CTR_2 are first placed at "011302" and "011304" in the same bay and row. CTR_3,
   * planned for "081306" and reported as bay 01 row 13, is then expected at "011306".
   */
  public void testVesselLoadTeamsSpecifiesBayAndRowFindsRightTier() throws BizViolation {
    startHibernateAtYard1111();
    InventoryTestUtils.purgeUnitsByEqId(CTR_1);
    InventoryTestUtils.purgeUnitsByEqId(CTR_2);
    InventoryTestUtils.purgeUnitsByEqId(CTR_3);
    endHibernate();

    startHibernateAtYard1111();
    createUnitOnVessel(CTR_1, VESSEL_WITH_BIN_MODEL, "011302");
    createUnitOnVessel(CTR_2, VESSEL_WITH_BIN_MODEL, "011304");
    endHibernate();

    initTestData(CTR_3, "010141.1", "081306", AGV01, VESSEL_WITH_BIN_MODEL);
    String teamsDestination = "VESSEL.DLTR01.01.13";  //BAY.ROW
    loadUnit(teamsDestination);
    assertUfvPosition(false, "011306");
  }

  /**
   * Three fields of 99 are reported, and the expected slot "999999" is those digits joined
   * together.
   */
  public void testVesselLoadTeamsSpecifiesInvalidSlot() throws BizViolation {
    initTestData(CTR_1, "010141.1", "011382", AGV01, VESSEL_WITH_BIN_MODEL);
    String teamsDestination = "VESSEL.DLTR01.99.99.99";
    loadUnit(teamsDestination);
    assertUfvPosition(false, "999999");
  }

  /**
   * The barge's stowage scheme is UNKNOWN (see createBarge), and with only "VESSEL" reported the
   * expected slot stays the planned "011382".
   */
  public void testBargeLoadTeamsSpecifiesOnlyVessel() throws BizViolation {
    initTestData(CTR_1, "010141.1", "011382", AGV01, BARGE);
    String teamsDestination = "VESSEL";
    loadUnit(teamsDestination);
    assertUfvPosition(false, "011382");
  }

  public void testBargeLoadTeamsSpecifiesVisitId() throws BizViolation {
    initTestData(CTR_1, "010141.1", "011382", AGV01, BARGE);
    String teamsDestination = "VESSEL.RMCU01";
    loadUnit(teamsDestination);
    assertUfvPosition(false, "011382");
  }

  /**
   * Reads the unit facility visit of the current _testData inside its own session; the bin is
   * checked only when inBinExpected is true.
   */
  private void assertUfvPosition(boolean inBinExpected, String inSlot) {
    startHibernateAtYard1111();
    assertUfvPosition(_testData.getUfv(), inBinExpected, inSlot);
    endHibernate();
  }

  /**
   * Derived fields: with inCarryCheName AGV01 the AGV position becomes "AGV.AGV01.C.F", and with
   * unit TEST1434001 the QC reference becomes "QC101_TEST1434001_REF". reset() needs a yard
   * session, so one is opened and closed here.
   */
  private void initTestData(final String inUnitId,
                            final String inOrigin,
                            final String inDestination,
                            final String inCarryCheName,
                            final String inCvId) throws BizViolation {
    _testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    _testData.setUnitId(inUnitId);
    _testData.setOrigin(inOrigin);
    _testData.setDestination(inDestination);
    _testData.setCarryCheName(inCarryCheName);
    _testData.setCvId(inCvId);
    _testData.setTeamsPosAgv("AGV." + inCarryCheName + ".C.F");
    _testData.setQcRefId("QC101_" + inUnitId + "_REF");
    startHibernateAtYard1111();
    _testData.reset();
    endHibernate();

  }

  /**
   * The calls must run in this order because each one uses state left by the one before: the carry
   * work instruction is dispatched, the ASC puts the container on the AGV, the laden AGV is
   * dispatched, and the QC move returns the put work assignment. The main trolley then lifts the
   * container off the AGV, the container is identified, and only then is it set down at
   * inEciDestinationPos.
   */
  private void loadUnit(String inEciDestinationPos) throws BizViolation {
    startHibernateAtYard1111();

    _testData.dispatchCarryWi();
    _testData.completeAscLoadContainerOnAgv(_testData.getCarryWaFromWi());
    
    // At this point ctr is available to be picked up
    getControlDispatcher().dispatchItvIfLaden(_testData.getCarryWaFromWi(), false);
    WorkAssignment putWa = _testData.initiateQcMove();
    _testData.mainTrolleyLiftContainerOffAgv(putWa);

    // From now ctr is identified and associated to putWa; emulate this too
    _testData.identifyContainer(putWa);
    _testData.mainTrolleySetInPosition(putWa, inEciDestinationPos);
    endHibernate();
  }

  /**
   * Creates a unit with the fixed value "2200" on the given carrier at inSlot and checks at once
   * that it is at that vessel slot and has a bin.
   */
  private void createUnitOnVessel(String inUnitId, String inCvId, String inSlot) throws BizViolation {
    UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(inUnitId, "2200", inCvId, inSlot);
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    assertUfvPosition(ufv, true, inSlot);
  }

  /**
   * Only DLTR01 is created with a bin model; NOBM01 gets a plain vessel visit.
   */
  private void createVesselVisit(final String inCvId, final Boolean inSetUpBinModel) {
    // get thread location
    // create vessel visit at the thread location
    BaseArgoTestCase.createTestVesselVisit(inCvId, "POPEYE", ContextHelper.getThreadFacility());
    if (inSetUpBinModel) {
      ControlTestUtils.setUpVesselClassWithBinModel(inCvId);
    }
  }

  /**
   * Makes the barge visit the same way as the vessels, then sets its vessel's stowage scheme to
   * UNKNOWN and saves the vessel.
   */
  private void createBarge() {
    CarrierVisit cv = BaseArgoTestCase.createTestVesselVisit(BARGE, "POPEYE",
                                                             ContextHelper.getThreadFacility());
    VesselVisitDetails visitDetails = VesselVisitDetails.resolveVvdFromCv(cv);
    Vessel vessel = visitDetails.getVvdVessel();
    vessel.setFieldValue(VesselField.VES_STOWAGE_SCHEME, StowageSchemeEnum.UNKNOWN);
    _hibernateApi.saveOrUpdate(vessel);
  }


  /**
   * The position must be a vessel position and its slot must equal inPosSlot exactly as a string;
   * the bin is not checked when inExpectBin is false.
   */
  private void assertUfvPosition(UnitFacilityVisit inUfv, Boolean inExpectBin, String inPosSlot) {
    LocPosition pos = inUfv.getUfvLastKnownPosition();
    assertTrue("Position should be a vessel position ", pos.isVesselPosition());
    assertEquals("Expected position slot of Ufv to be ", inPosSlot, pos.getPosSlot());
    if (inExpectBin) {
      assertNotNull("Position should have a valid bin ", pos.getPosBin());
    }
  }


  private static boolean _testEnvInitialized = false;


  private static final String VESSEL_WITH_BIN_MODEL = "DLTR01";
  private static final String VESSEL_WO_BIN_MODEL = "NOBM01";
  private static final String BARGE = "RMCU01";

  private static final String QC101 = "QC101";
  private static final String CTR_1 = "TEST1434001";
  private static final String CTR_2 = "TEST1434002";
  private static final String CTR_3 = "TEST1434003";
  private static final String AGV01 = "AGV01";
  private BasicVesselLoadJobTestData _testData;
  private static final Logger LOGGER = Logger.getLogger(VesselLoadPositionsSaTestSuite.class);

  /**
   * The same code appears as the suffix of the groovy file name below and is passed to
   * changeModelForYard1111 in setUp.
   */
  private static final String YARD_MODEL_CODE = "47928";
  private static final String VESSEL_LOAD_VALIDATOR = "test/extension/groovy/CustomUnplannedLoadValidator47928.groovy";

}
