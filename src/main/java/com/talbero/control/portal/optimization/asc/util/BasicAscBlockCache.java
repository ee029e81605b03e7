package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Everything is looked up once in the constructor, and later calls only read the maps built there.
 * The collections it hands out are unmodifiable wrappers.
 */
public class BasicAscBlockCache implements IAscBlockCache {
    public BasicAscBlockCache(Yard inYard, StackBlock inMainStowageBlock) {
        _yard = inYard;
        _mainStowageBlock = inMainStowageBlock;
        _yardBinModel = HibernateApi.getInstance().downcast(inMainStowageBlock.getAbnParentBin(), YardBinModel.class);

        // Build the list of TZ Blocks

        _tzAssociationMap = findTransferZones(_mainStowageBlock);
        // The order of this list follows HashMap key iteration, not the order the associations
        // were found in.
        _tzBlocks = Collections.unmodifiableList(new LinkedList<StackBlock>(_tzAssociationMap.keySet()));

        // The transfer zone blocks come first and the main stowage block is appended last.
        List<StackBlock> allBlocks = new LinkedList<StackBlock>(_tzAssociationMap.keySet());
        allBlocks.add(_mainStowageBlock);
        _allBlocks = Collections.unmodifiableList(allBlocks);

        _blockToStackMap = new HashMap<Serializable, Collection<YardStack>>();
        _stackMap = new HashMap<Serializable, YardStack>();
        for (StackBlock b : _allBlocks) {
            Collection<YardStack> yardStacks = findYardStacks(b);
            // Index each YardStack by its gkey.
            for (YardStack stack : yardStacks) {
                // Keyed by stack gkey. A stack found in more than one block keeps a single entry,
                // from the last block processed.
                _stackMap.put(stack.getAbnGkey(), stack);
            }
            // Keyed by block gkey, while _tzAssociationMap is keyed by the StackBlock object
            // itself.
            _blockToStackMap.put(b.getAbnGkey(), Collections.unmodifiableCollection(yardStacks));
        }


        // Cache the coordinate transform for main stowage block
        _transform = AscSchedulerUtils.createCoordinateTransformForStackBlock(inMainStowageBlock);
    }

    /**
     * Returns the Yard that we're operating in.
     *
     * @return yard
     */
    @Override
    public Yard getYard() {
        return _yard;
    }

    /**
     * Returns the yard bin model that is the parent of the main stowage block.
     *
     * @return yard bin model
     */
    @Override
    public YardBinModel getYardBinModel() {
        return _yardBinModel;
    }

    @Override
    public List<StackBlock> getAllBlocks() {
        return _allBlocks;
    }

    /**
     * Returns the list of transfer zone blocks associated with the main stowage block.
     * @return TZ blocks
     */
    @Override
    public List<StackBlock> getTransferZoneBlocks() {
        return _tzBlocks;
    }

    /**
     * Returns the default stowage block.
     *
     * @return main stowage block
     */
    @Override
    public StackBlock getMainStowageBlock() {
        return _mainStowageBlock;
    }

    /**
     * Returns the YardStacks within the main stowage bin.
     *
     * @return list of yard stacks in main stowage bin
     */
    @Override
    public Collection<YardStack> getYardStacksInMainStowageBin() {
        // This entry is always present, because the main stowage block is in _allBlocks.
        return _blockToStackMap.get(_mainStowageBlock.getAbnGkey());
    }

    /**
     * Returns the YardStacks within given stack block.
     *
     * @return list of yard stacks in input stack block
     */
    @Override
    public Collection<YardStack> getYardStacksInBlock(StackBlock inBlock) {
        // Returns null for a block that is neither the main stowage block nor one of its transfer
        // zone blocks.
        return _blockToStackMap.get(inBlock.getAbnGkey());
    }

    @Override
    public Collection<YardStack> getAllYardStacks() {
        return Collections.unmodifiableCollection(_stackMap.values());
    }

    @Override
    public YardStack getYardStack(Serializable inBinGkey) {
        // Returns null for a gkey not found in any cached block.
        return _stackMap.get(inBinGkey);
    }

    /**
     * Gets the TZ block enum associated with the input block, or NONE if the block is not a transfer zone.
     *
     * @param inBlock the stack block to query
     * @return TZ block association enum
     */
    @Override
    public TZBlockAssociationEnum getTzBlockAssociation(StackBlock inBlock) {
        TZBlockAssociationEnum e = _tzAssociationMap.get(inBlock);
        // A null lookup, meaning the block has no association, is mapped to NONE, so callers never
        // get null.
        return e == null ? TZBlockAssociationEnum.NONE : e;
    }

    /**
     * Gets the coordinate transform cached for the main stowage block.
     *
     * @return transformation function
     */
    @Override
    public AscBinModelCoordinateTransform getCoordinateTransform() {
        return _transform;
    }

    /**
     * Helper function to find the transfer zones for the Main Stowage Bin. Looks up all the {@link TransferZoneAssociation} object instances that correspond to the input
     * bin, or returns an empty map if we cannot find any associations.
     *
     * @param inMainStowageBlock stack block to query
     * @return the transfer zones for this bin
     */
    @SuppressWarnings("unchecked")
    static Map<StackBlock, TZBlockAssociationEnum> findTransferZones(StackBlock inMainStowageBlock) {
        Map<StackBlock, TZBlockAssociationEnum> map = new HashMap<StackBlock, TZBlockAssociationEnum>();

        HibernateApi hapi = HibernateApi.getInstance();
        List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inMainStowageBlock);
        for (TransferZoneAssociation tz : tzList) {
            AbstractBin tzBin = tz.getTzaTransferZoneBin();
            StackBlock stackBlock = hapi.downcast(tzBin, StackBlock.class);
            // If two associations point at the same transfer zone bin, the later location
            // overwrites the earlier one.
            map.put(stackBlock, tz.getTzaLocation());
        }

        return map;
    }


    /**
     * Gets the yard stacks found within the logical row and column range of the given block.
     *
     * @param inBlock the stack block to query
     * @return yard stacks in stack block
     */
    static Collection<YardStack> findYardStacks(StackBlock inBlock) {
        HibernateApi hapi = HibernateApi.getInstance();
        // A HashSet, so a stack returned more than once by the area query is kept only once.
        Collection<YardStack> stacks = new HashSet<YardStack>();
        // The query covers the block's own full logical row and column range, minimum to maximum
        // inclusive of both bounds.
        for (AbstractStack myStack : inBlock.findStacksInLogicalArea(inBlock.getMinRow(), inBlock.getMaxRow(),
                inBlock.getMinColumn(), inBlock.getMaxColumn())) {
            stacks.add(hapi.downcast(myStack, YardStack.class));
        }
        return stacks;
    }


    private final Yard _yard;
    private final YardBinModel _yardBinModel;
    private final StackBlock _mainStowageBlock;
    private final List<StackBlock> _allBlocks;
    private final List<StackBlock> _tzBlocks;
    private final Map<StackBlock, TZBlockAssociationEnum> _tzAssociationMap;
    private final Map<Serializable, Collection<YardStack>> _blockToStackMap;
    private final Map<Serializable, YardStack> _stackMap;
    private final AscBinModelCoordinateTransform _transform;

}
