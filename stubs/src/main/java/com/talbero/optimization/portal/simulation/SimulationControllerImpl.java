/*
 * Agents can register only before start. Start compiles the model, process, monitor and agents'
 * own rule resources, in that order, and inserts every agent. Steps run only while started, and
 * stop or an empty calendar ends the run. Scheduling and cancelling skip events timed before the
 * current simulation time, and both throw once stopped. Before taking its events, a step writes a
 * backup if the simulation time has reached the next save time, which then moves on by the backup
 * interval. The backup file is named from the backup path, simulation name and time, and restore
 * reads it back into an unstarted controller.
 */
package com.talbero.optimization.portal.simulation;

import com.talbero.optimization.portal.simulation.api.IControllerAware;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.IResourceDefinition;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationEventFilter;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.FactHandle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the optimisation library's simulation controller: only what this module calls.
 * Registered agents go into a rules session (globals "controller" and "logger") built from the agents' and the
 * given rule resources; each step takes the events of the next scheduled time off the calendar, sets the simulation
 * time to theirs and fires the rules with them. Model holders' data stands in the world model under their model id.
 */
public class SimulationControllerImpl implements ISimulationController {

    private static final Logger LOGGER = Logger.getLogger(SimulationControllerImpl.class);

    private static final String CONTROLLER = "controller";
    private static final String SIM_LOGGER = "logger";
    private static final String SAVED_MODEL = "MODEL";
    private static final String SAVED_EVENTS = "EVENTS";
    private static final String SAVED_STARTTIME = "STARTTIME";
    private static final String SIMEXT = ".sim";

    private enum State { INITIAL, RUNNING, STOPPED }

    private final Map<String, ISimulationAgent> _agents = new LinkedHashMap<>();
    private final SimulationCalendar _eventCalendar = new SimulationCalendar();
    private final List<String> _agentResources = new ArrayList<>();
    private List<String> _modelAgentResources = new ArrayList<>();
    private List<String> _processAgentResources = new ArrayList<>();
    private List<String> _monitorAgentResources = new ArrayList<>();
    private MapBackedSimulationWorldModel _worldModel = new MapBackedSimulationWorldModel();
    private String _simulationName = "";
    private Date _simulationStart = new Date();
    private long _simulationTime;
    private String _backupPath;
    private long _backupInterval = 300;
    private long _simulationSaveTime;
    private Logger _simulationLogger;
    private StatefulKnowledgeSession _knowledgeSession;
    private State _state = State.INITIAL;

    @Override
    public synchronized boolean registerAgent(final ISimulationAgent inAgent) {
        if (_state != State.INITIAL || _agents.containsKey(inAgent.getId())) {
            return false;
        }
        _agents.put(inAgent.getId(), inAgent);
        if (inAgent instanceof IModelHolder) {
            IModelHolder holder = (IModelHolder) inAgent;
            _worldModel.put(holder.getModelId(), asSerializable(holder.getModelData()));
        }
        if (inAgent instanceof IResourceDefinition) {
            _agentResources.addAll(((IResourceDefinition) inAgent).getResourcePaths());
        }
        if (inAgent instanceof IControllerAware) {
            ((IControllerAware) inAgent).setController(this);
        }
        return true;
    }

    @Override
    public synchronized ISimulationAgent getAgent(final String inAgentId) {
        return _agents.get(inAgentId);
    }

    @Override
    public boolean scheduleEvent(final SimulationEvent inEvent) {
        if (_state == State.STOPPED) {
            throw new IllegalStateException("Simulation is stopped");
        }
        if (_simulationTime > inEvent.getEventTime()) {
            LOGGER.debug("Event not scheduled, its time has passed: " + inEvent);
            return false;
        }
        return _eventCalendar.add(inEvent);
    }

    @Override
    public List<SimulationEvent> cancelEvent(final ISimulationEventFilter inFilter) {
        if (_state == State.STOPPED) {
            throw new IllegalStateException("Simulation is stopped");
        }
        List<SimulationEvent> cancelled = new ArrayList<>();
        for (SimulationEvent event : _eventCalendar.getEvents()) {
            if (inFilter.filter(event) && _simulationTime <= event.getEventTime() && _eventCalendar.remove(event)) {
                cancelled.add(event);
            }
        }
        return cancelled;
    }

    @Override
    public void updateFact(final Object inFact) {
        if (_knowledgeSession != null) {
            FactHandle handle = _knowledgeSession.getFactHandle(inFact);
            if (handle != null) {
                _knowledgeSession.update(handle, inFact);
            }
        }
    }

    @Override
    public String getSimulationName() {
        return _simulationName;
    }

    @Override
    public void setSimulationName(final String inName) {
        _simulationName = inName;
    }

    @Override
    public long getSimulationTime() {
        return _simulationTime;
    }

    @Override
    public Date getSimulationStartTime() {
        return _simulationStart;
    }

    @Override
    public Date getSimulationRelativeTime() {
        return new Date(_simulationStart.getTime() + _simulationTime * 1000L);
    }

    @Override
    public void setSimulationLogger(final Logger inLogger) {
        _simulationLogger = inLogger;
    }

    @Override
    public void setProcessAgentResources(final List<String> inResourceList) {
        _processAgentResources = new ArrayList<>(inResourceList);
    }

    @Override
    public void setModelAgentResources(final List<String> inModelAgentResources) {
        _modelAgentResources = new ArrayList<>(inModelAgentResources);
    }

    @Override
    public void setMonitorAgentResources(final List<String> inMonitorAgentResources) {
        _monitorAgentResources = new ArrayList<>(inMonitorAgentResources);
    }

    @Override
    public void setBackupPath(final String inBackupPath) {
        _backupPath = inBackupPath;
    }

    @Override
    public void setBackupInterval(final long inBackupInterval) {
        _backupInterval = inBackupInterval;
    }

    @Override
    public synchronized void start() {
        if (_state != State.INITIAL) {
            throw new IllegalStateException("Simulation already started");
        }
        List<String> resources = new ArrayList<>(_modelAgentResources);
        resources.addAll(_processAgentResources);
        resources.addAll(_monitorAgentResources);
        resources.addAll(_agentResources);
        if (resources.isEmpty()) {
            throw new IllegalStateException("Cannot start a simulation without rule resources");
        }
        KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        for (String path : resources) {
            builder.add(ResourceFactory.newClassPathResource(path), ResourceType.DRL);
        }
        if (builder.hasErrors()) {
            throw new IllegalStateException("Rule resources do not compile: " + builder.getErrors());
        }
        KnowledgeBase knowledgeBase = builder.newKnowledgeBase();
        _knowledgeSession = knowledgeBase.newStatefulKnowledgeSession();
        _knowledgeSession.setGlobal(CONTROLLER, this);
        _knowledgeSession.setGlobal(SIM_LOGGER, _simulationLogger == null ? LOGGER : _simulationLogger);
        for (ISimulationAgent agent : _agents.values()) {
            _knowledgeSession.insert(agent);
        }
        _state = State.RUNNING;
    }

    @Override
    public synchronized void step() {
        if (_state != State.RUNNING) {
            throw new IllegalStateException("Simulation is not running");
        }
        if (_eventCalendar.getEvents().isEmpty()) {
            LOGGER.debug("Nothing left on the event calendar, stopping");
            stop();
            return;
        }
        save();
        List<SimulationEvent> nextEvents = _eventCalendar.next();
        _simulationTime = nextEvents.get(0).getEventTime();
        List<FactHandle> handles = new ArrayList<>();
        try {
            for (SimulationEvent event : nextEvents) {
                handles.add(_knowledgeSession.insert(event));
            }
            _knowledgeSession.fireAllRules();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (_knowledgeSession != null) {
            for (FactHandle handle : handles) {
                _knowledgeSession.retract(handle);
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (_state != State.RUNNING) {
            throw new IllegalStateException("Simulation has not been started");
        }
        _state = State.STOPPED;
        if (_knowledgeSession != null) {
            _knowledgeSession.dispose();
            _knowledgeSession = null;
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return _state == State.RUNNING;
    }

    @Override
    public synchronized boolean isStopped() {
        return _state == State.STOPPED;
    }

    @Override
    public String reportAll() {
        StringBuilder sb = new StringBuilder("\nSimulation Report\n\tName: " + getSimulationName() + "\n\tTime: " + getSimulationTime() + "\n");
        for (ISimulationAgent agent : _agents.values()) {
            if (agent instanceof IReportable) {
                sb.append("Agent: ").append(agent.getId()).append("\n\t").append(((IReportable) agent).report());
            }
        }
        return sb.toString();
    }

    @Override
    public Collection<ISimulationMetrics> getAllMetrics() {
        Collection<ISimulationMetrics> metrics = new ArrayList<>();
        for (ISimulationAgent agent : _agents.values()) {
            if (agent instanceof IReportable) {
                metrics.addAll(((IReportable) agent).getMetrics());
            }
        }
        return metrics;
    }

    @Override
    public ISimulationWorldModel getWorldModel() {
        return _worldModel;
    }

    /** Writes a backup of the world model and the scheduled events once per backup interval, when a backup path is set. */
    private void save() {
        if (_backupPath == null || _simulationTime < _simulationSaveTime) {
            return;
        }
        _simulationSaveTime += _backupInterval;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backupFile(_simulationTime)))) {
            Map<String, Object> saved = new HashMap<>();
            saved.put(SAVED_MODEL, _worldModel);
            saved.put(SAVED_EVENTS, _eventCalendar.getEvents());
            saved.put(SAVED_STARTTIME, _simulationStart);
            out.writeObject(saved);
        } catch (IOException e) {
            LOGGER.error("cannot write the simulation backup: " + e.getMessage(), e);
        }
    }

    /** Reads the backup written at the given time: world model, start date and scheduled events; the controller stays unstarted. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void restore(final String inRestorePath, final long inTime) {
        _backupPath = inRestorePath;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backupFile(inTime)))) {
            Map<String, Object> saved = (Map<String, Object>) in.readObject();
            _worldModel = (MapBackedSimulationWorldModel) saved.get(SAVED_MODEL);
            _simulationStart = (Date) saved.get(SAVED_STARTTIME);
            _simulationTime = inTime;
            _simulationSaveTime = inTime + _backupInterval;
            _state = State.INITIAL;
            for (SimulationEvent event : (List<SimulationEvent>) saved.get(SAVED_EVENTS)) {
                _eventCalendar.add(event);
            }
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.error("cannot read the simulation backup: " + e.getMessage(), e);
        }
    }

    private String backupFile(final long inTime) {
        return _backupPath + _simulationName + "." + inTime + SIMEXT;
    }

    private static Serializable asSerializable(final Map<Serializable, Object> inData) {
        return inData instanceof Serializable ? (Serializable) inData : new HashMap<>(inData);
    }
}
