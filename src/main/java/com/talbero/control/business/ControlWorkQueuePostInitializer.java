/*
 * Ensures each yard has its background, transfer and dummy work queues when the application
 * context starts. It first gathers the primary keys of every Yard in a transaction run under the
 * global system user context. Then, for each yard, it opens a separate transaction under a system
 * context scoped to that yard. Inside that transaction it sets a WORK_QUEUE_INIT lock under this
 * bean's id, then finds or creates the three queues in order. A BizViolation from any of these
 * steps is logged as a warning and ends only that yard's transaction body, so later yards are
 * still processed.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.AbstractSessionFactoryPostInitializer;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Creates, for every yard:
 * 1. the background work queue
 * 2. the transfer work queue
 * 3. the dummy (purgatory) work queue of the yard
 */
public class ControlWorkQueuePostInitializer extends AbstractSessionFactoryPostInitializer {
    /**
     * Used as the owner name passed to setLock, and as the bean name under which the test suite
     * looks up this initializer.
     */
    public static String BEAN_ID = "controlWorkQueuePostInitializer";

    @Override
    public void postInitialize(ListableBeanFactory inBeanFactory) {
        LOGGER.trace("Starting Work Queue post intializer.");

        // Yard gkeys are read up front in their own global transaction, so the work for each yard
        // below runs in a transaction of its own.
        final List<Serializable> yardGkeyList = getScopeGkeys("Yard");

        for (Serializable yardGkey : yardGkeyList) {

            LOGGER.trace("Will intialize Work Queues for yard gkey [" + yardGkey + "].");

            // Scoping the system context to this yard makes the finds and creates inside the
            // callback run as that yard.
            PersistenceTemplate ptOperator = new PersistenceTemplate(ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGkey));
            ptOperator.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        // The lock is taken before any queue is created; if setLock throws
                        // BizViolation, none of the three queues is touched for this yard.
                        ArgoLockProvider.setLock(LockTypeEnum.WORK_QUEUE_INIT, BEAN_ID);
                        // 1. Create the background work queue
                        WorkQueue.findOrCreateWorkQueue(yardGkey, WorkQueue.getBackgroundWqName());
                        LOGGER.trace("Initialized BACKGROUND Work Queues for yard gkey [" + yardGkey + "].");

                        // 2. Create the transfer work queue
                        WorkQueue.findOrCreateWorkQueue(
                                yardGkey,
                                WorkQueue.getTransferWqName());
                        LOGGER.trace("Initialized TRANSFER Work Queues for yard gkey [" + yardGkey + "].");

                        // 3. Create the PURGATORY work queue
                        Yard myYard = Yard.loadByGkey(yardGkey);
                        WorkQueue.findOrCreateWorkQueue(yardGkey, myYard.getDummyWQName());
                        LOGGER.trace("Initialized PURGATORY Work Queues for yard gkey [" + yardGkey + "].");

                    } catch (BizViolation bv) {
                        LOGGER.warn("ControlWorkQueuePostInitializer failed to obtain lock due to error [" + bv.getMessage() + "].");
                    }
                }
            });
        }

        LOGGER.trace("Completed Work Queue post intializer.");

    }

    /**
     * Returns the primary keys of all entities of the given type, found by a query with no
     * predicates under the global system user context.
     */
    private List<Serializable> getScopeGkeys(final String inScopeEntity) {
        final List<Serializable> gkeyList = new ArrayList<Serializable>();
        PersistenceTemplate ptGlobal = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        ptGlobal.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                DomainQuery dq = QueryUtils.createDomainQuery(inScopeEntity);
                HibernateApi hApi = HibernateApi.getInstance();
                // The list is final and filled from inside the callback, because the anonymous
                // class cannot assign a local variable; the returned key array is wrapped and
                // copied in with addAll.
                gkeyList.addAll(Arrays.asList(hApi.findPrimaryKeysByDomainQuery(dq)));

            }
        });
        return gkeyList;
    }

    private static final Logger LOGGER = Logger.getLogger(ControlWorkQueuePostInitializer.class);

}
