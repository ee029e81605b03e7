package com.talbero.spatial.business.model.block;

import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.Position;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;

/** Stand-in for the host platform's bin model helper: only what this module calls. */
public final class BinModelHelper {

    private BinModelHelper() {
    }

    /** @return the block the bin is or lies in, or null */
    @Nullable
    public static AbstractBlock getBlockFromModelBin(@Nullable final AbstractBin inBin) {
        for (AbstractBin bin = inBin; bin != null; bin = bin.getAbnParentBin()) {
            if (bin instanceof AbstractBlock) {
                return (AbstractBlock) bin;
            }
        }
        return null;
    }

    /** @return the lowest column index of the section's stacks */
    public static long getMinColumn(@NotNull final AbstractSection inSection) {
        return inSection.getMinColumn();
    }

    /** @return the highest column index of the section's stacks */
    public static long getMaxColumn(@NotNull final AbstractSection inSection) {
        return inSection.getMaxColumn();
    }

    /** @return the internal name of a bin of a model: the names of its block, section and stack run together */
    @NotNull
    public static String computeModelInternalBinName(@NotNull final String inBlockName, @NotNull final String inSectionName, @NotNull final String inStackName) {
        return inBlockName + inSectionName + inStackName;
    }

    /**
     * @return how the row index of the section of the first position compares with that of the second (negative when lower),
     * or empty when either has no section with a row index
     */
    @NotNull
    public static Optional<Integer> compareSectionIndex(@NotNull final Position inFirst, @NotNull final Position inSecond) {
        Long first = sectionRowIndex(inFirst.getPosBin());
        Long second = sectionRowIndex(inSecond.getPosBin());
        return first == null || second == null ? Optional.empty() : Optional.of(first.compareTo(second));
    }

    @Nullable
    private static Long sectionRowIndex(@Nullable final AbstractBin inBin) {
        for (AbstractBin bin = inBin; bin != null; bin = bin.getAbnParentBin()) {
            if (bin instanceof AbstractSection) {
                return ((AbstractSection) bin).getAsnRowIndex();
            }
        }
        return null;
    }
}
