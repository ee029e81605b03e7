/*
 * Runs a precedence test's checks in two phases. First comes a core set from the parent, chosen by
 * the twin flag. Then comes a set the caller picks by key from a map built for each test instance.
 * Each phase opens its own session at yard 1111 and closes it with endHibernate. Each local map
 * entry is an IAssert that, when run, fetches the current QcMove or QC machine through the
 * parent's currentQcMoveGkey or currentCheShortName and passes it to the matching assert method.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class BaseQcSchedulerPrecedenceTestCase extends BaseQcSchedulerTestCase {


  /**
   * Runs the core asserts, then the local asserts named by the given keys.
   *
   */
  protected void runAsserts(final String[] inAssertKeys) {

    // The core set is picked on each call from isTwin, using one of the two parent getters.
    HashMap<String, IAssert> assertMap;
    if (isTwin) {
      assertMap = getAssertMapWithCoreAssertForTwin();
    } else {
      assertMap = getAssertMapWithCoreAssertForSingle();
    }

    startHibernateAtYard1111();
    // HashMap iteration order is unspecified, so core asserts run in no fixed order and none may
    // depend on another having run first.
    Iterator itr = assertMap.entrySet().iterator();
    while (itr.hasNext()) {

      Map.Entry pair = (Map.Entry) itr.next();
      pair.getKey().toString();
      IAssert iAsser = (IAssert) pair.getValue();
      // The key is logged before its assert runs, so a failure in the log follows the name of the
      // check that raised it.
      LOGGER.info("Running: " + pair.getKey());
      iAsser.runAssert();
    }
    endHibernate();

    startHibernateAtYard1111();
    // Local asserts run in the order of inAssertKeys. An empty array opens and closes the second
    // session without checking anything.
    for (String key : inAssertKeys) {

      IAssert iAssert = _localAssertMap.get(key);
      if (iAssert != null) {
        iAssert.runAssert();
      } else {
        // An unknown key fails the test at once, so any keys after it in the array are not run.
        fail(String.format("Assert %s Not Found.", key));
      }
    }
    endHibernate();
  }

  protected void assertQcMoveSeqMatchPlannedSeqForNegligibleOutOfSeq(QcMove inQcMove1, QcMove inQcMove2) {
  }


  protected void assertQcMoveSeqMatchAgvArrivalSeqForLoad(QcMove inQcMove1, QcMove inQcMove2) {
  }

  protected void assertQcMoveTransportMatchAgvArrival(QcMove inQcMove) {
  }

  protected void assertQcmoveSeqMatchPlannedSeqForDischarge(QcMove inQcMove) {
  }

  protected void assertQcMoveSeqMatchPlannedSeqForNonNegligibleOutOfSeq(QcMove inQcMove) {
  }

  protected void assertQcIdleUntilPredecessorArrives(Che inChe) {
  }

  /**
   * Each IAssert reads currentQcMoveGkey or currentCheShortName when it runs, not when the map is
   * built. A test can therefore set them after construction and before calling runAsserts.
   */
  private HashMap<String, IAssert> loadLocalAsserts() {

    HashMap<String, IAssert> retVal = new HashMap<>();
    retVal.put(_keyAssertQcMoveSeqMatchPlannedSeqForNegligibleOutOfSeq, new IAssert() {
      public void runAssert() {
        assertQcMoveSeqMatchPlannedSeqForNegligibleOutOfSeq(getQcMove(currentQcMoveGkey),
                getQcMove(currentQcMoveGkey));
      }
    });

    retVal.put(_keyAssertQcMoveSeqMatchAgvArrivalSeqForLoad, new IAssert() {
      public void runAssert() {
        assertQcMoveSeqMatchAgvArrivalSeqForLoad(getQcMove(currentQcMoveGkey), getQcMove(currentQcMoveGkey));
      }
    });


    retVal.put(_keyAssertQcMoveTransportMatchAgvArrival, new IAssert() {
      public void runAssert() {
        assertQcMoveTransportMatchAgvArrival(getQcMove(currentQcMoveGkey));
      }
    });


    retVal.put(_keyAssertQcmoveSeqMatchPlannedSeqForDischarge, new IAssert() {
      public void runAssert() {
        assertQcmoveSeqMatchPlannedSeqForDischarge(getQcMove(currentQcMoveGkey));
      }
    });

    retVal.put(_keyAssertQcMoveSeqMatchPlannedSeqForNonNegligibleOutOfSeq, new IAssert() {
      public void runAssert() {
        assertQcMoveSeqMatchPlannedSeqForNonNegligibleOutOfSeq(getQcMove(currentQcMoveGkey));
      }
    });

    retVal.put(_keyAssertQcIdleUntilPredecessorArrives, new IAssert() {
      public void runAssert() {
        // This is the one entry that looks up a machine by short name rather than a move by gkey.
        assertQcIdleUntilPredecessorArrives(getQcChe(currentCheShortName));
      }
    });


    return retVal;
  }

  public BaseQcSchedulerPrecedenceTestCase(String inStr) throws BizViolation {
    super(inStr);
  }


  /**
   * Built during instance initialization, after super(inStr) returns. runAsserts resolves caller
   * keys only against this map.
   */
  private HashMap<String, IAssert> _localAssertMap = loadLocalAsserts();


  /**
   * These are final fields set from string literals, so they are constant variables.
   * loadLocalAsserts sees their values even though the map above is initialized before them in
   * source order.
   */
  protected final String _keyAssertQcMoveSeqMatchPlannedSeqForNegligibleOutOfSeq = "assertQcMoveSeqMatchPlannedSeqForNegligibleOutOfSeq";
  protected final String _keyAssertQcMoveSeqMatchAgvArrivalSeqForLoad = "assertQcMoveSeqMatchAgvArrivalSeqForLoad";
  protected final String _keyAssertQcMoveTransportMatchAgvArrival = "assertQcMoveTransportMatchAgvArrival";
  protected final String _keyAssertQcmoveSeqMatchPlannedSeqForDischarge = "assertQcmoveSeqMatchPlannedSeqForDischarge";
  protected final String _keyAssertQcMoveSeqMatchPlannedSeqForNonNegligibleOutOfSeq = "assertQcMoveSeqMatchPlannedSeqForNonNegligibleOutOfSeq";
  protected final String _keyAssertQcIdleUntilPredecessorArrives = "assertQcIdleUntilPredecessorArrives";

  private static boolean isTwin = false;
  static final private Logger LOGGER = Logger.getLogger(BaseQcSchedulerPrecedenceTestCase.class);

}
