package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.business.layout.IBlockGroupLayout;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An interface to represent the requirements of the yard crane balancer model.
 */
public interface IYcBalancerModel extends TypedKeyGetter, TypedKeyPutter, ResourceFinder {

  /**
   * Typed keys for decision output stored on the model in HTML and JSON form, plus a boolean flag,
   * all through the getter and putter it extends. Key names match field names.
   */
  TypedKey<String> DECISION_HTML = TypedKey.stringKey("DECISION_HTML");
  TypedKey<String> DECISION_JSON = TypedKey.stringKey("DECISION_JSON");
  TypedKey<Boolean> SCHEDULING_NOT_REQUIRED = TypedKey.booleanKey("SCHEDULING_NOT_REQUIRED");

  Date getReferenceDate();

  IBlockGroupLayout getLayout();

  void setLayout(@NotNull IBlockGroupLayout inBlockGroupLayout);

  IDemandProfile getDemandProfile();

  void setDemandProfile(@NotNull IDemandProfile inDemandProfile);

  IDemandValues getDemandValues();

  void setDemandValues(@NotNull IDemandValues inDemandValues);

  List<IYcBalancerCrane> getCranes();

  void addCrane(IYcBalancerCrane inCrane);

  Solution getBaselineSolution();

  void setBaselineSolution(@NotNull Solution inBaselineSolution);

  Solution getRecommendedSolution();

  void setRecommendedSolution(@NotNull Solution inRecommendedSolution);

  void addBalancerBlock(@NotNull IYcBalancerBlock inBlock);

  /**
   * This will return a read-only map, and can be cached.
   */
  Map<String, IYcBalancerBlock> getBalancerBlocks();

  void addBalancerLane(@NotNull IYcBalancerLane inLane);

  /**
   * Unlike getBalancerBlocks, no read-only or caching promise is stated here, so callers should
   * not assume the lane map stays fixed.
   */
  Map<String, IYcBalancerLane> getBalancerLanes();

  /**
   * Travel and configuration costs are separate IYcTransitionCosts objects, each marked non-null
   * on both read and write.
   */
  @NotNull IYcTransitionCosts getTravelCosts();

  void setTravelCosts(@NotNull IYcTransitionCosts inCosts);

  @NotNull IYcTransitionCosts getConfigurationCosts();

  void setConfigurationCosts(@NotNull IYcTransitionCosts inCosts);

  /**
   * Updates the model to force the crane to be pinned only to the given list of blocks.  If the list consists
   * entirely of blocks which are part of the same lane, the crane will be "PINNED". The crane will be
   * considered "PARTIALLY_PINNED" otherwise.
   *
   * @param inCheGkey the CHE gkey of the crane
   * @param inBlocks the blocks to which the crane must be pinned.
   */
  void pinCraneInModel(@NotNull Long inCheGkey, @NotNull List<IYcBalancerBlock> inBlocks);

  /**
   * Returns the crane associated to the given gkey.
   * @param inCheGkey the gkey of the crane
   * @return the crane, or null if not found in the model.
   */
  IYcBalancerCrane findCraneByGkey(Long inCheGkey);
}
