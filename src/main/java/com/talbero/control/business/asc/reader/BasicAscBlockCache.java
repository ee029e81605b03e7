/*
 * Gathers, for one main stowage block, the blocks linked to it as transfer zones and the yard
 * stacks inside those blocks, so later lookups are served from memory. The constructor resolves
 * the bin model and the transfer zone associations at once. Stack loading waits for
 * initAllStackBlocks or initTzStackBlocks, and until one of them runs every stack lookup gives
 * null or an empty view. Stack lists are keyed by block gkey, single stacks by their own gkey, and
 * transfer zone roles by the block object itself.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.model.Yard;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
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
 *
 * Concrete implementation of {@link IAscBlockCache}.
 * 
 */
public class BasicAscBlockCache implements IAscBlockCache {

    /**
     * Constructor. Assumes that inMainStowageBlock is valid
     * @param inYard the yard
     * @param inMainStowageBlock the stowage block
     * @param inHapi the hibernate api
     */
    public BasicAscBlockCache(Yard inYard, StackBlock inMainStowageBlock, HibernateApi inHapi) {
        _yard = inYard;
        _mainStowageBlock = inMainStowageBlock;
        _hapi = inHapi;
        // The bin model is the main block's parent bin, converted through the Hibernate API's
        // downcast rather than a plain Java cast.
        _yardBinModel = (YardBinModel) _hapi.downcast(_mainStowageBlock.getAbnParentBin(), YardBinModel.class);
        // Associations are read once, here; nothing in this class reads them again afterwards.
        _tzAssociationMap = findTransferZones(_mainStowageBlock);
        // HashMap key order is unspecified, so the transfer zone blocks follow no defined order in
        // this list.
        _tzBlocks = Collections.unmodifiableList(new LinkedList<StackBlock>(_tzAssociationMap.keySet()));
        List<StackBlock> allBlocks = new LinkedList<StackBlock>(_tzAssociationMap.keySet());
        // The main block is appended after the transfer zone blocks, so it is always last in
        // _allBlocks, which sets the search order in getOwningBlock.
        allBlocks.add(_mainStowageBlock);
        _allBlocks = Collections.unmodifiableList(allBlocks);
        // Both stack maps start empty and are filled only by preloadYardStacks.
        _blockToStackMap = new HashMap<Serializable, Collection<YardStack>>();
        _stackMap = new HashMap<Serializable, YardStack>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IAscBlockCache initAllStackBlocks() {
        preloadYardStacks(_allBlocks);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IAscBlockCache initTzStackBlocks() {
        // Loads only blocks found through transfer zone associations, so the main block's stacks
        // stay unloaded here unless it is itself one of those blocks.
        preloadYardStacks(_tzBlocks);
        return this;
    }

    /**
     *
     * Preload all the yard stacks associated with passed stack blocks, allowing fast retrieval at runtime.
     *
     * @param inStackBlocks the blocks to query
     */
    private void preloadYardStacks(Collection<StackBlock> inStackBlocks) {
        for (StackBlock b : inStackBlocks) {
            Collection<YardStack> yardStacks = findYardStacks(b);
            for (YardStack stack : yardStacks) {
                // A stack returned for more than one block keeps a single entry, the one from the
                // block loaded last; running both init methods just writes the same entries again.
                _stackMap.put(stack.getAbnGkey(), stack);
            }
            // The stored value is a read-only view over the set built in findYardStacks, which is
            // not referenced anywhere else.
            _blockToStackMap.put(b.getAbnGkey(), Collections.unmodifiableCollection(yardStacks));
        }
    }

    /**
     * Simple helper to find the stacks in a {@link StackBlock}.
     *
     * @param inBlock the block.
     * @return  the list of stacks
     */
    private Collection<YardStack> findYardStacks(StackBlock inBlock) {
        // The HashSet drops any stack the area query returns twice, and its iteration order is
        // unspecified.
        Collection<YardStack> stacks = new HashSet<YardStack>();
        for (AbstractStack myStack : inBlock.findStacksInLogicalArea(inBlock.getMinRow(), inBlock.getMaxRow(), inBlock.getMinColumn(), inBlock
                .getMaxColumn())) {
            stacks.add((YardStack) _hapi.downcast(myStack, YardStack.class));
        }
        return stacks;
    }

    /**
     * Locates potential transfer zones
     *
     * @param inMainStowageBlock  the main stowage stack block
     * @return the associations
     */
    private Map<StackBlock, TZBlockAssociationEnum> findTransferZones(StackBlock inMainStowageBlock) {
        Map<StackBlock, TZBlockAssociationEnum> map = new HashMap<StackBlock, TZBlockAssociationEnum>();
        List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inMainStowageBlock);
        for (TransferZoneAssociation tz : tzList) {
            AbstractBin tzBin = tz.getTzaTransferZoneBin();
            StackBlock stackBlock = (StackBlock) _hapi.downcast(tzBin, StackBlock.class);
            // If two associations point at the same block, the later one's location replaces the
            // earlier one.
            map.put(stackBlock, tz.getTzaLocation());
        }
        return map;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Yard getYard() {
        return _yard;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public YardBinModel getYardBinModel() {
        return _yardBinModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StackBlock> getAllBlocks() {
        return _allBlocks;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StackBlock> getTransferZoneBlocks() {
        return _tzBlocks;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StackBlock getMainStowageBlock() {
        return _mainStowageBlock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<YardStack> getYardStacksInMainStowageBin() {
        // Null until initAllStackBlocks has loaded the main block.
        return _blockToStackMap.get(_mainStowageBlock.getAbnGkey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<YardStack> getYardStacksInBlock(StackBlock inBlock) {
        return _blockToStackMap.get(inBlock.getAbnGkey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<YardStack> getAllYardStacks() {
        // A read-only view of the live map values, so stacks preloaded later also appear in it.
        return Collections.unmodifiableCollection(_stackMap.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public YardStack getYardStack(Serializable inBinGkey) {
        return _stackMap.get(inBinGkey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TZBlockAssociationEnum getTzBlockAssociation(StackBlock inBlock) {
        TZBlockAssociationEnum e = _tzAssociationMap.get(inBlock);
        // A block without an association gives NONE rather than null.
        return e == null ? TZBlockAssociationEnum.NONE : e;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StackBlock getOwningBlock(IAscWaypoint inWaypoint) {
        String blockName = inWaypoint.getCoordinates().getBlockName();
        // Transfer zone blocks are searched before the main block, and the first block whose name
        // equals the waypoint's block name is returned.
        for (StackBlock b : _allBlocks) {
            if (b.getBlockName().equals(blockName)) {
                return b;
            }
        }
        // An unmatched name throws here, so callers never receive null.
        throw new IllegalArgumentException("Cannot locate stack block for :" + inWaypoint);
    }

    private final HibernateApi _hapi;

    private final Yard _yard;
    private final YardBinModel _yardBinModel;
    private final StackBlock _mainStowageBlock;
    private final List<StackBlock> _allBlocks;
    private final List<StackBlock> _tzBlocks;
    private final Map<StackBlock, TZBlockAssociationEnum> _tzAssociationMap;
    private final Map<Serializable, Collection<YardStack>> _blockToStackMap;
    private final Map<Serializable, YardStack> _stackMap;
}
