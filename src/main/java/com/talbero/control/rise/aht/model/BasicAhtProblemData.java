/*
 * Plain holder for a problem instance: indexed sets of workers, moves, queues and priority levels,
 * plus the action, demand, preference and distance providers. Getters serve the interface and
 * setters serve builders. The sets start empty and are returned directly, so callers fill them in
 * place. init() does nothing here; subclasses override it to derive data.
 */
package com.talbero.control.rise.aht.model;

import com.talbero.control.portal.optimization.IndexSet;

public class BasicAhtProblemData implements IAhtProblemData {

  /**
   * Package-visible, so the builder in this package adds to these sets directly.
   */
  final IndexSet<IExpWorker> _workers = new IndexSet<>();
  final IndexSet<IExpMove> _moves = new IndexSet<>();
  final IndexSet<IExpQueue> _queues = new IndexSet<>();
  final IndexSet<IPriorityLevel> _priorities = new IndexSet<>();


  /**
   * Stays null until setDemandModel is called.
   */
  IDemandModel _demandModel;
  IActionProvider _actionProvider;
  IPreferenceProvider _prefProvider;
  IDistanceProvider _distanceProvider;


  public BasicAhtProblemData () {
  }

  @Override
  public IndexSet<IExpWorker> getWorkers () {
    return _workers;
  }


  @Override
  public IndexSet<IExpMove> getMoves () {
    return _moves;
  }


  @Override
  public IndexSet<IExpQueue> getQueues () {
    return _queues;
  }


  @Override
  public IndexSet<IPriorityLevel> getPriorityLevels () {
    return _priorities;
  }


  @Override
  public IActionProvider getActionProvider () {
    return _actionProvider;
  }

  public void setActionProvider (IActionProvider inActionProvider) {
    _actionProvider = inActionProvider;
  }


  @Override
  public IDemandModel getDemandModel () {
    return _demandModel;
  }

  public void setDemandModel (IDemandModel inDemandModel) {
    _demandModel = inDemandModel;
  }

  @Override
  public IPreferenceProvider getPreferenceProvider () {
    return _prefProvider;
  }

  public void setPreferenceProvider (IPreferenceProvider inPrefProvider) {
    _prefProvider = inPrefProvider;
  }


  @Override
  public IDistanceProvider getDistanceProvider () {
    return _distanceProvider;
  }

  public void setDistanceProvider (IDistanceProvider inDistanceProvider) {
    _distanceProvider = inDistanceProvider;
  }

  @Override
  public void init () {
  }
}
