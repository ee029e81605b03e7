/*
 * Lists the ECI SQL queries, each shown with any override saved for it in the database.
 * createCustomModel fetches the full default list from the ECI facade and loads the override rows
 * under the system user. It then copies each override's gkey and creator and changer audit fields
 * onto the default row with the same query name. The merged list is kept in a field, so
 * onSelectionChanged can map a selected key back to its row and publish that row to the request
 * context. Every action is denied while the ECI client reports the service as disabled.
 */
package com.talbero.control.presentation.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.control.ControlField;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.FinderQuery;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.PresentationHelper;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciSqlQueryOverrideSharedUiTableManager extends DefaultSharedUiTableManager {
  /**
   * Holds the last model built by createCustomModel; it starts empty, so a selection made before
   * the model is built finds no row.
   */
  private List<ValueHolder> _allDefaultEciSqlQueries = Lists.newArrayList();

  public EciSqlQueryOverrideSharedUiTableManager() {
    super();
  }
	public EciSqlQueryOverrideSharedUiTableManager(@NotNull RequestContext inRequestContext,
                                                 @NotNull PresentationHelper inPresentationHelper) {
    super(inRequestContext, inPresentationHelper);
	}

  @Nullable
  public List<ValueHolder> createCustomModel(@Nullable Map inArgs) throws BizViolation {
    // Assigns and returns in one step, so later selection lookups search exactly the rows now
    // shown.
    return _allDefaultEciSqlQueries = fetchViewData();
  }
  @Override
  public boolean isGrantedBySecurity(UserAction inAction) {
    final IEciClientPropertyReader propertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");
    // Checked before the base security rules: a disabled ECI service denies the action whatever
    // the user's privileges.
    if(!propertyReader.isEciServiceEnabled()) {
      return false;
    }
    return super.isGrantedBySecurity(inAction);
  }

  @Override
  public void onSelectionChanged(List<Serializable> inSerializableList) {
    // Only a single-row selection is handled; a null, empty or multi-row selection returns before
    // the base class is told of the change.
    if(inSerializableList == null || inSerializableList.isEmpty() || inSerializableList.size() > 1) {
      return;
    }
    ValueHolder valueHolder = getCurrentValueHolder(inSerializableList.get(0));
    final RequestContext requestContext = getRequestContext();
    // Stores the matched row as "selectedValue" for other commands in this request; it is null
    // when the key is not in the cached list.
    requestContext.setAttribute("selectedValue", valueHolder);
    super.onSelectionChanged(inSerializableList);
  }


  @Override
  public DataQuery createQuery() {
    FinderQuery query = (FinderQuery) super.createQuery();
    query.setOrderings(new Ordering[] { Ordering.asc(ControlGuiMetafield.ESQ_QUERY_NAME) });
    return query;
  }

  /**
   * Errors the facade records in the collector are checked only after the merge, and are then
   * thrown as a BizFailure wrapping the converted BizViolation.
   */
  private List<ValueHolder> fetchViewData() throws BizViolation {
    final IPresentationHelper presentationHelper = getPresentationHelper();
    final UserContext userContext = presentationHelper.getUserContext();
    final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
    final IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");

    List<ValueHolder> allDefaultEciSqlQueries = eciFacade.getAllEciSqlQueries(userContext, messageCollector);
    final Map<String, ValueHolder> eciSqlQueriesFromDb = loadEciSqlQueryOverridesFromDb();

    for(ValueHolder inValueHolder : allDefaultEciSqlQueries) {
      final String queryName = (String) inValueHolder.getFieldValue(ControlGuiMetafield.ESQ_QUERY_NAME);
      // Rows are matched on query name, and a default query with no saved override keeps the
      // fields the facade gave it. For example, with defaults A and B and an override for B only,
      // just B's row gains a gkey and audit values.
      if(eciSqlQueriesFromDb.containsKey(queryName)) {
        final ValueHolder vhFromDb = eciSqlQueriesFromDb.get(queryName);
        // The cast requires the facade to return ValueObject rows; they are changed in place, so
        // the list returned is the facade's own list.
        final ValueObject valueObject = (ValueObject) inValueHolder;
        valueObject.setFieldValue(ControlField.ESQ_CREATOR, (String) vhFromDb.getFieldValue(ControlField.ESQ_CREATOR));
        valueObject.setFieldValue(ControlField.ESQ_CREATED, (Timestamp) vhFromDb.getFieldValue(ControlField.ESQ_CREATED));
        valueObject.setFieldValue(ControlField.ESQ_CHANGER, (String) vhFromDb.getFieldValue(ControlField.ESQ_CHANGER));
        valueObject.setFieldValue(ControlField.ESQ_CHANGED, (Timestamp) vhFromDb.getFieldValue(ControlField.ESQ_CHANGED));
        valueObject.setFieldValue(ControlField.ESQ_GKEY, (Long) vhFromDb.getFieldValue(ControlField.ESQ_GKEY));
      }
    }

    if (messageCollector.hasError()) {
      final BizViolation bizViolation = CarinaUtils.convertToBizViolation(messageCollector);
      Preconditions.checkNotNull(bizViolation);
      throw BizFailure.wrap(bizViolation);
    }

    return allDefaultEciSqlQueries;
  }

  /**
   * Reads every EciSqlQueryOverride row under the system user context, whoever is viewing, and
   * keys the rows by query name.
   */
  private static Map<String, ValueHolder> loadEciSqlQueryOverridesFromDb() {
    final DomainQuery domainQuery = QueryUtils.createDomainQuery("EciSqlQueryOverride")
            .addDqField(ControlField.ESQ_QUERY_NAME)
            .addDqField(ControlField.ESQ_GKEY)
            .addDqField(ControlField.ESQ_CREATOR)
            .addDqField(ControlField.ESQ_CREATED)
            .addDqField(ControlField.ESQ_CHANGER)
            .addDqField(ControlField.ESQ_CHANGED);

    final BizResponse response = CrudDelegate.doDomainQuery(UserContextUtils.getSystemUserContext(), domainQuery);
    final QueryResult result = response.getQueryResult();

    Map<String, ValueHolder> queryVh = new HashMap<>();
    List<Serializable> gkeys = new ArrayList<>();
    for (int i = 0; i < result.getCurrentResultCount(); i++) {
      ValueHolder vh = result.getValueHolder(i);
      // If two rows share a name, the later one in the result replaces the earlier one in the map.
      queryVh.put((String)vh.getFieldValue(ControlField.ESQ_QUERY_NAME), vh);
    }
    return queryVh;
  }

  /**
   * Searches the cached model linearly by entity primary key; returns null when nothing matches,
   * which includes any call before createCustomModel has run.
   */
  private ValueHolder getCurrentValueHolder(@NotNull final Serializable inEntityGkey) {
    for (final ValueHolder row : _allDefaultEciSqlQueries) {
      if (inEntityGkey.equals(row.getEntityPrimaryKey())) {
        return row;
      }
    }
    return null;
  }
}
