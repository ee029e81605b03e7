package com.talbero.yard.business.model;

import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's yard section (a row of a block): only what this module calls. */
public class YardSection extends AbstractSection {

    private AbstractYardBlock _block;
    private SectionDoorDirectionEnum _acnsnDefaultDoorDirections;
    private SectionLengthsAllowedEnum _acnsnLengthsAllowed;
    private Double _yrdsctnSectionLengthCm;
    private final List<YardStack> _stacks = new ArrayList<>();

    /** @return the bin as a yard section, or null when it is none */
    public static YardSection downcast(final AbstractBin inBin) {
        return inBin instanceof YardSection ? HibernateApi.getInstance().downcast(inBin, YardSection.class) : null;
    }

    /** @return the yard section with the given key, or null */
    public static YardSection hydrate(final Serializable inGkey) {
        return HibernateApi.getInstance().get(YardSection.class, inGkey);
    }

    /** @return the section of the block at the given row index, made (and stored) when there is none */
    public static YardSection findOrCreateYardSection(final StackBlock inBlock, final long inRowIndex, final boolean inCreateIfMissing) {
        YardSection section = findYardSectionFromBlockAndRowIndex(inBlock, inRowIndex);
        if (section == null && inCreateIfMissing) {
            section = new YardSection();
            section._block = inBlock;
            section.setAsnRowIndex(inRowIndex);
            section.setAbnParentBin(inBlock);
            inBlock.addSection(section);
            HibernateApi.getInstance().save(section);
        }
        return section;
    }

    /** @return the section of the block at the given row index, or null */
    public static YardSection findYardSectionFromBlockAndRowIndex(final AbstractBin inBlock, final long inRowIndex) {
        AbstractYardBlock block = AbstractYardBlock.downcast(inBlock);
        if (block == null) {
            return null;
        }
        for (YardSection section : block.getSections()) {
            if (section.getAsnRowIndex() == inRowIndex) {
                return section;
            }
        }
        return null;
    }

    /** @return the section of the block with the given key at the given row index, or null */
    public static YardSection findYardSectionFromBlockGkeyAndRowIndex(final Serializable inBlockGkey, final long inRowIndex) {
        return findYardSectionFromBlockAndRowIndex(HibernateApi.getInstance().get(AbstractYardBlock.class, inBlockGkey), inRowIndex);
    }

    /** @return the section of the block with the given row name, or null */
    public static YardSection findYardSectionFromBlockAndRowName(final AbstractYardBlock inBlock, final String inRowName) {
        if (inBlock == null || inRowName == null) {
            return null;
        }
        for (YardSection section : inBlock.getSections()) {
            if (YardStack.sameIndexName(inRowName, section.getAsnRowIndex())) {
                return section;
            }
        }
        return null;
    }

    /** @return the sections of the block with the given key */
    public static List<YardSection> findAllYardSectionsFromBlockGkey(final Serializable inBlockGkey) {
        AbstractYardBlock block = HibernateApi.getInstance().get(AbstractYardBlock.class, inBlockGkey);
        return block == null ? new ArrayList<>() : new ArrayList<>(block.getSections());
    }

    /** @return the keys of the sections of the block with the given key */
    public static Serializable[] findAllSectionGkeys(final long inBlockGkey) {
        List<Serializable> keys = new ArrayList<>();
        for (YardSection section : findAllYardSectionsFromBlockGkey(inBlockGkey)) {
            keys.add(section.getPrimaryKey());
        }
        return keys.toArray(new Serializable[0]);
    }

    /** @return the stack of this section with the given column name, or null */
    public YardStack findYardStackFromColumnString(final String inColumnName) {
        if (inColumnName == null) {
            return null;
        }
        for (YardStack stack : _stacks) {
            if (YardStack.sameIndexName(inColumnName, stack.getAstColIndex())) {
                return stack;
            }
        }
        return null;
    }

    /** @return the block the section belongs to */
    public AbstractYardBlock getOwningYardBlock() {
        return _block;
    }



    /** @return the standard name of the row */
    public String getAsnRowNameStandard() {
        return getAsnRowIndex() == null ? null : String.valueOf(getAsnRowIndex());
    }





    /** @return the default door directions */
    public SectionDoorDirectionEnum getAcnsnDefaultDoorDirections() {
        return _acnsnDefaultDoorDirections;
    }

    /** Sets the default door directions. */
    public void setAcnsnDefaultDoorDirections(final SectionDoorDirectionEnum inValue) {
        _acnsnDefaultDoorDirections = inValue;
    }

    /** Sets the default door directions. */
    public void updateAcnsnDefaultDoorDirections(final SectionDoorDirectionEnum inValue) {
        _acnsnDefaultDoorDirections = inValue;
    }

    /** @return the container lengths allowed */
    public SectionLengthsAllowedEnum getAcnsnLengthsAllowed() {
        return _acnsnLengthsAllowed;
    }

    /** Sets the container lengths allowed. */
    public void setAcnsnLengthsAllowed(final SectionLengthsAllowedEnum inValue) {
        _acnsnLengthsAllowed = inValue;
    }



    /** @return the section's length in cm */
    public Double getYrdsctnSectionLengthCm() {
        return _yrdsctnSectionLengthCm;
    }

    /** Sets the section's length in cm. */
    public void setYrdsctnSectionLengthCm(final Double inLength) {
        _yrdsctnSectionLengthCm = inLength;
    }

    List<YardStack> getStacks() {
        return _stacks;
    }

    void addStack(final YardStack inStack) {
        _stacks.add(inStack);
    }
}
