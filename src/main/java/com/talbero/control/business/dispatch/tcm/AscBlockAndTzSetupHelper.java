/*
 * Static helpers for setting up ASC blocks with transfer zones in tests. They build AscBlockData
 * from four names and produce property sets for the end-loading stowage block and for the landside
 * and waterside transfer zones, in wheeled or straddle form. They also purge stack status and
 * move-kind-allowed rows for every block in a list of build details. Both purge methods share
 * getStackGkeyList, so each gkey is processed once even when several build details repeat it.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.api.BinCompoundField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AscBlockAndTzSetupHelper {

  public static AscBlockData getAscBlockData(String inBlockName, String inWsTzName, String inLsTzName,
                                             String inAscName) {
    // The waterside transfer zone is named with a null second argument; only the name is supplied.
    return new AscBlockData(inBlockName).setWsTzName(inWsTzName, null).setLsTzName(inLsTzName).setCheName(inAscName);
  }

  /**
   * Any gkey that does not hydrate to a StackBlock is skipped, so non-block entries in the set are
   * tolerated.
   */
  public static void purgeStackStatus(List<AscBlockBuilder.AscBlockBuildDetail> inAscBlockDatas) {
    Set<Long> stackGkeysToPurge = getStackGkeyList(inAscBlockDatas);
    StackBlock block;
    for (Long stackGkey : stackGkeysToPurge) {
      block = StackBlock.hydrate(stackGkey);
      if (block == null) {
        continue;
      }
      YardTestUtils.purgeStackStatusForBlock(block);
    }
  }

  private static Set<Long> getStackGkeyList(List<AscBlockBuilder.AscBlockBuildDetail> inAscBlockDatas) {
    // A HashSet is used so a gkey shared by several build details is purged only once.
    Set<Long> stackGkeys = new HashSet<Long>();
    for (AscBlockBuilder.AscBlockBuildDetail blockdata : inAscBlockDatas) {
      //block GKeys
      stackGkeys.add(blockdata.getAscCheGkey());
      stackGkeys.add(blockdata.getLsCantileverTzBlockGkey());
      stackGkeys.add(blockdata.getLsTzBlockGkey());
      stackGkeys.add(blockdata.getWsCantileverTzBlockGkey());
      stackGkeys.add(blockdata.getWsTzBlockGkey());
      stackGkeys.add(blockdata.getStowageBlockGkey());
    }
    return stackGkeys;
  }

  /**
   * Applies the per-block delete below to each distinct gkey from the build details.
   */
  public static void purgeMoveKindAllowed(List<AscBlockBuilder.AscBlockBuildDetail> inAscBlockDatas) {
    Set<Long> stackGkeysToPurge = getStackGkeyList(inAscBlockDatas);
    for (Long stackGkey : stackGkeysToPurge) {
      purgeMoveKindAllowed(stackGkey);
    }
  }

  /**
   * Gkeys that do not resolve to a StackBlock are ignored, so this method does nothing for them.
   */
  private static void purgeMoveKindAllowed(Long inStackBlockGkey) {
    StackBlock block = StackBlock.hydrate(inStackBlockGkey);
    if (block == null) {
      return;
    }
    /*this will purge MKA on every yard stack of the block*/
    DomainQuery outerQuery = QueryUtils.createDomainQuery("YardStack")
                                       .addDqPredicate(PredicateFactory.eq(BinCompoundField.ABN_GRANDPARENT_BIN,
                                                                           block.getAbnGkey()))
                                       .addDqPredicate(PredicateFactory.eq(
                                           BinField.ABN_GKEY,
                                           OuterQueryMetafieldId.valueOf(ArgoField.MOVEKINDALLOWED_BIN)));
    // A MoveKindAllowed row is deleted when the exists subquery finds a YardStack of this block,
    // with the block as its grandparent bin, whose gkey equals the row's bin.
    DomainQuery deleteQuery = QueryUtils.createDomainQuery("MoveKindAllowed")
                                        .addDqPredicate(PredicateFactory.subQueryExists(outerQuery));
    // The rows are removed with one delete by query rather than by loading each entity.
    HibernateApi.getInstance().deleteByDomainQuery(deleteQuery);
  }

  /**
   * Stowage block properties built from the default ASC block and section field changes plus the
   * four counts 1, 1, 1 and 2.
   */
  public static AscBlockProperties getEndLoadingAscBlockProperties() {
    return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
                                  YardTestUtils.getDefaultAscSectionFieldChanges(),
                                  1, 1, 1, 2
    );
  }

  /**
   * The landside wheeled zone uses ROWLOW and the landside move kinds. The transfer-point count
   * comes before the lane count here, while the straddle variants swap them. With the wheeled
   * config (4 lanes, 1 point) this gives 1, 1, 1, 4.
   */
  public static TzBlockProperties getDefaultLsWheeledTzBlockProperties(TzConfiguration inTzConfiguration) {
    return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                                 YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
                                 1,
                                 inTzConfiguration.getNumberOfTransferPointsInLane(),
                                 1, inTzConfiguration.getNumberOfLanes(),
                                 TZBlockAssociationEnum.ROWLOW,
                                 LS_MOVE_KIND,
                                 false);
  }

  /**
   * The waterside counterpart differs from the landside one only in ROWHIGH and the waterside move
   * kinds.
   */
  public static TzBlockProperties getDefaultWsWheeledTzBlockProperties(TzConfiguration inTzConfiguration) {
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        1,
        inTzConfiguration.getNumberOfTransferPointsInLane(),
        1, inTzConfiguration.getNumberOfLanes(),
        TZBlockAssociationEnum.ROWHIGH,
        WS_MOVE_KIND,
        false);
  }

  /**
   * The straddle zone passes the lane count first and the transfer-point count second. With the
   * straddle config (1 lane, 4 points) this also gives 1, 1, 1, 4.
   */
  public static TzBlockProperties getDefaultLsStraddleTzBlockProperties(TzConfiguration inTzConfiguration) {
    FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
    return new TzBlockProperties(straddleBlockFc,
                                 YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
                                 1,
                                 inTzConfiguration.getNumberOfLanes(),
                                 1,
                                 inTzConfiguration.getNumberOfTransferPointsInLane(),
                                 TZBlockAssociationEnum.ROWLOW,
                                 LS_MOVE_KIND,
                                 false);
  }

  /**
   * The waterside straddle zone matches the landside straddle one except for ROWHIGH and the
   * waterside move kinds.
   */
  public static TzBlockProperties getDefaultWsStraddleTzBlockProperties(TzConfiguration inTzConfiguration) {
    FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
    return new TzBlockProperties(straddleBlockFc,
                                 YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
                                 1,
                                 inTzConfiguration.getNumberOfLanes(),
                                 1,
                                 inTzConfiguration.getNumberOfTransferPointsInLane(),
                                 TZBlockAssociationEnum.ROWHIGH,
                                 WS_MOVE_KIND,
                                 false);
  }

  /**
   * Holds a lane count and a transfer-points-per-lane count. It is set only through the
   * constructor and has no setters.
   */
  static class TzConfiguration {
    private int _numberOfLanes;
    private int _numberOfTransferPointsInLane;

    public TzConfiguration(int inNumberOfLanes, int inNumberOfTransferPointsInLane) {
      _numberOfLanes = inNumberOfLanes;
      _numberOfTransferPointsInLane = inNumberOfTransferPointsInLane;
    }

    public int getNumberOfLanes() {
      return _numberOfLanes;
    }

    public int getNumberOfTransferPointsInLane() {
      return _numberOfTransferPointsInLane;
    }
  }

  /**
   * Waterside zones allow vessel load, vessel discharge and yard moves. YardMove appears in both
   * this array and the landside one.
   */
  private static final WiMoveKindEnum[] WS_MOVE_KIND = {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch,
      WiMoveKindEnum.YardMove};

  /**
   * Landside zones allow receival, delivery and yard moves.
   */
  private static final WiMoveKindEnum[] LS_MOVE_KIND = {WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery,
      WiMoveKindEnum.YardMove};
}
