/*
 * Supplies default settings for the CHE dispatcher: per-CHE-kind dispatch thresholds and
 * expiration times, run mode, pause between runs, thread count, run length and outbound wait time,
 * plus fixed answers for feature switches and time windows. Settings that can change live in
 * protected fields that the constructor and field initializers fill and that setters overwrite, so
 * a subclass can change defaults either way. Several load-swap answers are not stored here but
 * forwarded to settings inherited from the abstract parent provider.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class DefaultCheDispatchConfigurationProvider extends AbstractConfigurationProvider implements ICheDispatchConfigurationProvider {

    /**
     * Only ASC and AGV get entries in either map, so a lookup for any other CHE kind returns null.
     * Thresholds come out as 60000 ms for ASC and 2000 ms for AGV, and both expiration times as
     * 900000 ms.
     */
    public DefaultCheDispatchConfigurationProvider() {
        _dispatchThresholdInMillis = new HashMap<>();
        _dispatchThresholdInMillis.put(CheKindEnum.ASC, TimeUnit.SECONDS.toMillis(60));
        _dispatchThresholdInMillis.put(CheKindEnum.AGV, TimeUnit.SECONDS.toMillis(2));

        _expirationTimeInMillis = new HashMap<>();
        _expirationTimeInMillis.put(CheKindEnum.ASC, TimeUnit.MINUTES.toMillis(15));
        _expirationTimeInMillis.put(CheKindEnum.AGV, TimeUnit.MINUTES.toMillis(15));

        // Three minutes gives 180000 ms. The 10 threads and the 60-second run length are starting
        // values that the matching setters can later replace.
        _waitTimeInMillisForOutboundMovesToCoupledUtr = TimeUnit.MINUTES.toMillis(3);
        _noOfThreadsForExecuterService = 10;
        _cheDispatcherSecondsToRun = 60;
    }

    @Override
    public boolean isStaleItvWaCancellationEnabled() {
        return false;
    }

    @Override
    public Map<CheKindEnum, Long> getDispatchThresholdInMillis() {
        // Callers get a read-only view backed by the field, so entries a subclass adds to the map
        // still show through, while puts through the view throw UnsupportedOperationException.
        return Collections.unmodifiableMap(_dispatchThresholdInMillis);
    }

    @Override
    public Map<CheKindEnum, Long> getExpirationTimeInMillis() {
        // Unlike the threshold getter, this hands out the map object itself, so an entry a caller
        // changes is seen by every later call.
        return _expirationTimeInMillis;
    }

    @Override
    @NotNull
    public RunMode getRunMode() {
        return _runMode;
    }

    @Override
    public void setRunMode(@NotNull RunMode inRunMode) {
        _runMode = inRunMode;
    }

    @Override
    public void setPauseBetweenRunsInMillis(long inMillis) {
        _pauseBetweenRuns = inMillis;
    }

    @Override
    public long getPauseBetweenRunsInMillis() {
        return _pauseBetweenRuns;
    }

    @Override
    public void setNoOfThreadsForExecuterService(int inNoOfThreads) {
        _noOfThreadsForExecuterService = inNoOfThreads;
    }

    @Override
    public int getNoOfThreadsForExecuterService() {
        return _noOfThreadsForExecuterService;
    }

    @Override
    public void setWaitTimeForOutboundMovesToCoupledCarryChe(long inWaitTimeInMillis) {
        _waitTimeInMillisForOutboundMovesToCoupledUtr = inWaitTimeInMillis;
    }

    @Override
    public long getWaitTimeForOutboundMovesToCoupledCarryChe() {
        return _waitTimeInMillisForOutboundMovesToCoupledUtr;
    }

    @Override
    public int getCheDispatcherSecondsToRun() {
        return _cheDispatcherSecondsToRun;
    }

    @Override
    public void setCheDispatcherSecondsToRun(int inCheDispatcherSecondsToRun) {
        _cheDispatcherSecondsToRun = inCheDispatcherSecondsToRun;
    }

    @Override
    public boolean isEtaBasedDispatchingEnabled() {
        return false;
    }

    @Override
    public int getInboundEtaThresholdSeconds() {
        return 300;
    }

    @Override
    public int getOutboundEtaThresholdSeconds() {
        return 300;
    }

    @Override
    public boolean isShuttlePrefetchAllowed() {
        return false;
    }

    /**
     * Each AGV load-swap answer from here down is taken from the matching inherited setting, so
     * changing that setting in the parent provider changes the answer here too.
     */
    @Override
    public boolean isAgvLoadSwapAtAscAllowed() {
        return isAhtSwapAtYcEnabled();
    }

    @Override
    public int getAgvLoadSwapAtAscTimeoutSeconds() {
        return getAhtLoadSwapAtAscTimeoutSeconds();
    }

    @Override
    public boolean isAgvLoadSwapForAscInitiatedMoveAllowed() {
        return isAscInitiatedAhtSwapEnabled();
    }

    @Override
    public boolean isAgvLoadSwapAtAscWithTwinAllowed() {
        return isAhtTwinSwapAtYcEnabled();
    }

    @Override
    public int getAgvLoadSwapAtAscEmtThresholdSeconds() {
        return getAhtSwapAtYcMoveTimeThresholdSecs();
    }


    /**
     * These windows are fixed: 300 seconds for both ASC transfer directions and 600 seconds before
     * a cancelled move may be redispatched, and no setter changes them.
     */
    @Override
    public long getAscTransferOutCancelTimeWindowInSeconds() {
        return 300;
    }

    @Override
    public long getAscTransferInCancelTimeWindowInSeconds() {
        return 300;
    }

    @Override
    public int getCancelledMoveRedispatchThresholdInSeconds() {
        return 600;
    }

    @Override
    public boolean shouldConsiderTwinDoorDirections() {
        return true;
    }

    @Override
    public boolean shouldEvictBlockingItvToNearbyTz() {
        return false;
    }

    /**
     * Starts at 250 ms and, like the run mode that starts as CONTINUOUS, changes only through its
     * setter or directly from a subclass.
     */
    protected long _pauseBetweenRuns = 250;
    protected final Map<CheKindEnum, Long> _dispatchThresholdInMillis;
    protected final Map<CheKindEnum, Long> _expirationTimeInMillis;
    protected RunMode _runMode = RunMode.CONTINUOUS;
    protected int _noOfThreadsForExecuterService;
    protected long _waitTimeInMillisForOutboundMovesToCoupledUtr;
    protected int _cheDispatcherSecondsToRun;
    private static final long serialVersionUID = 5827899977621904137L;
}
