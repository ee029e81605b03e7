package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;

/**
 * This interface is the backbone of the inter-deck assignment and sequencing
 * algorithm.  It defines the requirements for the properties that affect the
 * assignment and sequencing behaviour so that the algorithm code may be developed
 * separately from those business and use case representations.
 */
public interface IAscidConfigurationProvider {
	
	/**
	 * @return the number of cranes
	 */
	int getCraneCount();
	
	/**
	 * Used when scheduling idle times for an ongoing move.  Note that this value is constant
	 * and is not the percentage of the ongoing move's ETA.
	 * 
	 * @return the buffer between the ongoing move's ETA and the next operation
	 * time, as a duration in minutes
	 */
	int getOngoingUncertaintyBuffer();

	/**
	 * The collision safety buffer.  This duration in minutes
	 * is added [spatially] to the ideal motion polygon to account for
	 * spatial uncertainty between the host TOS and crane system.  Smaller values (> 0)
	 * are expected to efficiently reduce collisions but also reduce move selection
	 * possibilities.
	 * 
	 * @return the collision safety buffer as a duration in minutes
	 */
	int getCollisionUncertaintyBuffer();

	/**
	 * The buffer between operations, as a duration in minutes.
	 * Note that the buffer is added to the next operation's duration.
	 * The interference graph depends on this value.
	 * 
	 * @return the interference safety buffer, as a duration in minutes
	 */
	int getInterferenceSafetyBuffer();
	
	/**
	 * The category of moves which may be a predecessor, combined with the operation type.
	 * 
	 * @return a matrix of the preceding move categories
	 */
	int[][] getPrecedingMoveCategoryOperationTypes();
	
	/**
	 * The category of moves which may be a successor, combined with the operation type.
	 *  
	 * @return a matrix of the succeeding move categories
	 */
	int[][] getSucceedingMoveCategoryOperationTypes();
	
	/**
	 * Returns an asymmetric matrix of safety buffer times (in minutes) between precedent moves.
	 * 
	 * @return an asymmetric matrix of safety buffer times
	 */
	int[][] getPrecedenceSafetyBuffers();
	
	/**
	 * The operation sequencing expression.  This expression contains a number representing every
	 * operation type for each category, and hyphens ("-") meaning "followed by".  The number ranging
	 * component indicates that an operation type may be followed by the same type or any higher numbered
	 * type, and then the succeeding operation type.  The spaces may be used to improve readability.  The separator
	 * grouping applies to a particular category.
	 * 
	 * The format of the expression is as follows:
	 * 
	 * <transfer type 1> <separator range groupings> <separator> <transfer type 2> <separator range groupings> <separator> ... <transfer type x> ...
	 * 
	 * @return the operation chain expression, represented as a matrix
	 */
	int[][] getOperationalMoveChains();
	
	/**
	 * The operation penalty matrix specifies an operation type's penalty value when a significant number of each
	 * operation type are moved over the course of the scheduling window.
	 * 
	 * The penalty amount should be sufficiently large to counterbalance other provided penalties.
	 * 
	 * @return the operation penalty matrix
	 */
	int[][] getOperationalPenalties();
	
	/**
	 * The move delay penalty specifies the penalty of a particular move being delayed.  The index order
	 * of <code>inTransferTypes</code> must be the same as the index order specified.
	 *
	 * Self delay penalties are encoded on the diagonal.
	 *
	 * @param inTransferTypes the {@link ITransferType}s in the current world
	 *
	 * @return the penalty matrix
	 */
	int[][] getMoveDelayPenalties(IndexSet<ITransferType> inTransferTypes);
}
