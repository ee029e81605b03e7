package com.talbero.control.business.rtg.reader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheHbr;
import com.talbero.argo.portal.CheLastLocation;
import com.talbero.carina.rest.constant.CarinaFieldNamingStrategy;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.rest.IJNDIClientConfigFactory;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.CheLastLocationResponse;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The CheLivePositionLaneCache uses a REST API (chepositionapi/v1) to query RTG live positions for the current lane.
 */
public class CheLivePositionLaneCache {

	//Constants
	public static final String SERVICE_PROTOCOL = "protocol";
	public static final String SERVICE_IP = "ip";
	public static final String SERVICE_PORT = "port";
	public static final String SERVICE_DURATION = "duration";
	public static final String SERVICE_USERNAME = "username";
	public static final String SERVICE_PASSWORD = "password";
	protected static final String OPERATOR_PARAM = "operatorId";
	protected static final String COMPLEX_PARAM = "complexId";
	protected static final String FACILITY_PARAM = "facilityId";
	protected static final String YARD_PARAM = "yardId";
	protected static final String CHE_KIND_ALL = "all";
	protected static final String SERVICE_ROOT = "apex/n4restapiservice";
	protected static final String SERVICE_METHOD = "chepositionapi/v1";
	private static final Logger LOGGER = Logger.getLogger(CheLivePositionLaneCache.class);
	protected static Gson _gson;
	protected final String _laneName;
	protected final IBinCoordinateProvider _coordProvider;
	protected final Map<String, String> _serviceParameters;
	protected Map<Long, CheLastLocation> _cheLastLocationMap;

	/**
	 * Constructor for CheLivePositionLaneCache
	 *
	 * @param inLaneName         lane name for the current lane
	 * @param inCoordProvider    bin coordinates for this lane's active blocks
	 * @param inServiceParameters parameters to find the cache service
	 */
	public CheLivePositionLaneCache(final String inLaneName, @NotNull final IBinCoordinateProvider inCoordProvider, @NotNull final Map<String, String> inServiceParameters) {
		_coordProvider = inCoordProvider;
		_laneName = inLaneName;
		// Starts empty so lookups made before the first update return false or null instead of
		// failing.
		_cheLastLocationMap = Collections.emptyMap();
		// Copied so later changes to the caller's map do not change the service settings.
		_serviceParameters = new HashMap<>(inServiceParameters);
		LOGGER.debug("CheLivePositionLaneCache created for lane " + _laneName);
	}

	/**
	 * Built on first use and shared with the test suite, so responses are written and read with
	 * the same underscore field naming.
	 */
	protected static Gson getGson() {
		if (_gson == null) {
			_gson = new GsonBuilder().setFieldNamingStrategy(CarinaFieldNamingStrategy.UNDERSCORE_FIELD_NAMING_STRATEGY).create();
		}
		return _gson;
	}

	public static String getServiceRoot() {
		return SERVICE_ROOT;
	}

	public static String getServiceMethod() {
		return SERVICE_METHOD;
	}

	/**
	 * Updates _cheLastLocationMap with latest data from Che Live Position Lane Cache API.
	 *
	 * @param inAllBlockGkeys all Block GKeys for all loaded blocks
	 * @param inCheList       current list of Ches
	 * @return list of all Ches, including Ches found in the live cache for this lane
	 */
	protected Collection<Che> updateCheListFromCache(final List<Serializable> inAllBlockGkeys, final Collection<Che> inCheList) {
		// Collectors.toMap throws IllegalStateException if the given list holds two Ches with the
		// same gkey.
		Map<Long, Che> cheMap = inCheList.stream().collect(Collectors.toMap(CheHbr::getCheGkey, Function.identity()));
		// Replaced on every call. Only cache entries whose bin belongs to this lane are kept, and
		// a duplicate che gkey in the response throws IllegalStateException.
		_cheLastLocationMap = findChesWithLKPsInBlocksFromCache(inAllBlockGkeys).stream().collect(Collectors.toMap(CheLastLocation::getCheGkey,
		                                                                                                           Function.identity()));
		// For cached RTGs that were assigned to this lane by the cache, but don't appear in the given che list:
		for (final Map.Entry<Long, CheLastLocation> entry : _cheLastLocationMap.entrySet()) {
			Long cheGKey = entry.getKey();
			if (!cheMap.containsKey(cheGKey)) {
				// The crane should be in the list.
				LOGGER.error("Che " + entry.getValue().getCheName() + "'s live position is in a different lane than the Che's database LastKnownPosition");
				// Loaded so the returned collection also holds cranes the cache places in this
				// lane but the caller did not pass. This needs an open persistence session.
				final Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGKey);
				cheMap.put(cheGKey, che);
			}
		}
		return cheMap.values();
	}

	/**
	 * Checks if the Che is in the cache for this lane
	 * @param inCheGKey che gkey
	 * @return true if the cache holds a live position for the Che
	 */
	protected boolean isCheInCacheForCurrentLane(final Long inCheGKey) {
		return _cheLastLocationMap.containsKey(inCheGKey);
	}

	/**
	 * Returns the che's LocPosition from the cache if it exists.  Otherwise, return null.
	 * @param inCheGKey che gkey
	 * @return the cached position, or null
	 */
	protected LocPosition getCheLocPosition(final Long inCheGKey) {
		if (_cheLastLocationMap.containsKey(inCheGKey)) {
			CheLastLocation cheLastLocation = _cheLastLocationMap.get(inCheGKey);
			// The slot comes from the cached nearest bin, resolved in the thread's facility and
			// yard. The length is always BASIC20, whatever the crane.
			return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYardId(),
			                                                      cheLastLocation.getNearestBin(), null, EquipBasicLengthEnum.BASIC20);
		}
		return null;
	}

	/**
	 * Query the Live Cache and return only RTGs whose live positions are in bins of this lane.
	 *
	 * @param inBlockGkeys the current lane's set of active block gkeys
	 * @return RTGs and LKPs
	 */
	protected Collection<CheLastLocation> findChesWithLKPsInBlocksFromCache(final List<Serializable> inBlockGkeys) {
		String serviceAddress = getServiceAddress();
		// Only RTGs are requested, so the URL ends in chepositionapi/v1/ followed by the RTG kind
		// key.
		List<CheLastLocation> cheLastLocations = queryCheBinPositions(serviceAddress, getServiceMethod(), CheKindEnum.RTG);
		// This bin filter is what limits the result to the current lane.
		List<CheLastLocation> chesInLane = cheLastLocations.stream().filter(c -> _coordProvider.containsBin(c.getBinGkey())).collect(Collectors.toList());
		return chesInLane;
	}

	/**
	 * Query the Live Cache for a list of Che bin positions
	 *
	 * @param inServiceAddress cache URL
	 * @param inMethodName     "chepositionapi/v1"
	 * @param inCheKindEnum    che kind enum (use null for 'ALL' cranes)
	 * @return parsed JSON response
	 */
	protected List<CheLastLocation> queryCheBinPositions(final String inServiceAddress, final String inMethodName, final CheKindEnum inCheKindEnum) {
		String response = callCheBinPositionsService(inServiceAddress, inMethodName, inCheKindEnum);
		LOGGER.debug("Response: " + response);
		CheLastLocationResponse cheLastLocationResponse = getGson().fromJson(response, CheLastLocationResponse.class);
		return cheLastLocationResponse.getContent();
	}

	/**
	 * Calls the service to get Che bin positions.
	 *
	 * @param inServiceAddress service address
	 * @param inMethodName     "chepositionapi/v1"
	 * @param inCheKindEnum    che kind
	 * @return the HTTP call response JSON
	 */
	protected String callCheBinPositionsService(final String inServiceAddress, final String inMethodName, final CheKindEnum inCheKindEnum) {
		// requireNonNull throws before any request is sent if the thread has no operator or
		// complex.
		WebResource resource = prepareWebResource(inServiceAddress, inMethodName, inCheKindEnum).queryParam(OPERATOR_PARAM, Objects.requireNonNull(ContextHelper.getThreadOperator()).getId())
		                                                                                        .queryParam(COMPLEX_PARAM, Objects.requireNonNull(ContextHelper.getThreadComplex()).getId())
		                                                                                        .queryParam(FACILITY_PARAM, ContextHelper.getThreadFacilityId())
		                                                                                        .queryParam(YARD_PARAM, ContextHelper.getThreadYardId());
		// The duration is sent only when it is configured.
		if (_serviceParameters.get(SERVICE_DURATION) != null) { // Optional
			resource = resource.queryParam(SERVICE_DURATION, _serviceParameters.get(SERVICE_DURATION));
		}
		LOGGER.debug("Querying web resource: " + resource);
		// The request is a POST that asks for JSON, and the body is returned unparsed.
		return resource.accept("application/json").post(String.class);
	}

	/**
	 * Prepares the web resource for the api call
	 *
	 * @param inURLStr      service address
	 * @param inMethodPath  Method path
	 * @param inCheKindEnum che kind
	 * @return Web resource
	 */
	protected WebResource prepareWebResource(final String inURLStr, final String inMethodPath, final CheKindEnum inCheKindEnum) {
		StringBuilder urlBuf = new StringBuilder(inURLStr);
		// A slash is added only when missing, so "…/n4restapiservice" and "…/n4restapiservice/"
		// both give "…/n4restapiservice/chepositionapi/v1/<kind>". An empty address makes charAt
		// throw.
		if ('/' != urlBuf.charAt(urlBuf.length() - 1)) {
			urlBuf.append('/');
		}
		urlBuf.append(inMethodPath).append("/");
		if (inCheKindEnum == null) {
			urlBuf.append(CHE_KIND_ALL);
		} else {
			urlBuf.append(inCheKindEnum.getKey());
		}
		IJNDIClientConfigFactory clientConfig = (IJNDIClientConfigFactory) Roastery.getBean("jndiClientConfigFactory");
		Map<String, Object> configProperties = clientConfig.valueOf();
		// A new client is made on every call, with the JNDI client properties and basic auth from
		// the username and password parameters.
		Client client = Client.create();
		client.getProperties().putAll(configProperties);
		client.addFilter(new HTTPBasicAuthFilter(_serviceParameters.get(SERVICE_USERNAME),
		                                         _serviceParameters.get(SERVICE_PASSWORD)));
		return client.resource(urlBuf.toString());
	}

	protected String getServiceAddress() {
		String serviceAddress = _serviceParameters.get(SERVICE_PROTOCOL) + "://" + _serviceParameters.get(SERVICE_IP) + ":" + _serviceParameters.get(SERVICE_PORT) + "/" + getServiceRoot();
		LOGGER.debug("Service Address: " + serviceAddress);
		return serviceAddress;
	}
}
