package com.talbero.control.presentation.command;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.client.api.IEciSqlQueryFacade;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.events.handler.ComponentEventMessageResponse;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.command.DefaultSubmitCommand;
import com.talbero.framework.presentation.ui.table.ITableController;
import com.talbero.framework.presentation.view.ISharedUiTableManager;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.FrameworkComponentUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * This saves an edited SQL query override, then broadcasts it to the other cluster nodes, then
 * refreshes the source table. Each step runs only if the one before it succeeded.
 */
public class EciSqlQueryOverrideSubmitCommand extends DefaultSubmitCommand {

    public BizResponse execute(@NotNull Map<String, Object> inAttrs, @NotNull String inEntityName, @NotNull Serializable inEntityGkey, @NotNull FieldChanges inOutFieldChanges) {
        BizResponse bizResponse = new BizResponse();
        MessageCollector messageCollector = bizResponse.getMessageCollector();

        FieldChange change = inOutFieldChanges.getFieldChange(ControlGuiMetafield.ESQ_QUERY_CONTENT);
        // A submit with no change to the query content throws NullPointerException here.
        Preconditions.checkNotNull(change);
        //Get queryName and adapterName from primaryKey
        // (hack) the primary key is a concatenated String starting with adapter name followed by the query name with a colon delimiter
        String primaryKey = (String) inEntityGkey;
        Preconditions.checkArgument(StringUtils.isNotBlank(primaryKey));
        // For example "ADAPT1:QUERY_A" becomes ["ADAPT1", "QUERY_A"]. A name with a second colon
        // gives three parts, and "ADAPT1:" gives one part because split drops trailing empty
        // strings. Both fail the size check.
        List<String> queryParams = Arrays.asList(primaryKey.split(":"));
        Preconditions.checkArgument(queryParams.size() == 2);
        String adapterName = queryParams.get(0);
        String queryName = queryParams.get(1);

        Object newValue = change.getNewValue();

        //if the user tries to delete the query, it shouldn't be allowed as yet
        if (Objects.isNull(newValue) || StringUtils.isBlank(new String((byte[]) newValue))) {
            Object[] parms = {ControlBizMetafield.ESQ_QUERY_CONTENT, ""};
            messageCollector.appendMessage(MessageLevel.SEVERE, FrameworkPropertyKeys.CRUD__INVALID_FIELD_VALUE, null, parms);
            return bizResponse;
        }

        String newQueryContent = new String((byte[]) newValue);

        // The caller must supply "sourceTableSharedUiManager"; the user context comes from its
        // request context.
        ISharedUiTableManager sharedUiTableManager = (ISharedUiTableManager) inAttrs.get("sourceTableSharedUiManager");
        Preconditions.checkNotNull(sharedUiTableManager);
        RequestContext requestContext = sharedUiTableManager.getRequestContext();
        UserContext userContext = requestContext.getUserContext();

        //Update ecisqloverride table with the new Query Content
        //for the corresponding sqlQueryName and adapterName
        updateSqlQueryInDatabase(userContext, messageCollector, adapterName, queryName, newQueryContent);

        // This returns before the broadcast, so other nodes are never told about an override that
        // failed to save.
        if (messageCollector.hasError()) {
            messageCollector.appendMessage(BizFailure.create(ControlPropertyKeys.ECI_ERROR_CRUD_SQL_OVERRIDE, null));
            return bizResponse;
        }

        // Broadcast the Query override to other cluster nodes
        ComponentEventMessageResponse componentEventMessageResponse = broadcastUpdateToClusters(userContext, queryName, newQueryContent);
        MessageCollector broadcastMessageCollector = componentEventMessageResponse.getMessageCollector();
        // The database row is already updated at this point. Only the errors are returned,
        // together with the broadcast messages, and the table is not refreshed.
        if (broadcastMessageCollector.hasError()) {
            messageCollector.appendMessage(BizFailure.create(ControlPropertyKeys.ECI_ERROR_BROADCASTING_SQL_OVERRIDE_UPDATE, null));
            MessageCollectorUtils.appendMessages(bizResponse, broadcastMessageCollector);
            return bizResponse;
        }

        //refreshing the table so the users can see the the new column value
        ITableController controller = (ITableController) inAttrs.get("sourceTableController");
        Preconditions.checkNotNull(controller);
        controller.refresh();


        return bizResponse;
    }


    /**
     * This method updates the sql query override table with the new sql content for the given query
     */
    private static void updateSqlQueryInDatabase(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inAdapterName, @NotNull String inQueryName, @NotNull String inNewQueryContent) {
        IEciSqlQueryFacade eciSqlQueryFacade = (IEciSqlQueryFacade) PortalApplicationContext.getBean("eciSqlQueryFacade");
        // In this call the query name and content come before the adapter name.
        eciSqlQueryFacade.createOrUpdateEciSqlOverride(inUserContext, inOutMessageCollector, inQueryName, inNewQueryContent, inAdapterName);
    }


    /**
     * Broadcasts the query override to the cluster nodes, to indicate that a query has been overriden
     *
     * @return the {@link ComponentEventMessageResponse} of the broadcast
     */
    private static ComponentEventMessageResponse broadcastUpdateToClusters(@NotNull UserContext inUserContext, @NotNull String inQueryName, @NotNull String inNewSqlContent) {
        Map<String, Serializable> parameters = Maps.newHashMap();
        parameters.put(EciClientProperties.ECI_SQL_QUERY_NAME.getProperty(), inQueryName);
        parameters.put(EciClientProperties.ECI_SQL_QUERY_CONTENT.getProperty(), inNewSqlContent);
        // The coordinate sent is the user's scope business coordinates, not the adapter name
        // parsed from the key.
        parameters.put(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty(), inUserContext.getScopeCoordinate().getBusinessCoords());
        return FrameworkComponentUtils.broadcastEciSqlQueryOverrideUpdate(inUserContext, true, parameters);
    }


}
