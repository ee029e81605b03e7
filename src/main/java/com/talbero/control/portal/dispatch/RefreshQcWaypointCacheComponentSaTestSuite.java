/*
 * Verifies that refreshQcWaypointCache makes a QC waypoint available for a crane's work queue. The
 * test builds a single trolley crane model with one load move and an AGV in a pool. It checks that
 * no waypoint exists for the crane and work queue, then runs the component for that pool and
 * checks that the waypoint now exists.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class RefreshQcWaypointCacheComponentSaTestSuite extends BaseN4Test {

  @Override
  protected Collection<TestFixture> getFixtures() {
    return ImmutableList.of( CraneInventoryFixture.INSTANCE, CheFixture.INSTANCE );
  }

  @Test
  public void testRefreshQcWaypointCache() {
    IDriveDataProvider driveDataProvider = ( IDriveDataProvider ) Roastery.getBean( "pbEnabledEciDriveDataProvider" );
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    // The AGV is put in a pool so that the pool's gkey can be given to the component, which finds
    // the PoWs to refresh from that pool.
    modelBuilder.getCheModel().createAgv().withPool( "AGV_POOL" );
    modelBuilder.createLoadMove();
    harness().writeModel( modelBuilder );
    // The work queue name is read from the load move's WI, and the absence check proves that the
    // waypoint found later comes from the component run.
    String wqName = ( String ) session().openAndGet( () -> {
      WorkInstruction wi = WorkInstruction.hydrate( modelBuilder.lastMove().getWiGkey() );
      String wq = wi.getWiWorkQueue().getWqName();
      Assert.assertNull( "Before running the component, waypoint should not be found", driveDataProvider.getWaypoint( DriveTimeCacheAccessor.getCompoundKey( modelBuilder.getCraneName(), wq ) ) );
      return wq;
    } );
    session().openAndRun( () -> {
      // A single worker thread is used, and the assertion is made right after the call inside the
      // same session.
      new RefreshQcWaypointCacheComponent(
          UserContext.getThreadUserContext(),
          "TEST",
          modelBuilder.getCheModel().lastPool().getPoolGkey(),
          getControlFinder(), 1
      ).refreshQcWaypointCache();

      // The key is the crane name plus the work queue name, matching the CHE short name and work
      // queue key the component loads for the current queue.
      Assert.assertNotNull( "Waypoint should be created after running the component", driveDataProvider.getWaypoint( DriveTimeCacheAccessor.getCompoundKey( modelBuilder.getCraneName(), wqName ) ) );
    } );
  }

  private IControlFinder getControlFinder() {
    return ( IControlFinder ) Roastery.getBean( "controlFinder" );
  }

  private static final Logger LOGGER = Logger.getLogger( RefreshQcWaypointCacheComponentSaTestSuite.class );
}
