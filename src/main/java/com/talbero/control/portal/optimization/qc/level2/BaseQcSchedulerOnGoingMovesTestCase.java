/*
 * Runs the core twin or single asserts in one Hibernate session at yard 1111, logging which case
 * applies, then runs the named on-going-move asserts in a second session. Each local assert
 * resolves its platform occupancy, job step projection, QC move or EC event only when it runs. It
 * uses the current gkey and pkey fields for this, so those fields must be set before runAsserts.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hosts shared methods for on-going move tests.
 */
public class BaseQcSchedulerOnGoingMovesTestCase extends BaseQcSchedulerTestCase {

	protected void runAsserts(String[] inAssertKeys) {
		HashMap<String, IAssert> assertMap;
		// Reads the static isTwin declared below; while it is false the single-case core map is
		// chosen.
		if(isTwin){
			LOGGER.info("____TWIN____");
			assertMap = getAssertMapWithCoreAssertForTwin();
		} else{
			LOGGER.info("____SINGLE____");
			assertMap = getAssertMapWithCoreAssertForSingle();
		}
		Iterator itr = assertMap.entrySet().iterator();

		startHibernateAtYard1111();
		while (itr.hasNext()) {
			Map.Entry pair = (Map.Entry)itr.next();
			String key = pair.getKey().toString();
			IAssert iAsser = (IAssert)pair.getValue();
			LOGGER.info("Running: "+key);
			iAsser.runAssert();
		}
		endHibernate();

		startHibernateAtYard1111();
		// Runs the named asserts in array order; a key absent from the map, such as a misspelled
		// name, fails the test with "Assert <key> Not Found."
		for(String key : inAssertKeys){
			IAssert iAssert = _localAssertMap.get(key);
			if(iAssert != null){
				iAssert.runAssert();
			} else{
				fail(String.format("Assert %s Not Found.", key));
			}
		}
		endHibernate();		

	}


	protected void assertPlfOccupancyMatchJsps(Object inOccupancy, JobStepProjection inJsp) {
	}

	protected void assertPortalJspsMatchAgvJsps(JobStepProjection inPortalJsp, JobStepProjection inAgvJsp) {
	}

	protected void assertHistoryJspMatchEcEvent(JobStepProjection inHistoryJsp, EcEvent inEcEvent) {
	}
	protected void assertQcmoveStateMatchEcEvent(QcMove inQcMove, EcEvent inEcEvent) {
	}

	/**
	 * Each key equals the name of the assert method it selects; callers pass these constants to
	 * runAsserts.
	 */
	protected final static String _keyAssertPlfOccupancyMatchJsps = "assertPlfOccupancyMatchJsps";
	protected final static String _keyAssertPortalJspsMatchAgvJsps = "assertPortalJspsMatchAgvJsps";
	protected final static String _keyAssertQcmoveStateMatchEcEvent = "assertQcmoveStateMatchEcEvent";
	protected final static String _keyAssertHistoryJspMatchEcEvent = "assertHistoryJspMatchEcEvent";
	HashMap<String, IAssert> loadLocalAsserts() {
		HashMap<String, IAssert> retValue = new HashMap<String, IAssert>();
		retValue.put(_keyAssertPlfOccupancyMatchJsps, new IAssert() {
			public void runAssert() {
				assertPlfOccupancyMatchJsps(getOccupancy(), getJsp(currentJspGkey));
			}
		});
		retValue.put(_keyAssertPortalJspsMatchAgvJsps, new IAssert() {
			public void runAssert() {
				assertPortalJspsMatchAgvJsps(getJsp(currentJspGkey), getJsp(currentJspGkey));
			}
		});
		retValue.put(_keyAssertQcmoveStateMatchEcEvent, new IAssert() {
			public void runAssert() {
				// The QC move and EC event are fetched by currentQcMoveGkey and currentEcEventPkey
				// at the time the assert runs.
				assertQcmoveStateMatchEcEvent(getQcMove(currentQcMoveGkey), getEcEvent(currentEcEventPkey));
			}
		});
		retValue.put(_keyAssertHistoryJspMatchEcEvent, new IAssert() {
			public void runAssert() {
				assertHistoryJspMatchEcEvent(getJsp(currentJspGkey), getEcEvent(currentEcEventPkey));
			}
		});
		return retValue;
	}

	/**
	 * Filled once per instance during construction, after the superclass constructor returns.
	 */
	private HashMap<String, IAssert> _localAssertMap = loadLocalAsserts();

	public BaseQcSchedulerOnGoingMovesTestCase(String inStr) throws BizViolation {
		super(inStr);
	}

	/**
	 * Static, so one value is shared by every instance of this class and its subclasses.
	 */
	protected static boolean isTwin = false;

	private static final Logger LOGGER = Logger.getLogger(BaseQcSchedulerOnGoingMovesTestCase.class);

}
