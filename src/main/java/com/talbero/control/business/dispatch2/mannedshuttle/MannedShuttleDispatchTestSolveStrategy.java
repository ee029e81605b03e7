package com.talbero.control.business.dispatch2.mannedshuttle;

import com.talbero.community.message.Message;
import com.talbero.control.business.dispatch2.IDispatchRequest;

import java.util.concurrent.Callable;

/**
 * Test implementation of solve strategy will use a Ecn4DispatchCallable that does not actually try
 * to send the request over the bento client. Instead, logging should be turned on to show what the request
 * bento would look like over the wire.
 */
public class MannedShuttleDispatchTestSolveStrategy extends BaseMannedShuttleDispatchSolveStrategy {

  @Override
  protected Callable<IDispatchRequest> getEcn4DispatchCallable(IDispatchRequest inRequest) {
    // With an empty send, no response is handled, so no failure reason or WA gkey is recorded by
    // the response path and the bento is only shown in debug logs.
    return new Ecn4DispatchCallable(inRequest) {
      @Override
      protected void sendDispatchRequest(Message inMessage) {
      }
    };
  }

}
