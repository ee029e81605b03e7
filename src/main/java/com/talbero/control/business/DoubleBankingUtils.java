package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Static utils for Double banking configuration.
 */
public final class DoubleBankingUtils {

    private DoubleBankingUtils() {

    }

    /**
     * Checks whether the double banking is configured for given work queue.
     *
     * @param inWorkQueue Work queue to check double banking.
     * @return Configured or not.
     */
    @SuppressWarnings("unchecked")
    public static boolean isWqDoubleBanked(@NotNull WorkQueue inWorkQueue) {

        // A work queue with no point of work through its shift cannot share one with another
        // queue, so it counts as not double banked.
        PointOfWork pointOfWork = inWorkQueue.getWqPowViaWorkShift();

        if ( pointOfWork == null ) {
            return false;
        }

        String posLocId = inWorkQueue.getWqPosLocId();
        return isPowDoubleBanked(pointOfWork, posLocId);
    }

    @SuppressWarnings("unchecked")
    public static boolean isPowDoubleBanked(@NotNull PointOfWork inPointOfWork, String inLocPosId) {

        //Check whether this WQ is double banked
        Long powPKey = inPointOfWork.getPointofworkPkey();

        //Get all work queues that is using with this PowPKey
        DomainQuery dq = QueryUtils.createDomainQuery(WorkQueue.class.getName());
        // The point of work is double banked when some other blue work queue uses it at a position
        // location different from the one given. Queues at the given location never count.
        dq.addDqPredicate(PredicateFactory.eq(MovesField.WQ_POW, powPKey));
        dq.addDqPredicate(PredicateFactory.eq(MovesField.WQ_IS_BLUE, Boolean.TRUE));
        dq.addDqPredicate(PredicateFactory.ne(MovesField.WQ_POS_LOC_ID, inLocPosId));

        List<WorkQueue> workQueueList = (List<WorkQueue>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        // A null or empty result means no other queue shares the point of work.
        return workQueueList != null && !workQueueList.isEmpty();
    }

    /**
     * @return current POW name -> List&lt;active WorkQueue&gt;
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<WorkQueue>> findPowActiveWorkQueues(@NotNull WorkQueue inWorkQueue) {

        //Find all active work queues for this POW
        PointOfWork pow1 = inWorkQueue.getWqPowViaWorkShift();
        // With no point of work, the name is null and is still used as a map key further down.
        String pow1Name = pow1 != null ? pow1.getPointofworkName() : null;
        Ordering order = Ordering.asc(MovesField.WQ_ORDER);

        List<WorkQueue> activeWqListForPow1 = (List<WorkQueue>) workFinder().findActiveWQsForPOW(pow1, order);

        //Now we have even/odd POW names.. Let's find matching POWs for this POWs.
        CarrierVisit carrierVisit = inWorkQueue.getOwnerFromLocation();
        String carrierVisitId = carrierVisit != null ? carrierVisit.getCvId() : null;

        List<String> remainingPowNames = workFinder().findPOWNamesForCarrierVisit(carrierVisitId);

        // Removes only the first matching entry, leaving the other point-of-work names for the
        // same carrier visit.
        remainingPowNames.remove(pow1Name);

        Yard yard = ContextHelper.getThreadYard();
        List<PointOfWork> remainingPows = new ArrayList<>();
        for (String powName : remainingPowNames) {
            PointOfWork remainingPow = PointOfWork.findPointOfWorkByName(powName, yard);

            // Names that do not resolve to a point of work in the thread yard are skipped.
            if ( remainingPow != null ) {
                remainingPows.add(remainingPow);
            }
        }

        HashMap<String, List<WorkQueue>> powNameWqListMap = new HashMap<>(2);
        // The current point of work always gets an entry, even with no active queues. The others
        // get one only when they have active queues.
        powNameWqListMap.put(pow1Name, activeWqListForPow1);

        for (PointOfWork pointOfWork : remainingPows) {
            List<WorkQueue> wqList = (List<WorkQueue>) workFinder().findActiveWQsForPOW(pointOfWork, order);
            if ( wqList != null && !wqList.isEmpty() ) {
                powNameWqListMap.put(pointOfWork.getPointofworkName(), wqList);
            }
        }

        return powNameWqListMap;
    }

    /**
     * Along with WorkQueue ordering, we must check all other WQ's ordering for wq's that are displayed on same user's screen depending on the POW & shift configurations.
     *
     * @param inWorkQueue WorkQueue to get sequencing for.
     * @return Sequencing of WQ.
     */
    public static Double getWorkQueueSequenceForDoubleBankedWqs(@NotNull WorkQueue inWorkQueue) {

        // This is the fallback when there is no point of work or it has no active work queues.
        Double retVal = inWorkQueue.getWqOrder();

        //If work queue is not having POW, return it's ordering
        PointOfWork pow = inWorkQueue.getWqPowViaWorkShift();

        if ( pow == null ) {
            return retVal;
        }

        Ordering order = Ordering.asc(MovesField.WQ_ORDER);

        List<WorkQueue> activeWqList = (List<WorkQueue>) workFinder().findActiveWQsForPOW(pow, order);

        if ( activeWqList == null || activeWqList.isEmpty() ) {
            return retVal;
        }

        // Returns the smallest order among the point of work's active queues, and the queue's own
        // order is not compared. For example, orders 3.0, 1.5 and 2.0 give 1.5.
        retVal = findMinSequenceOfWorkQueues(activeWqList);

        return retVal;
    }

    private static Double findMinSequenceOfWorkQueues(List<WorkQueue> inWorkQueuelist) {

        // Callers pass a non-empty list. If assertions are disabled, an empty list returns
        // Double.MAX_VALUE.
        assert (!inWorkQueuelist.isEmpty());

        Double minSequence = Double.MAX_VALUE;

        for (WorkQueue workQueue : inWorkQueuelist) {
            // Each order is unboxed here, so every queue in the list must have a non-null order.
            minSequence = Double.min(minSequence, workQueue.getWqOrder());
        }

        return minSequence;
    }

    @NotNull
    private IControlFinder controlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    @NotNull
    private static IWorkFinder workFinder() {
        return (IWorkFinder) Roastery.getBean("workFinder");
    }

    public static final Logger LOGGER = Logger.getLogger(DoubleBankingUtils.class);

}
