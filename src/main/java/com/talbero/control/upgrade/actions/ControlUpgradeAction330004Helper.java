/*
 * Renames or deletes the system-seeded extensions and problem types whose names are listed in the
 * two name sets at the bottom of the class, and finds the problem solutions that refer to any of
 * them. The update methods change one loaded entity in memory and leave saving to the caller's
 * session. The delete methods query for records that are still seeded, delete them and flush
 * through the HibernateApi given to the constructor. getProblemSolutionsToModify first gathers
 * primary keys with the two key-list methods, then ORs them into one ProblemSolution query. The
 * name sets are public, mutable and held per instance, so callers and tests can widen the match
 * for one helper.
 */
package com.talbero.control.upgrade.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talbero.extension.business.Extension;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ControlUpgradeAction330004Helper {

    /**
     * Every query, delete and flush in this class goes through the HibernateApi given here.
     */
    public ControlUpgradeAction330004Helper(HibernateApi inHibernateApi) {
        this._hibernateApi = inHibernateApi;
    }

    /**
     * update the passed extension,System seeded to flag to 'false' and prefix the extension with "Custom"
     *
     * @param inExt
     */
    public void updateFrmExtensions(Extension inExt) throws IOException {
        // Only a non-null extension whose name is in _extensionsToUpdate and that is still
        // system-seeded is changed; any other extension is left as it is and no error is raised.
        if (inExt != null && _extensionsToUpdate.contains(inExt.getExtensionName()) && inExt.getExtSysSeeded()) {

            LOGGER.debug("updating extension gkey : " + inExt.getExtGkey());
            // Name, class name and file name all get the same prefix, so an extension named
            // AscgmSchedulerDataProvider becomes CustomAscgmSchedulerDataProvider.
            String extName = CUSTOM + inExt.getExtName();
            String extClassName = CUSTOM + inExt.getExtClassName();
            String extFileName = CUSTOM + inExt.getExtFileName();
            byte[] byteContent = inExt.getContents();
            String content = IOUtils.toString(byteContent, "UTF-8");
            // Every occurrence of the old class name in the source is replaced, so the class
            // declared in the stored source keeps matching the new class name.
            content = content.replace(inExt.getExtClassName(), extClassName);

            // The seeded flag is cleared together with the rename, so a second call on the same
            // extension fails the check above and does not add the prefix twice.
            inExt.setExtSysSeeded(Boolean.FALSE);
            inExt.setExtName(extName);
            inExt.setExtClassName(extClassName);
            inExt.setExtFileName(extFileName);
            inExt.setExtContents(content.getBytes());
        }
    }

    /**
     * update problem type,System seeded to flag to 'false' and prefix  problem type id with  "Custom"
     *
     * @param inPt
     */
    public void updateProblemType(ProblemType inPt) {
        // The same checks as for extensions apply: non-null, the id is in _problemTypesToUpdate,
        // and the type is still flagged as system-provided.
        if (inPt != null && _problemTypesToUpdate.contains(inPt.getProbtypeId()) && inPt.getProbtypeSystemProvided()) {
            LOGGER.debug("updating ProblemType gkey : " + inPt.getGkey());
            // For example ASC_ST_SCHEDULER becomes CustomASC_ST_SCHEDULER, which is no longer in
            // the set, so a later call leaves the type unchanged.
            String ptID = CUSTOM + inPt.getProbtypeId();
            inPt.setProbtypeSystemProvided(Boolean.FALSE);
            inPt.setProbtypeId(ptID);
        }
    }

    /**
     * delete system seeded problem types , St/Lt parm related problem types
     */
    public void deleteSystemSeededProblemType() {
        DomainQuery dq = QueryUtils.createDomainQuery("ProblemType");
        // Types renamed by updateProblemType no longer match these ids or the TRUE flag, so this
        // query only finds seeded types that were not renamed.
        dq.addDqPredicate(PredicateFactory.in(OptimizationField.PROBTYPE_ID, _problemTypesToUpdate));
        dq.addDqPredicate(PredicateFactory.eq(OptimizationField.PROBTYPE_SYSTEM_PROVIDED, Boolean.TRUE));
        List<ProblemType> list = _hibernateApi.findEntitiesByDomainQuery(dq);
        for (ProblemType pt : list) {
            pt.setProbtypeSystemProvided(Boolean.FALSE);
            _hibernateApi.delete(pt);
        }
        // The flush sends the deletes at once instead of waiting for the end of the caller's
        // transaction.
        _hibernateApi.flush();
    }

    /**
     * Unlike the other delete methods, this one runs no query; the caller picks the solution, and
     * it is deleted and flushed right away.
     */
    public void deleteSystemSeededProblemSolution(final ProblemSolution inProblemSolution){
        inProblemSolution.setSolutionSystemProvided(Boolean.FALSE);
        _hibernateApi.delete(inProblemSolution);
        _hibernateApi.flush();
    }

    /**
     * delete system seeded extensions related to St/Lt scheduler
     */
    public void deleteSystemSeededExtensions(){
        // Deprecated extensions are excluded, and only extensions with a listed name that are
        // still seeded are matched and deleted.
        DomainQuery dq = QueryUtils.createDomainQuery("Extension")
                                .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, false))
                                .addDqPredicate(PredicateFactory.in(ExtensionField.EXT_NAME, _extensionsToUpdate))
                                .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_SYS_SEEDED, Boolean.TRUE));
        List<Extension> extensions = _hibernateApi.findEntitiesByDomainQuery(dq);
        for (Extension e : extensions) {
            e.setExtSysSeeded(Boolean.FALSE);
            _hibernateApi.delete(e);
        }
        _hibernateApi.flush();
    }

    /**
     * get all problem solutions related to St/Lt scheduler
     * @return problem solutions related to St/Lt scheduler
     */
    public List<ProblemSolution> getProblemSolutionsToModify(){
        // get St/Lt extensions
        List<String> listExtension = Lists.newArrayList("AscstSchedulerConfigProvider", "AscgmSchedulerConfigProvider");
        // Each lookup may return an empty list when no matching extension exists; the checks below
        // leave out the condition for such a list.
        List<Serializable> listExtensionGkey = getExtensionGkeyList(listExtension);

        //get extension gkey - status handler
        List<Serializable> listStatusHandlerGkey = getExtensionGkeyList(Arrays.asList("AscgmSchedulerStatusHandler"));

        //get extension gkey - solve strategy
        List<Serializable> listStrategyGkey = getExtensionGkeyList(Arrays.asList("AscgmSchedulerIlogSolveStrategy"));

        // get extension gkey - data provider
        List<Serializable> listdataProviderGkey = getExtensionGkeyList(Arrays.asList("AscgmSchedulerDataProvider"));

        //get problem type id
        List<Serializable> listProblemTypeGkey = getProblemTypeGkeyList(Arrays.asList("ASC_ST_SCHEDULER", "ASC_GM_SCHEDULER"));

        DomainQuery dq = QueryUtils.createDomainQuery("ProblemSolution");
        // The conditions are ORed together, so a solution matches if any one of its configuration,
        // status handler, solve strategy, data provider or problem type points to a listed key.
        Junction disjunction = PredicateFactory.disjunction();

        // A condition is added only for a non-empty key list, so a lookup that finds nothing adds
        // no IN condition with an empty list.
        if (!listExtensionGkey.isEmpty()) {
            disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_CONFIGURATION, listExtensionGkey));
        }
        if (!listStatusHandlerGkey.isEmpty()) {
            disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_STATUS_HANDLER, listStatusHandlerGkey));
        }
        if (!listStrategyGkey.isEmpty()) {
            disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_SOLVE_STRATEGY, listStrategyGkey));
        }
        if (!listdataProviderGkey.isEmpty()) {
            disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_DATA_PROVIDER, listdataProviderGkey));
        }

        if (!listProblemTypeGkey.isEmpty()) {
            disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_PROBLEM_TYPE, listProblemTypeGkey));
        }
        // If all five lists are empty, no query is sent and a new empty list is returned;
        // otherwise the query returns every solution that matches at least one condition.
        if (disjunction.getPredicateCount() > 0) {
            dq.addDqPredicate(disjunction);
            return _hibernateApi.findEntitiesByDomainQuery(dq);
        } else {
            return new ArrayList<ProblemSolution>();
        }
    }

    /**
     * return primary key list of extensions
     * @param inExtNameList
     * @return primary key list of extensions
     */
    public List<Serializable> getExtensionGkeyList(List<String> inExtNameList) {
        // A null or empty name list returns an empty list without sending a query.
        if (inExtNameList != null && !inExtNameList.isEmpty()) {
            DomainQuery dq = QueryUtils.createDomainQuery("Extension")
                                         .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, false))
                                         .addDqPredicate(PredicateFactory.in(ExtensionField.EXT_NAME, inExtNameList));

            // Only primary keys are fetched, not whole entities, and deprecated extensions are
            // again excluded.
            Serializable[] extensions = _hibernateApi.findPrimaryKeysByDomainQuery(dq);
            if (extensions == null) {
                return new ArrayList<Serializable>();
            } else {
                // The result is a fixed-size view of the array, so callers must not add to it or
                // remove from it.
                return Arrays.asList(extensions);
            }
        } else {
            return new ArrayList<Serializable>();
        }
    }

    /**
     * return problemtype  list
     * @param inProblemTypeNameList
     * @return problemtype  list
     */
    public List<Serializable> getProblemTypeGkeyList(List<String> inProblemTypeNameList) {
        if (inProblemTypeNameList != null && !inProblemTypeNameList.isEmpty()) {
            DomainQuery dq = QueryUtils.createDomainQuery("ProblemType");
            // Unlike the extension lookup, this query has no deprecation or seeded filter; any
            // problem type with a listed id matches.
            dq.addDqPredicate(PredicateFactory.in(OptimizationField.PROBTYPE_ID, inProblemTypeNameList));

            Serializable[] problemType = _hibernateApi.findPrimaryKeysByDomainQuery(dq);
            if (problemType == null) {
                return new ArrayList<Serializable>();
            } else {
                return Arrays.asList(problemType);
            }
        } else {
            return new ArrayList<Serializable>();
        }

    }

    /**
     * list of extension to be upgraded
     */
    public final Set<String> _extensionsToUpdate = Sets.newHashSet("AscgmSchedulerStatusHandler", "AscstSchedulerConfigProvider",
                                                                   "AscgmSchedulerConfigProvider", "AscgmSchedulerIlogSolveStrategy",
                                                                   "AscgmSchedulerDataProvider");

    /**
     * list of  problem types to be updated
     */
    public final Set<String> _problemTypesToUpdate = Sets.newHashSet("ASC_ST_SCHEDULER", "ASC_GM_SCHEDULER");


    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction330004Helper.class);
    /**
     * The prefix added to renamed ids and names. Tests use it to check whether a rename happened.
     */
    public static final String CUSTOM = "Custom";
    private HibernateApi _hibernateApi;
}
