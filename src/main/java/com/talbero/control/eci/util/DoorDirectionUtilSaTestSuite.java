/*
 * Unit test of DoorDirectionUtil.getTeamsQcDoorDirection, which maps a door direction, a compass
 * direction and a boolean flag to a bollard-side string or null. setUp enables the checks only
 * when ECI is initialized; otherwise the test logs and returns early, so it passes without
 * asserting anything.
 */
package com.talbero.control.eci.util;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.esb.teams.util.DoorDirectionUtil;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DoorDirectionUtilSaTestSuite extends TeamsTestCase {
  public DoorDirectionUtilSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * With compass WEST and the flag true, EAST gives LOWBOLLARD, WEST gives HIGHBOLLARD, FWD gives
   * HIGHBOLLARD and AFT gives LOWBOLLARD. With the flag false the EAST and WEST results swap.
   */
  public void testQcDoorDirection() throws Exception {
    // The flag is set only by setUp when ECI is initialized, so without it the test is a no-op.
    if (!_isInitialized) {
        LOGGER.info("skipping test");
        return;
    }
    String doorDirection;
    // EAST with compass NORTH is expected to give no result at all.
    doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(DoorDirectionEnum.EAST, CompassDirectionEnum.NORTH, true);
    assertNull(doorDirection);
    doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(DoorDirectionEnum.EAST, CompassDirectionEnum.WEST, true);
    assertEquals("LOWBOLLARD", doorDirection);
    doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(DoorDirectionEnum.WEST, CompassDirectionEnum.WEST, true);
    assertEquals("HIGHBOLLARD", doorDirection);
    // Same door and compass as the true-flag EAST case, but the expected side is reversed.
    doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(DoorDirectionEnum.EAST, CompassDirectionEnum.WEST, false);
    assertEquals("HIGHBOLLARD", doorDirection);
    doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(DoorDirectionEnum.WEST, CompassDirectionEnum.WEST, false);
    assertEquals("LOWBOLLARD", doorDirection);
    doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(DoorDirectionEnum.FWD, CompassDirectionEnum.WEST, true);
    assertEquals("HIGHBOLLARD", doorDirection);
    doorDirection = DoorDirectionUtil.getTeamsQcDoorDirection(DoorDirectionEnum.AFT, CompassDirectionEnum.WEST, true);
    assertEquals("LOWBOLLARD", doorDirection);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Code extensions are loaded only when ECI is available, matching the skip check in the test.
    if (isEciInitialized()) {
        _isInitialized = true;
        ControlTestUtils.loadSystemProvidedCodeExtensions();
    }
  }

  @Override
  protected void tearDown() throws Exception {
      // Clearing the flag makes each test depend on its own setUp run.
      _isInitialized = false;
      super.tearDown();
    }


    private static final Logger LOGGER = Logger.getLogger(DoorDirectionUtilSaTestSuite.class);

  /**
   * Set in setUp when ECI is initialized and cleared in tearDown; the test reads it to decide
   * whether to run.
   */
  private boolean _isInitialized;
}
