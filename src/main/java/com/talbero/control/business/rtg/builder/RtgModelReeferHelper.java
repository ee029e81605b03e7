/*
 * Gives an RTG model reefer support from the block ranges stored under
 * BLOCK_RANGE_WITH_REEFER_STATUS. Each stack inside those ranges' bay and cell bounds gets the
 * reefer character written into its stack status. Every reefer unit facility visit referenced by
 * the model's containers or moves then gets a test allocation group spanning all the ranges, tiers
 * included.
 */
package com.talbero.control.business.rtg.builder;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.AbstractBinHbr;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Adds reefer compatibility to an RTG model: the stacks in the model's reefer block ranges get a reefer stack
 * status, and the reefer ufvs in the model get test allocation groups for those block ranges.
 */
public class RtgModelReeferHelper implements N4Resolver {
  private final RtgModelBuilder _model;

  protected RtgModelReeferHelper(RtgModelBuilder inModel) {
    _model = inModel;
  }


  /**
   * This method will
   * a) mark the stack status of stacks in the block ranges given, as reefers
   * b) finds the reefer ufvs in the given model and create the alloc group entities for them
   */
  protected void addReeferCompatabilityToModel() {
    // A model without reefer ranges is left unchanged.
    if (!_model.containsKey(RtgModelBuilder.BLOCK_RANGE_WITH_REEFER_STATUS)) {
      return;
    }
    // The cast is unchecked, so the stored value must be a List of IBlockRange.
    List<IBlockRange> rangeList = (List<IBlockRange>) _model.findResource(RtgModelBuilder.BLOCK_RANGE_WITH_REEFER_STATUS);
    // Tier bounds are ignored when stacks are selected; only bays and cells matter here.
    rangeList.forEach(
        r -> getStackListForRange(r)
            .stream()
            .map(AbstractBinHbr::getAbnGkey)
            .forEach(this::setReeferStackStatus));

    // Each reefer unit gets one allocation group covering every range. Units that are not reefers
    // are skipped.
    getUfvGkeysInModel()
        .stream()
        .map(gkey -> (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, gkey))
        .filter(ufv -> ufv.getUfvUnit().isReefer())
        .forEach(ufv -> YardTestUtils.createTestAllocationGroupForUfv(ufv, buildBlockRangeList(rangeList)));
  }

  @NotNull
  private List<Long> getUfvGkeysInModel() {
    // Gkeys are appended in order, containers first and then moves, without removing repeats.
    List<Long> ufvGkeys = new ArrayList<>();
    _model.getContainers().forEach(c -> ufvGkeys.add(c.getUfvGkey()));
    _model.getMoves().forEach(m -> ufvGkeys.add(m.getUfvGkey()));
    return ufvGkeys;
  }

  private List<AbstractStack> getStackListForRange(IBlockRange inRange) {
    // The range's block name must resolve to a block in the model's RTG lane.
    Long blockGkey = _model.getRtgLane().findBlockByName(inRange.getBlockName()).getBlockGkey();
    StackBlock block = getEntity(StackBlock.class, blockGkey);
    return block.findStacksInLogicalArea(
        inRange.getFirstBayIndex(),
        inRange.getLastBayIndex(),
        inRange.getFirstCellIndex(),
        inRange.getLastCellIndex()
    );
  }

  /**
   * Rebuilt for each reefer unit, with one BlockRange per IBlockRange in list order, tier bounds
   * included.
   */
  private List<BlockRange> buildBlockRangeList(List<IBlockRange> inRangeList) {
    List<BlockRange> blockRangeList = new ArrayList<>();
    inRangeList.forEach(r -> blockRangeList.add(createBlockRange(r)));
    return blockRangeList;
  }

  private BlockRange createBlockRange(IBlockRange inRange) {
    Long blockGkey = _model.getRtgLane().findBlockByName(inRange.getBlockName()).getBlockGkey();
    StackBlock block = getEntity(StackBlock.class, blockGkey);
    return new BlockRange(
        block,
        inRange.getFirstBayIndex(),
        inRange.getLastBayIndex(),
        inRange.getFirstCellIndex(),
        inRange.getLastCellIndex(),
        inRange.getFirstTierIndex(),
        inRange.getLastTierIndex()
    );
  }

  /**
   * Stack status is found or created on the stack's own bin. Existing status characters are kept,
   * or the empty template is used when the stack has none. Only index 2 is overwritten, so the
   * string must be at least three characters long.
   */
  private void setReeferStackStatus(Long inYardStackGkey) {
    YardStack stack = getEntity(YardStack.class, inYardStackGkey);
    AbstractBin bin = getEntity(AbstractBin.class, stack.getAbnGkey());
    StackStatus stackStatus = StackStatus.findOrCreateStackStatus(bin, ContextHelper.getThreadYard());
    String statusStr = stack.getStackStatusChars();
    char[] statusCharsArr = statusStr != null
                            ? statusStr.toCharArray()
                            : StackStatusUtils.getEmptyStatusChars().toCharArray();
    // Reefer status character
    statusCharsArr[2] = '5';
    stackStatus.setStackstatusStatusChars(String.valueOf(statusCharsArr));
  }


}
