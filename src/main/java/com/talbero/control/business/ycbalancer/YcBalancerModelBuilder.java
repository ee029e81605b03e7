/*
 * Builds a balancer model for tests on top of a given block-group layout. Cranes and demand
 * sources are made through inner builders: a crane is added to the model as soon as it is created,
 * and a demand source reaches the demand profile only through the ranges it distributes. The
 * finishing steps must run in order. generateBasicCoverageFunctions totals the demand and creates
 * one balancer block per stowage block, setIndices then numbers the cranes and blocks, and
 * addLanesToModel hands the model to the lane component. Static counters shared by all instances
 * supply block keys, crane names and demand-source descriptions, so these values keep growing
 * across builders in the same JVM.
 */
package com.talbero.control.business.ycbalancer;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.ycbalancer.reader.YcBalancerLaneComponent;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicCoverageFunction;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.BasicYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandConfidence;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandProfile;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandRange;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockDemand;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.MaxBlockDemand;
import com.talbero.yard.business.layout.HasBlocks;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class YcBalancerModelBuilder extends BasicYcBalancerModel implements HasBlocks {

  /**
   * Shared by every builder. nextCraneName advances it and createCrane() then reads the advanced
   * value as the gkey, so the first generated crane is named "crane-1" with gkey 1.
   */
  private static final AtomicInteger CRANE_COUNTER = new AtomicInteger();
  /**
   * Supplies bin keys to layout blocks that have none; it is never reset, so keys keep counting up
   * across layouts.
   */
  private static final AtomicLong BLOCK_COUNTER = new AtomicLong();
  /**
   * Numbers generated demand-source descriptions, for example "demand-1" and then "demand-2".
   */
  private static final AtomicInteger DEMAND_SOURCE_COUNTER = new AtomicInteger();

  public YcBalancerModelBuilder(IBlockGroupLayout inLayout) {
    _layout = Preconditions.checkNotNull(inLayout);
    // Only blocks whose bin key is null get a new key, and blocks that already have one keep it;
    // three unkeyed blocks in a fresh JVM receive 1, 2 and 3.
    _layout.getAllBlocks().stream()
        .filter(b -> b.getBinGkey() == null)
        .forEach(block -> {
          block.setBinGkey(BLOCK_COUNTER.incrementAndGet());
        });

    // Starts empty and collects the ranges added by distributeToRange; computeDemandTotals later
    // reads them.
    _demandProfile = new DemandProfile();
    _demandValues = new DemandValues(inLayout);
  }

  public CraneBuilder createCrane() {
    // The name must be taken before the gkey is read, because nextCraneName is what increments the
    // counter that longValue returns.
    String name = nextCraneName();
    Long gkey = CRANE_COUNTER.longValue();
    return createCrane(name, gkey);
  }

  public CraneBuilder createCrane(String inCraneName, Long inCraneGkey) {
    CraneBuilder crane = new CraneBuilder(inCraneName, inCraneGkey);
    // The crane joins the model at creation, so its position for crane(int) is its creation order.
    addCrane(crane);
    return crane;
  }

  public DemandSourceBuilder createDemandSource(double inAmount) {
    String description = nextDemandSource();
    return createDemandSource(inAmount, description);
  }

  public DemandSourceBuilder createDemandSource(double inAmount, String inDescription) {
    // Creating a source does not change the model; only its distributed ranges are added to the
    // demand profile.
    return new DemandSourceBuilder(inDescription, inAmount);
  }

  public Collection<IBlock> getAllBlocks() {
    return _layout.getAllBlocks();
  }

  @Override
  public IBlock findBlockByName(String inName) {
    return _layout.findBlockByName(inName);
  }


  // --------------------------------------------------------------------------
  // Helpers
  // --------------------------------------------------------------------------


  private static String nextCraneName() {
    return "crane-" + CRANE_COUNTER.incrementAndGet();
  }

  private static String nextDemandSource() {
    return "demand-" + DEMAND_SOURCE_COUNTER.incrementAndGet();
  }

  private void checkBlockRange(IBlockRange inRange) {
    // Rejects ranges outside the builder's layout with IllegalArgumentException.
    Preconditions.checkArgument(_layout.containsRange(inRange), "illegal range: " + inRange);
  }

  /**
   * Returns a crane from its ordinal position.
   */
  public CraneBuilder crane(int inCraneIndex) {
    // The index follows the order in which cranes were added, and the cast holds for cranes made
    // by createCrane.
    return (CraneBuilder) _cranes.get(inCraneIndex);
  }


  // --------------------------------------------------------------------------
  // Subclasses
  // --------------------------------------------------------------------------


  public class CraneBuilder extends BasicYcBalancerCrane {

    private CraneBuilder(String inCheName, Long inCheGkey) {
      super(inCheName, inCheGkey);

      // set some reasonable defaults
      double avgMoveTimeMillis = 90 * 1000.0;                  // 90 seconds
      // The default capacity is the number of 90-second moves that fit in one demand time frame;
      // if a frame lasted one hour, 3,600,000 / 90,000 gives 40.
      _capacity = (double) DemandTimeFrame.durationMillis() / avgMoveTimeMillis;
    }

    public CraneBuilder withLastKnownPosition(ICoordinate inLastKnownPosition) {
      // A coordinate passed here is checked as a range, so a position outside the layout is
      // rejected before it is stored.
      checkBlockRange(inLastKnownPosition);
      setLastKnownPosition(inLastKnownPosition);
      return this;
    }

    public CraneBuilder withCapacity(double inCapacity) {
      setCraneCapacity(inCapacity);
      return this;
    }
  }


  public class DemandSourceBuilder extends DemandSource {

    /**
     * The part of the demand not yet assigned to a range. It starts at the full amount and each
     * distributeToRange lowers it.
     */
    private double _remainingDemand;

    private DemandSourceBuilder(String inDescription, double inDemand) {
      super(inDescription, inDemand);
      // Defaults to the first time frame, high confidence and yard moves; the with-methods replace
      // these and reject null.
      _timeFrame = DemandTimeFrame.T0;
      _confidence = DemandConfidence.HIGH;
      _moveKind = WiMoveKindEnum.YardMove;
      _remainingDemand = inDemand;
    }

    public DemandSourceBuilder withTimeFrame(DemandTimeFrame inTimeFrame) {
      _timeFrame = Preconditions.checkNotNull(inTimeFrame);
      return this;
    }

    public DemandSourceBuilder withPriorityMultiplier(double inPriorityMultiplier) {
      setPriorityMultiplier(inPriorityMultiplier);
      return this;
    }

    public DemandSourceBuilder withConfidence(DemandConfidence inConfidence) {
      _confidence = Preconditions.checkNotNull(inConfidence);
      return this;
    }

    public DemandSourceBuilder withMoveKind(WiMoveKindEnum inMoveKind) {
      _moveKind = Preconditions.checkNotNull(inMoveKind);
      return this;
    }

    /**
     * Assigns everything that is left to one stowage range inside the layout. With 10 in total,
     * after a partial 4 this adds a range of 6 and leaves 0, and a further call then fails
     * checkState.
     */
    public DemandSourceBuilder distributeToRange(IBlockRange inRange) {
      Preconditions.checkArgument(inRange.isStowageBlock(), "requires stowage block");
      Preconditions.checkState(_remainingDemand > 0, "no more demand to distribute");
      checkBlockRange(inRange);
      DemandRange range = new DemandRange(this, inRange, _remainingDemand);
      _demandProfile.addDemandRange(range);
      _remainingDemand = 0d;
      return this;
    }

    public DemandSourceBuilder distributeToRange(IBlockRange inRange, double inAmount) {
      // Only the remaining amount is checked here: with 10 remaining, 4 leaves 6, and a later
      // request for 7 throws IllegalStateException.
      Preconditions.checkState(_remainingDemand >= inAmount, "not enough demand to distribute");
      DemandRange range = new DemandRange(this, inRange, inAmount);
      _demandProfile.addDemandRange(range);
      _remainingDemand -= inAmount;
      return this;
    }
  }


  public List<IBlock> getStowageBlocks() {
    // Keeps the stowage blocks, in the order the layout returns them.
    return _layout.getAllBlocks().stream()
        .filter(IBlockRange::isStowageBlock)
        .collect(Collectors.toList());
  }

  public IYcBalancerBlock getBalancerBlock(String inName) {
    IYcBalancerBlock block = getBalancerBlocks().get(inName);
    // Fails with IllegalArgumentException for an unknown name instead of returning null.
    if (block == null) {
      throw new IllegalArgumentException("cannot locate IYcBalancerBlock=" + inName);
    }
    return getBalancerBlocks().get(inName);
  }


  public void generateBasicCoverageFunctions() {
    // if we have blocks, we've been initialized
    if (!_blocks.isEmpty()) return;

    // Totals must exist before the per-block demand and priority arrays are read below.
    computeDemandTotals();
    for (IBlock stowageBlock : getStowageBlocks()) {
      double[] demand = getDemandForBlock(stowageBlock);
      double[] priority = getPriorityForBlock(stowageBlock);
      IBlockDemand blockDemand = new MaxBlockDemand(stowageBlock, demand, priority);
      BasicCoverageFunction coverageFunction = new BasicCoverageFunction(blockDemand);
      // Each balancer block takes its lane name from the block group that contains the stowage
      // block.
      String laneName = _layout.findBlockGroupContaining(stowageBlock).getGroupName();
      BasicYcBalancerBlock block = new BasicYcBalancerBlock(coverageFunction, laneName);

      addBalancerBlock(block);
    }
  }

  /**
   * Cranes are numbered by list position, and blocks by name order; blocks "B2" and "A1" get A1 =
   * 0 and B2 = 1. Blocks exist only after generateBasicCoverageFunctions, so calling this first
   * leaves them unnumbered.
   */
  public void setIndices() {
    // cranes:
    for (int i = 0; i < _cranes.size(); i++) {
      _cranes.get(i).setIndex(i);
    }

    List<IYcBalancerBlock> sorted = new ArrayList<>(_blocks.values());
    sorted.sort(Comparator.comparing(IYcBalancerBlock::getBlockName));
    int i = 0;
    for (IYcBalancerBlock b : sorted) {
      b.setIndex(i++);
    }
  }

  public void addLanesToModel() {
    new YcBalancerLaneComponent(this).addLanesToModel();
  }

  private double[] getDemandForBlock(IBlock inBlock) {
    // Holds one entry per time frame, indexed by the frame's ordinal.
    double[] demand = new double[DemandTimeFrame.count()];

    for (DemandTimeFrame timeFrame : DemandTimeFrame.VALUES) {
      demand[timeFrame.ordinal()] = _demandValues.getDemandForBlock(inBlock, timeFrame);
    }

    return demand;
  }

  private double[] getPriorityForBlock(IBlock inBlock) {
    double[] priority = new double[DemandTimeFrame.count()];

    for (DemandTimeFrame timeFrame : DemandTimeFrame.VALUES) {
      priority[timeFrame.ordinal()] = _demandValues.getPriorityScoreForBlock(inBlock, timeFrame);
    }

    return priority;
  }

  private void computeDemandTotals() {
    // Works on the concrete DemandValues for addDemand and computeLaneTotals. Each range is added
    // once, and lane totals are computed only after all ranges are in.
    DemandValues demandValues = (DemandValues) _demandValues;
    for (DemandRange range: _demandProfile.getAllDemandRanges()) {
      demandValues.addDemand(range);
    }
    demandValues.computeLaneTotals();
  }
}
