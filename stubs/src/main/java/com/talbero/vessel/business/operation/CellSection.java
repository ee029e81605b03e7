package com.talbero.vessel.business.operation;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's cell section (a bay of a ship block): only what this module calls. */
public class CellSection extends AbstractSection {

    /** @return the row (bay) index as a name of at least two digits, padded with zeros */
    @NotNull
    public static String calcPaddedRowName(final long inRowIndex) {
        return String.format("%02d", inRowIndex);
    }

    /** @return the row (bay) name padded with zeros to at least two characters (a null name gives an empty one) */
    @NotNull
    public static String calcPaddedRowName(@Nullable final String inRowName) {
        String name = inRowName == null ? "" : inRowName.trim();
        return name.length() >= 2 ? name : "00".substring(name.length()) + name;
    }

    /** @return the section of the block at the given row index, made when there is none and asked for (the borders are kept for callers) */
    @Nullable
    public static CellSection findOrCreateCellSection(@NotNull final ShipBlock inBlock, final long inRowIndex, final long inFloor, final long inBorderAftRow,
                                                      final long inBorderPortColumn, final long inBorderStarboardColumn, final boolean inCreate) {
        for (AbstractBin bin : inBlock.findAllDescendants()) {
            if (bin instanceof CellSection && inBlock.equals(bin.getAbnParentBin()) && Long.valueOf(inRowIndex).equals(((CellSection) bin).getAsnRowIndex())) {
                return (CellSection) bin;
            }
        }
        if (!inCreate) {
            return null;
        }
        CellSection section = new CellSection();
        section.setAbnParentBin(inBlock);
        section.setAsnRowIndex(inRowIndex);
        section.setAbnName(calcPaddedRowName(inRowIndex));
        HibernateApi.getInstance().save(section);
        return section;
    }

    /** @return the groove of the given column: the column index itself */
    public long column2Groove(final long inColumnIndex) {
        return inColumnIndex;
    }

    /** @return the bay's name of the given kind */
    @Nullable
    public String getUserRowName(@Nullable final BinNameTypeEnum inNameType) {
        return getRowName(inNameType);
    }
}
