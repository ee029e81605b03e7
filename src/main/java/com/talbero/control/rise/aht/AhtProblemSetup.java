/*
 * Configures the RISE optimization for an AHT problem: one decision variable per worker, two
 * assignment neighbourhoods, one balanced objective and a results builder, all built from the same
 * problem data held in a final field. initSub initializes that data before the superclass's
 * initSub runs, so the rest of the setup sees initialized workers and actions.
 */
package com.talbero.control.rise.aht;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.search.dv.AhtActionsDvFactory;
import com.talbero.control.rise.aht.search.nbhd.AssignFirstChoiceNbhd;
import com.talbero.control.rise.aht.search.nbhd.AssignSecondChoiceNbhd;
import com.talbero.control.rise.aht.search.objective.AhtBalancedObjective;
import com.talbero.control.rise.aht.search.results.BasicAhtResultsBuilder;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.problem.AbstractProblemSetup;
import com.talbero.optimization.rise.soln.ResultsBuilder;

/**
 * Configure the optimization for the aht model.
 *
 */
public class AhtProblemSetup extends AbstractProblemSetup {

	final IAhtProblemData _problemData;

	public AhtProblemSetup( IAhtProblemData inProblemData ) {
		_problemData = inProblemData;
	}

	@Override
	protected void initSub( AppContext inContext ) {
		// This must run before super.initSub so the problem data is initialized before the
		// superclass continues its setup.
		_problemData.init();
		super.initSub( inContext );
	}

	protected void createDecisionVariables() {
		// The action limit is read once, and every worker's factory gets the same value.
		final var maxActions = _problemData.getActionProvider().getMaxActions();
		
		for ( final IExpWorker w : _problemData.getWorkers() ) {
			// nextDvIndex gives each factory the next position in the decision state, so positions
			// follow the iteration order of getWorkers. The tests read state.get(0) as the first
			// worker added.
			addDv( new AhtActionsDvFactory( nextDvIndex(), w, maxActions ) );
		}

		// Each neighbourhood is registered as a supplier, so every time it is invoked it builds a
		// new instance over the shared problem data.
		addNbhd( () -> new AssignFirstChoiceNbhd( _problemData ) );
		addNbhd( () -> new AssignSecondChoiceNbhd( _problemData ) );
	}

	protected void createObjectives() {
		// Only the Objective returned by getObjective is registered, and the wrapper object is
		// dropped.
		addObjective( new AhtBalancedObjective( _problemData ).getObjective() );
	}

	@Override
	public IAhtProblemData getProblemData() {
		return _problemData;
	}

	@SuppressWarnings("deprecation")
	@Override
	public ResultsBuilder createResultsBuilder() {
		return new BasicAhtResultsBuilder( _problemData );
	}
}
