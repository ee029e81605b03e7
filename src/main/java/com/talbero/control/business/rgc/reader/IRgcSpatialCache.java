package com.talbero.control.business.rgc.reader;

import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the bins the RGC model reader uses.
 */
public interface IRgcSpatialCache {
  /** @return the tz blocks */
  List<AbstractBin> getTzBlocks();

  /** @return the tz stacks */
  List<AbstractBin> getTzStacks();

  /** @return the yard bin model */
  AbstractBin getYardBinModel();

  /** @return the bin context enum container stowage */
  BinContext getBinContextEnumContainerStowage();

  /** @return the bin type for stacks */
  BinType getBinTypeForStacks();

  /** @return the platform transfer point */
  AbstractBin getPlatformTransferPoint(@NotNull Long inRailcarVisitGkey, @NotNull Long inPlatformId);

  /** @return whether it is railcar platform to transfer point cache populated */
  boolean isRailcarPlatformToTransferPointCachePopulated();

  /** Adds the tz block. */
  void addTzBlock(@NotNull AbstractBin inAbstractBin);

  /** Adds all tp stacks. */
  void addAllTpStacks(@NotNull Collection<AbstractBin> inBins);

  /** Adds the platform transfer point. */
  void addPlatformTransferPoint(@NotNull Long inRailcarVisitGkey, @NotNull Long inPlatformId, @Nullable AbstractBin inBin);
}
