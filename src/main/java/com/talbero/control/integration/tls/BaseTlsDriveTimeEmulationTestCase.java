/*
 * Serves as a base for tests that compare emulated drive times with those returned by the ECI
 * drive time manager on yard 1111. runEmulationHelper switches the yard model, opens a session and
 * clears the ECI drive data cache. It then creates the emulator, emulates drive times for the
 * carry CHE's pool and waits until the provider cache is ready. getN4DriveTime asks the same
 * emulator for a time in milliseconds and converts it to whole seconds, which assertDriveTimes
 * compares with the ECI value. runEmulationHelper must run first, because it is the only place
 * that sets the emulator.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.tls.emulation.TlsEmulationTestHelper;
import com.talbero.control.esb.tls.emulation.TlsDriveTimeEmulator;
import com.talbero.control.eventbus.processors.DriveTimeStatusEventBusProcessor;
import com.talbero.control.integration.autodb.drivetime.EciDriveTimeEmulationBaseTestCase;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for TLS drive time emulation tests.
 */
public abstract class BaseTlsDriveTimeEmulationTestCase extends EciDriveTimeEmulationBaseTestCase {
  /**
   * Stays null until runEmulationHelper runs, and both getN4DriveTime overloads read it.
   */
  private TlsDriveTimeEmulator _driveTimeEmulator;

  public BaseTlsDriveTimeEmulationTestCase(@NotNull final String inTestName) {
    super(inTestName);
    // Raises logging to ALL for the status processor, the emulator and the dtm package, so every
    // drive time computation is traced.
    LogUtils.setLogLevel(DriveTimeStatusEventBusProcessor.class, Level.ALL);
    LogUtils.setLogLevel(TlsDriveTimeEmulator.class, Level.ALL);
    LogUtils.setLogLevel("com.talbero.control.business.dtm", Level.ALL);
  }

  //----------------------------------------------------- asserts ---------------------------------------

  protected void assertDriveTimes(double inN4DriveTime, double inEciDriveTime) {
    // The values are boxed, so assertEquals compares them with equals and allows no tolerance;
    // 12.0 against 12.5 fails.
    assertEquals("Drive times do NOT match", Double.valueOf(inN4DriveTime), Double.valueOf(inEciDriveTime));
  }

  //----------------------------------------------------- Superclass ---------------------------------------

  @Override
  protected void layoutYard() throws BizViolation {
    // Every TZ block from the subclass is set to grounded before the yard is laid out with
    // bollards.
    for (StackBlock tz : getTzBlocks()) {
      ControlTestUtils.updateTzBlockGroundStatus(tz, true);
    }
    ControlTestUtils.layoutYardWithBollards();
  }

  @Override
  protected void initBlocks() {
    // Nothing to initialize.
  }

  /**
   * @return the TZ blocks of the yard.
   */
  protected abstract List<StackBlock> getTzBlocks();

  @Override
  protected void runEmulationHelper() {
    changeModelForYard1111(getYardModelCode());
    startHibernateAtYard1111();
    // The cache is cleared before emulation, so the provider refills it from the emulated times
    // and not from earlier data.
    invalidateDriveTimeCache();
    _driveTimeEmulator = new TlsDriveTimeEmulator();
    _driveTimeEmulator.emulateDriveTimes(_testData.getCarryChe().getChePool().getPrimaryKey());
    // The wait happens inside the open session, before endHibernate.
    awaitEciDriveDataProviderCacheReady();
    endHibernate();
  }

  protected void invalidateDriveTimeCache() {
    IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("basicEciDriveDataProvider");
    // Invalidate the cache so that it holds nothing from before
    LOGGER.info("invalidating ECI drive data cache...");
    driveDataProvider.invalidate(getYrd1111().getPrimaryKey(), false);

  }

  @Override
  @NotNull
  protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
    return TlsEmulationTestHelper.class;
  }

  /**
   * @return the adapter types which will be used to run the emulation.
   */
  @Override
  @NotNull
  protected String[] getCandidateEciAdapterTypes() {
    // Only the "tls" adapter type is offered for the emulation.
    return new String[]{"tls"};
  }

  //--------------------------------------------------------- N4 Drive times ---------------------------------------------------------------

  @Override
  protected double getN4DriveTime(@NotNull final IAhtWaypoint inWayPoint1, @NotNull final IAhtWaypoint inWayPoint2, @NotNull CheJobStepStateEnum inJobStep) {
    // The job step argument is not used, so this overload returns the same value as the
    // two-waypoint one.
    return convertToSeconds(_driveTimeEmulator.getN4DriveTime(_agvWorker, inWayPoint1, inWayPoint2));
  }

  @Override
  protected double getN4DriveTime(@NotNull final IAhtWaypoint inWayPoint1, @NotNull final IAhtWaypoint inWayPoint2) {
    return convertToSeconds(_driveTimeEmulator.getN4DriveTime(_agvWorker, inWayPoint1, inWayPoint2));
  }

  @Override
  protected IDriveTimeManager getEciDtm() {
    return (IDriveTimeManager) Roastery.getBean("basicEciDriveTimeManager");
  }

  protected long convertToSeconds(final Double inMillis) {
    // Integer division by 1000 truncates: 2500 ms gives 2.5 and then 2 seconds, which callers
    // widen back to 2.0.
    return new Double(inMillis / 1000).longValue();
  }

  private static final Logger LOGGER = Logger.getLogger(BaseTlsDriveTimeEmulationTestCase.class);

}
