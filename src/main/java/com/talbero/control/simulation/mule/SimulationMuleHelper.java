/*
 * Tracks batches of scheduler solves sent over the ESB, and blocks a caller until every reply for
 * a batch has arrived. runAscSchedulerBlocks or runAgvScheduler registers a batch key in _input
 * with its pending entries and a future in _callback, then dispatches one SimulationMuleInput per
 * solve context. As replies arrive, completeAscSchedulerSingleBlock or completeAgvScheduler stores
 * the events in _output, drops the pending entries and completes the future once nothing is left
 * pending. getCompletionEvent waits on that future and then takes and clears all state for the
 * key, so the key returned by a run method must be passed to it. All three maps live in the one
 * shared instance and are touched by several threads.
 */
package com.talbero.control.simulation.mule;

import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.io.Serializable;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * A Helper class to send scheduler input over MuleESB and listen on solutions.
 *
 */
public class SimulationMuleHelper
{
  /**
   * Only stored and returned here; nothing in this class reads it to choose how to solve.
   */
  private boolean _solveRemotely;

  /**
   * Batch key to pending entries. For ASC each entry maps a block name to the batch key, so the
   * map shrinks to empty as blocks complete.
   */
  private ConcurrentMap<Serializable, Map<Serializable, Serializable>> _input;
  /**
   * Batch key to received completion events, keyed by block name for ASC and by the batch key
   * itself for AGV.
   */
  private ConcurrentMap<Serializable, Map<Serializable, ISolveCompletionEvent>> _output;
  /**
   * Batch key to the future that getCompletionEvent waits on; the entry is removed when the batch
   * completes or is collected.
   */
  private ConcurrentMap<Serializable, SimpleFuture<Boolean>> _callback;

  private static final Logger LOGGER = Logger.getLogger(SimulationMuleHelper.class);

  /**
   * The amount of time to wait for solver to finish solving. Standard value
   * is 3 minutes.
   */
  private static final long TIMEOUT = 180L;

  private static SimulationMuleHelper _instance;
  private SimulationMuleHelper()
  {
    _input = new ConcurrentHashMap<Serializable, Map<Serializable, Serializable>>();
    _output = new ConcurrentHashMap<Serializable, Map<Serializable, ISolveCompletionEvent>>();
    _callback = new ConcurrentHashMap<Serializable, SimpleFuture<Boolean>>();
  }

  /**
   * Lazily creates the instance; synchronized so that concurrent first calls all get the same
   * instance.
   */
  public synchronized static SimulationMuleHelper getInstance()
  {
    if (_instance == null)
    {
      _instance = new SimulationMuleHelper();
    }
    return _instance;
  }

  /**
   * Converts ASC Solve Context to Payload.
   */
  public Serializable runAscSchedulerBlocks(Serializable inBatchKey, List<ISolveContext> inSolveContexts)
  {
    String hostname = "ASC";
    try
    {
      InetAddress addr = InetAddress.getLocalHost();
      hostname = addr.getHostName();
    }
    catch (Exception ex)
    {
      // If the local host cannot be resolved, a timestamp takes the host's place in the key.
      hostname = new SimpleDateFormat("yyyyMMdd.hhmmss").format(new Date());
    }

    // The host prefix keeps batches from different master hosts apart; for example, host "node1"
    // with batch key 7 gives "node1.7".
    Serializable mapKey = hostname + "." + inBatchKey;

    // Looked up once, so a callback is created only when the batch is not yet pending.
    Map<Serializable, Serializable> blockMap = _input.get(mapKey);
    if (blockMap == null)
    {
      blockMap = new HashMap<Serializable, Serializable>();
      // create a callback
      SimpleFuture<Boolean> callback = new SimpleFuture<Boolean>();
      _callback.put(mapKey, callback);
    }
    for (ISolveContext solveContext : inSolveContexts)
    {
      // Each context must carry an IAscModel under this property, because its block name is how
      // the reply is matched.
      IAscModel model = (IAscModel) solveContext.getProperty("OPTIONAL_SNAPSHOT_PROPERTY");
      LOGGER.debug("Adding block " + model.getBlockName() + " to batch " + mapKey);
      // Contexts that share a block name collapse into one entry, so a single reply clears them
      // all.
      blockMap.put(model.getBlockName(), mapKey);
    }
    // All blocks are registered before any dispatch so a quick reply finds the batch still pending.
    _input.put(mapKey, blockMap);

    // Every payload carries the same batch key, which the solve node copies into its reply.
    for (ISolveContext solveContext : inSolveContexts)
    {
      SimulationMuleInput payload = new SimulationMuleInput();
      payload.setKey(mapKey);
      payload.setSolveContext(solveContext);
      runSchedulerOnESB(payload);
    }
    return mapKey;
  }

  /**
   * Updates the Completion Event collection.
   */
  public void completeAscSchedulerSingleBlock(Serializable inBatchKey, ISolveCompletionEvent inCompletionEvent)
  {
    // Replies for unknown or already collected batches are dropped, for example those arriving
    // after getCompletionEvent gave up and cleared the key.
    Map<Serializable, Serializable> inputMap = _input.get(inBatchKey);
    if (inputMap == null)
    {
      return;
    }
    IAscModel ascModel = ((AscSolveCompletionEvent) inCompletionEvent).getOriginalModel();
    LOGGER.debug("Completing Block " + ascModel.getBlockName() + " in Batch " + inBatchKey);
    // set the solution
    Map<Serializable, ISolveCompletionEvent> solution = _output.get(inBatchKey);
    if (solution == null)
    {
      // putIfAbsent followed by a fresh get makes two concurrent first replies share one map
      // instead of overwriting each other.
      _output.putIfAbsent(inBatchKey, new ConcurrentHashMap<Serializable, ISolveCompletionEvent>());
      solution = _output.get(inBatchKey);
    }
    Serializable blockName = ((AscSolveCompletionEvent) inCompletionEvent).getOriginalModel().getBlockName();
    solution.put(blockName, inCompletionEvent);
    _output.put(inBatchKey, solution);

    // mark the pending solution from inputs
    synchronized (inputMap)
    {
      inputMap.remove(ascModel.getBlockName());
      if (inputMap.isEmpty())
      {
        _input.remove(inBatchKey);
        // fire the callback now
        SimpleFuture callBack = _callback.get(inBatchKey);
        _callback.remove(inBatchKey);
        // Releases the thread waiting in getCompletionEvent.
        callBack.setValue(Boolean.TRUE);
      }
    }
  }

  public Serializable runAgvScheduler(Serializable inBatchKey, ISolveContext inSolveContext)
  {
    // No separator and no host prefix, so batch key 5 becomes "AGV5".
    Serializable mapKey = "AGV" + inBatchKey;
    Map<Serializable, Serializable> inputMap = _input.get(mapKey);
    if (inputMap == null)
    {
      inputMap = new HashMap<Serializable, Serializable>();
      // create a callback
      SimpleFuture<Boolean> callback = new SimpleFuture<Boolean>();
      _callback.put(mapKey, callback);
    }

    LOGGER.debug("Adding AGV to batch " + mapKey);
    // One entry only, because a single AGV reply completes the whole batch.
    inputMap.put(mapKey, inBatchKey);
    _input.put(mapKey, inputMap);

    SimulationMuleInput payload = new SimulationMuleInput();
    payload.setKey(mapKey);
    payload.setSolveContext(inSolveContext);
    runSchedulerOnESB(payload);
    return mapKey;
  }

  /**
   * Returns immediately if no future is registered, as when the key is unknown. After a timeout it
   * returns whatever events had arrived, or null if there were none.
   */
  public Map<Serializable, ISolveCompletionEvent> getCompletionEvent(Serializable inBatchKey)
  {
    Map<Serializable, ISolveCompletionEvent> eventMap;
    try
    {
      SimpleFuture future = _callback.get(inBatchKey);
      LOGGER.debug("Waiting for Solver Solution for " + inBatchKey);
      if (future != null)
      {
        future.get(TIMEOUT, TimeUnit.SECONDS);
      }
      LOGGER.debug("Getting Completion event for " + inBatchKey);
    } catch (InterruptedException | TimeoutException | ExecutionException e)
    {
      LOGGER.error(e.getMessage(), e);
      LOGGER.error("Time Out Getting Completion event for " + inBatchKey);
    }
    finally
    {
      // Runs on success and on timeout alike, clearing all state for the key so that late replies
      // are ignored.
      eventMap = _output.get(inBatchKey);
      _output.remove(inBatchKey);
      _callback.remove(inBatchKey);
      _input.remove(inBatchKey);
    }
    return eventMap;
  }

  /**
   * Updates the Completion Event collection.
   */
  public void completeAgvScheduler(Serializable inBatchKey, ISolveCompletionEvent inCompletionEvent)
  {
    // Unknown or already collected batches are ignored, as in the ASC path.
    Map<Serializable, Serializable> inputMap = _input.get(inBatchKey);
    if (inputMap == null)
    {
      return;
    }
    LOGGER.debug("Completing AGV batch " + inBatchKey);
    _input.remove(inBatchKey);
    SimpleFuture callBack = _callback.get(inBatchKey);
    _callback.remove(inBatchKey);
    Map<Serializable, ISolveCompletionEvent> solution;
    solution = new ConcurrentHashMap<Serializable, ISolveCompletionEvent>();
    // The event is stored under the batch key itself, since an AGV batch holds no block names.
    solution.put(inBatchKey, inCompletionEvent);
    _output.put(inBatchKey, solution);
    callBack.setValue(Boolean.TRUE);
  }

  /**
   * Looks up the ESB client bean on every call and posts the payload to the master endpoint,
   * naming postToScheduler as the destination. Results come back through the completion methods,
   * not through this call.
   */
  private static void runSchedulerOnESB(Object inPayload)
  {
    IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
    String url = "vm://postToMaster";
    Map<String, Object> msgProperties = new HashMap<String, Object>();
    msgProperties.put("paramDestinationService", "postToScheduler");
    msgProperties.put("paramESBClient", esbClient);
    esbClient.dispatchNotification(EsbConfigurationTypeEnum.CONTROL, url, inPayload, msgProperties);
  }

  /**
   * Should remote solve be used.
   */
  public boolean isSolveRemotely()
  {
    return _solveRemotely;
  }

  public void setSolveRemotely(boolean inBoolean)
  {
    _solveRemotely = inBoolean;
  }
}
