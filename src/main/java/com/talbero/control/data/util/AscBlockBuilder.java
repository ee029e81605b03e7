/*
 * Creates ASC test blocks and their machines in the yard. For each registered AscBlockData, in the
 * order added, it purges any CHE with the given name, creates the stowage block, and creates each
 * transfer-zone block whose name is set. It then creates the CHE again and gives it a CHE zone
 * over every block just made. All blocks share the property objects set on the builder. So the
 * stowage properties, and the properties of each TZ kind that any block names, must be set before
 * build. The result maps each data object to the gkeys that were created.
 */
package com.talbero.control.data.util;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class AscBlockBuilder {

	/**
	 * Blocks are kept in a list and built in this order. Two data objects with the same block name
	 * are both built. Because they are equal, the result map keeps the first key object but only
	 * the detail from the later one.
	 */
	public AscBlockBuilder addBlock(AscBlockData inBlock) {
		_blocks.add(inBlock);
		return this;
	}

	protected AscBlockProperties getStowageBlockProperties() {
		return _stowageBlockProperties;
	}

	protected TzBlockProperties getWsTzBlockProperties() {
		return _wsTzBlockProperties;
	}

	protected TzBlockProperties getLsTzBlockProperties() {
		return _lsTzBlockProperties;
	}

	protected TzBlockProperties getWsCantileverTzBlockProperties() {
		return _wsCantileverTzBlockProperties;
	}

	protected TzBlockProperties getLsCantileverTzBlockProperties() {
		return _lsCantileverTzBlockProperties;
	}

	public AscBlockBuilder setStowageBlockProperties(AscBlockProperties inStowageBlockProperties) {
		_stowageBlockProperties = inStowageBlockProperties;
		return this;
	}

	public AscBlockBuilder setWsTzBlockProperties(TzBlockProperties inWsTzBlockProperties) {
		_wsTzBlockProperties = inWsTzBlockProperties;
		return this;
	}

	public AscBlockBuilder setLsTzBlockProperties(TzBlockProperties inLsTzBlockProperties) {
		_lsTzBlockProperties = inLsTzBlockProperties;
		return this;
	}

	public AscBlockBuilder setWsCantileverTzBlockProperties(TzBlockProperties inWsCantileverTzBlockProperties) {
		_wsCantileverTzBlockProperties = inWsCantileverTzBlockProperties;
		return this;
	}

	public AscBlockBuilder setLsCantileverTzBlockProperties(TzBlockProperties inLsCantileverTzBlockProperties) {
		_lsCantileverTzBlockProperties = inLsCantileverTzBlockProperties;
		return this;
	}

	/**
	 * Runs the steps below for each block. A TZ, CHE or zone is created only when its name is
	 * non-null. The returned HashMap is sized to the number of registered blocks.
	 */
	public Map<AscBlockData, AscBlockBuildDetail> build() {
		AscBlockProperties lStowageBlockProps = getStowageBlockProperties();
		TzBlockProperties lWsTzBlockProps = getWsTzBlockProperties();
		TzBlockProperties lLsTzBlockProps = getLsTzBlockProperties();
		TzBlockProperties lWsCantileverTzBlockProps = getWsCantileverTzBlockProperties();
		TzBlockProperties lLsCantileverTzBlockProps = getLsCantileverTzBlockProperties();

		Map<AscBlockData, AscBlockBuildDetail> lResultMap = new HashMap<AscBlockData, AscBlockBuildDetail>(_blocks.size());

		for (AscBlockData lData : _blocks) {
			AscBlockBuildDetail lBuildDetail = new AscBlockBuildDetail();
			// The CHE is purged before its blocks are created and recreated only after all of
			// them. As a result, its zones always point at the blocks made in this pass.
			if (lData.getCheName() != null) {
				ControlTestUtils.purgeChe(lData.getCheName());
			}
			StackBlock lAscBlock = ControlTestUtils.initAscBlock(
				lData.getAscBlockName(),
				lStowageBlockProps.getBlockChanges(),
				lStowageBlockProps.getSectionChanges(),
				lStowageBlockProps.getFirstRow(),
				lStowageBlockProps.getLastRow(),
				lStowageBlockProps.getFirstColumn(),
				lStowageBlockProps.getLastColumn());
			// A null block fails the test right here, before its gkey is read.
			Assert.assertNotNull(lAscBlock);
			lBuildDetail.setStowageBlockGkey(lAscBlock.getAbnGkey());

			StackBlock lWsTz = null;
			StackBlock lLsTz = null;
			StackBlock lWsCantileverTz = null;
			StackBlock lLsCantileverTz = null;
			if (lData.getWsTzName() != null) {
				// Only the waterside TZ gets the group name from the data. The landside and both
				// cantilever TZs are created with a null group.
				lWsTz = getTzBlock(lAscBlock, lData.getWsTzName(), lData.getWsTzaGroupName(), lWsTzBlockProps);
				lBuildDetail.setWsTzBlockGkey(lWsTz.getAbnGkey());
			}
			if (lData.getLsTzName() != null) {
				// The landside TZ goes through getLsTz, which may also mark a rack after the TZ is
				// created.
				lLsTz = getLsTz(lAscBlock, lData.getLsTzName(), null);
				lBuildDetail.setLsTzBlockGkey(lLsTz.getAbnGkey());
			}

			if (lData.getWsCantileverTzName() != null) {
				lWsCantileverTz = getTzBlock(lAscBlock, lData.getWsCantileverTzName(), null, lWsCantileverTzBlockProps);
				lBuildDetail.setWsCantileverTzBlockGkey(lWsCantileverTz.getAbnGkey());
			}
			if (lData.getLsCantileverTzName() != null) {
				lLsCantileverTz = getTzBlock(lAscBlock, lData.getLsCantileverTzName(), null, lLsCantileverTzBlockProps);
				lBuildDetail.setLsCantileverTzBlockGkey(lLsCantileverTz.getAbnGkey());
			}

			// Zones are created only when a CHE is named. Each zone lookup reuses lZone just to
			// assert that it is non-null.
			if (lData.getCheName() != null) {
				Che lChe = ControlTestUtils.initAscChe(lData.getCheName());
				Assert.assertNotNull(lChe);
				lBuildDetail.setAscCheGkey(lChe.getCheGkey());

				// The zone spans the rows and columns of the matching property object on the given
				// block, with both tier indices at 0.
				CheZone lZone = getCheZone(lStowageBlockProps, lAscBlock, lChe, 0, 0);
				Assert.assertNotNull(lZone);
				if (lWsTz != null) {
					lZone = getCheZone(lWsTzBlockProps, lWsTz, lChe, 0, 0);
					Assert.assertNotNull(lZone);
				}
				if (lLsTz != null) {
					lZone = getCheZone(lLsTzBlockProps, lLsTz, lChe, 0, 0);
					Assert.assertNotNull(lZone);
				}
				if (lWsCantileverTz != null) {
					lZone = getCheZone(lWsCantileverTzBlockProps, lWsCantileverTz, lChe, 0, 0);
					Assert.assertNotNull(lZone);
				}
				if (lLsCantileverTz != null) {
					lZone = getCheZone(lLsCantileverTzBlockProps, lLsCantileverTz, lChe, 0, 0);
					Assert.assertNotNull(lZone);
				}
			}
			lResultMap.put(lData, lBuildDetail);
		}
		return lResultMap;
	}

	/**
	 * Takes AscBlockProperties so that both the stowage properties and TzBlockProperties (a
	 * subclass) can be passed. The BlockRange pairs the block with that object's row and column
	 * bounds and the given tier indices.
	 */
	private CheZone getCheZone(AscBlockProperties inTzBlockProperties, StackBlock inTzBlock, Che inChe, int inFirstTierIndex, int inMaxTierIndex) {
		return ControlTestUtils.findOrCreateCheZone(
			inChe,
			new BlockRange(
				inTzBlock,
				inTzBlockProperties.getFirstRow(),
				inTzBlockProperties.getLastRow(),
				inTzBlockProperties.getFirstColumn(),
				inTzBlockProperties.getLastColumn(),
				inFirstTierIndex,
				inMaxTierIndex));
	}

	/**
	 * Always uses the builder's landside properties. When their first-row-racks flag is set, the
	 * first ABM_STACK bin found under the new TZ has its rack status set to true. This needs at
	 * least one such bin, or get(0) throws.
	 */
	private StackBlock getLsTz(StackBlock inAscBlock, String inLsTzName, String inTzGroupName) {
		TzBlockProperties lLsTzBlockProps = getLsTzBlockProperties();
		StackBlock lLsTz = getTzBlock(inAscBlock, inLsTzName, inTzGroupName, lLsTzBlockProps);

		if (lLsTzBlockProps.isFirstRowRacks()) {
			List<AbstractBin> tpStacks = lLsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			AbstractBin rackBin = tpStacks.get(0);

			StackStatus status = YardTestUtils.findOrCreateStackStatus(rackBin);
			StackStatusUtils.updateRackStatus(status, true);

			// Flushes so the updated stack status is written before build goes on to create the
			// CHE and its zones.
			HibernateApi.getInstance().flush();
		}

		return lLsTz;
	}

	/**
	 * Passes the move kinds as a new array copied from the properties' list. The TZ association is
	 * also forwarded.
	 */
	private StackBlock getTzBlock(StackBlock inAscBlock, String inTzName, String inTzGroupName, TzBlockProperties inTzBlockProperties) {
		return ControlTestUtils.initTz(
			inAscBlock,
			inTzName,
			inTzGroupName,
			inTzBlockProperties.getMoveKindsAllowedArray(),
			inTzBlockProperties.getBlockChanges(),
			inTzBlockProperties.getSectionChanges(),
			inTzBlockProperties.getFirstRow(),
			inTzBlockProperties.getLastRow(),
			inTzBlockProperties.getFirstColumn(),
			inTzBlockProperties.getLastColumn(),
			inTzBlockProperties.getTzAssociation());
	}

	/**
	 * Gkeys of the records created for one block. A field stays null when its name was null in the
	 * data, or when no CHE was named.
	 */
	public static class AscBlockBuildDetail {

		private Long _stowageBlockGkey;
		private Long _wsTzBlockGkey;
		private Long _lsTzBlockGkey;
		private Long _wsCantileverTzBlockGkey;
		private Long _lsCantileverTzBlockGkey;
		private Long _ascCheGkey;

		public Long getStowageBlockGkey() {
			return _stowageBlockGkey;
		}

		public Long getWsTzBlockGkey() {
			return _wsTzBlockGkey;
		}

		public Long getLsTzBlockGkey() {
			return _lsTzBlockGkey;
		}

		public Long getWsCantileverTzBlockGkey() {
			return _wsCantileverTzBlockGkey;
		}

		public Long getAscCheGkey() {
			return _ascCheGkey;
		}

		public void setStowageBlockGkey(Long inStowageBlockGkey) {
			_stowageBlockGkey = inStowageBlockGkey;
		}

		public void setWsTzBlockGkey(Long inWsTzBlockGkey) {
			_wsTzBlockGkey = inWsTzBlockGkey;
		}

		public void setLsTzBlockGkey(Long inLsTzBlockGkey) {
			_lsTzBlockGkey = inLsTzBlockGkey;
		}

		public void setWsCantileverTzBlockGkey(Long inWsCantileverTzBlockGkey) {
			_wsCantileverTzBlockGkey = inWsCantileverTzBlockGkey;
		}

		public Long getLsCantileverTzBlockGkey() {
			return _lsCantileverTzBlockGkey;
		}

		public void setLsCantileverTzBlockGkey(Long inLsCantileverTzBlockGkey) {
			_lsCantileverTzBlockGkey = inLsCantileverTzBlockGkey;
		}

		public void setAscCheGkey(Long inAscCheGkey) {
			_ascCheGkey = inAscCheGkey;
		}
	}

	/**
	 * Insertion-ordered input to build. Unlike the result map, this list is not deduplicated.
	 */
	private List<AscBlockData> _blocks = new ArrayList<AscBlockData>();
	/**
	 * All property fields stay null until set. build reads the stowage properties for every block,
	 * so a missing value throws there.
	 */
	private AscBlockProperties _stowageBlockProperties;
	private TzBlockProperties _wsTzBlockProperties;
	private TzBlockProperties _lsTzBlockProperties;
	private TzBlockProperties _wsCantileverTzBlockProperties;
	private TzBlockProperties _lsCantileverTzBlockProperties;

}
