/*
 * Records a load swap service event for a swap request that came from ECS. It reuses the base
 * recorder's swap pair details and adds the ECS request id to the same field changes.
 */
package com.talbero.control.business.swap;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.portal.FieldChanges;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Extends LoadSwapEventRecorder to record events for load swap by ECS
 */
public class LoadSwapByEcsEventRecorder extends LoadSwapEventRecorder {

  LoadSwapByEcsEventRecorder(@NotNull ILoadSwapRequest inSwapRequest, @NotNull List<FlexiblePlanSwap> inSwaps) {
    super(inSwapRequest, inSwaps);
  }

  @Override
  protected void addSwapInfoToFieldChanges(FieldChanges inFcs) {
    super.addSwapInfoToFieldChanges(inFcs);
    // The cast throws ClassCastException unless castToSubtype yields a LoadSwapRequestByEcs, and
    // the base recorder catches only BizViolation.
    LoadSwapRequestByEcs swapRequestByEcs = (LoadSwapRequestByEcs) _swapRequest.castToSubtype();
    inFcs.setFieldChange(EciBizMetafield.ECI_REQUEST, swapRequestByEcs.getEcsRequestId());
  }
}
