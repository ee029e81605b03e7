/*
 * Sends one dispatch request to ECN4 as a bento message and writes the outcome onto the ItvMove
 * entities that the request names. call() first checks the container not-ready flags and any
 * earlier failure. It then serializes the request bento, sends it, reads the response and looks up
 * the work assignment gkey from the first dispatch result. Finally it marks the main move, and the
 * twin move if any, DISPATCHED or DISPATCH_FAILED. The request object is the shared state: it
 * holds the inputs, the WA gkey stored by handleDispatchResults and read by handleDispatchSuccess,
 * and the failure reason and exception. Send errors are recorded on the request rather than
 * thrown, and every return path of call() hands back the same request.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.bento.EcBentoHelper;
import com.talbero.argo.business.ecn4.Ecn4BentoClient;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.ITranslationContext;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.xpscache.constants.BentoMessageResultCode;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Dispatch callable for ECN4 dispatch requests.
 * There is no retry mechanism for failures.
 */
public class Ecn4DispatchCallable implements Callable<IDispatchRequest>, N4Resolver {
  private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(Ecn4DispatchCallable.class);

  /**
   * Key in the dispatch result bento whose string value is matched against WorkAssignment
   * identifiers.
   */
  static final String WORK_ASSIGNMENT_NATURAL_KEY = "workAssignmentNaturalKey";

  /**
   * The request both supplies the inputs (bento, move gkeys, destinations) and collects every
   * outcome, so the caller reads results from the object that call() returns.
   */
  protected final IDispatchRequest _request;

  public Ecn4DispatchCallable(IDispatchRequest inRequest) {
    _request = inRequest;
  }

  /**
   * The not-ready check comes before the failed check, so a not-ready request only gets error
   * details on its moves: their status is left as it was and no failure is recorded on the
   * request.
   */
  @Override
  public IDispatchRequest call() {
    // No need to attempt a dispatch if the container is not ready.
    if (isRequestNotReadyForDispatch(_request)) {
      // container not ready does not fail the dispatch, just the moves
      handleMoveNotReady(_request);
      return _request;
    }
    // If dispatch had already previously failed, just update move failure statuses and do not continue
    if (_request.isDispatchFailed()) {
      handleDispatchFailed();
      return _request;
    }

    // Any exception from building or sending is caught here and recorded with a generic reason, so
    // call() does not throw for send errors. For example, a missing request bento makes
    // writeToStream throw a NullPointerException, which lands here.
    try {
      sendDispatchRequestToEcn4();
    } catch (Exception e) {
      _request.setFailureReason(createUserMessage(ControlPropertyKeys.INFO,
                                                  "Exception dispatching to ECN4"));
      _request.setFailureWithException(e);
    }
    // The branch is chosen from the failure state left on the request, not from whether the catch
    // above ran, so failures recorded deeper in the send path also reach handleDispatchFailed.
    if (_request.isDispatchFailed()) {
      handleDispatchFailed();
    } else {
      // The success flag is set before the moves are updated.
      _request.setDispatchSuccess(true);
      handleDispatchSuccess();
    }
    return _request;
  }

  protected void sendDispatchRequestToEcn4() {
    // The bento is taken from the request unchecked. If the value is absent, the resulting
    // exception is handled by the catch in call().
    BentoNode bentoNode = (BentoNode) _request.getValue(MannedShuttleDispatchKeys.REQUEST_ECN4_DISPATCH_BENTO);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Sending Dispatch Request Bento message: " + bentoNode);
    }
    Message msg = new Message(1);
    try {
      bentoNode.writeToStream(msg);
    } catch (IOException e) {
      _request.setFailureReason(createUserMessage(ControlPropertyKeys.INFO,
                                                  "Exception writing Dispatch Request bento to stream"));
      // Returning here skips the send entirely. The request is left holding the write failure.
      _request.setFailureWithException(e);
      return;
    }
    sendDispatchRequest(msg);
  }

  protected void sendDispatchRequest(Message inMessage) {
    // This is a blocking call that waits for ECN4's reply. requireNonNull throws when the thread
    // has no yard in its context, and call() catches that.
    Message response = Ecn4BentoClient.processWithResponse(inMessage,
                                                           Objects.requireNonNull(ContextHelper.getThreadYard()));
    // A null response records only a reason, with no exception attached.
    if (response == null) {
      _request.setFailureReason(createUserMessage(ControlPropertyKeys.INFO,
                                                  "Null response from ECN4 bento client for Dispatch Request"));
      return;
    }
    BentoNode responseBento = getBentoHelper().extractBentoFromMessage(response);
    if (responseBento == null) {
      _request.setFailureReason(createUserMessage(ControlPropertyKeys.INFO,
                                                  "Cannot extract DispatchResponse bento from message"));
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Received Dispatch Request Bento response: " + responseBento);
    }
    // A BizFailure from response handling is stored as both the reason and the exception.
    try {
      handleDispatchResponse(responseBento);
    } catch (BizFailure inBizFailure) {
      _request.setFailureReason(inBizFailure);
      _request.setFailureWithException(inBizFailure);
    }
  }

  /**
   * Handles the dispatch response bento. A successful response must contain at least one dispatch result.
   */
  protected void handleDispatchResponse(BentoNode inDispatchResponse) throws BizFailure {
    // A result of 0 means success. Any other code is rendered with BentoMessageResultCode.toString
    // and combined with the response's error-message text into the failure reason.
    int resultCode = inDispatchResponse.getInteger("result");
    if (0 != resultCode) {
      String resultCodeStr = BentoMessageResultCode.toString(resultCode);
      String errorMsg = inDispatchResponse.getString("error-message");
      _request.setFailureReason(createUserMessage(ControlPropertyKeys.INFO,
                                                  "DispatchResponse Code=" + resultCodeStr + " Error=" + errorMsg));
      return;
    }
    // The response's child nodes are the dispatch results. An empty set is recorded as a failure
    // before handleDispatchResults runs.
    Collection<BentoNode> dispatchResults = inDispatchResponse.getNodes();
    if (dispatchResults.isEmpty()) {
      _request.setFailureReason(createUserMessage(ControlPropertyKeys.INFO,
                                                  "DispatchResult missing from DispatchResponse"));
      return;
    }
    // Only the first result is used.
    handleDispatchResults(dispatchResults);
  }

  protected void handleDispatchResults(Collection<BentoNode> inDispatchResults) {
    // get() relies on the caller's empty check; an empty collection passed directly would throw
    // NoSuchElementException.
    BentoNode dispatchResult = inDispatchResults.stream().findFirst().get();
    // Try to find the corresponding WA for the work assignment identifier from the response.
    // If none found, that is ok, keep going with the rest of the handling
    String waNaturalKey = dispatchResult.getString(WORK_ASSIGNMENT_NATURAL_KEY);
    // A missing WA is not a failure. REQUEST_WA_GKEY then stays unset, and handleDispatchSuccess
    // writes a null WA gkey onto the moves.
    Long waGkey = findWorkAssignmentByIdentifier(waNaturalKey);
    if (waGkey != null) {
      _request.putValue(MannedShuttleDispatchKeys.REQUEST_WA_GKEY, waGkey);
    } else {
      LOGGER.warn("No WA found matching identifier " + waNaturalKey + " dispatch still successful, but cannot record WA gkey on ItvMove");
    }
  }

  protected Long findWorkAssignmentByIdentifier(String inWaIdentifier) {
    // Exact-match query on the WorkAssignment identifier.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                               .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_IDENTIFIER, inWaIdentifier));
    QueryResult qr = getHibernateApi().findValuesByDomainQuery(dq);
    // No match returns null. With several matches, for example 3, a warning reports the count and
    // row 0's primary key is returned.
    if (qr.getTotalResultCount() < 1) {
      return null;
    }
    Long waGkey = (Long) qr.getValueHolder(0).getEntityPrimaryKey();
    if (qr.getTotalResultCount() > 1) {
      LOGGER.warn(qr.getTotalResultCount() + " WorkAssignments found matching identifier: " +
          inWaIdentifier + " Using first WA: " + waGkey);
    }
    return waGkey;
  }

  /**
   * Each flag is checked only for presence, not value, so a flag stored as FALSE still sets the
   * error details. The move statuses are not changed here.
   */
  protected void handleMoveNotReady(@NotNull IDispatchRequest inDispatchRequest) {
    // Container and twin container have separate flags
    Optional<Boolean> boxNotReady = inDispatchRequest.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_CONTAINER_NOT_READY_AT_TZ);
    if (boxNotReady.isPresent()) {
      getItvMove().setItvmoveErrorDetails("Container is not ready at Transfer Zone, cannot be dispatched");
    }

    Optional<Boolean> twinNotReady = inDispatchRequest.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ);
    if (twinNotReady.isPresent()) {
      getTwinItvMove().setItvmoveErrorDetails("Container is not ready at Transfer Zone, cannot be dispatched");
    }
  }

  /**
   * The WA gkey is optional, defaulting to null. The destination bin gkey and name are read
   * unconditionally for the main move, and the twin's are read only when a twin move exists.
   */
  protected void handleDispatchSuccess() {
    ItvMove itvMove = getItvMove();
    Long waGkey = _request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_WA_GKEY).orElse(null);
    Long destPosBinGkey = _request.findResource(MannedShuttleDispatchKeys.REQUEST_DEST_POS_BIN_GKEY);
    String destPosName = _request.findResource(MannedShuttleDispatchKeys.REQUEST_DEST_POS_BIN_NAME);
    itvMove.setItvmoveStatus(ControlItvMoveStatusEnum.DISPATCHED);
    itvMove.setItvmoveWorkAssignmentGkey(waGkey);
    itvMove.setItvmoveDestPosBinGkey(destPosBinGkey);
    itvMove.setItvmoveDestPosName(destPosName);
    // Overwrites error details left by an earlier attempt.
    itvMove.setItvmoveErrorDetails("");
    Optional.ofNullable(getTwinItvMove()).ifPresent(twinMove -> {
      Long twinDestPosBinGkey = _request.findResource(MannedShuttleDispatchKeys.REQUEST_TWIN_DEST_POS_BIN_GKEY);
      String twinDestPosName = _request.findResource(MannedShuttleDispatchKeys.REQUEST_TWIN_DEST_POS_BIN_NAME);
      twinMove.setItvmoveStatus(ControlItvMoveStatusEnum.DISPATCHED);
      // The twin move shares the work assignment of the main move.
      twinMove.setItvmoveWorkAssignmentGkey(waGkey);
      twinMove.setItvmoveDestPosBinGkey(twinDestPosBinGkey);
      twinMove.setItvmoveDestPosName(twinDestPosName);
      twinMove.setItvmoveErrorDetails("");
    });
  }

  /**
   * The error text is computed once and applied to both the main and the twin move.
   */
  protected void handleDispatchFailed() {
    ItvMove itvMove = getItvMove();
    String errorDetails = getErrorDetails();
    itvMove.setItvmoveStatus(ControlItvMoveStatusEnum.DISPATCH_FAILED);
    itvMove.updateItvmoveErrorDetails(errorDetails);
    ItvMove twinItvMove = getTwinItvMove();
    if (twinItvMove != null) {
      twinItvMove.setItvmoveStatus(ControlItvMoveStatusEnum.DISPATCH_FAILED);
      twinItvMove.updateItvmoveErrorDetails(errorDetails);
    }
    LOGGER.warn(_request + " is not dispatched ["+_request.getFailureMessage()+"] Setting ItvMove " + itvMove
              + ((twinItvMove != null) ? " and " + twinItvMove : "") + " to DISPATCH_FAILED");
  }

  /**
   * Returns true if container for either move is not ready to be dispatched. Otherwise, false is returned.
   *
   * @param inDispatchRequest the request.
   * @return true if not ready, otherwise false.
   */
  protected boolean isRequestNotReadyForDispatch(@NotNull IDispatchRequest inDispatchRequest) {
    // Absent flags default to FALSE, so only a flag stored as true on either the main or the twin
    // container makes the request not ready.
    return inDispatchRequest.findResource(MannedShuttleDispatchKeys.REQUEST_CONTAINER_NOT_READY_AT_TZ, Boolean.FALSE)
        || inDispatchRequest.findResource(MannedShuttleDispatchKeys.REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ, Boolean.FALSE);
  }

  protected ItvMove getItvMove() {
    return getEntity(ItvMove.class, _request.findResource(MannedShuttleDispatchKeys.REQUEST_ITV_MOVE_GKEY));
  }

  protected ItvMove getTwinItvMove() {
    // Returns null when the request carries no twin move gkey. Callers null-check it, except
    // handleMoveNotReady.
    return _request.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY)
                   .map(twinGkey -> getEntity(ItvMove.class, twinGkey)).orElse(null);
  }

  protected String getErrorDetails() {
    // Falls back to the literal "Dispatch Failed" when no failure message was recorded.
    return Optional.ofNullable(_request.getFailureMessage())
                   .map(this::getTranslatedMessage)
                   .orElse("Dispatch Failed");
  }

  protected String getTranslatedMessage(UserMessage inMessage) {
    // Translates with the current thread's user context, using the message key and its parameters.
    ITranslationContext translationContext = TranslationUtils.getTranslationContext(ContextHelper.getThreadUserContext());
    MessageTranslator messageTranslator = translationContext.getMessageTranslator();
    return messageTranslator.getMessage(inMessage.getMessageKey(), inMessage.getParms());
  }

  protected EcBentoHelper getBentoHelper() {
    // The helper is looked up from the Roastery bean registry on every call.
    return (EcBentoHelper) Roastery.getBean("ecBentoHelper");
  }

  /**
   * Every reason in this class uses ControlPropertyKeys.INFO with one text parameter.
   */
  protected UserMessage createUserMessage(PropertyKey inPropertyKey, Object... inParams) {
    return BasicUserMessage.create(inPropertyKey, inParams);
  }
}
