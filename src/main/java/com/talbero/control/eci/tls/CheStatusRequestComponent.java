/*
 * Expands one payload into one payload per active CHE. collectCheListForTls validates the payload,
 * normalizes cheKinds to an array and calls collectCheNames. That method queries the short names
 * of active CHEs of those kinds in a persistence transaction run under the adapter's user context.
 * The payload is then copied once for each name returned.
 */
package com.talbero.control.eci.tls;

import com.talbero.argo.ArgoField;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.annotations.param.Payload;

/**
 * Generates the payloads requesting CHE status.<br>
 * This component collects the active ches of the given kinds and produces one copy of the payload per che name.
 */
public class CheStatusRequestComponent {
  private static final Logger LOGGER = Logger.getLogger(CheStatusRequestComponent.class);
  private static final String CHE_KINDS = "cheKinds";

  /**
   * Returns null rather than an empty list when the payload, eciAdapterId or cheKinds is missing,
   * when cheKinds has another type, or when the name query yields null.
   */
  @Nullable
  public List<Map> collectCheListForTls(@Payload Map inPayload) throws BizViolation {
    if (inPayload == null) {
      LOGGER.debug("Received null as payload");
      return null;
    }
    if (inPayload.get("eciAdapterId") == null) {
      LOGGER.debug("Received null for eciAdapterId");
      return null;
    }
    if (inPayload.get(CHE_KINDS) == null) {
      LOGGER.debug("Received null for cheKinds");
      return null;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("start to collectCheListForTls");
    }
    // cheKinds could be a String or a String[]
    final String[] cheKinds;
    Object obj = inPayload.get(CHE_KINDS);
    if (obj instanceof String) {
      // Splits on commas without trimming, so ASC,ASH gives ASC and ASH, while ASC, ASH keeps a
      // leading space on the second kind.
      cheKinds = ((String) obj).split("[,]");
    } else if (obj instanceof String[]) {
      cheKinds = (String[]) obj;
    } else {
      LOGGER.debug("Received wrong type for cheKinds, expecting String or String[]");
      return null;
    }
    List<String> cheNames = collectCheNames((String) inPayload.get("eciAdapterId"), cheKinds);
    if (cheNames == null) {
      return null;
    }
    LOGGER.info(String.format("Select cheKinds (%s), returned cheNames (%s)", Arrays.toString(cheKinds), cheNames));
    List<Map> list = new ArrayList<Map>(cheNames.size());
    for (String cheName : cheNames) {
      // Each copy keeps every payload entry and adds cheName, so names C1 and C2 give two maps
      // that differ only in cheName.
      Map map = new HashMap(inPayload);
      map.put("cheName", cheName);
      list.add(map);
    }
    return list;
  }

  /**
   * Throws BizViolation when the transaction reports an error; a null or empty result is only
   * logged and returned as it is.
   */
  @Nullable
  public static List<String> collectCheNames(@NotNull final String inAdapterId, @NotNull final String[] inCheKinds) throws BizViolation {


    // A local class, so the transaction body can read the final inCheKinds parameter.
    class GetCheCallback extends CarinaPersistenceCallback {
      @Override
      protected void doInTransaction() {

        DomainQuery chesQuery = QueryUtils
                .createDomainQuery("Che")
                .addDqField(ArgoField.CHE_SHORT_NAME)
                .addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, inCheKinds));
        // Keeps only active CHEs in the result.
        chesQuery.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(chesQuery);
        List<String> ches = new ArrayList<String>(result.getTotalResultCount());
        for (int i = 0; i < result.getTotalResultCount(); i++) {
          // Column 0 is the short name, the only field added to the query.
          ches.add((String) result.getValue(i, 0));
        }

        // The list is handed back through the persistence template and read after invoke returns.
        setResult(ches);
      }
    }
    UserContext userContext = EciAdapterHelper.getUserContext(inAdapterId);
    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
    MessageCollector messageCollector = persistenceTemplate.invoke(new GetCheCallback());
    // Errors collected during the transaction become a BizViolation instead of a partial list
    // being returned.
    if (messageCollector.hasError()) {
      throw CarinaUtils.convertToBizViolation(messageCollector);
    }
    List<String> ches = (List<String>) persistenceTemplate.getResult();
    if (ches == null || ches.isEmpty()) {
      LOGGER.warn("Produced no CHEStatusRequest, because no CHE's found with CheKind: " + Arrays.toString(inCheKinds));
    }
    return ches;
  }

}
