/*
 * Runs the core twin or single asserts in one Hibernate session at yard 1111, then, in a second
 * session, the delay asserts whose keys the caller names. The local asserts are built once per
 * instance into a key-to-assert map when the object is constructed.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hosts shared methods for delay tests.
 */
public class BaseQcSchedulerDelaysTestCase extends BaseQcSchedulerTestCase {

	/**
	 * Keys run in array order; for example, {_keyAssertIdleQcOnMatchingAgvArrival, "x"} runs the
	 * idle-QC check and then fails the test with "Assert x Not Found." A null array throws
	 * NullPointerException after the core asserts have run.
	 */
	protected void runAsserts(String[] inAssertKeys) {
		HashMap<String, IAssert> assertMap;
		if(_isTwin){
			assertMap = getAssertMapWithCoreAssertForTwin();
		} else{
			assertMap = getAssertMapWithCoreAssertForSingle();
		}

		startHibernateAtYard1111();
		Iterator itr = assertMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry pair = (Map.Entry)itr.next();
			String key = pair.getKey().toString();
			IAssert iAsser = (IAssert)pair.getValue();
			LOGGER.info("Running: "+key);
			iAsser.runAssert();
		}
		endHibernate();

		startHibernateAtYard1111();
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

	protected void assertIdleQcOnMatchingAgvArrival(Che inChe) {
	}

	protected void assertIdleQcOnPortalMatchingOccupiedCtrSlotClearance() {
	}

	protected final String _keyAssertIdleQcOnMatchingAgvArrival = "assertIdleQcOnMatchingAgvArrival";
	protected final String _keyAssertIdleQcOnPortalMatchingOccupiedCtrSlotClearance = "assertIdleQcOnPortalMatchingOccupiedCtrSlotClearance";
	HashMap<String, IAssert> loadLocalAsserts() {
		HashMap<String, IAssert> retVal = new HashMap<String, IAssert>();
		retVal.put(_keyAssertIdleQcOnMatchingAgvArrival, new IAssert() {
			public void runAssert() {
				// The QC is looked up by currentCheShortName when the assert runs, not when the
				// map is built, so the field can change between construction and runAsserts.
				assertIdleQcOnMatchingAgvArrival(getQcChe(currentCheShortName));
			}
		});
		retVal.put(_keyAssertIdleQcOnPortalMatchingOccupiedCtrSlotClearance, new IAssert() {
			public void runAssert() {
				assertIdleQcOnPortalMatchingOccupiedCtrSlotClearance();
			}
		});
		return retVal;		
	}


	/**
	 * Filled when each instance is constructed, after the superclass constructor has returned.
	 */
	private HashMap<String, IAssert> _localAssertMap = loadLocalAsserts();

	public BaseQcSchedulerDelaysTestCase(String inStr) throws BizViolation {
		super(inStr);
	}

	/**
	 * Not read: runAsserts reads the inherited _isTwin, which setIsTwin sets.
	 */
	private boolean isTwin = false;

	private static final Logger LOGGER = Logger.getLogger(BaseQcSchedulerDelaysTestCase.class);

}
