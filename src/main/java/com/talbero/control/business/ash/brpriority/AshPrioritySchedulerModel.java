/*
 * Mutable holder of one scheduling snapshot for a CHE pool: the CHEs, point-of-work keys, work
 * instructions grouped by point of work, and the AHT workers and moves to schedule. Callers fill
 * it through the add methods before scheduling. The list getters and the main work instruction and
 * move getters hand back copies, while the candidate and ready work instruction maps are returned
 * live. The two optional providers are kept in a typed map that is also exposed through
 * getTypedMap.
 */
package com.talbero.control.business.ash.brpriority;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ash.brpriority.reader.IAshOngoingWorkAssignmentProvider;
import com.talbero.control.business.ash.brpriority.reader.ITwinCompanionProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *This class is the implementation of {@link IAshPrioritySchedulerModel}.
 * It holds the list of inputs that needs to be used for AHT scheduling.
 */
public class AshPrioritySchedulerModel implements IAshPrioritySchedulerModel, HasTypedMap {

    public AshPrioritySchedulerModel(@NotNull Serializable inChePoolGkey, @NotNull Date inSnapshotTime) {
        // The Date is kept by reference, so getSnapshotTime returns the same object and mutating
        // it changes the model's time.
        _snapshotTime = inSnapshotTime;
        _chePoolGkey = inChePoolGkey;
    }

    @Override
    public Date getSnapshotTime() {
        return _snapshotTime;
    }

    @Override
    public Serializable getChePoolGkey() {
        return _chePoolGkey;
    }

    @Override
    public List<Che> getCheList() {
        // ImmutableList copy: it does not follow later addChes calls, cannot be modified, and the
        // copy fails if the list holds a null CHE.
        return ImmutableList.copyOf(_cheList);
    }

    @Override
    public List<Che> getChesReadyForScheduling() {
        return ImmutableList.copyOf(_chesReadyForScheduling);
    }

    @Override
    public TypedMap getTypedMap() {
        // Returns the live properties map, which also stores the twin companion and ongoing work
        // providers, so writes made here are visible through their getters.
        return _properties;
    }

    @Override
    public List<Long> getPowGkeys() {
        return ImmutableList.copyOf(_powGkeys);
    }

    @Override
    public void addWorker(@NotNull IAhtWorker inWorker){
        _ahtWorkersList.add(inWorker);
    }

    @Override
    public void addMove(@NotNull IAhtMove inMove, @NotNull Date inEmt){
        // Moves are keyed by EMT in epoch milliseconds; moves with the same EMT share one key and
        // keep their insertion order, e.g. two moves at 1000 ms both sit under key 1000.
        _ahtMovesMap.put(inEmt.getTime(), inMove);
    }

    @Override
    public void addWis(@NotNull Multimap<PointOfWork, WorkInstruction> inWiMap) {
        _wiMap.putAll(inWiMap);
    }

    @Override
    public Multimap<PointOfWork, WorkInstruction> getWiMap() {
        // Fresh hash-keyed copy that callers may change without touching _wiMap, unlike the two
        // maps below.
        return MultimapBuilder.hashKeys().arrayListValues().build(_wiMap);
    }

    @Override
    public Multimap<PointOfWork, WorkInstruction> getCandidateWiMap() {
        // Returned live, and no add method exists for it, so entries written into the returned map
        // stay in the model.
        return _candidateWiMap;
    }

    @Override
    public Multimap<PointOfWork, WorkInstruction> getWiReadyForScheduling() {
        return _wiReadyForScheduling;
    }

    @Override
    public Multimap<Long, IAhtMove> getAhtMovesForScheduling(){
        // Copy with hash keys, so EMT keys come back in no particular order; callers that need
        // time order must sort the keys themselves.
        return MultimapBuilder.hashKeys().arrayListValues().build(_ahtMovesMap);
    }

    @Override
    public List<IAhtWorker> getAhtWorkersForScheduling(){
        return ImmutableList.copyOf(_ahtWorkersList);
    }

    @Override
    public void setTwinCompanionProvider(@NotNull ITwinCompanionProvider inTwinCompanionProvider) {
        // putValueIfAbsent keeps a provider that is already set, so only the first call takes
        // effect.
        putValueIfAbsent(TWIN_COMPANY_PROVIDER, inTwinCompanionProvider);
    }

    @Override
    public ITwinCompanionProvider getTwinCompanionProvider() {
        return findResource(TWIN_COMPANY_PROVIDER);
    }

    @Override
    public void setOngoingWorkProvider(@NotNull IAshOngoingWorkAssignmentProvider inOngoingWorkProvider) {
        putValueIfAbsent(ONGOING_WORK_PROVIDER, inOngoingWorkProvider);
    }

    @Override
    public IAshOngoingWorkAssignmentProvider getOngoingWorkProvider() {
        return findResource(ONGOING_WORK_PROVIDER);
    }

    @Override
    public void addPowGkeys(@NotNull List<Long> inPowGkeys) {
        // Appends without removing duplicates; getPowGkeys returns the keys in insertion order.
        _powGkeys.addAll(inPowGkeys);
    }

    @Override
    public void addChes(@NotNull List<Che> inCheList) {
        _cheList.addAll(inCheList);
    }

    @Override
    public void addChesReadyForScheduling(@NotNull List<Che> inCheList) {
        _chesReadyForScheduling.addAll(inCheList);
    }

     /* _snapshotTime represents time of fetch */
    protected Date _snapshotTime;

     /* _chePoolGkey represents  gkey of the pool */
    protected Serializable _chePoolGkey;

    protected final List<Long> _powGkeys = new ArrayList<>();

    protected final List<Che> _cheList = new ArrayList<>();

    /* _chesReadyForScheduling represents the list of shuttles ready for scheduling
     */
    protected final List<Che> _chesReadyForScheduling = new ArrayList<>();

    /* _wiMap represents the list of all Work Instructions
    */
    protected final Multimap<PointOfWork, WorkInstruction> _wiMap = ArrayListMultimap.create();


    /* _candidateWiMap represents list of all "candidate" work instruction to be used for modeling
    */
    protected final Multimap<PointOfWork, WorkInstruction> _candidateWiMap = ArrayListMultimap.create();


    /* _wiReadyForScheduling represents the list of all Work Instructions which are ready for scheduling
    */
    protected final Multimap<PointOfWork, WorkInstruction> _wiReadyForScheduling = ArrayListMultimap.create();

    /**
     * represents the list of all Aht Workers
     */
    
    protected final List<IAhtWorker> _ahtWorkersList = new ArrayList<>();
    
    /**
     * represents the Aht Moves keyed by their EMT in milliseconds
     */
    protected final Multimap<Long, IAhtMove> _ahtMovesMap = ArrayListMultimap.create();
    
        /* _properties represents the optional properties
        *
        */
    protected final TypedMap _properties = TypedMap.create();
    /**
     * Keys into _properties for the two optional providers set and read through the methods above.
     */
    protected static final TypedKey<ITwinCompanionProvider> TWIN_COMPANY_PROVIDER = TypedKey.create("TWIN_COMPANY_PROVIDER", ITwinCompanionProvider.class);
    protected static final TypedKey<IAshOngoingWorkAssignmentProvider> ONGOING_WORK_PROVIDER = TypedKey.create("ONGOING_WORK_PROVIDER", IAshOngoingWorkAssignmentProvider.class);


}
