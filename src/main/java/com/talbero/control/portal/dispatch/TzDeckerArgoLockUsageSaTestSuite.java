/*
 * Runs a lock race between two worker threads to see when the TZ_DECKING ArgoLock on key "ABC"
 * blocks a second taker. Each test first purges all TZ_DECKING lock rows and may preinsert rows
 * for "ABC" and "HIJ" in separate admin transactions. executeTest then starts thread 1, which
 * locks "ABC", sleeps, locks "HIJ" and sleeps again inside one transaction. One second later it
 * starts thread 2, which locks only "ABC". Each test then asserts whether thread 2 came back with
 * a BizViolation.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.model.ArgoLock;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TzDeckerArgoLockUsageSaTestSuite extends BaseArgoTestCase {

  public TzDeckerArgoLockUsageSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Both rows exist before the race, and thread 2 must end with a BizViolation while thread 1
   * still holds its open transaction.
   */
  public void testAllArgoLockRecordInserted() throws Exception {
    purgeAllArgoLocks();
    insertArgoLock(LOCK_GKEY_1);
    insertArgoLock(LOCK_GKEY_2);

    Exception thread2Exc = executeTest().get();

    assertNotNull("An exception should have been thrown by thread 2", thread2Exc);
    assertTrue("Thread 2 should have thrown a Biz Violation indicating the lock timed out", thread2Exc instanceof BizViolation);
  }

  /**
   * Only the "ABC" row is preinserted, and thread 2 is expected to finish its lock on "ABC"
   * without any exception.
   */
  public void testSomeArgoLockRecordsInserted() throws Exception {
    purgeAllArgoLocks();
    insertArgoLock(LOCK_GKEY_1);

    Exception thread2Exc = executeTest().get();

    assertNull("An exception will not be thrown by thread 2", thread2Exc);
  }

  /**
   * With no rows at all, thread 2 is again expected to finish without an exception.
   */
  public void testNoArgoLockRecordsInserted() throws Exception {
    purgeAllArgoLocks();

    Exception thread2Exc = executeTest().get();

    assertNull("An exception will not be thrown by thread 2", thread2Exc);
  }

  /**
   * Asserts that thread 1 returned no exception and hands back thread 2's future so that each test
   * decides what thread 2 should have returned.
   */
  protected Future<Exception> executeTest() throws Exception {
    // set up the concurrency
    ExecutorService executorService = Executors.newFixedThreadPool(2);

    // set up the data for the lock contention
    Long gkey1 = 1L;
    // These values only tag log lines for each thread; both lockers pass LOCK_GKEY_1 to their
    // first lock call.
    Long gkey2 = 2L;
    ArgoLocker thread1Locker = new ArgoLocker(gkey1);
    ArgoLocker thread2Locker = new ArgoLocker(gkey2);
    // Thread 1 locks twice and sleeps after each lock, so its transaction stays open for about
    // 7000 ms. Thread 2 locks once, starting about 1000 ms in.
    LockCallable thread1Callable = new LockCallable(thread1Locker, true);
    LockCallable thread2Callable = new LockCallable(thread2Locker, false);

    // execute the lock (thread1) and then after a sleep execute the possible conflicting lock (thread2)
    Future<Exception> thread1Future = executorService.submit(thread1Callable);
    // The head start lets thread 1 take "ABC" first, so thread 2 asks for the lock during thread
    // 1's first 3500 ms sleep.
    Thread.sleep(1000);
    Future<Exception> thread2Future = executorService.submit(thread2Callable);

    executorService.shutdown();
    // The 15 s limit covers thread 1's roughly 7 s of sleeping plus the time to take the locks.
    // shutdown still lets both submitted tasks run.
    executorService.awaitTermination(15, TimeUnit.SECONDS);

    // The callable catches every Exception and returns it as a value, so this get yields that
    // value rather than rethrowing it.
    Exception thread1Exc = thread1Future.get();
    assertNull("No exception should have been thrown by thread 1", thread1Exc);
    return thread2Future;
  }

  protected void purgeAllArgoLocks() throws Exception {
    UserContext uc = getAdminUserContextAtYrd1111();
    PersistenceTemplate pt = new PersistenceTemplate(uc);
    // The purge commits in its own transaction, so each test starts with no TZ_DECKING lock rows,
    // whatever earlier tests left behind.
    pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        ControlTestUtils.purgeAllLocks(LOCK_TYPE_ENUM);
      }
    });
  }

  // inserts the argo lock by the passed in gkey
  protected void insertArgoLock(String inLockGkey) throws Exception {
    UserContext uc = getAdminUserContextAtYrd1111();
    PersistenceTemplate pt = new PersistenceTemplate(uc);
    final String lockGkey = inLockGkey;

    // A BizViolation from setLock is stored as the callback result instead of escaping the
    // callback, and the assertion below turns it into a test failure.
    pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          ArgoLockProvider.setLock(LOCK_TYPE_ENUM, lockGkey);
          setResult(null);
        } catch (BizViolation inBizViolation) {
          setResult(inBizViolation);
        }
      }
    });

    assertNull("No result should have been returned", pt.getResult());
  }

  protected static void log(Long inGkey, String inMsg) {
    LogUtils.forceLogAtDebug(LOGGER, inGkey + ":" + inMsg);
  }

  private static final Logger LOGGER              = Logger.getLogger(TzDeckerArgoLockUsageSaTestSuite.class);
  private static final String LOCK_GKEY_1         = "ABC";
  private static final String LOCK_GKEY_2         = "HIJ";
  private static final LockTypeEnum LOCK_TYPE_ENUM     = LockTypeEnum.TZ_DECKING;
  /**
   * Thread 1 sleeps this long twice, so the value must stay well above the 1000 ms head start for
   * thread 2 to meet a held lock.
   */
  private static final Long SLEEP_DURATION_IN_MILLIS    = 3500L;

  /**
   * Takes the locks in one transaction under the test user context and returns any exception it
   * caught, or the unset result when nothing was thrown.
   */
  private class LockCallable implements Callable<Exception> {
    private final ArgoLocker _lockMgr;
    private final boolean    _lockTwice;

    LockCallable(ArgoLocker inArgoLocker, boolean inLockTwice) {
      _lockMgr = inArgoLocker;
      _lockTwice = inLockTwice;
    }

    @Override
    public Exception call() {
      UserContext uc = getTestUserContextAtYrd1111();
      PersistenceTemplate pt = new PersistenceTemplate(uc);
      pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            // lock will commit when method exits
            _lockMgr.lock(LOCK_GKEY_1);
            if (_lockTwice) {
              fallAsleep();
              _lockMgr.lock(LOCK_GKEY_2);
              fallAsleep();
            }
          } catch (BizViolation inBizViolation) {
            log(_lockMgr.getGkey(), "biz violation thrown " + inBizViolation);
            setResult(inBizViolation);
          } catch (Exception exc) {
            log(_lockMgr.getGkey(), "exception thrown " + exc);
            setResult(exc);
          }
        }
      });
      return (Exception) pt.getResult();
    }

    private void fallAsleep() throws InterruptedException {
      log(_lockMgr.getGkey(), "closing eyes for " + SLEEP_DURATION_IN_MILLIS + "ms");
      Thread.sleep(SLEEP_DURATION_IN_MILLIS);
      log(_lockMgr.getGkey(), "napped for " + SLEEP_DURATION_IN_MILLIS + "ms");
    }
  }

  /**
   * _gkey only labels log lines, and _lock keeps the ArgoLock returned by the most recent setLock
   * call.
   */
  private class ArgoLocker {
    private final Long _gkey;
    private ArgoLock _lock;

    ArgoLocker(Long inGkey) {
      _gkey = inGkey;
    }

    public void lock(String inLockGkey) throws BizViolation {
      log(_gkey, "trying to acquire lock");
      _lock = ArgoLockProvider.setLock(LOCK_TYPE_ENUM, inLockGkey);
      log(_gkey, "acquired lock");
    }

    public boolean isLocked() {
      return _lock.getLockIsLocked();
    }

    public Long getGkey() {
      return _gkey;
    }
  }
}
