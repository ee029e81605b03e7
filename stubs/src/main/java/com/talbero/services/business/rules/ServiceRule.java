package com.talbero.services.business.rules;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's service rule (an event held back by a flag type): only what this module calls. */
public class ServiceRule extends com.talbero.framework.persistence.HibernatingEntity {

    private Long _srvrulGkey;
    private String _srvrulName;
    private ServiceRuleTypeEnum _srvrulRuleType;
    private SavedPredicate _srvrulFilter;
    private EventType _srvrulServiceType;
    private FlagType _srvrulFlagType;
    private LifeCycleStateEnum _srvrulLifeCycleState = LifeCycleStateEnum.ACTIVE;

    /** Creates an empty service rule. */
    public ServiceRule() {
    }

    /**
     * @return the stored rule with the given name; one is created and stored from the given values when there is none.
     * The fourth and last arguments, which this module always leaves null, are not used.
     */
    @NotNull
    public static ServiceRule findOrCreateServiceRule(@NotNull final String inName, @NotNull final ServiceRuleTypeEnum inRuleType,
                                                      @Nullable final SavedPredicate inFilter, @Nullable final Object inUnused,
                                                      @NotNull final EventType inServiceType, @NotNull final FlagType inFlagType,
                                                      @Nullable final Object inUnusedToo) {
        for (ServiceRule rule : findAll()) {
            if (inName.equals(rule.getSrvrulName())) {
                return rule;
            }
        }
        ServiceRule rule = new ServiceRule();
        rule.setSrvrulName(inName);
        rule.setSrvrulRuleType(inRuleType);
        rule.setSrvrulFilter(inFilter);
        rule.setSrvrulServiceType(inServiceType);
        rule.setSrvrulFlagType(inFlagType);
        HibernateApi.getInstance().save(rule);
        return rule;
    }

    /** @return the active rules whose flag type has an active flag on the entity */
    @NotNull
    public static Collection<ServiceRule> findActiveServiceRulesForEntity(@NotNull final Serviceable inEntity) {
        List<FlagType> flagTypes = new ArrayList<>();
        for (Flag flag : FlagType.findActiveFlagsForLogicalEntity(inEntity)) {
            flagTypes.add(flag.getFlagFlagType());
        }
        Collection<ServiceRule> rules = new ArrayList<>();
        for (ServiceRule rule : findAll()) {
            if (rule.isActive() && flagTypes.contains(rule.getSrvrulFlagType())) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /** @return the active rules for the entity kind whose flag type has one of the given keys */
    @NotNull
    public static Collection<ServiceRule> findActiveServiceRuleForEntityTypeAndFlagTypes(@NotNull final LogicalEntityEnum inEntityType,
                                                                                         @NotNull final Serializable[] inFlagTypeGkeys) {
        List<Serializable> keys = Arrays.asList(inFlagTypeGkeys);
        Collection<ServiceRule> rules = new ArrayList<>();
        for (ServiceRule rule : findActiveServiceRulesForEntityType(inEntityType)) {
            if (keys.contains(rule.getSrvrulFlagType().getPrimaryKey())) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /** @return the active rules whose flag type applies to the entity kind */
    @NotNull
    static Collection<ServiceRule> findActiveServiceRulesForEntityType(@NotNull final LogicalEntityEnum inEntityType) {
        Collection<ServiceRule> rules = new ArrayList<>();
        for (ServiceRule rule : findAll()) {
            if (rule.isActive() && rule.getSrvrulFlagType() != null
                && Objects.equals(inEntityType, rule.getSrvrulFlagType().getFlgtypAppliesTo())) {
                rules.add(rule);
            }
        }
        return rules;
    }

    @SuppressWarnings("unchecked")
    private static List<ServiceRule> findAll() {
        return HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ServiceRule"));
    }

    private boolean isActive() {
        return LifeCycleStateEnum.ACTIVE.equals(_srvrulLifeCycleState);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _srvrulGkey;
    }

    /** @return the key of this rule */
    public Long getSrvrulGkey() {
        return _srvrulGkey;
    }

    /** Sets the key of this rule. */
    public void setSrvrulGkey(final Long inSrvrulGkey) {
        _srvrulGkey = inSrvrulGkey;
    }

    /** @return the name of this rule */
    public String getSrvrulName() {
        return _srvrulName;
    }

    /** Sets the name of this rule. */
    public void setSrvrulName(final String inSrvrulName) {
        _srvrulName = inSrvrulName;
    }

    /** Sets the type of this rule. */
    public void setSrvrulRuleType(final ServiceRuleTypeEnum inSrvrulRuleType) {
        _srvrulRuleType = inSrvrulRuleType;
    }

    /** Sets the filter of the entities this rule covers. */
    public void setSrvrulFilter(final SavedPredicate inSrvrulFilter) {
        _srvrulFilter = inSrvrulFilter;
    }

    /** @return the event type this rule governs */
    public EventType getSrvrulServiceType() {
        return _srvrulServiceType;
    }

    /** Sets the event type this rule governs. */
    public void setSrvrulServiceType(final EventType inSrvrulServiceType) {
        _srvrulServiceType = inSrvrulServiceType;
    }

    /** @return the flag type of this rule */
    public FlagType getSrvrulFlagType() {
        return _srvrulFlagType;
    }

    /** Sets the flag type of this rule. */
    public void setSrvrulFlagType(final FlagType inSrvrulFlagType) {
        _srvrulFlagType = inSrvrulFlagType;
    }
}
