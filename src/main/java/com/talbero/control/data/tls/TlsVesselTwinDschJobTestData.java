/*
 * Test fixture for a twin discharge: two units leave one QC and are carried by one carry CHE to
 * one or two put cranes. initYardAndChes builds the put blocks, the QC, its point of work, an
 * optional parking block and a berth. It throws if the two fetch CHE names differ. The overrides
 * drive the QC and carry steps through a private AshTasks and tie each carry WI to its fetch work
 * assignment. Both factories fill defaults. getTwinDischargeToDiffBlockData changes the second
 * destination to block A09 and crane ASC09W, which makes initYardAndChes build a second block.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

public class TlsVesselTwinDschJobTestData extends BasicVesselTwinDschJobTestData implements ITlsCntrMoveTestData {

  /**
   * The parking block name is null unless set. Defaults set it to "P001", and only a non-null name
   * makes initYardAndChes create the parallel buffers block.
   */
  private String _parkingBlockName;

  @Override
  public void initYardAndChes() throws BizViolation {
    // logical yard data
    YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
    YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
    YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC);

    // Equipment data
    Assert.assertNull(_fetchChe1Gkey);
    Assert.assertNull(_fetchChe2Gkey);
    Assert.assertNull(_carryCheGkey);
    Assert.assertNull(_putChe1Gkey);
    Assert.assertNull(_putChe2Gkey);
    // The first fetch CHE, the carry CHE and the first put CHE are purged here. The second put CHE
    // is purged only in the branch below, where its name differs from the first.
    ControlTestUtils.purgeChes(getFetchChe1Name(), getCarryCheName(), getPutChe1Name());

    Che carryChe = ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
    _carryCheGkey = carryChe.getCheGkey();

    // Pending persistence changes, including the carry CHE just created, are flushed before the
    // blocks are built.
    HibernateApi.getInstance().flush();

    AscBlockData putBlockSet = new AscBlockData(getDest1AscBlockName(), getDest1AscBlockTzName(), null, getPutChe1Name());
    AscBlockBuilder builder = new AscBlockBuilder()
        .addBlock(putBlockSet)
        .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
        .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());
    Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
    _putChe1Gkey = detail.get(putBlockSet).getAscCheGkey();

    StackBlock destinationTz = StackBlock.hydrate(detail.get(putBlockSet).getWsTzBlockGkey());
    ControlTestUtils.updateTzBlockRackStatus(destinationTz, true);

    // Set up the second put che only when it differs from the first one
    if (!getPutChe2Name().equals(getPutChe1Name())) {
      ControlTestUtils.purgeChe(getPutChe2Name());
      AscBlockData destBlockSet2 = new AscBlockData(getDest2AscBlockName(), getDest2AscBlockTzName(), null, getPutChe2Name());
      builder = new AscBlockBuilder()
          .addBlock(destBlockSet2)
          .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
          .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());
      Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail2 = builder.build();
      _putChe2Gkey = detail2.get(destBlockSet2).getAscCheGkey();

      StackBlock destinationTz2 = StackBlock.hydrate(detail2.get(destBlockSet2).getWsTzBlockGkey());
      ControlTestUtils.updateTzBlockRackStatus(destinationTz2, true);
    } else {
      _putChe2Gkey = _putChe1Gkey;
    }

    // The QC is created at the first origin's QC TP ("QC102T" by default).
    Che qcChe = ControlTestUtils.initQcChe(getFetchChe1Name(), getOrigin1QcTp());
    _fetchChe1Gkey = qcChe.getCheGkey();

    if (_parkingBlockName != null) {
      ControlTestUtils.createParallelBuffersBlock(_parkingBlockName, 1, 1);
    }

    // The point of work is looked up by the QC's id in the thread's yard. It is given the carry
    // CHE's pool as owner, dispatch mode A4 and a maximum of 6 PMs.
    PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
    pow.setPointofworkOwnerPool(getCarryChe().getChePool());

    pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    pow.setPointofworkMaximumPms((long) 6);

    // The check runs after the QC and point of work already exist, so a mismatch throws with that
    // setup in place. On a match the second fetch gkey reuses the first.
    if (!getFetchChe2Name().equals(getFetchChe1Name())) {
      throw BizFailure.createProgrammingFailure("The fetch che, that is QC, for twin dischage is different. First " +
          "fetch che name [" + getFetchChe1Name() + "] Second fetch che name [" + getFetchChe2Name() + "]");
    } else {
      _fetchChe2Gkey = _fetchChe1Gkey;
    }

    TlsControlTestUtils.assignBackReachTzGroupName(getFetchChe1Name());

    carryChe.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

    ControlTestUtils.createBerth();

    ControlTestUtils.layoutYardWithBollards();
  }

  @Override
  public void initUnits() throws BizViolation {
    super.initUnits();

    // Both carry WIs get the current time as their estimated move time, and all four door
    // directions are set to FWD.
    getCarryWi1().setEstimatedMoveTime(new Date());
    getCarryWi2().setEstimatedMoveTime(new Date());
    updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
  }

  @Override
  public void identifyContainer(WorkAssignment[] inFetchWA) throws BizViolation {
    // The two QC ref ids are joined by one space, and both units get this same CAS transaction
    // reference.
    String casTwinTranId = getOrigin1QcRefId() + ' ' + getOrigin2QcRefId();
    getUfv1().updateUfvCasTransactionReference(casTwinTranId);
    getUfv2().updateUfvCasTransactionReference(casTwinTranId);

    // Associate each carry WI with its fetch work assignment
    getCarryWi1().updateWiCheWorkAssignment(inFetchWA[0]);
    getCarryWi2().updateWiCheWorkAssignment(inFetchWA[1]);
    super.identifyContainer(inFetchWA);
  }

  @Override
  public void completeQcMoveCtrFromVesselToQcLane(WorkAssignment[] inFetchWA, boolean inIdentifyCtr) throws BizViolation {
    moveFromVesselToMainTrolley(inFetchWA);
    if (inIdentifyCtr) {
      identifyContainer(inFetchWA);
      moveFromMainTrolleyToQcLane(inFetchWA);
    } else {
      moveUnknownFromMainTrolleyToQcLane(inFetchWA);
    }
  }

  @Override
  public void markWorkAssignmentTravelToPick(WorkAssignment inAshWorkAssignment) throws BizViolation {
    // Travel toward the QC and exit from the origin are recorded in that order, both stamped with
    // the current time.
    Assert.assertNotNull(inAshWorkAssignment);
    _ashTasks.processAhtTravelToQcToLoad(inAshWorkAssignment, new Date());
    _ashTasks.processAhtExitedOrigin(inAshWorkAssignment, new Date());
  }

  /**
   * The travel to the pick, then the arrival at the QC, which passes the PNR.
   */
  @Override
  public void markWorkAssignmentPnrPassed(WorkAssignment inAshWorkAssignment) throws BizViolation {
    markWorkAssignmentTravelToPick(inAshWorkAssignment);
    // Arrival at the QC is recorded with a null position argument.
    _ashTasks.processAhtAtQcToLoad(inAshWorkAssignment, null, new Date());
  }


  public static TlsVesselTwinDschJobTestData getVesselTwinDschJobTestData() {
    TlsVesselTwinDschJobTestData testData = new TlsVesselTwinDschJobTestData();
    testData.populateWitDefaultValues();
    return testData;
  }

  /**
   * Starts from the defaults and moves only the second destination to block A09, TZ W09, slot
   * "W09A03.A" and stowage "A09A02.A", with put crane ASC09W.
   */
  public static TlsVesselTwinDschJobTestData getTwinDischargeToDiffBlockData() {
    TlsVesselTwinDschJobTestData testData = new TlsVesselTwinDschJobTestData();
    testData.populateWitDefaultValues();
    testData.setPutChe2Name("ASC09W");
    testData.setDest2AscBlockName("A09");
    testData.setDest2AscBlockTzName("W09");
    testData.setDest2TzPosition("W09A03.A");
    testData.setDestination2("A09A02.A");
    return testData;
  }

  @Override
  public void populateWitDefaultValues() {
    super.populateWitDefaultValues();
    // Each unit gets its own id, while both fetch names are "QC102" so the fetch-name check in
    // initYardAndChes passes.
    setUnit1Id("TEST0000021");
    setUnit2Id("TEST0000022");
    setFetchChe1Name("QC102");
    setFetchChe2Name("QC102");

    setCarryCheName("SH02");
    setCarryCheKind(CheKindEnum.ASH);
    setPutChe1Name("ASC10W");
    setPutChe2Name("ASC10W");

    setOrigin1PosParts(ORIGIN_1);
    setOrigin2PosParts(ORIGIN_2);

    setDestination1(DESTINATION_1);
    setDestination2(DESTINATION_2);
    setDest1AscBlockName(ASC_STOWAGE_BLOCK_NAME);
    setDest1AscBlockTzName(ASC_WSTZ_BLOCK_NAME);
    setDest2AscBlockName(ASC_STOWAGE_BLOCK_NAME);
    setDest2AscBlockTzName(ASC_WSTZ_BLOCK_NAME);
    setDest1TzPosition(ASC_WSTZ_SLOT_1);
    setDest2TzPosition(ASC_WSTZ_SLOT_2);

    setOrigin1CvId(ORIGIN_CV_ID);
    setOrigin2CvId(ORIGIN_CV_ID);
    setOrigin1QcPlatform(LOC_SLOT_1_QC_PLATFORM);
    setOrigin2QcPlatform(LOC_SLOT_2_QC_PLATFORM);
    setOrigin1QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
    setOrigin2QcMainTrolley(LOC_SLOT_QC_MAIN_TROLLEY);
    setAutoDbPos1Origin("VESSEL.CLAD01");
    setAutoDbPos2Origin("VESSEL.CLAD01");
    // The two units share a CV, main trolley, portal trolley and QC TP but get distinct platforms
    // and main-trolley auto DB positions.
    setAutoDbPosOrigin1QcMainTrolley("QCSPREADER.QC102.M.C.L");
    setAutoDbPosOrigin2QcMainTrolley("QCSPREADER.QC102.M.C.H");
    setOrigin1QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
    setOrigin2QcPortalTrolley(LOC_SLOT_QC_PORTAL_TROLLEY);
    setOrigin1QcTp(LOC_SLOT_QC_TZ);
    setOrigin2QcTp(LOC_SLOT_QC_TZ);
    setAutoDbPosOrigin1QcTp("QCLANE.QC102.1");
    setAutoDbPosOrigin2QcTp("QCLANE.QC102.1");
    // The two ref ids differ, so the twin transaction reference built in identifyContainer
    // contains two different values.
    setOrigin1QcRefId("1fe2e715-8016-4a86-b71d-d06d0efe75fb");
    setOrigin2QcRefId("2fe2e715-8016-4a86-b71d-d06d0efe75fb");
    setOrigin1QcTransId(QC_TRANS_ID);
    setOrigin2QcTransId(QC_TRANS_ID);

    // Setting the parking block here makes initYardAndChes create it; calling
    // setParkingBlockName(null) afterward skips it.
    setParkingBlockName(PARKING_BLOCK_NAME);
  }

  public void setParkingBlockName(String inParkingBlockName) {
    this._parkingBlockName = inParkingBlockName;
  }

  /**
   * The two origins differ only in the first part, "05" versus "07"; the other parts are "02" and
   * "82".
   */
  public static final PositionParts ORIGIN_1 = new PositionParts("%s%s%s", new String[]{"05", "02", "82"});
  public static final PositionParts ORIGIN_2 = new PositionParts("%s%s%s", new String[]{"07", "02", "82"});
  /**
   * Both destinations are in stowage block A10 by default, with TZ slots W10A01.A and W10A03.A.
   */
  public static final String DESTINATION_1 = "A10A01.A";
  public static final String DESTINATION_2 = "A10A29.A";
  public static final String FETCH_CHE_NAME = "QC102";
  public static final String PUT_CHE_NAME = "ASC10W";
  public static final String CARRY_CHE_NAME = "SH02";
  public static final String ASC_STOWAGE_BLOCK_NAME = "A10";
  public static final String ASC_WSTZ_BLOCK_NAME = "W10";
  public static final String ASC_WSTZ_SLOT_1 = "W10A01.A";
  public static final String ASC_WSTZ_SLOT_2 = "W10A03.A";
  public static final String ORIGIN_CV_ID = "CLAD01";
  public static final String LOC_SLOT_1_QC_PLATFORM = "QC102WL.1";
  public static final String LOC_SLOT_2_QC_PLATFORM = "QC102WH.1";
  public static final String LOC_SLOT_QC_MAIN_TROLLEY = "QC102";
  public static final String LOC_SLOT_QC_PORTAL_TROLLEY = "QC102";
  public static final String LOC_SLOT_QC_TZ = "QC102T";
  public static final String ECI_POS_1_AGV = "AHT.AGV01.F.F";
  public static final String ECI_POS_2_AGV = "AHT.AGV01.R.F";

  public static final String QC_REF_1_ID = "QC102_TEST0000021_REF";
  public static final String QC_REF_2_ID = "QC102_TEST0000022_REF";

  /**
   * The same transaction id, 400, is used for both origins.
   */
  public static final Long QC_TRANS_ID = 400l;
  private static final String PARKING_BLOCK_NAME = "P001";
  /**
   * Records the carry-machine events in markWorkAssignmentTravelToPick and
   * markWorkAssignmentPnrPassed.
   */
  private final AshTasks _ashTasks = new AshTasks();
}
