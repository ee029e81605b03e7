package com.talbero.control.business.ycbalancer.reader;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * {@link AbstractYcBalancerDataProviderComponent} implementation which pins any cranes which are trapped between two other cranes
 */
public class YcBalancerTrappedCranePinningComponent extends AbstractYcBalancerDataProviderComponent {
  private static final Logger LOGGER = Logger.getLogger(YcBalancerTrappedCranePinningComponent.class);

  /**
   * Groups all cranes by the block of their last known position. For each list of cranes belonging to a block, find if there are any
   * trapped cranes and pin them.
   */
  @Override
  protected void doRun() {
    List<IYcBalancerCrane> cranes = getModel().getCranes();

    // Collectors.groupingBy throws on a null key. Every crane therefore needs a last known
    // position with a non-null block name.
    Map<String, List<IYcBalancerCrane>> cranesByBlock = cranes.stream()
        .collect(Collectors.groupingBy(crane -> crane.getLastKnownPosition().getBlockName()));

    for (List<IYcBalancerCrane> blockCranes : cranesByBlock.values()) {
      findAndPinTrappedCranes(blockCranes);
    }
  }

  /**
   * Given a list of yc balancer cranes in a block, sorts the list by x coordinate and iterates through each entry. If any crane is between two other cranes, it
   * is trapped and will be pinned to its current block
   */
  protected void findAndPinTrappedCranes(List<IYcBalancerCrane> inCranes) {
    // With fewer than three cranes, no crane can sit between two others.
    if (inCranes.size() < 3) {
      return;
    }

    // This sorts the caller's list in place. For x values 10, 30, 20 and 50, the order becomes 10,
    // 20, 30, 50, and the cranes at 20 and 30 are pinned.
    inCranes.sort(Comparator.comparingDouble(crane -> crane.getLastKnownPosition().getXCoord()));
    // Only the first and last cranes are skipped; every crane between them is pinned.
    for (int i = 1; i < inCranes.size() - 1; i++) {
      pinCraneToBlockAllTimeslots(inCranes.get(i));
    }
  }

  /**
   * Pins a crane so that it cannot move from its current block for all time frames.
   *
   * @param inCrane The crane to pin
   */
  protected void pinCraneToBlockAllTimeslots(IYcBalancerCrane inCrane) {
    Map<String, IYcBalancerBlock> balancerBlockMap = getModel().getBalancerBlocks();
    // The crane's block must be a key in getBalancerBlocks(); the debug line below reads its name.
    IYcBalancerBlock currentBlock = balancerBlockMap.get(inCrane.getLastKnownPosition().getBlockName());

    // This holds one entry per time frame, each the same block, so the crane stays put in every
    // frame.
    List<IYcBalancerBlock> pinnedBlocks = Collections.nCopies(DemandTimeFrame.count(), currentBlock);
    LOGGER.debug("Pinning trapped crane " + inCrane.getCheName() + " to block " + currentBlock.getBlockName() + " for all time frames.");
    getModel().pinCraneInModel(inCrane.getCheGkey(), pinnedBlocks);
  }
}
