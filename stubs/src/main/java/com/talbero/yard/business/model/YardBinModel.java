package com.talbero.yard.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Stand-in for the host platform's yard bin model (the root bin of a yard's blocks): only what this module calls. */
public class YardBinModel extends AbstractBin {

    /** Length of a 20-foot section in cm. */
    public static final double SECTION_LENGTH_20_FEET_IN_CM = 20 * 30.48;
    /** Length of a 40-foot section in cm. */
    public static final double SECTION_LENGTH_40_FEET_IN_CM = 40 * 30.48;

    private static final List<YardBinModel> MODELS = new ArrayList<>();

    private String _code;
    private Yard _yrdmdlOwningYard;
    private final Map<String, AbstractYardBlock> _blocks = new LinkedHashMap<>();

    /** @return the bin as a yard bin model, or null when it is none */
    public static YardBinModel downcast(final AbstractBin inBin) {
        return inBin instanceof YardBinModel ? HibernateApi.getInstance().downcast(inBin, YardBinModel.class) : null;
    }

    /** @return the bin model of the thread's yard */
    public static YardBinModel getContextYardBinModel() {
        Yard yard = ContextHelper.getThreadYard();
        return yard == null ? null : downcast(yard.getYrdBinModel());
    }

    /** @return the model of the given code owned by the yard, made (and stored) when there is none */
    public static YardBinModel findOrCreateYardBinModel(final String inCode, final Yard inYard) {
        YardBinModel model = findYardBinModelFromYardCodeAndOwner(inCode, inYard);
        if (model == null) {
            model = new YardBinModel();
            model._code = inCode;
            model._yrdmdlOwningYard = inYard;
            synchronized (MODELS) {
                MODELS.add(model);
            }
            HibernateApi.getInstance().save(model);
        }
        return model;
    }

    /** @return the model of the given code owned by the yard, or null */
    public static YardBinModel findYardBinModelFromYardCodeAndOwner(final String inCode, final Yard inYard) {
        synchronized (MODELS) {
            for (YardBinModel model : MODELS) {
                if (Objects.equals(model._code, inCode) && model._yrdmdlOwningYard == inYard) {
                    return model;
                }
            }
        }
        return null;
    }

    /** @return the yard that owns the model */
    public Yard getYrdmdlOwningYard() {
        return _yrdmdlOwningYard;
    }

    /** @return the block of the given code, or null */
    public AbstractYardBlock findYardBlockFromCode(final String inCode) {
        synchronized (_blocks) {
            return _blocks.get(inCode);
        }
    }

    /** @return the bin named by the block, row and column names: the stack, else the section, else the block; or null */
    public AbstractBin findBinFromComponents(final String inBlock, final String inRow, final String inColumn) {
        AbstractYardBlock block = findYardBlockFromCode(inBlock);
        if (block == null || inRow == null) {
            return block;
        }
        YardSection section = YardSection.findYardSectionFromBlockAndRowName(block, inRow);
        if (section == null || inColumn == null) {
            return section;
        }
        return section.findYardStackFromColumnString(inColumn);
    }

    /** @return the logical blocks of the model with the given purpose */
    public List<AbstractYardBlock> findLogicalBlocksWithPurpose(final YardBlockPurposeEnum inPurpose) {
        List<AbstractYardBlock> found = new ArrayList<>();
        for (AbstractYardBlock block : getBlocks()) {
            if (block.isLogicalBlock() && inPurpose.equals(block.getAyblkBlockPurpose())) {
                found.add(block);
            }
        }
        return found;
    }

    /** @return where the transfer zone that holds the bin lies against its stowage block */
    public TZBlockAssociationEnum getBinTZBlockAssociationEnum(final AbstractBin inBin) {
        return TransferZoneAssociation.getTZAssociationEnum(inBin);
    }

    List<AbstractYardBlock> getBlocks() {
        synchronized (_blocks) {
            return new ArrayList<>(_blocks.values());
        }
    }

    void addBlock(final AbstractYardBlock inBlock) {
        synchronized (_blocks) {
            _blocks.put(inBlock.getBlockName(), inBlock);
        }
        inBlock.setYardBinModel(this);
        inBlock.setAbnParentBin(this);
    }

    /** @return the first apron block (a logical block of purpose APRN) of the model with the given key, or null */
    public static AbstractBin findApronBlock(final Serializable inModelGkey) {
        YardBinModel model = HibernateApi.getInstance().get(YardBinModel.class, inModelGkey);
        if (model == null) {
            return null;
        }
        List<AbstractYardBlock> aprons = model.findLogicalBlocksWithPurpose(YardBlockPurposeEnum.APRN);
        return aprons.isEmpty() ? null : aprons.get(0);
    }

    /** @return the first apron block of the model with the given key, or null */
    public static AbstractBin fetchApronBlock(final Serializable inModelGkey) {
        return findApronBlock(inModelGkey);
    }

    /** @return whether the named block of the model with the given key is an apron block */
    public static boolean isApronBlock(final Serializable inModelGkey, final String inBlockName) {
        YardBinModel model = HibernateApi.getInstance().get(YardBinModel.class, inModelGkey);
        AbstractYardBlock block = model == null ? null : model.findYardBlockFromCode(inBlockName);
        return block != null && block.isLogicalBlock() && YardBlockPurposeEnum.APRN.equals(block.getAyblkBlockPurpose());
    }

    /** @return the stored bins below the model (the context does not narrow them) */
    public List<AbstractBin> findOwnedBins(@Nullable final BinContext inBinContext) {
        return findAllDescendants();
    }
}
