package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IYcTransitionCosts} that allows restricting which blocks can transition into which blocks.
 * <p/>
 * If no transitions are allowed, then any getTransitionCost() calls between different blocks will return -1.
 *
 */
public class BlockRestrictedTransitions implements IYcTransitionCosts {

	final IYcBalancerModel _model;
	final IYcTransitionCosts _backing;
	final Map<String, IYcBalancerBlock> _nameLookup;
	final int _blockCount;
	final int _bitSetSize;
	final BitSet _allowed;


	/**
	 * Constructor.  Block indicies have to have been set before instantiating the instance.
	 *
	 * @param inModel   Yc-balancer portal model.
	 * @param inBacking The basis for {@link #getTransitionCost}.
	 */
	public BlockRestrictedTransitions(IYcBalancerModel inModel, IYcTransitionCosts inBacking) {
		_model = inModel;
		_nameLookup = inModel.getBalancerBlocks();
		_blockCount = _nameLookup.size();
		// Row-major square of from/to flags, one bit per ordered pair, so 4 blocks give 16 bits.
		// The block count is fixed at construction, so blocks added to the model afterwards are
		// not covered by the set.
		_bitSetSize = _blockCount * _blockCount;
		_allowed = new BitSet(_bitSetSize);
		_backing = inBacking;
	}


	// ------------------------------------------------------------------------
	// --- Implementation of IYcTransitionCosts interface ---------------------
	// ------------------------------------------------------------------------

	/**
	 * Retrieves the transition cost from inFromBlock to inToBlock using the backing transition costs if
	 * the transition is actually allowed, otherwise it indicates an illegal transition by returning -1.
	 *
	 * @param inCrane     Transtainer.
	 * @param inFromBlock Source block.
	 * @param inToBlock   Destination block.
	 * @return Transition cost to go from one block to another, or -1 if the transition is not allowed.
	 * A transition within the same block is always allowed.
	 */
	@Override
	public int getTransitionCost(IYcBalancerCrane inCrane, IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock) {
		// The backing costs are consulted only for allowed pairs. A disallowed pair yields -1, the
		// ILLEGAL_TRANSITION value, without calling the backing.
		return isAllowed(inFromBlock, inToBlock) ? _backing.getTransitionCost(inCrane, inFromBlock, inToBlock) : -1;
	}

	@Override
	public int getMaxTransitionCost() {
		return _backing.getMaxTransitionCost();
	}

	@Override
	public void setMaxTransitionCost(int inMaxTransitionCost) {
		_backing.setMaxTransitionCost(inMaxTransitionCost);
	}


	/**
	 * Sets whether transitions between the specified blocks should be allowed or not.
	 * Interpretation:  X can be transitioned to Y.
	 *
	 * @param inFromBlock from block.
	 * @param inToBlock   to block.
	 * @param inAllowed   whether the transition is to be allowed or not.
	 */
	public void setAllowed(IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock, boolean inAllowed) {
		int index = getLinearIndex(inFromBlock.getIndex(), inToBlock.getIndex());
		_allowed.set(index, inAllowed);
	}

	/**
	 * Sets the allowable transitions such that all blocks in the specified collection can be transitioned to
	 * and from each other.
	 *
	 * @param inBlocks Collection of Yc-balancer blocks.
	 */
	public void setAllowedWithinGroup(Collection<IYcBalancerBlock> inBlocks) {
		// Every ordered pair gets a bit, each block paired with itself included, so a group of n
		// blocks sets n*n bits. Those self bits count toward cardinality even though isAllowed
		// never reads them. An empty collection changes nothing.
		for (IYcBalancerBlock b1 : inBlocks) {
			for (IYcBalancerBlock b2 : inBlocks) {
				setAllowed(b1, b2, true);
				setAllowed(b2, b1, true);
			}
		}
	}

	/**
	 * Convenience method for {@link #setAllowedWithinGroup(java.util.Collection)}.  Unknown block names are ignored.
	 *
	 * @param inBlocks Names of blocks that should be set allowed amongst each other.
	 */
	public void setAllowedWithinGroup(String... inBlocks) {
		// Duplicate names are removed and unknown names dropped before grouping. "A1", "XYZ", "A2"
		// leaves two blocks and sets 4 bits.
		List<IYcBalancerBlock> blocks = Arrays.stream(inBlocks)
				.distinct()
				.map(_nameLookup::get)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		setAllowedWithinGroup(blocks);
	}

	/**
	 * Sets the allowable transitions such that a move can be made from any block to any other block.
	 */
	public void setAllTransitionsAllowed() {
		// Sets bits 0 up to but not including _bitSetSize, the self bits included.
		_allowed.set(0, _bitSetSize);
	}


	/**
	 * Sets the allowable transitions such that no move can be made between blocks.  All
	 * calls to getTransitionCost() between different blocks will return -1, indicating illegal moves.
	 */
	public void setNoTransitionsAllowed() {
		_allowed.clear();
	}


	/**
	 * Is it allowed to transition between the two blocks.
	 *
	 * @param inBlockA From block.
	 * @param inBlockB To block.
	 * @return True if it is allowed, false otherwise.
	 */
	protected boolean isAllowed(IYcBalancerBlock inBlockA, IYcBalancerBlock inBlockB) {
		// can always transition into same block
		if (inBlockA == inBlockB) {
			return true;
		}

		// The check above compares identity, so only the same instance skips the bit lookup.
		int index = getLinearIndex(inBlockA.getIndex(), inBlockB.getIndex());
		return _allowed.get(index);
	}

	/**
	 * Maps (from, to) to from * _blockCount + to. With 4 blocks, index 1 to index 2 gives 6. Both
	 * indices must lie in [0, _blockCount) for each pair to keep its own bit. The asserts check
	 * only the lower bound and run only when assertions are enabled.
	 */
	int getLinearIndex(int inIndexA, int inIndexB) {
		assert inIndexA >= 0;
		assert inIndexB >= 0;
		return (inIndexA * _blockCount) + inIndexB;
	}


}
