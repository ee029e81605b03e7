/*
 * Integration tests for the parallel-buffer data that the "pbEnabledEciDriveDataProvider" bean
 * reports: which buffer slots make up the entry, exit or closest range for a QC or yard
 * transfer-zone waypoint, and which vehicle, job step, size and occupancy each buffer record
 * shows. testParallelBufferRange sets up data and runs the auto-db emulation itself, which assigns
 * _dteh, the helper that supplies the entry and exit start and end waypoints. runMainTestMethod
 * reads those waypoints from _dteh, places vehicles on them and checks the records. Provider
 * results come back as maps keyed by strings such as NAME, ACTIVE_STATE and RANGE_SIZE, and
 * assertPbSlot and assertPbRecord check them. Each stage runs in its own Hibernate session, opened
 * as the ECI user and closed with endHibernate.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.models.DriveModel;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.Position;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParallelBufferDataSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

  /**
   * Sets this suite's logger and the DriveModel and AutoDbDriveTimeEmulationHelper loggers to
   * DEBUG, so a failing run shows the drive model and emulation trace.
   */
  public ParallelBufferDataSaTestSuite(@NotNull final String inS) {
    super(inS);

    LOGGER.setLevel(Level.DEBUG);
    Logger.getLogger(DriveModel.class).setLevel(Level.DEBUG);
    Logger.getLogger(AutoDbDriveTimeEmulationHelper.class).setLevel(Level.DEBUG);
  }

  /**
   * Stops early when the needed ECI setup is absent, then hands the whole flow to the inherited
   * runDriveTimeEmulationTest.
   */
  public void testParallelBufferData() throws BizViolation {
    failIfNoAutoDbOrTeamsEci();

    runDriveTimeEmulationTest();
  }

  /**
   * The order matters: data and AGV auto-dispatch first, then the emulation that builds drive
   * times and reloads the provider cache, and only then the range queries that read that cache.
   */
  public void testParallelBufferRange() throws BizViolation {
    failIfNoAutoDbOrTeamsEci();

    setData();

    activateAgvAutoDispatch();
    
    runAutoDbDriveTimeEmulation();

    startHibernateWithEciUser();

    // The QC waypoint comes from the work queue of the test data's carry work instruction.
    IAhtWaypoint qc = AgvModelHelper.getQcWaypoint(_testData.getCarryWi().getWiWorkQueue());
    assertNotNull(qc);

    // Resolves the test data's destination TZ as a yard position for a 20-foot basic length. The
    // cast requires _testData to be a BasicVesselDschToYardJobTestData.
    Position ascTzPosition = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), ((BasicVesselDschToYardJobTestData)_testData).getDestinationTzPosition(), null, EquipBasicLengthEnum.BASIC20);
    IAhtWaypoint ascTz = AgvModelHelper.createAgvWaypoint(ascTzPosition.getPosBin());

    IParallelBufferDataProvider pbDataProvider = getPbDataProvider();

    // ENTRY range for the QC with the supported slot metafields and no traffic-regime filter. The
    // names of both the entry start and the entry end waypoint must appear among the returned
    // maps.
    List<Map<String, Object>> entryRangeForQc = pbDataProvider.findParallelBufferRange(qc, PbEnabledEciDriveDataProvider.getSupportedPbSlotMetafields(), IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, null);
    assertPbSlot(_dteh.getPbEntryStartWaypoint().getNameKey(), entryRangeForQc);
    assertPbSlot(_dteh.getPbEntryEndWaypoint().getNameKey(), entryRangeForQc);

    // let's get the closest pb range for the chosen QC. It should have the same slots as the entry range because it's unobstructed.
    List<Map<String, Object>> closestRangeForQc = pbDataProvider.findParallelBufferRange(qc, PbEnabledEciDriveDataProvider.getSupportedPbSlotMetafields(), null, null);
    assertPbSlot(_dteh.getPbEntryStartWaypoint().getNameKey(), closestRangeForQc);
    assertPbSlot(_dteh.getPbEntryEndWaypoint().getNameKey(), closestRangeForQc);

    // now let's try an asc TZ. Should have the same bins as the QC, though different positions.
    List<Map<String, Object>> entryRangeForWsTz = pbDataProvider.findParallelBufferRange(ascTz, PbEnabledEciDriveDataProvider.getSupportedPbSlotMetafields(), IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, null);
    assertPbSlot(_dteh.getPbEntryStartWaypoint().getNameKey(), entryRangeForWsTz);
    assertPbSlot(_dteh.getPbEntryEndWaypoint().getNameKey(), entryRangeForWsTz);

    // A null range type asks for the closest range. For the TZ this is checked by block row index
    // below, not by the entry waypoint names.
    List<Map<String, Object>> closestRangeForWsTz = pbDataProvider.findParallelBufferRange(ascTz, PbEnabledEciDriveDataProvider.getSupportedPbSlotMetafields(), null, null);

    // TODO: the following lookups have hard-coded knowledge of the parallel buffer structure (block and row indexes).
    AbstractBin pbBlock = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, ((BinBackedAhtWaypoint)_dteh.getPbEntryStartWaypoint()).getBlockKey());
    // The buffer block is loaded through the entry start waypoint's block key. Row index 1 gives
    // the first slot.
    YardSection firstSlot = YardSection.findYardSectionFromBlockAndRowIndex(pbBlock, 1L);
    assertNotNull(firstSlot);
    assertPbSlot(firstSlot.getAbnName(), closestRangeForWsTz);

    // The last slot is the row just before the entry start waypoint's section. For example,
    // section index 5 gives row 4.
    int index = ((BinBackedAhtWaypoint)_dteh.getPbEntryStartWaypoint()).getSectionIndex().intValue() - 1;
    YardSection lastSlot = YardSection.findYardSectionFromBlockAndRowIndex(pbBlock, index);
    assertNotNull(lastSlot);
    assertPbSlot(lastSlot.getAbnName(), closestRangeForWsTz);

    endHibernate();
  }

  /**
   * Scans the maps in order and returns at the first one whose NAME equals the slot name, counting
   * the maps seen for the failure message. An empty range fails with "among 0 ranges". A null slot
   * name throws a NullPointerException instead of failing.
   */
  private static void assertPbSlot(String inSlotName, Iterable<Map<String, Object>> inRangeData) {

    int rangesInspected = 0;
    for (Map<String, Object> data : inRangeData) {
      rangesInspected++;
      if (inSlotName.equals(data.get("NAME"))) {
        return;
      }
    }
    fail("could not find entry for " + inSlotName + " among " + rangesInspected + " ranges");
  }

  /**
   * Assigns _dteh, which runMainTestMethod and testParallelBufferRange both need, and builds drive
   * times for every transfer zone and buffer inside its own session.
   */
  private void runAutoDbDriveTimeEmulation() {
    startHibernateWithEciUser();

    // this creates drive time entries for all waypoints and parallel buffers (either block or strip bunk)
    _dteh = ControlTestUtils.createAndRunAutoDbDriveTimeEmulationHelper();
    _dteh.createDriveTimesForAllWsTzsAndPbs();

    // In the case we always need to reload the cache from the DriveTimeData table (adding TZ changes made in this test case)  FRAGILE
    AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);

    endHibernate();
  }

  /**
   * Switches the yard's model before any session work, then needs _dteh to have been assigned
   * already, because all four buffer waypoints come from it.
   */
  @Override
  protected void runMainTestMethod() {
    LOGGER.setLevel(Level.DEBUG);

    changeModelForYard1111("39184");

    startHibernateWithEciUser();

    IAhtWaypoint pbEntryStartWaypoint = _dteh.getPbEntryStartWaypoint();
    IAhtWaypoint pbEntryEndWaypoint = _dteh.getPbEntryEndWaypoint();
    IAhtWaypoint pbExitStartWaypoint = _dteh.getPbExitStartWaypoint();
    IAhtWaypoint pbExitEndWaypoint = _dteh.getPbExitEndWaypoint();


    assertNotNull(pbEntryStartWaypoint);
    assertNotNull(pbEntryEndWaypoint);
    assertNotNull(pbExitStartWaypoint);
    assertNotNull(pbExitEndWaypoint);

    // non-automated emulation does not allocate pb to agv
    YardSection pb1Bin = DriveTimeTestUtils.getFirstParallelBufferBin();
    assertNotNull(pb1Bin);

    // AGV01 is placed on the entry start waypoint, so the entry range later reports it as
    // occupant.
    String agv1Name = "AGV01";
    Che agv1 = ControlTestUtils.initAhtChe(agv1Name, CheKindEnum.AGV);
    assertNotNull(agv1);
    
    DriveTimeTestUtils.placeAgvInPosition(agv1.getCheGkey(), pbEntryStartWaypoint.getNameKey());

    // The vehicle is created as an AGV, then changed to an ITV and marked automated. It is saved
    // and flushed so that the provider lookups see the new kind and flag.
    String autoItvName = "AITV";
    Che autoItv = ControlTestUtils.initAhtChe(autoItvName, CheKindEnum.AGV);
    autoItv.updateCheKindEnum(CheKindEnum.ITV);
    autoItv.setCheIsAutomated(true); /// 100% automated vehicle, for testing only !
    _hibernateApi.save(autoItv);
    _hibernateApi.flush();

    DriveTimeTestUtils.placeAgvInPosition(autoItv.getCheGkey(), pbExitStartWaypoint.getNameKey());

    // The placements are made in one session and the provider queries run in a fresh one.
    endHibernate();

    startHibernateWithEciUser();

    // pbDataProvider here and dtm below are the same bean, viewed through two interfaces.
    IParallelBufferDataProvider pbDataProvider = (IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

    // Finds or creates a discharge work queue by name and derives the QC waypoint from it.
    WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("CLAD-dsch-01A", WqTypeEnum.DISCH);
    assertNotNull(wq);

    QcWorkQueueAhtWaypoint qcWaypoint = AgvModelHelper.getQcWaypoint(wq);
    assertNotNull(qcWaypoint);

    IDriveDataProvider dtm = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

    // The drive-data cache must know the QC waypoint under the compound key of its QC name and
    // work queue name.
    assertNotNull(dtm.getWaypoint(DriveTimeCacheAccessor.getCompoundKey(qcWaypoint.getQcName(), qcWaypoint.getWqName())));


    // Expected for the entry start slot: active, held by idle AGV01, ENTRY type, range size 3,
    // occupancy 1.
    Map pbRecord = getPbRecord(pbDataProvider, pbEntryStartWaypoint.getGkey());
    assertPbRecord(pbRecord, true, "AGV01", CheJobStepStateEnum.IDLE, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, 3, 1);

    pbRecord = getPbRecord(pbDataProvider, pbExitStartWaypoint.getGkey());
    // the automated ITV is reported on the exit range like an AGV
    assertPbRecord(pbRecord, true, "AITV", CheJobStepStateEnum.IDLE, IParallelBufferDataProvider.ParallelBufferRangeType.EXIT, 3, 1);

    // The first buffer bin is expected inactive and unallocated, in a 13-slot range with no
    // occupant.
    pbRecord = getPbRecord(pbDataProvider, pb1Bin.getPrimaryKey());
    assertPbRecord(pbRecord, false, null, CheJobStepStateEnum.NOJOBSTEP, IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, 13, 0);

    // The three ENTRY records all report size 3 and occupancy 1, so occupancy counts vehicles in
    // the whole range. Only the first record names AGV01; the other two carry no vehicle and
    // NOJOBSTEP.
    List<Map<String, Object>> pbDataList = pbDataProvider.findParallelBufferRange(qcWaypoint, null, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, null);

    assertNotNull(pbDataList.get(0));
    pbRecord = pbDataList.get(0);
    LOGGER.info(pbRecord.toString());
    assertPbRecord(pbRecord, true, "AGV01", CheJobStepStateEnum.IDLE, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, 3, 1);

    assertNotNull(pbDataList.get(1));
    pbRecord = pbDataList.get(1);
    LOGGER.info(pbRecord.toString());
    assertPbRecord(pbRecord, true, null, CheJobStepStateEnum.NOJOBSTEP, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, 3, 1);

    assertNotNull(pbDataList.get(2));
    pbRecord = pbDataList.get(2);
    LOGGER.info(pbRecord.toString());
    assertPbRecord(pbRecord, true, null, CheJobStepStateEnum.NOJOBSTEP, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, 3, 1);

    // The EXIT range starts with the slot holding the automated ITV.
    pbDataList = pbDataProvider.findParallelBufferRange(qcWaypoint, null, IParallelBufferDataProvider.ParallelBufferRangeType.EXIT, null);
    assertNotNull(pbDataList.get(0));
    pbRecord = pbDataList.get(0);
    LOGGER.info(pbRecord.toString());
    assertPbRecord(pbRecord, true, "AITV", CheJobStepStateEnum.IDLE, IParallelBufferDataProvider.ParallelBufferRangeType.EXIT, 3, 1);

    // switch the ITV to non automated, then it should turn invisible.
    autoItv = Che.hydrate(autoItv.getCheGkey());
    autoItv.setCheIsAutomated(false);
    _hibernateApi.save(autoItv);
    _hibernateApi.flush();

    pbDataList = pbDataProvider.findParallelBufferRange(qcWaypoint, null, IParallelBufferDataProvider.ParallelBufferRangeType.EXIT, null);
    assertNotNull(pbDataList.get(0));
    pbRecord = pbDataList.get(0);
    LOGGER.info(pbRecord.toString());
    assertPbRecord(pbRecord, true, null, CheJobStepStateEnum.NOJOBSTEP, IParallelBufferDataProvider.ParallelBufferRangeType.EXIT, 3, 0);

    endHibernate();

    startHibernateWithEciUser();

    // AGV02 now occupies the entry end waypoint as well.
    String agv2Name = "AGV02";
    Che agv2 = ControlTestUtils.initAhtChe(agv2Name, CheKindEnum.AGV);
    assertNotNull(agv2);
    DriveTimeTestUtils.placeAgvInPosition(agv2.getCheGkey(), pbEntryEndWaypoint.getNameKey());

    // closest range from the QC under light traffic
    pbDataList = pbDataProvider.findParallelBufferRange(qcWaypoint, null, null, Arrays.asList(QueueingModel.TrafficRegime.LIGHT));
    assertNotNull(pbDataList.get(0));
    pbRecord = pbDataList.get(0);
    LOGGER.info(pbRecord.toString());
    assertPbRecord(pbRecord, false, null, CheJobStepStateEnum.NOJOBSTEP, IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, 13, 0);

    endHibernate();
  }

  /**
   * Asks the provider for a single gkey and returns the first map. An empty result throws
   * IndexOutOfBoundsException rather than failing the assertion.
   */
  @NotNull
  private static Map getPbRecord(IParallelBufferDataProvider inPbDataProvider, Serializable inGkey) {
    List pbList = inPbDataProvider.getParallelBufferData(Collections.singletonList(inGkey), null);
    LOGGER.info(pbList.toString());

    assertNotNull(pbList.get(0));
    Map pbRecord = (Map)pbList.get(0);
    assertNotNull(pbRecord);
    LOGGER.info(pbRecord.toString());
    return pbRecord;
  }

  /**
   * Reads each field by key and compares it with the expected value. A missing ACTIVE_STATE,
   * RANGE_SIZE or RANGE_OCCUPANCY key throws a NullPointerException when unboxed, while a null
   * AGV_NAME is a legitimate expected value.
   */
  private static void assertPbRecord(@NotNull Map inPbRecord, boolean inActiveState, @Nullable String inAgvName,
                                     CheJobStepStateEnum inAgvJobStep, IParallelBufferDataProvider.ParallelBufferRangeType inRangeType, int inRangeSize, int inRangeOccupancy) {
    boolean activeState = (Boolean) inPbRecord.get("ACTIVE_STATE");
    String agvName = (String) inPbRecord.get("AGV_NAME");
    CheJobStepStateEnum agvJobStep = (CheJobStepStateEnum) inPbRecord.get("AGV_JOBSTEP");
    IParallelBufferDataProvider.ParallelBufferRangeType rangeType = (IParallelBufferDataProvider.ParallelBufferRangeType) inPbRecord.get("RANGE_TYPE");
    int rangeSize = (Integer) inPbRecord.get("RANGE_SIZE");
    int rangeOccupancy = (Integer) inPbRecord.get("RANGE_OCCUPANCY");

    assertEquals(inActiveState, activeState);
    assertEquals(inAgvName, agvName);
    assertEquals(inAgvJobStep, agvJobStep);
    assertEquals(inRangeType, rangeType);
    assertEquals(inRangeSize, rangeSize);
    assertEquals(inRangeOccupancy, rangeOccupancy);
  }

  @Override
  protected BasicVesselDschOnAgvJobTestData getData() {
    return BasicVesselDschOnAgvJobTestData.getDefaultData();
  }

  /**
   * Looks the bean up by name on each call, so callers always get the registered instance.
   */
  IParallelBufferDataProvider getPbDataProvider() {
    return (IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
  }

  /**
   * Shared by the static helpers, which log each raw record before asserting on it.
   */
  private static final Category LOGGER = Logger.getLogger(ParallelBufferDataSaTestSuite.class);
}
