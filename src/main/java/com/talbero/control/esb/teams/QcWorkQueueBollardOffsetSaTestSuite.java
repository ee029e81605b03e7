/*
 * Checks that a closest berth bollard can be found for a discharge work queue's bay berth
 * location. setUp loads the default discharge-on-AGV data and marks the suite as initialized. The
 * test first changes the yard model, resets the data and creates bollards for the work queue in
 * one Hibernate session. In a second session it computes the queue's berth location in centimetres
 * and asserts that a closest bollard exists.
 */
package com.talbero.control.esb.teams;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.model.BerthMarker;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Creates berth bollard markers for a discharge work queue and looks up the bollard closest to its bay berth offset.
 */
@SuppressWarnings({"JavaDoc"})
public class QcWorkQueueBollardOffsetSaTestSuite extends BaseControlTestCase {

	private static final Logger LOGGER = Logger.getLogger(QcWorkQueueBollardOffsetSaTestSuite.class);

	private boolean _isInitialized;
	private BasicVesselDschOnAgvJobTestData _dataVslDsch;

	public QcWorkQueueBollardOffsetSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	public void testQcWqBollardOffsetCalculation() throws BizViolation {
		if (!_isInitialized) {
			return;
		}
		createData();
		startHibernateAtYard1111();
		final IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
		final WorkQueue workQueue = _dataVslDsch.getCarryWi().getWiWorkQueue();
		// The location is in centimetres and is matched against the bollards in the work queue's
		// own yard.
		final long wqBayBerthLocCm = controlManager.findWQBayBerthLocationCm(workQueue);

		final BerthMarker closestBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, _dataVslDsch.getCarryWi().getWiWorkQueue().getWqYard());
		assertNotNull(closestBollard);
		LogUtils.forceLogAtInfo(LOGGER, String.format("WQ(%s) has bay berth offset(%scm) and closest bollard(%s)",
				workQueue, wqBayBerthLocCm, closestBollard.getBhmName()));
		endHibernate();
	}

	public void createData() throws BizViolation {
		// The yard model is changed before the session opens and the test data is reset.
		changeModelForYard1111("38022");

		startHibernateAtYard1111();
		_dataVslDsch.reset();
		final WorkInstruction dschWI = _dataVslDsch.getCarryWi();
		assertNotNull(dschWI);
		final WorkQueue dschWQ = dschWI.getWiWorkQueue();
		assertNotNull(dschWQ);

		// Bollards must exist for this work queue before the test looks one up; without them the
		// closest-bollard assertion fails.
		TeamsTestCase.createVVBAndBollards(dschWQ, false);

		endHibernate();
	}

	@Override
	protected void setUp()
			throws Exception {
		super.setUp();
		_dataVslDsch = BasicVesselDschOnAgvJobTestData.getDefaultData();
		_isInitialized = true;
	}

	@Override
	protected void tearDown()
			throws Exception {
		// Clears the flag so a later run starts uninitialized until setUp sets it again.
		if (_isInitialized) {
			_isInitialized = false;
		}
		super.tearDown();
	}

}
