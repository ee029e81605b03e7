/*
 * Builds a problem instance step by step through fluent builders: workers, moves, queues,
 * priorities, weights and distances. Calling init() then freezes the instance, gives each worker
 * its feasible dispatch actions and counts demand per queue and priority. The builder acts as its
 * own action provider, and it owns the preference and distance providers that its setters write
 * into. Each mutator calls checkInit, so a change after init() fails with IllegalStateException.
 * The inner worker and move builders are non-static, so their fluent calls share this builder's
 * collections and frozen flag.
 */
package com.talbero.control.rise.aht.model;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AhtProblemDataBuilder extends BasicAhtProblemData implements IActionProvider {

  private static final Logger LOGGER = Logger.getLogger(AhtProblemDataBuilder.class);

  /**
   * One counter serves both single and twin moves, so every unit this builder creates gets a
   * distinct number.
   */
  private final AtomicInteger _unitCounter = new AtomicInteger();
  /**
   * Reported through getMaxActions and getMaxWorkers; this class has no setter for either.
   */
  private int _maxActions = 2;
  private int _maxWorkers = 2;


  private final BasicPreferenceProvider _prefProvider;
  private final BasicDistanceProvider _distanceProvider;


  /**
   * Set by init(); once it is true, checkInit rejects every further change.
   */
  private boolean _initCalled;

  /**
   * The providers must be assigned before setupPriorities, because its setPriorityWeight calls
   * write into _prefProvider.
   */
  public AhtProblemDataBuilder () {
    _prefProvider = new BasicPreferenceProvider();
    setPreferenceProvider(_prefProvider);
    _distanceProvider = new BasicDistanceProvider();
    setDistanceProvider(_distanceProvider);
    setActionProvider(this);
    setupPriorities();
  }

  /**
   * Random instance: nextDouble()/2 lies in [0, 0.5), so availability lies in [0.5, 1.0). Each
   * move goes to a random queue with a random priority, and each worker-move pair gets a distance
   * from 0 to 4. When inMoves is positive, inQueues must be positive too, or nextInt throws.
   */
  public static AhtProblemDataBuilder random (int inWorkers, int inMoves, int inQueues) {
    AhtProblemDataBuilder ret = new AhtProblemDataBuilder();
    Random random = new Random();

    int priorityCount = ret.getPriorityLevels().size();

    for (int i = 0; i < inQueues; i++)
      ret.findOrCreateQueue("queue-" + i);

    for (int i = 0; i < inWorkers; i++) {
      double availability = random.nextDouble() / 2d + 0.5d;
      ret.addWorker().withAvailability(availability);
    }

    for (int i = 0; i < inMoves; i++) {
      IExpQueue queue = ret.getQueues().getByIndex(random.nextInt(inQueues));
      IPriorityLevel priority = ret.getPriorityLevels().getByIndex(random.nextInt(priorityCount));
      // The cast holds because setupPriorities adds only PriorityLevelEnum constants to the
      // priority set.
      ret.addSingleMove().toQueue(queue.getNameKey()).withPriority((PriorityLevelEnum) priority);
    }

    for (IExpWorker worker : ret.getWorkers()) {
      for (IExpMove move : ret.getMoves()) {
        // A distance set per move is copied to every unit of that move.
        ret.setDistance(worker, move, random.nextInt(5));
      }
    }

    return ret;
  }


  void checkInit () {
    Preconditions.checkState(!_initCalled, "init() has already been called");
  }



  /**
   * PriorityLevelEnum.setIndex accepts only the constant's own ordinal, so the constants are added
   * in declaration order. URGENT gets weight 0; HIGH, MEDIUM and LOW get 16, 4 and 1.
   */
  void setupPriorities () {
    for (PriorityLevelEnum e: PriorityLevelEnum.values())
      _priorities.add(e);

    setPriorityWeight(PriorityLevelEnum.URGENT, 0d);
    setPriorityWeight(PriorityLevelEnum.HIGH, 16d);
    setPriorityWeight(PriorityLevelEnum.MEDIUM, 4d);
    setPriorityWeight(PriorityLevelEnum.LOW, 1d);
  }


  /**
   * The name comes from the current move count, so the third move added becomes move-2. The move
   * gets exactly one fresh unit; queue and priority are set afterwards on the returned builder.
   */
  public ExpMoveBuilder addSingleMove () {
    checkInit();
    String name = "move-" + _moves.size();
    ExpMoveBuilder move = new ExpMoveBuilder(name);
    move.addUnit(new BasicExpUnit(nextUnitName()));
    _moves.add(move);
    return move;
  }


  /**
   * Same as addSingleMove but with two units; generateFeasibleActions later turns these into one
   * TwinDispatch per unit.
   */
  public ExpMoveBuilder addTwinMove () {
    checkInit();
    String name = "move-" + _moves.size();
    ExpMoveBuilder move = new ExpMoveBuilder(name);
    move.addUnit(new BasicExpUnit(nextUnitName()));
    move.addUnit(new BasicExpUnit(nextUnitName()));
    _moves.add(move);
    return move;
  }


  /**
   * Pads the counter to six digits, so the first call gives UNIT000001. leftPad does not truncate,
   * so counts above 999999 come out with more digits.
   */
  String nextUnitName () {
    return "UNIT" + StringUtils.leftPad(Integer.toString(_unitCounter.incrementAndGet()), 6, '0');
  }


  /**
   * busyWithPreviousMove uses this to link a worker to the move added just before it.
   */
  public IExpMove lastMove () {
    return _moves.getByIndex(_moves.size() - 1);
  }

  public IExpMove move (int inIndex) {
    return _moves.getByIndex(inIndex);
  }


  public ExpWorkerBuilder addWorker () {
    checkInit();
    // The generated name uses the count before adding, so the first worker is worker-0.
    return addWorker("worker-" + _workers.size());
  }


  public ExpWorkerBuilder addWorker (String inName) {
    checkInit();
    // A null name falls back to the same count-based name.
    String name = inName != null ? inName : "worker-" + _workers.size();
    ExpWorkerBuilder worker = new ExpWorkerBuilder(name);
    // New workers start fully available; withAvailability can change this.
    worker.setAvailability(1d);
    _workers.add(worker);
    return worker;
  }


  public IExpWorker lastWorker () {
    return _workers.getByIndex(_workers.size() - 1);
  }


  public IExpWorker worker (String inName) {
    IExpWorker w = _workers.findByNameKey(inName);
    if (w == null)
      throw new IllegalArgumentException("cannot locate worker: " + inName);
    return w;
  }


  public IExpWorker worker (int inIndex) {
    return _workers.getByIndex(inIndex);
  }

  @Override
  public int getMaxActions () {
    return _maxActions;
  }


  @Override
  public int getMaxWorkers () {
    return _maxWorkers;
  }


  /**
   * Reads the worker's own flag, which allowCancellation sets on the builder side.
   */
  @Override
  public boolean isCancelAllowed (IExpWorker inWorker) {
    return inWorker.isCancelAllowed();
  }


  /**
   * Returns the worker's list, which generateFeasibleActions fills during init().
   */
  @Override
  public List<IDispatchAction> getFeasibleActions (IExpWorker inWorker) {
    return inWorker.getFeasibleActions();
  }


  /**
   * Looks a queue up by name first, so a repeated name returns the same queue. checkInit runs only
   * when a queue must be created, which lets lookups still work after init().
   */
  public IExpQueue findOrCreateQueue (String inQueueName) {
    IExpQueue q = _queues.findByNameKey(inQueueName);
    if (q == null) {
      checkInit();
      q = new BasicExpQueue(inQueueName);
      _queues.add(q);
      // setQueueWeight accepts only queues already held in _queues, so the queue is added before
      // its default weight of 1 is set.
      setQueueWeight(q, 1d);
    }
    return q;
  }


  public IExpQueue queue (String inName) {
    IExpQueue q = _queues.findByNameKey(inName);
    if (q == null)
      throw new IllegalArgumentException("cannot find queue: " + inName);
    return q;
  }


  public void setQueueWeight (IExpQueue inQueue, double inWeight) {
    checkInit();
    Preconditions.checkArgument(_queues.containsReference(inQueue));
    _prefProvider.setQueueWeight(inQueue, inWeight);
  }




  public void setPriorityWeight (IPriorityLevel inPriority, double inWeight) {
    checkInit();
    Preconditions.checkArgument(_priorities.containsReference(inPriority));
    _prefProvider.setPriorityWeight(inPriority, inWeight);
  }


  /**
   * Node weights are keyed by plain name and are not checked against any set.
   */
  public void setNodeWeight (String inNodeName, double inWeight) {
    checkInit();
    _prefProvider.setNodeWeight(inNodeName, inWeight);
  }


  public void setDistance (IExpWorker inWorker, IExpMove inMove, int inDistance) {
    checkInit();
    _distanceProvider.setDistance(inWorker, inMove, inDistance);
  }


  public void setDistance (IExpWorker inWorker, IExpUnit inUnit, int inDistance) {
    checkInit();
    _distanceProvider.setDistance(inWorker, inUnit, inDistance);
  }



  /**
   * Runs super.init() first, then the state check, so a second call fails. Actions and demand are
   * derived from the moves as they stand at this moment.
   */
  @Override
  public void init () {
    super.init();
    Preconditions.checkState(!_initCalled);
    _initCalled = true;
    generateFeasibleActions();
    generateDemandModel();
  }


  /**
   * Every worker gets the same full list: one SingleDispatch for each one-unit move and one
   * TwinDispatch for each unit of a two-unit move. Other unit counts yield nothing. For example, 3
   * single moves and 1 twin move give 5 actions. The initial capacity covers the case where every
   * move is a twin.
   */
  protected void generateFeasibleActions () {
    List<IDispatchAction> allActions = new ArrayList<>(getMoves().size() * 2);
    for (IExpMove m : getMoves()) {
      int unitCount = m.getUnits().size();
      if (unitCount == 1) {
        allActions.add(new SingleDispatch(m));
      } else if (unitCount == 2) {
        for (IExpUnit u : m.getUnits())
          allActions.add(new TwinDispatch(u));
      }
    }
    for (IExpWorker w : getWorkers()) {
      w.getFeasibleActions().addAll(allActions);
    }
  }

  /**
   * Counts one unit of demand per move at its queue and priority, so two HIGH moves in queue-0
   * give 2 at that cell. A move without a queue or a priority makes init() fail.
   */
  protected void generateDemandModel () {
    BasicDemandModel demand = new BasicDemandModel(this);
    for (IExpMove m : getMoves()) {
      IExpQueue q = m.getQueue();
      Preconditions.checkNotNull(q, "move should belong to a queue: " + m);
      IPriorityLevel p = m.getPriority();
      Preconditions.checkNotNull(p, "move should have a priority: " + m);
      demand.incrementDemand(q, p);
    }
    setDemandModel(demand);
  }

  /**
   * Workers are created with cancellation disabled.
   */
  public class ExpWorkerBuilder extends BasicExpWorker {
    protected ExpWorkerBuilder (String inName) {
      super(inName);
      setCancelAllowed(false);
    }


    public ExpWorkerBuilder withAvailability (double inAvailability) {
      checkInit();
      setAvailability(inAvailability);
      return this;
    }


    /**
     * Needs a current move, so busyWithPreviousMove must be called first.
     */
    public ExpWorkerBuilder allowCancellation () {
      checkInit();
      Preconditions.checkState(getCurrentMove() != null,
                               "worker must have a current move to be eligible for cancellation");
      setCancelAllowed(true);
      return this;
    }


    /**
     * Links this worker and the most recently added move both ways through setCurrentMove; it
     * fails if that move already has a worker.
     */
    public ExpWorkerBuilder busyWithPreviousMove () {
      checkInit();
      IExpMove m = lastMove();
      Preconditions.checkState(m.getCurrentWorker() == null,
                               "move has already been assigned to an AHT " + m);
      setCurrentMove(m);
      return this;
    }
  }


  public class ExpMoveBuilder extends BasicExpMove {
    protected ExpMoveBuilder (String inName) {
      super(inName);
    }

    public ExpMoveBuilder toQueue (String inQueue) {
      checkInit();
      Preconditions.checkState(getQueue() == null, "queue has already been set");
      // The queue's addMove sets this move's queue, so a second toQueue call fails the check
      // above.
      IExpQueue queue = findOrCreateQueue(inQueue);
      queue.addMove(this);
      return this;
    }

    public ExpMoveBuilder withPriority (PriorityLevelEnum inPriority) {
      checkInit();
      Preconditions.checkState(getPriority() == null, "priority has already been set");
      setPriority(inPriority);
      return this;
    }
  }

}
