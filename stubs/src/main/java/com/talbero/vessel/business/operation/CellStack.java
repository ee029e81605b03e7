package com.talbero.vessel.business.operation;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's cell stack (a row of a ship bay): only what this module calls. */
public class CellStack extends AbstractStack {

    private Long _cstkGroove;

    /** @return the stack of the section at the given column index, made when there is none, with the given tier range and groove */
    @NotNull
    public static CellStack updateOrCreateCellStack(@NotNull final CellSection inSection, final long inColumnIndex, final long inTierIndexMin,
                                                    final long inTierIndexMax, final long inGroove) {
        CellStack stack = null;
        for (AbstractBin bin : inSection.findAllDescendants()) {
            if (bin instanceof CellStack && inSection.equals(bin.getAbnParentBin()) && Long.valueOf(inColumnIndex).equals(((CellStack) bin).getAstColIndex())) {
                stack = (CellStack) bin;
            }
        }
        if (stack == null) {
            stack = new CellStack();
            stack.setAbnParentBin(inSection);
            stack.setAstColIndex(inColumnIndex);
            stack.setAbnName(String.format("%02d", inColumnIndex));
        }
        stack.setAbnZIndexMin(inTierIndexMin);
        stack.setAbnZIndexMax(inTierIndexMax);
        stack.setCstkGroove(inGroove);
        HibernateApi.getInstance().save(stack);
        return stack;
    }

    /** Sets the cstk groove. */
    public void setCstkGroove(final Long inValue) {
        _cstkGroove = inValue;
    }
}
