/*
 * Runs the road prepositioning suite it extends against the grand model instead of the
 * inventory-detail one. Each override sends the parent's scheduler runs, model reads, snapshot
 * reads and configuration provider to the matching ascgm methods of the base class, so any
 * inherited test that goes through these hooks works on the grand model unchanged. One test is
 * overridden with its own data file, an explicit appointment and prepositioning settings.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidPrepositionRoadSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Grand model test suite for road prepositioning.
 *
 * @see AscidPrepositionRoadSaTestSuite
 */
public class AscgmPrepositionRoadSaTestSuite extends AscidPrepositionRoadSaTestSuite {


	public AscgmPrepositionRoadSaTestSuite(String inS) {
		super(inS);
	}


	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		// The provider returned here is the one the overridden test below changes, so
		// prepositioning settings made there reach the ascgm scheduler run.
		return super.getAscgmConfigProvider();
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
		return super.runAscgmScheduler(inBlockGkey);
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.runAscgmScheduler(inBlockGkey, inConfigProvider);
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
		return super.runAscgmSchedulerWithSolveContext(inSolveContext);
	}

	@Override
	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
		return super.readAscgmModelFromDatabase(inBlockGkey);
	}

	@Override
	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.readAscgmModelFromDatabase(inBlockGkey, inConfigProvider);
	}

	@Override
	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
		// The one-argument form passes the ascgm provider explicitly, unlike the one-argument
		// model read above, which defers to the base class's own default.
		return super.readAscgmSnapshotFromDatabase(inBlockGkey, getAscgmConfigProvider());
	}

	@Override
	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.readAscgmSnapshotFromDatabase(inBlockGkey, inConfigProvider);
	}

	/**
	 * Moves must be not be created for empty trucks.
	 */
	@Override
	public void testMoveNotCreatedForTruckInYardNotInExchangeLane() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testMoveNotCreatedForTruckInYardNotInExchangeLane.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// Writing the model must have stamped each spreadsheet move with a new work instruction
		// key; if the sheet has no moves, this loop checks nothing.
		for (IAscMove move : excelModel.getMoves()) {
			assertTrue("work instruction should be created for every move on Excel spreadsheet",
					   move.containsOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY", Long.class));
		}
		// appointment for unit 04XY000001 is not detected, so it is made explicitly
		Date apptTime = timeFromNow(70L, TimeUnit.MINUTES);
		// The appointment is set 70 minutes ahead, which gives the unit a road departure that
		// prepositioning can act on.
		makeAppointment(excelModel.getUnits().findByNameKey("04XY000001"), apptTime);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// The test changes these settings on the provider it gets from the override above before
		// passing that provider to the scheduler run.
		configProvider.setPrepositionEnabled(true);
		configProvider.setPrepositionMinimumBaysForMove(5);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

		results.assertSuccess();
		// Exactly one move with the PREPOSITION purpose must be stored for this block; an extra
		// one would also fail the test.
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
	}

}
