/*
 * Runs the shared core asserts for advance move-flow tests inside one Hibernate session opened at
 * yard 1111, picking the twin or single core map from a static flag; HashMap iteration gives those
 * asserts no fixed order.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hosts shared methods for advance move-flow tests.
 */
public class BaseQcSchedulerAdvanceMoveFlowsTestCase extends BaseQcSchedulerTestCase {

	/**
	 * Static, so one value is shared by every instance of this class; runAsserts reads this flag,
	 * and while it stays false the single-case core map is used.
	 */
	protected static boolean isTwin = false;

	/**
	 * Runs the core asserts for either the twin or the single case.
	 */
	protected void runAsserts() {
		HashMap<String, IAssert> assertMap;
		if(isTwin){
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
	}

	public BaseQcSchedulerAdvanceMoveFlowsTestCase(String inStr) throws BizViolation {
		super(inStr);
	}

	private static final Logger LOGGER = Logger.getLogger(BaseQcSchedulerAdvanceMoveFlowsTestCase.class);

}
