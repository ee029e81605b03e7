/*
 * Builds a single ASC block with an end-loading stowage block plus waterside and landside transfer
 * zones, either wheeled or straddle, and returns that block's build detail. Both methods take
 * their names, properties and zone counts from AscBlockAndTzSetupHelper and the static configs
 * below.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;

/**
 * Creates ASC blocks with end loading waterside and landside transfer zones for tests.
 */
public class AscBlockAndTzSetupTestFactory {

  public static AscBlockBuilder.AscBlockBuildDetail createAscBlockWithEndLoadingWheeledTz(){

    // Block, waterside zone, landside zone and CHE names come from the wheeled name set.
    AscBlockData ascBlockWithTz = AscBlockAndTzSetupHelper.getAscBlockData(EL_ASC_BLOCK_NAME, EL_WS_WTZ_NAME,
                                                                                EL_LS_WTZ_NAME, EL_ASC_CHE_NAME);

    // Waterside and landside zones use the wheeled property variants with the wheeled config.
    AscBlockBuilder builder = new AscBlockBuilder()
        .addBlock(ascBlockWithTz)
        .setStowageBlockProperties(AscBlockAndTzSetupHelper.getEndLoadingAscBlockProperties())
        .setWsTzBlockProperties(AscBlockAndTzSetupHelper.getDefaultWsWheeledTzBlockProperties(_wheeledTzConfig))
        .setLsTzBlockProperties(AscBlockAndTzSetupHelper.getDefaultLsWheeledTzBlockProperties(_wheeledTzConfig));

    // build() returns results keyed by the block data, so the same AscBlockData instance is used
    // to pick this block's detail.
    return builder.build().get(ascBlockWithTz);
  }

  /**
   * Mirrors the wheeled method with the straddle name set and the straddle property variants.
   */
  public static AscBlockBuilder.AscBlockBuildDetail createAscBlockWithEndLoadingStraddleTz(){

    AscBlockData ascBlockWithTz = AscBlockAndTzSetupHelper.getAscBlockData(EL_ASC_BLOCK_STZ, EL_WS_STZ_NAME,
                                                                                EL_LS_STZ_NAME, EL_ASC_CHE_STZ);

    AscBlockBuilder builder = new AscBlockBuilder()
        .addBlock(ascBlockWithTz)
        .setStowageBlockProperties(AscBlockAndTzSetupHelper.getEndLoadingAscBlockProperties())
        .setWsTzBlockProperties(AscBlockAndTzSetupHelper.getDefaultWsStraddleTzBlockProperties(_straddleTzConfig))
        .setLsTzBlockProperties(AscBlockAndTzSetupHelper.getDefaultLsStraddleTzBlockProperties(_straddleTzConfig));

    return builder.build().get(ascBlockWithTz);
  }

  /**
   * Straddle zones use 1 lane of 4 transfer points, and wheeled zones use 4 lanes of 1 point.
   * After the helper's argument order, both produce the counts 1, 1, 1, 4.
   */
  private static final AscBlockAndTzSetupHelper.TzConfiguration _straddleTzConfig = new AscBlockAndTzSetupHelper.TzConfiguration(1,4);
  private static final AscBlockAndTzSetupHelper.TzConfiguration _wheeledTzConfig = new AscBlockAndTzSetupHelper.TzConfiguration(4,1);

  /**
   * The wheeled set uses names "1" to "4" and the straddle set uses "5" to "8", so the two setups
   * use different names.
   */
  private static final String EL_ASC_BLOCK_NAME = "1";
  private static final String EL_ASC_CHE_NAME = "2";
  private static final String EL_WS_WTZ_NAME = "3";
  private static final String EL_LS_WTZ_NAME = "4";

  private static final String EL_ASC_BLOCK_STZ = "5";
  private static final String EL_ASC_CHE_STZ = "6";
  private static final String EL_WS_STZ_NAME = "7";
  private static final String EL_LS_STZ_NAME = "8";
}
