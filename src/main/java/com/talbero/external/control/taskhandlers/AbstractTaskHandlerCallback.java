package com.talbero.external.control.taskhandlers;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.workflow.business.extension.handlers.AbstractWorkflowCallback;
import com.talbero.yard.business.api.IYardInventoryFinder;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * convenience callback class wrapping an AbstractTaskHandler that supports the given CHE kinds.
 */
public abstract class AbstractTaskHandlerCallback extends AbstractWorkflowCallback {
  private AbstractTaskHandler _taskHandler;

  /**
   * The handler supports exactly the CHE kinds in inCheKindsAllowed, and the set is read on every
   * check, so later changes to it take effect.
   */
  protected AbstractTaskHandlerCallback(final Set<CheKindEnum> inCheKindsAllowed) {
    // Taken from the runtime class, so each subclass gets its own handler name, for example
    // "Extension MyCallback" for a subclass named MyCallback.
    final String className = this.getClass().getSimpleName();
    _taskHandler = new AbstractTaskHandler() {
      @Override
      protected boolean isSupportedCheKind(CheKindEnum inCheKindEnum) {
        return inCheKindsAllowed.contains(inCheKindEnum);
      }

      @Override
      protected String getTaskHandlerName() {
        return "Extension " + className;
      }
    };
  }

//--------------------------------------------------------------------------
// these are thin wrappers on the underlying task handler
//--------------------------------------------------------------------------

  /**
   * Load the workassignment associated with this event.
   *
   * @return true if everything went fine, false otherwise
   */
  protected boolean loadWorkAssignment(@NotNull Map<String, Object> inParm) {
    // Returns false rather than throwing when the work assignment cannot be loaded.
    return _taskHandler.loadWorkAssignment(inParm);
  }

  protected WorkAssignment getWorkAssignment() {
    return _taskHandler.getWorkAssignment();
  }

  public String getEventStringField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
    return _taskHandler.getEventStringField(inParm, inMetafieldId);
  }

  public Integer getEventIntegerField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
    return _taskHandler.getEventIntegerField(inParm, inMetafieldId);
  }

  public Long getEventLongField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
    return _taskHandler.getEventLongField(inParm, inMetafieldId);
  }

  public Object getEventObjectField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
    return _taskHandler.getEventObjectField(inParm, inMetafieldId);
  }

  @Nullable
  public Double getEventDoubleField(@NotNull Map<String, Object> inParm, MetafieldId inMetafieldId) {
    return _taskHandler.getEventDoubleField(inParm, inMetafieldId);
  }

  /**
   * get the data from the map as a date object
   */
  @NotNull
  public Date getEventDateField(@NotNull Map<String, Object> inParam, @NotNull MetafieldId inMetafieldId) {
    return _taskHandler.getEventDateField(inParam, inMetafieldId);
  }

  /**
   * Get the ECI POS associated with a field, cast from getEventObjectField.
   *
   * @param inParm the Map<String,Object> that came in to the handler method
   * @param inFieldForEciPos the field holding the POS
   * @return the requested field as a POS
   */
  protected EciPosition getEventEciPosField(@NotNull Map<String, Object> inParm, @NotNull MetafieldId inFieldForEciPos) {
    // A null field gives null, but a field holding anything other than an EciPosition throws
    // ClassCastException.
    return (EciPosition) getEventObjectField(inParm, inFieldForEciPos);
  }

  /**
   * make a result map through the underlying task handler.
   */
  @NotNull
  public Map<String, Object> makeResultMap(boolean inSuccess) {
    return _taskHandler.makeResultMap(inSuccess);
  }

  public IControlManager getControlManager() {
    // Each of these getters looks the bean up by name on every call; nothing is cached in this
    // class.
    return (IControlManager) Roastery.getBean("controlManager");
  }

  public IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  public IYardInventoryFinder getYardInventoryFinder() {
    return (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
  }

  public IControlDispatcher getControlDispatcher() {
    return (IControlDispatcher) Roastery.getBean("controlDispatcher");
  }

  protected static final Logger LOGGER = Logger.getLogger(AbstractTaskHandlerCallback.class);
}
