/*
 * Reads parallel buffer data through the ECI drive data provider. The four entry and exit
 * waypoints come from the emulation helper, and a discharge work queue is found or created. The
 * provider bean is then asked for that queue's active entry and exit ranges and for the data of
 * the entry start and end buffers. Assertions cover only the waypoints and the queue, so the
 * provider calls pass as long as they return without throwing.
 */
package com.talbero.control.integration;

import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.portal.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/*
 *
 * This test fetches the parallel buffer ranges and data from the ECI drive data provider
 *
 */

public class ParallelBufferDataSaTestSuite extends EciDriveTimeEmulationBaseTestCase {
	public ParallelBufferDataSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	/**
	 * The only test method allowed in this suite.
	 */
	@SuppressWarnings(value = {"EmptyMethod"})
	public void testParallelBufferData() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		runTest();
		assertNotNull("passed!");
	}

	@Override
	protected void runMainTestMethod() {
		// Only this class's logger is set to DEBUG, and it stays at that level after the method
		// returns.
		LOGGER.setLevel(Level.DEBUG);

		changeModelForYard1111("39184");
		startHibernateWithEciUser();
		// The four waypoints come from the shared _dteh helper, and each must be non-null for the
		// test to continue.
		IAgvWaypoint pbEntryStartWaypoint = _dteh.getPbEntryStartWaypoint();
		IAgvWaypoint pbEntryEndWaypoint = _dteh.getPbEntryEndWaypoint();
		IAgvWaypoint pbExitStartWaypoint = _dteh.getPbExitStartWaypoint();
		IAgvWaypoint pbExitEndWaypoint = _dteh.getPbExitEndWaypoint();

		assertNotNull(pbEntryStartWaypoint);
		assertNotNull(pbEntryEndWaypoint);
		assertNotNull(pbExitStartWaypoint);
		assertNotNull(pbExitEndWaypoint);

		// Find-or-create lets the test run whether or not the queue already exists.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("CLAD-dsch-01A", WqTypeEnum.DISCH);
		assertNotNull(wq);

		// The bean named "eciDriveDataProvider" is cast to the parallel buffer interface. If the
		// bean does not implement it, the cast throws ClassCastException.
		IParallelBufferDataProvider pbDataProvider = (IParallelBufferDataProvider)Roastery.getBean("eciDriveDataProvider");
		pbDataProvider.getActiveParallelBufferRange(wq, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY);
		pbDataProvider.getActiveParallelBufferRange(wq, IParallelBufferDataProvider.ParallelBufferRangeType.EXIT);

		List<Long> pbKeyList = new ArrayList<Long>();
		// Only the entry range's start and end keys are sent. Each gkey is cast to Long, so a key
		// of another type throws ClassCastException.
		pbKeyList.add((Long)pbEntryStartWaypoint.getGkey());
		pbKeyList.add((Long)pbEntryEndWaypoint.getGkey());

		pbDataProvider.getParallelBufferData(pbKeyList);

		endHibernate();
	}

	@Override
	protected BaseSingleCntrMoveTestData getData() {
		return BasicVesselDschOnAgvJobTestData.getDefaultData();
	}

	private static final Logger LOGGER = Logger.getLogger(ParallelBufferDataSaTestSuite.class);
}
