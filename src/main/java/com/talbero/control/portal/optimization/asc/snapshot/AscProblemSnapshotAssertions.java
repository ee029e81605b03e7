package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import org.apache.log4j.Logger;

/**
 * Orientation
 * ============
 *
 * The purpose of this class is to gather as many assertions as possible on a given snapshot, covering both its model
 * and its calculators.
 *
 * When doing assertions on the snapshot, we want to get the widest possible set of assertions in one place
 * before throwing an exception, so that one sweep of the assertions is enough to identify as many problems as possible
 * with this snapshot.
 *
 * See the javadocs of AssertionCollector for more details.
 */
public class AscProblemSnapshotAssertions extends AssertionCollector {

	private static final Logger LOGGER = Logger.getLogger(AscProblemSnapshotAssertions.class);

	private final IAscProblemSnapshot _snapshot;

	public AscProblemSnapshotAssertions(IAscProblemSnapshot inSnapshot) {
		_snapshot = inSnapshot;
	}

	protected void doAssertProtected() {
		// the main job here is to compile all the various assertions into a long list so that a single run through
		// the snapshot assertions will return as many errors as is possible.

		assertNotNull("model cannot be null", _snapshot.getModel());
		assertNotNull("calculators cannot be null", _snapshot.getCalculators());

		// do assertions on the model
		AscModelAssertions modelAssertions = new AscModelAssertions(_snapshot.getModel());
		// Printing is turned off on the nested collector so it does not print on its own. Its
		// failures are copied into this collector instead.
		modelAssertions.setPrintErrors(false);
		// The exception is caught and its failures are added here, so the calculator assertions
		// still run after the model assertions fail.
		try {
			modelAssertions.doAssert();
		} catch (AssertionCollectorException e) {
			addFailures(e.getFailures());
		}

		// do assertions on the calculators
		AscCalculatorAssertions calculatorAssertions = new AscCalculatorAssertions(_snapshot);
		calculatorAssertions.setPrintErrors(false);
		try {
			calculatorAssertions.doAssert();
		} catch (AssertionCollectorException e) {
			addFailures(e.getFailures());
		}
	}

	@Override
	protected Logger getDefaultLogger() {
		return LOGGER;
	}
}
