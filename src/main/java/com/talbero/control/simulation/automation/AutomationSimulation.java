/*
 * Runs a discrete-event simulation: agents loaded by class name become facts in a Drools stateful
 * session, and events taken from a time-ordered calendar are inserted as facts, fired against the
 * rules and then retracted. One atomic state moves from INITIAL through STARTED to RUNNING, can
 * switch to and from PAUSED, and ends at STOPPED. Registration works only in INITIAL, while
 * scheduling works in every state but STOPPED. Callers register agents and schedule events, then
 * call run() to step on a background thread or step() to advance by hand. Steps may write a
 * serialized snapshot of the world model, agent class names, pending events and start time, which
 * restore() reads back to rebuild the session at a saved time.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.optimization.portal.simulation.MapBackedSimulationWorldModel;
import com.talbero.optimization.portal.simulation.SimulationCalendar;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IControllerAware;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.IResourceDefinition;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationEventFilter;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;
import com.talbero.workflow.business.util.JbpmUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.FactHandle;

/**
 * Simulation controller that drives the automation agents through a rules
 * session and an event calendar.
 */
public class AutomationSimulation implements ISimulationController {

    /**
     * Class-level logger, and the fallback that getSimulationLogger returns when no simulation
     * logger has been set.
     */
    private static final Logger LOGGER = Logger.getLogger(AutomationSimulation.class);

    //Configuration parameters
    private static final String SAVED_MODEL = "MODEL";
    /**
     * Keys of the snapshot map that save writes and restore reads; the agents key is also looked
     * up in the world model by the second constructor.
     */
    private static final String SAVED_AGENTS = "AGENTS";
    private static final String SAVED_EVENTS = "EVENTS";
    private static final String SAVED_STARTTIME = "STARTTIME";
    /**
     * Ends every snapshot file name, which is built as path + simulation name + "." + simulation
     * time + this suffix; path "out/", name "run" and time 600 give out/run.600.sim.
     */
    private static final String SIMEXT = ".sim";

    /**
     * Global names under which start binds this controller and the logger into the rule session,
     * so rule resources can refer to them.
     */
    private static final String CONTROLLER = "controller";
    private static final String SIM_LOGGER = "logger";

    //Control variables
    private Map<String, ISimulationAgent> _agents = new ConcurrentHashMap<String, ISimulationAgent>();

    /**
     * Pending events. scheduleEvent adds to it, each step takes the next batch through next(), and
     * snapshots copy its event list.
     */
    private final SimulationCalendar _eventCalendar = new SimulationCalendar();
    /**
     * Part of every snapshot file name, so save and restore must run under the same name.
     */
    private String _simulationName = "";
    /**
     * Prefix joined directly to the simulation name with no separator added, so a directory needs
     * its own trailing separator.
     */
    private String _backupPath = "";
    /**
     * Date origin; getSimulationRelativeTime adds the simulation time to it as seconds.
     */
    private Date _simulationStart = new Date();

    //State variables
    private long _simulationTime;
    /**
     * Simulation time at or after which the next snapshot is written. save advances it by one
     * interval per write, and restore moves it past the restored time.
     */
    private long _simulationSaveTime;
    /**
     * Snapshot spacing in simulation time units. Each write advances the threshold by only one
     * interval, so after a jump from 0 to 700 the threshold is 300 and the next step writes again.
     */
    private long _backupInterval = 300;

    //Simulator variables
    private Logger _simulationLogger;
    /**
     * Rule resource paths contributed by IResourceDefinition agents at registration; start
     * compiles the knowledge base from them and refuses to start if the list is empty.
     */
    private final List<String> _resourceList = new ArrayList<String>();
    /**
     * Created by start and disposed by stop, and null outside that span, so updateFact and rule
     * execution need a started simulation.
     */
    private StatefulKnowledgeSession _knowledgeSession = null;
    /**
     * Background executor created by run and shut down by stop.
     */
    private ExecutorService _pool;
    /**
     * Lifecycle state shared between run's worker thread and callers of pause, resume, step and
     * stop, so every transition goes through compare-and-set.
     */
    private final AtomicReference<SimulatorState> _state = new AtomicReference<SimulatorState>(SimulatorState.INITIAL);

    //Environment
    private ISimulationWorldModel _worldModel;
    /**
     * Stored and returned here, but nothing in this class reads it.
     */
    private long _schedulerRunInterval;

    /**
     * Creates a new {@code AutomationSimulation} object.
     */
    public AutomationSimulation() {
        // Default world model; this constructor registers no agents.
        _worldModel = new MapBackedSimulationWorldModel();
    }

    /**
     * Creates a new {@code AutomationSimulation} object.
     *
     * @param inSimulationName the name of the simulation
     * @param inWorldModel the world model
     */
    public AutomationSimulation(String inSimulationName, AutomationWorldModel inWorldModel) {
        setSimulationName(inSimulationName);

        _worldModel = inWorldModel;

        // The world model must already hold a map of agent class names under the agents key. Each
        // value is instantiated and registered while the state is still INITIAL.
        @SuppressWarnings("unchecked")
        Map<String, String> agents = (Map<String, String>) _worldModel.get(SAVED_AGENTS);
        for (String agent : agents.values()) {
            registerAgent(agent);
        }
    }

    /**
     * Register an agent with the controller so it can send and receive events.
     *
     * @param inAgent an agent representing some domain logic.
     * @return true if successful, false otherwise
     */
    @Override
    public boolean registerAgent(ISimulationAgent inAgent) {
        return false;
    }

    /**
     * Creates an agent from a fully qualified class name through its no-argument constructor and
     * stores it under its own id. Fails in any state but INITIAL. Any exception from loading,
     * instantiating or casting is logged and yields false.
     */
    public final boolean registerAgent(String inAgent) {
        boolean success = false;

        if (!SimulatorState.INITIAL.equals(_state.get())) {
            LOGGER.debug("Register failed because simulator is not in INITIAL state:" + inAgent);
            return success;
        }

        try {
            ISimulationAgent simulationAgent = (ISimulationAgent) Class.forName(inAgent).newInstance();
            // put returns the earlier agent when the id is already taken. In that case the result
            // is false and the wiring below is skipped, though the new instance has replaced the
            // old one in the map.
            success = (_agents.put(simulationAgent.getId(), simulationAgent) == null);

            if (success) {
                // Paths are collected now so start can build one rule base from every registered
                // agent.
                if (simulationAgent instanceof IResourceDefinition) {
                    IResourceDefinition resourceDefinition = (IResourceDefinition) simulationAgent;
                    _resourceList.addAll(resourceDefinition.getResourcePaths());
                }

                // Gives the agent a back-reference so it can schedule and cancel events on this
                // controller.
                if (simulationAgent instanceof IControllerAware) {
                    IControllerAware awareAgent = (IControllerAware) simulationAgent;
                    awareAgent.setController(this);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return success;
    }

    /**
     * Remove an agent from the controller so it should no longer send and receive events.
     *
     * @param inAgent an agent representing some domain logic.
     * @return true if successful, false otherwise
     */
    public boolean removeAgent(ISimulationAgent inAgent) {
        // Removal, like registration, is limited to INITIAL; once start runs, agents are already
        // facts in the rule session.
        if (!SimulatorState.INITIAL.equals(_state.get())) {
            LOGGER.debug("Remove failed because simulator is not in INITIAL state:" + inAgent);
            return false;
        }

        // Removal is keyed by id, so any agent object with the same id removes the stored one.
        boolean success = _agents.remove(inAgent.getId()) != null;

        if (success && inAgent instanceof IResourceDefinition) {
            IResourceDefinition resourceDefinition = (IResourceDefinition) inAgent;
            _resourceList.removeAll(resourceDefinition.getResourcePaths());
        }

        return success;
    }

    //-------------------------------------------------------------------------
    //  Event Scheduling
    //-------------------------------------------------------------------------

    /**
     * Schedule an event.
     *
     * @param inEvent an event to be scheduled
     * @return true if successful, false otherwise
     */
    @Override
    public boolean scheduleEvent(SimulationEvent inEvent) {
        // INITIAL is allowed, so events can be queued before start or run.
        if (SimulatorState.STOPPED.equals(_state.get())) {
            throw new IllegalStateException("Simulation not started or is stopped!");
        }

        // Events earlier than the clock are rejected with false, but an event at exactly the
        // current time is accepted: at time 100, an event for 100 is queued and one for 99 is not.
        if (_simulationTime > inEvent.getEventTime()) {
               LOGGER.debug("Post failed because simulation time is greater than event time:" + inEvent + " " + inEvent.getAttributes()); 
            return false;
        }

        return _eventCalendar.add(inEvent);
    }

    public void cancelEvent() {
        for (SimulationEvent event : _eventCalendar.next()) {
            cancelEvent(event);
        }
    }

    /**
     * Follows the same state and time rules as scheduleEvent, and returns the calendar's result
     * for removing the event.
     */
    public boolean cancelEvent(SimulationEvent inEvent) {
        if (SimulatorState.STOPPED.equals(_state.get())) {
            throw new IllegalStateException("Simulation not started or is stopped!");
        }

        if (_simulationTime > inEvent.getEventTime()) {
            LOGGER.debug("Retract failed because simulation time is greater than event time:" + inEvent);
            return false;
        }

        return _eventCalendar.remove(inEvent);
    }

    /**
     * Cancel a group of events specified by a filter.
     *
     * @param inFilter used to determine which events to cancel
     */
    @Override
    public List<SimulationEvent> cancelEvent(ISimulationEventFilter inFilter) {
        List<SimulationEvent> canceledEvents = new ArrayList<SimulationEvent>();

        if (SimulatorState.STOPPED.equals(_state.get())) {
            throw new IllegalStateException("Simulation not started or is stopped!");
        }

        boolean success = false;
        List<SimulationEvent> events = _eventCalendar.getEvents();
        for (SimulationEvent event : events) {
            // Only matching events at or after the current time are removed and returned; past
            // ones stay. An empty list means nothing was cancelled.
            if (inFilter.filter(event) && _simulationTime <= event.getEventTime()) {
                success = _eventCalendar.remove(event);

                if (success) {
                    LOGGER.debug("Event retracted due to filter match:" + event);
                    canceledEvents.add(event);
                }
            }
        }

        return canceledEvents;
    }

    /**
     * Updates a fact if that fact is present on the fact handle.
     *
     * @param inFact the fact to update
     */
    @Override
    public void updateFact(Object inFact) {
        // Needs a started session. A fact that was never inserted has no handle and is left
        // untouched.
        FactHandle handle = _knowledgeSession.getFactHandle(inFact);

        if (handle != null) {
            _knowledgeSession.update(handle, inFact);
        }
    }
    
    //-------------------------------------------------------------------------
    // Controls
    //-------------------------------------------------------------------------

    /**
     * Return the name.
     *
     * @return name of this controller
     */
    @Override
    public String getSimulationName() {
        return _simulationName;
    }

    /**
     * Sets the simulation name.
     *
     * @param inName the name of the simulation
     */
    @Override
    public final void setSimulationName(String inName) {
        _simulationName = inName;
    }

    /**
     * Get the current time.
     *
     * @return an long representing the current time
     */
    @Override
    public long getSimulationTime() {
        return _simulationTime;
    }

    public void setSimulationStartTime(Date inStartDate) {
        _simulationStart = inStartDate;
    }

    /**
     * Get the current start time.
     *
     * @return Date representing the current start time
     */
    @Override
    public Date getSimulationStartTime() {
        return _simulationStart;
    }

    /**
     * Updates the simulation time to reflect a simulation time based on the
     * provided simulation start time.
     *
     * @return Date representing the current relative time
     */
    @Override
    public Date getSimulationRelativeTime() {
        // Converts the clock, counted in seconds, to a date: time 90 gives the start date plus 1
        // minute 30 seconds. The long is narrowed to int before it is added.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(_simulationStart);
        calendar.add(Calendar.SECOND, new Long(_simulationTime).intValue());

        return calendar.getTime();
    }

    /**
     * Called only from doStep; restore sets the field directly.
     */
    private void updateSimulationTime(long inTime) {
        _simulationTime = inTime;
    }

    protected Logger getSimulationLogger() {
        if (_simulationLogger == null) {
            return LOGGER;
        } else {
            return _simulationLogger;
        }
    }

    /**
     * Set a logging instance for the simulation.
     *
     * @param inLogger a logger instance
     */
    @Override
    public void setSimulationLogger(Logger inLogger) {
        _simulationLogger = inLogger;
    }

    @Override
    public void start() {
        // The compare-and-set lets only one caller leave INITIAL; any later start throws.
        if (!_state.compareAndSet(SimulatorState.INITIAL, SimulatorState.STARTED)) {
            throw new IllegalStateException("Simulation already started!");
        }

        if (_resourceList.isEmpty()) {
            throw new IllegalStateException("Cannot start simulation with no rules resources!");
        }

        // Rules are compiled from the resource paths collected during registration.
        KnowledgeBase knowledgeBase = JbpmUtils.createKnowledgeBaseFromList(_resourceList);

        _knowledgeSession = knowledgeBase.newStatefulKnowledgeSession();

        _knowledgeSession.setGlobal(CONTROLLER, this);
        _knowledgeSession.setGlobal(SIM_LOGGER, getSimulationLogger());

        // Agents enter the session before any event, so rules can match events against them.
        for (ISimulationAgent agent : _agents.values()) {
            _knowledgeSession.insert(agent);
        }

        // Every value of the world model's CHE map is inserted as a fact; the map must exist or
        // start fails.
        @SuppressWarnings("unchecked")
        Map<String, Serializable> map = (Map<String, Serializable>) _worldModel.get("CHE");
        Collection<Serializable> dataList = map.values();
        for (Object data : dataList) {
            _knowledgeSession.insert(data);
        }

        // STARTED lasts only while the session is being built; RUNNING marks it ready for steps.
        _state.set(SimulatorState.RUNNING);
    }
    
    /**
     * Returns true if the simulation started
     */
    public boolean isStarted () {
        // True for STARTED and RUNNING but false while PAUSED.
        return (SimulatorState.STARTED.equals(_state.get()) || SimulatorState.RUNNING.equals(_state.get()));
    }

    /**
     * Returns true if the simulation is running
     */
    @Override
    public boolean isRunning() {
        return (SimulatorState.RUNNING.equals(_state.get()));
    }
    
    /**
     * Executes the simulation.
     */
    public Future<?> run() {
        // Starts lazily, so run works on a freshly configured controller; any other state goes
        // straight to the background loop.
        if (SimulatorState.INITIAL.equals(_state.get())) {
            start();
        }

        // Each call creates a new single-thread executor, and stop shuts down the most recent one.
        _pool = Executors.newSingleThreadExecutor();

        return _pool.submit(new SimulationRun());
    }

    /**
     * Pauses the simulation. Only valid when controller is running.
     */
    public void pause() {
        // Only RUNNING can pause. The background loop then keeps looping without stepping until
        // resume.
        if (!_state.compareAndSet(SimulatorState.RUNNING, SimulatorState.PAUSED)) {
            throw new IllegalStateException("Simulation is not running! It is at state " + _state);
        }
    }

    /**
     * Returns true if thread is paused.
     *
     * @return true if paused, false otherwise
     */
    public boolean isPaused() {
        return SimulatorState.PAUSED.equals(_state.get());
    }

    @Override
    public void step() {
        // Manual stepping works in STARTED, RUNNING and PAUSED, so a paused run can be advanced
        // one batch at a time.
        if (SimulatorState.INITIAL.equals(_state.get()) || SimulatorState.STOPPED.equals(_state.get())) {
            throw new IllegalStateException("Simulation is not started or has stopped! It is at state " + _state);
        }

        doStep();
    }

    /**
     * Resumes the simulation. Only valid when controller is paused.
     */
    public void resume() {
        if (!_state.compareAndSet(SimulatorState.PAUSED, SimulatorState.RUNNING)) {
            throw new IllegalStateException("Simulation is not paused! It is at state " + _state);
        }
    }

    /**
     * Returns true if controller has previously been stopped.
     *
     * @return true if stopped, false otherwise.
     */
    @Override
    public boolean isStopped() {
        return SimulatorState.STOPPED.equals(_state.get());
    }

    public String reportStatus() {
        return "Current Status: " + _state.get();
    }

    @Override
    public String reportAll() {
        // Header with name and clock, followed by one entry per IReportable agent; other agents
        // are skipped.
        StringBuilder sb = new StringBuilder("\nSimulation Report\n\tName: " + getSimulationName() + "\n" + "\tTime: " + getSimulationTime() + "\n");

        // Traverse agents
        for (ISimulationAgent agent : _agents.values()) {
            if (agent instanceof IReportable) {
                IReportable reportable = (IReportable) agent;
                sb.append("Agent: ").append(agent.getId()).append("\n\t").append(reportable.report());
            }
        }

        return sb.toString();
    }

    @Override
    public Collection<ISimulationMetrics> getAllMetrics() {
        // Gathers metrics only from IReportable agents; the collection is empty when there are
        // none.
        Collection<ISimulationMetrics> metrics = new ArrayList<ISimulationMetrics>();

        // Traverse agents
        for (ISimulationAgent agent : _agents.values()) {
            if (agent instanceof IReportable) {
                IReportable reportable = (IReportable) agent;
                metrics.addAll(reportable.getMetrics());
            }
        }

        return metrics;
    }

    @Override
    public ISimulationWorldModel getWorldModel() {
        return _worldModel;
    }

    /**
     * Runs the simulation one step.
     */
    private void doStep() {
        // An empty calendar stops the simulation, which ends the background loop. Otherwise a
        // snapshot may be written before the batch runs, subject to the save threshold.
        if (_eventCalendar.getEvents().isEmpty()) {
            LOGGER.debug(" Nothing left on event calendar... stopping");

            stop();
        }
        else {
            save(getBackupPath());
        }

        List<SimulationEvent> nextEvents = _eventCalendar.next();

        if (nextEvents != null && !nextEvents.isEmpty()) {
            // The first event's time becomes the clock for the whole batch that next() returned.
            SimulationEvent event = nextEvents.get(0);
            updateSimulationTime(event.getEventTime());

            try {
                // A rule failure is logged and the step still completes, so the loop moves on to
                // the next batch.
                executeRules(nextEvents);
            }
            catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public String toString() {
        return "SimulationController[name=" + getSimulationName() + "]";
    }

    //-------------------------------------------------------------------------
    @Override
    public void setProcessAgentResources(List<String> inResourceList) {
    }

    /**
     * These setters ignore their lists; rule resources come only from IResourceDefinition agents.
     */
    @Override
    public void setModelAgentResources(List<String> inModelAgentResources) {
    }

    @Override
    public void setMonitorAgentResources(List<String> inMonitorAgentResources) {
    }

    //-------------------------------------------------------------------------
    @Override
    public ISimulationAgent getAgent(String inAgentId) {
        // Returns null for an unknown id.
        return _agents.get(inAgentId);
    }

    public String getBackupPath() {
        return _backupPath;
    }

    /**
     * Set the path where the simulation file will be saved.
     *
     * @param inBackupPath the path
     */
    @Override
    public void setBackupPath(String inBackupPath) {
        _backupPath = inBackupPath;
    }

    /**
     * Save a simulation snapshot (if the interval has passed).
     *
     * @param inSavePath the path which to save the simulation file
     */
    public void save(String inSavePath) {
        // Writes only once the clock reaches the threshold. With interval 300 and threshold 300, a
        // step at 250 writes nothing, while one at 310 writes name.310.sim and moves the threshold
        // to 600.
        if (getSimulationTime() >= _simulationSaveTime) {
            _simulationSaveTime += _backupInterval;
            LOGGER.debug("Saving Simulation to " + inSavePath + getSimulationName() + "." + getSimulationTime() + SIMEXT);
            try (FileOutputStream out = new FileOutputStream(inSavePath + getSimulationName() + "." + getSimulationTime() + SIMEXT);
                    ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
                // Agents are saved as class names rather than instances, so restore recreates them
                // through registerAgent.
                Map<Serializable, Object> worldMap = new HashMap<Serializable, Object>();
                List<String> agentNames = new ArrayList<String>();

                for (ISimulationAgent agent : _agents.values()) {
                    agentNames.add(agent.getClass().getName());
                }

                // The world model, the event list and each event must be serializable for
                // writeObject to succeed.
                worldMap.put(SAVED_MODEL, _worldModel);
                worldMap.put(SAVED_AGENTS, agentNames);
                worldMap.put(SAVED_EVENTS, _eventCalendar.getEvents());
                worldMap.put(SAVED_STARTTIME, _simulationStart);
                objectOut.writeObject(worldMap);
            }
            catch (IOException ioe) {
                // A failed write is logged and stops the simulation.
                LOGGER.error(ioe.getMessage(), ioe);
                stop();
            }
        }
    }

    /**
     * Restores the controller state.
     *
     * @param inRestorePath the path where the previous simulation resides
     * @param inTime the time to restore to
     */
    @Override
    public void restore(String inRestorePath, long inTime) {
        // Opens the file that save wrote for the given time, so inTime must equal a saved
        // simulation time and the current name must match the saved one.
        LOGGER.debug("Restoring Simulation from " + inRestorePath + getSimulationName() + "." + inTime + SIMEXT);
        try (FileInputStream in = new FileInputStream(inRestorePath + getSimulationName() + "." + inTime + SIMEXT);
                ObjectInputStream objectIn = new ObjectInputStream(in)) {
            @SuppressWarnings("unchecked")
            Map<Serializable, Object> worldMap = (Map<Serializable, Object>) objectIn.readObject();

            // Collect state from the saved snapshot
            _worldModel = (AutomationWorldModel) worldMap.get(SAVED_MODEL);

            // Returns to INITIAL so that the registrations below and the later start call are
            // accepted.
            _state.set(SimulatorState.INITIAL);

            @SuppressWarnings("unchecked")
            List<String> agentNames = (List<String>) worldMap.get(SAVED_AGENTS);

            for (String agentName : agentNames) {
                registerAgent(agentName);
            }

            // Moves the threshold past the restored time: starting from 0 with interval 300 and
            // inTime 700, it goes to 300, 600 and then 900.
            _simulationTime = inTime;
            while (_simulationSaveTime <= _simulationTime) {
                _simulationSaveTime += _backupInterval;
            }
            _simulationStart = (Date) worldMap.get(SAVED_STARTTIME);

            // The restored model must be an AutomationWorldModel holding an ASC_CFG scheduler
            // configuration, whose default model configuration is replaced before start.
            SimAscSchedulerConfiguration ascConfig = (SimAscSchedulerConfiguration) ((AutomationWorldModel) _worldModel).getConfig("ASC_CFG");
            ascConfig.setDefaultModelConfig(AscTestUtils.getDefaultAscModelConfiguration());

            // Builds a new session holding the recreated agents and the restored CHE facts.
            start();

            // Assignments aren't set during persist, so need to set them.
            Collection<SimChe> ches = ((Map<String, SimChe>) _worldModel.get("CHE")).values();
            for (SimChe che : ches) {
                if (che.getCurrentAssignment() != null) {
                    _knowledgeSession.insert(che.getCurrentAssignment());
                }
            }

            // Events are rescheduled after the clock is set, so any saved event earlier than
            // inTime is rejected.
            List<SimulationEvent> events = (List<SimulationEvent>) worldMap.get(SAVED_EVENTS);
            for (SimulationEvent inEvent : events) {
                scheduleEvent(inEvent);
            }

            LOGGER.debug("Restore Successful");
        }
        catch (IOException | ClassNotFoundException ioe) {
            // A missing file, an unreadable stream or an unknown class is logged and then stop
            // runs; stop throws if the state is not STARTED, RUNNING or PAUSED.
            LOGGER.error(ioe.getMessage(), ioe);
            stop();
        }
    }

    public long getBackupInterval() {
        return _backupInterval;
    }

    @Override
    public void setBackupInterval(long inBackupInterval) {
        _backupInterval = inBackupInterval;
    }

    //-------------------------------------------------------------------------
    //  Helpers
    //-------------------------------------------------------------------------

    /**
     * Executes rules for the current time.
     *
     * @param inFacts events to be executed
     */
    private void executeRules(List inFacts) {
        // Handles are kept so exactly these events can be retracted after firing, while agents and
        // other facts stay in the session across steps.
        List<FactHandle> factHandles = new ArrayList<FactHandle>();

        for (Object fact : inFacts) {
            factHandles.add(_knowledgeSession.insert(fact));
        }

        // Rules fire with this batch present and may schedule further events through the
        // controller global.
        _knowledgeSession.fireAllRules();

        for (FactHandle factHandle : factHandles) {
            _knowledgeSession.retract(factHandle);
        }
    }

    /**
     * Stops the simulation.
     */
    @Override
    public void stop() {
        // Any started state, including PAUSED, can stop; INITIAL or an already STOPPED simulation
        // throws.
        if (!_state.compareAndSet(SimulatorState.RUNNING, SimulatorState.STOPPED)
                && !_state.compareAndSet(SimulatorState.STARTED, SimulatorState.STOPPED)
                && !_state.compareAndSet(SimulatorState.PAUSED, SimulatorState.STOPPED)) {
            throw new IllegalStateException("Simulation has not been started!");
        }

        // shutdown lets the submitted loop finish, and the loop exits once it reads STOPPED.
        if (_pool != null) {
            _pool.shutdown();
        }

        // The session is released, and since the state stays STOPPED, start cannot build another
        // one.
        _knowledgeSession.dispose();
        _knowledgeSession = null;
    }

    /**
     * inUntilSimulationTime acts as a span from the first event's time: interval 30 and span 100
     * give 100 / 30 = 3 events, at t, t+30 and t+60, with the copies sharing the original's type
     * and attributes. A span below the interval schedules only the original, and an interval of
     * zero throws ArithmeticException.
     */
    public void scheduleRepeatingEvent(SimulationEvent inSimulationEvent, int inInterval, int inUntilSimulationTime) {
        scheduleEvent(inSimulationEvent);

        int numEvents = inUntilSimulationTime / inInterval;
        long start = inSimulationEvent.getEventTime();
        for (int i = 1; i < numEvents; i++) {
            SimulationEvent event = new SimulationEvent(start + (i * inInterval), inSimulationEvent.getEventType(), inSimulationEvent.getAttributes());
            scheduleEvent(event);
        }
    }

    public void setSchedulerRunInterval(long inSchedulerRunInterval) {
        _schedulerRunInterval = inSchedulerRunInterval;
    }

    public long getSchedulerRunInterval() {
        return _schedulerRunInterval;
    }

    //-------------------------------------------------------------------------
    //  Helper objects
    //-------------------------------------------------------------------------    
    /**
     * The possible states the simulator can be in.
     */
    private enum SimulatorState {

        /**
         * The only state in which agents can be registered or removed; restore returns here.
         */
        INITIAL,
        /**
         * Held only while start builds the rule session.
         */
        STARTED,
        RUNNING,
        /**
         * The background loop keeps cycling here without stepping, while step and stop still work.
         */
        PAUSED,
        /**
         * Terminal state: scheduling and cancelling throw.
         */
        STOPPED

    }

    /**
     * Background loop submitted by run. It steps until the state becomes STOPPED or INITIAL.
     */
    private class SimulationRun implements Runnable {

        @Override
        public void run() {
            SimulatorState state = _state.get();
            // Reads the state again each pass; while PAUSED it loops without doing any work.
            while (!(SimulatorState.STOPPED.equals(state) || SimulatorState.INITIAL.equals(state))) {
                // Check for a paused state
                if (!SimulatorState.PAUSED.equals(state)
                        && _state.compareAndSet(state, SimulatorState.RUNNING)) {
                    // The compare-and-set turns STARTED into RUNNING, leaves RUNNING as it is, and
                    // skips the step when pause or stop has changed the state since it was read.
                    doStep();
                }
                state = _state.get();
            }
        }
    }

}
