package com.talbero.control.esb.autodb;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.model.BerthMarker;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * AutoDB UT, for testing the bollard offset for the AutoDB messages.
 */
public class QcWorkQueueBollardOffsetSaTestSuite extends BaseControlTestCase {

	public QcWorkQueueBollardOffsetSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Test for finding the bollard closest to the work queue's bay berth location.
	 * @throws BizViolation if the test data can't be set up
	 */
	public void testQcWqBollardOffsetCalculation() throws BizViolation {

		// createData opens and closes its own session, so it has to run before the session below
		// is started.
		createData();
		startHibernateAtYard1111();

		// Determine where the work queue is located along the rail (its location relative to a bay landmark, and then
		// find the bollard closest to this location...
		final WorkQueue workQueue = _dataVslDsch.getCarryWi().getWiWorkQueue();
		// This location, in centimetres by the method name, is the input for the closest-bollard
		// search.
		final long wqBayBerthLocCm = getControlManager().findWQBayBerthLocationCm(workQueue);
		final BerthMarker closestBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, _dataVslDsch.getCarryWi().getWiWorkQueue().getWqYard());
		// Only the presence of a bollard is asserted; its name is logged, not compared.
		assertNotNull(closestBollard);

		LogUtils.forceLogAtInfo(
				LOGGER,
				String.format("WQ(%s) has bay berth offset(%scm) and closest bollard(%s)",
						workQueue,
						wqBayBerthLocCm,
						closestBollard.getBhmName()));
		endHibernate();
	}

	public void createData() throws BizViolation {

		// The yard model is changed before the test data is reset in a new session.
		changeModelForYard1111("38022");

		startHibernateAtYard1111();
		_dataVslDsch.reset();
		final WorkInstruction dschWI = _dataVslDsch.getCarryWi();
		assertNotNull(dschWI);
		final WorkQueue dschWQ = dschWI.getWiWorkQueue();
		assertNotNull(dschWQ);

		// Currently, no bollard data in the test, so create a VVBerth WIS and some bollards.
		ControlTestUtils.createVVBAndBollards(dschWQ, false);
		endHibernate();
	}

	//////////////////////////////////////////////////////////////////////
	////

	private static final Logger LOGGER = Logger.getLogger(QcWorkQueueBollardOffsetSaTestSuite.class);

	/**
	 * Created per test instance from the default data and reset in createData before use.
	 */
	private BasicVesselDschOnAgvJobTestData _dataVslDsch = BasicVesselDschOnAgvJobTestData.getDefaultData();
}
