package com.talbero.framework.presentation;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.variforms.api.TableVariform;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageLevel;
import java.io.Serializable;
import java.util.Locale;
import org.apache.log4j.Logger;

/**
 * Stand-in for the host's presentation helper functions: only what this module calls.
 * Entity reads, queries and the variform store are host services the stand-in does not have; those
 * calls fail with {@link UnsupportedOperationException}.
 */
public class FrameworkPresentationUtils {

    private static final Logger LOGGER = Logger.getLogger(FrameworkPresentationUtils.class);

    private FrameworkPresentationUtils() {
    }

    /** @return the user of the current request context, or null without one */
    public static UserContext getUserContext() {
        RequestContext context = PresentationContextUtils.getRequestContext();
        return context == null ? null : context.getUserContext();
    }

    /** @return the value of one field of the given entity */
    public static Object getEntityFieldValue(final String inEntityName, final Serializable inPrimaryKey, final MetafieldId inField) {
        throw new UnsupportedOperationException("no host entity reads in the stand-in");
    }

    /** @return the values of the given fields of the given entity */
    public static ValueObject getEntityFieldValues(final String inEntityName, final Serializable inPrimaryKey, final MetafieldIdList inFields,
                                                   final boolean inTranslate) {
        throw new UnsupportedOperationException("no host entity reads in the stand-in");
    }

    /** @return the result of the given query */
    public static QueryResult processQuery(final DomainQuery inQuery) {
        throw new UnsupportedOperationException("no host query service in the stand-in");
    }

    /** @return the table variform of the given id */
    public static TableVariform findTable(final String inVariformId) {
        throw new UnsupportedOperationException("no host variform store in the stand-in");
    }

    /** @return the text of the given key in the user's locale, from the "messageTranslatorProvider" bean */
    public static String getTranslation(final PropertyKey inKey) {
        UserContext userContext = getUserContext();
        Locale locale = userContext == null ? Locale.getDefault() : userContext.getUserLocale();
        IMessageTranslatorProvider provider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
        return provider.getMessageTranslator(locale).getMessage(inKey);
    }

    /**
     * Logs the messages of the response when it holds errors (there is no dialog to show them in).
     * @return whether the response holds errors
     */
    public static boolean displayMessagesIfNeeded(final BizResponse inResponse, final MessageLevel inLevel, final PropertyKey inTitleKey,
                                                  final PropertyKey inMessageKey) {
        if (inResponse == null || inResponse.getMessageCollector() == null || !inResponse.getMessageCollector().hasError()) {
            return false;
        }
        LOGGER.error(inTitleKey + ": " + inMessageKey + ": " + inResponse.getMessageCollector());
        return true;
    }

    /** @return the session bean of the given id (the stand-in has one session: the application context) */
    public static Object getSessionLocalBean(final String inBeanId) {
        return PortalApplicationContext.getBean(inBeanId);
    }

    /** @return the display text of the given value: null for null, otherwise its own text */
    public static String convertFieldValueToString(final Object inValue) {
        return inValue == null ? null : inValue.toString();
    }
}
