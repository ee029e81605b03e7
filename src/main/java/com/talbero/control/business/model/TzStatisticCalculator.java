/*
 * Aggregates transfer point statistics for one transfer zone block and judges how busy it is, per
 * transfer type: asynchronous, synchronous and the undefined type that stands for both.
 * populateTzBlockAndFetchStatData fixes the block, merges past transfer time history records with
 * projected moves into occupancy, arrival and departure job lists, and counts usable and currently
 * occupied lanes. preCalculateStatData then turns those lists into weighted averages and hourly
 * rates, and the getters and getStatTzTrafficRegime read the resulting maps. The calls must
 * therefore run in that order, with setCurrentTime optionally first to fix the reference time.
 * Weights, minimal record volume and traffic thresholds come from an extension library looked up
 * by name. getRelatedObservations is a static helper that uses none of this instance state.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.portal.stat.ITzStatisticParamsProvider;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TZDeckerJob;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum.ARRIVAL;
import static com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum.DEPARTURE;
import static com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum.OCCUPANCY;

/**
 * Object used to aggregate TZ statistic data, the data usually originates
 * in the TransferTimeHistory object.
 */

public class TzStatisticCalculator implements ITzStatisticCalculator {

    /**
     * Every construction sets the shared static logger to DEBUG. BizViolation is thrown when the
     * params library is missing; on a thread without user context _paramsProviderLibrary stays
     * null until populateTzBlockAndFetchStatData looks it up.
     */
    private TzStatisticCalculator() throws BizViolation {
        LOGGER.setLevel(Level.DEBUG);
        _paramsProviderLibrary = getParamsProviderLibrary();
    }

    //This routine sets the TZ we are interested in and fetches the historical data
    @Override
    public void populateTzBlockAndFetchStatData(@NotNull StackBlock inTzBlock, @Nullable List<QueueJob> inActualJobs,
                                                @NotNull List<Serializable> inUnusableTpKeys) {
        // The calculator may have been built on a thread without user context; the params library
        // is then looked up on the caller's thread.
        if (_paramsProviderLibrary == null) {
            try {
                _paramsProviderLibrary = getParamsProviderLibrary();
            } catch (BizViolation inBizViolation) {
                // The interface method cannot throw a checked exception, so a missing or mistyped
                // params library surfaces here as a runtime BizFailure before any data is loaded.
                throw BizFailure.wrap(inBizViolation);
            }
        }
        // The block must be set first because isSideTz and retrieveTZMoveStatisticData both read
        // _tzBlock.
        _tzBlock = inTzBlock;
        // This is computed once here and read later by getTpLanes, so it must be set before the
        // lane counting below.
        _isSideTz = isSideTz();
        // A non-null job list makes it the source of projected moves; with null, projected moves
        // are rebuilt from work instruction positions instead. Past records reach back
        // MAIN_TIME_HORIZON_SECONDS (1800 s).
        retrieveTZMoveStatisticData(inActualJobs, MAIN_TIME_HORIZON_SECONDS);

        //Retrieve status and permission data for ALL stacks once
        _stackStatusMap = getStackStatusesForTZ();
        _moveKindsAllowedMap = getMoveKindsAllowedForTZ();

        // The result always holds all three transfer type names as keys, starting at zero, so
        // later unboxing of these values is safe after this call.
        _numTpsValues = getNumTzLanesWithTransferTypes(inUnusableTpKeys);
        //Adding TPs currently occupied by CHEs
        long numOccRacks = getCurrentlyOccupiedTPs(QueueServerClass.getAsynchronousTransferType(), inActualJobs);
        long numOccNonRacks = getCurrentlyOccupiedTPs(QueueServerClass.getSynchronousTransferType(), inActualJobs);
        // The undefined type holds the sum of both classes, for example 2 occupied racks plus 3
        // occupied non-racks gives 5.
        _numCurrentlyOccupiedTpValues.put(QueueServerClass.getUndefinedTypeName(), numOccRacks + numOccNonRacks);
        _numCurrentlyOccupiedTpValues.put(QueueServerClass.getAsynchronousTypeName(), numOccRacks);
        _numCurrentlyOccupiedTpValues.put(QueueServerClass.getSynchronousTypeName(), numOccNonRacks);
    }

    /**
     * Fills the rate and offered load maps from the lists loaded by
     * populateTzBlockAndFetchStatData, keyed by each class's preferred transfer type string.
     */
    @Override
    public void preCalculateStatData(boolean inTransferTypesRequired) {
        if (_tzBlock == null) {
            throw BizFailure.create("TZ Block not initialized!");
        }

        LOGGER.debug("TZ Statistic Calculator. Current time " + _currentTime);

        // The undefined class is always processed; the two concrete classes only when
        // inTransferTypesRequired is true, otherwise their map entries stay absent.
        QueueServerClass[] qServerClasses =
                {QueueServerClass.getAsynchronousTransferType(), QueueServerClass.getSynchronousTransferType(),
                        QueueServerClass.getUndefinedTransferTypeRequest()};
        for (QueueServerClass qServerClass : qServerClasses) {
            if ((inTransferTypesRequired || ((Object) QueueServerClass.getUndefinedTransferTypeRequest()).equals(qServerClass))) {
                double averageTWDuration = calculateAverageOccupancyWindowDuration(qServerClass);
                //Translate average occupancy duration back to TP usage rate
                double tpUsagesPerHour = averageTWDuration >= DOUBLE_SMALL ? (1.0 * 3600 / averageTWDuration) : 0.0;
                _tpUsagesPerHourValues.put(qServerClass.getPreferrableTransferTypeAsString(), tpUsagesPerHour);

                //Arrivals per hour
                double averageCheArrivalInterval =
                        calculateAverageCheArrivalOrDepartureIntervalForTZ(TransferTimeHistoryTypeEnum.ARRIVAL, qServerClass);
                // An average gap of 90 s between arrivals gives 40 arrivals per hour; a zero
                // average yields 0 arrivals.
                double tzCheArrivalsPerHour = averageCheArrivalInterval >= DOUBLE_SMALL ? (1.0 * 3600 / averageCheArrivalInterval) : 0.0;
                _tzCheArrivalsPerHourValues.put(qServerClass.getPreferrableTransferTypeAsString(), tzCheArrivalsPerHour);

                //Departures per hour
                double averageCheDepartureInterval =
                        calculateAverageCheArrivalOrDepartureIntervalForTZ(TransferTimeHistoryTypeEnum.DEPARTURE, qServerClass);
                // Departures are computed the same way but are only stored for the getter; the
                // traffic regime uses arrivals alone.
                double tzCheDeparturesPerHour = averageCheDepartureInterval >= DOUBLE_SMALL ? (1.0 * 3600 / averageCheDepartureInterval) : 0.0;
                _tzCheDeparturesPerHourValues.put(qServerClass.getPreferrableTransferTypeAsString(), tzCheDeparturesPerHour);

                // Offered load is the number of TPs kept busy on average, for example 40 arrivals
                // per hour over 30 usages per hour gives about 1.33. When the usage rate is zero
                // no entry is stored, and getStatTzTrafficRegime then reports LIGHT.
                if (tpUsagesPerHour >= DOUBLE_SMALL) {
                    double offeredLoad = tzCheArrivalsPerHour / tpUsagesPerHour;
                    _tzOfferedLoad.put(qServerClass.getPreferrableTransferTypeAsString(), offeredLoad);
                }
            }
        }
    }

    @Override
    public double getStatTpUsagesPerHour(@NotNull QueueServerClass inQueueServerClass) {
        // The class's key must have been stored by preCalculateStatData; for an absent key the map
        // returns null, which cannot be unboxed to the double result.
        return _tpUsagesPerHourValues.get(inQueueServerClass.getPreferrableTransferTypeAsString());
    }

    @Override
    public double getStatTzCheArrivalsPerHour(@NotNull QueueServerClass inQueueServerClass) {
        // Same precondition as the TP usage getter: the entry exists only for classes processed by
        // preCalculateStatData.
        return _tzCheArrivalsPerHourValues.get(inQueueServerClass.getPreferrableTransferTypeAsString());
    }

    @Override
    public double getStatTzCheDeparturesPerHour(@NotNull QueueServerClass inQueueServerClass) {
        // Same precondition as the other getters; departures per hour are not used by the traffic
        // regime.
        return _tzCheDeparturesPerHourValues.get(inQueueServerClass.getPreferrableTransferTypeAsString());
    }

    /**
     * Divides the class's offered load by an estimate of the TPs available to it and compares that
     * utilisation rho with the two thresholds from the params library.
     */
    @Override
    public QueueingModel.TrafficRegime getStatTzTrafficRegime(@NotNull QueueServerClass inQueueServerClass) {
        LOGGER.debug("Getting traffic regime for " + inQueueServerClass.getPreferrableTransferTypeAsString());

        final double tooSmall = 0.0001;

        // These unboxings need preCalculateStatData to have processed this class, and
        // _numTpsValues needs populateTzBlockAndFetchStatData.
        double tpUsagesPerHour = _tpUsagesPerHourValues.get(inQueueServerClass.getPreferrableTransferTypeAsString());
        double tzCheArrivalsPerHour = _tzCheArrivalsPerHourValues.get(inQueueServerClass.getPreferrableTransferTypeAsString());
        long numTpsForTransferType = _numTpsValues.get(inQueueServerClass.getPreferrableTransferTypeAsString());
        long numTpsGeneral = _numTpsValues.get(QueueServerClass.getUndefinedTypeName());
        Double offeredLoad = _tzOfferedLoad.get(inQueueServerClass.getPreferrableTransferTypeAsString());

        // With no offered load, almost no arrivals or no usable lane of this type there is no
        // meaningful utilisation, so LIGHT is returned before any division.
        if ((offeredLoad == null) || (tzCheArrivalsPerHour < tooSmall) || numTpsForTransferType == 0) {
            LOGGER.debug("TP usages per hour or CHE arrivals per hour or Number of TPs is ZERO. Traffic regime is set to LIGHT");
            return QueueingModel.TrafficRegime.LIGHT;
        }

        LOGGER.debug("CHE arrivals per hour " + tzCheArrivalsPerHour + "; TP usages per hour  " + tpUsagesPerHour +
                "; Number of TPs " + numTpsForTransferType + "; offered load " + offeredLoad);

        double theDenominator;

        //Standard value: just the number of relevant TPs
        if (inQueueServerClass.isUndefined()) {
            theDenominator = numTpsGeneral;
        } else {
            // A concrete class shares the lanes with the opposite class, so supply is estimated
            // from both classes' loads.
            QueueServerClass otherServerClass =
                    inQueueServerClass.isAsynchronous() ?
                            QueueServerClass.getSynchronousTransferType() : QueueServerClass.getAsynchronousTransferType();
            String otherServerClassString = otherServerClass.getPreferrableTransferTypeAsString();
            String undefinedServerClassString = QueueServerClass.getUndefinedTypeName();

            // Committed supply is always just an occupancy of TP now
            Long committedSupply = _numCurrentlyOccupiedTpValues.get(inQueueServerClass.getPreferrableTransferTypeAsString());
            if (committedSupply == null) {
                committedSupply = 0l;
            }

            // Committed supply for the other transfer type
            Long committedSupplyOther = _numCurrentlyOccupiedTpValues.get(otherServerClassString);
            if (committedSupplyOther == null) {
                committedSupplyOther = 0l;
            }

            Double offeredLoadUndefined = _tzOfferedLoad.get(undefinedServerClassString);
            // Floors the undefined load at tooSmall so the ratios below never divide by zero or a
            // negative value.
            if (offeredLoadUndefined == null || offeredLoadUndefined < tooSmall) {
                offeredLoadUndefined = tooSmall;
            }

            Double offeredLoadOther = _tzOfferedLoad.get(otherServerClass.getPreferrableTransferTypeAsString());
            // The other class's load is floored the same way, which also covers the case where its
            // rates were never computed.
            if (offeredLoadOther == null || offeredLoadOther < tooSmall) {
                offeredLoadOther = tooSmall;
            }

            // Proportional share of all lanes the other class would get; it only appears in the
            // debug log.
            double estimatedSupplyOther = numTpsGeneral * offeredLoadOther / offeredLoadUndefined;
            // Share of all lanes in proportion to this class's load, capped at the lanes usable
            // for this type: 6 lanes, load 2 and undefined load 4 give min(6 * 2 / 4, 4) = 3.
            double estimatedSupply = Math.min(numTpsGeneral * offeredLoad / offeredLoadUndefined, numTpsForTransferType);
            // Lanes left after the other class takes the larger of its occupied count and its
            // load, clamped between 0 and this type's lanes: 6 - max(1, 1.5) = 4.5, capped at 4.
            double residualSupply = Math.min(Math.max(numTpsGeneral - Math.max(committedSupplyOther, offeredLoadOther), 0),
                    numTpsForTransferType);

            LOGGER.debug("offeredLoadOther = " + offeredLoadOther + " committedSupplyOther = " + committedSupplyOther);
            LOGGER.debug("estimatedSupply " + estimatedSupply + " estimatedSupplyOther = " + estimatedSupplyOther + " residualSupply = " + residualSupply);

            // If the estimate exceeds what is already occupied by this class, the larger of
            // estimate and residual is used (max(3, 4) = 4); otherwise the occupied count itself
            // is the supply.
            if (estimatedSupply > committedSupply) {
                theDenominator = Math.max(estimatedSupply, residualSupply);
            } else {
                theDenominator = committedSupply;
            }
        }

        // With offered load 2 and denominator 4, rho is 0.5. The heavy threshold is tested before
        // the medium one, so a rho above both gives HEAVY.
        double rho = offeredLoad / theDenominator;
        LOGGER.debug("theDenominator = " + theDenominator + " rho = " + rho);
        if (rho > _paramsProviderLibrary.getHeavyTrafficThreshold()) {
            LOGGER.debug("HEAVY traffic detected");
            return QueueingModel.TrafficRegime.HEAVY;
        }
        if (rho > _paramsProviderLibrary.getMediumTrafficThreshold()) {
            LOGGER.debug("MEDIUM traffic detected");
            return QueueingModel.TrafficRegime.MEDIUM;
        }
        LOGGER.debug("LIGHT traffic detected");
        return QueueingModel.TrafficRegime.LIGHT;
    }

    @Override
    public void setCurrentTime(Date inCurrentTime){
        // When left null, both average calculations fall back to the current system time to split
        // past from future records and to anchor the arrival window.
        _currentTime = inCurrentTime;
    }

    //Loads all relevant data for the TZ block. Puts data into the tzdStatisticData MultiKeyMap, the key structure
    // is TthType - BinAbnGkey - JobList
    private void retrieveTZMoveStatisticData(@Nullable List<QueueJob> inActualJobs, long inMainTimeHorizon) {
        // Only transfer zone blocks get data; for any other block the map stays empty and the
        // averages later return 0.0 without bootstrapping.
        if (!_tzBlock.isTransferZoneBlock()) {
            return;
        }

        List<AbstractBin> stacks = _tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        if (stacks == null || stacks.isEmpty()) {
            return;
        }

        // Past history records are looked up by bin primary key, while the per-stack projections
        // below work on the bins themselves.
        List<Serializable> stackKeys = new ArrayList();
        for (AbstractBin stack : stacks) {
            stackKeys.add(stack.getPrimaryKey());
        }

        boolean jobDataAvailable = inActualJobs != null;
        // The work instruction positions are fetched once and shared by all three projections when
        // no job list is passed.
        List<Positionable> wiPositionablesList = !jobDataAvailable ? getWIPositionablesForStacks(stacks): null;

        // With a job list, that very list object becomes the occupancy list, so the past records
        // added on the next lines are appended to the caller's list.
        List<QueueJob> reservations =
                jobDataAvailable ? inActualJobs : retrieveFutureMovesStatistics(stacks, OCCUPANCY, wiPositionablesList);
        List<QueueJob> completedJobs = retrievePastMovesStatistics(stackKeys, OCCUPANCY, inMainTimeHorizon);
        reservations.addAll(completedJobs);

        // Stored under the record type and the block gkey; the averages read it back with the same
        // two keys.
        _tzdStatisticData.put(OCCUPANCY, _tzBlock.getAbnGkey(), reservations);

        List<QueueJob> arrivalRecords = new ArrayList<>();
        List<QueueJob> pastArrivals = retrievePastMovesStatistics(stackKeys, ARRIVAL, inMainTimeHorizon);
        // Projected arrivals are the reservation starts of the jobs or work instructions in the
        // zone's stacks.
        List<QueueJob> projectedArrivals = jobDataAvailable ? retrieveFutureMovesStatistics(stacks, inActualJobs, ARRIVAL):
                retrieveFutureMovesStatistics(stacks, ARRIVAL, wiPositionablesList);

        arrivalRecords.addAll(pastArrivals);
        arrivalRecords.addAll(projectedArrivals);

        // The arrival interval calculation measures gaps between consecutive records and relies on
        // this ascending start order.
        Collections.sort(arrivalRecords, new QueueJob.ReservationStartComparatorAsc());
        _tzdStatisticData.put(ARRIVAL, _tzBlock.getAbnGkey(), arrivalRecords);

        List<QueueJob> departureRecords = new ArrayList<>();
        List<QueueJob> pastDepartures = retrievePastMovesStatistics(stackKeys, DEPARTURE, inMainTimeHorizon);

        // Projected departures are built from reservation ends, carried as the start of a new
        // window.
        List<QueueJob> projectedDepartures = jobDataAvailable ? retrieveFutureMovesStatistics(stacks, inActualJobs, DEPARTURE) :
        retrieveFutureMovesStatistics(stacks, DEPARTURE, wiPositionablesList);
        departureRecords.addAll(pastDepartures);
        departureRecords.addAll(projectedDepartures);

        // Sorted for the same reason as the arrivals, after past and projected departures are
        // merged.
        Collections.sort(departureRecords, new QueueJob.ReservationStartComparatorAsc());
        _tzdStatisticData.put(DEPARTURE, _tzBlock.getAbnGkey(), departureRecords);
    }


    /**
     * Fetches the work instructions moving to or from the given stacks, with just the fields the
     * projections and the stack assignment need.
     */
    private static List<Positionable> getWIPositionablesForStacks(@NotNull List<AbstractBin> inStacks) {
        List<Serializable> stackKeys = new ArrayList();
        for (AbstractBin stack : inStacks) {
            stackKeys.add(stack.getPrimaryKey());
        }

        MetafieldIdList posFields = new MetafieldIdList();
        posFields.add(UnitField.WI_POS_SLOT);
        posFields.add(UnitField.WI_POS_BIN);
        posFields.add(UnitField.WI_UFV_POS_BIN);
        posFields.add(UnitField.WI_UFV_GKEY);
        posFields.add(MovesField.WI_MOVE_STAGE);
        posFields.add(MovesField.WI_IS_DEFINITE_MOVE);
        posFields.add(MovesField.WI_IS_ALMOST_CURRENT);
        posFields.add(MovesField.WI_IS_ALMOST_IMMINENT);
        posFields.add(MovesField.WI_ITV_WORK_ASSIGNMENT);
        posFields.add(MovesField.WI_CHE_WORK_ASSIGNMENT);

        posFields.add(UnitField.UFV_POS_BIN);

        // Additional fields to determine whether the work instruction is being handled by a truck
        posFields.add(MovesCompoundField.WI_CHE_JOB_STEP_STATE);
        posFields.add(MovesCompoundField.WI_ITV_JOB_STEP_STATE);
        posFields.add(MovesCompoundField.WI_CHE_WA_CHE_KIND);

        // COMPOSITE asks for the time frame used by the decker utilities; the result is the input
        // for the work instruction based projection.
        return TransferZoneDeckerUtils.getWIPositionablesToAndFromStacks(stackKeys, posFields, TimeFrame.COMPOSITE);
    }

    // Retrieves a list of job representing future moves for OCCUPANCY, ARRIVAL, or DEPARTURE history record.
    // This list is used to evaluate CHE arrivals and departures.
    private static List<QueueJob> retrieveFutureMovesStatistics(@NotNull List<AbstractBin> inStacks,
                                                                TransferTimeHistoryTypeEnum inTransferType,
                                                                @NotNull List<Positionable> inWiPositionablesList) {

        // Reads each position's work instruction gkey so all reservations can be fetched with one
        // call.
        List<Serializable> wiGKeys = new ArrayList<>();
        for (Positionable pos : inWiPositionablesList) {
            wiGKeys.add(
                    (Serializable) pos.getValueObject().getFieldValue(MovesField.WI_GKEY));
        }

        IControlManager theControlManager = (IControlManager) Roastery.getBean("controlManager");
        // ALL asks for every reservation regardless of its validation state; the map is keyed by
        // work instruction.
        Map<Serializable, List<QueueJob>> mapReservations =
                theControlManager.findReservationJobsForWorkInstructions(wiGKeys, QueueTimeWindow.ValidationOption.ALL);


        // Status data per stack decides whether a stack's projected jobs count as asynchronous or
        // synchronous.
        Map<Serializable, TransferZoneDeckerUtils.StackStatusData> stackStatusMap =
                TransferZoneDeckerUtils.populateStackStatusData(inStacks);
        List<QueueJob> allReservations = new ArrayList<>();
        for (AbstractBin stack : inStacks) {
            List<IPositionable> positionablesForStack =
                    TransferZoneDeckerUtils.populatePositionablesForStack(stack, inWiPositionablesList, new ArrayList<>());
            if (positionablesForStack.isEmpty()) {
                continue;
            }

            TransferZoneDeckerUtils.StackStatusData ssData = stackStatusMap.get(stack.getAbnGkey());
            // A stack without status data is treated as synchronous.
            boolean isAsyncTP = (ssData != null && ssData.isAsyncTP());
            QueueServerClass serverClass =
                    isAsyncTP ? QueueServerClass.getAsynchronousTransferType() :
                            QueueServerClass.getSynchronousTransferType();
            List<QueueJob> reservations = new ArrayList<>();
            for (IPositionable pos : positionablesForStack) {
                //Determine a reservation window for the CURRENT position
                QueueTimeWindow twForWIsInStack =
                        mapReservations != null ? TransferZoneDeckerUtils.getReservationForWiInStack(pos, mapReservations).getReservationWindow() : null;

                if (twForWIsInStack != null) {
                    EquipBasicLengthEnum basicLength =
                            (EquipBasicLengthEnum) pos.getValueObject().getFieldValue(UnitField.EQ_BASIC_LENGTH);
                    // Only BASIC40 counts as 40; any other or missing basic length is false.
                    boolean is40 = EquipBasicLengthEnum.BASIC40.equals(basicLength);

                    String stackingFactor =
                            (String) pos.getValueObject().getFieldString(InventoryField.UFV_STACKING_FACTOR);
                    // A missing stacking factor is replaced by an empty string before it goes into
                    // the job.
                    if (stackingFactor == null) {
                        stackingFactor = "";
                    }
                    // Occupancy keeps the full window; arrival keeps only its start and departure
                    // only its end, each as the start of an open window so later code reads the
                    // event time via getReservationStart.
                    if (OCCUPANCY.equals(inTransferType)) {
                        reservations.add(new TZDeckerJob(
                                twForWIsInStack, null, stack.getAbnGkey(), 1L,
                                pos.getKey(), QueueJob.JobDirection.UNDEFINED, serverClass, is40, stackingFactor));
                    } else if (ARRIVAL.equals(inTransferType)) {
                        QueueTimeWindow twForArrival = new QueueTimeWindow(twForWIsInStack.getStart(), null);
                        reservations.add(new TZDeckerJob(
                                twForArrival, null, stack.getAbnGkey(), 1L,
                                pos.getKey(), QueueJob.JobDirection.UNDEFINED, serverClass, is40, stackingFactor));

                    } else if (DEPARTURE.equals(inTransferType)) {
                        QueueTimeWindow twForDeparture = new QueueTimeWindow(twForWIsInStack.getEnd(), null);
                        reservations.add(new TZDeckerJob(
                                twForDeparture, null, stack.getAbnGkey(), 1L,
                                pos.getKey(), QueueJob.JobDirection.UNDEFINED, serverClass, is40, stackingFactor));
                    }

                }
            }
            // Each stack's jobs are appended after the previous stack's, so the combined list is
            // not ordered by time until the caller sorts it.
            allReservations.addAll(reservations);
        }
        return allReservations;
    }

    // Retrieves a list of job representing future moves for OCCUPANCY, ARRIVAL, or DEPARTURE history record.
    // This list is used to evaluate CHE arrivals and departures.
    private static List<QueueJob> retrieveFutureMovesStatistics(@NotNull List<AbstractBin> inStacks,
                                                                @NotNull List<QueueJob> inJobs,
                                                                TransferTimeHistoryTypeEnum inTransferType) {

        // Same projection as the work instruction variant, but from jobs the caller already holds.
        Map<Serializable, TransferZoneDeckerUtils.StackStatusData> stackStatusMap =
                TransferZoneDeckerUtils.populateStackStatusData(inStacks);
        List<QueueJob> allReservations = new ArrayList<>();
        for (AbstractBin stack : inStacks) {

            // Selects the caller's jobs that belong to this stack; stacks without jobs are
            // skipped.
            List<QueueJob> jobsForStack =
                    TransferZoneDeckerUtils.populateJobsForStack(stack, inJobs);

            if (jobsForStack.isEmpty()) {
                continue;
            }

            TransferZoneDeckerUtils.StackStatusData ssData = stackStatusMap.get(stack.getAbnGkey());
            // As in the other variant, missing status data means synchronous.
            boolean isAsyncTP = (ssData != null && ssData.isAsyncTP());
            QueueServerClass serverClass =
                    isAsyncTP ? QueueServerClass.getAsynchronousTransferType() :
                            QueueServerClass.getSynchronousTransferType();
            List<QueueJob> reservations = new ArrayList<>();
            for (QueueJob job : jobsForStack) {
                //Determine a reservation window for the CURRENT position
                QueueTimeWindow timeWindow = job.getReservationWindow();
                // Jobs without a reservation window contribute nothing.
                if (timeWindow != null) {

                    // The cast requires every job with a window to be a TZDeckerJob, since its
                    // basic length and stacking factor are copied.
                    TZDeckerJob tzDeckerJob = (TZDeckerJob) job;

                    // Unlike the work instruction variant, the original tier and client key are
                    // kept; the direction is always UNDEFINED.
                    if (OCCUPANCY.equals(inTransferType)) {
                        reservations.add(new TZDeckerJob(
                                timeWindow, null, stack.getAbnGkey(), job.getTier(),
                                job.getClientKey(), QueueJob.JobDirection.UNDEFINED, serverClass, tzDeckerJob.isBasicLengh40(), tzDeckerJob.getStackingFactor()));
                    } else if (ARRIVAL.equals(inTransferType)) {
                        QueueTimeWindow twForArrival = new QueueTimeWindow(timeWindow.getStart(), null);
                        reservations.add(new TZDeckerJob(
                                twForArrival, null, stack.getAbnGkey(), job.getTier(),
                                job.getClientKey(), QueueJob.JobDirection.UNDEFINED, serverClass, tzDeckerJob.isBasicLengh40(), tzDeckerJob.getStackingFactor()));

                    } else if (DEPARTURE.equals(inTransferType)) {
                        QueueTimeWindow twForDeparture = new QueueTimeWindow(timeWindow.getEnd(), null);
                        reservations.add(new TZDeckerJob(
                                twForDeparture, null, stack.getAbnGkey(), job.getTier(),
                                job.getClientKey(), QueueJob.JobDirection.UNDEFINED, serverClass, tzDeckerJob.isBasicLengh40(), tzDeckerJob.getStackingFactor()));
                    }
                }
            }
            allReservations.addAll(reservations);
        }
        return allReservations;
    }


    /**
     * Weighted mean occupancy duration in seconds for one class, padded with bootstrapping values
     * when there are too few records.
     */
    private double calculateAverageOccupancyWindowDuration(@NotNull QueueServerClass inQueueServerClass) {
        // Reads the occupancy list stored by retrieveTZMoveStatisticData; an empty or missing list
        // gives 0.0, which later becomes zero usages per hour.
        List<QueueJob> statJobs = (List<QueueJob>) _tzdStatisticData.get(OCCUPANCY, _tzBlock.getAbnGkey());
        if (statJobs == null || statJobs.isEmpty()) {
            return 0.0;
        }

        double totalWeightedTWDuration = 0.0;
        double weightedDenominator = 0.0;

        int countRecords = 0;
        // The reference time decides whether a record is past or projected.
        Date now = null != _currentTime ? _currentTime : ArgoUtils.timeNow();

        for (QueueJob job : statJobs) {
            // Durations are in milliseconds; anything above 259200000 ms, that is 72 hours, or of
            // another transfer type is dropped without logging.
            if ((job.getDuration() != null) && job.getDuration() <= 259200000L
                    && inQueueServerClass.equalTransferType(job.getServerClass())) {
                // Only 60 to 1800 s count. Records between 10 s and 60 s, and above 1800 s up to
                // the 72 hour limit, are only logged; shorter ones are dropped silently.
                if (job.getDuration() >= MINIMAL_PAST_OCCUPANCY_DURATION_SEC * 1000 &&
                        job.getDuration() <= MAXIMAL_PAST_OCCUPANCY_DURATION_SEC * 1000) {

                    // Reservations starting after the reference time are projections and carry the
                    // future weight instead of 1.
                    if (job.getReservationStart().after(now)) {
                        totalWeightedTWDuration += _paramsProviderLibrary.getFutureDataStatisticWeight() * job.getDuration();
                        weightedDenominator += _paramsProviderLibrary.getFutureDataStatisticWeight();
                    } else {
                        totalWeightedTWDuration += job.getDuration();
                        weightedDenominator += 1.0;
                    }
                    countRecords++;
                } else if (job.getDuration() >= MINIMAL_DURATION_SEC * 1000) {
                    LOGGER.debug("Ignoring outfitters: job duration is smaller than " + MINIMAL_PAST_ARRIVAL_DEPARTURE_DURATION_SEC +
                            ": start " + job.getReservationStart() + " end " + job.getReservationEnd());
                }
            }
        }

        // Take into consideration additional records
        if (countRecords < _paramsProviderLibrary.getMinimalStatisticVolume()) {
            long bootstrappingInterval =
                    getBootstrappingAverageIntervalSeconds(OCCUPANCY, inQueueServerClass, false);
            Double averageSupplementTWDuration = bootstrappingInterval * 1.0 * 1000;
            int numAdditionalDataRecords = _paramsProviderLibrary.getMinimalStatisticVolume() - countRecords;
            LOGGER.debug(inQueueServerClass.getPreferrableTransferTypeAsString()
                    + ": Insufficient number of records for statistics. Adding " + numAdditionalDataRecords +
                    " average occupancies " + averageSupplementTWDuration.doubleValue());
            totalWeightedTWDuration += averageSupplementTWDuration.doubleValue() * numAdditionalDataRecords
                    * _paramsProviderLibrary.getWeightForSupplementalData();
            weightedDenominator += numAdditionalDataRecords * _paramsProviderLibrary.getWeightForSupplementalData();
        }

        //Return average durations in seconds
        return weightedDenominator >= DOUBLE_SMALL ? 1.0 * totalWeightedTWDuration / weightedDenominator / 1000.0 : 0.0;
    }

    /**
     * Weighted mean gap in seconds between consecutive arrivals or departures of one class, plus
     * gaps at the window edges and bootstrapping values.
     */
    private double calculateAverageCheArrivalOrDepartureIntervalForTZ(TransferTimeHistoryTypeEnum
                                                                              inTransferTimeHistoryType,
                                                                      @NotNull QueueServerClass inQueueServerClass) {
        // Only arrivals and departures have gaps between events; occupancy is rejected with a
        // runtime failure.
        if (!ARRIVAL.equals(inTransferTimeHistoryType) &&
                !DEPARTURE.equals(inTransferTimeHistoryType)) {
            throw BizFailure.create("Invalid TransferTimeHistoryTypeEnum " + inTransferTimeHistoryType);
        }

        List<QueueJob> statJobs = (List<QueueJob>) _tzdStatisticData.get(inTransferTimeHistoryType, _tzBlock.getAbnGkey());
        if (statJobs == null || statJobs.isEmpty()) {
            return 0.0;
        }

        double totalWeightedTWDuration = 0.0;
        double weightedDenominator = 0.0;
        int countRecords = 0;
        Date now = null != _currentTime ? _currentTime : ArgoUtils.timeNow();
        Date curEventTime = null;
        LOGGER.debug("Number Che arrivals " + statJobs.size());

        // The past window starts MAIN_TIME_HORIZON_SECONDS (1800 s) before the reference time,
        // matching the horizon used for loading history.
        Date startMainInterval = new Date(now.getTime() - 1000 * MAIN_TIME_HORIZON_SECONDS);
        Date lastArrival = null;
        long timeBeforeFirstArrival = 0;
        long timeAfterLastArrival = 0;
        long maxInterval = -1L;

        // The list must be sorted by start ascending, as retrieveTZMoveStatisticData does, or the
        // gaps would be negative.
        for (QueueJob job : statJobs) {
            if (!inQueueServerClass.equalTransferType(job.getServerClass())) {
                continue;
            }
            Date theEventTime = job.getReservationStart();
            LOGGER.debug("Che arrival time " + theEventTime);

            // Tracks the last event of this class whether or not its gap is accepted.
            lastArrival = theEventTime;

            // The first matching event only anchors the next gap and records how long the window
            // was empty before it.
            if (curEventTime == null) {
                curEventTime = theEventTime;
                timeBeforeFirstArrival = curEventTime.getTime() - startMainInterval.getTime();
                continue;
            }

            // Gaps are measured from the last accepted event, so a rejected event does not move
            // the anchor: events at 0, 10 and 70 s reject the 10 s gap and accept 70 s.
            long currentInterval = theEventTime.getTime() - curEventTime.getTime();
            // Accepted gaps lie between 15 and 1800 s.
            if (currentInterval >= MINIMAL_PAST_ARRIVAL_DEPARTURE_DURATION_SEC * 1000 &&
                    currentInterval <= MAXIMAL_PAST_ARRIVAL_DEPARTURE_DURATION_SEC * 1000) {
                // A gap counts as projected when its anchor lies after the reference time; only
                // past gaps can raise maxInterval.
                if (curEventTime.after(now)) {
                    totalWeightedTWDuration += _paramsProviderLibrary.getFutureDataStatisticWeight() * currentInterval;
                    weightedDenominator += _paramsProviderLibrary.getFutureDataStatisticWeight();
                } else {
                    totalWeightedTWDuration += currentInterval;
                    weightedDenominator += 1.0;
                    if(currentInterval > maxInterval) {
                        maxInterval = currentInterval;
                    }
                }
                countRecords++;
                curEventTime = theEventTime;
            } else {
                String eventTypeStr = inTransferTimeHistoryType.getName();
                LOGGER.debug("Ignoring outfitters: two " + eventTypeStr + " events happen within " +
                        MINIMAL_PAST_ARRIVAL_DEPARTURE_DURATION_SEC +
                        " seconds: " + theEventTime + " and " + curEventTime);
            }
        } //Loop across all arrival or departure records

        // If the last event is projected, this difference is negative and is never added below.
        if (lastArrival != null) {
            timeAfterLastArrival = now.getTime() - lastArrival.getTime();
        }

        // The empty stretch before the first event is added only if it exceeds every accepted past
        // gap: past gaps 60 and 90 s with 300 s before the first arrival adds 300 s at weight 1.
        // Without any past gap maxInterval stays -1 and nothing is added.
        if ((maxInterval >= 0) && (maxInterval < timeBeforeFirstArrival)) {
            LOGGER.debug("Considering interval before first CHE arrival " + timeBeforeFirstArrival / 1000 + "; Maximal interval " + maxInterval / 1000 );
            totalWeightedTWDuration += timeBeforeFirstArrival;
            weightedDenominator += 1.0;
        }

        // The stretch since the last event is added under the same rule, so a long current lull
        // lowers the arrival rate.
        if ((maxInterval >= 0) && (maxInterval < timeAfterLastArrival)) {
            LOGGER.debug("Considering interval after last CHE arrival " + timeAfterLastArrival /1000 + "; Maximal interval " + maxInterval / 1000);
            totalWeightedTWDuration += timeAfterLastArrival;
            weightedDenominator += 1.0;
        }

        // Take into consideration additional records
        if (countRecords < _paramsProviderLibrary.getMinimalStatisticVolume()) {
            // The longer bootstrap gap is chosen when the raw list, counting all classes and
            // rejected events, already reaches the minimal volume although few gaps were accepted.
            boolean needUseNegativeCorrelationBootStrap = statJobs.size() >= _paramsProviderLibrary.getMinimalStatisticVolume();
            long bootstrappingInterval =
                    getBootstrappingAverageIntervalSeconds(inTransferTimeHistoryType, inQueueServerClass, needUseNegativeCorrelationBootStrap);
            Double averageInterval = bootstrappingInterval * 1.0 * 1000;
            int numAdditionalDataRecords = _paramsProviderLibrary.getMinimalStatisticVolume() - countRecords;
            LOGGER.debug(inQueueServerClass.getPreferrableTransferTypeAsString()
                    + ": Insufficient number of records for statistics. Adding " + numAdditionalDataRecords +
                    " average intervals " + averageInterval.doubleValue());

            totalWeightedTWDuration += averageInterval.doubleValue() * numAdditionalDataRecords
                    * _paramsProviderLibrary.getWeightForSupplementalData();
            weightedDenominator += numAdditionalDataRecords * _paramsProviderLibrary.getWeightForSupplementalData();
        }

        //Return average intervals in seconds
        return weightedDenominator >= DOUBLE_SMALL ? 1.0 * totalWeightedTWDuration / weightedDenominator / 1000.0 : 0.0;

    }


    // Converts the transfer time history records of the given type into queue jobs
    private static List<QueueJob> retrievePastMovesStatistics(@NotNull List<Serializable> inBinKeys,
                                                              TransferTimeHistoryTypeEnum inRecordType,
                                                              long inTimeHorizonSec) {
        // Loads history records of one type for the given bins over the last inTimeHorizonSec
        // seconds.
        List<TransferTimeHistory> tthRecords =
                TransferTimeHistory.findRecordsForTimePeriod(inBinKeys, inRecordType, inTimeHorizonSec);

        // Departure records are reduced first because several records can describe one departure
        // from the same bin.
        if (DEPARTURE.equals(inRecordType)) {
            tthRecords = clearFromDuplicateDepartureRecords(tthRecords);
        }

        List<QueueJob> queueJobList = new ArrayList<>();

        for (TransferTimeHistory tthRec : tthRecords) {
            // An occupancy record needs both begin and end times to form a window; arrival and
            // departure records are kept even without them.
            if (OCCUPANCY.equals(inRecordType) &&
                    (tthRec.getTthistoryBeginTime() == null || tthRec.getTthistoryEndTime() == null)) {
                continue;
            }
            // Direction follows the record's transfer type; a type that is neither inbound nor
            // outbound becomes UNDEFINED.
            QueueJob.JobDirection jobDir = ControlUtils.isInboundTransfer(tthRec.getTthistoryTransferType()) ?
                    QueueJob.JobDirection.INBOUND :
                    ControlUtils.isOutboundTransfer(tthRec.getTthistoryTransferType()) ?
                            QueueJob.JobDirection.OUTBOUND : QueueJob.JobDirection.UNDEFINED;
            // Only a YardStack flagged as asynchronous TP gives the asynchronous class; any other
            // bin counts as synchronous.
            boolean isAsync = (tthRec.getTthistoryBin() instanceof YardStack &&
                    ((YardStack) tthRec.getTthistoryBin()).isAsynchronousTp());
            QueueServerClass qsClass =
                    isAsync ? QueueServerClass.getAsynchronousTransferType() :
                            QueueServerClass.getSynchronousTransferType();
            // Unlike projected jobs, a past job carries the recorded duration, the bin primary
            // key, tier 1, no client key, not 40 and an empty stacking factor.
            QueueJob qJob = new TZDeckerJob(new QueueTimeWindow(
                    tthRec.getTthistoryBeginTime(), tthRec.getTthistoryEndTime()),
                    tthRec.getTthistoryDuration(), tthRec.getTthistoryBin().getPrimaryKey(), 1L,
                    null, jobDir, qsClass, false, "");
            queueJobList.add(qJob);
        }
        return queueJobList;
    }

    // This method leaves a single departure record for a given TP from a bay.
    private static List<TransferTimeHistory> clearFromDuplicateDepartureRecords(
            @NotNull List<TransferTimeHistory> inDepartureRecords) {
        // Records of any other type are dropped from the result.
        List<TransferTimeHistory> outDptRecList = new ArrayList<>();
        for (TransferTimeHistory tthDptRec : inDepartureRecords) {
            if (!DEPARTURE.equals(tthDptRec.getTthistoryType())) {
                continue;
            }

            Che che1 = tthDptRec.getTthistoryChe();
            che1.getCheKindEnum();
            boolean foundDuplicate = false;

            // The scan runs over the whole list in order and stops at the first departure for the
            // same bin whose begin time is under 5000 ms away, which can be the record itself.
            for (TransferTimeHistory otherTthDptRec : inDepartureRecords) {
                // Another departure record for the same bin less than 5 seconds apart is treated as a duplicate
                if (DEPARTURE.equals(otherTthDptRec.getTthistoryType()) &&
                        tthDptRec.getTthistoryBin().equals(otherTthDptRec.getTthistoryBin()) &&
                        Math.abs(tthDptRec.getTthistoryBeginTime().getTime() - otherTthDptRec.getTthistoryBeginTime().getTime()) < 5000L) {
                    foundDuplicate = true;
                    Che che2 = otherTthDptRec.getTthistoryChe();
                    che2.getCheKindEnum();
                    // Between the two records, one whose CHE is an AGV or automated truck is
                    // preferred; contains keeps the same record object from being added twice
                    // through these two branches.
                    if (che1.isAgvOrAutoTruck()) {
                        if (!outDptRecList.contains(tthDptRec)) {
                            outDptRecList.add(tthDptRec);
                        }
                    } else if (che2.isAgvOrAutoTruck()) {
                        if (!outDptRecList.contains(otherTthDptRec)) {
                            outDptRecList.add(otherTthDptRec);
                        }
                    } else {
                        // When neither CHE is automated, the current record is kept without a
                        // contains check.
                        outDptRecList.add(tthDptRec);
                    }
                    break;
                }
            }
            if (!foundDuplicate) {
                outDptRecList.add(tthDptRec);
            }
        }

        return outDptRecList;
    }

    /**
     * Finds the records that follow an arrival or departure of the same CHE; any other record type
     * gives an empty list.
     */
    public static List<TransferTimeHistory> getRelatedObservations(@NotNull TransferTimeHistory inTTHRecord,
                                                                   boolean inLimitedToOneTZ) {
        List<TransferTimeHistory> theRecList = new ArrayList<>();
        if (!ARRIVAL.equals(inTTHRecord.getTthistoryType()) &&
                !DEPARTURE.equals(inTTHRecord.getTthistoryType())) {
            return theRecList;
        }

        // The limited form returns at most the next record for the same bin and CHE.
        if (inLimitedToOneTZ) {
            TransferTimeHistory nextSameBinRec =
                    TransferTimeHistory.findNextRecordForSameBinAndChe(inTTHRecord);
            if (nextSameBinRec != null) {
                theRecList.add(nextSameBinRec);
            }
            return theRecList;
        }

        AbstractBin baseBin = inTTHRecord.getTthistoryBin();
        // The ancestor two levels up is taken as the record's transfer zone and compared with each
        // later record's one.
        AbstractBin baseTZ = baseBin.findAncestorBinAtLevel(2L);
        boolean baseRecordIsArrival = ARRIVAL.equals(inTTHRecord.getTthistoryType());

        // A departure base already counts as the current zone's departure, so only the next zone's
        // arrival and departure are sought.
        boolean curTzDeparture = !baseRecordIsArrival;
        boolean nextTzArrival = false;
        boolean nextTzDeparture = false;

        List<TransferTimeHistory> multipleTZRecList =
                TransferTimeHistory.findNextArrivalOrDepartureRecordsForSameChe(inTTHRecord);
        for (TransferTimeHistory tthRec : multipleTZRecList) {
            // Stops once all three kinds are found, so the result holds at most three records.
            if (curTzDeparture && nextTzArrival && nextTzDeparture) {
                break;
            }

            Che curChe = tthRec.getTthistoryChe();
            //Only records of AGVs or automated trucks are considered
            if (!curChe.isAgvOrAutoTruck()) {
                continue;
            }
            AbstractBin curBin = tthRec.getTthistoryBin();
            AbstractBin curTZ = curBin.findAncestorBinAtLevel(2L);

            // For an arrival base, the first later departure from the same bin is the matching
            // departure; further ones are skipped.
            if (baseRecordIsArrival && DEPARTURE.equals(tthRec.getTthistoryType()) && baseBin.equals(curBin)) {
                if (!curTzDeparture) {
                    theRecList.add(tthRec);
                    curTzDeparture = true;
                }
                continue;
            }

            //In any other case, we are looking for a DIFFERENT bin in another TZ
            if (baseTZ != null && curTZ != null && !baseTZ.equals(curTZ)) {
                if (!nextTzArrival && ARRIVAL.equals(tthRec.getTthistoryType())) {
                    theRecList.add(tthRec);
                    nextTzArrival = true;
                }
                if (!nextTzDeparture && DEPARTURE.equals(tthRec.getTthistoryType())) {
                    theRecList.add(tthRec);
                    nextTzDeparture = true;
                }
            }
        }

        return theRecList;
    }
    //Returns a Map with the 3 transfer types as keys. The values are the numbers of open and preferenced
    //Transfer Points for the specific transfer type
    private Map<String, Long> getNumTzLanesWithTransferTypes(@NotNull List<Serializable> inUnusableTpKeys) {
        // Counts lanes rather than stacks: a lane is usable if none of its stacks is excluded, and
        // counts for a type if at least one stack serves it.
        Map<String, Long> resMap = new HashMap<>();
        Collection<List<AbstractBin>> tpLanes = getTpLanes();

        String strUndefTType = QueueServerClass.getUndefinedTypeName();
        String strAsyncTType = QueueServerClass.getAsynchronousTypeName();
        String strSyncTType = QueueServerClass.getSynchronousTypeName();

        // All three keys start at zero, so a block without lanes still yields zero counts for
        // every type.
        resMap.put(strUndefTType, 0l);
        resMap.put(strAsyncTType, 0l);
        resMap.put(strSyncTType, 0l);

        for (List<AbstractBin> tpLane : tpLanes) {
            boolean laneUnusable = false;
            boolean laneHasRacks = false;
            boolean laneHasNonRacks = false;

            for (AbstractBin stack : tpLane) {
                // Check that this is not a blocked stack
                if(inUnusableTpKeys.contains(stack.getAbnGkey())) {
                    laneUnusable = true;
                    break;
                }
                // Stacks without a status or move kind entry get null here and are then handled as
                // not blocked and as allowing no move kind.
                String stackStatusString = _stackStatusMap.get(stack.getPrimaryKey());
                String moveKindAllowedString = _moveKindsAllowedMap.get(stack.getPrimaryKey());
                boolean noMoveKindsAllowed = !isAnyMoveKindAllowed(moveKindAllowedString);
                // A temporarily blocked stack whose status is not of the asynchronous TP transfer
                // type makes the whole lane unusable.
                if (stackStatusString != null && StackStatusUtils.isTempBlocked(stackStatusString) &&
                  !StackStatusUtils.isTpTransferTypeAsync(stackStatusString)) {
                    laneUnusable = true;
                    break;
                }
                if (AbstractBin.isBinInstanceOf(stack, YardStack.class)) {

                    YardStack yardStack = (YardStack)HibernateApi.getInstance().downcast(stack, YardStack.class);

                    // An asynchronous TP stack counts as a rack only when not temporarily blocked
                    // and its move kind string contains 'T'.
                    if (yardStack.isAsynchronousTp() && (stackStatusString == null || !StackStatusUtils.isTempBlocked(stackStatusString)) &&
                        !noMoveKindsAllowed) {
                        laneHasRacks = true;
                    }
                    // A non-asynchronous stack counts when its move kind string contains 'T'.
                    if (!yardStack.isAsynchronousTp() && !noMoveKindsAllowed) {
                        laneHasNonRacks = true;
                    }
                }
            }

            Long numLanes = resMap.get(strUndefTType);
            Long numLanesWithAsync = resMap.get(strAsyncTType);
            Long numLanesWithSync = resMap.get(strSyncTType);

            // A usable lane with one rack and one non-rack stack raises all three counts by one; a
            // lane with no qualifying stack still raises the undefined count.
            if (!laneUnusable) {
                resMap.put(strUndefTType, ++numLanes);

                if (laneHasRacks) {
                    resMap.put(strAsyncTType, ++numLanesWithAsync);
                }

                if (laneHasNonRacks) {
                    resMap.put(strSyncTType, ++numLanesWithSync);
                }
            }
        }

        return resMap;
    }

    private static boolean isAnyMoveKindAllowed(@Nullable String inMkaString) {
        // Only the presence of 'T' in the string matters; a null string means no move kind is
        // allowed.
        if (inMkaString != null && inMkaString.indexOf('T') >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Groups the block's stacks into lanes in one of three ways, depending on straddle block and
     * side zone.
     */
    private Collection<List<AbstractBin>> getTpLanes() {

        boolean isStraddle = _yardUtils.isBlockStraddleBlock(_tzBlock);

        List<AbstractBin> sections = _tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_SECTION"));
        Collection<List<AbstractBin>> tpLanes;


        // In a straddle block a side zone forms lanes of two columns within each section: odd
        // column 1 opens a lane and even column 2 closes and adds it, so columns 1 to 4 give lanes
        // {1,2} and {3,4}. Other straddle zones make each section one lane.
        if (isStraddle) {
            tpLanes = new ArrayList<>();
            for (AbstractBin section : sections) {
                if (_isSideTz) {
                    List<AbstractBin> aLane = null;
                    YardSection aSection = (YardSection) HibernateApi.getInstance().downcast(section, YardSection.class);
                    for (long column = _tzBlock.getMinColumn(); column <= _tzBlock.getMaxColumn(); ++column) {
                        YardStack aStack = YardStack.findYardStackFromSectionAndColumnIndex(aSection, column);
                        if (aStack != null) {
                            if (column % 2 == 1) {
                                aLane = new ArrayList<>();
                                aLane.add(aStack);
                            } else if (aLane != null) {
                                aLane.add(aStack);
                                tpLanes.add(aLane);
                            }
                        }
                    }
                } else {
                    List<AbstractBin> stacks = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                    tpLanes.add(stacks);
                }
            }
        } else if (!_isSideTz) {
            Map<Long, List<AbstractBin>> lanesMap = new HashMap<>();

            for (AbstractBin section : sections) {
                List<AbstractBin> stacks = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                for (AbstractBin aBin : stacks) {
                    AbstractStack stack = (AbstractStack) HibernateApi.getInstance().downcast(aBin, AbstractStack.class);
                    if (stack != null) {
                        Long col = stack.getAstColIndex();
                        List<AbstractBin> aLane = lanesMap.get(col);
                        if (aLane == null) {
                            aLane = new ArrayList<>();
                            lanesMap.put(col, aLane);
                        }
                        aLane.add(stack);
                    }
                }
            }

            tpLanes = lanesMap.values();
        } else {
            List<AbstractBin> aLane = null;
            tpLanes = new ArrayList<>();

            for (long row = _tzBlock.getMinRow(); row <= _tzBlock.getMaxRow(); row += 1) {
                YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(_tzBlock, row);
                if (section != null) {
                    List<AbstractBin> stacks = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                    if (row % 2 == 1) {
                        aLane = new ArrayList<>();
                        aLane.addAll(stacks);
                    } else if (aLane != null) {
                        aLane.addAll(stacks);
                        tpLanes.add(aLane);
                    }
                }
            }
        }
        return tpLanes;
    }

    /**
     * Returns null when the thread has no user context. Throws BizViolation when no library named
     * PARAMS_PROVIDER exists or it does not implement ITzStatisticParamsProvider.
     */
    private static ITzStatisticParamsProvider getParamsProviderLibrary() throws BizViolation {
        IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService
                = (IExtensionService) PortalApplicationContext.getBean("extensionService");

        // The collector only receives messages from the library lookup and is not read afterwards.
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        UserContext userContext = ContextHelper.getThreadUserContext();
        if (null == userContext) {
            return null;
        }
        // The library is looked up by the fixed name PARAMS_PROVIDER; its instance must implement
        // ITzStatisticParamsProvider to be used.
        IExtension extension = extensionService.findLibraryByName(userContext, mc, PARAMS_PROVIDER);
        if (null != extension) {
            IExtensionClassProvider extensionClassProvider =
                    (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            Object extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);
            if (extensionClassInstance instanceof ITzStatisticParamsProvider) {
                return (ITzStatisticParamsProvider) extensionClassInstance;
            }
        }
        throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, PARAMS_PROVIDER);
    }

    /**
     * Counts jobs of the given class whose reservation covers one second past the current system
     * time; a null list counts zero.
     */
    private static int getCurrentlyOccupiedTPs(QueueServerClass inQueueServerClass,
                                               @Nullable List<QueueJob> inActualJobs) {
        if (inActualJobs == null) {
            return 0;
        }

        int numReservations = 0;
        for (QueueJob job :
                inActualJobs) {
            if (inQueueServerClass.equalTransferType(job.getServerClass())) {
                Date nowPlus = new Date(ArgoUtils.timeNow().getTime() + 1000l);
                // A job needs at least one bound; a missing start or end counts as open on that
                // side, so start 10 s ago with no end counts, while a window that ends within the
                // next second does not.
                if ((job.getReservationStart() != null || job.getReservationEnd() != null) &&
                        (job.getReservationStart() == null || nowPlus.after(job.getReservationStart())) &&
                        (job.getReservationEnd() == null || nowPlus.before(job.getReservationEnd()))) {
                    numReservations++;
                }
            }
        }

        return numReservations;
    }

    /**
     * Supplies the fallback mean in seconds used when too few records were accepted.
     */
    private static long getBootstrappingAverageIntervalSeconds(TransferTimeHistoryTypeEnum inTransferTimeHistoryType,
                                                               @NotNull QueueServerClass inQueueServerClass,
                                                               boolean inNeedUseNegativeCorrelationBootStrap) {
        if (!ARRIVAL.equals(inTransferTimeHistoryType) &&
                !DEPARTURE.equals(inTransferTimeHistoryType)) {
            // Occupancy uses 200 s for synchronous classes and 300 s for every other class,
            // including the undefined one.
            return inQueueServerClass.isSynchronous() ? BOOTSTRAPPING_INTERVAL_OCCUPANCY_SYNC
                    : BOOTSTRAPPING_INTERVAL_OCCUPANCY_ASYNC;
        } else {
            // Arrivals and departures use 720 s when negative correlation is assumed and 240 s
            // otherwise; the class does not matter here.
            return inNeedUseNegativeCorrelationBootStrap  ? BOOTSTRAPPING_INTERVAL_ARRIVAL_DEPAERTURE_NEGATIVE_CORRELATION :
                    BOOTSTRAPPING_INTERVAL_ARRIVAL_DEPAERTURE;
        }
    }

    /**
     * Looks up the yard's transfer zone associations for this block; COLHIGH or COLLOW makes it a
     * side zone.
     */
    private boolean isSideTz() {
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin testBinModel = yard.getYrdBinModel();
        YardBinModel yardBinModel = YardBinModel.downcast(testBinModel);
        List<TransferZoneAssociation> associations = TransferZoneAssociation.
                findAllTransferZoneAssociationsForYardModel(yardBinModel);

        // The first association whose zone bin matches the block decides; a block without any
        // association is not a side zone.
        for (TransferZoneAssociation association : associations) {
            if (association.getTzaTransferZoneBin().getAbnGkey().equals(_tzBlock.getAbnGkey())) {
                boolean isSideTZ = false;
                if (association.getTzaLocation() == TZBlockAssociationEnum.COLHIGH ||
						association.getTzaLocation() == TZBlockAssociationEnum.COLLOW) {
                    isSideTZ = true;
                }
                return isSideTZ;
            }
        }

        return false;
    }

    /**
     * Collects primary keys of the block's stacks; no stacks gives an empty list and so empty
     * status maps.
     */
    private List<Serializable> getStackKeysForTZ() {
        List<Serializable> stackKeys = new ArrayList();
        List<AbstractBin> stacks = _tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        if (stacks == null || stacks.isEmpty()) {
            return stackKeys;
        }
        for (AbstractBin stack : stacks) {
            stackKeys.add(stack.getPrimaryKey());
        }

        return stackKeys;
    }

    private Map<Serializable, String> getStackStatusesForTZ() {
        List<Serializable> stackKeys = getStackKeysForTZ();
        // toArray into a Long array requires every key to be a Long.
        QueryResult qr = StackStatus.findStackStatusForBins(stackKeys.toArray(new Long[stackKeys.size()]), ContextHelper.getThreadYardKey());
        Map<Serializable, String> resultMap = new HashMap<>();

        for (int i = 0; i < qr.getTotalResultCount(); i++) {
            // Maps each stack key to its status characters for the thread's yard; stacks without a
            // row stay absent from the map.
            resultMap.put((Long)qr.getValue(i, ArgoField.STACKSTATUS_BIN),
                    (String)qr.getValue(i, ArgoField.STACKSTATUS_STATUS_CHARS));
        }

        return resultMap;
    }

    private Map<Serializable, String> getMoveKindsAllowedForTZ() {
        List<Serializable> stackKeys = getStackKeysForTZ();
        // Same query shape as the stack statuses, here for the allowed move kind strings.
        QueryResult qr = MoveKindAllowed.findMoveKindAllowedForBins(stackKeys.toArray(new Long[stackKeys.size()]), ContextHelper.getThreadYardKey());
        Map<Serializable, String> resultMap = new HashMap<>();

        for (int i = 0; i < qr.getTotalResultCount(); i++) {
            // Each stack key maps to its move kind string, which isAnyMoveKindAllowed inspects for
            // 'T'.
            resultMap.put((Long)qr.getValue(i, ArgoField.MOVEKINDALLOWED_BIN),
                    (String)qr.getValue(i, ArgoField.MOVEKINDALLOWED_MOVE_KINDS));
        }

        return resultMap;
    }

    // internal variables
    private MultiKeyMap _tzdStatisticData = new MultiKeyMap();

    //TZ block for which the statistic data is calculated
    private StackBlock _tzBlock;
    /**
     * Set in populateTzBlockAndFetchStatData and read by getTpLanes.
     */
    private boolean _isSideTz;
    /**
     * Reference time for past versus future splits; null means the current system time.
     */
    private Date _currentTime = null;
    /**
     * Status characters per stack primary key, filled once per populate call.
     */
    private Map<Serializable, String> _stackStatusMap;
    /**
     * Allowed move kind strings per stack primary key, filled once per populate call.
     */
    private Map<Serializable, String> _moveKindsAllowedMap;

    //Maps for selected by TransferType values for TP Usage Rate Per Hour
    private Map<String, Double> _tpUsagesPerHourValues = new HashMap<>();
    //TZ Che arrivals per hour for selected by TransferType values
    private Map<String, Double> _tzCheArrivalsPerHourValues = new HashMap<>();
    //TZ Che departures per hour for selected by TransferType values
    private Map<String, Double> _tzCheDeparturesPerHourValues = new HashMap<>();
    //Offered loads
    private Map<String, Double> _tzOfferedLoad = new HashMap<>();

    //Maps for selected by TransferType numbers of open and preferenced TPs
    private Map<String, Long> _numTpsValues = new HashMap<>();
    /**
     * Jobs occupying TPs right now, keyed by transfer type name; the undefined entry is the sum of
     * both classes.
     */
    private Map<String, Long> _numCurrentlyOccupiedTpValues = new HashMap<>();

    /**
     * Shared by every instance; each construction sets its level to DEBUG.
     */
    public static final Logger LOGGER = Logger.getLogger(TzStatisticCalculator.class);


    /**
     * Used only to tell whether the block is a straddle block when forming lanes.
     */
    private final IArgoYardUtils _yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");

    /**
     * Name of the extension library that supplies weights, minimal volume and thresholds.
     */
    private static final String PARAMS_PROVIDER = "TzStatisticParamsProvider";

    //Reservations that are less than this amount in duration will be ignored as outfitters
    private static final long MINIMAL_DURATION_SEC = 10L;
    /**
     * Lower bound of accepted occupancy durations; durations from 10 s up to this bound are only
     * logged as ignored.
     */
    private static final long MINIMAL_PAST_OCCUPANCY_DURATION_SEC = 60L;
    /**
     * Upper bound of accepted occupancy durations: 30 minutes.
     */
    private static final long MAXIMAL_PAST_OCCUPANCY_DURATION_SEC = 1800L;

    /**
     * Two events of one class closer than this do not give a separate gap.
     */
    private static final long MINIMAL_PAST_ARRIVAL_DEPARTURE_DURATION_SEC = 15L;
    /**
     * Gaps longer than 30 minutes are rejected and do not move the anchor.
     */
    private static final long MAXIMAL_PAST_ARRIVAL_DEPARTURE_DURATION_SEC = 1800l;

    /**
     * Null while the thread lacks a user context; populateTzBlockAndFetchStatData retries the
     * lookup.
     */
    private ITzStatisticParamsProvider _paramsProviderLibrary;
    /**
     * Both the history look-back and the start of the arrival window use this 30 minute horizon.
     */
    private static final long MAIN_TIME_HORIZON_SECONDS = 1800L;

    /**
     * Fallback gap of 240 s, which is 15 events per hour.
     */
    private static final long BOOTSTRAPPING_INTERVAL_ARRIVAL_DEPAERTURE = 60 * 4l;
    /**
     * Fallback gap of 720 s, which is 5 events per hour, used when the raw list is large but few
     * gaps were accepted.
     */
    private static final long BOOTSTRAPPING_INTERVAL_ARRIVAL_DEPAERTURE_NEGATIVE_CORRELATION = 60 * 12l;

    /**
     * Fallback occupancy of 200 s, which is 18 usages per hour per TP.
     */
    private static final long BOOTSTRAPPING_INTERVAL_OCCUPANCY_SYNC = 200L;
    /**
     * Fallback occupancy of 300 s, which is 12 usages per hour per TP.
     */
    private static final long BOOTSTRAPPING_INTERVAL_OCCUPANCY_ASYNC = 300L;

    /**
     * Averages and weights below this are treated as zero, so a rate conversion never divides by
     * them.
     */
    private static final double DOUBLE_SMALL = 0.00001;
}
