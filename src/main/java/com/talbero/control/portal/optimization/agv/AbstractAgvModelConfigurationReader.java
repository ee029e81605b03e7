/*
 * Turns configuration given as string lists and string-keyed nested maps into the indexed model
 * objects and latency matrices of an AGV problem snapshot. It also answers named-set and
 * matrix-config queries from two data maps that subclasses supply. A subclass hands raw inputs to
 * the protected setters, then calls createAgvProblemSnapshot. That method builds an empty
 * snapshot, attaches the registered IndexSets, fills each set from its raw source in a fixed
 * dependency order, and appends two latency calculators. Later steps resolve names through sets
 * filled by earlier steps, so the order of the create steps is part of the contract. The finished
 * snapshot is kept in _snapshot and handed out through getSnapshot, which passes it through
 * AhtSnapshotReader.cloneSnapshot.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralType;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtMoveKindPriorityProfile;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.AhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.BasicAgvJSMPredicateBuilder;
import com.talbero.control.portal.optimization.agv.model.IAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveKindPriorityProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ActionContributionToPMCount;
import com.talbero.control.portal.optimization.agv.snapshot.move.ActionStagingThroughPeriods;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionContributionToPMCount;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionStagingThroughPeriods;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.Period;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * State comes in two layers: protected registered IndexSets and maps that end up in the snapshot,
 * and private raw inputs that the setters fill. Each create step adds to its registered set
 * without clearing it first.
 */
public abstract class AbstractAgvModelConfigurationReader implements IAgvModelConfigurationReader {

    /**
     * Null until createAgvProblemSnapshot reaches its last step; getSnapshot clones whatever is
     * stored here at the time of the call.
     */
    protected AhtProblemSnapshot _snapshot = null;
    /**
     * One registered IndexSet per category, filled by the private create methods from the raw
     * inputs below. Later steps resolve names against these sets with findByNameKey, and the
     * latency matrices take their sizes and zero-based indices from them.
     */
    protected final IndexSet<IMoveKind> _registeredMoveKinds = new IndexSet(1);
    protected final IndexSet<IAhtDriveStage> _registeredDriveStages = new IndexSet(1);
    protected final IndexSet<ITransferType> _registeredTransferTypes = new IndexSet(1);
    protected final IndexSet<IAhtJobStepType> _registeredJobStepTypes = new IndexSet(1);
    protected final IndexSet<IAhtJobStepModelContext> _registeredJobStepModels = new IndexSet(1);
    protected final IndexSet<IAhtControlActionType> _registeredControlActionTypes = new IndexSet(1);
    protected final IndexSet<IZoneType> _registeredZoneTypes = new IndexSet(1);
    protected final IndexSet<IPeriod> _registeredPeriods = new IndexSet(1);
    protected final IndexSet<IAhtInstructionType> _registeredParkingTypes = new IndexSet(1);
    protected final IndexSet<IAhtWorkerType> _registeredDeferralTypes = new IndexSet(1);
    protected final IndexSet<IAhtSchedulerParameterProfile> _registeredProfileNames = new IndexSet(1);
    protected final IndexSet<IAhtTrafficRegime> _registeredTrafficRegimeNames = new IndexSet(1);
    /**
     * Maneuver characteristics are copied entry by entry from the raw maps; unlike the other
     * categories they stay keyed by plain strings.
     */
    protected final Map<String, Double> _registeredEmptyManeuverCharacteristics = new HashMap(5);
    protected final Map<String, Double> _registeredLadenManeuverCharacteristics = new HashMap(5);
    protected final IndexSet<IActionStagingThroughPeriods> _registeredActionStagingsThroughPeriods = new IndexSet(1);
    protected final IndexSet<IActionContributionToPMCount> _registeredActionContributionsToPMCount = new IndexSet(1);
    protected final IndexSet<IAhtMoveKindPriorityProfile> _registeredMoveKindPriorityProfiles = new IndexSet(1);
    protected final IndexSet<IAgvPenalty> _registeredEarlyFetchPenalties = new IndexSet(1);
    protected final IndexSet<IAgvPenalty> _registeredLateFetchPenalties = new IndexSet(1);
    protected final IndexSet<IAgvPenalty> _registeredTransitionPenalties = new IndexSet(1);
    /**
     * Raw inputs handed over through the protected setters. Each stays null until set, and a null
     * input leaves its category empty instead of failing.
     */
    private List<String> _moveKinds;
    private List<String> _driveStages;
    private List<String> _transferTypes;
    private List<String> _jobStepTypes;
    /**
     * Maps a job step model name to the name of its move kind. It works together with
     * _jobStepModels, and both must be set before any model is built.
     */
    private Map<String, String> _jobStepModelMoveKinds;
    /**
     * Maps a job step model name to the ordered names of the job step types it is made of.
     */
    private Map<String, List<String>> _jobStepModels;
    private List<String> _controlActionTypes;
    private List<String> _zoneTypes;
    private List<String> _periods;
    private List<String> _instructionTypes;
    private List<String> _workerTypes;
    private List<String> _parameterProfiles;
    private List<String> _trafficRegimes;
    private Map<String, Double> _emptyManeuverCharacteristics;
    private Map<String, Double> _ladenManeuverCharacteristics;
    /**
     * Transfer type name to zone type name to latency value; turned into a transfer-by-zone
     * matrix.
     */
    private Map<String, Map<String, Double>> _transferTypeLatency;
    /**
     * Move kind name to deferral type name to latency value; turned into a move-kind-by-deferral
     * matrix.
     */
    private Map<String, Map<String, Double>> _deferralTypeLatency;
    /**
     * Control action type name to period name to drive stage name.
     */
    private Map<String, Map<String, String>> _actionStagingsThroughPeriods;
    /**
     * Control action type name to period name to contribution value.
     */
    private Map<String, Map<String, Double>> _actionContributionsToPMCount;
    /**
     * Move kind name to scheduler parameter profile name.
     */
    private Map<String, String> _moveKindPriorityProfiles;
    /**
     * The three penalty maps share one shape: control action type name to profile name to penalty
     * value.
     */
    private Map<String, Map<String, Double>> _earlyFetchPenalties;
    private Map<String, Map<String, Double>> _lateFetchPenalties;
    private Map<String, Map<String, Double>> _transitionPenalties;
    private static final Logger LOGGER = Logger.getLogger(AbstractAgvModelConfigurationReader.class);

    /**
     * In the shown code the snapshot is built only by createAgvProblemSnapshot. An implementation
     * therefore needs the setters and that method to have run before _snapshot holds a value.
     */
    @Override
    public abstract AhtProblemSnapshot readAgvModelConfiguration();

    /**
     * Maps a named set key to its list of values; getNamedSetLOV, getRegisteredNamedSetIDs and
     * getDimensionSetNames all read this map.
     */
    protected abstract Map<String, List<String>> getNamedSetData();

    /**
     * Maps a matrix config name to its settings. A key present here is treated as a matrix rather
     * than a plain named set, even when the named set data holds the same key.
     */
    protected abstract Map<String, Map<String, Object>> getMatrixConfigData();

    /**
     * Returns the result of AhtSnapshotReader.cloneSnapshot applied to the stored snapshot, not
     * the field itself.
     */
    protected AhtProblemSnapshot getSnapshot() {
        return AhtSnapshotReader.cloneSnapshot(_snapshot);
    }

    @Override
    public List<String> getNamedSetLOV(String inNamedSetKey) {
        // An unknown key yields the immutable list from Collections.emptyList, so callers must not
        // add to the result. A known key returns the subclass's own list instance.
        List result = (List) this.getNamedSetData().get(inNamedSetKey);
        if (result != null) {
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<String> getRegisteredNamedSetIDs() {
        // Keeps the named set keys that are not also matrix config keys, in the iteration order of
        // the named set map. For example, keys A, B and M, where M is also a matrix config, give
        // [A, B].
        ArrayList result = new ArrayList();
        Iterator itNames = this.getNamedSetData().keySet().iterator();

        while(itNames.hasNext()) {
            String name = (String)itNames.next();
            if (!this.getMatrixConfigData().containsKey(name)) {
                result.add(name);
            }
        }

        return result;
    }

    @Override
    public Collection<String> getRegisteredMatrixConfigIDs() {
        // Returns the key set view of the map from getMatrixConfigData, not a copy.
        return this.getMatrixConfigData().keySet();
    }

    @Override
    public List<String> getDimensionSetNames(String inNamedSetKey) {
        // For a matrix config key, the dimension names are the named set list stored under the
        // same key, and that is null if the named set data lacks the key. Any other key is its own
        // single dimension, so a plain set X gives [X] in a new mutable list.
        Map config = (Map)this.getMatrixConfigData().get(inNamedSetKey);
        if (config != null) {
            return (List)this.getNamedSetData().get(inNamedSetKey);
        } else {
            ArrayList self = new ArrayList();
            self.add(inNamedSetKey);
            return self;
        }
    }

    @Override
    public Map<String, Object> getMatrixConfigData(String inConfigName) {
        // A missing config yields the immutable map from Collections.emptyMap instead of null.
        Map result = (Map)this.getMatrixConfigData().get(inConfigName);
        if (result != null) {
            return result;
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public List<IIndexableObject> createNamedSet(String inNamedSetKey) {
        // Returns a new, empty, mutable list for every key; this class creates no named set
        // members.
        return new ArrayList();
    }

    @Override
    public ISnapshotCalculator createNamedMatrix(String inMatrixConfigName) {
        // Returns null for every config name, so callers get no calculator from this class.
        return null;
    }

    /**
     * Create the agv optimizer snapshot.
     */
    protected void createAgvProblemSnapshot() {
        // The snapshot receives each registered set and map before any of them is filled. The
        // create steps below then add to these same instances, so the snapshot's contents depend
        // on its setters holding the references they are given.
        AhtProblemSnapshot snapshot = AhtSnapshotReader.createEmptyAgvProblemSnapshot();
        snapshot.setMoveKinds(this._registeredMoveKinds);
        snapshot.setAgvDriveStages(this._registeredDriveStages);
        snapshot.setTransferTypes(this._registeredTransferTypes);
        snapshot.setJobStepTypes(this._registeredJobStepTypes);
        snapshot.setAgvControlActionTypes(this._registeredControlActionTypes);
        snapshot.setZoneTypes(this._registeredZoneTypes);
        snapshot.setPeriods(this._registeredPeriods);
        snapshot.setParkingTypes(this._registeredParkingTypes);
        snapshot.setDeferralTypes(this._registeredDeferralTypes);
        snapshot.setProfileNames(this._registeredProfileNames);
        snapshot.setTrafficRegimeNames(this._registeredTrafficRegimeNames);
        snapshot.setJobStepModels(this._registeredJobStepModels);
        snapshot.setEmptyManeuverCharacteristics(this._registeredEmptyManeuverCharacteristics);
        snapshot.setLadenManeuverCharacteristics(this._registeredLadenManeuverCharacteristics);
        snapshot.setActionStagingThroughPeriods(this._registeredActionStagingsThroughPeriods);
        snapshot.setActionContributionToPMCount(this._registeredActionContributionsToPMCount);
        snapshot.setMoveKindPriorityProfiles(this._registeredMoveKindPriorityProfiles);
        snapshot.setEarlyFetchPenalties(this._registeredEarlyFetchPenalties);
        snapshot.setLateFetchPenalties(this._registeredLateFetchPenalties);
        snapshot.setTransitionPenalties(this._registeredTransitionPenalties);
        // Order matters here, because each later step looks up names in sets filled by earlier
        // ones. Move kinds come before job step models and deferral latencies, and job step types
        // come before job step models. Drive stages, control action types and periods come before
        // action stagings and PM-count contributions. Profile names come before move-kind priority
        // profiles and the three penalty sets.
        this.createMoveKinds();
        this.createDriveStages();
        this.createTransferTypes();
        this.createJobStepTypes();
        this.createJobStepModels();
        this.createControlActionTypes();
        this.createZoneTypes();
        this.createPeriods();
        this.createParkingTypes();
        this.createDeferralTypes();
        this.createProfileNames();
        this.createTrafficRegimeNames();
        this.createEmptyManeuverCharacteristics();
        this.createLadenManeuverCharacteristics();
        this.createActionStagingsThroughPeriods();
        this.createActionContributionsToPMCount();
        this.createMoveKindPriorityProfiles();
        this.createEarlyFetchPenalties();
        this.createLateFetchPenalties();
        this.createTransitionPenalties();
        ((List)snapshot.getModifiableConfigurationCalculators()).add(this.createTransferTypeLatencies());
        ((List)snapshot.getModifiableConfigurationCalculators()).add(this.createDeferralTypeLatencies());
        // By now the transfer type latency calculator and then the deferral type latency
        // calculator have been appended, in that order, to the snapshot's modifiable calculator
        // list. Both are built after every create step because their matrix dimensions read the
        // final set sizes.
        this.log("AhtProblemSnapshot was created=" + snapshot);
        // Stored last, after all sets and calculators are in place.
        this._snapshot = snapshot;
    }

    /**
     * Wraps each raw move kind name in a MoveKind and adds it in list order. A null list adds
     * nothing, and the count is still logged.
     */
    private void createMoveKinds() {
        if (this._moveKinds != null) {
            Iterator itMoveKinds = this._moveKinds.iterator();

            while(itMoveKinds.hasNext()) {
                String moveKind = (String)itMoveKinds.next();
                this._registeredMoveKinds.add(new MoveKind(moveKind));
            }
        }

        this.log("# of _registeredMoveKinds created=" + this._registeredMoveKinds.size());
    }

    /**
     * Follows the same pattern for drive stages, each wrapped in AhtDriveStage. These are later
     * the values of the period-to-stage maps in createActionStagingsThroughPeriods.
     */
    private void createDriveStages() {
        if (this._driveStages != null) {
            Iterator itDriveStages = this._driveStages.iterator();

            while(itDriveStages.hasNext()) {
                String driveStage = (String)itDriveStages.next();
                this._registeredDriveStages.add(new AhtDriveStage(driveStage));
            }
        }

        this.log("# of _registeredDriveStages created=" + this._registeredDriveStages.size());
    }

    /**
     * Transfer types are wrapped in BasicTransferType; their count becomes the row count of the
     * transfer latency matrix.
     */
    private void createTransferTypes() {
        if (this._transferTypes != null) {
            Iterator itTransferTypes = this._transferTypes.iterator();

            while(itTransferTypes.hasNext()) {
                String transferType = (String)itTransferTypes.next();
                this._registeredTransferTypes.add(new BasicTransferType(transferType));
            }
        }

        this.log("# of _registeredTransferTypes created=" + this._registeredTransferTypes.size());
    }

    /**
     * Job step types must be registered before createJobStepModels, which resolves each model's
     * step names against this set.
     */
    private void createJobStepTypes() {
        if (this._jobStepTypes != null) {
            Iterator itJobStepTypes = this._jobStepTypes.iterator();

            while(itJobStepTypes.hasNext()) {
                String jobStepType = (String)itJobStepTypes.next();
                this._registeredJobStepTypes.add(new AhtJobStepType(jobStepType));
            }
        }

        this.log("# of _registeredJobStepTypes created=" + this._registeredJobStepTypes.size());
    }

    /**
     * Builds one model per entry of _jobStepModels, but only when both the model map and the
     * model-to-move-kind map are set; if either is null, no model is registered.
     */
    private void createJobStepModels() {
        if (this._jobStepModelMoveKinds != null && this._jobStepModels != null) {
            // Predicates are built once from the already registered move kinds, then looked up for
            // each model by its move kind.
            Map<IMoveKind, IAhtControlActionPredicate> predicates = BasicAgvJSMPredicateBuilder.buildPredicates(this._registeredMoveKinds);
            // Built up front and used only for the model named AGV_REPOSITION. It wraps a new
            // AhtInstructionType named Park, not one taken from the registered parking types.
            IAhtControlActionPredicate parkingMovePredicate = new AhtInstructionTypeControlActionPredicate(new AhtInstructionType("Park"));

            for(Map.Entry<String, List<String>> jobStepModel : this._jobStepModels.entrySet()) {
                String jobStepModelName = jobStepModel.getKey();
                List<String> jotStepTypeNames = jobStepModel.getValue();
                List<IAhtJobStepType> jobStepTypes = new ArrayList();
                // Step types keep the order of the configured name list, and each name is resolved
                // with findByNameKey in the registered job step types.
                for(String jobStepTypeName : jotStepTypeNames) {
                    jobStepTypes.add(this._registeredJobStepTypes.findByNameKey(jobStepTypeName));
                }


                // The move kind is resolved in two hops: the model name gives a move kind name
                // through _jobStepModelMoveKinds, and that name gives a registered IMoveKind
                // through findByNameKey. The predicate is the one built for that move kind.
                String moveKindName = this._jobStepModelMoveKinds.get(jobStepModelName);
                IMoveKind moveKind = this._registeredMoveKinds.findByNameKey(moveKindName);
                IAhtControlActionPredicate predicate = predicates.get(moveKind);
                // reposition models are matched by the parking instruction rather than by move kind
                if (jobStepModelName.equals("AGV_REPOSITION")) {
                    predicate = parkingMovePredicate;
                }
                // The model name is passed as both of the first two constructor arguments.
                IAhtJobStepModelContext jobStepModelContext = new AhtJobStepModelContext(jobStepModelName, jobStepModelName, predicate, jobStepTypes);

                this._registeredJobStepModels.add(jobStepModelContext);
            }
        }

        this.log("# of _registeredJobStepModels created=" + this._registeredJobStepModels.size());
    }

    /**
     * Control action types are added in the order of _controlActionTypes. The staging, PM-count
     * and penalty steps rely on that order, because they find a type by its position in the raw
     * list rather than by name.
     */
    private void createControlActionTypes() {
        if (this._controlActionTypes != null) {
            Iterator itControlActionTypes = this._controlActionTypes.iterator();

            while(itControlActionTypes.hasNext()) {
                String controlActionType = (String)itControlActionTypes.next();
                this._registeredControlActionTypes.add(new AhtControlActionType(controlActionType));
            }
        }

        this.log("# of _registeredControlActionTypes created=" + this._registeredControlActionTypes.size());
    }

    /**
     * The zone type count becomes the column count of the transfer latency matrix.
     */
    private void createZoneTypes() {
        if (this._zoneTypes != null) {
            Iterator itZoneTypes = this._zoneTypes.iterator();

            while(itZoneTypes.hasNext()) {
                String zoneType = (String)itZoneTypes.next();
                this._registeredZoneTypes.add(new ZoneType(zoneType));
            }
        }

        this.log("# of _registeredZoneTypes created=" + this._registeredZoneTypes.size());
    }

    /**
     * Periods registered here are resolved by name in the action staging and PM-count steps.
     */
    private void createPeriods() {
        if (this._periods != null) {
            Iterator itPeriods = this._periods.iterator();

            while(itPeriods.hasNext()) {
                String period = (String)itPeriods.next();
                this._registeredPeriods.add(new Period(period));
            }
        }

        this.log("# of _registeredPeriods created=" + this._registeredPeriods.size());
    }

    /**
     * Filled from the instruction-type list, each entry wrapped in AhtInstructionType, and passed
     * to the snapshot as its parking types.
     */
    private void createParkingTypes() {
        if (this._instructionTypes != null) {
            Iterator itInstructionTypes = this._instructionTypes.iterator();

            while(itInstructionTypes.hasNext()) {
                String parkingType = (String)itInstructionTypes.next();
                this._registeredParkingTypes.add(new AhtInstructionType(parkingType));
            }
        }

        this.log("# of _registeredParkingTypes created=" + this._registeredParkingTypes.size());
    }

    /**
     * Filled from the worker-type list, each entry wrapped in AhtDeferralType; the count becomes
     * the column count of the deferral latency matrix.
     */
    private void createDeferralTypes() {
        if (this._workerTypes != null) {
            Iterator itWorkerTypes = this._workerTypes.iterator();

            while(itWorkerTypes.hasNext()) {
                String deferralType = (String)itWorkerTypes.next();
                this._registeredDeferralTypes.add(new AhtDeferralType(deferralType));
            }
        }

        LOGGER.debug("# of _registeredDeferralTypes created=" + this._registeredDeferralTypes.size());
    }

    /**
     * Scheduler parameter profiles registered here are the lookup targets for move-kind priority
     * profiles and for the inner keys of every penalty map.
     */
    private void createProfileNames() {
        if (this._parameterProfiles != null) {
            Iterator itProfiles = this._parameterProfiles.iterator();

            while(itProfiles.hasNext()) {
                String profileName = (String) itProfiles.next();
                this._registeredProfileNames.add(new AhtSchedulerParameterProfile(profileName));
            }
        }

        this.log("# of _registeredProfileNames created=" + this._registeredProfileNames.size());
    }

    /**
     * Traffic regimes are registered and passed to the snapshot; no other step in this class
     * resolves them.
     */
    private void createTrafficRegimeNames() {
        if (this._trafficRegimes != null) {
            Iterator itTrafficRegimes = this._trafficRegimes.iterator();

            while(itTrafficRegimes.hasNext()) {
                String trafficRegimeName = (String) itTrafficRegimes.next();
                this._registeredTrafficRegimeNames.add(new AhtTrafficRegime(trafficRegimeName));
            }
        }

        this.log("# of _registeredTrafficRegimeNames created=" + this._registeredTrafficRegimeNames.size());
    }

    /**
     * Copies each entry into the registered map with put, so a key already present there is
     * overwritten rather than duplicated.
     */
    private void createEmptyManeuverCharacteristics() {
        if (this._emptyManeuverCharacteristics != null) {
            Iterator itCharacteristics = this._emptyManeuverCharacteristics.entrySet().iterator();

            while(itCharacteristics.hasNext()) {
                Map.Entry<String, Double> maneuverCharacteristic = (Map.Entry)itCharacteristics.next();
                this._registeredEmptyManeuverCharacteristics.put(maneuverCharacteristic.getKey(), maneuverCharacteristic.getValue());
            }
        }

        this.log("# of _registeredEmptyManeuverCharacteristics created=" + this._registeredEmptyManeuverCharacteristics.size());
    }

    /**
     * Copies the entries the same way as the empty variant, into the laden map.
     */
    private void createLadenManeuverCharacteristics() {
        if (this._ladenManeuverCharacteristics != null) {
            Iterator itCharacteristics = this._ladenManeuverCharacteristics.entrySet().iterator();

            while(itCharacteristics.hasNext()) {
                Map.Entry<String, Double> maneuverCharacteristic = (Map.Entry)itCharacteristics.next();
                this._registeredLadenManeuverCharacteristics.put(maneuverCharacteristic.getKey(), maneuverCharacteristic.getValue());
            }
        }

        this.log("# of _registeredLadenManeuverCharacteristics created=" + this._registeredLadenManeuverCharacteristics.size());
    }

    /**
     * Builds one ActionStagingThroughPeriods per control action entry. Each pairs the resolved
     * control action type with a map from registered period to registered drive stage.
     */
    private void createActionStagingsThroughPeriods() {
        if (this._actionStagingsThroughPeriods != null) {
            Iterator itCAStr = this._actionStagingsThroughPeriods.entrySet().iterator();

            while(itCAStr.hasNext()) {
                Map.Entry<String, Map<String, String>> actionStagingThroughPeriods = (Map.Entry)itCAStr.next();
                String controlActionStr = actionStagingThroughPeriods.getKey();
                // Finds the type by position: the set's base index plus the last position of the
                // name in the raw list. For example, with base index 1 and raw list [LOAD,
                // UNLOAD], UNLOAD maps to 1 + 1 = 2. This needs _controlActionTypes to be set, the
                // registered set to match that list in order and length, and the name to appear in
                // it, since lastIndexOf gives -1 for a missing name.
                IAhtControlActionType controlActionType = this._registeredControlActionTypes.getByIndex(this._registeredControlActionTypes.getBaseIndex() + this._controlActionTypes.lastIndexOf(controlActionStr));
                Map<String, String> periodsMap = actionStagingThroughPeriods.getValue();
                Map<IPeriod, IAhtDriveStage> periodDriveStageMap = new HashMap();
                Iterator itPStr = periodsMap.entrySet().iterator();

                while(itPStr.hasNext()) {
                    Map.Entry<String, String> periodMap = (Map.Entry)itPStr.next();
                    String periodStr = periodMap.getKey();
                    String driveStageStr = periodMap.getValue();
                    IPeriod period = this._registeredPeriods.findByNameKey(periodStr);
                    IAhtDriveStage driveStage = this._registeredDriveStages.findByNameKey(driveStageStr);
                    // The resulting map is keyed by registered IPeriod objects, not by period
                    // names.
                    periodDriveStageMap.put(period, driveStage);
                }

                this._registeredActionStagingsThroughPeriods.add(new ActionStagingThroughPeriods(controlActionType, periodDriveStageMap));
            }
        }

        this.log("# of _registeredActionStagingsThroughPeriods created=" + this._registeredActionStagingsThroughPeriods.size());
    }

    /**
     * Has the same shape as the staging step, but each period maps to a contribution value instead
     * of a drive stage.
     */
    private void createActionContributionsToPMCount() {
        if (this._actionContributionsToPMCount != null) {
            Iterator itCAStr = this._actionContributionsToPMCount.entrySet().iterator();

            while(itCAStr.hasNext()) {
                Map.Entry<String, Map<String, Double>> actionContributionToPMCount = (Map.Entry)itCAStr.next();
                String controlActionStr = actionContributionToPMCount.getKey();
                // Finds the control action type by its position in the raw list, as in
                // createActionStagingsThroughPeriods.
                IAhtControlActionType controlActionType = this._registeredControlActionTypes.getByIndex(this._registeredControlActionTypes.getBaseIndex() + this._controlActionTypes.lastIndexOf(controlActionStr));
                Map<String, Double> periodsMap = actionContributionToPMCount.getValue();
                Map<IPeriod, Double> periodContributionMap = new HashMap();
                Iterator itPStr = periodsMap.entrySet().iterator();

                while(itPStr.hasNext()) {
                    Map.Entry periodMap = (Map.Entry)itPStr.next();
                    String periodStr = (String)periodMap.getKey();
                    Double contribution = (Double)periodMap.getValue();
                    IPeriod period = this._registeredPeriods.findByNameKey(periodStr);
                    periodContributionMap.put(period, contribution);
                }

                this._registeredActionContributionsToPMCount.add(new ActionContributionToPMCount(controlActionType, periodContributionMap));
            }
        }

        this.log("# of _registeredActionContributionsToPMCount created=" + this._registeredActionContributionsToPMCount.size());
    }

    /**
     * Pairs each registered move kind with the registered scheduler profile named for it. Both
     * must already be registered, so this runs after createMoveKinds and createProfileNames.
     */
    private void createMoveKindPriorityProfiles() {
        if (this._moveKindPriorityProfiles != null) {
            Iterator itMKPStr = this._moveKindPriorityProfiles.entrySet().iterator();

            while(itMKPStr.hasNext()) {
                Map.Entry moveKindPriority = (Map.Entry)itMKPStr.next();
                String moveKindStr = (String)moveKindPriority.getKey();
                IMoveKind moveKind = this._registeredMoveKinds.findByNameKey(moveKindStr);
                String priorityStr = (String)moveKindPriority.getValue();
                IAhtSchedulerParameterProfile priority = this._registeredProfileNames.findByNameKey(priorityStr);
                this._registeredMoveKindPriorityProfiles.add(new AhtMoveKindPriorityProfile(moveKind, priority));
            }
        }

        this.log("# of _registeredMoveKindPriorityProfiles created=" + this._registeredMoveKindPriorityProfiles.size());
    }

    /**
     * Turns each control action entry into one AgvPenalty holding a map from registered scheduler
     * profile to penalty value.
     */
    private void createEarlyFetchPenalties() {
        if (this._earlyFetchPenalties != null) {
            Iterator itCAStr = this._earlyFetchPenalties.entrySet().iterator();

            while(itCAStr.hasNext()) {
                Map.Entry earlyFetchPenalty = (Map.Entry)itCAStr.next();
                String controlActionStr = (String)earlyFetchPenalty.getKey();
                // Uses the same positional lookup, so the name must be in _controlActionTypes and
                // keep its registered position.
                IAhtControlActionType controlActionType = this._registeredControlActionTypes.getByIndex(this._registeredControlActionTypes.getBaseIndex() + this._controlActionTypes.lastIndexOf(controlActionStr));
                Map<String, Double> priorityMap = (Map)earlyFetchPenalty.getValue();
                Map<IAhtSchedulerParameterProfile, Double> priorityPenaltyMap = new HashMap();
                Iterator itPStr = priorityMap.entrySet().iterator();

                while(itPStr.hasNext()) {
                    Map.Entry penaltyMap = (Map.Entry)itPStr.next();
                    String priorityStr = (String)penaltyMap.getKey();
                    Double penalty = (Double)penaltyMap.getValue();
                    IAhtSchedulerParameterProfile priority = this._registeredProfileNames.findByNameKey(priorityStr);
                    priorityPenaltyMap.put(priority, penalty);
                }

                this._registeredEarlyFetchPenalties.add(new AgvPenalty(controlActionType, priorityPenaltyMap));
            }
        }

        this.log("# of _registeredEarlyFetchPenalties created=" + this._registeredEarlyFetchPenalties.size());
    }

    /**
     * Builds late fetch penalties exactly as early fetch penalties are built, into their own set.
     */
    private void createLateFetchPenalties() {
        if (this._lateFetchPenalties != null) {
            Iterator itCAStr = this._lateFetchPenalties.entrySet().iterator();

            while(itCAStr.hasNext()) {
                Map.Entry lateFetchPenalty = (Map.Entry)itCAStr.next();
                String controlActionStr = (String)lateFetchPenalty.getKey();
                IAhtControlActionType controlActionType = this._registeredControlActionTypes.getByIndex(this._registeredControlActionTypes.getBaseIndex() + this._controlActionTypes.lastIndexOf(controlActionStr));
                Map<String, Double> priorityMap = (Map)lateFetchPenalty.getValue();
                Map<IAhtSchedulerParameterProfile, Double> priorityPenaltyMap = new HashMap();
                Iterator itPStr = priorityMap.entrySet().iterator();

                while(itPStr.hasNext()) {
                    Map.Entry penaltyMap = (Map.Entry)itPStr.next();
                    String priorityStr = (String)penaltyMap.getKey();
                    Double penalty = (Double)penaltyMap.getValue();
                    IAhtSchedulerParameterProfile priority = this._registeredProfileNames.findByNameKey(priorityStr);
                    priorityPenaltyMap.put(priority, penalty);
                }

                this._registeredLateFetchPenalties.add(new AgvPenalty(controlActionType, priorityPenaltyMap));
            }
        }

        this.log("# of _registeredLateFetchPenalties created=" + this._registeredLateFetchPenalties.size());
    }

    /**
     * Builds transition penalties the same way again, from the transition map.
     */
    private void createTransitionPenalties() {
        if (this._transitionPenalties != null) {
            Iterator itCAStr = this._transitionPenalties.entrySet().iterator();

            while(itCAStr.hasNext()) {
                Map.Entry transitionPenalty = (Map.Entry)itCAStr.next();
                String controlActionStr = (String)transitionPenalty.getKey();
                IAhtControlActionType controlActionType = this._registeredControlActionTypes.getByIndex(this._registeredControlActionTypes.getBaseIndex() + this._controlActionTypes.lastIndexOf(controlActionStr));
                Map<String, Double> priorityMap = (Map)transitionPenalty.getValue();
                Map<IAhtSchedulerParameterProfile, Double> priorityPenaltyMap = new HashMap();
                Iterator itPStr = priorityMap.entrySet().iterator();

                while(itPStr.hasNext()) {
                    Map.Entry penaltyMap = (Map.Entry)itPStr.next();
                    String priorityStr = (String)penaltyMap.getKey();
                    Double penalty = (Double)penaltyMap.getValue();
                    IAhtSchedulerParameterProfile priority = this._registeredProfileNames.findByNameKey(priorityStr);
                    priorityPenaltyMap.put(priority, penalty);
                }

                this._registeredTransitionPenalties.add(new AgvPenalty(controlActionType, priorityPenaltyMap));
            }
        }

        this.log("# of _registeredTransitionPenalties created=" + this._registeredTransitionPenalties.size());
    }

    /**
     * Returns a calculator named transfer_type_latency in every case; its data matrix is set only
     * when transfer latencies were supplied.
     */
    protected BasicDoubleMatrixCalculator createTransferTypeLatencies() {
        BasicDoubleMatrixCalculator latencies = new BasicDoubleMatrixCalculator("transfer_type_latency");
        if (this._transferTypeLatency != null) {
            double[][] data = new double[this._registeredTransferTypes.size()][this._registeredZoneTypes.size()];
            Iterator itTransferLatencies = this._transferTypeLatency.entrySet().iterator();

            while(itTransferLatencies.hasNext()) {
                Map.Entry<String, Map<String, Double>> transferLatencies = (Map.Entry)itTransferLatencies.next();
                String transferTypeName = transferLatencies.getKey();
                ITransferType transferType = this._registeredTransferTypes.findByNameKey(transferTypeName);
                Iterator itZoneLatencies = transferLatencies.getValue().entrySet().iterator();

                while(itZoneLatencies.hasNext()) {
                    Map.Entry<String, Double> zoneLatency = (Map.Entry)itZoneLatencies.next();
                    String zoneTypeName = zoneLatency.getKey();
                    IZoneType zoneType = this._registeredZoneTypes.findByNameKey(zoneTypeName);
                    // Every named transfer type and zone type must be registered, since their
                    // zero-based indices address the cell.
                    data[transferType.getZeroBasedIndex()][zoneType.getZeroBasedIndex()] = zoneLatency.getValue();
                }
            }

            latencies.setDataAsDoubleMatrix(data);
        }

        return latencies;
    }

    /**
     * Returns a calculator named deferral_type_latency in every case, with data only when deferral
     * latencies were supplied.
     */
    protected BasicDoubleMatrixCalculator createDeferralTypeLatencies() {
        BasicDoubleMatrixCalculator latencies = new BasicDoubleMatrixCalculator("deferral_type_latency");
        if (this._deferralTypeLatency != null) {
            // Rows are move kinds and columns are deferral types, by zero-based index. The outer
            // input key names a move kind and the inner key a deferral type, and pairs not listed
            // stay 0.0.
            double[][] data = new double[this._registeredMoveKinds.size()][this._registeredDeferralTypes.size()];
            Iterator itDeferralLatencies = this._deferralTypeLatency.entrySet().iterator();

            while(itDeferralLatencies.hasNext()) {
                Map.Entry<String, Map<String, Double>> deferralLatencyRecord = (Map.Entry)itDeferralLatencies.next();
                String moveKindName = deferralLatencyRecord.getKey();
                IMoveKind moveKind = this._registeredMoveKinds.findByNameKey(moveKindName);
                Iterator itLatencyValues = deferralLatencyRecord.getValue().entrySet().iterator();

                while(itLatencyValues.hasNext()) {
                    Map.Entry<String, Double> latencyValue = (Map.Entry)itLatencyValues.next();
                    String deferralTypeName = latencyValue.getKey();
                    IAhtWorkerType deferralType = this._registeredDeferralTypes.findByNameKey(deferralTypeName);
                    data[moveKind.getZeroBasedIndex()][deferralType.getZeroBasedIndex()] = latencyValue.getValue();
                }
            }

            latencies.setDataAsDoubleMatrix(data);
        }

        return latencies;
    }

    /**
     * Stores the caller's list itself, not a copy. It is read only when createAgvProblemSnapshot
     * runs, so this must be called first, and changes made to the list before that call are picked
     * up.
     */
    protected void setMoveKinds(List<String> inMoveKinds) {
        this._moveKinds = inMoveKinds;
    }

    protected void setDriveStages(List<String> inDriveStages) {
        this._driveStages = inDriveStages;
    }

    protected void setTransferTypes(List<String> inTransferTypes) {
        this._transferTypes = inTransferTypes;
    }

    protected void setJobStepTypes(List<String> inJobStepTypes) {
        this._jobStepTypes = inJobStepTypes;
    }

    /**
     * Both this map and the job step model map must be set for createJobStepModels to register any
     * model.
     */
    protected void setJobStepModelMoveKinds(Map<String, String> inJobStepModelMoveKinds) {
        this._jobStepModelMoveKinds = inJobStepModelMoveKinds;
    }

    protected void setJobStepModels(Map<String, List<String>> inJobStepModels) {
        this._jobStepModels = inJobStepModels;
    }

    /**
     * The positional control action lookups in the staging, PM-count and penalty steps depend on
     * this list's order.
     */
    protected void setControlActionTypes(List<String> inControlActionTypes) {
        this._controlActionTypes = inControlActionTypes;
    }

    protected void setZoneTypes(List<String> inZoneTypes) {
        this._zoneTypes = inZoneTypes;
    }

    protected void setPeriods(List<String> inPeriods) {
        this._periods = inPeriods;
    }

    /**
     * Becomes the registered parking types.
     */
    protected void setInstructionTypes(List<String> inInstructionTypes) {
        this._instructionTypes = inInstructionTypes;
    }

    /**
     * Becomes the registered deferral types.
     */
    protected void setWorkerTypes(List<String> inWorkerTypes) {
        this._workerTypes = inWorkerTypes;
    }

    protected void setParameterProfiles(List<String> inParameterProfiles) {
        this._parameterProfiles = inParameterProfiles;
    }

    protected void setTrafficRegimes(List<String> inTrafficRegimes) {
        this._trafficRegimes = inTrafficRegimes;
    }

    protected void setEmptyManeuverCharacteristics(Map<String, Double> inEmptyManeuverCharacteristics) {
        this._emptyManeuverCharacteristics = inEmptyManeuverCharacteristics;
    }

    protected void setLadenManeuverCharacteristics(Map<String, Double> inLadenManeuverCharacteristics) {
        this._ladenManeuverCharacteristics = inLadenManeuverCharacteristics;
    }

    protected void setActionStagingsThroughPeriods(Map<String, Map<String, String>> inActionStagingsThroughPeriods) {
        this._actionStagingsThroughPeriods = inActionStagingsThroughPeriods;
    }

    protected void setActionContributionsToPMCount(Map<String, Map<String, Double>> inActionContributionsToPMCount) {
        this._actionContributionsToPMCount = inActionContributionsToPMCount;
    }

    protected void setMoveKindPriorityProfiles(Map<String, String> inMoveKindPriorityProfiles) {
        this._moveKindPriorityProfiles = inMoveKindPriorityProfiles;
    }

    protected void setEarlyFetchPenalties(Map<String, Map<String, Double>> inEarlyFetchPenalties) {
        this._earlyFetchPenalties = inEarlyFetchPenalties;
    }

    protected void setLateFetchPenalties(Map<String, Map<String, Double>> inLateFetchPenalties) {
        this._lateFetchPenalties = inLateFetchPenalties;
    }

    protected void setTransitionPenalties(Map<String, Map<String, Double>> inTransitionPenalties) {
        this._transitionPenalties = inTransitionPenalties;
    }

    /**
     * Consumed by createTransferTypeLatencies, after transfer and zone types are registered.
     */
    protected void setTransferLatencies(Map<String, Map<String, Double>> inTransferLatencies) {
        this._transferTypeLatency = inTransferLatencies;
    }

    /**
     * Consumed by createDeferralTypeLatencies, after move kinds and deferral types are registered.
     */
    protected void setDeferralLatencies(Map<String, Map<String, Double>> inDeferralLatencies) {
        this._deferralTypeLatency = inDeferralLatencies;
    }

    /**
     * The isDebugEnabled check only skips the debug call; callers have already built the message
     * string before calling.
     */
    private void log(String inMsg) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(inMsg);
        }

    }
}
