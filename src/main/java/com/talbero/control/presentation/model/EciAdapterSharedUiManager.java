/*
 * Table manager for ECI adapters, built on a finder query sorted by adapter id in ascending order.
 * Selecting a row enables or disables the ECI DB HTML dump action, according to a predicate the
 * caller supplies at construction. The table's auto-refresh interval comes from the cluster
 * service refresh setting read for the current user.
 */
package com.talbero.control.presentation.model;

import com.talbero.argo.ArgoConfig;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.presentation.util.ControlUserActions;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.FinderQuery;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.view.FinderQuerySharedUiTableManager;
import com.talbero.framework.util.ValueHolder;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EciAdapterSharedUiManager extends FinderQuerySharedUiTableManager {

  /**
   * Decides from an adapter's type string whether the dump action applies; the constructor
   * annotation requires it to be non-null.
   */
  private Predicate<String> _adapterIdPredicate;

  public EciAdapterSharedUiManager(@NotNull Predicate<String> inAdapterIdPredicate) {
    _adapterIdPredicate = inAdapterIdPredicate;
  }

  @Override
  public DataQuery createQuery() {
    FinderQuery query = (FinderQuery) super.createQuery();
    query.setOrderings(new Ordering[] { Ordering.asc(ControlGuiMetafield.ADAPTER_ID) });
    return query;
  }

  /**
   * Leaves the inherited interval untouched when there is no user context; otherwise the
   * configured seconds are narrowed from Long to int.
   */
  protected void setAutoRefreshIntervalInSecs() {
    UserContext userContext = FrameworkPresentationUtils.getUserContext();
    if(userContext != null) {
      Long repeatSecs = ArgoConfig.CLUSTER_SERVICE_REFRESH_FREQUENCY_IN_SECONDS.getValue(userContext);
      _autoRefreshIntervalInSecs = repeatSecs.intValue();
    }
  }

  /**
   * An empty selection returns without touching the action, so the action keeps whatever state the
   * previous selection gave it.
   */
  public void onSelectionChanged(List<Serializable> inSelections) {
    if (!inSelections.isEmpty()) {
      // Reads the first row of getCurrentSelection rather than the passed list; when several rows
      // are selected, only that first row's type decides.
      final ValueHolder adapterValueHolder = (ValueHolder) getCurrentSelection().get(0);
      String adapterType = (String) adapterValueHolder.getFieldValue(ControlBizMetafield.ADAPTER_TYPE);
      // For example, if the predicate accepts only one adapter type, selecting an adapter of any
      // other type disables the dump action.
      enableActionElements(ControlUserActions.ECI_DB_HTML_DUMP, _adapterIdPredicate.test(adapterType));
    }
  }

  private static final Logger LOGGER = LogManager.getLogger(EciAdapterSharedUiManager.class);
}
