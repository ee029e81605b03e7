package com.talbero.control.business.swap;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.util.FieldChangeTracker;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.SystemField;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ClusterNodeUtils;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class is to record service events for load-swap
 *
 */
class LoadSwapEventRecorder implements ILoadSwapEventRecorder {

  private static final Logger LOGGER = Logger.getLogger(LoadSwapEventRecorder.class);

  private static final String SWAP_INFO_FORMAT = "%s - %s; %s";
  private static final String FC_OLD_NEW_VALUE_FORMAT = "%s-%s";
  // These are the fields which need to be recorded in the event in the event that swap occurred.
  private static final MetafieldId[] FIELDS_TO_TRACK =
      {MovesField.WI_SEQUENCE,
          MovesCompoundField.WI_POS_NAME,
          MovesField.WI_IS_TANDEM_WITH_PREVIOUS,
          MovesField.WI_IS_TANDEM_WITH_NEXT,
          MovesCompoundField.WI_UYV_UFV_UNIT_RTG_PROJ_POD};

  protected final ILoadSwapRequest _swapRequest;

  // Tracks the field changes on the planned move of each swap.
  protected final Map<FlexiblePlanSwap, FieldChangeTracker> _swapFcTracker;

  LoadSwapEventRecorder(@NotNull ILoadSwapRequest inSwapRequest,
                        @NotNull List<FlexiblePlanSwap> inSwaps) {
    _swapRequest = inSwapRequest;
    // Trackers are created here, so changes are measured from the planned moves' values at
    // construction. The recorder must be built before the swap changes them.
    _swapFcTracker = createFcTracker(inSwaps);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordEventOnSuccessfulSwap() {
    WorkInstruction wi = _swapRequest.getPrimaryWi();
    Che qcChe = _swapRequest.getQcChe();
    // A failure to record is only logged, never rethrown, so it does not reach the caller.
    try {
      // Record FC on Unit indicating that a swap has occurred
      FieldChanges fcs = new FieldChanges();
      fcs.setFieldChange(SystemField.NODECFG_NODE_NAME, ClusterNodeUtils.getUniqueNodeName());
      fcs.setFieldChange(MovesField.WQ_NAME, wi.getWiWorkQueue().getWqName());
      addSwapInfoToFieldChanges(fcs);
      getServicesManager().recordEvent(EventEnum.VESSEL_LOAD_SWAP, null, null, null, null, qcChe, null,
          fcs, ArgoUtils.timeNow(), wi.getWiUfv().getUfvUnit(), null);
    } catch (BizViolation inBizViolation) {
      LOGGER.error("Error recording load swap service event for " + _swapRequest.describeSwap() +
          ": " + inBizViolation.getLocalizedMessage());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordEventOnSwapFailure(@NotNull final BizViolation inBizViolation) {
    WorkInstruction wi = _swapRequest.getPrimaryWi();
    Che qcChe = _swapRequest.getQcChe();
    try {
      // A twin marked PREV records nothing. Its partner marked NEXT records the failure, giving
      // one event per twin pair instead of two.
      if (TwinWithEnum.PREV.equals(wi.getWiTwinWith())) {
        LOGGER.debug(String.format(
            "Twin With is (%s), failure event will be recorded for the twin whose Twin With flag is (%s)",
            wi.getWiTwinWith().getKey(), TwinWithEnum.NEXT.getKey()));
        return;
      }
      // Record FC on Unit indicating that a swap was not allowed
      FieldChanges fcs = new FieldChanges();
      fcs.setFieldChange(SystemField.NODECFG_NODE_NAME, ClusterNodeUtils.getUniqueNodeName());
      fcs.setFieldChange(ControlBizMetafield.LOAD_SWAP_FAILURE_MESSAGE, inBizViolation.getMessageKey().getKey());
      addSwapInfoToFieldChanges(fcs);
      String eventNote = inBizViolation.getLocalizedMessage();
      // StringUtils.substring keeps at most the first 254 characters and returns null for a null
      // note.
      getServicesManager().recordEvent(EventEnum.VESSEL_LOAD_SWAP_NOT_ALLOWED, StringUtils.substring(eventNote, 0, 254),
          null, null, qcChe, fcs, ArgoUtils.timeNow(), wi.getWiUfv().getUfvUnit());
    } catch (BizViolation e) {
      LOGGER.error("Error recording event " + EventEnum.VESSEL_LOAD_SWAP_NOT_ALLOWED + " for " + _swapRequest.describeSwap() +
          ": " + e.getLocalizedMessage());
    }
  }

  /**
   * Add all swap information for the request to the given FieldChanges. In case of the original swap request
   * has multiple swap pairs, then add them all to the same event.
   *
   * @param inFcs   FieldChanges where swap information will be added
   */
  protected void addSwapInfoToFieldChanges(FieldChanges inFcs) {
    // Info fields are numbered from 1, one per swap pair. Pairs come in HashMap iteration order,
    // so a number need not match the pair's position in the input list.
    int i = 1;
    for (Map.Entry<FlexiblePlanSwap, FieldChangeTracker> entry : _swapFcTracker.entrySet()) {
      inFcs.setFieldChange(getSwapInfoFieldId(i++), getSwapInfo(entry.getKey(), entry.getValue()));
    }
  }

  /**
   * Returns a {@code String} representing the swap information for the given swap: the unit ids of the
   * planned move and of the swap candidate, followed by the old and new values of each tracked field.
   *
   * @param inSwap      {@code FlexiblePlanSwap} for which values are extracted
   * @param inTracker   {@code FieldChangeTracker} containing the original and new values after swap
   * @return {@code String} a string representation of values pair for the given swap
   */
  private static String getSwapInfo(@NotNull final FlexiblePlanSwap inSwap,
                                    @NotNull final FieldChangeTracker inTracker) {
    String wiUnitId = inSwap.getPlannedMove().getPrimaryEqId();
    // A swap without a candidate shows an empty unit id.
    String swapUnitId = inSwap.getSwapCandidate() != null ? inSwap.getSwapCandidate().getPrimaryEqId() : "";

    FieldChanges fieldChanges = inTracker.getChanges(inSwap.getPlannedMove());

    StringBuilder swapInfo = new StringBuilder();
    swapInfo.append(ControlUtils.getMessage(ControlPropertyKeys.LOAD_SWAP_INFO_UNIT,
        new Object[]{wiUnitId, swapUnitId}));
    Iterator<FieldChange> fcIterator = fieldChanges.getIterator();
    while (fcIterator.hasNext()) {
      FieldChange fc = fcIterator.next();
      // getPropertyKey maps only the five FIELDS_TO_TRACK entries. A field added there needs a
      // matching key in getPropertyKey.
      swapInfo.append(ControlUtils.getMessage(getPropertyKey(fc.getMetafieldId()),
          new Object[]{fc.getPriorValue(), fc.getNewValue()}));
    }
    return swapInfo.toString();
  }

  /**
   * Return the {@code PropertyKey} corresponding to a given {@code MetafieldId}.
   *
   * @param inMetafieldId for which we want to get the corresponding {@code PropertyKey}
   * @return      {@code PropertyKey} values correspond to the input {@code MetafieldId}, or null if there is none
   */
  private static PropertyKey getPropertyKey(final MetafieldId inMetafieldId) {
    if (MovesField.WI_SEQUENCE.equals(inMetafieldId)) {
      return ControlPropertyKeys.LOAD_SWAP_INFO_SEQ;
    } else if (MovesCompoundField.WI_POS_NAME.equals(inMetafieldId)){
      return ControlPropertyKeys.LOAD_SWAP_INFO_POS;
    } else if (MovesField.WI_IS_TANDEM_WITH_NEXT.equals(inMetafieldId)){
      return ControlPropertyKeys.LOAD_SWAP_INFO_TANDEM_NEXT;
    } else if (MovesField.WI_IS_TANDEM_WITH_PREVIOUS.equals(inMetafieldId)){
      return ControlPropertyKeys.LOAD_SWAP_INFO_TANDEM_PREV;
    } else if (MovesCompoundField.WI_UYV_UFV_UNIT_RTG_PROJ_POD.equals(inMetafieldId)){
      return ControlPropertyKeys.LOAD_SWAP_INFO_PROJ_POD;
    }
    // Reached only for a field outside FIELDS_TO_TRACK.
    return null;
  }

  /**
   * Get the FieldId for field swap information from a given index.
   *
   * @param inIndex       index for swap information field
   * @return {@code MetafieldId} of swap information field corresponding to the given index
   */
  private static MetafieldId getSwapInfoFieldId(final int inIndex) {
    // The index is appended to the base field id; index 3 yields the LOAD_SWAP_INFO id followed by
    // "3".
    return MetafieldIdFactory.valueOf(ControlBizMetafield.LOAD_SWAP_INFO.getFieldId() + inIndex);
  }
  
  /**
   * Creates a Map that tracks the field changes on the planned move of each given swap.
   *
   * @param inSwaps   The FlexiblePlanSwaps that will contain the WIs.
   * @return tracker Map with one {@code FieldChangeTracker} per swap
   */
  private static Map<FlexiblePlanSwap, FieldChangeTracker> createFcTracker(@NotNull final List<FlexiblePlanSwap> inSwaps) {
    // Keyed by FlexiblePlanSwap equality. Equal swaps in the list collapse to one entry, keeping
    // the last tracker, so fewer info fields are written.
    final Map<FlexiblePlanSwap, FieldChangeTracker> fcTracker = new HashMap<>();
    for (FlexiblePlanSwap swap : inSwaps) {
      fcTracker.put(swap, new FieldChangeTracker(swap.getPlannedMove(), FIELDS_TO_TRACK));
    }

    return fcTracker;
  }

  protected static ServicesManager getServicesManager(){
    // The bean is looked up on each call.
    return (ServicesManager) Roastery.getBean("servicesManager");
  }
}
