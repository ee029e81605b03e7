/*
 * Builds a yard with a transfer zone block whose two rows belong to two quay cranes (QC15 and
 * QC24) and a second block owned by QC33 alone, then checks how yard, control and AGV code resolve
 * owners, positions, waypoints and zones for those bins. setUp calls setupCommonData, which
 * creates the cranes, blocks and CHE zones in one session and reads the section keys in a second.
 * Only primary keys are kept in fields; each test opens its own session, hydrates entities from
 * those keys and ends the session. The AGV zone test also builds load jobs, an ITV pool and a
 * configuration provider loaded from a Groovy script.
 */
package com.talbero.control.business.model;

import com.google.common.io.ByteStreams;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.dtm.providers.BasicEciDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.extension.invocation.dynamiccode.groovy.DefaultGroovyScriptParser;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;

/**
 * Test suite to run comprehensive unit tests on supporting shared quay crane transfer zones.
 */
public class GridedQcTransferZoneSaTestSuite extends BaseControlTestCase {

  /**
   * Crane and transfer zone names; the row names are the section name keys the waypoint cache
   * checks look up.
   */
  private static final String QC15                = "QC15";
  private static final String QC24                = "QC24";
  private static final String QC24_TZ             = "QC24T";
  private static final String QC24TZ_ROW1_NAME    = "QC24T1";
  private static final String QC24TZ_ROW2_NAME    = "QC24T2";

  private static final String QC33                 = "QC33";
  private static final String QC33_TZ              = "QC33T";
  private static final String QC33TZ_ROW1_NAME     = "QC33T1";

  /**
   * Primary keys, not entities, are kept so that each test can hydrate fresh objects inside its
   * own Hibernate session.
   */
  private Serializable _qc15Gkey;
  private Serializable _qc24Gkey;
  private Serializable _qc33Gkey;

  private Serializable _qcTz24Gkey;
  private Serializable _qcTz24Row1Gkey;
  private Serializable _qcTz24Row2Gkey;

  private Serializable _qcTz33Gkey;
  private Serializable _qcTz33Row1Gkey;

  /**
   * Set by setupCommonData so that setUp builds the shared yard data at most once per instance.
   */
  private boolean _commonDataInitialized;

  /**
   * Classpath location of the Groovy script that getConfigurationProvider parses into an
   * IAgvConfigurationProvider.
   */
  public static final String CONFIG_PROVIDER = "extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy";

  public GridedQcTransferZoneSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // The base setUp runs first, so whatever it prepares is in place before the shared data is
    // built.
    if (!_commonDataInitialized) {
      setupCommonData();
    }
  }

  /**
   * Runs in two sessions: the first creates the cranes, blocks and CHE zones, and the second looks
   * up the YardSection keys by block key and row index.
   */
  private void setupCommonData() {
    //Initialize QC15 and QC24 with their platforms
    startHibernateAtYard1111();
    _commonDataInitialized = true;
    Che qc15 = initQcWithPlatform(QC15);
    Che qc24 = initQcWithPlatform(QC24);

    //Save qc keys
    _qc15Gkey = qc15.getCheGkey();
    _qc24Gkey = qc24.getCheGkey();

    StackBlock tz24 = setupQcTzBlock(QC24_TZ);
    _qcTz24Gkey = tz24.getPrimaryKey();
    // The two ranges differ only in their first pair of numbers (1,1 for QC15, 2,2 for QC24); the
    // tests expect row 1 of QC24T to be owned by QC15 and row 2 by QC24.
    CheZone zoneTz15 = ControlTestUtils.findOrCreateCheZone(qc15, new BlockRange(tz24, 1, 1, 1, 2, 0, 0));
    assertNotNull(zoneTz15);
    CheZone zoneTz24 = ControlTestUtils.findOrCreateCheZone(qc24, new BlockRange(tz24, 2, 2, 1, 2, 0, 0));
    assertNotNull(zoneTz24);

    //Setup QC33
    Che qc33 = ControlTestUtils.initQcChe(QC33, QC33_TZ);
    _qc33Gkey = qc33.getCheGkey();

    StackBlock tz33 = StackBlock.findStackBlock(QC33_TZ);
    _qcTz33Gkey = tz33.getPrimaryKey();

    endHibernate();

    //Get section keys for each tz
    startHibernateAtYard1111();
    // Row indices 1 and 2 match the two rows created by setupQcTzBlock; QC33T is expected to have
    // only row 1.
    YardSection firstSection = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_qcTz24Gkey, 1L);
    _qcTz24Row1Gkey = firstSection.getPrimaryKey();

    YardSection secondSection = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_qcTz24Gkey, 2L);
    _qcTz24Row2Gkey = secondSection.getPrimaryKey();

    YardSection onlySection = YardSection.findYardSectionFromBlockGkeyAndRowIndex(_qcTz33Gkey, 1L);
    _qcTz33Row1Gkey = onlySection.getPrimaryKey();

    endHibernate();
  }

  /**
   * Creates the crane and then its platform block named after the crane; the platform block must
   * follow the crane, since it is passed the crane itself.
   */
  private Che initQcWithPlatform(String inQcCheName) {
    //Initialize QC
    Che qc = ControlTestUtils.setupQcChe(inQcCheName);

    //Create QC platform block
    ControlTestUtils.setupQcPlatformBlock(qc, inQcCheName);
    return qc;
  }

  /**
   * Setup QC transfer zone block.
   * <p/>
   *
   * @return Transfer Zone block
   */
  public StackBlock setupQcTzBlock(String inQcTzName) {
    // Finds or creates the block with default QC transfer zone field changes, builds wheeled
    // sections and stacks under it, and links it to the QUAY heap block as a ROWLOW transfer zone
    // association named after the block.
    FieldChanges qcTzBlockFieldChanges = YardTestUtils.getDefaultQcTzBlockFieldChanges();
    StackBlock qcTz = YardTestUtils.findOrCreateStackBlock(inQcTzName, qcTzBlockFieldChanges);
    assertNotNull(qcTz);

    // Runs before sections and stacks are created or updated, so units still referencing this
    // block's bin are gone first.
    YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcTz.getAbnGkey()}));

    YardTestUtils
            .createOrUpdateSectionsAndStacks(qcTz, 1, 2, 1, 2, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
    // Confirms the sections were created as ABM_SECTION bins before the association is built.
    assertTrue(qcTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

    NonStackBlock quayBlock = YardTestUtils.findOrCreateHeapBlock("QUAY");
    assertNotNull(quayBlock);
    TransferZoneAssociation association = YardTestUtils
            .findOrCreateTransferZoneAssociation(quayBlock, qcTz, TZBlockAssociationEnum.ROWLOW, inQcTzName);
    assertNotNull(association);

    return qcTz;
  }

  /**
   * Validate that IArgoYardUtils.isBlockQuayCraneTransferZone() API identifies single/shared transfer zone blocks
   */
  public void testIsBlockQuayCraneTransferZoneApi() {
    // Both blocks are expected to count as quay crane transfer zones: QC24T, whose two rows have
    // two owners, and QC33T, which has one.
    startHibernateAtYard1111();
    StackBlock tz24 = StackBlock.hydrate(_qcTz24Gkey);
    assertTrue("IArgoYardUtils.isBlockQuayCraneTransferZone() return true for shared Tz",
               getYardUtils().isBlockQuayCraneTransferZone(tz24));
    StackBlock tz33 = StackBlock.hydrate(_qcTz33Gkey);
    assertTrue("IArgoYardUtils.isBlockQuayCraneTransferZone() returns false for Tz owned by one Qc",
               getYardUtils().isBlockQuayCraneTransferZone(tz33));
    endHibernate();
  }

  /**
   * Validate IArgoYardUtils.getOwnerCheOfQuayCraneBin() works on owner Tz and bin section. For shared tz block also
   * validate that the API returns null.
   */
  public void testGetOwnerCheOfQuayCraneBin() {
    startHibernateAtYard1111();

    //Validate for shared Tz portion of a block, no owner che found
    StackBlock tz24 = StackBlock.hydrate(_qcTz24Gkey);
    // For the shared block the owner is resolved only at section level: the block yields null,
    // while row 1 yields QC15 and row 2 yields QC24.
    assertNull("IArgoYardUtils.getOwnerCheOfQuayCraneBin() must not return owner Che for shared Tz",
               getYardUtils().getOwnerCheOfQuayCraneBin(tz24));

    //Validate owner Che of Tz sections for a shared TZ
    Che ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz24Row1Gkey));
    assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che.",
               ownerChe != null && _qc15Gkey.equals(ownerChe.getPrimaryKey()));
    ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz24Row2Gkey));
    assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che.",
               ownerChe != null && _qc24Gkey.equals(ownerChe.getPrimaryKey()));

    //Validate Owner for un-shared TZ
    ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(StackBlock.hydrate(_qcTz33Gkey));
    assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che for single-owned Tz",
               ownerChe != null && _qc33Gkey.equals(ownerChe.getPrimaryKey()));

    ownerChe = getYardUtils().getOwnerCheOfQuayCraneBin(getYardSection(_qcTz33Row1Gkey));
    assertTrue("IArgoYardUtils.getOwnerCheOfQuayCraneBin() returns wrong Che.",
               ownerChe != null && _qc33Gkey.equals(ownerChe.getPrimaryKey()));

    endHibernate();
  }

  /**
   * Validate that ControlUtils.getQcTpLocPosition() api uses the TP section that belongs to the Qc (ignoring the shared section)
   */
  public void testGetQcTpLocPosition() throws BizViolation {
    startHibernateAtYard1111();

    // Each crane's transfer point position must sit in the section it owns; for QC15 that is row 1
    // of QC24T, not the row QC24 owns in the same block.
    LocPosition locPosition = ControlUtils.getQcTpLocPosition(QC15);
    assertEquals("ControlUtils.getQcTpLocPosition() returns position with wrong tz section",
                 _qcTz24Row1Gkey,
                 locPosition.getPosBin().getPrimaryKey());
    locPosition = ControlUtils.getQcTpLocPosition(QC24);
    assertEquals("ControlUtils.getQcTpLocPosition() returns position with wrong tz section",
                 _qcTz24Row2Gkey,
                 locPosition.getPosBin().getPrimaryKey());

    locPosition = ControlUtils.getQcTpLocPosition(QC33);
    assertEquals("ControlUtils.getQcTpLocPosition() returns position with wrong tz section",
                 _qcTz33Row1Gkey,
                 locPosition.getPosBin().getPrimaryKey());
    endHibernate();
  }

  /**
   * Test cases to validate BinBackedAhtWaypoint construction for shared transfer zone
   */
  public void testBinBackedAhtWaypointConstruction() {
    startHibernateAtYard1111();
    // A waypoint built from a section is QUAY_TZ, takes the row index as section index (1 here, 2
    // below) and names the block as parent.
    YardSection section = getYardSection(_qcTz24Row1Gkey);
    BinBackedAhtWaypoint waypoint = new BinBackedAhtWaypoint(section);
    assertEquals("Wrong waypoint type", AhtWaypointTypeEnum.QUAY_TZ, waypoint.getAgvWaypointType());
    assertTrue("Section index is not set", 1L == waypoint.getSectionIndex().longValue());
    assertTrue("Transfer type must be UNDEFINED", waypoint.getTransferType().isUndefined());
    assertEquals("Parent bin name is not set", QC24_TZ, waypoint.getParentName());

    waypoint = new BinBackedAhtWaypoint(getYardSection(_qcTz24Row2Gkey));
    assertEquals("Wrong waypoint type", AhtWaypointTypeEnum.QUAY_TZ, waypoint.getAgvWaypointType());
    assertTrue("Section index is not set", 2L == waypoint.getSectionIndex().longValue());
    assertTrue("Transfer type must be UNDEFINED", waypoint.getTransferType().isUndefined());
    assertEquals("Parent bin name is not set", QC24_TZ, waypoint.getParentName());

    //Creation of platform tp from a tz section
    YardStack qcStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
    waypoint = new BinBackedAhtWaypoint(qcStack);
    assertEquals("Wrong waypoint type", AhtWaypointTypeEnum.QUAY_TP, waypoint.getAgvWaypointType());
    assertTrue("Transfer type must be UNDEFINED", waypoint.getTransferType().isUndefined());
    assertEquals("Parent bin name is not set", section.getAbnName(), waypoint.getParentName());
    endHibernate();
  }

  /**
   * Verify that each QcWorkQueueAhtWaypoint holds only the Tz section name key of its own Qc
   */
  public void testQcWorkQueueWaypointConstruction() {
    startHibernateAtYard1111();

    // Each crane's waypoint must carry exactly one Tz name key, its own section; QC15 and QC24
    // share block QC24T but must not see each other's row.
    QcWorkQueueAhtWaypoint waypoint = AgvModelHelper
            .getQcWaypoint(Che.hydrate(_qc15Gkey), QueueServerClass.getAsynchronousTransferType());
    YardSection section = getYardSection(_qcTz24Row1Gkey);
    assertTrue("Qc waypoint has wrong number of Tz name keys", waypoint.getQcTzNameKeys().size() == 1);
    assertTrue("Qc waypoint Tz name key does not match.", waypoint.getQcTzNameKeys().contains(section.getAbnName()));

    waypoint = AgvModelHelper.getQcWaypoint(Che.hydrate(_qc24Gkey), QueueServerClass.getAsynchronousTransferType());
    section = getYardSection(_qcTz24Row2Gkey);
    assertTrue("Qc waypoint has wrong number of Tz name keys", waypoint.getQcTzNameKeys().size() == 1);
    assertTrue("Qc waypoint Tz name key does not match", waypoint.getQcTzNameKeys().contains(section.getAbnName()));

    waypoint = AgvModelHelper.getQcWaypoint(Che.hydrate(_qc33Gkey), QueueServerClass.getAsynchronousTransferType());
    section = getYardSection(_qcTz33Row1Gkey);
    assertTrue("Qc waypoint has wrong number of Tz name keys", waypoint.getQcTzNameKeys().size() == 1);
    assertTrue("Qc waypoint Tz name key does not match", waypoint.getQcTzNameKeys().contains(section.getAbnName()));
    endHibernate();
  }

  /**
   * Verify that all QC sections are loaded in waypoint cache
   */
  public void testQcSectionWaypointsLoadedInCache() {
    startHibernateAtYard1111();

    // Both drive data provider beans fetched from the Roastery go through the same checks.
    PbEnabledEciDriveDataProvider provider = (PbEnabledEciDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
    assertWaypointsLoaded(provider);

    BasicEciDriveDataProvider provider2 = (BasicEciDriveDataProvider) Roastery.getBean("basicEciDriveDataProvider");
    assertWaypointsLoaded(provider2);
    endHibernate();
  }

  /**
   * The provider's cache for this yard is invalidated before any lookup. Section name keys
   * (QC24T1, QC24T2, QC33T1) must map to waypoints whose parent is the block, and stack name keys
   * (QC24T11, QC33T11) to waypoints whose parent is the section, which is the stack name without
   * its trailing "1". A waypoint of another type makes the cast throw and fails the test.
   */
  private void assertWaypointsLoaded(IDriveDataProvider inProvider) {
    inProvider.invalidate(getYrd1111().getPrimaryKey(), true);

    IAhtWaypoint waypoint = inProvider.getWaypoint(QC24TZ_ROW1_NAME);
    assertNotNull("No waypoint found in cache with namekey=" + QC24TZ_ROW1_NAME, waypoint);
    assertEquals("Parent name must be set to block name", QC24_TZ, ((BinBackedAhtWaypoint) waypoint).getParentName());

    waypoint = inProvider.getWaypoint(QC24TZ_ROW2_NAME);
    assertNotNull("No waypoint found in cache with namekey=" + QC24TZ_ROW2_NAME, waypoint);
    assertEquals("Parent name must be set to block name", QC24_TZ, ((BinBackedAhtWaypoint) waypoint).getParentName());

    waypoint = inProvider.getWaypoint("QC24T11");
    assertNotNull("No waypoint found in cache with namekey=QC24T11", waypoint);
    assertEquals("Parent name must be set to owning section name", QC24TZ_ROW1_NAME, ((BinBackedAhtWaypoint) waypoint).getParentName());

    waypoint = inProvider.getWaypoint(QC33TZ_ROW1_NAME);
    assertNotNull("No waypoint found in cache with namekey=" + QC33TZ_ROW1_NAME, waypoint);
    assertEquals("Parent name must be set to block name", QC33_TZ, ((BinBackedAhtWaypoint) waypoint).getParentName());

    waypoint = inProvider.getWaypoint("QC33T11");
    assertNotNull("No waypoint found in cache with namekey=QC33T11", waypoint);
    assertEquals("Parent name must be set to owning section name", QC33TZ_ROW1_NAME, ((BinBackedAhtWaypoint) waypoint).getParentName());
  }

  @NotNull
  private IAgvConfigurationProvider getConfigurationProvider() {
    // Reads the whole script into bytes, parses it into a class and instantiates that class. Any
    // failure along the way fails the test; fail throws, so the null return is never reached.
    try {
      Resource resource = ResourceUtils.loadResource(CONFIG_PROVIDER);
      InputStream is = resource.getInputStream();
      return (IAgvConfigurationProvider) new DefaultGroovyScriptParser().parseGroovy(ByteStreams.toByteArray(is))
              .newInstance();
    } catch (Exception e) {
      fail(e.getMessage());
      return null; //never reached
    }
  }

  /**
   * Verify that an AHT zone is created for each of several Qcs sharing one ITV pool
   */
  public void testCreateAhtZoneForMultipleQcs() throws BizViolation {
    // Builds three load jobs, one per crane, that share the fetch and carry CHE of the first job
    // and differ in the put CHE. All three are assigned one ITV pool, and a second session asks
    // AhtZoneProvider for the zones of that pool.
    startHibernateAtYard1111();

    //Assign the QC15 pow to the first load job
    TlsVesselLoadJobTestData loadData1 = TlsVesselLoadJobTestData.getTestData();
    // The first job is reset and its carry work instruction's shift is given QC15's point of work;
    // the other two jobs get theirs through initLoadData.
    loadData1.reset();
    updateQcPow(loadData1, _qc15Gkey);

    // Initialize load jobs for QC24 and QC33

    TlsVesselLoadJobTestData loadData2 = initLoadData("TEST4000021",
                                                      new PositionParts("%s%s%s", new String[]{"03", "01", "82"}),
                                                      loadData1.getFetchCheGkey(),
                                                      loadData1.getCarryCheGkey(),
                                                      _qc24Gkey);

    TlsVesselLoadJobTestData loadData3 = initLoadData("TEST4000031",
                                                      new PositionParts("%s%s%s", new String[]{"01", "01", "82"}),
                                                      loadData1.getFetchCheGkey(),
                                                      loadData1.getCarryCheGkey(),
                                                      _qc33Gkey);

    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(loadData1, loadData2, loadData3);

    // Ending the session after the pool is assigned means the snapshot below is read in a new
    // session.
    endHibernate();

    startHibernateAtYard1111();
    // The snapshot needs both the configuration provider and the pool key set before
    // provideAgvZones is called.
    AhtProblemSnapshot snapshot = AgvTestUtils.readAdvancedAshModelConfiguration();
    snapshot.setConfigurationProvider(getConfigurationProvider());
    snapshot.setAgvPoolKey(ahtPoolGkey);
    AhtZoneProvider zoneProvider = new AhtZoneProvider();

    // One zone per crane is expected, matched by name key against the crane name.
    Collection<IAhtZone> zones = zoneProvider.provideAgvZones(snapshot);
    assertTrue("No zone created for QC15", assertZone(zones, QC15));
    assertTrue("No zone created for QC24", assertZone(zones, QC24));
    assertTrue("No zone created for QC33", assertZone(zones, QC33));

    endHibernate();
  }

  /**
   * Scans the zones and returns true on the first name key equal to the given name; an empty
   * collection gives false.
   */
  private boolean assertZone(Collection<IAhtZone> inZones, String inZoneName) {
    for (IAhtZone zone : inZones) {
      if (zone.getNameKey().equals(inZoneName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets unit id and destination before initUnits, then gives the carry work instruction's shift
   * the put crane's point of work, so the job ends up tied to that crane.
   */
  private TlsVesselLoadJobTestData initLoadData(String inUnitId,
                                                PositionParts inDestinationParts,
                                                Serializable inFetchCheGkey,
                                                Serializable inCarryCheGkey,
                                                Serializable inPutCheGkey) throws BizViolation {
    TlsVesselLoadJobTestData loadData = TlsVesselLoadJobTestData.getTestData();
    loadData.setUnitId(inUnitId);
    loadData.setDestinationParts(inDestinationParts);
    loadData.initUnits(inFetchCheGkey, inCarryCheGkey, inPutCheGkey);
    updateQcPow(loadData, inPutCheGkey);
    return loadData;
  }

  /**
   * The point of work found for the crane becomes the owner of the first related shift of the work
   * queue that the carry work instruction belongs to.
   */
  private void updateQcPow(TlsVesselLoadJobTestData inLoadData, Serializable inQcCheGkey) {
    Che qc = Che.hydrate(inQcCheGkey);
    PointOfWork pow = PointOfWork.findPowByChe(qc);
    WorkInstruction wi = inLoadData.getCarryWi();
    wi.getWiWorkQueue().getWqFirstRelatedShift().setWorkshiftOwnerPow(pow);
  }

  /**
   * Only valid inside an open session, like every hydrate call in these tests.
   */
  private YardSection getYardSection(Serializable inGkey) {
    return YardSection.hydrate(inGkey);
  }
}
