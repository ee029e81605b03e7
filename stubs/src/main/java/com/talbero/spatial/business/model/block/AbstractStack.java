package com.talbero.spatial.business.model.block;

import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the host platform's AbstractStack bin (a column of a section): only what this module calls. */
public abstract class AbstractStack extends AbstractBin {

    private Long _astColIndex;

    /** Orders bins by their column index (stacks without one, and other bins, last). */
    public static class ColIndexComparator implements Comparator<AbstractBin>, Serializable {

        @Override
        public int compare(final AbstractBin inFirst, final AbstractBin inSecond) {
            Long first = inFirst instanceof AbstractStack ? ((AbstractStack) inFirst).getAstColIndex() : null;
            Long second = inSecond instanceof AbstractStack ? ((AbstractStack) inSecond).getAstColIndex() : null;
            return Comparator.nullsLast(Comparator.<Long>naturalOrder()).compare(first, second);
        }
    }

    /** @return the column index */
    public Long getAstColIndex() {
        return _astColIndex;
    }

    /** Sets the column index. */
    public void setAstColIndex(final Long inColumnIndex) {
        _astColIndex = inColumnIndex;
    }

    /** @return the column's name of the given kind */
    @Nullable
    public String getColumnName(@Nullable final BinNameTypeEnum inNameType) {
        return getBinName(inNameType);
    }

    /** @return the internal name of the stack: the names of the given kind of its block, its section and itself run together */
    @NotNull
    public String computeInternalBinName(@Nullable final BinNameTypeEnum inNameType) {
        AbstractSection section = loadAndGetParentAbstractSection();
        AbstractBin block = section == null ? null : section.getAbnParentBin();
        return BinModelHelper.computeModelInternalBinName(block == null ? "" : String.valueOf(block.getBinName(inNameType)),
                                                         section == null ? "" : String.valueOf(section.getBinName(inNameType)), String.valueOf(getBinName(inNameType)));
    }

    /** @return the parent bin as a section, or null */
    @Nullable
    public AbstractSection loadAndGetParentAbstractSection() {
        AbstractBin parent = getAbnParentBin();
        return parent instanceof AbstractSection ? (AbstractSection) parent : null;
    }

    /** @return the stacks of the row this stack's row is paired into, at the same column */
    @NotNull
    public List<AbstractStack> findStacksOverhungByThisStack() {
        List<AbstractStack> result = new ArrayList<>();
        AbstractSection section = loadAndGetParentAbstractSection();
        if (section == null || section.getAsnRowPairedInto() == null || section.getAbnParentBin() == null || _astColIndex == null) {
            return result;
        }
        for (AbstractSection sibling : AbstractBlock.sectionsOf(section.getAbnParentBin())) {
            if (section.getAsnRowPairedInto().equals(sibling.getAsnRowIndex())) {
                AbstractStack stack = sibling.findStackFromColIndex(_astColIndex);
                if (stack != null) {
                    result.add(stack);
                }
            }
        }
        return result;
    }
}
