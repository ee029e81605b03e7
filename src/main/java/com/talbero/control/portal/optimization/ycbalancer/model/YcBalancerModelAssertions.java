/*
 * Checks a balancer model for internal consistency through the assertion methods it inherits. The
 * protected entry point first requires the main model parts to be non-null and the block map to be
 * non-empty. It then validates, in turn, cranes, demand sources, demand ranges, balancer blocks,
 * lanes, and finally the baseline and recommended solutions. The validators share only the model
 * field and read it afresh on each call. The checks cross-reference each other: crane positions
 * resolve to balancer blocks, blocks to lanes by name and index, and solution coverage to each
 * block's cumulative demand.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.math.DoubleMath;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Assertions used to validate the solution to a {@link IYcBalancerModel}.
 */
public class YcBalancerModelAssertions
    extends AssertionCollector
{
  private static final Logger LOGGER = Logger.getLogger(YcBalancerModelAssertions.class);

  protected final IYcBalancerModel _model;

  public YcBalancerModelAssertions(IYcBalancerModel inModel)
  {
    _model = inModel;
  }

  protected void doAssertProtected()
  {
    assertNotNull("null layout", _model.getLayout());
    assertNotNull("null demand values", _model.getDemandValues());
    assertNotNull("null demand profile", _model.getDemandProfile());
    assertNotNull("null block map", _model.getBalancerBlocks());
    assertNotNull("null lane map", _model.getBalancerLanes());

    assertFalse("missing IYcBalancerBlocks", _model.getBalancerBlocks().isEmpty());

    validateCranes();
    validateDemandSources();
    validateDemandRanges();
    validateBalancerBlocks();
    validateBalancerLanes();
    validateSolution(_model.getBaselineSolution());
    validateSolution(_model.getRecommendedSolution());
  }

  List<IBlock> getStowageBlocks()
  {
    // Stowage blocks are the layout blocks that must each have a balancer block.
    return _model.getLayout().getAllBlocks().stream().filter(IBlockRange::isStowageBlock).collect(Collectors.toList());
  }

  @Override
  protected Logger getDefaultLogger()
  {
    return LOGGER;
  }

  void validateDemandSources()
  {
    IDemandProfile profile = _model.getDemandProfile();
    // Every source must be fully populated. Demand must be strictly positive, so zero fails, and
    // the priority multiplier may be zero but not negative.
    for(IDemandSource source : profile.getAllDemandSources()) {
      assertNotNull("confidence is null", source.getConfidence());
      assertNotNull("time frame is null", source.getTimeFrame());
      assertNotNull("move kind is null", source.getMoveKind());
      assertNotNull("description is null", source.getDescription());
      assertTrue("demand must be greater than zero", source.getDemand() > 0d);
      assertTrue("priorityMultiplier cannot be negative", source.getPriorityMultiplier() >= 0d);
    }

    // Groups all demand ranges by their source. A source with no range never becomes a key, so the
    // key-set comparison that follows catches unranged sources as well as ranges that point at
    // unknown sources.
    ListMultimap<IDemandSource, DemandRange> map =
        Multimaps.index(profile.getAllDemandRanges(), DemandRange::getDemandSource);

    assertEquals("unexpected demand sources found", map.keySet(), profile.getAllDemandSources());

    for(Map.Entry<IDemandSource, Collection<DemandRange>> e : map.asMap().entrySet()) {
      IDemandSource source = e.getKey();
      // Each source's demand must equal the sum over its ranges within 1e-6. A source of 10 split
      // into 4 and 6 passes; 4 and 5.9 fails.
      double total = e.getValue().stream().mapToDouble(DemandRange::getDemand).sum();
      assertTrue("demand is not fully distributed to ranges: " + source,
                 DoubleMath.fuzzyEquals(source.getDemand(), total, 0.000001));
    }
  }

  void validateDemandRanges()
  {
    IBlockGroupLayout layout = _model.getLayout();
    IDemandProfile profile = _model.getDemandProfile();
    for(DemandRange r : profile.getAllDemandRanges()) {
      // Every range a demand profile refers to must exist in the model's layout.
      assertTrue("invalid range", layout.containsRange(r.getBlockRange()));
    }
  }

  void validateCranes()
  {
    List<IYcBalancerCrane> cranes = _model.getCranes();
    for(IYcBalancerCrane crane : cranes) {
      assertNotNullGetters(crane, crane.getClass());
    }

    // Crane indices must match list positions, so cranes.get(k) has index k.
    int n = cranes.size();
    for(int i = 0; i < n; i++) {
      assertEquals("unexpected crane index", i, cranes.get(i).getIndex());
    }

    for(IYcBalancerCrane crane : cranes) {
      ICoordinate c = crane.getLastKnownPosition();
      // A crane's last known position must name a block present in the balancer block map.
      assertNotNull(_model.getBalancerBlocks().get(c.getBlockName()));
    }
  }

  void validateBalancerBlocks()
  {
    IBlockGroupLayout layout = _model.getLayout();
    Map<String, IYcBalancerBlock> blockMap = _model.getBalancerBlocks();
    List<IBlock> stowageBlocks = getStowageBlocks();

    for(IBlock stowageBlock : stowageBlocks) {
      // Balancer blocks are keyed by block name. The entry must carry the name of the group
      // containing the block as its lane name, and it must wrap the very same IBlock instance.
      IYcBalancerBlock block = blockMap.get(stowageBlock.getBlockName());
      assertNotNull("missing IYcBalancerBlock for " + stowageBlock, block);

      String laneName = layout.findBlockGroupContaining(stowageBlock).getGroupName();
      assertEquals(laneName, block.getLaneName());
      assertNotNull(block.getCoverageFunction());
      assertNotNull(block.getDemand());
      assertSame(block.getBlock(), stowageBlock);
    }

    // Together with the lookups above, equal sizes leave no room for extra non-stowage entries,
    // provided stowage block names are distinct.
    assertEquals("unexpected number of blocks", stowageBlocks.size(), blockMap.size());

    // validate that each block has a sane Index
    for(IYcBalancerBlock b : blockMap.values()) {
      assertTrue("block is missing index", b.getIndex() >= 0);
    }
  }

  void validateBalancerLanes()
  {
    // The lane map's keys must be exactly the set of block group names.
    Set<String> expectedLaneNames = _model.getLayout().getBlockGroups().stream().map(IBlockGroup::getGroupName).collect(Collectors.toSet());
    assertEquals("missing lane information", expectedLaneNames, _model.getBalancerLanes().keySet());

    // validate indices
    int index = 0;
    //noinspection ConstantConditions
    for(IYcBalancerLane lane : _model.getBalancerLanes().values()) {
      // Lane indices must run 0, 1, 2, ... in the lane map's iteration order.
      assertEquals(index++, lane.getIndex());
    }

    // validate group name consistency
    for(Map.Entry<String, IYcBalancerLane> e : _model.getBalancerLanes().entrySet()) {
      String laneName = e.getKey();
      //noinspection ConstantConditions
      for(IYcBalancerBlock block : e.getValue().getBlocks()) {
        assertEquals(laneName, block.getLaneName());
      }
    }

    // validate lane index consistency
    for(IYcBalancerLane lane : _model.getBalancerLanes().values()) {
      //noinspection ConstantConditions
      for(IYcBalancerBlock b : lane.getBlocks()) {
        assertEquals(lane.getIndex(), b.getLaneIndex());
      }
    }

    IDemandValues demandValues = _model.getDemandValues();
    for(IYcBalancerLane lane : _model.getBalancerLanes().values()) {
      // For each lane and time frame, the lane's demand must equal the model's demand values for
      // its block group.
      for(DemandTimeFrame t : DemandTimeFrame.VALUES) {
        assertEquals(
            demandValues.getDemandForLane(lane.getBlockGroup(), t),
            lane.getDemand(t.ordinal()));
      }
    }

    // Counts cranes per lane from the lane index of each crane's last known block. For example,
    // two cranes parked in blocks of lane 1 give craneCounts[1] = 2. Lane indices must be below
    // the lane count to fit this array.
    int[] craneCounts = new int[_model.getBalancerLanes().size()];
    for(IYcBalancerCrane c : _model.getCranes()) {
      IYcBalancerBlock block = _model.getBalancerBlocks().get(c.getLastKnownPosition().getBlockName());
      craneCounts[block.getLaneIndex()] += 1;
    }
    for(IYcBalancerLane lane : _model.getBalancerLanes().values()) {
      //noinspection ConstantConditions
      assertEquals(craneCounts[lane.getIndex()], lane.getInitialCraneCount());
    }
  }

  void validateSolution(Solution inSolution)
  {
    // An absent solution is skipped, so a model without a baseline or recommendation still passes.
    if (inSolution == null) return;

    DecisionState state = inSolution.getDecisionState();

    // verify that each decision variable is internally consistent
    for(int i = 0; i < state.size(); i++) {
      // The cast requires every decision variable to be a YcBalancerDv, or a ClassCastException is
      // thrown.
      YcBalancerDv dv = (YcBalancerDv)state.get(i);
      dv.checkState();
    }

    double tolerance = 0.00000001;
    YcBalancerResults results = (YcBalancerResults)inSolution.getResults();
    for(IYcBalancerBlock block : _model.getBalancerBlocks().values()) {
      for(DemandTimeFrame timeFrame : DemandTimeFrame.VALUES) {
        IBlockCoverage blockCoverage = results.getCoverage(block);

        double capacity = results.getCraneCapacity(block, timeFrame);
        double coverage = blockCoverage.getCoverageDuring(timeFrame.ordinal());
        // Coverage in a frame must stay below crane capacity, allowing 1e-8 for rounding.
        assertTrue("coverage exceeds capacity for " + timeFrame, coverage < capacity + tolerance);

        double cumulativeCoverage = blockCoverage.getCumulativeCoverage(timeFrame.ordinal());
        double cumulativeDemand = block.getDemand().getCumulativeDemand(timeFrame.ordinal());
        // Coverage may fall behind demand, but by each frame the total covered so far must not
        // exceed the total demanded so far.
        assertTrue("cumulative coverage exceeds cumulative demand for " + timeFrame,
                   cumulativeCoverage <= cumulativeDemand + tolerance);
      }
    }
  }
}
