/*
 * Fills the RTG model with cranes for one lane. doRun takes the coordinate provider, lane and
 * model from the context and queries active ASC, RMG and RTG CHEs whose positions fall in the
 * lane's blocks. If the live-position cache is enabled, it updates that list from the cache and
 * then warns about configured pools that have no CHE. It filters the CHEs, converts each to a
 * crane, and adds to the model only cranes with a position and an available/unavailable time, in
 * order of X coordinate. When offline cranes count as obstacles, it turns non-sequenceable CHEs
 * into obstacles.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheHbr;
import com.talbero.argo.business.xps.model.ChePoolHbr;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.rtg.Obstacle;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RtgCheFinderComponent extends AbstractRtgDataProviderComponent {
    
    private static final Logger LOGGER = Logger.getLogger(RtgCheFinderComponent.class);

    /**
     * Only these kinds are requested from the database in findChesWithLKPsInBlocks.
     */
    protected static final List<CheKindEnum> SEQUENCEABLE_CHES = ImmutableList.of(
            CheKindEnum.ASC,
            CheKindEnum.RMG,
            CheKindEnum.RTG
    );
    
    protected static final String COM_NAVIS_TOMCAT_SERVER_IP = "127.0.0.1";

    protected static final String COM_NAVIS_TOMCAT_SERVER_PORT = "com.talbero.servlet.container.port";

    protected static final String DEFAULT_TOMCAT_PORT = "8280";

    protected IBinCoordinateProvider _coordProvider;
    protected IBlockGroup _lane;
    protected List<Obstacle> _obstacles;
    /**
     * Set at the start of each doRun; it decides whether the list update and position lookups
     * consult the live cache at all.
     */
    protected boolean _isCheLivePositionCacheEnabled;
    /**
     * Created lazily by getChelivePositionHelper, which runs through updateCheListFromCache.
     * getCheLocPositionFromCache reads this field directly, so that update must happen first, as
     * doRun does.
     */
    protected CheLivePositionLaneCache _chelivePositionHelper;

    @Override
    protected void doRun() {
        _coordProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
        
        _lane = (IBlockGroup) findResource(IRtgDataProviderContext.RTG_LANE);
        IRtgModel model = (IRtgModel) findResource(IRtgDataProviderContext.RTG_MODEL);
        // Must be read before updateCheListFromCache and before any crane is built, because both
        // branch on it.
        _isCheLivePositionCacheEnabled = getConfigProvider().isCheLivePositionCacheEnabled();
        // Block keys for every block in the lane; they drive both the database query and the cache
        // update.
        List<Serializable> allBlockGkeys = _lane.getAllBlocks().stream().map(block -> block.getBlockGkey()).collect(Collectors.toList());

        Collection<Che> chesFromDb = findChesWithLKPsInBlocks(allBlockGkeys);
        Collection<Che> ches = updateCheListFromCache(allBlockGkeys, chesFromDb);

        // Runs on the unfiltered list, so a pool counts as present even if all of its CHEs are
        // later excluded by filterChe.
        validateChePoolNameConfiguration(ches);

        ches.stream()
                .filter(this::filterChe)
                .map(this::createRtgCrane)
                .filter((c) -> c.getLastKnownPosition() != null)
                .filter((c) -> c.findResourceOptional(IRtgCrane.AVAILABLE_UNAVAILABLE_TIME).isPresent())
                .sorted(Comparator.comparingDouble((c) -> c.getLastKnownPosition().getXCoord()))
                .forEach(model::addCrane);

        if(getConfigProvider().isOfflineCraneAnObstacle()) {
            // The list is taken from the context and appended to in place, so obstacles added
            // below are visible to whatever reads OBSTACLES later.
            _obstacles = (List<Obstacle>) _context.getValue(IRtgDataProviderContext.OBSTACLES);
            // Runs over every CHE found, including those filterChe rejected. The boolean returned
            // by maybeRegisterObstacle is not used here.
            ches.forEach(this::maybeRegisterObstacle);
        }

        if(model.getCranes().isEmpty()) {
            LOGGER.debug("no active cranes found in lane " + _lane.getGroupName());
        } else {
            LOGGER.debug("found cranes: " + model.getCranes());
        }
    }

    protected Collection<Che> findChesWithLKPsInBlocks(List<Serializable> inBlockGkeys) {
        IControlFinder finder = (IControlFinder) getRoasteryBean("controlFinder");

        DomainQuery cheDq = YardBinInventoryQueryManager.getChesInYardBinsDq(inBlockGkeys);
        cheDq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, SEQUENCEABLE_CHES));
        cheDq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        // The query result is copied into an immutable list before it is returned.
        return ImmutableList.copyOf(getHibernateApi().findEntitiesByDomainQuery(cheDq));
    }

    /**
     * Copies the configured pool names into a mutable set and removes the pool of each CHE in the
     * list. Whatever remains is a pool with no CHE in this lane. For example, configured {A, B}
     * with CHEs only in A leaves {B} and logs a warning. An empty configuration skips the check.
     */
    protected void validateChePoolNameConfiguration(Collection<Che> inChe) {
        Set<String> chePoolNames = Sets.newHashSet(getConfigProvider().getChePoolNames());
        if(!chePoolNames.isEmpty()) {
            LOGGER.debug("Configured for CHE Pools: " + chePoolNames);
            inChe.stream().map(CheHbr::getChePool).map(ChePoolHbr::getPoolName).forEach(chePoolNames::remove);
            if(!chePoolNames.isEmpty()) {
                LOGGER.warn("No Che found in lane " + _lane.getGroupName() + " for Che Pools : " + chePoolNames);
            }
        }
    }

    /**
     * Checks run in this order. First, a non-empty pool list rejects CHEs outside it. Next, an
     * UNAVAIL CHE with a confirmed or dispatched lane change plan is accepted even though its
     * status is not sequenceable. Finally, every other CHE must have a sequenceable status.
     */
    protected boolean filterChe(Che inChe) {
        Set<String> chePoolNames = getConfigProvider().getChePoolNames();
        if(!chePoolNames.isEmpty()
                && !chePoolNames.contains(inChe.getChePool().getPoolName())) {
            LOGGER.debug("excluding " + inChe + " because it is not in the configured che pools");
            return false;
        }

        if(CheStatusEnum.UNAVAIL == inChe.getCheStatusEnum()) {
            if(hasActiveLaneChangePlansForCrane(inChe.getCheGkey())) {
                // Make sure that we do not exclude a crane when it is in CheStatusEnum.UNAVAIL but has a confirmed or dispatched lane change plan
                return true;
            }
        }

        if(!Che.SEQUENCEABLE_CHE_STATUSES.contains(inChe.getCheStatusEnum())) {
            LOGGER.debug("excluding " + inChe + " because of disallowed status: " + inChe.getCheStatusEnum());
            return false;
        }

        return true;
    }

    /**
     * Returns true when the CHE is not treated as an obstacle, either because its status is
     * sequenceable or because it has an active lane change plan. It returns false both when it
     * registers the obstacle and when the CHE has no usable position.
     */
    protected boolean maybeRegisterObstacle(Che inChe) {
        if(!Che.SEQUENCEABLE_CHE_STATUSES.contains(inChe.getCheStatusEnum())) {
            if (hasActiveLaneChangePlansForCrane(inChe.getCheGkey())) {
                // Make sure that we do not register this crane as an obstacle when it has a confirmed or dispatched lane change plan
                return true;

            }
            LOGGER.debug("registering " + inChe + " as obstacle because of disallowed status: " + inChe.getCheStatusEnum());
            ICoordinate obstacleCoordinate = findLastKnownPosition(inChe);
            if (obstacleCoordinate == null) {
                LOGGER.error("Failed to register " + inChe + " as obstacle due to missing position");
                return false;
            }
            // The obstacle carries the configured minimum crane separation distance along with the
            // CHE's transformed position.
            _obstacles.add(new Obstacle(obstacleCoordinate, Obstacle.ObstacleType.OFFLINE_CRANE, getConfigProvider().getCraneMinimumSeparationDistanceCm()));
            return false;
        }

        return true;
    }

    /**
     * Issues one existence query per call. An UNAVAIL CHE can be queried twice per run, once from
     * filterChe and once from maybeRegisterObstacle.
     */
    protected boolean hasActiveLaneChangePlansForCrane(Long inCraneGkey) {
        DomainQuery dq = QueryUtils.createDomainQuery("LaneChangePlan");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.LCP_CHE, inCraneGkey));
        dq.addDqPredicate(PredicateFactory.in(ControlField.LCP_STATUS, new Object[]{LaneChangePlanStatusEnum.CONFIRMED, LaneChangePlanStatusEnum.DISPATCHED}));

        return getHibernateApi().existsByDomainQuery(dq);
    }

    /**
     * Che zones are clipped to blocks of this lane, and zones that do not fit are skipped. An
     * immutable copy of the resulting ranges is kept as ORIGINAL_CHE_RANGE, which the range
     * validation component later restores to tell modeler-removed ranges apart from ranges the
     * crane never had.
     */
    protected IRtgCrane createRtgCrane(Che inChe) {
        BasicRtgCrane crane = new BasicRtgCrane(inChe.getCheShortName());

        crane.setCheGkey(inChe.getCheGkey());

        for(CheZone cheZone : CheZone.queryAllCheZonesForChe(inChe)) {
            IBlockRange range = convertRangeMaybeNull(cheZone);
            if(range != null) {
                crane.getCheRanges().add(range);
            }
        }

        // May be null. doRun discards cranes whose position stays null.
        crane.setLastKnownPosition(findLastKnownPosition(inChe));
        crane.putValue(IRtgCrane.IS_AUTOMATED, inChe.isAutomatedChe());
        crane.putValue(IRtgCrane.ORIGINAL_CHE_RANGE, ImmutableList.copyOf(crane.getCheRanges()));
        crane.putValue(IRtgCrane.AVAILABLE_UNAVAILABLE_TIME, inChe.getCheTimeAvailableUnavailable());
        crane.putValue(IRtgCrane.CHE_STATUS_ENUM, inChe.getCheStatusEnum());
        crane.putValue(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS, inChe.getCheMaximumHeight());

        return crane;
    }

    /**
     * Prefers the live cache position and falls back to the CHE's stored last known position. It
     * returns null if neither exists, if the position has no bin, or if the coordinate provider
     * has no coordinate for that bin. Otherwise it returns the bin coordinate transformed by the
     * context's COORDINATE_TRANSFORM.
     */
    protected ICoordinate findLastKnownPosition(Che inChe) {
        LocPosition pos = getCheLocPositionFromCache(inChe);
        if (pos == null) {
            pos = inChe.getCheLastKnownLocPos();
        }
        if (pos == null) {
            LOGGER.warn(inChe + " has null last known position");
            return null;
        }
        if (pos.getPosBin() == null) { // TODO should we support a fallback to slot ? Is it large performance hit?
            LOGGER.warn(inChe + " last known position does not have a bin " + pos);
            return null;
        }

        Long binGkey = pos.getPosBin().getAbnGkey();
        // The provider is fetched from the context here rather than read from _coordProvider.
        IBinCoordinateProvider coordinateProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
        Optional<ICoordinate> coordinate = coordinateProvider.getCoordinate(binGkey);
        if (!coordinate.isPresent()) {
            LOGGER.debug(inChe + "  last known position is not in this lane " + pos);
            return null;
        }

        AffineTransformation transformation = (AffineTransformation) findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
        ICoordinate transformedCoord = coordinate.get().transform(transformation);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(inChe + " has last known position at " + transformedCoord);
        }
        return transformedCoord;

    }

    /**
     * Builds a range from the zone's row and column bounds plus the block's full tier span, then
     * intersects it with the block. It returns null if the lane lacks the named block or if the
     * intersection is empty, and createRtgCrane skips a null range.
     */
    protected IBlockRange convertRangeMaybeNull(CheZone inZone) {
        // Trimmed because the lane lookup matches the block name exactly.
        String blockName = inZone.getChezoneSelBlock().trim();
        IBlock block = _lane.findBlockByName(blockName);
        if(block == null) {
            LOGGER.warn("lane does not contain block named " + blockName + ", this che zone will be skipped: " + inZone);
            return null;
        }
        
        IBlockRange range = new BasicBlockRange(blockName, inZone.getChezoneOrdFirstRow(), inZone.getChezoneOrdLastRow(),
                inZone.getChezoneOrdFirstColumn(), inZone.getChezoneOrdLastColumn(),
                block.getFirstTierIndex(), block.getLastTierIndex(),
                (TZBlockAssociationEnum) block.getTzAssociation());

        IBlockRange clipped = block.createIntersectionMaybeNull(range);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("adding che range: " + clipped);
        }

        return clipped;
    }

    protected Collection<Che> updateCheListFromCache(List<Serializable> inAllBlockGkeys, Collection<Che> inChes) {
        if(_isCheLivePositionCacheEnabled) {
            inChes = getChelivePositionHelper().updateCheListFromCache(inAllBlockGkeys, inChes);
        }
        // Always returns an immutable copy, whether or not the cache replaced the list.
        return ImmutableList.copyOf(inChes);
    }

    /**
     * Returns null when the cache is disabled or does not hold this CHE for the current lane,
     * which makes findLastKnownPosition fall back to the stored position.
     */
    protected LocPosition getCheLocPositionFromCache(Che inChe) {
        LocPosition pos = null;
        if (_isCheLivePositionCacheEnabled) {
            if (_chelivePositionHelper.isCheInCacheForCurrentLane(inChe.getCheGkey())) {
                pos = _chelivePositionHelper.getCheLocPosition(inChe.getCheGkey());
                LOGGER.debug("Che Live Position Cache returned LocPosition " + pos + " for che " + inChe.getCheShortName());
            } else {
                LOGGER.debug("Che Live Position Cache does not contain " + inChe.getCheShortName() + " in lane " + _lane.getGroupName());
            }
        }
        return pos;
    }

    /**
     * One cache per component instance, keyed by the lane's group name and built with the lane's
     * coordinate provider.
     */
    protected CheLivePositionLaneCache getChelivePositionHelper() {
        if (_chelivePositionHelper == null) {
            Map<String, String> serviceParameters = createServiceParameters();
            _chelivePositionHelper = new CheLivePositionLaneCache(_lane.getGroupName(), _coordProvider, serviceParameters);
        }
        return _chelivePositionHelper;
    }

    /**
     * Builds the connection parameters for the live-position cache service. With the load balancer
     * on, it uses the balancer's configured IP and port. Otherwise it uses this host's IP and the
     * port from the system property. The protocol, duration and credentials are fixed values.
     */
    protected Map<String, String> createServiceParameters() {

        UserContext userContext = ContextHelper.getThreadUserContext();
        boolean isLoadBalancerOn = ArgoConfig.LOAD_BALANCER_ENABLED.isOn(userContext);
        String serviceIp;
        String servicePort;
        if (isLoadBalancerOn) {
            serviceIp = ArgoConfig.LOAD_BALANCER_IP.getSetting(userContext);
            servicePort = String.valueOf(ArgoConfig.LOAD_BALANCER_PORT.getValue(userContext));
            LOGGER.debug("Load Balancer is on, using IP " + serviceIp + " and PORT " + servicePort);

        } else {
            serviceIp = NetworkNode.getLocalHostIpAddress();
            String tomcatPortProperty = System.getProperty(COM_NAVIS_TOMCAT_SERVER_PORT);
            // Falls back to DEFAULT_TOMCAT_PORT when the system property is not set.
            servicePort = tomcatPortProperty != null ? tomcatPortProperty : DEFAULT_TOMCAT_PORT;
            LOGGER.debug("Load Balancer is NOT ON, using IP " + serviceIp + " and PORT " + servicePort);
        }
        String cacheDuration = "600";
        String username = "n4api";
        String password = "<password>";
        String protocol = "https";

        Map<String, String> serviceParameters = new HashMap<String, String>();
        serviceParameters.put("protocol", protocol);
        serviceParameters.put("ip", serviceIp);
        serviceParameters.put("port", servicePort);
        serviceParameters.put("duration", cacheDuration);
        serviceParameters.put("username", username);
        serviceParameters.put("password", password);


        return serviceParameters;
    }

}
