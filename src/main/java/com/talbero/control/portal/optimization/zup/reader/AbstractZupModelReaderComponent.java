/*
 * Runs one step of building a ZUP model from a shared reader context. run saves the context, then
 * calls preconditionsCheck, beforeRun, doRun and afterRun in that order. beforeRun and afterRun
 * log entry and elapsed time through a stack of start times that subclasses can also push and pop
 * to time their own nested work.
 */
package com.talbero.control.portal.optimization.zup.reader;

import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Deque;
import java.util.LinkedList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractZupModelReaderComponent extends AssertionCollector implements IZupModelReaderComponent {
  /**
   * The context is saved before any hook runs, so getContext already works inside
   * preconditionsCheck. Because run is final, subclasses change behaviour only through the hooks.
   */
  @Override
  public final void run(IZupModelReaderContext inContext) {
    _context = inContext;

    preconditionsCheck(inContext);
    beforeRun(inContext);
    doRun(inContext);
    afterRun(inContext);
  }

  /**
   * Does nothing by default; subclasses override it to check the context before any work starts.
   */
  protected void preconditionsCheck(IZupModelReaderContext inContext) {
  }

  /**
   * Subclasses that override this should call super first, so that the start time is pushed before
   * their own work and afterRun's reportTime has a mark to pop.
   */
  protected void beforeRun(IZupModelReaderContext inContext) {
    getLogger().debug("entering: " + getClass().getSimpleName());
    markTime();
  }

  protected abstract void doRun(IZupModelReaderContext inContext);

  protected abstract Logger getLogger();

  /**
   * Pops the start time pushed in beforeRun; any nested marks a subclass pushed must already have
   * been reported, or this pops the wrong one.
   */
  protected void afterRun(IZupModelReaderContext inContext) {
    reportTime(Level.DEBUG, "finished: " + getClass().getSimpleName());
  }

  /**
   * Enabled by default for every context; subclasses may override this to skip themselves.
   */
  @Override
  public boolean isEnabled(IZupModelReaderContext inContext) {
    return true;
  }

  protected final IZupModelReaderContext getContext() {
    return _context;
  }

  /**
   * Pushes the current time onto the front of the deque. Marks and reports nest last-in,
   * first-out, so an inner mark/report pair inside doRun times only its own work.
   */
  protected void markTime() {
    _markedTimes.push(System.currentTimeMillis());
  }

  protected void reportTime(Level inLevel,
                            String inMessage) {
    // poll takes from the same end push adds to, matching the latest mark. With marks at 100 and
    // 250 ms, a report at 300 ms gives 50 ms, and the next gives 200 ms. With no mark, poll
    // returns null and nothing is logged.
    Long markTime = _markedTimes.poll();
    if (markTime != null) {
      long elapsed = System.currentTimeMillis() - markTime;
      inMessage = "timer: " + inMessage + " [elapsed time: " + elapsed + "ms]";
      getLogger().log(inLevel, inMessage);
    }
  }

  //
// --------------------------------------------------------------------------
// ATTRIBUTES
// --------------------------------------------------------------------------
  private Deque<Long> _markedTimes = new LinkedList<Long>();
  private IZupModelReaderContext _context;
}
