package com.talbero.control.rise.aht.search.results;

import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.model.IExpQueue;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.model.IPriorityLevel;
import com.talbero.optimization.rise.soln.Results;

import java.util.Collection;

/**
 * The results of a dispatch solution of automated horizontal transport: how well moves and queues are covered
 * and which workers chose each move.
 */
public interface IAhtResults extends Results {

	/**
	 * @param inMove a move
	 * @return how well the move is covered
	 */
	double getCoverage(IExpMove inMove);

	/**
	 * @param inQueue a queue
	 * @param inLevel a priority level
	 * @return how well the queue's demand at the level is covered
	 */
	double getCoverage(IExpQueue inQueue, IPriorityLevel inLevel);

	/**
	 * @param inMove a move
	 * @return the number of workers having the move as first choice
	 */
	int getFirstChoiceCount(IExpMove inMove);

	/**
	 * @param inMove a move
	 * @return the number of workers having the move as second choice
	 */
	int getSecondChoiceCount(IExpMove inMove);

	/**
	 * @param inMove a move
	 * @return the workers having the move as first choice
	 */
	Collection<IExpWorker> getFirstChoiceWorkers(IExpMove inMove);

	/**
	 * @param inMove a move
	 * @return the workers having the move as second choice
	 */
	Collection<IExpWorker> getSecondChoiceWorkers(IExpMove inMove);

	/**
	 * @return the number of actions taken in all
	 */
	int getTotalActionCount();

	/**
	 * @return the number of workers assigned
	 */
	int getAssignedAhtCount();
}
