package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's yard stack (a column of a section): only what this module calls. */
public class YardStack extends AbstractStack {

    private YardSection _section;
    private Boolean _acnskAllows40s;
    private boolean _asynchronousTp;
    private boolean _rack;
    private String _stackStatusChars;

    /** @return the bin as a yard stack, or null when it is none */
    public static YardStack downcast(final AbstractBin inBin) {
        return inBin instanceof YardStack ? HibernateApi.getInstance().downcast(inBin, YardStack.class) : null;
    }

    /** @return the yard stack with the given key, or null */
    public static YardStack hydrate(final Serializable inGkey) {
        return HibernateApi.getInstance().get(YardStack.class, inGkey);
    }

    /** @return a new stack of the section at the given column index (stored) */
    public static YardStack createYardStack(final YardSection inSection, final long inColumnIndex) {
        YardStack stack = new YardStack();
        stack._section = inSection;
        stack.setAstColIndex(inColumnIndex);
        stack.setAbnParentBin(inSection);
        inSection.addStack(stack);
        HibernateApi.getInstance().save(stack);
        return stack;
    }

    /** @return the stack of the section at the given column index, made (and stored) when there is none */
    public static YardStack updateOrCreateYardStack(final YardSection inSection, final long inColumnIndex) {
        YardStack stack = findYardStackFromSectionAndColumnIndex(inSection, inColumnIndex);
        return stack != null ? stack : createYardStack(inSection, inColumnIndex);
    }

    /** @return the stack of the section at the given column index, or null */
    public static YardStack findYardStackFromSectionAndColumnIndex(final YardSection inSection, final long inColumnIndex) {
        if (inSection == null) {
            return null;
        }
        for (YardStack stack : inSection.getStacks()) {
            if (stack.getAstColIndex() == inColumnIndex) {
                return stack;
            }
        }
        return null;
    }

    /** @return the keys of the stacks of the section with the given key */
    public static Serializable[] findAllYardStacksOwnedBySection(final Serializable inSectionGkey) {
        YardSection section = YardSection.hydrate(inSectionGkey);
        List<Serializable> keys = new ArrayList<>();
        if (section != null) {
            for (YardStack stack : section.getStacks()) {
                keys.add(stack.getPrimaryKey());
            }
        }
        return keys.toArray(new Serializable[0]);
    }

    /** @return the keys of the stacks of the given blocks whose row index lies within the bounds (included) */
    public static Long[] findStacksByBlockAndSectionRowIndexRange(final Serializable[] inBlockGkeys, final int inMinRow, final int inMaxRow) {
        List<Long> keys = new ArrayList<>();
        for (Serializable blockGkey : inBlockGkeys) {
            for (YardSection section : YardSection.findAllYardSectionsFromBlockGkey(blockGkey)) {
                if (section.getAsnRowIndex() >= inMinRow && section.getAsnRowIndex() <= inMaxRow) {
                    for (YardStack stack : section.getStacks()) {
                        keys.add((Long) stack.getPrimaryKey());
                    }
                }
            }
        }
        return keys.toArray(new Long[0]);
    }

    /** @return the key of the stack at the given row and column of the block with the given key, or null */
    public static Serializable getStackGkeyByRowAndColumn(final Serializable inBlockGkey, final long inRow, final long inColumn) {
        YardStack stack = findYardStackFromSectionAndColumnIndex(
                YardSection.findYardSectionFromBlockGkeyAndRowIndex(inBlockGkey, inRow), inColumn);
        return stack == null ? null : stack.getPrimaryKey();
    }

    /** @return the key of the stack in the next column of the same section, or null */
    public static Long getAdjacentColumnStackGkey(final YardStack inStack) {
        if (inStack == null) {
            return null;
        }
        YardStack adjacent = findYardStackFromSectionAndColumnIndex(inStack._section, inStack.getAstColIndex() + 1L);
        return adjacent == null ? null : (Long) adjacent.getPrimaryKey();
    }

    /** @return whether the two stacks lie in the same section (lane) */
    public static boolean isStackInSameTzLane(final Serializable inStackGkey1, final Serializable inStackGkey2) {
        YardStack stack1 = hydrate(inStackGkey1);
        YardStack stack2 = hydrate(inStackGkey2);
        return stack1 != null && stack2 != null && stack1._section != null && stack1._section == stack2._section;
    }

    /** @return the key of the stack at the given row and column offsets from this one in the same block, or null */
    public Serializable getAdjacentStackGkey(final int inRowOffset, final int inColumnOffset) {
        StackBlock block = getOwningBlock();
        if (block == null || _section == null) {
            return null;
        }
        AbstractStack stack = block.findStackByRowAndColumn(_section.getAsnRowIndex() + inRowOffset, getAstColIndex() + inColumnOffset);
        return stack == null ? null : stack.getPrimaryKey();
    }

    /** @return the stacks next to this one (one row or column away) in the same block */
    public List<AbstractStack> findAdjacentStacks() {
        List<AbstractStack> found = new ArrayList<>();
        StackBlock block = getOwningBlock();
        if (block != null && _section != null) {
            long row = _section.getAsnRowIndex();
            long column = getAstColIndex();
            for (AbstractStack stack : block.findStacksInLogicalArea(row - 1L, row + 1L, column - 1L, column + 1L)) {
                if (stack != this) {
                    found.add(stack);
                }
            }
        }
        return found;
    }

    /** @return the keys of the stacks of this stack's section (lane), this one included */
    public List<Serializable> collectBinsInSameLane() {
        List<Serializable> keys = new ArrayList<>();
        if (_section != null) {
            for (YardStack stack : _section.getStacks()) {
                keys.add(stack.getPrimaryKey());
            }
        }
        return keys;
    }

    /** @return the section the stack belongs to */
    public YardSection getYardSection() {
        return _section;
    }


    /** @return the block the stack belongs to, or null */
    public StackBlock getOwningBlock() {
        return _section == null ? null : StackBlock.downcast(_section.getOwningYardBlock());
    }



    /** @return whether the stack allows 40-foot containers */
    public Boolean getAcnskAllows40s() {
        return _acnskAllows40s;
    }

    /** Sets whether the stack allows 40-foot containers. */
    public void setAcnskAllows40s(final Boolean inAllows) {
        _acnskAllows40s = inAllows;
    }

    /** @return whether a container of basic length 40 may be stowed here */
    public boolean canStowBasicLength40() {
        return !Boolean.FALSE.equals(_acnskAllows40s);
    }

    /** @return whether the stack is an asynchronous transfer point */
    public boolean isAsynchronousTp() {
        return _asynchronousTp;
    }

    /** @return whether the stack is a rack */
    public boolean isRack() {
        return _rack;
    }

    /** Sets whether the stack is a rack. */
    public void setRack(final boolean inRack) {
        _rack = inRack;
    }

    /** @return the stack's status characters */
    public String getStackStatusChars() {
        return _stackStatusChars;
    }


    /** @return the tier index of the given tier name */
    public Long getTierIndexFromName(final String inTierName) {
        return inTierName == null ? null : Long.valueOf(inTierName.trim());
    }



    /** Sets the stack's name. */
    public void updateName(final String inName) {
        setAbnName(inName);
    }

    /** Sets the stack's alternative name. */
    public void updateNameAlt(final String inName) {
        setAbnNameAlt(inName);
    }

    /** Sets the stack's lowest tier index. */
    public void updateZIndexMin(final long inTier) {
        setAbnZIndexMin(inTier);
    }

    /** @return whether the name is the given index, written with or without leading zeros */
    static boolean sameIndexName(final String inName, final Long inIndex) {
        String name = inName.trim();
        if (inIndex == null || name.isEmpty() || !name.chars().allMatch(Character::isDigit)) {
            return false;
        }
        return Long.parseLong(name) == inIndex;
    }

    /** @return the stacks of the block with the given key, in section and column order of creation */
    public static List<YardStack> findYardStacksOwnedByBlock(final Serializable inBlockGkey) {
        List<YardStack> stacks = new ArrayList<>();
        for (YardSection section : YardSection.findAllYardSectionsFromBlockGkey(inBlockGkey)) {
            stacks.addAll(section.getStacks());
        }
        return stacks;
    }

    /** @return the keys of the stacks of the block with the given key */
    public static Serializable[] findAllYardStacksOwnedByBlock(final Serializable inBlockGkey) {
        List<Serializable> keys = new ArrayList<>();
        for (YardStack stack : findYardStacksOwnedByBlock(inBlockGkey)) {
            keys.add(stack.getPrimaryKey());
        }
        return keys.toArray(new Serializable[0]);
    }

    /**
     * @return the keys of the transfer zone's stacks past the row in the drive direction: higher rows when ascending,
     * lower rows when descending, all other rows for any other direction
     */
    public static Serializable[] findStackGkeysPastIndexByDriveDirectionInTransferZone(final Serializable inTzGkey, final int inRowIndex,
                                                                                       final TrafficDirectionEnum inDirection) {
        List<Serializable> keys = new ArrayList<>();
        for (YardStack stack : findYardStacksOwnedByBlock(inTzGkey)) {
            long row = stack._section.getAsnRowIndex();
            boolean past = TrafficDirectionEnum.ASCENDING.equals(inDirection) ? row > inRowIndex
                           : TrafficDirectionEnum.DESCENDING.equals(inDirection) ? row < inRowIndex : row != inRowIndex;
            if (past) {
                keys.add(stack.getPrimaryKey());
            }
        }
        return keys.toArray(new Serializable[0]);
    }

    /** Records the stack's ancestor bins. */
    public void createBinAncestors() {
        generateBinAncestors();
    }
}
