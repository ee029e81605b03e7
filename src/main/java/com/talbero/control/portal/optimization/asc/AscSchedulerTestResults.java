/*
 * Collects the outcome of one scheduler solve for a block and asserts on it. attachListeners must
 * run before the solve: its listeners record the first problem snapshot, flag a second one as a
 * failure, and keep the latest candidate move collection. setSolveStatusEvent stores the final
 * status and, on success, the completion event as the solution. assertSuccess then checks these,
 * plus model, results and database assertions chosen by problem type. The IAscSchedulerSolution
 * methods delegate to the stored solution, except getOriginalSnapshot, which returns the snapshot
 * the listener captured.
 */
package com.talbero.control.portal.optimization.asc;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.carmg.CarmgDatabaseResultsAssertions;
import com.talbero.control.portal.optimization.asc.carmg.CarmgResultsAssertions;
import com.talbero.control.portal.optimization.asc.id.AscidDatabaseResultsAssertions;
import com.talbero.control.portal.optimization.asc.id.AscidResultsAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.carmg.CarmgModelAssertions;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class AscSchedulerTestResults implements IAscSchedulerSolution
{

	private final Serializable _blockGkey;
	private final UserContext _yardContext;
	private final ControlProblemTypeEnum _problemType;
	private ISolveStatusEvent _solveStatusEvent;
	private IAscSchedulerSolution _solution;
	private IAscProblemSnapshot _originalSnapshot;
	private String _failure;

	/**
	 * Written by the listener and read by the test thread. The atomic reference makes the latest
	 * collection visible across threads, and a later event replaces an earlier one.
	 */
	private final AtomicReference<ICandidateMoveCollection> _candidateMoves = new AtomicReference<>();

	public AscSchedulerTestResults(UserContext inYardContext, Serializable inBlockGkey, ControlProblemTypeEnum inProblemType)
	{
		_blockGkey = inBlockGkey;
		_yardContext = inYardContext;
		_problemType = inProblemType;
	}

	private void setFailure(String inFailure)
	{
		_failure = inFailure;
	}

	void attachListeners(IProblemSolverClient inClient)
	{
		inClient.addEventListener(new InitialSnapshotListener());
		inClient.addEventListener(new CandidateMoveListener());
	}

	public void setSolveStatusEvent(ISolveStatusEvent inEvent)
	{
		_solveStatusEvent = inEvent;
		if(inEvent.isSuccess())
		{
			// Only a successful event's completion event is cast and kept. After a failed event
			// _solution stays unset, so the delegating getters throw in checkSolution.
			_solution = (IAscSchedulerSolution)inEvent.getCompletionEvent();
		}
	}

	public AscSchedulerTestResults assertSuccess() throws Exception
	{
		// A duplicate snapshot notification fails the run even if the solve itself succeeded.
		Assert.assertNull("reports failure: " + _failure, _failure);
		Assert.assertNotNull("solve status event cannot be null", _solveStatusEvent);

		// re-throw discovered violations
		if(_solveStatusEvent.isFailure())
		{
			// A failed solve is rethrown as a business violation carrying the solver's messages,
			// rather than as a bare assertion.
			throw CarinaUtils.convertToBizViolation(_solveStatusEvent.getMessages());
		}

		Assert.assertTrue("solve status event must report success", _solveStatusEvent.isSuccess());
		Assert.assertNotNull("did not receive solver solution event", _solution);
		Assert.assertNotNull("original snapshot cannot be null", _solution.getOriginalSnapshot());

		// Problem types other than the two handled here get only the generic checks above.
		if(ControlProblemTypeEnum.ASC_IDR_SCHEDULER.equals(_problemType))
		{
			assertForAscidScheduler();
		}

    if(ControlProblemTypeEnum.CARMG_SCHEDULER.equals(_problemType))
    {
      assertForCarmgScheduler();
    }

		return this;
	}

  protected void assertForCarmgScheduler() throws Exception {
    // When no scheduling was needed, the results model may be null (see the two-argument
    // AscSolveCompletionEvent constructor), so nothing more is checked.
    if(_solution.isSchedulingRequired())
    {
      IAscModel results = _solution.getResultsModel();
      IAscCalculators calculators = _solution.getOriginalSnapshot().getCalculators();

      Assert.assertNotNull("results model cannot be null", results);

      new CarmgModelAssertions(results).doAssert();
      new CarmgResultsAssertions(results, calculators).doAssert();

      CarmgDatabaseResultsAssertions dbAssertions = new CarmgDatabaseResultsAssertions(_blockGkey, results);

      assertResultsInDatabase(dbAssertions);
    }
  }

	protected void assertForAscidScheduler() throws Exception
	{
		if(_solution.isSchedulingRequired())
		{
			IAscModel results = _solution.getResultsModel();
			IAscCalculators calculators = _solution.getOriginalSnapshot().getCalculators();

			Assert.assertNotNull("results model cannot be null", results);

			new AscModelAssertions(results).doAssert();
			new AscidResultsAssertions(results, calculators).doAssert();

			AscidDatabaseResultsAssertions dbAssertions = new AscidDatabaseResultsAssertions(_blockGkey, results);

			assertResultsInDatabase(dbAssertions);
		}
	}

	/**
	 * Runs the database assertions inside a transaction and reports their errors afterwards.
	 *
	 * @param  inDbAssertions  assertions about things that should be in the database
	 * @throws AssertionCollectorException if any assertion objects in the database fail
	 */
	protected void assertResultsInDatabase(final AbstractDatabaseResultsAssertions inDbAssertions)
		throws AssertionCollectorException
	{
		PersistenceTemplate pt = new PersistenceTemplate(_yardContext);
		// Records an error up front so that checkForErrorsAndThrow still fails if the callback
		// never reaches doAssert. clearErrors removes it just before the real checks run.
		inDbAssertions.fail("database assertions were not performed");
		pt.invoke(new CarinaPersistenceCallback()
		{
			protected void doInTransaction()
			{
				try
				{
					inDbAssertions.clearErrors();
					inDbAssertions.doAssert();
				}
				catch(AssertionCollectorException e)
				{
					// The per-thread failures will be checked after
					// the transaction commits to the database
				}
			}
		});
		// Throws the collected errors from the caller's thread once the transaction has finished.
		inDbAssertions.checkForErrorsAndThrow();
	}

	// accessors

	public ISolveStatusEvent getSolveStatusEvent()
	{
		return _solveStatusEvent;
	}


	// subscribers and handlers

	private class InitialSnapshotListener extends ProblemSolverEventListener<IAscProblemSnapshot>
	{
		private final AtomicBoolean _notified = new AtomicBoolean();

		private InitialSnapshotListener()
		{
			super(false);
		}

		@Override
		public void onEvent(IAscProblemSnapshot inEvent)
		{
			// Only the first snapshot is kept. Every later one, e.g. a second, records a failure,
			// which assertSuccess then reports.
			if(_notified.compareAndSet(false, true))
			{
				_originalSnapshot = inEvent;
			}
			else
			{
				setFailure("received two notifications for snapshot event");
			}
		}
	}
	
	private class CandidateMoveListener extends ProblemSolverEventListener<ICandidateMoveCollection>
	{
		private CandidateMoveListener()
		{
			super(false);
		}

		@Override
		public void onEvent(ICandidateMoveCollection inEvent)
		{
			_candidateMoves.set(inEvent);
		}
	}

	public ICandidateMoveCollection getCandidateMoves()
	{
		// Throws NullPointerException with this message if no candidate move event was received.
		return Preconditions.checkNotNull(_candidateMoves.get(), "candidate moves were not accessible in this test");
	}
	
	public List<ICandidateMove> getCandidateMovesForUfv(Long inUfvGkey)
	{
		Preconditions.checkNotNull(inUfvGkey, "cannot call method with null ufv gkey");
		// Keeps every move whose ufv gkey equals the argument, in collection order. Returns an
		// empty list when none match.
		return getCandidateMoves().stream().filter(m -> inUfvGkey.equals(m.getUfvGkey())).collect(Collectors.toList());
	}

	public ICandidateMove getCandidateMoveForWi(Long inWiGkey)
	{
		Preconditions.checkNotNull(inWiGkey,  "cannot call method with null wi gkey");
		
		List<ICandidateMove> moves =
			getCandidateMoves()
				.stream()
				.filter(m -> inWiGkey.equals(m.getWorkInstructionGkey()))
				.collect(Collectors.toList());
		
		// Exactly one match is required. Two moves with the same wi gkey, or none, both throw
		// IllegalStateException.
		if(moves.size() > 1)
		{
			throw new IllegalStateException("found multiple moves with wiGkey=" + inWiGkey + ' ' +  moves);
		}
		else if(moves.isEmpty())
		{
			throw new IllegalStateException("no candidate moves for wiGkey=" + inWiGkey);
		}
		
		return moves.get(0);
	}
	
	public List<ICandidateMove> getCandidateMovesWithPurpose(WaMovePurposeEnum inPurpose)
	{
		Preconditions.checkNotNull(inPurpose,  "cannot call method with null move purpose");
		
		return getCandidateMoves()
			.stream()
			.filter(m -> inPurpose.equals(m.getMovePurpose()))
			.collect(Collectors.toList());
	}

	// implement IAscSchedulerSolution by delegating to wrapped copy

	@Override
	public IAscModel getOriginalModel()
	{
		return checkSolution().getOriginalModel();
	}

	@Override
	public IAscProblemSnapshot getOriginalSnapshot()
	{
		// Returns the listener-captured snapshot, not the solution's, and does not go through
		// checkSolution. It is null if no snapshot event arrived.
		return _originalSnapshot;
	}

	@Override
	public IAscModel getResultsModel()
	{
		return checkSolution().getResultsModel();
	}

	@NotNull
	@Override
	public Date getSnapshotTime()
	{
		return checkSolution().getSnapshotTime();
	}

	@Override
	public boolean isSchedulingRequired()
	{
		return checkSolution().isSchedulingRequired();
	}

	private IAscSchedulerSolution checkSolution()
	{
		// Stays null until setSolveStatusEvent receives a successful event.
		if(_solution == null)
		{
			throw new IllegalStateException("solution event not available (solve status event may indicate failure)");
		}
		return _solution;
	}
}
