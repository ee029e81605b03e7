package com.talbero.control.business.emt;

import com.google.common.collect.Multimap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for the nominateCrane API of UpdateYardWIEstimatedMoveTime.groovy.
 */
public class NominateCraneSaTestSuite extends BaseAscDataTestCase {

  /**
   * Constructor
   *
   * @param inName : The test case name (method name)
   */
  public NominateCraneSaTestSuite(final String inName) {
    super(inName);
  }

  /**
   * Does setup for the test case.
   *
   * @throws Exception: Thrown if anything goes wrong.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Every helper calls the script by method name on this instance, so a script that fails to
    // load stops the test here, not in a later lookup.
    _groovyClassInstance = getGroovyClassInstance();
    assertNotNull(_groovyClassInstance);
  }

  /**
   * Test to ensure that if no cranes are available, no crane is nominated.
   *
   * @throws Exception
   */
  public void testNominateCraneNoCraneAvailable() throws Exception {
    // The workbook for this case has no crane available, so nominateCrane must return null and the
    // short-name lookup passes that null through.
    String filepath = "testdata/ascdata/id/singleTestCases/NominateCraneSaTestSuite.testNominateCrane5.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    // The test model is written first so the gkey kept is its block's; the empty block's gkey is
    // discarded.
    Serializable blockGkey = writeModelToDatabase(excelModel);
    writeEmptyBlockToDatabase();

    Serializable wiGkey = getWiGkey(excelModel);
    String nominatedCheShortName = getNominatedCheShortName(blockGkey, wiGkey);
    assertNull("no cranes available hence nominatedChe should be null",
            nominatedCheShortName);
  }

  /**
   * Test to ensure that if there is no crane attached, but some cranes are available,
   * we assign a valid crane.
   *
   * @throws Exception
   */
  public void testNominateCraneOnlyOneCraneAvailable() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/NominateCraneSaTestSuite.testNominateCrane.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    Serializable blockGkey = writeModelToDatabase(excelModel);
    writeEmptyBlockToDatabase();

    Serializable wiGkey = getWiGkey(excelModel);
    String nominatedCheShortName = getNominatedCheShortName(blockGkey, wiGkey);
    String expectedCheShortName = "CM6XYW";
    assertNotNull("valid crane should be selected", nominatedCheShortName);
    assertEquals(String.format("%s is the only available crane, and hence it should be nominated", expectedCheShortName),
            expectedCheShortName,
            nominatedCheShortName);
  }

  /**
   * Test to ensure that if there are two cranes attached to the transfer zones, and only
   * one of them can reach the unit origin, then it is the one which should be nominated.
   *
   * @throws Exception
   */
  public void testNominateCraneUnitOriginAccssibleByOnlyOne() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/NominateCraneSaTestSuite.testNominateCrane2.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    Serializable blockGkey = writeModelToDatabase(excelModel);
    writeEmptyBlockToDatabase();

    Serializable wiGkey = getWiGkey(excelModel);
    String nominatedCheShortName = getNominatedCheShortName(blockGkey, wiGkey);
    String expectedCheShortName = "CM6XYW";
    assertNotNull("valid crane should be selected", nominatedCheShortName);
    assertEquals(String.format("%s is the only crane which can access the unit origin, and hence it should be nominated",
            expectedCheShortName),
            expectedCheShortName,
            nominatedCheShortName);
  }

  /**
   * Test to ensure that if there are two cranes attached to the transfer zones, both of them
   * can reach the unit origin and their workload is different, then the one with  the least workload
   * should be nominated.
   *
   * @throws Exception
   */
  public void testNominateCraneOneCraneHasLargerWorkload() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/NominateCraneSaTestSuite.testNominateCrane3.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    Serializable blockGkey = writeModelToDatabase(excelModel);
    writeEmptyBlockToDatabase();

    Serializable wiGkey = getWiGkey(excelModel);

    // The workload change runs in its own session, which ends before getNominatedCheShortName
    // opens another, so the nomination sees the changed value.
    startHibernateWithAscUser();
    try {
      //CHE with alphabetically first che-name will be nominated by default.
      // to ensure that the nomination happens on the basis of workload, we change
      // the load on default nominated crane (A crane with lesser workload should get nominated)
      Che.findCheByShortName("CM6XYL", ContextHelper.getThreadYard()).setCheWorkLoad(2l);
    } finally {
      endHibernate();
    }
    String nominatedCheShortName = getNominatedCheShortName(blockGkey, wiGkey);
    String expectedCheShortName = "CM6XYW";
    assertNotNull("valid crane should be selected", nominatedCheShortName);
    assertEquals(String.format("%s has lesser workload, hence it should be nominated",
            expectedCheShortName),
            expectedCheShortName,
            nominatedCheShortName);
  }

  /**
   * Test to ensure that if there are two cranes attached to the transfer zones, both of them
   * can reach the unit origin and their workload is equal, then the one with alphabetically first
   * che-name should be nominated.
   *
   * @throws Exception
   */
  public void testNominateCraneBothCranesHaveEqualWorkload() throws Exception {
    //The excel under consideration has two cranes with equal workload
    String filepath = "testdata/ascdata/id/singleTestCases/NominateCraneSaTestSuite.testNominateCrane3.xlsx";
    // Same workbook as testNominateCraneOneCraneHasLargerWorkload. Without the workload change the
    // tie goes to CM6XYL, not CM6XYW.
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    Serializable blockGkey = writeModelToDatabase(excelModel);
    writeEmptyBlockToDatabase();

    Serializable wiGkey = getWiGkey(excelModel);

    String nominatedCheShortName = getNominatedCheShortName(blockGkey, wiGkey);
    String expectedCheShortName = "CM6XYL";
    assertNotNull("valid crane should be selected", nominatedCheShortName);
    assertEquals(String.format("%s has alphabetical precedence, hence it should be nominated",
            expectedCheShortName),
            expectedCheShortName,
            nominatedCheShortName);
  }

  /**
   * Test to ensure that if there are two cranes attached to the transfer zones, usually the one which is not online
   * should not be nominated.
   *
   * @throws Exception
   */
  public void testNominateCraneOneCraneIsOffline() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/NominateCraneSaTestSuite.testNominateCrane4.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);

    Serializable blockGkey = writeModelToDatabase(excelModel);
    writeEmptyBlockToDatabase();

    Serializable wiGkey = getWiGkey(excelModel);

    String nominatedCheShortName = getNominatedCheShortName(blockGkey, wiGkey);
    String expectedCheShortName = "CM6XYW";
    assertNotNull("valid crane should be selected", nominatedCheShortName);
    assertEquals(String.format("%s is the only che which is online, hence it should be nominated",
            expectedCheShortName),
            expectedCheShortName,
            nominatedCheShortName);
  }

  /*
   * Writes an empty block to database.
   *
   */
  private void writeEmptyBlockToDatabase() throws BizViolation {
    String emptyBlockPath =
            "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
    IAscModel emptyBlockModel = AscTestUtils.readImminentDispatchModel(emptyBlockPath);
    writeModelToDatabase(emptyBlockModel);
  }

  private Serializable getWiGkey(IAscModel inExcelModel) {
    // Only the WI's gkey leaves this session; the caller hydrates it again in its own session.
    startHibernateWithAscUser();
    try {
      // The model must contain unit M6XY000001 and must already be written to the database, as
      // every test does before calling this.
      final IAscUnit m6xy000001Unit = inExcelModel.getUnits().findByNameKey("M6XY000001");
      final Long ufvGkey = (Long) m6xy000001Unit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      final UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
      final UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
      // Plans a yard move for the unit to M30041.1; this WI is the one passed to nominateCrane.
      final WorkInstruction yardMoveWi = ControlTestUtils.planUnitYardMove(uyv, "M30041.1");
      yardMoveWi.setEstimatedMoveTime(new Date());
      return yardMoveWi.getPrimaryKey();
    } finally {
      endHibernate();
    }
  }

  /*
   * Method to fetch the nominated che shortName.
   * Takes the workinstruction's gkey and block's gkey as inputs.
   *
   */
  private String getNominatedCheShortName(Serializable inBlockGkey, Serializable inWiGkey) {
    startHibernateWithAscUser();
    try {
      // Both entities are hydrated again by gkey because the sessions that created them have
      // ended.
      WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      AbstractBin block = StackBlock.hydrate(inBlockGkey);

      final Multimap<Serializable, Che> tzCranes = getTzCranes(block);
      final Che nominatedChe = getNominatedCrane(wi, tzCranes);
      // A null crane stays null, which is what testNominateCraneNoCraneAvailable asserts.
      if (nominatedChe == null)
        return null;

      // Only the short name is returned, so no Che escapes the session closed below.
      return nominatedChe.getCheShortName();
    } finally {
      endHibernate();
    }
  }

  /**
   * This method accepts the block for which the TZ should be found out as input.
   * It then returns a map of TZ to cranes which are attached to it.
   *
   * @param inBlock AbstractBin : The block for which the Tz need to be found out.
   */
  private Multimap<Serializable, Che> getTzCranes(@NotNull AbstractBin inBlock) {
    // Find TZs for the block.
    final List<AbstractBin> tzs = (List<AbstractBin>) InvokerHelper.invokeMethod(_groovyClassInstance,
            "findEligibleTransferZonesForBlock", inBlock);
    // Next, fetch all the cranes for the block, in a TZ to crane(s) map.
    return (Multimap<Serializable, Che>) InvokerHelper.invokeMethod(_groovyClassInstance, "findCranesForTransferZones",
            tzs);
  }

  /*
   * Method to call the Groovy nominateCrane method.
   *
   */
  private Che getNominatedCrane(@NotNull WorkInstruction inWi,
                                @NotNull final Multimap<Serializable, Che> inTzCranes) {
    // An Object[] is spread by InvokerHelper into separate arguments, here the WI and the
    // TZ-to-crane map. A single List, as in getTzCranes, is passed as one argument.
    return (Che) InvokerHelper.invokeMethod(_groovyClassInstance,
            "nominateCrane",
            new Object[]{inWi, inTzCranes});
  }

  /**
   * Gets groovy class instance
   *
   * @return the groovy class instance
   */
  private Object getGroovyClassInstance() {
    Object classInstance = null;
    try {
      classInstance = ArgoTestUtil.createGroovyClassInstance(new GroovyClassCache(), GROOVY_PATH);
    } catch (Exception inException) {
      // Any load failure becomes a test failure that names the script path.
      fail("Cannot get class instance " + GROOVY_PATH + ", received " + inException);
    }

    assertNotNull(classInstance);
    return classInstance;
  }

  /**
   * Assigned in setUp before each test.
   */
  private Object _groovyClassInstance = null;
  private static final String GROOVY_PATH = "extension/system/emt/UpdateYardWIEstimatedMoveTime.groovy";
  private static final Logger LOGGER = Logger.getLogger(NominateCraneSaTestSuite.class);

  static {
    LOGGER.setLevel(Level.DEBUG);
  }
}
