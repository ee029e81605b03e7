package com.talbero.yard.testharness;

import com.talbero.yard.business.layout.IBlockGroup;

import java.util.List;

/**
 * Stand-in for the host platform's factory of test yard layouts: only what this module calls. The host's named
 * layouts are not part of this build, so asking for one fails; a layout of given block groups can be made.
 */
public final class YardModelFactory {

    private YardModelFactory() {
    }

    /**
     * @param inBlockGroups the block groups
     * @return a layout of the block groups
     */
    public static YardModel createModelForBlockGroups(final List<? extends IBlockGroup> inBlockGroups) {
        return new YardModel("blockGroups", inBlockGroups);
    }

    /**
     * Adds the host's quay crane transfer zone to the layout: not part of this build.
     *
     * @param inYardModel the layout
     */
    public static void setupQcTz(final YardModel inYardModel) {
        throw unavailable("qcTz");
    }

    /** @return the host's layout "ascBlockWithTwoEndTz": not part of this build */
    public static YardModel ascBlockWithTwoEndTz() {
        throw unavailable("ascBlockWithTwoEndTz");
    }

    /** @return the host's layout "createMegaAscBlock": not part of this build */
    public static YardModel createMegaAscBlock() {
        throw unavailable("createMegaAscBlock");
    }

    /** @return the host's layout "cspvLaneSevenBlocks": not part of this build */
    public static YardModel cspvLaneSevenBlocks() {
        throw unavailable("cspvLaneSevenBlocks");
    }

    /** @return the host's layout "doubleEndedAscBlockWithQcTzAndPlatform": not part of this build */
    public static YardModel doubleEndedAscBlockWithQcTzAndPlatform() {
        throw unavailable("doubleEndedAscBlockWithQcTzAndPlatform");
    }

    /** @return the host's layout "kbvBlockA": not part of this build */
    public static YardModel kbvBlockA() {
        throw unavailable("kbvBlockA");
    }

    /** @return the host's layout "oneTranstainerBlock": not part of this build */
    public static YardModel oneTranstainerBlock() {
        throw unavailable("oneTranstainerBlock");
    }

    /** @return the host's layout "oneTranstainerBlockWithoutTz": not part of this build */
    public static YardModel oneTranstainerBlockWithoutTz() {
        throw unavailable("oneTranstainerBlockWithoutTz");
    }

    /** @return the host's layout "smallAscBlock": not part of this build */
    public static YardModel smallAscBlock() {
        throw unavailable("smallAscBlock");
    }

    /** @return the host's layout "smallAscBlockWithQcTz": not part of this build */
    public static YardModel smallAscBlockWithQcTz() {
        throw unavailable("smallAscBlockWithQcTz");
    }

    /** @return the host's layout "smallAscBlockWithQcTzAndPlatform": not part of this build */
    public static YardModel smallAscBlockWithQcTzAndPlatform() {
        throw unavailable("smallAscBlockWithQcTzAndPlatform");
    }

    /** @return the host's layout "smallAscBlockWithStraddleTzAndQcTz": not part of this build */
    public static YardModel smallAscBlockWithStraddleTzAndQcTz() {
        throw unavailable("smallAscBlockWithStraddleTzAndQcTz");
    }

    /** @return the host's layout "smallTranstainerBlock": not part of this build */
    public static YardModel smallTranstainerBlock() {
        throw unavailable("smallTranstainerBlock");
    }

    /** @return the host's layout "threeAscBlocksWithStraddleTz": not part of this build */
    public static YardModel threeAscBlocksWithStraddleTz() {
        throw unavailable("threeAscBlocksWithStraddleTz");
    }

    /** @return the host's layout "threeTranstainerBlocks": not part of this build */
    public static YardModel threeTranstainerBlocks() {
        throw unavailable("threeTranstainerBlocks");
    }

    /** @return the host's layout "transtainerMegablock": not part of this build */
    public static YardModel transtainerMegablock() {
        throw unavailable("transtainerMegablock");
    }

    /** @return the host's layout "twoAscBlockWithMixedTypeEndTzs": not part of this build */
    public static YardModel twoAscBlockWithMixedTypeEndTzs() {
        throw unavailable("twoAscBlockWithMixedTypeEndTzs");
    }

    /** @return the host's layout "twoAscBlockWithStraddleTzAndQcTz": not part of this build */
    public static YardModel twoAscBlockWithStraddleTzAndQcTz() {
        throw unavailable("twoAscBlockWithStraddleTzAndQcTz");
    }

    /** @return the host's layout "twoAscBlocks": not part of this build */
    public static YardModel twoAscBlocks() {
        throw unavailable("twoAscBlocks");
    }

    /** @return the host's layout "twoAscBlocksWithQcTzAndPlatform": not part of this build */
    public static YardModel twoAscBlocksWithQcTzAndPlatform() {
        throw unavailable("twoAscBlocksWithQcTzAndPlatform");
    }

    /** @return the host's layout "twoAscBlocksWithStraddleTz": not part of this build */
    public static YardModel twoAscBlocksWithStraddleTz() {
        throw unavailable("twoAscBlocksWithStraddleTz");
    }

    /** @return the host's layout "twoMixedTranstainerBlocks": not part of this build */
    public static YardModel twoMixedTranstainerBlocks() {
        throw unavailable("twoMixedTranstainerBlocks");
    }

    /** @return the host's layout "twoRtgLanesWithoutTzs": not part of this build */
    public static YardModel twoRtgLanesWithoutTzs() {
        throw unavailable("twoRtgLanesWithoutTzs");
    }

    /** @return the host's layout "twoTranstainerBlocks": not part of this build */
    public static YardModel twoTranstainerBlocks() {
        throw unavailable("twoTranstainerBlocks");
    }

    /** @return the host's layout "twoTranstainerBlocksWithoutTzs": not part of this build */
    public static YardModel twoTranstainerBlocksWithoutTzs() {
        throw unavailable("twoTranstainerBlocksWithoutTzs");
    }

    private static UnsupportedOperationException unavailable(final String inLayout) {
        return new UnsupportedOperationException("The host's test yard layout " + inLayout + " is not part of this build");
    }
}
