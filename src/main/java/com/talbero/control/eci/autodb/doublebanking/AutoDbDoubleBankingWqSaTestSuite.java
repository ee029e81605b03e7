/*
 * Runs one double-banking round trip against the queues that setUp built. The test takes the
 * primary queue from the discharge data and the secondary queue from the load data, keeps their
 * keys and checks that both hold work. After a QC work-queue status refresh, it interleaves 1:1
 * from the primary queue's lowest-sequence incomplete work instruction. It expects the secondary
 * queue to be emptied into the primary, then reverts and expects both queues to hold work again.
 */
package com.talbero.control.eci.autodb.doublebanking;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.eci.autodb.QcWorkQueueStatusComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AutoDbDoubleBankingWqSaTestSuite extends AutoDbDoubleBankingBaseTestCase {

	public AutoDbDoubleBankingWqSaTestSuite(@NotNull String inStr) {
		super(inStr);
	}

	public void testDoubleBankingOperations() throws BizViolation{
		startHibernateAtYard1111();
		WorkInstruction data1CarryWi = _data1.getCarryWi();
		assertNotNull(data1CarryWi);
		WorkQueue primaryWq = data1CarryWi.getWiWorkQueue();
		assertNotNull(primaryWq);

		WorkInstruction data2CarryWi = _data2.getCarryWi();
		assertNotNull(data2CarryWi);
		WorkQueue secondaryWq = data2CarryWi.getWiWorkQueue();
		assertNotNull(secondaryWq);

		// Keys are copied as Longs while the session is open so that later steps can send them
		// without one.
		Long primaryWqGkey = primaryWq.getWqGkey();
		Long primaryWqPkey = primaryWq.getWqPkey();
		Long secondaryWqGkey = secondaryWq.getWqGkey();
		Long secondaryWqPkey = secondaryWq.getWqPkey();
		endHibernate();

		assertNonEmptyWorkQueue(primaryWq);
		assertNonEmptyWorkQueue(secondaryWq);

		Collection<Map<String, Object>> qcWqList =
				new QcWorkQueueStatusComponent().processQcWqStatusRefreshFor(ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		assertNotNull(qcWqList);

		WorkInstruction startWi = null;
		Long startWiGkey = null;
		Long startWiPkey = null;
		try {
			startHibernateAtYard1111();
			// The lowest-sequence incomplete work instruction becomes the start point; an empty
			// queue throws here and the test fails.
			startWi =   getIncompleteWorkInstructions(primaryWq).get(0);
			assertNotNull(startWi);
			startWiGkey = startWi.getWiGkey();
			startWiPkey = startWi.getWiPkey();
		} catch (Exception inException) {
				fail(inException.getMessage());
		} finally {
			endHibernate();
		}

		Map<String,Object> paramMap = new HashMap<>();
		setParamMapForInterleavingWqs(paramMap, primaryWqGkey, primaryWqPkey, secondaryWqGkey, secondaryWqPkey, startWiGkey, startWiPkey, 1, 1);
		doRequestInterleaveOperations(paramMap, true);
		assertNonEmptyWorkQueue(primaryWq);
		assertEmptyWorkQueue(secondaryWq);

		Map<String,String> primaryVisitUnits = new HashMap<>();
		Map<String,String> secondaryVisitUnits  = new HashMap<>();
		assertNonEmptyWorkQueueWiSequence(primaryWq, primaryVisitUnits, 2, secondaryVisitUnits, 0);
		// The revert map reads keys from the entities, so it is built inside a session; it reuses
		// paramMap, which the builder clears.
		startHibernateAtYard1111();
		setParamMapForRevertInterleavedWqs(paramMap, primaryWq, startWi);
		endHibernate();
		doRequestInterleaveOperations(paramMap, false);
		assertNonEmptyWorkQueue(primaryWq);
		assertNonEmptyWorkQueue(secondaryWq);
	}

	private static final Logger LOGGER = LogManager.getLogger(AutoDbDoubleBankingWqSaTestSuite.class);
}
