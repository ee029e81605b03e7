/*
 * Checks end to end that the work queue post-initializer recreates the BACKGROUND and TRANSFER
 * queues after they have been deleted. Each phase runs in its own Hibernate session at the test
 * yard. The phases are: seed a work instruction on an existing background queue, purge both queues
 * and their instructions, assert that they are gone, run the initializer bean, then assert that
 * both exist again. The purgatory queue is neither purged nor checked.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.reference.Container;
import com.talbero.control.BaseControlTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.List;

import org.apache.log4j.Logger;

public class ControlWorkQueuePostInitializerSaTestSuite extends BaseControlTestCase {

    public ControlWorkQueuePostInitializerSaTestSuite(final String inS) {
        super(inS);
    }

    public void testWorkQueuePostInitializer() throws BizViolation {
        startHibernateAtYard1111();
        try {
            // A work instruction is attached only when a background queue already exists; the
            // purge then also has instructions referencing that queue to delete.
            WorkQueue bgWq = WorkQueue.findWorkQueue("BACKGROUND");
            if (bgWq != null) {
                Container ctr = findOrCreateTestCtr("CTR1234", "4200");
                UnitFacilityVisit ufv = null;
                try {
                    // A failed lookup is only logged at debug level, and the null UFV falls
                    // through to the creation step below.
                    ufv = getUnitManager().findActiveUfvForUnitDigits("CTR1234");
                } catch (Exception inException) {
                    // just trapping this in order to log and create the UFV later
                    // in case we lack one...
                    LOGGER.debug(inException.getMessage());
                }
                if (ufv == null) {
                    ufv = InventoryTestUtils.createInYardUfv(ctr, "010381.1");
                }
                UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
                WorkInstruction wiBg = WorkInstruction.findOrCreateWorkInstruction(uyv, 1.0d, bgWq, 1);
                HibernateApi.getInstance().save(wiBg);
            }
        } finally {
            endHibernate();
        }

        // Purging runs in its own session, separate from the seeding session that was ended just
        // above.
        startHibernateAtYard1111();
        try{
            // First purge the work queue data
            purgeIntializerWorkQueues();
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try{
            // Make sure they are not there
            WorkQueue backgroundWa = WorkQueue.findWorkQueue("BACKGROUND");
            assertNull("BACKGROUND WorkQueue should not exist.", backgroundWa);
            WorkQueue  transferWa = WorkQueue.findWorkQueue("TRANSFER");
            assertNull("TRANSFER WorkQueue should not exist.", transferWa);
        } finally {
            endHibernate();
        }

        // The initializer is fetched by its bean id and run directly, outside any session opened
        // by this test; it opens its own transactions, one per yard.
        ControlWorkQueuePostInitializer workQueuePostInitializer = (ControlWorkQueuePostInitializer) Roastery.getBean(ControlWorkQueuePostInitializer.BEAN_ID);
        workQueuePostInitializer.postInitialize(null);

        // A fresh session is opened so that the lookups see the queues created by the
        // initializer's transactions.
        startHibernateAtYard1111();
        try {
            // Make sure they are now created
            WorkQueue backgroundWa = WorkQueue.findWorkQueue("BACKGROUND");
            assertNotNull("BACKGROUND WorkQueue should exist.", backgroundWa);
            WorkQueue  transferWa = WorkQueue.findWorkQueue("TRANSFER");
            assertNotNull("TRANSFER WorkQueue should exist.", transferWa);
        } finally {
            endHibernate();
        }

    }

    /**
     * Both queues are matched by name in a single query. For each queue, the permanent flag is
     * cleared and saved first, then every work instruction that points at the queue is deleted,
     * and the queue itself is deleted last, so no instruction is left referring to a removed
     * queue.
     */
    private void purgeIntializerWorkQueues() {
        DomainQuery dq = QueryUtils.createDomainQuery("WorkQueue")
                .addDqPredicate(PredicateFactory.in(MovesField.WQ_NAME, new String[]{"BACKGROUND", "TRANSFER"}));

        List<WorkQueue> wqList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        for(WorkQueue wq : wqList){
            wq.setPermanent(Boolean.FALSE);
            _hibernateApi.save(wq);

            DomainQuery dqWi = QueryUtils.createDomainQuery("WorkInstruction").
                    addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, wq.getWqGkey()));
            List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dqWi);

            for(WorkInstruction wi : wiList){
                _hibernateApi.delete(wi, true);
            }

            _hibernateApi.delete(wq, true);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ControlWorkQueuePostInitializerSaTestSuite.class);

}
