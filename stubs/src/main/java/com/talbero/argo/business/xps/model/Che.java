package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's Che: only what this module calls. */
public class Che extends CheHbr implements com.talbero.argo.business.api.Serviceable {
    /** CHE kinds that are AGVs or automated trucks. */
    public static final java.util.List<com.talbero.argo.business.atoms.CheKindEnum> AGV_AUTOTRUCK_CHE_KINDS = com.google.common.collect.ImmutableList.of(com.talbero.argo.business.atoms.CheKindEnum.AGV, com.talbero.argo.business.atoms.CheKindEnum.ITV);
    /** CHE kinds of automated horizontal transport. */
    public static final java.util.Set<com.talbero.argo.business.atoms.CheKindEnum> AHT_CHE_KINDS = com.google.common.collect.ImmutableSet.of(com.talbero.argo.business.atoms.CheKindEnum.AGV);
    /** CHE statuses in which a CHE is online. */
    public static final java.util.Set<com.talbero.argo.business.atoms.CheStatusEnum> ONLINE_CHE_STATUSES = com.google.common.collect.ImmutableSet.of(com.talbero.argo.business.atoms.CheStatusEnum.WORKING, com.talbero.argo.business.atoms.CheStatusEnum.ONLINEREPAIR);
    /** CHE statuses in which a CHE may be sequenced. */
    public static final java.util.Set<com.talbero.argo.business.atoms.CheStatusEnum> SEQUENCEABLE_CHE_STATUSES = com.google.common.collect.ImmutableSet.of(com.talbero.argo.business.atoms.CheStatusEnum.WORKING, com.talbero.argo.business.atoms.CheStatusEnum.ONLINEREPAIR);

    /** @return the logical entity type of a CHE */
    @Override
    public com.talbero.argo.business.atoms.LogicalEntityEnum getLogicalEntityType() {
        return com.talbero.argo.business.atoms.LogicalEntityEnum.CHE;
    }


    /** Host operation cheLastPosition; not available outside the host platform. */
    public static String cheLastPosition(final Object inPosLocType, final String inPosSlot) {
        throw new UnsupportedOperationException("cheLastPosition needs the host platform");
    }

    /** Host operation convertEnergyLevel; not available outside the host platform. */
    public static com.talbero.argo.business.atoms.BatteryStateEnum convertEnergyLevel(final Object inUserContext, final Long inEnergyLevel, final com.talbero.argo.business.atoms.CheKindEnum inCheKind) {
        throw new UnsupportedOperationException("convertEnergyLevel needs the host platform");
    }

    /** @return the stored CHE with the key, or null */
    public static com.talbero.argo.business.xps.model.Che findByGkey(final Long inQcGKey) {
        return hydrate(inQcGKey);
    }

    /**
     * @return the stored CHE with the key when one is given (a number or its text; an empty text is none), else the
     * CHE with the pkey in the thread's yard (any yard when the thread has none); null when not found
     */
    public static com.talbero.argo.business.xps.model.Che findByGkeyOrPkey(final Object inCheGkey, final Long inChePkey) {
        if (inCheGkey != null && !"".equals(inCheGkey) || inChePkey == null) {
            return hydrate(inCheGkey);
        }
        final com.talbero.argo.business.model.Yard yard = com.talbero.argo.ContextHelper.getThreadYard();
        for (Object found : com.talbero.framework.persistence.HibernateApi.getInstance().findEntitiesByDomainQuery(
                com.talbero.framework.portal.QueryUtils.createDomainQuery("Che"))) {
            final Che che = (Che) found;
            if (inChePkey.equals(che.getChePkey()) && (yard == null || yard == che.getCheYard())) {
                return che;
            }
        }
        return null;
    }

    /** Host operation findChe; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che findChe(final Long inPointofworkCheId, final Object inThreadYard) {
        throw new UnsupportedOperationException("findChe needs the host platform");
    }

    /** Host operation findCheByNameAndKind; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che findCheByNameAndKind(final String inCheName, final Object inThreadYard, final com.talbero.argo.business.atoms.CheKindEnum inCheKind) {
        throw new UnsupportedOperationException("findCheByNameAndKind needs the host platform");
    }

    /** Host operation findCheByShortName; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che findCheByShortName(final String inCheName, final com.talbero.argo.business.model.Yard inThreadYard) {
        throw new UnsupportedOperationException("findCheByShortName needs the host platform");
    }

    /** Host operation findCheByShortNameProxy; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che findCheByShortNameProxy(final String inCheShortName) {
        throw new UnsupportedOperationException("findCheByShortNameProxy needs the host platform");
    }

    /** Host operation findChePointOfWork; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.PointOfWork findChePointOfWork(final com.talbero.argo.business.xps.model.Che inCraneChe) {
        throw new UnsupportedOperationException("findChePointOfWork needs the host platform");
    }

    /** Host operation findOrCreateChe; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che findOrCreateChe(final long inCheId, final Object inThreadYard) {
        throw new UnsupportedOperationException("findOrCreateChe needs the host platform");
    }

    /** Host operation findOrCreateChe; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che findOrCreateChe(final String inShortName, final com.talbero.argo.business.model.Yard inThreadYard, final boolean inArg2) {
        throw new UnsupportedOperationException("findOrCreateChe needs the host platform");
    }

    /** Host operation getAutomatedItvCheKinds; not available outside the host platform. */
    public static java.util.Collection<com.talbero.argo.business.atoms.CheKindEnum> getAutomatedItvCheKinds() {
        throw new UnsupportedOperationException("getAutomatedItvCheKinds needs the host platform");
    }

    /** Host operation getChe; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che getChe(final Object inCheGkey) {
        throw new UnsupportedOperationException("getChe needs the host platform");
    }

    /** Host operation hasSpecificTrailer; not available outside the host platform. */
    public boolean hasSpecificTrailer() {
        throw new UnsupportedOperationException("hasSpecificTrailer needs the host platform");
    }

    /** @return the stored CHE with the key (a number or its text), or null */
    public static com.talbero.argo.business.xps.model.Che hydrate(final Object inCheGkey) {
        if (inCheGkey == null || "".equals(inCheGkey)) {
            return null;
        }
        final Long key = inCheGkey instanceof Number ? Long.valueOf(((Number) inCheGkey).longValue()) : Long.valueOf(inCheGkey.toString().trim());
        return com.talbero.framework.persistence.HibernateApi.getInstance().get(Che.class, key);
    }

    /** @return whether the CHE is an automated AGV or ITV (an auto truck) */
    public boolean isAgvOrAutoTruck() {
        return isAutomatedItv();
    }

    /** Host operation isAutoShuttle; not available outside the host platform. */
    public boolean isAutoShuttle() {
        throw new UnsupportedOperationException("isAutoShuttle needs the host platform");
    }

    /** Host operation isAutoShuttle; not available outside the host platform. */
    public static boolean isAutoShuttle(final com.talbero.argo.business.atoms.CheKindEnum inCheKind) {
        throw new UnsupportedOperationException("isAutoShuttle needs the host platform");
    }

    /** Host operation isAutoStrad; not available outside the host platform. */
    public boolean isAutoStrad() {
        throw new UnsupportedOperationException("isAutoStrad needs the host platform");
    }

    /** @return whether the CHE is an automated ITV */
    public boolean isAutoTruck() {
        return isItv() && isAutomatedChe();
    }

    /** @return whether the CHE is an automated ITV: of an AGV or auto-truck kind and automated */
    public boolean isAutomatedItv() {
        return isAutomatedItv(getCheKindEnum(), isAutomatedChe());
    }

    /** @return whether the kind is one of automated horizontal transport (AGV) */
    public static boolean isAutomatedItv(final com.talbero.argo.business.atoms.CheKindEnum inCheKind) {
        return AHT_CHE_KINDS.contains(inCheKind);
    }

    /** @return whether a CHE of the kind, automated or not as given, is an automated ITV: of an AGV or auto-truck kind and automated */
    public static boolean isAutomatedItv(final com.talbero.argo.business.atoms.CheKindEnum inCheKind, final Object inIsAutomatedChe) {
        return AGV_AUTOTRUCK_CHE_KINDS.contains(inCheKind) && Boolean.TRUE.equals(inIsAutomatedChe);
    }

    /** @return whether the CHE is an automated stacking crane (of the ASC kind) */
    public boolean isAutomatedYardCrane() {
        return com.talbero.argo.business.atoms.CheKindEnum.ASC.equals(getCheKindEnum());
    }

    /** Host operation isCheAvailableToDispatch; not available outside the host platform. */
    public static boolean isCheAvailableToDispatch(final com.talbero.argo.business.atoms.CheStatusEnum inCheStatusEnum) {
        throw new UnsupportedOperationException("isCheAvailableToDispatch needs the host platform");
    }

    /** Host operation isCheLiftCapable; not available outside the host platform. */
    public boolean isCheLiftCapable() {
        throw new UnsupportedOperationException("isCheLiftCapable needs the host platform");
    }

    /** Host operation isCheOfKind; not available outside the host platform. */
    public boolean isCheOfKind(final com.talbero.argo.business.atoms.CheKindEnum inCheKind) {
        throw new UnsupportedOperationException("isCheOfKind needs the host platform");
    }

    /** @return whether the CHE is of the ITV kind */
    public boolean isItv() {
        return isItv(getCheKindEnum());
    }

    /** @return whether the kind is ITV */
    public static boolean isItv(final com.talbero.argo.business.atoms.CheKindEnum inCheKindEnum) {
        return com.talbero.argo.business.atoms.CheKindEnum.ITV.equals(inCheKindEnum);
    }

    /** Host operation isOnline; not available outside the host platform. */
    public boolean isOnline() {
        throw new UnsupportedOperationException("isOnline needs the host platform");
    }

    /** Host operation isSingleTrolleyQc; not available outside the host platform. */
    public boolean isSingleTrolleyQc() {
        throw new UnsupportedOperationException("isSingleTrolleyQc needs the host platform");
    }

    /** @return whether the CHE is an automated stacking crane that can lift twins */
    public boolean isTwinCapableAutomatedYardCrane() {
        return isAutomatedYardCrane() && Boolean.TRUE.equals(getCheTwinLiftCapable());
    }

    /** Host operation isUtrChe; not available outside the host platform. */
    public boolean isUtrChe() {
        throw new UnsupportedOperationException("isUtrChe needs the host platform");
    }

    /** @return whether the CHE is a yard crane */
    public boolean isYardCrane() {
        return isYardCrane(getCheKindEnum());
    }

    /** @return whether the kind is a yard crane: RTG, RMG or ASC */
    public static boolean isYardCrane(final com.talbero.argo.business.atoms.CheKindEnum inCheKind) {
        return com.talbero.argo.business.atoms.CheKindEnum.RTG.equals(inCheKind) || com.talbero.argo.business.atoms.CheKindEnum.RMG.equals(inCheKind)
                || com.talbero.argo.business.atoms.CheKindEnum.ASC.equals(inCheKind);
    }

    /** Host operation purge; not available outside the host platform. */
    public void purge() {
        throw new UnsupportedOperationException("purge needs the host platform");
    }

    /** Host operation resolveCheFromPow; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che resolveCheFromPow(final com.talbero.argo.business.xps.model.PointOfWork inPow) {
        throw new UnsupportedOperationException("resolveCheFromPow needs the host platform");
    }

    /** Host operation setAttribute; not available outside the host platform. */
    public void setAttribute(final String inAttributeName, final long inTravelTime) {
        throw new UnsupportedOperationException("setAttribute needs the host platform");
    }

    /** Host operation updateCheKindEnum; not available outside the host platform. */
    public void updateCheKindEnum(final com.talbero.argo.business.atoms.CheKindEnum inCheKind) {
        throw new UnsupportedOperationException("updateCheKindEnum needs the host platform");
    }

    /** Host operation updateCheLastPosition; not available outside the host platform. */
    public void updateCheLastPosition(final String inPosSlot) {
        throw new UnsupportedOperationException("updateCheLastPosition needs the host platform");
    }

    /** Host operation updateChePointOfWork; not available outside the host platform. */
    public void updateChePointOfWork(final com.talbero.argo.business.xps.model.PointOfWork inPow) {
        throw new UnsupportedOperationException("updateChePointOfWork needs the host platform");
    }

    /** Host operation updateChePoolEntity; not available outside the host platform. */
    public void updateChePoolEntity(final com.talbero.argo.business.xps.model.ChePool inChePool) {
        throw new UnsupportedOperationException("updateChePoolEntity needs the host platform");
    }

    /** Host operation updateCheStatusEnum; not available outside the host platform. */
    public void updateCheStatusEnum(final com.talbero.argo.business.atoms.CheStatusEnum inCheStatus, final java.util.Date inLastTime) {
        throw new UnsupportedOperationException("updateCheStatusEnum needs the host platform");
    }

    /** Host operation updateHasActiveAlarm; not available outside the host platform. */
    public void updateHasActiveAlarm(final Boolean inHasActiveAlarm) {
        throw new UnsupportedOperationException("updateHasActiveAlarm needs the host platform");
    }
}
