package com.talbero.services.business.rules;

import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.extension.business.Extension;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.services.business.atoms.NoticeActionEnum;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.event.NoticeRequest;
import com.talbero.services.extension.ServicesExtensionTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the host platform's test helpers for services (events, flags, rules, notices): kept by the persistence stand-in. */
public final class ServiceTestUtils {

    private ServiceTestUtils() {
    }

    /** @return the stored event type with the id, created from the given values when there is none */
    @NotNull
    public static EventType findOrCreateEventType(@NotNull final String inId, @Nullable final String inDescription,
                                                  @Nullable final LogicalEntityEnum inAppliesTo, @Nullable final Object inUnused) {
        return EventType.findOrCreateEventType(inId, inDescription, inAppliesTo, inUnused);
    }

    /** @return the stored hold flag type with the id, created from the given values when there is none */
    @NotNull
    public static FlagType findOrCreateFlagType(@NotNull final String inId, @Nullable final String inDescription, final boolean inSwitch,
                                                @NotNull final LogicalEntityEnum inAppliesTo) {
        return FlagType.findOrCreateFlagType(inId, inDescription, FlagPurposeEnum.HOLD, inSwitch, inAppliesTo);
    }

    /** @return the stored rule with the name, created from the given values when there is none; the fourth argument is not used */
    @NotNull
    public static ServiceRule findOrCreateServiceRule(@NotNull final String inName, @NotNull final ServiceRuleTypeEnum inRuleType,
                                                      @Nullable final SavedPredicate inFilter, @Nullable final Object inUnused,
                                                      @NotNull final EventType inServiceType, @NotNull final FlagType inFlagType) {
        return ServiceRule.findOrCreateServiceRule(inName, inRuleType, inFilter, inUnused, inServiceType, inFlagType, null);
    }

    /** @return the keys of the events of the type applied to the entity with the natural key, the latest first */
    @NotNull
    public static List<Long> findEvents(@NotNull final IEventType inEventType, @Nullable final String inAppliedToNaturalKey) {
        List<Event> events = new ArrayList<>();
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Event"))) {
            Event event = (Event) candidate;
            if (inEventType.getId().equals(event.getEventTypeId())
                && (inAppliedToNaturalKey == null || inAppliedToNaturalKey.equals(event.getEvntAppliedToNaturalKey()))) {
                events.add(event);
            }
        }
        events.sort(Comparator.comparing(Event::getEvntGkey, Comparator.nullsLast(Comparator.reverseOrder())));
        List<Long> keys = new ArrayList<>();
        for (Event event : events) {
            keys.add(event.getEvntGkey());
        }
        return keys;
    }

    /** @return whether the event with the key had a change of the field, whose prior value is now the given one */
    public static boolean updateEventFieldChangePriorValue(@NotNull final Serializable inEventGkey, @NotNull final MetafieldId inField,
                                                           @Nullable final String inPriorValue) {
        EventFieldChange change = findFieldChange(inEventGkey, inField);
        if (change == null) {
            return false;
        }
        change.setEvntfcPrevVal(inPriorValue);
        return true;
    }

    /** @return whether the event with the key had a change of the field, whose new value is now the given one */
    public static boolean updateEventFieldChangeNewValue(@NotNull final Serializable inEventGkey, @NotNull final MetafieldId inField,
                                                         @Nullable final String inNewValue) {
        EventFieldChange change = findFieldChange(inEventGkey, inField);
        if (change == null) {
            return false;
        }
        change.setEvntfcNewVal(inNewValue);
        return true;
    }

    /** Deletes every entity the query finds. */
    public static void purgeEntitiesByDomainQuery(@NotNull final DomainQuery inQuery) {
        for (Object entity : HibernateApi.getInstance().findEntitiesByDomainQuery(inQuery)) {
            HibernateApi.getInstance().delete(entity);
        }
    }

    /** Deletes every stored service event, event field change and alarm. */
    public static void purgeAllServiceEventsAndAlarms() {
        purgeEntitiesByDomainQuery(QueryUtils.createDomainQuery("EventFieldChange"));
        purgeEntitiesByDomainQuery(QueryUtils.createDomainQuery("EventEcAlarm"));
        purgeEntitiesByDomainQuery(QueryUtils.createDomainQuery("EcAlarm"));
        purgeEntitiesByDomainQuery(QueryUtils.createDomainQuery("Event"));
    }

    /** Deletes every stored notice request, service event, event field change and alarm. */
    public static void purgeAllNoticesServiceEventsAndAlarms() {
        purgeEntitiesByDomainQuery(QueryUtils.createDomainQuery("NoticeRequest"));
        purgeAllServiceEventsAndAlarms();
    }

    /**
     * Installs, at the global scope, the groovy source of the file as the general notices code extension with the
     * name, and a notice that runs it for events of the type on entities of the kind.
     */
    public static void createEcAlarmGeneralNotice(@NotNull final String inCodeExtensionFile, @NotNull final IEventType inEventType,
                                                  @NotNull final String inCodeExtensionName, @NotNull final LogicalEntityEnum inEntityKind) {
        Extension extension = Extension.createOrUpdateAtGivenScope(inCodeExtensionName, ExtensionLanguageEnum.GROOVY,
                                                                   ServicesExtensionTypes.GENERAL_NOTICES_CODE_EXTENSION.getTypeId(),
                                                                   TestFileUtils.getFileContentsAsString(inCodeExtensionFile).getBytes(StandardCharsets.UTF_8),
                                                                   ScopeCoordinates.GLOBAL_SCOPE);
        NoticeRequest notice = new NoticeRequest();
        notice.setNoticeEventType(EventType.resolveIEventType(inEventType));
        notice.setNoticeCodeExtension(extension.getUniqueKey());
        notice.setNoticeAction(NoticeActionEnum.CODE_EXTENSION);
        notice.setNoticeAppliedToClass(inEntityKind);
        HibernateApi.getInstance().save(notice);
    }

    @Nullable
    private static EventFieldChange findFieldChange(final Serializable inEventGkey, final MetafieldId inField) {
        Event event = Event.hydrate(inEventGkey);
        if (event == null || event.getEvntFieldChanges() == null) {
            return null;
        }
        for (EventFieldChange change : event.getEvntFieldChanges()) {
            if (inField.getFieldId().equals(change.getEvntfcMetafieldId())) {
                return change;
            }
        }
        return null;
    }
}
