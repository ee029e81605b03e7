package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.swap.itvatyc.IItvSwapAtYcConfig;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ICheDispatchConfigurationProvider extends IConfigurationProvider, IItvSwapAtYcConfig, Serializable {
	boolean isStaleItvWaCancellationEnabled();

	/**
	 * Values are in milliseconds per CHE kind, unlike the seconds-based getters further down.
	 */
	Map<CheKindEnum, Long> getDispatchThresholdInMillis();

	Map<CheKindEnum, Long> getExpirationTimeInMillis();

	@NotNull
	RunMode getRunMode();

	void setRunMode(@NotNull RunMode inRunMode);

	long getPauseBetweenRunsInMillis();

	void setPauseBetweenRunsInMillis(long inPauseBetweenRunsInMillis);

	/**
	 * Used as a fixed pool size, this must be at least 1, since Executors.newFixedThreadPool
	 * rejects zero or negative counts.
	 */
	void setNoOfThreadsForExecuterService(int inNoOfThreads);

	int getNoOfThreadsForExecuterService();

	void setWaitTimeForOutboundMovesToCoupledCarryChe(long inWaitTime);

	long getWaitTimeForOutboundMovesToCoupledCarryChe();

	int getCheDispatcherSecondsToRun();

	void setCheDispatcherSecondsToRun(int inSecondsToRun);

	public boolean isEtaBasedDispatchingEnabled();

	int getInboundEtaThresholdSeconds();

	int getOutboundEtaThresholdSeconds();

	boolean isShuttlePrefetchAllowed();

	boolean isAgvLoadSwapAtAscAllowed();

	int getAgvLoadSwapAtAscEmtThresholdSeconds();

	boolean isAgvLoadSwapForAscInitiatedMoveAllowed();

	boolean isAgvLoadSwapAtAscWithTwinAllowed();

	int getAgvLoadSwapAtAscTimeoutSeconds();


	/**
	 * In seconds, like the transfer-in window below.
	 */
	long getAscTransferOutCancelTimeWindowInSeconds();

	/**
	 * Returns the time window before a scheduled arrival within which an incoming ASC move should already be dispatched.
	 *
	 * @return The time window in seconds.
	 */
	long getAscTransferInCancelTimeWindowInSeconds();

	/**
	 * Returns the threshold within which a cancelled move may be re-dispatched.
	 *
	 * @return The cancelled move re-dispatch threshold in seconds.
	 */
	int getCancelledMoveRedispatchThresholdInSeconds();

	public boolean shouldEvictBlockingItvToNearbyTz();

	public boolean shouldConsiderTwinDoorDirections();

	/**
	 * ONCE means a single run; CONTINUOUS repeats runs with getPauseBetweenRunsInMillis between
	 * them.
	 */
	public enum RunMode {
		CONTINUOUS, ONCE
	}
}
