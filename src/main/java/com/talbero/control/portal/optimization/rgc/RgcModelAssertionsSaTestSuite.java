/*
 * Builds an in-memory RgcProblemSnapshot with no database, fills it with either one move or one
 * railcar, and runs the model's move or railcar validation on it. Each test follows the same
 * order: prepare the snapshot with the inherited setUpModel, add its data through the model
 * mutator, then call validation through MyRgcModelAssertions. The test methods assert nothing
 * themselves, so a test passes exactly when validation completes without throwing.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcModelAssertions;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailcar;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class RgcModelAssertionsSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	public void testValidateMoves() throws Exception {
		final RgcProblemSnapshot model = new RgcProblemSnapshot();
		setUpModel(model);
		addMoveToRgcModel(model);


		final RgcModelAssertionsSaTestSuite.MyRgcModelAssertions modelAssertions = new RgcModelAssertionsSaTestSuite.MyRgcModelAssertions(model);
		modelAssertions.doValidateMove();
	}

	public void testValidateRailcar() throws Exception {
		final RgcProblemSnapshot model = new RgcProblemSnapshot();
		setUpModel(model);
		addRailcarToModel(model);

		final RgcModelAssertionsSaTestSuite.MyRgcModelAssertions modelAssertions = new RgcModelAssertionsSaTestSuite.MyRgcModelAssertions(model);
		modelAssertions.doValidateRailcar();
	}

	/**
	 * Wraps RgcModelAssertions so the tests can call validateMoves and validateRailcars directly
	 * on a chosen model, one check at a time.
	 */
	static class MyRgcModelAssertions extends RgcModelAssertions {
		public MyRgcModelAssertions(IRgcModel inModel) {
			super(inModel);
		}

		public void doValidateMove() {
			validateMoves();
		}

		public void doValidateRailcar() {
			validateRailcars();
		}
	}

	private void addMoveToRgcModel(@NotNull final IRgcModel inModel) {
		IndexSet<IRgcMove> rgcMoves = new IndexSet<>(0);
		RgcRailcar rgcRailcar = getRgcRailcar();
		// The move is built as a bottom discharge on a freshly created railcar, running from (1.0,
		// 2.0) to (100.0, 200.0), with the counter starting at 1.
		IRgcMove move = createMove(inModel, RgcMoveType.DISCHARGEBOTTOM, rgcRailcar, new AtomicInteger(1),
				new Coordinate(1.0, 2.0), new Coordinate(100.0, 200.0), 5L);
		rgcMoves.add(move);
		// The move goes in through the model mutator, the same way the railcar is added in
		// addRailcarToModel.
		inModel.getModelMutator().setRgcMoves(rgcMoves);
	}

	private void addRailcarToModel(@NotNull final IRgcModel inModel) {
		IndexSet<RgcRailcar> rgcRailcars = new IndexSet<>(0);
		RgcRailcar railcar = getRgcRailcar();
		rgcRailcars.add(railcar);
		inModel.getModelMutator().setRailCars(rgcRailcars);
	}

	/**
	 * A new railcar is built on every call, so each test gets its own instance made from the same
	 * two ids.
	 */
	private RgcRailcar getRgcRailcar() {
		return new RgcRailcar(1L, 2L);
	}

	public RgcModelAssertionsSaTestSuite(String inTestName) {
			super(inTestName);
		}
}
