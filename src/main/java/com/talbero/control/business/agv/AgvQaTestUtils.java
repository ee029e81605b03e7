/*
 * Reports work instructions and job step projections for an AGV pool or a single AGV by querying
 * the persistence layer, and sets the log level of three AGV model classes. The three
 * work-instruction reports share a two-stage lookup: they first collect the primary keys of every
 * point of work owned by the pool, then query work instructions whose work-queue shift point of
 * work is among those keys. The reports differ in whether an ITV work assignment is set, and the
 * urgent report adds an estimated-move-time cutoff. When the pool owns no point of work, the
 * second query is skipped and an empty list is returned.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.portal.optimization.agv.AbstractAgvModelConfigurationReader;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AgvQaTestUtils {

    /**
     * The <code>reportDispatchedJobs</code> method reports the WorkInstructions which have been dispatched to any AGV of this Pool
     *
     * @param inChePoolGKey is ChePool gKey
     */
    public static List<WorkInstruction> reportDispatchedJobs(Serializable inChePoolGKey) {
        // Stage one of the lookup: only the point-of-work primary keys are fetched, not the
        // entities, because stage two needs just the keys for its IN predicate.
        LOGGER.info("Querying POWs with ChePool gKey=" + inChePoolGKey);
        DomainQuery dqPow = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_OWNER_POOL, inChePoolGKey));
        Serializable[] powPrimaryKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dqPow);
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        // With a null or empty key array the method returns the empty list created above instead
        // of running the work-instruction query.
        if (powPrimaryKeys != null && powPrimaryKeys.length > 0) {
            LOGGER.info("Querying WIs with POWs");
            // A non-null ITV work assignment is what marks a work instruction as dispatched;
            // reportJobList uses the same query with the opposite null test.
            DomainQuery dqWi = QueryUtils.createDomainQuery("WorkInstruction")
                    .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_WQ_SHIFT_POW, powPrimaryKeys))
                    .addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT));
            // The unchecked cast relies on the query being built on the WorkInstruction entity.
            wiList = (List<WorkInstruction>) HibernateApi.getInstance().findEntitiesByDomainQuery(dqWi);
        }
        return wiList;
    }

    /**
     * The <code>reportJobList</code> method reports all WorkInstructions waiting for dispatch
     *
     * @param inChePoolGKey is ChePool gKey
     */
    public static List<WorkInstruction> reportJobList(Serializable inChePoolGKey) {
        LOGGER.info("Querying POWs with ChePool gKey=" + inChePoolGKey);
        DomainQuery dqPow = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_OWNER_POOL, inChePoolGKey));
        Serializable[] powPrimaryKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dqPow);
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        if (powPrimaryKeys != null && powPrimaryKeys.length > 0) {
            LOGGER.info("Querying WIs with POWs");
            DomainQuery dqWi = QueryUtils.createDomainQuery("WorkInstruction")
                    .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_WQ_SHIFT_POW, powPrimaryKeys))
                    .addDqPredicate(PredicateFactory.isNull(MovesField.WI_ITV_WORK_ASSIGNMENT));
            wiList = (List<WorkInstruction>) HibernateApi.getInstance().findEntitiesByDomainQuery(dqWi);
        }
        return wiList;
    }

    /**
     * The <code>reportUrgentJobs</code> method reports the urgent WorkInstructions waiting for dispatch
     *
     * @param inChePoolGKey is ChePool gKey
     */
    public static List<WorkInstruction> reportUrgentJobs(Serializable inChePoolGKey) {
        LOGGER.info("Querying POWs with ChePool gKey=" + inChePoolGKey);
        DomainQuery dqPow = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_OWNER_POOL, inChePoolGKey));
        Serializable[] powPrimaryKeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dqPow);
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        if (powPrimaryKeys != null && powPrimaryKeys.length > 0) {
            LOGGER.info("Querying WIs with POWs");
            DomainQuery dqWi = QueryUtils.createDomainQuery("WorkInstruction")
                    .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_WQ_SHIFT_POW, powPrimaryKeys))
                    .addDqPredicate(PredicateFactory.isNull(MovesField.WI_ITV_WORK_ASSIGNMENT));
            // The cutoff is taken at call time, and le makes it inclusive, so a job whose
            // estimated move time is 10 minutes ago is urgent and one due 10 minutes ahead is not.
            Date now = new Date();
            dqWi.addDqPredicate(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, now));
            wiList = (List<WorkInstruction>) HibernateApi.getInstance().findEntitiesByDomainQuery(dqWi);
        }
        return wiList;
    }

    /**
     * The <code>reportUnDispatchedChes</code> method is not implemented and always returns null
     */
    public static List<Che> reportUnDispatchedChes() {
        return null;
    }

    /**
     * The <code>reportJobStepProjections</code> method reports the Job Step Projections for the AGV
     *
     * @param inCheGKey the gkey of AGV
     */
    public static List<JobStepProjection> reportJobStepProjections(Serializable inCheGKey) {
        LOGGER.info("Querying Job Step Projections with Agv gKey=" + inCheGKey);
        // The compound field goes from the projection through its work assignment to the CHE, so
        // only projections of work assigned to this AGV match.
        DomainQuery dqJsp = QueryUtils.createDomainQuery("JobStepProjection").addDqPredicate(PredicateFactory.eq(ArgoCompoundField.JSP_WORK_ASSIGNMENT_CHE, inCheGKey));
        return (List<JobStepProjection>) HibernateApi.getInstance().findEntitiesByDomainQuery(dqJsp);
    }

    /**
     * Changes only the loggers named after these three classes; every other logger keeps its
     * level.
     */
    public static void setLogLevels(Level inLevel) {
        Logger.getLogger(AhtSnapshotReader.class.getName()).setLevel(inLevel);
        Logger.getLogger(AgvModelHelper.class.getName()).setLevel(inLevel);
        Logger.getLogger(AbstractAgvModelConfigurationReader.class.getName()).setLevel(inLevel);
    }

    public static void setLogsMoreVerbose() {
        // DEBUG lets the debug and info output of the three classes through.
        setLogLevels(Level.DEBUG);
    }

    public static void setLogsLessVerbose() {
        // WARN hides the debug and info output of the three classes.
        setLogLevels(Level.WARN);
    }

    /**
     * Fills an array sized to the list with each point of work's gkey, in list order.
     */
    private static Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList) {
        Serializable[] gKeys = new Serializable[inPowList.size()];
        int i = 0;
        for (PointOfWork pow : inPowList) {
            gKeys[i++] = pow.getPointofworkGkey();
        }

        return gKeys;
    }

    private static final Logger LOGGER = Logger.getLogger(AgvQaTestUtils.class);

}
