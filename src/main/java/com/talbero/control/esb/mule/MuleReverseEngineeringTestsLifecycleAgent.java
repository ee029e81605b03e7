/*
 * Implements a Mule agent that logs each lifecycle callback and keeps a started flag set by start
 * and cleared by stop. It stores the context handed to setMuleContext, and start uses it to look
 * up every String registered in that context's registry and log them, so the context must be set
 * before start. setName is ignored, and getName and getDescription are both built from the agent's
 * toString.
 */
package com.talbero.control.esb.mule;

import com.talbero.framework.util.LogUtils;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.agent.Agent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.InitialisationException;

public class MuleReverseEngineeringTestsLifecycleAgent implements Agent, MuleContextAware {

  public boolean isStarted() {
    LogUtils.forceLogAtDebug(LOGGER, String.format("%s: isStarted(%s)", this, _isStarted));
    return _isStarted;
  }

  public String getDescription() {
    return String.format("%s: description", this);
  }

  public void dispose() {
    LogUtils.forceLogAtDebug(LOGGER, String.format("%s: dispose", this));
  }

  public void initialise() throws InitialisationException {
    LogUtils.forceLogAtDebug(LOGGER, String.format("%s: initialize", this));
  }

  public void setName(
      final String inName) {
    LogUtils.forceLogAtDebug(LOGGER, String.format("%s: setName(%s)", this, inName));
  }

  public String getName() {
    return String.format("%s: name", this);
  }

  @SuppressWarnings("unchecked")
  public void start() throws MuleException {
    _isStarted = true;
    LogUtils.forceLogAtInfo(LOGGER, String.format("%s: context started", this));
    // The assert runs only when assertions are enabled; without them a null context fails with a
    // NullPointerException on the lookup below.
    assert _muleContext != null : "no context";
    Collection<String> strings = _muleContext.getRegistry().lookupObjects(String.class);
    LogUtils.forceLogAtDebug(LOGGER, String.format("%s: strings(%s)", this, strings));
  }

  public void stop() throws MuleException {
    _isStarted = false;
    LogUtils.forceLogAtInfo(LOGGER, String.format("%s: context stopped", this));
  }

  public void setMuleContext(
      @Nullable final MuleContext inContext) {
    LogUtils.forceLogAtInfo(LOGGER, String.format("%s: inContext(%s)", this, inContext));
    _muleContext = inContext;
  }

  private static final Logger LOGGER = Logger.getLogger(MuleReverseEngineeringTestsLifecycleAgent.class);

  private boolean _isStarted;
  private MuleContext _muleContext;

}
