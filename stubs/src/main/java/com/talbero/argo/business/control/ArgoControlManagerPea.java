package com.talbero.argo.business.control;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's control manager bean that this module's control manager extends: only what
 * this module calls. The CHEs with zones in a block are looked up in the in-memory store; the other CHE zone and crane
 * lookups need the host's own stores and fail when called.
 */
public abstract class ArgoControlManagerPea implements IArgoControlManager {

    /** The persistence API the bean uses. */
    protected HibernateApi _hibernateApi = HibernateApi.getInstance();

    /** Loads and stores entities for the bean, through its persistence API. */
    protected EntityPersister _persister = new EntityPersister(_hibernateApi);

    /**
     * Makes the bean (and its persister) use the given persistence API.
     *
     * @param inHibernateApi the persistence API
     */
    public void setHibernateApi(@NotNull final HibernateApi inHibernateApi) {
        _hibernateApi = inHibernateApi;
        _persister = new EntityPersister(inHibernateApi);
    }

    /** {@inheritDoc} */
    @Override
    public void createCheZone(@NotNull final Long inCheGkey, @NotNull final Serializable inBlockGkey, final long inFirstRow,
                              final long inLastRow, final long inFirstColumn, final long inLastColumn) throws BizViolation {
        throw hostOnly("createCheZone");
    }

    /** {@inheritDoc} */
    @Override
    public void updateCheZone(@NotNull final Long inZoneGkey, @NotNull final Serializable inBlockGkey, final long inFirstRow,
                              final long inLastRow, final long inFirstColumn, final long inLastColumn) throws BizViolation {
        throw hostOnly("updateCheZone");
    }

    /** {@inheritDoc} */
    @Override
    public void deleteCheZone(@NotNull final Long inZoneGkey) throws BizViolation {
        throw hostOnly("deleteCheZone");
    }

    /** {@inheritDoc} */
    @Override
    public void deleteAllZonesForChe(@NotNull final Long inCheGkey) throws BizViolation {
        throw hostOnly("deleteAllZonesForChe");
    }

    /** {@inheritDoc} The stored CHEs (of the kind, of any kind for null) of the stored zones naming the block. */
    @NotNull
    @Override
    public List<Che> getChesWithZonesInBlock(@NotNull final AbstractBin inBlock, @Nullable final CheKindEnum inCheKind) {
        final List<Che> ches = new ArrayList<>();
        for (Object zone : _hibernateApi.findEntitiesByDomainQuery(QueryUtils.createDomainQuery("CheZone")
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_SEL_BLOCK, inBlock.getAbnName())))) {
            for (Object found : _hibernateApi.findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Che")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, ((CheZone) zone).getChezoneCheId())))) {
                if ((inCheKind == null || inCheKind.equals(((Che) found).getCheKindEnum())) && !ches.contains(found)) {
                    ches.add((Che) found);
                }
            }
        }
        return ches;
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public List<Che> findAllCheWithZoneInStack(final long inColumnIndex, final long inRowIndex, @Nullable final String inBlockName,
                                               @Nullable final String inStackName) {
        throw hostOnly("findAllCheWithZoneInStack");
    }

    /** {@inheritDoc} Without a stack block the answer is false. */
    @Override
    public boolean isStackBlockUsingPassiveRfid(@Nullable final AbstractBin inStackBlock) {
        if (inStackBlock == null) {
            return false;
        }
        throw hostOnly("isStackBlockUsingPassiveRfid");
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public Che findAssociatedCraneCheForPOW(@Nullable final PointOfWork inPointOfWork) {
        throw hostOnly("findAssociatedCraneCheForPOW");
    }

    /** {@inheritDoc} The key of the crane that {@link #findAssociatedCraneCheForPOW(PointOfWork)} finds. */
    @Nullable
    @Override
    public Serializable findAssociatedCraneCheKeyForPOW(@Nullable final PointOfWork inPointOfWork) {
        Che crane = findAssociatedCraneCheForPOW(inPointOfWork);
        return crane == null ? null : crane.getPrimaryKey();
    }

    private static UnsupportedOperationException hostOnly(final String inWhat) {
        return new UnsupportedOperationException(inWhat + " needs the host platform");
    }
}
