/*
 * Fills the drive time cache with QC waypoints for the PoWs of one CHE pool, working in parallel.
 * refreshQcWaypointCache finds the pool's PoWs, submits one task per PoW to an executor built from
 * the process name and thread count, and then shuts that executor down. Each task runs in its own
 * transaction under the stored user context. It resolves the PoW's CHE and current work queue,
 * then requests the waypoint for the current queue and, if there is one, the next active queue.
 * Failures are logged rather than thrown, so one PoW failing does not stop the refresh of the
 * others.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Loads QC waypoints into the drive time cache. The waypoints are loaded for the current and next active
 * WQ of each PoW under the CHE pool.
 */
public class RefreshQcWaypointCacheComponent implements ICheDispatcherComponent {
  /**
   * The user context is kept so that worker tasks can open their own transactions, and the thread
   * count sizes the executor created on each refresh.
   */
  public RefreshQcWaypointCacheComponent( @NotNull UserContext inUserContext,
                                          @NotNull String inProcessName,
                                          @NotNull Serializable inChePoolGkey,
                                          @NotNull IControlFinder inControlFinder,
                                          int inThreadCount ) {
    _userContext = inUserContext;
    _processName = inProcessName;
    _chePoolGkey = inChePoolGkey;
    _controlFinder = inControlFinder;
    _threadCount = inThreadCount;
  }

  public void refreshQcWaypointCache() {
    LOGGER.info( "RefreshQcWaypointCacheComponent-loading QC waypoints for active current and next WQs for PoWs under Pool: " + _chePoolGkey );
    // Only the map values are used; each ValueHolder's entity primary key is the PoW gkey handed
    // to a task.
    Map<Long, ValueHolder> powMap = _controlFinder.findPows( _chePoolGkey );
    LOGGER.trace( "Found PoWs -" + powMap.size() );
    // A new executor is created on every call and shut down after all PoWs have been submitted, so
    // no executor outlives a refresh.
    ExecutorService executor = createExecutorService( _processName, _threadCount );
    for ( ValueHolder vh : powMap.values() ) {
      executeRefreshQcWaypointTask( ( Long ) vh.getEntityPrimaryKey(), executor );
    }
    shutdownExecutorService( executor );
  }

  /**
   * If the executor rejects the task, the error is logged and that PoW is skipped for this
   * refresh; nothing retries it.
   */
  protected void executeRefreshQcWaypointTask( Long inPowGkey, ExecutorService inExecutor ) {
    try {
      inExecutor.execute( new Runnable() {
        @Override
        public void run() {
          // The timer covers the whole per-PoW refresh, including opening and committing the
          // transaction.
          CodeTimer ct = new CodeTimer( LOGGER, Level.DEBUG );

          refreshQcWaypointForPow( inPowGkey );

          ct.reportInterval( "Refreshed Qc Waypoint for Pow:" + inPowGkey );
        }
      } );
    } catch ( RejectedExecutionException e ) {
      LOGGER.error( "An error [" + e.getMessage() + "] occurred while processing caller process:" + _processName );
    }
  }

  protected void refreshQcWaypointForPow( Long inPowGkey ) {
    // Each call opens its own transaction with the stored user context, so work running on an
    // executor thread has its own persistence session.
    MessageCollector messageCollector = new PersistenceTemplate( _userContext ).invoke( new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        LOGGER.trace( "refreshQcWaypointForPow for PoW gkey: " + inPowGkey );
        IWorkFinder workFinder = ( IWorkFinder ) Roastery.getBean( "workFinder" );
        PointOfWork pow = ( PointOfWork ) Roastery.getHibernateApi().get( PointOfWork.class, inPowGkey );
        // A missing PoW, a PoW with no CHE, or no current work queue each end the task without
        // loading anything; only the missing PoW case logs at warn level.
        if ( pow == null ) {
          LOGGER.warn( "No PoW found for gkey: " + inPowGkey );
          return;
        }
        Che qc = PointOfWork.findCheForPointOfWork( pow );
        if ( qc == null ) {
          LOGGER.debug( "No Che found for PoW gkey: " + inPowGkey );
          return;
        }
        WorkQueue currentWq = workFinder.findCurrentWorkQueueForPOW( pow );
        if ( currentWq == null ) {
          LOGGER.debug( "No active current work queue found for PoW: " + qc.getCheShortName() );
          return;
        }
        LOGGER.trace( "Found current active work queue for " + qc.getCheShortName() + ", loading QC waypoint for current queue " + currentWq.getWqName() );
        IDriveDataProvider driveDataProvider = ( IDriveDataProvider ) Roastery.getBean( "pbEnabledEciDriveDataProvider" );
        // The returned waypoint is discarded, so the lookup is made for its effect of loading the
        // waypoint under the key of CHE short name and work queue name.
        driveDataProvider.getWaypoint( DriveTimeCacheAccessor.getCompoundKey( qc.getCheShortName(), currentWq.getWqName() ) );
        // The next queue is optional; when none is found, only the current queue's waypoint is
        // loaded.
        WorkQueue nextWq = workFinder.findNextActiveWorkQueueForPOW( currentWq );
        if ( nextWq != null ) {
          LOGGER.trace( "Found next active work queue for " + qc.getCheShortName() + ", loading QC waypoint for next work queue " + nextWq.getWqName() );
          driveDataProvider.getWaypoint( DriveTimeCacheAccessor.getCompoundKey( qc.getCheShortName(), nextWq.getWqName() ) );
        }
      }
    } );
    // Errors collected during the transaction are only logged, so the caller's loop over PoWs
    // keeps going.
    if ( messageCollector.hasError() ) {
      LOGGER.error( "An error occurred while loading QC waypoint cache for PoW:" + inPowGkey + ", " + messageCollector + "]" );
    }
  }

  private UserContext _userContext;
  private Serializable _chePoolGkey;
  private String _processName;
  private IControlFinder _controlFinder;
  private int _threadCount;
  private static final Logger LOGGER = Logger.getLogger( RefreshQcWaypointCacheComponent.class );
}
