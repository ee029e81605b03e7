/*
 * Keeps a set of blocks keyed by block name, in the order they were added, and answers lookups by
 * name or by each block's TzAssociation value. The stowage block is the first added block whose
 * association is NONE.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BasicAscLayout implements IAscLayout, Serializable {
	/**
	 * A linked map, so getBlocks and the association search walk blocks in insertion order; each
	 * key is the block's own name.
	 */
	private final Map<String, IAscBlock> _blockMap = new LinkedHashMap<String, IAscBlock>();

	public BasicAscLayout(final Collection<IAscBlock> inBlocks) {
		this();
		for (final IAscBlock b : inBlocks) {
			addBlock(b);
		}
	}

	public BasicAscLayout() {
		// empty
	}

	/**
	 * A second block with the same name is rejected instead of replacing the first, so blocks
	 * already returned by earlier lookups stay valid.
	 */
	public void addBlock(final IAscBlock inBlock) {
		if (_blockMap.containsKey(inBlock.getBlockName())) {
			throw new IllegalArgumentException("block names must be unique: " + inBlock.getBlockName());
		}
		_blockMap.put(inBlock.getBlockName(), inBlock);
	}

	@Override
	public IAscBlock getBlock(final String inBlockName) {
		return _blockMap.get(inBlockName);
	}

	@Override
	public boolean containsBlock(final String inBlockName) {
		return _blockMap.containsKey(inBlockName);
	}

	@Override
	public Collection<IAscBlock> getBlocks() {
		// A read-only view backed by the map, so blocks added later show through it.
		return Collections.unmodifiableCollection(_blockMap.values());
	}

	@Override
	public IAscBlock getBlockByTzAssociation(final TZBlockAssociationEnum inLocation) {
		// The first match in insertion order wins; if no block matches, an
		// IllegalArgumentException is thrown instead of returning null.
		for (final IAscBlock b : _blockMap.values()) {
			if (b.getTzAssociation().equals(inLocation)) {
				return b;
			}
		}
		throw new IllegalArgumentException("could not locate block for: " + inLocation);
	}

	@Override
	public IAscBlock getStowageBlock() {
		return getBlockByTzAssociation(TZBlockAssociationEnum.NONE);
	}

	private static final Logger LOGGER = Logger.getLogger(BasicAscLayout.class);
}
