/*
 * Integration tests that start the workflow lifecycle in standalone headless mode and check how
 * resource groups behave across operator, complex, facility and yard scopes. The tests cover
 * effective-scope lookup by name, modifiability against the user's broadest allowed scope, delete
 * through a UI-style command, and create grants on the UI table managers. Helpers open and close
 * their own Hibernate sessions with startHibernate and endHibernate, build user and security
 * contexts, create one group per scope, and delete each group they find. Because each verification
 * deletes the group it found, the next lookup of the same name falls back to the next broader
 * scope, so checks must run facility, then complex, then operator.
 */
package com.talbero.control.portal.workflow;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.talbero.argo.UserArgoField;
import com.talbero.argo.business.atoms.KeySetOwnerEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.rules.AbstractStatelessRuleValidator;
import com.talbero.argo.business.security.ArgoSecRole;
import com.talbero.argo.business.security.ArgoUser;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.carina.configuration.presentation.DbBackedVariformFormHelper;
import com.talbero.external.framework.ui.ECommand;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.command.DeleteFormDataCommand;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.command.IDeleteFormDataCommand;
import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.context.IRequestContextManager;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.table.ITableController;
import com.talbero.framework.presentation.util.FrameworkUserActions;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.presentation.variforms.api.TableVariform;
import com.talbero.framework.presentation.variforms.providers.VariformTypeEnum;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.ulc.server.context.DefaultUlcRequestContext;
import com.talbero.framework.ulc.server.context.StandAloneUlcApplicationContextBootstrap;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.security.apiobj.SecuritySessionID;
import com.talbero.security.authentication.DefaultNavisUserDetails;
import com.talbero.security.authentication.context.DefaultSecureContext;
import com.talbero.security.authentication.context.ISecurityContextManager;
import com.talbero.security.business.user.BaseUser;
import com.talbero.security.business.user.SecRole;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;
import com.talbero.workflow.portal.util.AccessUtils;
import com.talbero.workflow.presentation.ResourceGroupSharedUiTableManager;
import com.talbero.workflow.presentation.ui.command.ResourceGroupShowDeleteFormCommand;
import com.talbero.workflow.security.WorkflowPrivs;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;

/**
 * Tests whose names start with "test" run automatically, while those prefixed "manual" only run
 * when called; each automatic test removes the non-system groups it created at the end.
 */
public class ControlWorkflowAndRulesScopingSaTestSuite extends BaseArgoTestCase {

  /**
   * Holds the scope-level and system-provided resource group fields, the same pair that the
   * modifiability checks pass to AccessUtils.
   */
  private static final MetafieldIdList METAFIELD_ID_LIST = new MetafieldIdList(new MetafieldId[]{
          WorkflowField.RESGRP_SCOPE_LEVEL,
          WorkflowField.RESGRP_SYSTEM_PROVIDED
  });

  /**
   * Shared query over every resource group; tests take its result size as a baseline before
   * creating scoped groups and compare against it afterwards.
   */
  private static final DomainQuery RESOURCE_GROUP_DQ = QueryUtils.createDomainQuery("ResourceGroup");
  /**
   * Query over all Resource rows, used to confirm that deleting a group leaves the resource count
   * at its baseline.
   */
  private static final DomainQuery RESOURCE_DQ = QueryUtils.createDomainQuery("Resource");
  /**
   * Query over all compiled resources, used to confirm that an explicit compile adds at least one
   * row.
   */
  private static final DomainQuery RESOURCE_COMPILED_DQ = QueryUtils.createDomainQuery("CompiledResource");

  /**
   * Start of the generated group names built by getResourceGroupNameFor when a caller passes no
   * name.
   */
  private static final String SCOPING_UNIT_TEST_GROUP_NAME_PREFIX = "SCOPING_TEST";
  /**
   * Single fixed name given to all three scoped groups, so the same name exists at several scope
   * levels at once.
   */
  private static final String SCOPING_UNIT_TEST_GROUP_NAME_PREFIX_SAME_NAME = "SCOPING_TEST_SAME_NAME";
  private static final Logger LOGGER = Logger.getLogger (ControlWorkflowAndRulesScopingSaTestSuite.class);

  /**
   * Passes the test method name through to the base test case.
   */
  public ControlWorkflowAndRulesScopingSaTestSuite (String inS) {
    super (inS);
  }

  @Override
  protected void setUp () throws Exception {
    // Base setup runs before the lifecycle is initialized, so the test case's own context is
    // already in place.
    super.setUp ();
    // Some of the tests interact with the headless portal facade
    // to lookup the resources provided by the system.
    ILifecycleService workflowLifecycleService = (ILifecycleService)PortalApplicationContext.getBean ("workflowLifecycleService");
    // Starting the workflow lifecycle in faceless standalone mode is what lets later facade and
    // bean lookups resolve; every test below depends on it.
    workflowLifecycleService.initialize (new DefaultServerConfig (ServerModeEnum.STANDALONE_FACELESS));

    // Every test relies on seeded Resource and ResourceGroup rows, so setup fails early when
    // either table is empty rather than letting a test fail later on a null group.
    startHibernate ();
    DomainQuery dq = QueryUtils.createDomainQuery ("Resource");
    assertFalse (HibernateApi.getInstance ().findCountByDomainQuery (dq) == 0);
    int count = HibernateApi.getInstance ().findCountByDomainQuery (QueryUtils.createDomainQuery ("ResourceGroup"));
    assertFalse (count == 0);
    endHibernate ();
  }

  /**
   * Verifies the effective scoped retrieval of resource groups by name, from the narrowest
   * to the broadest scope.
   */
  public void testEffectiveScopingRetrieval () {
    // A) Use a system seeded resource group
    startHibernate ();
    // The list is read inside the open session; its size becomes the baseline count for the groups
    // created next.
    List<ResourceGroup> allResourceGroups = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    ResourceGroup sysProvidedRg = null;
    // Takes the first system-provided group found; its name is reused so the scoped copies shadow
    // a seeded name.
    for (ResourceGroup rg : allResourceGroups) {
      if (rg.getResgrpSystemProvided ()) {
        sysProvidedRg = rg;
        break;
      }

    }
    assertNotNull (sysProvidedRg);
    // createScopedResourceGroups asserts that the count grew by exactly three from this baseline,
    // e.g. 12 before and 13 after would fail.
    int initialNumberOfResourceGroupRecords = allResourceGroups.size ();
    String resourceGroupName = sysProvidedRg.getResgrpName ();
    // With a seeded group named N, this creates three groups all named N, at operator, complex and
    // facility scope.
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = createScopedResourceGroups (initialNumberOfResourceGroupRecords, resourceGroupName);
    endHibernate ();

    // B) Ensure that resource group names created w/ system seeded name are multiple
    assertTrue (verifyResourceGroupsHaveSameName (scopedResourceGroups.values ().iterator (), resourceGroupName));

    // C) Load user context to test scoping retrieval
    UserContext uc = getOperatorUserLoggedIntoFacility ();

    // D) Now prompt a retrieval of the Resource group by name: F -> C -> O
    int prevLevel = -1;
    // The facility copy is the narrowest match and is deleted inside the verify call, so the next
    // lookup returns the complex copy, then the operator copy; prevLevel moves from -1 to the
    // facility level, then to the complex level, then to the operator level.
    prevLevel = verifySuccessiveScopedResourceGroupByName (uc, resourceGroupName, prevLevel, ScopeEnum.FACILITY.getScopeLevel ().intValue ());
    prevLevel = verifySuccessiveScopedResourceGroupByName (uc, resourceGroupName, prevLevel, ScopeEnum.COMPLEX.getScopeLevel ().intValue ());
    prevLevel = verifySuccessiveScopedResourceGroupByName (uc, resourceGroupName, prevLevel, ScopeEnum.OPERATOR.getScopeLevel ().intValue ());

    // E) Test case resources cleanup
    deleteAllNonSystemWorkflowResourceGroupRecords ();
  }


  // Not run automatically as its name does not start with "test".
  public void manualTestCleanDeletionOfResourceGroupWithAssociatedResources () {
    // A) Use a system seeded resource group
    startHibernate ();
    List<ResourceGroup> allResourceGroups = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    ResourceGroup sysProvidedRg = null;
    for (ResourceGroup rg : allResourceGroups) {
      if (rg.getResgrpSystemProvided ()) {
        sysProvidedRg = rg;
        break;
      }
    }
    assertNotNull (sysProvidedRg);
    int initialNumberOfResourceGroupRecords = allResourceGroups.size ();
    // Baselines for resources and compiled resources, taken in the same session as the group
    // baseline.
    int initialNumberOfResourceRecords = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_DQ).size ();
    int initialNumberOfCompiledResourceRecords = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_COMPILED_DQ).size ();
    String resourceGroupName = sysProvidedRg.getResgrpName ();
    // The seeded group's mapped resources are copied into the new group, so the new group and the
    // seeded group share the same Resource rows.
    Set<Resource> sysSeededResourcesMapped = sysProvidedRg.getResgrpResourcesToGroups ();
    assertNotNull (sysSeededResourcesMapped);
    assertFalse (sysSeededResourcesMapped.isEmpty ());

    // B) Create a complex scoped resource group using the same name and resources as the SYSTEM one
    ResourceGroup newRg = WorkflowTestUtils.createResourceGroup (this.getResourceGroupNameFor (ScopeEnum.COMPLEX, resourceGroupName),
            ScopeEnum.COMPLEX.getScopeLevel (), new ArrayList<Resource> (sysSeededResourcesMapped));
    assertNotNull (newRg);

    // C) Do an explicit compile of the resources on the new resource group
    CompiledResource cr = newRg.compileResources ("testUserId", true);
    // The explicit compile, run with a fixed user id and the true flag, must yield a
    // CompiledResource row; the check at 204 counts it.
    assertNotNull (cr);

    // D) Verify the resources mapped to the new group exist
    Set<Resource> resources = newRg.getResgrpResourcesToGroups ();
    assertNotNull (resources);
    assertFalse (resources.isEmpty ());
    // The gkey is kept across the session boundary because the delete command below identifies the
    // group only by this key.
    Serializable newResourceGroupGkey = newRg.getResgrpGkey ();
    LOGGER.debug ("Created a new ResourceGroup of name " + resourceGroupName +
            " w/ gkey " + newResourceGroupGkey + " at scope " + ScopeEnum.COMPLEX.getScopeLevel () +
            " with the following mapped resources : \n");

    for (Resource resource : resources) {
      LOGGER.debug (resource.getResFileName () + " ; ");
    }

    // E) Verify the new resource group and compiled resources have been created
    assertTrue (initialNumberOfResourceGroupRecords < _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ).size ());
    // At least one compiled resource row must now exist beyond the baseline.
    assertTrue (initialNumberOfCompiledResourceRecords < _hibernateApi.findEntitiesByDomainQuery (RESOURCE_COMPILED_DQ).size ());
    endHibernate ();

    // F) Test deletion via UI delete command usage
    String userIdComplex = "workflowAddUserComplex";
    // A complex-level user holding the WORKFLOW_ADD role is found or created, and that user's
    // security context is installed before the request context.
    UserContext uc = findOrCreateUserWithWorkflowAddRoleAndInitSecurity ("workflowAddUserComplex", UserArgoField.ARGOUSER_COMPLEX);
    // The request context has to be registered before a table manager is loaded, because the
    // loaders assert that it is present.
    initUlcRequestContext (StandAloneUlcApplicationContextBootstrap.getApplicationContext (), uc);
    MockResourceGroupSharedUiTableManager tableManagerResourceGroup = loadMockResourceGroupSharedUiTableManager ("TABLE_RESOURCE_GROUP");
    // The mock manager returns a delete command that reuses the UI's submitter but does nothing on
    // post-processing, so no view refresh is attempted.
    DeleteFormDataCommand deleteCommand = (DeleteFormDataCommand)tableManagerResourceGroup.getDeleteCommand ("FORM_RESOURCE_GROUP", null);
    try {
      // Deletes by entity name and primary key array, as the UI does; any exception is turned into
      // a test failure with its message.
      deleteCommand.execute ("ResourceGroup", new Serializable[]{newResourceGroupGkey});
    } catch (Exception inE) {
      // fail ends the test, so the count checks below run only after a successful delete.
      fail (inE.getLocalizedMessage ());
    }

    startHibernate ();
    allResourceGroups = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    // The group count returns to its baseline, and the resource count stays at its baseline
    // because the shared resources remain after their group is deleted.
    assertEquals (initialNumberOfResourceGroupRecords, allResourceGroups.size ());
    assertEquals (initialNumberOfResourceRecords, _hibernateApi.findEntitiesByDomainQuery (RESOURCE_DQ).size ());
    endHibernate ();
  }


  /**
   * Ensure that the resource group of a rules validator resource bean
   * is retrieved at the proper scope.
   */
  public void testEffectiveScopingRetrievalOfRules () {
    // A) Validator bean name for name Resource Group name 'UNLADEN_DISPATCH_VALIDATION'
    String valResourceGroupName = "UNLADEN_DISPATCH_VALIDATION";
    // Bean name whose IResources instance declares the resource group name checked just below.
    final String valResourceBeanName = "unladenDispatchValidationResources";

    String[] temp = BeanFactoryUtil.beanNamesIncludingAncestors (PortalApplicationContext.getBeanFactory (), IResources.class);

    // Looks the bean up by name; the assertion ties this bean to the expected group name before
    // any scoping is tested.
    IResources resourceBean = (IResources)Roastery.getBean (valResourceBeanName);
    assertEquals (resourceBean.getResourceGroupName (), valResourceGroupName);

    // Use a system seeded resource group
    startHibernate ();
    // Resolves the validator's group before any scoped copies exist; the resolved group's name is
    // then used for the three copies.
    ResourceGroup valResourceGrp = AbstractStatelessRuleValidator.getResourceGroupByNameFor (resourceBean);
    List<ResourceGroup> allResourceGroups = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    assertFalse (allResourceGroups.isEmpty ());
    endHibernate ();
    // The size is read after the session ends from the list already loaded inside it.
    int initialNumberOfResourceGroupRecords = allResourceGroups.size ();
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = createScopedResourceGroups (initialNumberOfResourceGroupRecords, valResourceGrp.getResgrpName ());

    // B) Ensure that resource group names created w/ system seeded name are multiple
    assertTrue (verifyResourceGroupsHaveSameName (scopedResourceGroups.values ().iterator (), valResourceGrp.getResgrpName ()));

    // C) Load user context to test scoping retrieval
    UserContext uc = getOperatorUserLoggedIntoFacility ();

    // D) Now prompt a retrieval of the Resource group by name: F -> C -> O
    int prevLevel = -1;

    // Each lookup runs in a session bound to the user context, so the validator resolves the group
    // against that user's scope.
    startHibernateWithUser (uc);
    ResourceGroup rg = AbstractStatelessRuleValidator.getResourceGroupByNameFor (resourceBean);
    assertNotNull (rg);
    endHibernate ();
    // Uses the overload that takes the group already resolved; it checks the level and deletes the
    // group so the next lookup falls back one scope broader.
    prevLevel = verifySuccessiveScopedResourceGroupByName (rg, uc, valResourceGrp.getResgrpName (), prevLevel, ScopeEnum.FACILITY.getScopeLevel ().intValue ());

    startHibernateWithUser (uc);
    rg = AbstractStatelessRuleValidator.getResourceGroupByNameFor (resourceBean);
    assertNotNull (rg);
    endHibernate ();
    // With the facility copy gone, the same lookup must now return the complex copy.
    prevLevel = verifySuccessiveScopedResourceGroupByName (rg, uc, valResourceGrp.getResgrpName (), prevLevel, ScopeEnum.COMPLEX.getScopeLevel ().intValue ());

    startHibernateWithUser (uc);
    rg = AbstractStatelessRuleValidator.getResourceGroupByNameFor (resourceBean);
    assertNotNull (rg);
    endHibernate ();
    // Only the operator copy remains among the created groups, so it must be returned now.
    prevLevel = verifySuccessiveScopedResourceGroupByName (rg, uc, valResourceGrp.getResgrpName (), prevLevel, ScopeEnum.OPERATOR.getScopeLevel ().intValue ());

    // E) Test case resources cleanup
    deleteAllNonSystemWorkflowResourceGroupRecords ();
  }

  public void testSameResourceGroupNameWithDifferentScopesCreation () {
    startHibernate ();
    // Raw list because only its size and emptiness are read.
    List allResourceGroups = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    endHibernate ();
    assertNotNull (allResourceGroups);
    assertFalse (allResourceGroups.isEmpty ());
    int initialNumberOfResourceGroupRecords = allResourceGroups.size ();
    String resourceGroupName = SCOPING_UNIT_TEST_GROUP_NAME_PREFIX_SAME_NAME;
    // All three groups get the identical fixed name but different scope levels; creation asserts
    // the count rose by three.
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = createScopedResourceGroups (initialNumberOfResourceGroupRecords, resourceGroupName);

    // Reload all resource groups to ensure the three new ones have been persisted
    startHibernate ();
    allResourceGroups = HibernateApi.getInstance ().findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    endHibernate ();
    // Reloading in a fresh session confirms persistence: a baseline of 10 must now read 13.
    assertTrue (allResourceGroups.size () == (initialNumberOfResourceGroupRecords + scopedResourceGroups.size ()));
    assertTrue (verifyResourceGroupsHaveSameName (scopedResourceGroups.values ().iterator (), resourceGroupName));
    // Removes the three same-name groups so later tests start from the seeded data.
    deleteAllNonSystemWorkflowResourceGroupRecords ();
  }


  /**
   * Relies upon the user auth context scoping and the values of the system provided flag
   * to determine whether a scoped resource group is modifiable.
   * Validates that a scoped resource group is modifiable ONLY when its scope is within
   * the broadest scope allowed for the user.
   * Validates that system seeded resource groups are not
   * modifiable on any scope.
   */
  public void testScopingModifiablePermissions () {
    // Use a system seeded resource group
    startHibernate ();
    List allResourceGroups = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    assertNotNull (allResourceGroups);
    assertFalse (allResourceGroups.isEmpty ());
    int initialNumberOfResourceGroupRecords = allResourceGroups.size ();
    // Takes the first system-provided group from the list; the null check guards a list with no
    // seeded group.
    ResourceGroup systemResourceGroup = findSystemResourceGroupIn (allResourceGroups);
    assertFalse (systemResourceGroup == null);
    assertTrue (systemResourceGroup.getResgrpSystemProvided ());
    endHibernate ();
    // No name is passed, so each group gets a generated name with the prefix, a scope key and a
    // timestamp.
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = createScopedResourceGroups (initialNumberOfResourceGroupRecords);

    // A) Test at OPERATOR level
    // 1. Operator at Opr
    UserContext uc = getTestUserContextAtOpr1 ();
    // An operator user whose broadest allowed scope is its own coordinate can modify groups at
    // operator, complex and facility scope.
    uc.setBroadestAllowedScope (uc.getScopeCoordinate ());
    ensureSystemResourceGroupIsNotModifiable (systemResourceGroup, uc);
    testIfScopedResourceIsModifiable (true, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.FACILITY, uc, scopedResourceGroups);
    // 2. Operator at Fcy
    uc = getTestUserContextAtFcy111 ();
    // A user positioned at facility 111 takes its broadest allowed scope from the operator-1
    // context, so it keeps the same three grants.
    uc.setBroadestAllowedScope (getTestUserContextAtOpr1 ().getBroadestAllowedScope ());
    ensureSystemResourceGroupIsNotModifiable (systemResourceGroup, uc);
    testIfScopedResourceIsModifiable (true, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // B) Test at COMPLEX level
    // 1. Complex at Cpx
    uc = getTestUserContextAtCpx12 ();
    // A complex user limited to its own complex cannot modify the broader operator group but can
    // modify the complex and facility groups.
    uc.setBroadestAllowedScope (uc.getScopeCoordinate ());
    ensureSystemResourceGroupIsNotModifiable (systemResourceGroup, uc);
    testIfScopedResourceIsModifiable (false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.FACILITY, uc, scopedResourceGroups);
    // 2. Complex at Fcy
    uc = getTestUserContextAtFcy121 ();
    // Positioned at a facility but bounded by the complex coordinate, the user gets the same
    // results as the complex user.
    uc.setBroadestAllowedScope (getTestUserContextAtCpx12 ().getScopeCoordinate ());
    ensureSystemResourceGroupIsNotModifiable (systemResourceGroup, uc);
    testIfScopedResourceIsModifiable (false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // C) Test at FACILITY level
    // 1. Fcy at Fcy
    uc = getTestUserContextAtFcy211 ();
    // With facility as the broadest scope, only the facility group is modifiable; operator and
    // complex are broader.
    uc.setBroadestAllowedScope (uc.getScopeCoordinate ());
    ensureSystemResourceGroupIsNotModifiable (systemResourceGroup, uc);
    testIfScopedResourceIsModifiable (false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (false, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.FACILITY, uc, scopedResourceGroups);
    // 2. Fcy at Yrd
    uc = getTestUserContextAtYrd2111 ();
    // A yard user bounded by facility 211 gets the facility user's results, since the bound
    // decides and not the position.
    uc.setBroadestAllowedScope (getTestUserContextAtFcy211 ().getScopeCoordinate ());
    ensureSystemResourceGroupIsNotModifiable (systemResourceGroup, uc);
    testIfScopedResourceIsModifiable (false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (false, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // D) Test at YARD level
    // 1. Yrd at Yrd
    uc = getTestUserContextAtYrd2111 ();
    // A yard-bound user is narrower than all three created scopes, so none of the groups is
    // modifiable.
    uc.setBroadestAllowedScope (uc.getScopeCoordinate ());
    ensureSystemResourceGroupIsNotModifiable (systemResourceGroup, uc);
    testIfScopedResourceIsModifiable (false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (false, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable (false, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // E) Test case resources cleanup
    deleteAllNonSystemWorkflowResourceGroupRecords ();
  }

  public void manualTestUserWorkflowCreatePrivs () {
    String userIdYard = "workflowAddUserYard";
    String userIdComplex = "workflowAddUserComplex";

    // Each step installs a fresh request context for a found-or-created user at one level, so the
    // table managers check grants against that user.
    initUlcRequestContext (StandAloneUlcApplicationContextBootstrap.getApplicationContext (), findOrCreateUserWithWorkflowAddRoleAndInitSecurity ("workflowAddUserComplex", UserArgoField.ARGOUSER_COMPLEX));
    // The prefix selects the single manager bean whose name starts with
    // "resourceGroupSharedUiManager".
    DefaultSharedUiTableManager tableManagerResourceGroup = loadTableManager ("TABLE_RESOURCE_GROUP", "resourceGroup");
    DefaultSharedUiTableManager tableManagerResource = loadTableManager ("TABLE_RESOURCE", "resource");
    assertTrue (tableManagerResourceGroup.isGrantedBySecurity (FrameworkUserActions.CREATE));
    assertTrue (tableManagerResource.isGrantedBySecurity (FrameworkUserActions.CREATE));

    initUlcRequestContext (StandAloneUlcApplicationContextBootstrap.getApplicationContext (), findOrCreateUserWithWorkflowAddRoleAndInitSecurity ("workflowAddUserFacility", UserArgoField.ARGOUSER_FACILITY));
    // A facility-level user must be granted create on both tables.
    tableManagerResourceGroup = loadTableManager ("TABLE_RESOURCE_GROUP", "resourceGroup");
    tableManagerResource = loadTableManager ("TABLE_RESOURCE", "resource");
    assertTrue (tableManagerResourceGroup.isGrantedBySecurity (FrameworkUserActions.CREATE));
    assertTrue (tableManagerResource.isGrantedBySecurity (FrameworkUserActions.CREATE));

    initUlcRequestContext (StandAloneUlcApplicationContextBootstrap.getApplicationContext (), findOrCreateUserWithWorkflowAddRoleAndInitSecurity ("workflowAddUserOperator", UserArgoField.ARGOUSER_OPERATOR));
    // An operator-level user must also be granted create on both tables.
    tableManagerResourceGroup = loadTableManager ("TABLE_RESOURCE_GROUP", "resourceGroup");
    tableManagerResource = loadTableManager ("TABLE_RESOURCE", "resource");
    assertTrue (tableManagerResourceGroup.isGrantedBySecurity (FrameworkUserActions.CREATE));
    assertTrue (tableManagerResource.isGrantedBySecurity (FrameworkUserActions.CREATE));

    // Yard level user who should not have create new resource form action available
    // for resource group form, but still allowed to create new resource
    initUlcRequestContext (StandAloneUlcApplicationContextBootstrap.getApplicationContext (), findOrCreateUserWithWorkflowAddRoleAndInitSecurity ("workflowAddUserYard", UserArgoField.ARGOUSER_YARD));
    // The managers are reloaded under the yard user's context before their grants are checked.
    tableManagerResourceGroup = loadTableManager ("TABLE_RESOURCE_GROUP", "resourceGroup");
    tableManagerResource = loadTableManager ("TABLE_RESOURCE", "resource");

    // Yard level user should not have right to create new resource group record
    assertFalse (tableManagerResourceGroup.isGrantedBySecurity (FrameworkUserActions.CREATE));
    // However, Yard level user should have the right to create new resource record
    assertTrue (tableManagerResource.isGrantedBySecurity (FrameworkUserActions.CREATE));
  }

  // ---------------
  //
  // Private methods
  //
  // ---------------

  private void testIfScopedResourceIsModifiable (boolean inExpectedModifiable,
                                                 ScopeEnum inScopeEnum,
                                                 UserContext inUserContext,
                                                 Map<ScopeEnum, ResourceGroup> inScopedResourceGroups) {
    // AccessUtils gets the system-provided and scope-level field ids together with the entity name
    // and gkey; the group for the given scope is read from the map filled by
    // createScopedResourceGroups.
    AccessUtils.AccessReturnType modifiable = AccessUtils.checkIfScopedEntityIsModifiable (WorkflowField.RESGRP_SYSTEM_PROVIDED, inUserContext,
            "ResourceGroup",
            inScopedResourceGroups.get (inScopeEnum).getResgrpGkey (), WorkflowField.RESGRP_SCOPE_LEVEL);
    // Only the MODIFIABLE result counts as modifiable; every other return value is treated as not
    // modifiable.
    assertEquals (inExpectedModifiable, modifiable.equals (AccessUtils.AccessReturnType.MODIFIABLE));
  }

  private void ensureSystemResourceGroupIsNotModifiable (ResourceGroup inSystemResourceGroup,
                                                         UserContext inUserContext) {
    // Precondition: this check is meaningful only for a group flagged as system provided.
    assertTrue (inSystemResourceGroup.getResgrpSystemProvided ());
    AccessUtils.AccessReturnType modifiable = AccessUtils.checkIfScopedEntityIsModifiable (WorkflowField.RESGRP_SYSTEM_PROVIDED, inUserContext, "ResourceGroup",
            inSystemResourceGroup.getResgrpGkey (), WorkflowField.RESGRP_SCOPE_LEVEL);
    // Passes for any access result other than MODIFIABLE, whatever the user's scope.
    assertFalse (modifiable.equals (AccessUtils.AccessReturnType.MODIFIABLE));
  }


  /**
   * Must run inside an open session, because it queries Resource rows through HibernateApi;
   * createScopedResourceGroups calls it within its own session.
   */
  private List<Resource> loadSystemSeededResources () {
    List<Resource> resources = new ArrayList<Resource> ();
    String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors (PortalApplicationContext.getBeanFactory (), IResources.class);
    assertFalse ("No system seeded bean defined for workflow group/resources", beanNames.length == 0);
    // Only the first IResources bean name the factory reports is used, so the result depends on
    // the order of bean names.
    String systemSeededGroupName = beanNames[0];
    IResources resourceBean = (IResources)Roastery.getBean (systemSeededGroupName);
    assertNotNull ("Bean for name " + systemSeededGroupName + " was not expected to be null", resourceBean);
    assertNotNull ("Expected Map of system resources not found", resourceBean.getResources ());
    assertFalse ("Expected Map of system resources not found", resourceBean.getResources ().entrySet ().isEmpty ());
    // Map keys are resource names, and each one is matched against the Resource name field.
    for (Map.Entry<String, String> resourceEntry : resourceBean.getResources ().entrySet ()) {
      String resourceName = resourceEntry.getKey ();
      String resourceType = resourceEntry.getValue ();
      // skip resource beans executed from the classpath
      if (resourceBean.getExecutionType ().equals (IResources.ExecutionType.CLASSPATH)) {
        continue;
      }
      // skip resource beans marked as test only
      if (resourceBean.isTestResource ()) {
        LOGGER.debug ("Skipping loading provided Workflow Resource bean " + resourceBean + " because it has been marked as a test only resource");
        continue;
      }
      // Exact match on the resource name; when several rows match, the first one is used.
      DomainQuery domainQuery = QueryUtils.createDomainQuery ("Resource").
              addDqPredicate (PredicateFactory.eq (WorkflowField.RES_NAME, resourceName));
      List resourceEntities = HibernateApi.getInstance ().findEntitiesByDomainQuery (domainQuery);
      if (resourceEntities.isEmpty ()) {
        fail ("No system seeded workflow resources found for group " + resourceName);
        continue;
      }
      Resource resource = (Resource)resourceEntities.get (0);
      resources.add (resource);
    }

    return resources;
  }

  /**
   * Returns the first system-provided group; it returns null for an empty list, when no group is
   * flagged, or at the first element that is not a ResourceGroup.
   */
  private ResourceGroup findSystemResourceGroupIn (List inResourceGroups) {
    for (Object entity : inResourceGroups) {
      if (entity instanceof ResourceGroup) {
        ResourceGroup candidate = (ResourceGroup)entity;
        if (candidate.getResgrpSystemProvided ()) {
          return candidate;
        }
      } else {
        LOGGER.debug ("Lists of entities are not of type ResourceGroup, unable to locate system resources");
        return null;
      }
    }
    return null;
  }

  /**
   * Opens its own session and deletes each group whose name matches a like predicate built from
   * the generated-name prefix.
   */
  private void deleteAllUnitTestWorkflowResourceGroupRecords () {
    startHibernate ();
    List<ResourceGroup> groupsToDelete = _hibernateApi.findEntitiesByDomainQuery (RESOURCE_GROUP_DQ.
            addDqPredicate (PredicateFactory.like (WorkflowField.RESGRP_NAME, SCOPING_UNIT_TEST_GROUP_NAME_PREFIX)));
    for (ResourceGroup groupToDelete : groupsToDelete) {
      _hibernateApi.delete (groupToDelete, true);
    }
    endHibernate ();
  }

  /**
   * Clears persisted non-system workflow and rules artifacts in a session of its own, so callers
   * must have ended any session they opened.
   */
  private void deleteAllNonSystemWorkflowResourceGroupRecords () {
    startHibernate ();
    WorkflowTestUtils.deleteAllPersistedWorkflowAndRulesArtifacts (true);
    endHibernate ();
  }

  /**
   * Reloads the group by key in a new session, because the instance the caller holds came from a
   * session that is already closed.
   */
  private void deleteResourceGroupRecord (Serializable inToDeleteGkey) {
    startHibernate ();
    ResourceGroup inToDelete = (ResourceGroup)_hibernateApi.get (ResourceGroup.class, inToDeleteGkey);
    inToDelete.deleteWithAssociatedArtifacts (false);
    endHibernate ();
  }

  /**
   * Deletes groups one by one in one session; the first exception is logged at debug level and
   * stops the loop, and the session is still ended.
   */
  private void deleteResourceGroupRecords (Iterator<ResourceGroup> inToDelete, int inExpectedCountAfterDeletion) {
    startHibernate ();
    try {
      while (inToDelete.hasNext ()) {
        ResourceGroup toDelete = inToDelete.next ();
        LOGGER.debug ("Deleting " + toDelete);
        _hibernateApi.delete (toDelete, true);
      }
    } catch (Exception e) {
      LOGGER.debug (e.getLocalizedMessage ());
    }
    endHibernate ();
  }

  /**
   * Verifies that all resource groups contained are of particular name.
   */
  private boolean verifyResourceGroupsHaveSameName (Iterator<ResourceGroup> inToVerify, String inExpectedName) {
    // An empty iterator yields true; the first name that differs yields false; the expected name
    // must be non-null because equals is called on it.
    while (inToVerify.hasNext ()) {
      if (!inExpectedName.equals (inToVerify.next ().getResgrpName ())) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null name makes each of the three groups get its own generated name.
   */
  private Map<ScopeEnum, ResourceGroup> createScopedResourceGroups (int inInitialNumberOfResourceGroupRecords) {
    return createScopedResourceGroups (inInitialNumberOfResourceGroupRecords, null);
  }

  /**
   * Creates the operator, complex and facility groups in one session, each mapped to a fresh load
   * of the seeded resources, and keys the map by scope so callers can fetch a group by its level.
   */
  private Map<ScopeEnum, ResourceGroup> createScopedResourceGroups (int inInitialNumberOfResourceGroupRecords, String inName) {
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = new HashMap<ScopeEnum, ResourceGroup> ();
    startHibernate ();
    scopedResourceGroups.put (ScopeEnum.OPERATOR, WorkflowTestUtils.createResourceGroup (getResourceGroupNameFor (ScopeEnum.OPERATOR, inName),
            ScopeEnum.OPERATOR.getScopeLevel (), loadSystemSeededResources ()));
    scopedResourceGroups.put (ScopeEnum.COMPLEX, WorkflowTestUtils.createResourceGroup (getResourceGroupNameFor (ScopeEnum.COMPLEX, inName),
            ScopeEnum.COMPLEX.getScopeLevel (), loadSystemSeededResources ()));
    scopedResourceGroups.put (ScopeEnum.FACILITY, WorkflowTestUtils.createResourceGroup (getResourceGroupNameFor (ScopeEnum.FACILITY, inName),
            ScopeEnum.FACILITY.getScopeLevel (), loadSystemSeededResources ()));
    // Flushing writes the three new rows before the count query runs, so a baseline of 20 reads
    // 23.
    _hibernateApi.flush ();
    List entities = HibernateApi.getInstance ().findEntitiesByDomainQuery (RESOURCE_GROUP_DQ);
    assertTrue (entities.size () == (inInitialNumberOfResourceGroupRecords + scopedResourceGroups.size ()));
    endHibernate ();
    return scopedResourceGroups;
  }

  /**
   * Null gives the prefix, "_", the scope's description key and the current milliseconds, so names
   * differ by scope and between runs; a non-null name is returned unchanged and shared by all
   * scopes.
   */
  private String getResourceGroupNameFor (ScopeEnum inScopeEnum, String inAlternativeName) {
    if (inAlternativeName == null) {
      return SCOPING_UNIT_TEST_GROUP_NAME_PREFIX + "_" + inScopeEnum.getDescriptionResKey () + System.currentTimeMillis ();
    }
    return inAlternativeName;
  }

  /**
   * Runs in a yard-positioned session and deletes system-provided groups before system-provided
   * resources.
   */
  private void deleteAllSystemWorkflowResources () {
    startHibernateAtYard1111 ();
    DomainQuery domainQuery = QueryUtils.createDomainQuery ("ResourceGroup");
    List<ResourceGroup> resourceGroups = HibernateApi.getInstance ().findEntitiesByDomainQuery (domainQuery);
    for (ResourceGroup resourceGroup : resourceGroups) {
      if (resourceGroup.getResgrpSystemProvided ()) {
        HibernateApi.getInstance ().delete (resourceGroup, true);
      }
    }
    domainQuery = QueryUtils.createDomainQuery ("Resource");
    List<Resource> resources = HibernateApi.getInstance ().findEntitiesByDomainQuery (domainQuery);
    for (Resource resource : resources) {
      if (resource.getResSystemProvided ()) {
        HibernateApi.getInstance ().delete (resource, true);
      }
    }
    endHibernate ();
  }


  /**
   * Positions the user at facility 111 while letting the broadest scope reach operator 1, so
   * effective lookups can span facility, complex and operator.
   */
  private UserContext getOperatorUserLoggedIntoFacility () {
    UserContext uc = getTestUserContextAtFcy111 ();
    uc.setBroadestAllowedScope (getTestUserContextAtOpr1 ().getScopeCoordinate ());
    return uc;
  }

  /**
   * Each builder extends the one above it, so the yard map holds operator, complex, facility and
   * yard values, four entries in all.
   */
  private Map<MetafieldId, Object> getFieldValuesToYard () {
    Map<MetafieldId, Object> inFieldValues = getFieldValuesToFacility ();
    inFieldValues.put (UserArgoField.ARGOUSER_YARD, getYrd1111 ());
    return inFieldValues;
  }

  /**
   * The facility map holds operator, complex and facility values.
   */
  private Map<MetafieldId, Object> getFieldValuesToFacility () {
    Map<MetafieldId, Object> inFieldValues = getFieldValuesToComplex ();
    inFieldValues.put (UserArgoField.ARGOUSER_FACILITY, getFcy111 ());
    return inFieldValues;
  }

  /**
   * The complex map holds operator and complex values.
   */
  private Map<MetafieldId, Object> getFieldValuesToComplex () {
    Map<MetafieldId, Object> inFieldValues = getFieldValuesToOperator ();
    inFieldValues.put (UserArgoField.ARGOUSER_COMPLEX, getCpx11 ());
    return inFieldValues;
  }

  /**
   * The base of the chain, holding only the operator value.
   */
  private Map<MetafieldId, Object> getFieldValuesToOperator () {
    Map<MetafieldId, Object> inFieldValues = new HashMap<MetafieldId, Object> ();
    inFieldValues.put (UserArgoField.ARGOUSER_OPERATOR, getOpr1 ());
    return inFieldValues;
  }

  /**
   * The scope field chooses how many levels the user is bound to; a field other than the four
   * handled leaves the map null, and the assertion then fails.
   */
  private BaseUser createUserWithRole (@NotNull String inUserId, MetafieldId inUserArgoFieldMetafieldId) {
    String userRoleName = "Workflow";
    ArgoUser user = ArgoUser.createArgoUser (inUserId, inUserId, "firstName", "lastName");
    Map<MetafieldId, Object> inFieldValues = null;
    if (UserArgoField.ARGOUSER_YARD.equals (inUserArgoFieldMetafieldId)) {
      inFieldValues = getFieldValuesToYard ();
    } else if (UserArgoField.ARGOUSER_COMPLEX.equals (inUserArgoFieldMetafieldId)) {
      inFieldValues = getFieldValuesToComplex ();
    } else if (UserArgoField.ARGOUSER_FACILITY.equals (inUserArgoFieldMetafieldId)) {
      inFieldValues = getFieldValuesToFacility ();
    } else if (UserArgoField.ARGOUSER_OPERATOR.equals (inUserArgoFieldMetafieldId)) {
      inFieldValues = getFieldValuesToOperator ();
    }

    assertNotNull (inFieldValues);
    for (Map.Entry<MetafieldId, Object> metafieldIdObjectEntry : inFieldValues.entrySet ()) {
      user.setFieldValue (metafieldIdObjectEntry.getKey (), metafieldIdObjectEntry.getValue ());
    }
    // Sets the user's list choice to USER along with the scope fields.
    user.setFieldValue (UserArgoField.ARGOUSER_MY_LIST_CHOICE, KeySetOwnerEnum.USER);
    // The "Workflow" role is reused when it already exists; WORKFLOW_ADD is added and the role is
    // tied to operator 1.
    ArgoSecRole userRole = ArgoSecRole.findOrCreateSecRole (userRoleName);
    userRole.addPrivilege (WorkflowPrivs.WORKFLOW_ADD);
    userRole.setArgroleOperator (getOpr1 ());
    // The role is saved before the user that references it, and the flush writes both before the
    // caller reads the user's gkey and scope.
    HibernateApi.getInstance ().save (userRole);
    Set<SecRole> roles = new HashSet<SecRole> ();
    roles.add (userRole);
    user.setBuserRoleList (roles);
    HibernateApi.getInstance ().save (user);
    HibernateApi.getInstance ().flush ();
    return user;
  }

  /**
   * userGkey and userScopeCoords are taken from the found or newly created user. The reload
   * below needs that gkey.
   */
  private UserContext findOrCreateUserWithWorkflowAddRoleAndInitSecurity (@NotNull String inUserId, MetafieldId inUserArgoFieldMetafieldId) {
    Long userGkey = null;
    ScopeCoordinates userScopeCoords = null;
    DefaultSecureContext secureContext = null;
    // First session: finds the user by id or creates it, and captures its gkey and broadest scope
    // for use after the session ends.
    startHibernateAtYard1111 ();
    BaseUser user = ArgoUser.findBaseUser (inUserId);
    if (user == null) {
      user = createUserWithRole (inUserId, inUserArgoFieldMetafieldId);
      assertNotNull (user);
    }
    userGkey = user.getBuserGkey ();
    userScopeCoords = user.getBroadestAllowedScope ();
    assertNotNull (userScopeCoords);
    endHibernate ();


    // Second session: reloads the user by gkey and installs a secure context whose authentication
    // wraps that user.
    startHibernateAtYard1111 ();
    BaseUser userReloaded = (BaseUser)HibernateApi.getInstance ().get (BaseUser.class, userGkey);
    assertNotNull (userReloaded);
    SecuritySessionID sid = new SecuritySessionID ();
    secureContext = DefaultSecureContext.create (sid);
    secureContext.setAuthentication (new TestUserAuthentication (userReloaded));
    ISecurityContextManager securityContextManager = (ISecurityContextManager)PortalApplicationContext.getBean ("securityContextManager");
    securityContextManager.setSecureContext (secureContext);
    endHibernate ();

    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider)PortalApplicationContext.getBean ("userContextProvider");
    // The user context is built from the gkey, id and scope captured earlier, and is tagged with
    // the secure context's session id so the two match.
    UserContext userContext = contextProvider.createUserContext (userGkey, inUserId, userScopeCoords);
    userContext.setSecuritySessionId (secureContext.getSecuritySessionId ());
    assertNotNull (userContext.getScopeCoordinate ());
    // Bounds the user to its own position, as the scope tests do for their same-level cases.
    userContext.setBroadestAllowedScope (userContext.getScopeCoordinate ());

    return userContext;
  }

  /**
   * Lists the table-manager beans visible from the request context's bean factory, keeps those
   * whose name starts with the prefix followed by "SharedUiManager", and requires exactly one
   * match; "resource" therefore selects "resourceSharedUiManager…" and not the resource group
   * bean.
   */
  private DefaultSharedUiTableManager loadTableManager (@NotNull String inVariformId, @NotNull final String inBeanNamePrefix) {
    RequestContext rc = PresentationContextUtils.getRequestContext ();
    assertNotNull (rc);
    List<String> beans = Arrays.asList (BeanFactoryUtil.beanNamesForTypeIncludingAncestors (
            rc.getListableBeanFactory (), DefaultSharedUiTableManager.class, true, false));
    Collection<String> filteredBeans = Collections2.filter (beans, new Predicate<String> () {
      public boolean apply (String inS) {
        return inS.startsWith (inBeanNamePrefix + "SharedUiManager");
      }
    });

    assertEquals (1, filteredBeans.size ());
    String targetBeanName = filteredBeans.iterator ().next ();
    DefaultSharedUiTableManager rgTableManager = (DefaultSharedUiTableManager)PresentationContextUtils.getRequestContext ().getBean (targetBeanName);
    assertNotNull (rgTableManager);

    // Loads the TABLE variform definition for the given id from the database-backed helper and
    // initializes the manager with the stub controller.
    TableVariform table = (TableVariform)(
            new DbBackedVariformFormHelper ()).
            getVariformDefinition (VariformTypeEnum.TABLE, inVariformId);
    rgTableManager.initialize (table, getMockTableViewController ());
    return rgTableManager;
  }

  /**
   * Builds the mock manager directly instead of taking it from the bean factory, but still
   * requires a registered request context.
   */
  private MockResourceGroupSharedUiTableManager loadMockResourceGroupSharedUiTableManager (@NotNull String inVariformId) {
    RequestContext rc = PresentationContextUtils.getRequestContext ();
    assertNotNull (rc);

    MockResourceGroupSharedUiTableManager tm = new MockResourceGroupSharedUiTableManager ();
    TableVariform table = (TableVariform)(
            new DbBackedVariformFormHelper ()).
            getVariformDefinition (VariformTypeEnum.TABLE, inVariformId);
    tm.initialize (table, getMockTableViewController ());

    return tm;

  }

  /**
   * The mock's only change is the delete command it hands out.
   */
  class MockResourceGroupSharedUiTableManager extends ResourceGroupSharedUiTableManager {

    public IDeleteFormDataCommand getDeleteCommand (String inFormId, Map inArgs) {
      // Casts the entity delete command to the show-delete-form command and pulls out the inner
      // delete command's submitter, so the mock submits exactly as the UI would; any other type
      // fails the cast.
      ResourceGroupShowDeleteFormCommand delFormCcommand = (ResourceGroupShowDeleteFormCommand)getEntityDeleteCommand (inFormId, inArgs);
      DeleteFormDataCommand delCommand = (DeleteFormDataCommand)delFormCcommand.getDeleteCommand ();
      DeleteFormDataCommand.IDeleteSubmitter deleteSubmitter = delCommand.getSubmitter ();
      return new MockDeleteFormDataCommand (deleteSubmitter);
    }
  }

  /**
   * Using this stub to test deletion of Workflow Resource group record in the same manner as the UI.
   */
  class MockDeleteFormDataCommand extends DeleteFormDataCommand {

    /**
     * Reusing the UI submitter makes the delete run through the same submit path as the form.
     */
    MockDeleteFormDataCommand (IDeleteSubmitter inIDeleteSubmitter) {
      setSubmitter (inIDeleteSubmitter);
    }

    public void postProcessDelete (String inEntityName, Serializable[] inPrimaryKeys, BizResponse[] inResponses) {
      // intentionally empty: skips the post-delete processing
    }
  }

  /**
   * Every method of the stub either does nothing or returns null or false, so a manager
   * initialized with it is bound to no live view.
   */
  private ITableController getMockTableViewController () {
    return new ITableController () {
      @Nullable
      public IEntityCommand getCommand (UserAction inAction) {
        return null;
      }

      public boolean refresh () {
        return false;
      }

      public void enableActionElements (UserAction inUserAction, boolean inEnable) {
      }

      public void clearRowsSelection () {
      }

      public Date getLastRefreshTimestamp () {
        return null;
      }

      public void setLastRefreshTimestamp (Date inDate) {
      }

      public List<IBaseCommand> getEnabledActionCommandsForCurrentSelection () {
        return null;
      }

      @Nullable
      public ECommand getCommand (@NotNull String inUserActionId) {
        return null;
      }

      public void dispose () {
      }
    };
  }

  /**
   * Registers a ULC request context for the user with the request context manager; both
   * table-manager loaders read it back and assert it is present, so this call must come first.
   */
  private RequestContext initUlcRequestContext (ListableBeanFactory inListableBeanFactory, UserContext inUserContext) {
    RequestContext rc = new DefaultUlcRequestContext (inListableBeanFactory, inUserContext);
    IRequestContextManager rcMgr = (IRequestContextManager)PortalApplicationContext.getBean ("requestContextManager");
    rcMgr.setContext (rc);
    return rc;
  }

  /**
   * The facade lookup runs before the session opens; the group must not be system provided, must
   * differ from the previous level and must equal the expected level, and it is then deleted so
   * the next lookup falls back one scope broader.
   */
  private int verifySuccessiveScopedResourceGroupByName (UserContext inUc, String inResourceGroupName, int inPrevLevel, int inExpectedScopeLevel) {
    ResourceGroup scopedResourceGroup = getScopedResourceGroupByName (inUc, inResourceGroupName);
    startHibernateWithUser (inUc);
    assertNotNull (scopedResourceGroup);
    assertFalse (scopedResourceGroup.getResgrpSystemProvided ());
    int level = scopedResourceGroup.getScopeLevel ();
    assertNotSame (level, inPrevLevel);
    assertEquals (inExpectedScopeLevel, level);
    Serializable rgGkey = scopedResourceGroup.getPrimaryKey ();
    endHibernate ();
    deleteResourceGroupRecord (rgGkey);
    return level;
  }

  /**
   * Same checks and delete as the overload above, for a group the caller has already resolved.
   */
  private int verifySuccessiveScopedResourceGroupByName (@NotNull ResourceGroup inScopedResourceGroup,
                                                         UserContext inUc,
                                                         String inResourceGroupName,
                                                         int inPrevLevel,
                                                         int inExpectedScopeLevel) {
    startHibernateWithUser (inUc);
    assertNotNull (inScopedResourceGroup);
    assertFalse (inScopedResourceGroup.getResgrpSystemProvided ());
    int level = inScopedResourceGroup.getScopeLevel ();
    assertNotSame (level, inPrevLevel);
    assertEquals (inExpectedScopeLevel, level);
    Serializable rgGkey = inScopedResourceGroup.getPrimaryKey ();
    endHibernate ();
    deleteResourceGroupRecord (rgGkey);
    return level;
  }

  /**
   * Retrieves the effective scoped resource group of the given name via the workflow biz facade.
   */
  private ResourceGroup getScopedResourceGroupByName (@NotNull UserContext inUserContext, @NotNull String inResourceGroupName) {
    // A Resources object that carries only the group name serves as the query; the facade resolves
    // the effective group for that user context.
    Resources resources = new Resources ();
    resources.setResourceGroupName (inResourceGroupName);
    IWorkflowBizFacade facade = (IWorkflowBizFacade)PortalApplicationContext.getBean ("workflowBizFacade");
    return facade.findEffectiveScopedResourceGroup (inUserContext, resources);
  }

  /**
   * Minimal authentication for the test user: authorities come from a DefaultNavisUserDetails
   * built around the user, it always reports itself authenticated, and it has no credentials or
   * details.
   */
  class TestUserAuthentication implements Authentication {
    private UserDetails _userDetails;

    public String getName () {
      return "";
    }

    @Nullable
    public GrantedAuthority[] getAuthorities () {
      // Delegates to the user details, so the granted authorities follow the roles assigned to the
      // user.
      return _userDetails.getAuthorities ();
    }

    @Nullable
    public Object getCredentials () {
      return null;
    }

    @Nullable
    public Object getDetails () {
      return null;
    }

    public Object getPrincipal () {
      // The principal is the user details object, the same object that supplies the authorities.
      return _userDetails;
    }

    public boolean isAuthenticated () {
      return true;
    }

    public void setAuthenticated (boolean inIsAuthenticated) {

    }

    /**
     * Wraps the reloaded user once at construction; later changes to the user's roles are visible
     * only if the details object reads them from the user.
     */
    TestUserAuthentication (BaseUser inUser) {
      _userDetails = new DefaultNavisUserDetails (inUser);
    }
  }
}
