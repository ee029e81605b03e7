/*
 * Checks that re-running the move-data setup from XML removes railcar platforms that the XML does
 * not describe. The test loads layout and move data, then adds five extra platforms to one railcar
 * and flushes them. It reloads in a new Hibernate session and expects six platforms, reruns
 * initMoveData, and after another restart expects only the original platform. Each
 * endHibernate/startHibernateAtYard1111 pair makes the following assertions read persisted state
 * rather than objects cached in the session.
 */
package com.talbero.control.business.rgc;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.rail.RailField;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;

import java.util.Arrays;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcTestUtilSaTestSuite extends BaseControlTestCase {

  private static final String RGC_LAYOUT_DATA_XML = "testdata/rgcdata/RailMovePredispatchLayoutData.xml";
  private static final String RGC_MOVE_DATA_XML = "testdata/rgcdata/RailMovePredispatchMoveData.xml";
  /**
   * This key is used to find the railcar visit whose railcar's platforms are counted.
   */
  private static final String RCAR = "RCRA1";

  public RgcTestUtilSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  public void testRgcSchedulerTestDataRailcarPlatformCleanup() throws Exception {
    startHibernateAtYard1111();

    // Load layout and move data from the xml (the railcar is expected to have 1 platform)
    RgcSchedulerTestData rgcSchedulerTestData = new RgcSchedulerTestData(RGC_LAYOUT_DATA_XML, RGC_MOVE_DATA_XML);
    rgcSchedulerTestData.initLayoutData();
    // Moves and history are purged after the layout load and before the move data is loaded.
    ControlTestUtils.purgeMovesAndHistory();
    rgcSchedulerTestData.initMoveData();

    Railcar rcar = rgcSchedulerTestData.getRailcarVisits().get(RCAR).getRcarvRailcar();

    Set<RailcarPlatform> platforms = rcar.getRcarPlatforms();
    LOGGER.info("Platforms on " + rcar + " initially: " + Arrays.toString(platforms.toArray()));
    assertEquals(1, platforms.size());
    // Taking element 0 is valid here only because the assertion above fixed the set size at one.
    RailcarPlatform originalPlatform = (RailcarPlatform) platforms.toArray()[0];
    LOGGER.info("The original platform: " + originalPlatform);

    // Create 5 more platforms (-1, 0, 1, 2, 3)
    for (long seq = -1; seq <= 3; seq++) {
      // The sequence runs -1 through 3, giving five platforms, each named by its sequence number,
      // so the railcar should have 1 + 5 = 6.
      RailcarPlatform platform = RailcarPlatform.createRailcarPlatform(rcar, seq, String.valueOf(seq));
      LOGGER.warn("Creating extra " + platform + ", seq:" + seq);
      platforms.add(platform);
    }
    // The enlarged set is written back through the field API, and the flush pushes it to the
    // database before the session ends.
    rcar.setFieldValue(RailField.RCAR_PLATFORMS, platforms);
    HibernateApi.getInstance().flush();

    //restart, refresh
    endHibernate();
    startHibernateAtYard1111();

    rcar = rgcSchedulerTestData.getRailcarVisits().get(RCAR).getRcarvRailcar();
    platforms = rcar.getRcarPlatforms();
    LOGGER.info("Platforms after creation of extras: " + Arrays.toString(platforms.toArray()));
    assertEquals(6, platforms.size());

    // Re-set up from xml
    rgcSchedulerTestData.initMoveData();

    // The restart ensures the next count reflects what initMoveData persisted.
    endHibernate();
    startHibernateAtYard1111();

    rcar = rgcSchedulerTestData.getRailcarVisits().get(RCAR).getRcarvRailcar();
    platforms = rcar.getRcarPlatforms();
    LOGGER.info("Platforms after cleanup: " + Arrays.toString(platforms.toArray()));
    assertEquals(1, platforms.size());
    // The one surviving platform must equal the platform captured before the extras were added.
    assertEquals(originalPlatform, (RailcarPlatform) platforms.toArray()[0]);

    endHibernate();
  }

  private static final Logger LOGGER = Logger.getLogger(RgcTestUtilSaTestSuite.class);

  static {
    // The static initializer fixes this logger at DEBUG, so its output does not depend on an
    // inherited level.
    LOGGER.setLevel(Level.DEBUG);
  }
}
