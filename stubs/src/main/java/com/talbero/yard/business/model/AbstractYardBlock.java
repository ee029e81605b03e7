package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for the host platform's yard block (a block of a yard bin model): only what this module calls. */
public abstract class AbstractYardBlock extends AbstractBlock {

    private YardBlockTypeEnum _ayblkBlockType;
    private YardBlockPurposeEnum _ayblkBlockPurpose;
    private YardBinModel _yardBinModel;
    private String _ayblkLabelSchemeHost;
    private String _ayblkLabelUIFullPosition;
    private Date _abnCreated;
    private String _ayblkCodeChars = "        ";
    private final List<YardSection> _sections = new ArrayList<>();

    /** @return the bin as a yard block, or null when it is none */
    public static AbstractYardBlock downcast(final AbstractBin inBin) {
        return inBin instanceof AbstractYardBlock ? HibernateApi.getInstance().downcast(inBin, AbstractYardBlock.class) : null;
    }

    /** @return the block of the given name in the model, or null */
    public static AbstractYardBlock findAbstractYardBlock(final YardBinModel inModel, final String inName) {
        return inModel == null ? null : inModel.findYardBlockFromCode(inName);
    }

    /** @return whether the bin is a block worked by automated equipment */
    public static boolean isBlockAutomated(final AbstractBin inBin) {
        AbstractYardBlock block = downcast(inBin);
        return block != null && YardBlockTypeEnum.ASC.equals(block.getAyblkBlockType());
    }

    /** @return when the block was made */
    public Date getAbnCreated() {
        return _abnCreated;
    }

    /** @return the block type */
    public YardBlockTypeEnum getAyblkBlockType() {
        return _ayblkBlockType;
    }

    /** Sets the block type. */
    public void setAyblkBlockType(final YardBlockTypeEnum inType) {
        _ayblkBlockType = inType;
    }

    /** @return the block purpose */
    public YardBlockPurposeEnum getAyblkBlockPurpose() {
        return _ayblkBlockPurpose;
    }

    /** Sets the block purpose. */
    public void setAyblkBlockPurpose(final YardBlockPurposeEnum inPurpose) {
        _ayblkBlockPurpose = inPurpose;
    }

    /** @return the position label scheme of the block */
    public String getAyblkLabelSchemeHost() {
        return _ayblkLabelSchemeHost;
    }

    /** Sets the position label scheme of the block. */
    public void setAyblkLabelSchemeHost(final String inScheme) {
        _ayblkLabelSchemeHost = inScheme;
    }

    /** @return the label scheme of the full UI position */
    public String getAyblkLabelUIFullPosition() {
        return _ayblkLabelUIFullPosition;
    }

    /** Sets the label scheme of the full UI position. */
    public void setAyblkLabelUIFullPosition(final String inScheme) {
        _ayblkLabelUIFullPosition = inScheme;
    }

    /** @return the block's code characters */
    public String getAyblkCodeChars() {
        return _ayblkCodeChars;
    }

    /** Sets the block's code characters. */
    public void setAyblkCodeChars(final String inChars) {
        _ayblkCodeChars = inChars == null ? "" : inChars;
    }

    /** @return the code character at the given index (a blank past the end) */
    public char getBlockCodeChar(final int inIndex) {
        return inIndex < _ayblkCodeChars.length() ? _ayblkCodeChars.charAt(inIndex) : ' ';
    }

    /** Sets the code character at the given index, padding with blanks up to it. */
    public void updateBlockCodeChar(final int inIndex, final char inChar) {
        StringBuilder chars = new StringBuilder(_ayblkCodeChars);
        while (chars.length() <= inIndex) {
            chars.append(' ');
        }
        chars.setCharAt(inIndex, inChar);
        _ayblkCodeChars = chars.toString();
    }


    void setBlockName(final String inName) {
        setAbnName(inName);
        if (_abnCreated == null) {
            _abnCreated = new Date();
        }
    }

    /** @return the lowest row index of the block's sections (0 when it has none) */
    public long getMinRow() {
        long min = Long.MAX_VALUE;
        for (YardSection section : _sections) {
            min = Math.min(min, section.getAsnRowIndex());
        }
        return _sections.isEmpty() ? 0L : min;
    }

    /** @return the highest row index of the block's sections (0 when it has none) */
    public long getMaxRow() {
        long max = Long.MIN_VALUE;
        for (YardSection section : _sections) {
            max = Math.max(max, section.getAsnRowIndex());
        }
        return _sections.isEmpty() ? 0L : max;
    }

    /** @return the lowest column index of the block's stacks (0 when it has none) */
    public long getMinColumn() {
        long min = Long.MAX_VALUE;
        for (YardSection section : _sections) {
            for (YardStack stack : section.getStacks()) {
                min = Math.min(min, stack.getAstColIndex());
            }
        }
        return min == Long.MAX_VALUE ? 0L : min;
    }

    /** @return the highest column index of the block's stacks (0 when it has none) */
    public long getMaxColumn() {
        long max = Long.MIN_VALUE;
        for (YardSection section : _sections) {
            for (YardStack stack : section.getStacks()) {
                max = Math.max(max, stack.getAstColIndex());
            }
        }
        return max == Long.MIN_VALUE ? 0L : max;
    }

    /** Sets the lowest tier index. */
    public void updateZIndexMin(final long inTier) {
        setAbnZIndexMin(inTier);
    }

    /** Sets the highest tier index. */
    public void updateZIndexMax(final long inTier) {
        setAbnZIndexMax(inTier);
    }


    /** @return the tier index of the given tier name */
    public long getTierIndexFromName(final String inTierName) {
        return Long.parseLong(inTierName.trim());
    }

    /** @return whether this is a logical block (one without stacks of its own) */
    public abstract boolean isLogicalBlock();

    /** @return whether this is a straddle-carrier block */
    public boolean isStraddleBlock() {
        return YardBlockTypeEnum.STRADDLE.equals(_ayblkBlockType);
    }

    /** @return whether this is a transfer-zone block */
    public boolean isTransferZoneBlock() {
        return YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(_ayblkBlockType)
               || YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER.equals(_ayblkBlockType)
               || YardBlockTypeEnum.TRANSFER_ZONE_WHEELED.equals(_ayblkBlockType);
    }

    /** @return the sections of the block, in row order of creation */
    List<YardSection> getSections() {
        return _sections;
    }

    YardBinModel getYardBinModel() {
        return _yardBinModel;
    }

    void setYardBinModel(final YardBinModel inModel) {
        _yardBinModel = inModel;
    }

    void addSection(final YardSection inSection) {
        _sections.add(inSection);
    }

    /** @return whether the block has a descendant bin of the type */
    public boolean descendantsOfBinTypeExist(final BinType inBinType) {
        return !findDescendantsOfBinType(inBinType).isEmpty();
    }

    /** Records the block's ancestor bins. */
    public void createBinAncestors() {
        generateBinAncestors();
    }
}
