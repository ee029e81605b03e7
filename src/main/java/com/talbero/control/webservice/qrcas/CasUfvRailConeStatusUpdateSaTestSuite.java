/*
 * Tests a web service that sets the rail cone status on unit facility visits. Each scenario builds
 * a request XML with CasTestUtils, sends it as the admin user at the OPR1/CPX11/FCY111/YRD1111
 * scope, then checks the response text or reloads the visits to check the stored status. The
 * positive path first purges leftover data for its fixed IDs. It then creates an outbound train
 * visit in WORKING phase and a railcar, attaches the railcar to the train, and creates yard units.
 * Those units are pointed at the train and loaded to slot "1B1". Failure paths leave units only in
 * the yard, or use an unknown container ID or status string. Persistence work runs either inside
 * sessionForYard1111 callbacks or between startHibernateAtYard1111 and endHibernate.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.RailConeStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.RailField;
import com.talbero.rail.business.entity.BaseFullRailTestCase;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * All scenarios reuse the same container, railcar and train visit IDs, so each one purges or
 * tolerates data left by an earlier run before asserting.
 */
public class CasUfvRailConeStatusUpdateSaTestSuite extends BaseFullRailTestCase {
  private static final Logger LOGGER = Logger.getLogger(CasUfvRailConeStatusUpdateSaTestSuite.class);

  /**
   * Built once per test instance from the "admin" credentials and passed with every web service
   * call.
   */
  private final UserContext _adminUserContext;
  /**
   * Scope sent with each request; it names the same yard (YRD1111) that the setup and verification
   * sessions open on.
   */
  private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType;

  public CasUfvRailConeStatusUpdateSaTestSuite(String inS) {
    super(inS);
    // An empty ScopeCoordinates is used for authentication; the request scope comes separately
    // from the field below.
    _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
    _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
  }

  @Override
  public void setUp() throws Exception {
    // INFO level makes the logged request XML and response visible in the test output.
    LOGGER.setLevel(Level.INFO);
    ControlTestUtils.loadSystemProvidedCodeExtensions();
  }

  /**
   * Runs the full positive scenario once per valid status, repeating purge and setup each time,
   * then runs it once with an unknown string that the service should reject.
   */
  public void testUfvRailConeStatusUpdatePositiveAndNegativeCases() {
    RailConeStatusEnum[] TEST_RAIL_CONE_STATUS_ARR = {
            RailConeStatusEnum.UNKNOWN,
            RailConeStatusEnum.LOCKED_CONES,
            RailConeStatusEnum.UNLOCKED_CONES,
            RailConeStatusEnum.NO_CONES
    };
    for (RailConeStatusEnum status : TEST_RAIL_CONE_STATUS_ARR) {
      // Confirms each name maps back to an enum before it is sent, so a failure here points to the
      // enum rather than the service.
      assertNotNull(RailConeStatusEnum.getEnum(status.getName()));
      doTestUpdateRailConeStatus(status.getName(), true);
    }
    //invalid scenario
    doTestUpdateRailConeStatus("cone123", false);
  }

  /**
   * Shared body for valid and invalid status strings; valid selects between reloading the units to
   * compare stored status and only checking the response for the NCAS-0033 code.
   */
  public void doTestUpdateRailConeStatus(@NotNull String inRailConeStatusEnumStr, boolean valid) {
    String outTV = "OT1V63210";
    String inTV = "IT1V63210";
    String rcarId = "RCA1R63210";
    ArrayList<String> ctrIds = getTestCtrIds();
    final Serializable[] railGkeys = new Serializable[2];
    // Clears any units, train visits and railcar left under these fixed IDs so the creation steps
    // below start from nothing.
    purgeRailcarVisitTestData(ctrIds, rcarId, outTV, inTV);
    final Long outTvGkey = findOrCreateTv(outTV);
    // Max tier 2 and cones required true are passed through to every platform of the railcar.
    railGkeys[0] = (Serializable)findOrCreateRailCarWithMaxTier(rcarId, 2L, true);
    addRailcarToTv(outTvGkey, (Long)railGkeys[0]);
    // Creates one yard unit per container ID with equipment type "2200"; the returned keys are in
    // the same order as ctrIds.
    final Serializable[] ufvGkeys = createYardUnits(ctrIds, "2200");
    // Each unit gets its own transaction that sets its outbound carrier visit to the train's
    // carrier visit before it is loaded.
    for (final Serializable ufvGKey : ufvGkeys) {
      sessionForYard1111().invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          final UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGKey);
          TrainVisitDetails outboundTv = TrainVisitDetails.hydrate(outTvGkey);
          ufv1.updateObCv(outboundTv.getCvdCv());
        }
      });
    }
    for (String ctrId : ctrIds) {
      // Loads every container onto the railcar at slot "1B1"; a failed load stops the test before
      // the web service is called.
      BizResponse loadResp = loadUnitToTrainVisit(outTvGkey, ctrId, rcarId, "1B1");
      assertTrueResponseSuccess(loadResp);
    }
    startHibernateAtYard1111();
    for (int idx = 0; idx < ufvGkeys.length; idx++) {
      UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(ufvGkeys[idx]);
      assertNotNull("Failed to create unitFacilityVisit with the index of " + idx + "\t", unitFacilityVisit);
      RailConeStatusEnum initialRailConeStatus = unitFacilityVisit.getUfvRailConeStatus();
      // A null baseline proves that any non-null status read after the call was written by the
      // service.
      assertNull("newly created ufv should have a null RailConeStatus", initialRailConeStatus);
    }
    endHibernate();
    // One status entry per container, matched to ctrIds by index; with the single test container
    // this is a one-element list.
    List<String> railConeStatusList = new ArrayList<String>();
    for (String str : ctrIds) {
      railConeStatusList.add(inRailConeStatusEnumStr);
    }
    String inputXML = CasTestUtils.getUnitXMLForUfvRailConeStatusUpdate(ctrIds, railConeStatusList);
    assertNotNull("invalid number of elements. ", inputXML);
    LOGGER.info("\nXML Input: \n" + inputXML);
    String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
    assertNotNull("responseXML cannot be null", response);
    LOGGER.info("Response: \n" + response);
    if (valid) {
      startHibernateAtYard1111();
      for (int idx = 0; idx < ufvGkeys.length; idx++) {
        UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(ufvGkeys[idx]);
        assertNotNull("unitFacilityVisit missing. ", unitFacilityVisit);
        RailConeStatusEnum finalRailConeStatus = unitFacilityVisit.getUfvRailConeStatus();
        assertNotNull("unitFacilityVisit failed to update to " + inRailConeStatusEnumStr + ". ", finalRailConeStatus);
        LOGGER.info("unitFacilityVisit's coneStatus was updated to " + finalRailConeStatus.getName());
        // The input was produced from getName() but is compared with getKey(), so the test relies
        // on both matching for these enum values.
        assertTrue(
                "unitFacilityVisit was incorrectly updated. "
                , inRailConeStatusEnumStr.equals(finalRailConeStatus.getKey())
        );
      }
      endHibernate();
    } else {
      // For a rejected status only the response text is checked; the units are not reloaded.
      assertTrue(response.contains("NCAS-0033"));
    }
  }

  /**
   * UNKNOWN is left out here; the three listed statuses are each sent for units that were never
   * loaded onto a railcar.
   */
  public void testUfvRailConeStatusUpdateFailureCases() throws BizViolation {
    RailConeStatusEnum[] TEST_RAIL_CONE_STATUS_ARR = {
            RailConeStatusEnum.LOCKED_CONES,
            RailConeStatusEnum.UNLOCKED_CONES,
            RailConeStatusEnum.NO_CONES
    };
    for (RailConeStatusEnum status : TEST_RAIL_CONE_STATUS_ARR) {
      doUfvRailConeStatusUpdateFailureCase(status);
    }
  }

  /**
   * Purges and recreates only the yard units, without a train visit or railcar, then expects the
   * call to leave every status null.
   */
  public void doUfvRailConeStatusUpdateFailureCase(RailConeStatusEnum inRailConeStatusEnum) throws BizViolation {
    String railConeStatusStr = inRailConeStatusEnum.getName();
    List<String> ctrIdList = getTestCtrIds();
    purgeUnitsByCtrIds(ctrIdList);
    final List<String> railConeStatusList = new ArrayList<String>();
    for (String str : ctrIdList) {
      railConeStatusList.add(railConeStatusStr);
    }
    final Serializable[] ufvGkey = createYardUnits(ctrIdList, "2200");
    startHibernateAtYard1111();
    for (int idx = 0; idx < ufvGkey.length; idx++) {
      UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(ufvGkey[idx]);
      assertNotNull("Failed to create unitFacilityVisit! ", unitFacilityVisit);
      RailConeStatusEnum initialRailConeStatus = unitFacilityVisit.getUfvRailConeStatus();
      assertNull("newly created ufv should have a null RailConeStatus", initialRailConeStatus);
    }
    endHibernate();
    String inputXML = CasTestUtils.getUnitXMLForUfvRailConeStatusUpdate(ctrIdList, railConeStatusList);
    assertNotNull("Invalid number of elements. ", inputXML);
    LOGGER.info("\nFailure Case XML Input: \n" + inputXML);
    String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
    assertNotNull("responseXML cannot be null", response);
    LOGGER.info("Response: \n" + response);
    // Reloads each unit after the call; a non-null status means the service updated a unit that
    // was not on a railcar.
    startHibernateAtYard1111();
    for (int idx = 0; idx < ufvGkey.length; idx++) {
      UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(ufvGkey[idx]);
      assertNotNull("unitFacilityVisit missing. ", unitFacilityVisit);
      RailConeStatusEnum finalRailConeStatus = unitFacilityVisit.getUfvRailConeStatus();
      assertNull("unitFacilityVisit's railConeStatus was unexpectedly updated. ", finalRailConeStatus);
    }
    endHibernate();
  }

  /**
   * No units are created, so the request names a container with no active unit, and the response
   * must carry both a generic error and the specific not-found text.
   */
  public void testUfvRailConeStatusUpdateUnitNotFoundCase() throws BizViolation {
    RailConeStatusEnum railConeStatusEnum = RailConeStatusEnum.UNKNOWN;
    final List<String> ctrIdList = new ArrayList<String>();
    ctrIdList.add("CTR123450");
    final List<String> railConeStatusList = new ArrayList<String>();
    railConeStatusList.add(railConeStatusEnum.getName());
    String inputXML = CasTestUtils.getUnitXMLForUfvRailConeStatusUpdate(ctrIdList, railConeStatusList);
    assertNotNull("Invalid number of elements. ", inputXML);
    LOGGER.info("\nFailure Case XML Input: \n" + inputXML);
    String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
    assertNotNull("responseXML cannot be null", response);
    LOGGER.info("Response: \n" + response);
    // Upper-casing the response lets this match "error" in any letter case.
    assertTrue(response.toUpperCase().contains("ERROR"));
    assertTrue(response.contains("No ACTIVE Units found with ID CTR123450"));
  }

  /**
   * Repeats the full positive setup so the unit really sits on a railcar, isolating the unknown
   * status string as the only cause of the NCAS-0033 error.
   */
  public void testUfvRailConeStatusUpdateInvalidConeStatusCase() throws BizViolation {
    String railConeStatusStr = "invalid_cone_status";
    String outTV = "OT1V63210";
    String inTV = "IT1V63210";
    String rcarId = "RCA1R63210";
    ArrayList<String> ctrIds = getTestCtrIds();
    final Serializable[] railGkeys = new Serializable[2];
    purgeRailcarVisitTestData(ctrIds, rcarId, outTV, inTV);
    final Long outTvGkey = findOrCreateTv(outTV);
    railGkeys[0] = (Serializable)findOrCreateRailCarWithMaxTier(rcarId, 2L, true);
    addRailcarToTv(outTvGkey, (Long)railGkeys[0]);
    final Serializable[] ufvGkeys = createYardUnits(ctrIds, "2200");
    for (final Serializable ufvGKey : ufvGkeys) {
      sessionForYard1111().invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          final UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGKey);
          TrainVisitDetails outboundTv = TrainVisitDetails.hydrate(outTvGkey);
          ufv1.updateObCv(outboundTv.getCvdCv());
        }
      });
    }
    for (String ctrId : ctrIds) {
      BizResponse loadResp = loadUnitToTrainVisit(outTvGkey, ctrId, rcarId, "1B1");
      assertTrueResponseSuccess(loadResp);
    }
    startHibernateAtYard1111();
    for (int idx = 0; idx < ufvGkeys.length; idx++) {
      UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(ufvGkeys[idx]);
      assertNotNull("Failed to create unitFacilityVisit with the index of " + idx + "\t", unitFacilityVisit);
      RailConeStatusEnum initialRailConeStatus = unitFacilityVisit.getUfvRailConeStatus();
      assertNull("newly created ufv should have a null RailConeStatus", initialRailConeStatus);
    }
    endHibernate();
    List<String> railConeStatusList = new ArrayList<String>();
    for (String str : ctrIds) {
      railConeStatusList.add("invalid_cone_status");
    }
    String inputXML = CasTestUtils.getUnitXMLForUfvRailConeStatusUpdate(ctrIds, railConeStatusList);
    assertNotNull("invalid number of elements. ", inputXML);
    LOGGER.info("\nXML Input: \n" + inputXML);
    String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
    assertNotNull("responseXML cannot be null", response);
    LOGGER.info("Response: \n" + response);
    assertTrue(response.contains("NCAS-0033"));
  }

  /**
   * Purges the listed containers first, then any units tied to either train visit. After that it
   * removes the railcar's visits, both train visits and the railcar itself.
   */
  private void purgeRailcarVisitTestData(List inCtrIds, final String inRcarId, final String inOutTVId, String inInTVId) {
    purgeUnitsByCtrIds(inCtrIds);
    purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inInTVId));
    purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inOutTVId));
    sessionForYard1111().invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        purgeRailcarVisits(inRcarId);
      }
    });
    purgeTrainVisit(inOutTVId);
    purgeTrainVisit(inInTVId);
    purgeRailcar(inRcarId);
  }

  /**
   * Despite the name, matches units whose intended outbound, actual inbound or actual outbound
   * carrier visit is the train visit, at that visit's facility. It returns their unit IDs.
   */
  private List<String> findOnBoardUfvsByIbCarrierVisit(final String inCvId) {
    final List<String> unitIds = new ArrayList<String>();
    sessionForYard1111().invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        CarrierVisit cv = null;
        // A BizViolation from the lookup is ignored and leaves cv null, so an unknown train ID
        // yields an empty list rather than an error.
        try {
          cv = CarrierVisit.findCarrierVisit(getFcy111(), LocTypeEnum.TRAIN, inCvId);
        } catch (BizViolation bizViolation) {
        }
        if (cv != null) {
          DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit")
                                     .addDqField(UnitField.UFV_UNIT_ID).addDqPredicate(PredicateFactory.eq(UnitField.UFV_FACILITY, cv.getCvFacility().getFcyGkey()));
          dq.addDqPredicate(PredicateFactory.disjunction()
                                            .add(PredicateFactory.eq(InventoryField.UFV_INTENDED_OB_CV, cv.getCvGkey()))
                                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_IB_CV, cv.getCvGkey()))
                                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_OB_CV, cv.getCvGkey())));
          // Runs the query through the enclosing test's hibernate API inside the callback's
          // transaction, collecting only the unit ID column.
          QueryResult qr = CasUfvRailConeStatusUpdateSaTestSuite.this._hibernateApi.findValuesByDomainQuery(dq);
          for (int i = 0; i < qr.getTotalResultCount(); i++) {
            unitIds.add((String)qr.getValue(i, UnitField.UFV_UNIT_ID));
          }
        }
      }
    });
    return unitIds;
  }

  /**
   * Creates the outbound train visit and moves it to ARRIVED and then WORKING, the phase the visit
   * is in when units are loaded onto it.
   */
  private Long findOrCreateTv(String inOutTvId) {
    Long tvGkey = createOutboundTrainVisit(inOutTvId);
    transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.ARRIVED);
    transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.WORKING);
    return tvGkey;
  }

  private Long findOrCreateRailCarWithMaxTier(final String inRailCarId, final Long inMaxTier, final boolean inConesRqrd) {
    // A one-element array carries the railcar key out of the anonymous callback, which can only
    // capture final locals.
    final Long[] railcarGkeys = new Long[1];
    sessionForYard1111().invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        Railcar railCar = createRailCarWithMaxTier(inRailCarId, inMaxTier, inConesRqrd);
        railcarGkeys[0] = railCar.getRcarGkey();
      }
    });
    return railcarGkeys[0];
  }

  private void purgeUnitsByCtrIds(List<String> inCtrIds) {
    // A final copy lets the anonymous callback read the list; every container is purged within one
    // transaction.
    final List<String> ctrIds = inCtrIds;
    sessionForYard1111().invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        for (String ctrId : ctrIds) {
          purgeUnitsByEqId(ctrId);
        }
      }
    });
  }

  /**
   * Each unit is created in its own transaction; a BizViolation fails the test immediately, so the
   * returned array has one key per input ID in input order.
   */
  private Serializable[] createYardUnits(@NotNull List<String> inCtrIds, final String inEqType) {
    final Serializable[] ufvGkeys = new Serializable[inCtrIds.size()];
    for (int i = 0; i < inCtrIds.size(); i++) {
      final String ctrId = inCtrIds.get(i);
      // A final copy of the loop counter lets the callback write into the matching slot of
      // ufvGkeys.
      final int index = i;
      sessionForYard1111().invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            UnitFacilityVisit yardUnit = createYardUnit(ctrId, inEqType, EquipBasicLengthEnum.BASIC20, false);
            ufvGkeys[index] = yardUnit.getUfvGkey();
          } catch (BizViolation inBizViolation) {
            TestCase.fail(inBizViolation.getMessage());
          }
        }
      });
    }
    return ufvGkeys;
  }

  /**
   * Finds or creates the railcar, sets its tier and 20-foot limits, and ensures platforms "1" to
   * "4" exist. Each platform is configured to take lower and upper 20s with the given
   * cones-required flag.
   */
  private Railcar createRailCarWithMaxTier(String inRcarId, long inMaxTier, boolean inConesRqrd) {
    Railcar rcar = Railcar.findOrCreateRailcar(inRcarId, getTestRcartype(), getTestRailRoad());
    RailcarDetails rcarDetails = rcar.getRcarRailcarDetails();
    rcarDetails.setRcdMaxTiersPerPlatform(inMaxTier);
    //only 20 foot units are used, so max 20's per platform is 2*max tiers
    rcarDetails.setRcdMax20sPerPlatform(4L);
    RailcarPlatform.findRailcarPlatform("1", rcar);
    RailcarPlatform.findRailcarPlatform("2", rcar);
    RailcarPlatform.findRailcarPlatform("3", rcar);
    RailcarPlatform.findRailcarPlatform("4", rcar);
    Set rcarPlatforms = new HashSet();
    // Platforms are labelled "1" through "4" with matching sequence numbers; a missing one is
    // created, and an existing one is reused and reconfigured.
    for (int i = 1; i < 5; i++) {
      String label = new Integer(i).toString();
      RailcarPlatform railcarPlatform = RailcarPlatform.findRailcarPlatform(label, rcar);

      if (railcarPlatform == null) {
        railcarPlatform = RailcarPlatform.createRailcarPlatform(rcar, new Long(i), label);
      }
      railcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsLower20(Boolean.TRUE);
      railcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdIsUpper20(Boolean.TRUE);
      railcarPlatform.getRcarplfRailcarPlatformDetails().setPlfdConesReq(inConesRqrd);
      rcarPlatforms.add(railcarPlatform);
    }
    // Replaces the railcar's platform collection with the four platforms configured above.
    rcar.setFieldValue(RailField.RCAR_PLATFORMS, rcarPlatforms);
    return rcar;
  }

  private static RailcarType getTestRcartype() {
    // Creates a flat car type "STD" with 2 and the boolean options true, false, false; it is used
    // whenever the railcar has to be created.
    return RailcarType.createFlatCarType("STD", 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
  }

  /**
   * Returns a fresh list with a single container ID, so each scenario creates, loads and updates
   * exactly one unit.
   */
  private ArrayList<String> getTestCtrIds() {
    String[] testCtrIds = {"CTRU632101"};
    ArrayList<String> retVal = new ArrayList<String>();
    Collections.addAll(retVal, testCtrIds);
    return retVal;
  }
}
