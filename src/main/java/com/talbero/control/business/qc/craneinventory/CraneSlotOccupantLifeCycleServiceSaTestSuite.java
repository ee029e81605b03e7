/*
 * Checks, on a control test case with a mocked equipment interface, that the lifecycle service
 * loads crane slot occupant positions when none exist yet. The test clears every occupant and the
 * test unit, then creates a quay crane equipment record. It asserts that the loader reports
 * nothing loaded, runs the service once, waits, and then asserts in a new session that the
 * positions are loaded. Each stage runs in its own session and rethrows any error raised inside
 * it.
 */
package com.talbero.control.business.qc.craneinventory;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.craneinventory.CraneSlotOccupantPositionLoader;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.portal.ICraneSlotOccupantPositionLoader;
import com.talbero.control.portal.service.CraneSlotOccupantLifecycleService;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public class CraneSlotOccupantLifeCycleServiceSaTestSuite extends BaseMockEciControlTestCase {

  public CraneSlotOccupantLifeCycleServiceSaTestSuite(@NotNull String inTestName) {
    // Passes the test name together with fixed scope values to the base test case.
    super(inTestName, "tls", "tls1");
  }


  /**
   * Verify that CraneSlotOccupantLifeCycleService populates the CraneSlotOccupants when they are not yet loaded.
   */
  public void testCraneSlotOccupantLifeCycleServiceAvoidsRepopulation() {
    String qcName = "QC01";
    String qcTzName = "QCT01";
    String unitId = "KRKW1836311";
    // An AtomicLong lets the session lambda hand the crane gkey back out, since a lambda cannot
    // assign to a local variable.
    AtomicLong qcGkey = new AtomicLong();

    sessionForYard1111().invokeRunnable(() -> {
      // Purging first keeps the later "not yet populated" assertion from depending on rows left
      // behind by other tests.
      purgeAllCraneSlotOccupantPositions();
      ControlTestUtils.purgeUnits(unitId);

      Che qcChe = ControlTestUtils.initQcChe(qcName, qcTzName, TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
      qcGkey.set(qcChe.getCheGkey());
    }).throwIfError();

    CraneSlotOccupantPositionLoader craneSlotOccupantPositionLoader = new CraneSlotOccupantPositionLoader();

    sessionForYard1111().invokeRunnable(() -> {
      // This is the precondition for the test: the loader must report the positions as not loaded
      // before the service runs.
      assertTrue("CraneSlotOccupant table was already populated!",
                 !craneSlotOccupantPositionLoader.areCraneSlotOccupantPositionsLoaded(ContextHelper.getThreadUserContext(), ContextHelper.getThreadMessageCollector()));

      // Initial loading of crane slot occupants.
      loadCraneSlotOccupantPositions(craneSlotOccupantPositionLoader);
    }).throwIfError();

    // Pauses before the final check, which then runs in a separate session.
    sleep(60);

    sessionForYard1111().invokeRunnable(() -> assertTrue("CraneSlotOccupant table was not populated as expected!",
                                                         craneSlotOccupantPositionLoader.areCraneSlotOccupantPositionsLoaded(ContextHelper.getThreadUserContext(), ContextHelper.getThreadMessageCollector())))
                        .throwIfError();
  }

  /**
   * Creates a new service on each call and hands it the loader, the thread's user context and the
   * thread's message collector, returning the service's result.
   */
  private static boolean loadCraneSlotOccupantPositions(ICraneSlotOccupantPositionLoader inCraneSlotOccupantPositionLoader) {
    CraneSlotOccupantLifecycleService craneSlotOccupantLifecycleService = new CraneSlotOccupantLifecycleService();

    return craneSlotOccupantLifecycleService.loadCraneSlotOccupantPositions(inCraneSlotOccupantPositionLoader, ContextHelper.getThreadUserContext(),
                                                                            ContextHelper.getThreadMessageCollector());
  }

  private static void purgeAllCraneSlotOccupantPositions() {
    DomainQuery dq = QueryUtils.createDomainQuery("CraneSlotOccupant");
    // Disabling scoping lets the delete reach every occupant row, not only those in the current
    // scope.
    dq.setScopingEnabled(false);
    HibernateApi.getInstance().deleteByDomainQuery(dq);
  }
}
