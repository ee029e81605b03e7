/*
 * Combines two request transformers so that one bus event can yield both a work-instance move
 * request and a container update request. generateDtlsRequest asks the move transformer first and
 * then the update transformer, and it merges their lists in that order. The setters hand the same
 * manager and finder on to both inner transformers.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * adhoc transformer to handle WI move and ContainerUpdate together.
 *
 */
public class DelegatingEventToRequestTransformer extends AbstractRequestTransformer {

  /**
   * Inner transformers created with this object; they receive their manager and finder only
   * through this class's setter overrides.
   */
  WiEventToRequestTransformer _contMoveTransformer = new WiEventToRequestTransformer();
  EventToContainerUpdateRequestTransformer _contUpdateTransformer = new EventToContainerUpdateRequestTransformer();

  @Nullable
  @Override
  protected List<Request> generateDtlsRequest(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext, @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation {
    // Capacity 2 fits one request from each inner transformer. An empty merge returns null, so the
    // base class sends no message.
    List<Request> requests = new ArrayList<Request>(2);
    addRequests(requests, _contMoveTransformer.generateDtlsRequest(inBusEvent, inUserContext, inAdapterId, inEventType));
    addRequests(requests, _contUpdateTransformer.generateDtlsRequest(inBusEvent, inUserContext, inAdapterId, inEventType));
    return requests.isEmpty() ? null : requests;
  }

  /**
   * A null list from an inner transformer means it had nothing for this event and is skipped.
   */
  private void addRequests(List<Request> inAllRequests, List<Request> inNewRequests) {
    if (inNewRequests != null)
      inAllRequests.addAll(inNewRequests);
  }

  /**
   * Forwarded so that both inner transformers use the same manager as this one.
   */
  @Override
  public void setControlManager(@NotNull IControlManager inManager) {
    super.setControlManager(inManager);
    _contMoveTransformer.setControlManager(inManager);
    _contUpdateTransformer.setControlManager(inManager);
  }

  /**
   * Forwarded so that both inner transformers use the same finder as this one.
   */
  @Override
  public void setControlFinder(@NotNull IControlFinder inFinder) {
    super.setControlFinder(inFinder);
    _contMoveTransformer.setControlFinder(inFinder);
    _contUpdateTransformer.setControlFinder(inFinder);
  }

}
