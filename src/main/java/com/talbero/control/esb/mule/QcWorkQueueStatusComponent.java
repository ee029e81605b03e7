package com.talbero.control.esb.mule;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.esb.teams.util.TeamsQcWorkQueueStatusUtil;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Serves the TEAMS QC interface. Each public method runs in its own transaction under the "teams1"
 * user context, which is resolved once per instance.
 */
public class QcWorkQueueStatusComponent {

    /**
     * Function to find out all QC work queues that need work queue refresh.
     * @return A list of primary key of all QC work queues to be refreshed.
     * @exception BizViolation If failed to execute DOMAIN query to fetch QC work queue.
     */
    @NotNull
    public List<Serializable> processQcWqStatusRefresh() throws BizViolation {
        PersistenceTemplate pt = new PersistenceTemplate(_userContext);

        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Only discharge and load work queues count as QC work queues here. Every other
                // work queue type is left out by the IN predicate.
                WqTypeEnum[] qcEnum = new WqTypeEnum[] {WqTypeEnum.DISCH, WqTypeEnum.LOAD};
                setResult(HibernateApi.getInstance().findPrimaryKeysByDomainQuery(
                        QueryUtils.createDomainQuery("WorkQueue")
                                .addDqPredicate(PredicateFactory.in(MovesField.WQ_TYPE, qcEnum))
                ));
            }
        });

        // Failures inside the callback are collected, not thrown, so they have to be checked and
        // rethrown as a BizViolation here.
        if (mc.hasError()) {
            throw CarinaUtils.convertToBizViolation(mc);
        }

        // Arrays.asList returns a fixed-size list backed by the result array, so callers cannot
        // add or remove entries.
        return Arrays.asList((Serializable[]) pt.getResult());
    }

    /**
     * Function to check if work queue exist for this QC work queue.
     * @param inCountQcWqStatusResultSet Single-row result set holding the work queue count under "COUNTQCWQSTATUS".
     * @return String indicating the work queue existence for particular QC work queue
     * @see #WQEXIST_YES which forms part of return value if workqueue exists
     * @see #WQEXIST_NO which forms part of return value if workqueue does not exist
     */
    @NotNull
    public String wqExist(@NotNull final List<Map<String, Integer>> inCountQcWqStatusResultSet) {
        // Asserts run only with -ea. Without them, an empty list fails at get(0) and any rows
        // after the first are ignored.
        assert(inCountQcWqStatusResultSet.size() == 1);

        final Map<String, Integer> countWqRecordMap = inCountQcWqStatusResultSet.get(0);
        assert(countWqRecordMap != null);

        // A missing key and a null value both leave this null, which counts as no work queue.
        final Number wqRecordCount = countWqRecordMap.get("COUNTQCWQSTATUS");

        // Any nonzero count, negative included, gives Yes. For example, null or 0 gives "No",
        // while 1 or Integer.MIN_VALUE gives "Yes".
        return (( wqRecordCount != null ) && ( wqRecordCount.intValue() != 0 )) ?
                                   WQEXIST_YES : WQEXIST_NO;
    }

    /**
     * Load all datafields to be returned to the TEAMS QC system.
     * @param inQcWorkQueueGkey Work queue gkey for a particular QC work queue, that we need to query the database for.
     * @return Map of names and values of data fields stored in a particular work queue.
     * @exception BizViolation If the work queue data could not be loaded.
     */
    @NotNull
    public Map<String, Object> loadEciQcWqStatusData(@NotNull final Serializable inQcWorkQueueGkey) throws BizViolation {
        // Final so the callback can fill it; it is read only after the transaction ends.
        final Map<String, Object> wqMap = new HashMap<String, Object>();

        PersistenceTemplate pt = new PersistenceTemplate(_userContext);

        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                final WorkQueue workQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, inQcWorkQueueGkey);
                try {
                    TeamsQcWorkQueueStatusUtil.populateWqData(workQueue, wqMap);
                } catch (BizViolation bizViolation) {
                    // doInTransaction declares no checked exceptions, so the BizViolation is
                    // wrapped in a BizFailure to leave the callback.
                    throw BizFailure.wrap(bizViolation);
                }
            }
        });
        if (mc.hasError()) {
            throw CarinaUtils.convertToBizViolation(mc);
        }

        return wqMap;
    }

    public static final String WQEXIST_YES = "Yes";
    public static final String WQEXIST_NO  = "No";

    private final UserContext _userContext = EciConfigurationHelper.getUserContext("teams1");
}
