package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowField;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;
import com.talbero.workflow.portal.util.AccessUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A suite of JUnit unit tests for {@link com.talbero.workflow.business.model.ResourceGroup} scoping that directly
 * test the database queries and data objects.
 */
public class ControlWorkflowScopingSaTestSuite extends BaseArgoTestCase {

  public ControlWorkflowScopingSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Initializes the workflow lifecycle in standalone faceless mode before opening Hibernate, then
   * requires seeded Resource and ResourceGroup rows; the tests below that look up a
   * system-provided group fail without them.
   */
  public void testBeforeClass() {

    ILifecycleService workflowLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("workflowLifecycleService");
    workflowLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
    startHibernate();

    DomainQuery dq = QueryUtils.createDomainQuery("Resource");
    assertFalse(HibernateApi.getInstance().findCountByDomainQuery(dq) == 0);

    dq = QueryUtils.createDomainQuery("ResourceGroup");
    int count = HibernateApi.getInstance().findCountByDomainQuery(dq);
    assertFalse(count == 0);
    endHibernate();
  }

  /**
   * Tests that the following are true when the effective scoped {@link ResourceGroup}
   *  query, {@link IWorkflowBizFacade#findEffectiveScopedResourceGroup(UserContext, Resources)} , is called.
   *
   * <ol>
   * <li>The actual query that retrieves the effective scoped resource group is ran into
   * the database. </li>
   * <li>Only one effective scoped resource group is found when multiple resource groups with the same
   * name exist for different scopes.</li>
   * <li>The effective scoped resource group returned is itself NOT a system provided resource group but rather
   * found after traversing the scoping hierarchy until a suitable {@link ResourceGroup} is found or non can be found
   * </li>
   * </ol>
   */
  public void testEffectiveScopingRetrieval() {

    startHibernate();
    // This count is the baseline that createScopedResourceGroups checks the new row count against.
    List<ResourceGroup> allResourceGroups = _hibernateApi.findEntitiesByDomainQuery(RESOURCE_GROUP_DQ);
    // get a system provided resource group...
    ResourceGroup sysProvidedRg = null;
    for (ResourceGroup rg : allResourceGroups) {
      if (rg.getResgrpSystemProvided()) {
        sysProvidedRg = rg;
        break;
      }
    }
    assertNotNull(sysProvidedRg);
    int initialNumberOfResourceGroupRecords = allResourceGroups.size();
    String resourceGroupName = sysProvidedRg.getResgrpName();
    // Reusing the system group's name gives three non-system groups that share one name at
    // operator, complex and facility scope, so the lookup has to choose among them by scope.
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups =
        createScopedResourceGroups(initialNumberOfResourceGroupRecords, sysProvidedRg.getResgrpName());
    endHibernate();
    assertTrue(verifyResourceGroupsHaveSameName(scopedResourceGroups.values().iterator(), resourceGroupName));

    // The user sits at facility scope with operator 1 as its broadest scope, so all three created
    // groups are reachable.
    UserContext uc = getOperatorUserLoggedIntoFacility();
    // Starts at -1, which matches no scope level, so the first check cannot match it.
    int prevLevel = -1;
    // The order matters. Each call deletes the group it found, so the next lookup of the same name
    // falls back to the next broader scope: facility, then complex, then operator.
    prevLevel = verifySuccessiveScopedResourceGroupByName(uc, resourceGroupName, prevLevel, ScopeEnum.FACILITY.getScopeLevel().intValue());
    prevLevel = verifySuccessiveScopedResourceGroupByName(uc, resourceGroupName, prevLevel, ScopeEnum.COMPLEX.getScopeLevel().intValue());
    prevLevel = verifySuccessiveScopedResourceGroupByName(uc, resourceGroupName, prevLevel, ScopeEnum.OPERATOR.getScopeLevel().intValue());

    // The verify calls have already deleted these groups; deleteResourceGroupRecords logs any
    // exception from deleting them again at debug level and goes on.
    deleteResourceGroupRecords(scopedResourceGroups.values().iterator(), initialNumberOfResourceGroupRecords);
  }

  public void testSameResourceGroupNameWithDifferentScopesCreation() {
    startHibernate();
    List allResourceGroups = _hibernateApi.findEntitiesByDomainQuery(RESOURCE_GROUP_DQ);
    endHibernate();
    assertNotNull(allResourceGroups);
    assertFalse(allResourceGroups.isEmpty());
    int initialNumberOfResourceGroupRecords = allResourceGroups.size();
    // With a fixed name, all three scoped groups get the same name instead of generated ones.
    String resourceGroupName = "SCOPING_TEST_SAME_NAME";

    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = createScopedResourceGroups(initialNumberOfResourceGroupRecords, resourceGroupName);
    startHibernate();
    allResourceGroups = HibernateApi.getInstance().findEntitiesByDomainQuery(RESOURCE_GROUP_DQ);
    endHibernate();
    // This count is read again in a new session, so it checks that the rows saved by
    // createScopedResourceGroups are still there after that session ended.
    assertTrue(allResourceGroups.size() == initialNumberOfResourceGroupRecords + scopedResourceGroups.size());
    assertTrue(verifyResourceGroupsHaveSameName(scopedResourceGroups.values().iterator(), resourceGroupName));

    deleteResourceGroupRecords(scopedResourceGroups.values().iterator(), initialNumberOfResourceGroupRecords);
  }

  /**
   *  This unit test will assert that various scopes can or can not modifiy {@link ResourceGroup}
   *  entities created at some scope using the AccessUtils.
   */
  public void testScopingModifiablePermissions() {

    startHibernate();
    List allResourceGroups = _hibernateApi.findEntitiesByDomainQuery(RESOURCE_GROUP_DQ);
    assertNotNull(allResourceGroups);
    assertFalse(allResourceGroups.isEmpty());
    int initialNumberOfResourceGroupRecords = allResourceGroups.size();
    ResourceGroup systemResourceGroup = findSystemResourceGroupIn(allResourceGroups);
    assertFalse(systemResourceGroup == null);
    assertTrue(systemResourceGroup.getResgrpSystemProvided());
    endHibernate();
    // No name is passed, so each group gets its own generated, timestamped name.
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = createScopedResourceGroups(initialNumberOfResourceGroupRecords);

    UserContext uc;
    //Test user at OPERATOR Level1...
    uc = getTestUserContextAtOpr1();
    // Setting the broadest scope to the user's own coordinate limits the user to its own scope.
    uc.setBroadestAllowedScope(uc.getScopeCoordinate());
    ensureSystemResourceGroupIsNotModifiable(systemResourceGroup, uc);
    testIfScopedResourceIsModifiable(true, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // Test user at FACILITY but with LEVEL 1 from OPERATOR...
    uc = getTestUserContextAtFcy111();
    // This takes the operator context's broadest allowed scope, not its coordinate, unlike the
    // cases below.
    uc.setBroadestAllowedScope(getTestUserContextAtOpr1().getBroadestAllowedScope());//broad level...
    ensureSystemResourceGroupIsNotModifiable(systemResourceGroup, uc);
    testIfScopedResourceIsModifiable(true, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // Test user at COMPLEX LEVEL 1/2
    uc = getTestUserContextAtCpx12();
    // A complex-level user cannot modify the operator group above it, but can modify complex and
    // facility groups.
    uc.setBroadestAllowedScope(uc.getScopeCoordinate());
    ensureSystemResourceGroupIsNotModifiable(systemResourceGroup, uc);
    testIfScopedResourceIsModifiable(false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // Test user at FACILITY LEVEL 1 FROM COMPLEX LEVEL 1/2
    uc = getTestUserContextAtFcy121();
    uc.setBroadestAllowedScope(getTestUserContextAtCpx12().getScopeCoordinate());
    ensureSystemResourceGroupIsNotModifiable(systemResourceGroup, uc);
    testIfScopedResourceIsModifiable(false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // Test user at FACILITY LEVEL 2 AT FACILITY LEVEL
    uc = getTestUserContextAtFcy211();
    uc.setBroadestAllowedScope(uc.getScopeCoordinate());
    ensureSystemResourceGroupIsNotModifiable(systemResourceGroup, uc);
    testIfScopedResourceIsModifiable(false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(false, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // Test a user at YARD LEVEL 2 scope FROM FACILITY 2
    uc = getTestUserContextAtYrd2111();
    // A yard user allowed up to facility 2 may modify the facility group only.
    uc.setBroadestAllowedScope(getTestUserContextAtFcy211().getScopeCoordinate());
    ensureSystemResourceGroupIsNotModifiable(systemResourceGroup, uc);
    testIfScopedResourceIsModifiable(false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(false, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(true, ScopeEnum.FACILITY, uc, scopedResourceGroups);

    // Test a user at YARD LEVEL 2 limited to its own scope
    uc = getTestUserContextAtYrd2111();
    // Limited to its own yard scope, the user can modify none of the three groups, because all of
    // them sit above yard.
    uc.setBroadestAllowedScope(uc.getScopeCoordinate());
    ensureSystemResourceGroupIsNotModifiable(systemResourceGroup, uc);
    testIfScopedResourceIsModifiable(false, ScopeEnum.OPERATOR, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(false, ScopeEnum.COMPLEX, uc, scopedResourceGroups);
    testIfScopedResourceIsModifiable(false, ScopeEnum.FACILITY, uc, scopedResourceGroups);
    deleteResourceGroupRecords(scopedResourceGroups.values().iterator(), initialNumberOfResourceGroupRecords);
  }

  /**
   * Only MODIFIABLE counts as modifiable; any other AccessReturnType is treated as not modifiable.
   */
  private void testIfScopedResourceIsModifiable(boolean inExpectedModifiable, ScopeEnum inScopeEnum, UserContext inUserContext, Map<ScopeEnum, ResourceGroup> inScopedResourceGroups) {
    AccessUtils.AccessReturnType modifiable = AccessUtils.checkIfScopedEntityIsModifiable(WorkflowField.RESGRP_SYSTEM_PROVIDED,
        inUserContext,
        "ResourceGroup",
        inScopedResourceGroups.get(inScopeEnum).getResgrpGkey(), WorkflowField.RESGRP_SCOPE_LEVEL);
    assertEquals(inExpectedModifiable, modifiable.equals(AccessUtils.AccessReturnType.MODIFIABLE));
  }

  private void ensureSystemResourceGroupIsNotModifiable(ResourceGroup inSystemResourceGroup, UserContext inUserContext) {
    // Checked first, so a failure below cannot come from passing a user-created group.
    assertTrue(inSystemResourceGroup.getResgrpSystemProvided());
    AccessUtils.AccessReturnType modifiable = AccessUtils.checkIfScopedEntityIsModifiable(WorkflowField.RESGRP_SYSTEM_PROVIDED, inUserContext, "ResourceGroup", inSystemResourceGroup.getResgrpGkey(), WorkflowField.RESGRP_SCOPE_LEVEL);
    assertFalse(modifiable.equals(AccessUtils.AccessReturnType.MODIFIABLE));
  }

  /**
   * Creates an {@link ResourceGroup} and associates the {@link Resource} defined
   * in the {@link IResources} system seeded bean with this {@link ResourceGroup}
   *
   * @param inName       The name of the {@link ResourceGroup} to create.
   * @param inScopeLevel The scope level the {@link ResourceGroup} should be created at.
   * @return See above.
   */
  private ResourceGroup createResourceGroup(String inName, Long inScopeLevel) {
    String inCreatedByUserId = "test";
    ResourceGroup resourceGroup = new ResourceGroup(inName, inName, false, inCreatedByUserId, inScopeLevel);
    // Global-level groups get no scope gkey; every other level is pinned to scope gkey "1".
    if (!ScopeCoordinates.GLOBAL_LEVEL.equals(inScopeLevel)) {
      resourceGroup.setResgrpScopeGkey("1");
    }
    // Resources are linked before the save, so the links are stored together with the group.
    resourceGroup = associateSystemResourcesWith(resourceGroup);
    HibernateApi.getInstance().save(resourceGroup);
    return resourceGroup;
  }

  /**
   * Associates the system defined {@link IResources#getResources()} to a new {@link ResourceGroup}.
   *
   * @param inResourceGroup Add system defined resources to an resource group.
   * @return See above.
   */
  private ResourceGroup associateSystemResourcesWith(ResourceGroup inResourceGroup) {
    // Only the first IResources bean found is used, and at least one must exist.
    String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors(PortalApplicationContext.getBeanFactory(), IResources.class);
    assertFalse("No system seeded bean defined for workflow group/resources", beanNames.length == 0);
    String systemSeededGroupName = beanNames[0];
    IResources resourceBean = (IResources) Roastery.getBean(systemSeededGroupName);
    assertNotNull("Bean for name " + systemSeededGroupName + " was not expected to be null", resourceBean);
    assertNotNull("Expected Map of system resources not found", resourceBean.getResources());
    assertFalse("Expected Map of system resources not found", resourceBean.getResources().entrySet().isEmpty());
    for (Map.Entry<String, String> resourceEntry : resourceBean.getResources().entrySet()) {
      String resourceName = resourceEntry.getKey();
      String resourceType = resourceEntry.getValue();
      // Entries of a CLASSPATH bean are skipped, so no Resource row is linked for them.
      if (resourceBean.getExecutionType().equals(IResources.ExecutionType.CLASSPATH)) {
        // TODO:  Check the classpath for the resource.  Not implemented yet.
        continue;
      }
      DomainQuery domainQuery = QueryUtils
          .createDomainQuery("Resource")
          .addDqPredicate(PredicateFactory.eq(WorkflowField.RES_NAME, resourceName));
      List resources = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
      if (resources.isEmpty()) {
        fail("No system seeded workflow resources found for group " + resourceName);
        continue;
      }
      // If several Resource rows share the name, the first one returned is linked.
      Resource resource = (Resource) resources.get(0);
      // The set is changed in place and then set back on the group.
      Set<Resource> set = inResourceGroup.getResgrpResourcesToGroups();
      set.add(resource);
      inResourceGroup.setResgrpResourcesToGroups(set);

    }
    return inResourceGroup;
  }

  /**
   * Iterates through {@link ResourceGroup}'s to find the system {@link ResourceGroup}.  The system {@link ResourceGroup}
   * is associated with the system {@link Resource}'s
   *
   * @param inResourceGroups The list of currently defined {@link ResourceGroup}'s in the workflow schema table.
   * @return The system {@link ResourceGroup}.  Null, of no system {@link ResourceGroup} is found.
   */
  private ResourceGroup findSystemResourceGroupIn(List inResourceGroups) {
    // Returns the first system-provided group. The first element that is not a ResourceGroup ends
    // the search with null, even if a system group comes after it.
    for (Object entity : inResourceGroups) {
      if (entity instanceof ResourceGroup) {
        ResourceGroup candidate = (ResourceGroup) entity;
        if (candidate.getResgrpSystemProvided()) {
          return candidate;
        }
      } else {
        LOGGER.debug("Lists of entities are not of type ResourceGroup, unable to locate system resources");
        return null;
      }
    }
    return null;
  }

  /**
   * A way to ensure the WORKFLOW_RESOURCE_GROUP table is clean for unit tests using the
   * "SCOPING_UNIT_TEST_GROUP_NAME" naming convention for resource groups created by unit tests.
   */
  private void deleteAllUnitTestWorkflowResourceGroupRecords() {
    startHibernate();
    List<ResourceGroup> groupsToDelete = _hibernateApi.findEntitiesByDomainQuery(
        RESOURCE_GROUP_DQ.addDqPredicate(PredicateFactory.like(WorkflowField.RESGRP_NAME, SCOPING_UNIT_TEST_GROUP_NAME_PREFIX)));
    for (ResourceGroup groupToDelete : groupsToDelete) {
      _hibernateApi.delete(groupToDelete, true);
    }
    endHibernate();
  }

  /**
   * A way to delete all NON-system WORKFLOW_RESOURCE_GROUP records from the database.
   */
  private void deleteAllNonSystemWorkflowResourceGroupRecords() {
    startHibernate();
    // Only non-system groups are deleted; the seeded system groups stay.
    DomainQuery dq = QueryUtils
        .createDomainQuery("ResourceGroup")
        .addDqPredicate(PredicateFactory.eq(WorkflowField.RESGRP_SYSTEM_PROVIDED, false));
    List<ResourceGroup> groupsToDelete = _hibernateApi.findEntitiesByDomainQuery(dq);
    for (ResourceGroup groupToDelete : groupsToDelete) {
      _hibernateApi.delete(groupToDelete, true);
    }
    // Flushes before the session ends so the deletes reach the database.
    _hibernateApi.flush();
    endHibernate();
  }

  /**
   * Deletes the provided {@link ResourceGroup} with in hibernate session.
   *
   * @param inToDelete The {@link ResourceGroup} record to delete.
   */
  private void deleteResourceGroupRecord(ResourceGroup inToDelete) {
    startHibernate();
    _hibernateApi.delete(inToDelete, true);
    _hibernateApi.flush();
    endHibernate();
  }

  /**
   * Deletes the provided set of {@link ResourceGroup} records.
   *
   * @param inToDelete                      The records to delete.
   * @param inExpectedCountAfterDeletion    The expected resource group count currently in the database after deletion.
   */
  private void deleteResourceGroupRecords(Iterator<ResourceGroup> inToDelete, int inExpectedCountAfterDeletion) {
    // All deletes run in one session; the first failure stops the rest and is only logged at debug
    // level.
    startHibernate();
    try {
      while (inToDelete.hasNext()) {
        _hibernateApi.delete(inToDelete.next(), true);
      }
    } catch (Exception e) {
      LOGGER.debug(e.getLocalizedMessage());
    }
    endHibernate();
  }

  /**
   * Verifies that the the given set of {@link ResourceGroup}'s all have the same name.
   *
   * @param inToVerify        Given set to verify
   * @param inExpectedName    The expected name of the resource group.
   *
   * @return True if all have the same name, false otherwise.
   */
  private boolean verifyResourceGroupsHaveSameName(Iterator<ResourceGroup> inToVerify, String inExpectedName) {
    // An empty iterator returns true. A group with a null name returns false, and a null
    // inExpectedName throws NullPointerException.
    while (inToVerify.hasNext()) {
      if (!inExpectedName.equals(inToVerify.next().getResgrpName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Creates resource groups at the operator, complex and facility scopes and asserts that the number of
   * resource groups in the database is tied to the number to be expected after the newly created resource groups.
   *
   * @param inInitialNumberOfResourceGroupRecords The number prior to creating three new rows in the WORKFLOW_RESOURCE_GROUP table
   * @return See above.
   */
  private Map<ScopeEnum, ResourceGroup> createScopedResourceGroups(int inInitialNumberOfResourceGroupRecords) {
    return createScopedResourceGroups(inInitialNumberOfResourceGroupRecords, null);
  }

  private Map<ScopeEnum, ResourceGroup> createScopedResourceGroups(int inInitialNumberOfResourceGroupRecords, String inName) {
    // With inName null, each of the three groups gets a distinct generated name; otherwise all
    // three share inName.
    Map<ScopeEnum, ResourceGroup> scopedResourceGroups = new HashMap<ScopeEnum, ResourceGroup>();

    startHibernate();
    scopedResourceGroups.put(ScopeEnum.OPERATOR, createResourceGroup(getResourceGroupNameFor(ScopeEnum.OPERATOR, inName), ScopeEnum.OPERATOR.getScopeLevel()));
    scopedResourceGroups.put(ScopeEnum.COMPLEX, createResourceGroup(getResourceGroupNameFor(ScopeEnum.COMPLEX, inName), ScopeEnum.COMPLEX.getScopeLevel()));
    scopedResourceGroups.put(ScopeEnum.FACILITY, createResourceGroup(getResourceGroupNameFor(ScopeEnum.FACILITY, inName), ScopeEnum.FACILITY.getScopeLevel()));

    // The flush makes the new rows visible to the count query below.
    _hibernateApi.flush();

    List entities = HibernateApi.getInstance().findEntitiesByDomainQuery(RESOURCE_GROUP_DQ);
    // Requires exactly three new rows over the baseline, so the baseline must come from the
    // current database state.
    assertTrue(entities.size() == inInitialNumberOfResourceGroupRecords + scopedResourceGroups.size());

    endHibernate();
    return scopedResourceGroups;
  }

  /**
   * Build resource group names per unit test method for ease of debugging, if necessary.
   *
   * @param inScopeEnum The given scope.
   * @param inAlternativeName If passed in, this will be used, irrespective of scope
   * @return A resource group name of the format SCOPING_UNIT_TEST_GROUP_NAME_PREFIX_<SCOPE_NAME><MILLIS>
   */
  private String getResourceGroupNameFor(ScopeEnum inScopeEnum, String inAlternativeName) {

    if (inAlternativeName == null) {
      // For example, the prefix, "_", the scope's description key and 13 digits of millis. Groups
      // made in the same millisecond differ only by their scope key.
      return SCOPING_UNIT_TEST_GROUP_NAME_PREFIX + "_" + inScopeEnum.getDescriptionResKey() + System.currentTimeMillis();
    }
    return inAlternativeName;
  }

  /**
   * Deletes all system provided resource groups and resources from the database.
   */
  private void deleteAllSystemWorkflowResources() {
    // Groups are deleted before resources, since the groups hold the links to the resources.
    startHibernateAtYard1111();
    DomainQuery domainQuery = QueryUtils.createDomainQuery("ResourceGroup");
    List<ResourceGroup> resourceGroups = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
    for (ResourceGroup resourceGroup : resourceGroups) {
      if (resourceGroup.getResgrpSystemProvided()) {
        HibernateApi.getInstance().delete(resourceGroup, true);
      }
    }
    domainQuery = QueryUtils.createDomainQuery("Resource");
    List<Resource> resources = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
    for (Resource resource : resources) {
      if (resource.getResSystemProvided()) {
        HibernateApi.getInstance().delete(resource, true);
      }
    }
    endHibernate();
  }

  /**
   * Verifies  that the effective scoped {@link ResourceGroup} exists for a given {@link UserContext} scope and name,
   * that the effective scoped {@link ResourceGroup} is in the expected scope (or less than previous check in iteration),
   * and that is it NOT system provided. The found resource group is deleted afterwards.
   *
   * @param uc                         THe given user context.
   * @param resourceGroupName          The name of the resource group expected.
   * @param inPrevLevel                The previous level check.
   * @param inExpectedScopeLevel       The expected level of scope to get an effective scoped resource group.
   *
   * @return  The scope level of the effective scoped resource group.
   */
  private int verifySuccessiveScopedResourceGroupByName(UserContext uc, String resourceGroupName, int inPrevLevel, int inExpectedScopeLevel) {
    ResourceGroup scopedResourceGroup;
    // The facade lookup runs before this method opens its own session; that session is used only
    // to read the result.
    scopedResourceGroup = getScopedResourceGroupByName(uc, resourceGroupName);
    startHibernateWithUser(uc);
    assertNotNull(scopedResourceGroup);

    assertFalse(scopedResourceGroup.getResgrpSystemProvided());
    int level = scopedResourceGroup.getScopeLevel();
    // Guards against the same scope level turning up twice in a row.
    assertNotSame(level, inPrevLevel);   // make sure it's different from the last
    assertEquals(inExpectedScopeLevel, level);
    endHibernate();
    // Deleting the found group is what makes the next call with the same name fall back to a
    // broader scope.
    deleteResourceGroupRecord(scopedResourceGroup);
    return level;
  }

  /**
   * Gets the effective scoped {@link ResourceGroup} with the specified name for the given user context.
   *
   * @param inUserContext The current user context.
   * @param inResourceGroupName    The name of the resource group to find.
   * @return See above.
   */
  private ResourceGroup getScopedResourceGroupByName(@NotNull UserContext inUserContext, @NotNull String inResourceGroupName) {
    // Only the group name is set; the scope comes from the user context passed to the facade.
    Resources resources = new Resources();
    resources.setResourceGroupName(inResourceGroupName);
    IWorkflowBizFacade facade = (IWorkflowBizFacade) PortalApplicationContext.getBean("workflowBizFacade");
    return facade.findEffectiveScopedResourceGroup(inUserContext, resources);
  }


  /**
   * Gets a user context of Operator user logged into Facility scope from Operator scope, i.e orderly
   * scoping from top down.
   *
   * @return Operator User Context logged into Facility scope.
   */
  private UserContext getOperatorUserLoggedIntoFacility() {

    UserContext uc = getTestUserContextAtFcy111();
    // The broadest scope is operator 1's coordinate, so the lookup can climb from facility through
    // complex to operator.
    uc.setBroadestAllowedScope(getTestUserContextAtOpr1().getScopeCoordinate());
    return uc;
  }

  private static final MetafieldIdList METAFIELD_ID_LIST = new MetafieldIdList(new MetafieldId[]{
      WorkflowField.RESGRP_SCOPE_LEVEL,
      WorkflowField.RESGRP_SYSTEM_PROVIDED
  });

  private static final DomainQuery RESOURCE_GROUP_DQ = QueryUtils.createDomainQuery("ResourceGroup");
  private static final String SCOPING_UNIT_TEST_GROUP_NAME_PREFIX = "SCOPING_TEST";
  private static final String SCOPING_UNIT_TEST_GROUP_NAME_PREFIX_SAME_NAME = "SCOPING_TEST_SAME_NAME";
  private static final Logger LOGGER = Logger.getLogger(ControlWorkflowScopingSaTestSuite.class);

}
