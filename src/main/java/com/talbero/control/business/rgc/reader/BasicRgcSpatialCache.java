/*
 * Holds spatial lookups for reading the RGC model. The constructor fetches the current thread
 * yard's bin model, a stowage bin context and a stack bin type once. Two lists of transfer-zone
 * blocks and stacks and a table of transfer points keyed by railcar visit gkey and platform id
 * start empty. Callers fill these through the add methods, and the getters hand back the same live
 * collections.
 */
package com.talbero.control.business.rgc.reader;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.ContextHelper;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicRgcSpatialCache implements IRgcSpatialCache {

  private final AbstractBin _yardBinModel;
  private final BinContext _binContextStowage;
  private final BinType _binTypeForStacks;
  private final List<AbstractBin> _transferZones;
  private final List<AbstractBin> _yardStacks;
  /**
   * Row key is the railcar visit gkey, column key is the platform id.
   */
  private final Table<Long, Long, AbstractBin> _platformTransferPoints;

  public BasicRgcSpatialCache() {

    // Construction depends on a yard being bound to the current thread, and this bin model is
    // captured once and never refreshed.
    _yardBinModel = ContextHelper.getThreadYard().getYrdBinModel();

    _binContextStowage = BinContext.findBinContext("STOWAGE_CONTAINERS");
    _binTypeForStacks = BinType.findBinType("ABM_STACK");

    _transferZones = new ArrayList<>();
    _yardStacks = new ArrayList<>();
    _platformTransferPoints = HashBasedTable.create();
  }

  @Override
  @NotNull
  public List<AbstractBin> getTzBlocks() {
    // The internal list itself is returned, so changes made through it alter the cache.
    return _transferZones;
  }

  @Override
  @NotNull
  public List<AbstractBin> getTzStacks() {
    return _yardStacks;
  }

  @Override
  @NotNull
  public AbstractBin getYardBinModel() {
    return _yardBinModel;
  }

  @Override
  @NotNull
  public BinContext getBinContextEnumContainerStowage() {
    return _binContextStowage;
  }

  @Override
  @NotNull
  public BinType getBinTypeForStacks() {
    return _binTypeForStacks;
  }

  @Override
  @Nullable
  public AbstractBin getPlatformTransferPoint(@NotNull final Long inRailcarVisitGkey, @NotNull Long inPlatformId) {
    // Returns null when no bin was stored for that visit and platform pair, or when the pair was
    // removed.
    return _platformTransferPoints.get(inRailcarVisitGkey, inPlatformId);
  }

  @Override
  public boolean isRailcarPlatformToTransferPointCachePopulated() {
    // This is true once any pair is stored. For example, after adding visit 10 platform 1 it
    // returns true even though visit 20 has no entries.
    return !_platformTransferPoints.isEmpty();
  }

  /**
   * Add an Abstract Bin from a transfer block to cache
   */
  @Override
  public void addTzBlock(@NotNull final AbstractBin inAbstractBin) {
    // This is a plain list, so adding the same block twice stores it twice.
    _transferZones.add(inAbstractBin);
  }

  /**
   * Add a Collection of lowest Abstract Bins from a stacks under a transfer block to cache
   */
  @Override
  public void addAllTpStacks(@NotNull final Collection<AbstractBin> inBins) {
    _yardStacks.addAll(inBins);
  }

  /**
   * Add a railcar platform to transfer point to cache
   */
  @Override
  public void addPlatformTransferPoint(@NotNull Long inRailcarVisitGkey, @NotNull Long inPlatformId, @Nullable final AbstractBin inBin) {
    if (inBin != null) {
      // A put replaces any bin already stored for the same visit and platform.
      _platformTransferPoints.put(inRailcarVisitGkey, inPlatformId, inBin);
    } else {
      // Passing a null bin clears the pair, so a later lookup returns null instead of a stale bin.
      _platformTransferPoints.remove(inRailcarVisitGkey, inPlatformId);
    }
  }
}
