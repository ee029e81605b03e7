/*
 * Removes system-seeded optimization data and finds the problem solutions tied to given extensions
 * or problem types, all through the injected HibernateApi. The two gkey lookups turn names into
 * primary keys, and getProblemSolutions combines their results into one OR query. Each delete
 * method picks only rows flagged as system seeded or provided, clears that flag on each row,
 * deletes it, then flushes so the deletes reach the database before the method returns. Null or
 * empty input ends each method early without a query.
 */
package com.talbero.control.upgrade.actions;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ProblemTypeRemovalUpgradeHelper {

  private HibernateApi _hibernateApi;
  private static final Logger LOGGER = Logger.getLogger(ProblemTypeRemovalUpgradeHelper.class);

  public ProblemTypeRemovalUpgradeHelper(HibernateApi inHibernateApi) {
    _hibernateApi = inHibernateApi;
  }

  /**
   * A null solution, or one not flagged as system-provided, is left untouched.
   */
  public void deleteSystemSeededProblemSolution(ProblemSolution inProblemSolution){
    if(inProblemSolution != null && inProblemSolution.getSolutionSystemProvided()){
      inProblemSolution.setSolutionSystemProvided(false);
      _hibernateApi.delete(inProblemSolution);
      _hibernateApi.flush();
    }
    else{
      return;
    }
  }

  public void deleteSystemSeededProblemType(Set<String> inProblemType){
    if(inProblemType == null || inProblemType.isEmpty()){
      return;
    }
    else {
      DomainQuery dq = QueryUtils.createDomainQuery("ProblemType");
      // Both predicates must hold: the id is in the set and the type is flagged system-provided. A
      // user-created type with a listed id therefore survives.
      dq.addDqPredicate(PredicateFactory.in(OptimizationField.PROBTYPE_ID, inProblemType));
      dq.addDqPredicate(PredicateFactory.eq(OptimizationField.PROBTYPE_SYSTEM_PROVIDED, true));
      List<ProblemType> list = _hibernateApi.findEntitiesByDomainQuery(dq);
      for (ProblemType pt : list) {
        pt.setProbtypeSystemProvided(false);
        _hibernateApi.delete(pt);
      }
      _hibernateApi.flush();
    }
  }

  public void deleteSystemSeededExtensions(Set<String> inExtensions){
    if(inExtensions == null || inExtensions.isEmpty()){
      return;
    }
    else{
      // Only non-deprecated, system-seeded extensions with a listed name are deleted, and the
      // flush after the loop runs once for the whole batch.
      DomainQuery dq = QueryUtils.createDomainQuery("Extension")
              .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, false))
              .addDqPredicate(PredicateFactory.in(ExtensionField.EXT_NAME, inExtensions))
              .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_SYS_SEEDED, true));
      List<Extension> extensions = _hibernateApi.findEntitiesByDomainQuery(dq);
      for(Extension e : extensions){
        e.setExtSysSeeded(false);
        _hibernateApi.delete(e);
      }
      _hibernateApi.flush();
    }
  }

  /**
   * Each non-empty gkey list adds one IN predicate to a disjunction, so a solution matches if any
   * one of its configuration, status handler, strategy, data provider or problem type references
   * is listed. For example, if only inProblemType is given and it resolves to gkey 7, the query is
   * just problem type in [7]. When every list resolves empty, no query runs and a new empty list
   * is returned.
   */
  @NotNull
  public List<ProblemSolution> getProblemSolutions(List<String> inConfigProvider,
                                                  List<String> inSolveStatusHandler,
                                                  List<String> inSolveStrategy,
                                                  List<String> inDataProvider,
                                                  List<String> inProblemType){

    List<Serializable> listExtensionGkey = getExtensionGkeyList(inConfigProvider);
    List<Serializable> listStatusHandlerGkey = getExtensionGkeyList(inSolveStatusHandler);
    List<Serializable> listStrategyGkey = getExtensionGkeyList(inSolveStrategy);
    List<Serializable> listdataProviderGkey = getExtensionGkeyList(inDataProvider);
    List<Serializable> listProblemTypeGkey = getProblemTypeGkeyList(inProblemType);
    DomainQuery dq = QueryUtils.createDomainQuery("ProblemSolution");

    Junction disjunction = PredicateFactory.disjunction();
    if(!listExtensionGkey.isEmpty()){
      disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_CONFIGURATION, listExtensionGkey));
    }
    if(!listStatusHandlerGkey.isEmpty()){
      disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_STATUS_HANDLER, listStatusHandlerGkey));
    }
    if(!listStrategyGkey.isEmpty()){
      disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_SOLVE_STRATEGY, listStrategyGkey));
    }
    if(!listdataProviderGkey.isEmpty()){
      disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_DATA_PROVIDER, listdataProviderGkey));
    }
    if(!listProblemTypeGkey.isEmpty()){
      disjunction.add(PredicateFactory.in(OptimizationField.SOLUTION_PROBLEM_TYPE, listProblemTypeGkey));
    }

    if(disjunction.getPredicateCount() > 0) {
      dq.addDqPredicate(disjunction);
      List<ProblemSolution> list = _hibernateApi.findEntitiesByDomainQuery(dq);
      // A null query result becomes an empty list, so the @NotNull return holds.
      return list != null ? list : new ArrayList<>();
    }else{
      return new ArrayList<>();
    }
  }

  @NotNull
  public List<Serializable> getExtensionGkeyList(List<String> inExtNameList){
    if(inExtNameList == null || inExtNameList.isEmpty()){
      return new ArrayList<>();
    } else {
      // Deprecated extensions are excluded, so a name whose only extension is deprecated resolves
      // to nothing.
      DomainQuery dq = QueryUtils.createDomainQuery("Extension")
              .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, false))
              .addDqPredicate(PredicateFactory.in(ExtensionField.EXT_NAME, inExtNameList));

      Serializable[] extensions = _hibernateApi.findPrimaryKeysByDomainQuery(dq);
      if(extensions == null){
        return new ArrayList<>();
      }
      // Arrays.asList gives a fixed-size list backed by the array, so adding to it or removing
      // from it throws UnsupportedOperationException.
      return Arrays.asList(extensions);
    }
  }

  @NotNull
  public List<Serializable> getProblemTypeGkeyList(List<String> inProblemTypeNameList){
    if(inProblemTypeNameList == null || inProblemTypeNameList.isEmpty()){
      return new ArrayList<>();
    } else {
      DomainQuery dq = QueryUtils.createDomainQuery("ProblemType");
      // Unlike the extension lookup, this matches on id alone, with no system-provided or
      // deprecation filter.
      dq.addDqPredicate(PredicateFactory.in(OptimizationField.PROBTYPE_ID, inProblemTypeNameList));
      
      Serializable[] problemType = _hibernateApi.findPrimaryKeysByDomainQuery(dq);
      if(problemType == null){
        return new ArrayList<>();
      }
      return Arrays.asList(problemType);
    }
  }
}
