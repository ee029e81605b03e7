package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the host platform's transfer-zone association (a transfer-zone bin tied to a stowage bin): only what this
 * module calls. The associations live in memory.
 */
public class TransferZoneAssociation extends HibernatingEntity {

    /** Group name of associations to an x-ray block. */
    public static final String GROUP_XRAY = "XRAY";
    /** Group name of associations to a recharge block. */
    public static final String GROUP_RECHARGE = "RECHARGE";
    /** Group name of associations to a maintenance block. */
    public static final String GROUP_MAINTENANCE = "MAINTENANCE";
    /** Group name of associations to a back-reach block. */
    public static final String GROUP_BACK_REACH = "BACKREACH";

    private static final List<TransferZoneAssociation> ALL = new ArrayList<>();

    private Long _tzaGkey;
    private AbstractBin _tzaStowageBin;
    private AbstractBin _tzaTransferZoneBin;
    private TZBlockAssociationEnum _tzaLocation;
    private String _tzaGroupName;
    private YardBinModel _tzaOwningYardModel;

    /** @return a new association of the transfer zone to the stowage bin at the location, in the group (stored) */
    public static TransferZoneAssociation createTransferZoneAssociation(final AbstractBin inStowageBin, final AbstractBin inTransferZoneBin,
                                                                        final TZBlockAssociationEnum inLocation, final String inGroupName) {
        TransferZoneAssociation tza = new TransferZoneAssociation();
        tza._tzaStowageBin = inStowageBin;
        tza._tzaTransferZoneBin = inTransferZoneBin;
        tza._tzaLocation = inLocation;
        tza._tzaGroupName = inGroupName;
        tza._tzaOwningYardModel = modelOf(inStowageBin) != null ? modelOf(inStowageBin) : modelOf(inTransferZoneBin);
        HibernateApi.getInstance().save(tza);
        synchronized (ALL) {
            ALL.add(tza);
        }
        return tza;
    }

    /** Removes the association. */
    public static void deleteTransferZoneAssociation(final TransferZoneAssociation inTza) {
        synchronized (ALL) {
            ALL.remove(inTza);
        }
        HibernateApi.getInstance().delete(inTza);
    }

    private static YardBinModel modelOf(final AbstractBin inBin) {
        if (inBin instanceof AbstractYardBlock) {
            return ((AbstractYardBlock) inBin).getYardBinModel();
        }
        if (inBin instanceof TrackPlan) {
            return ((TrackPlan) inBin).getYardBinModel();
        }
        return null;
    }

    private static List<TransferZoneAssociation> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    /** @return whether an association ties the two bins, in either role */
    public static boolean existsTransferZoneAssociation(final AbstractBin inBin1, final AbstractBin inBin2) {
        return !findAllTransferZoneAssociationsReferencingBins(inBin1, inBin2).isEmpty();
    }

    /** @return whether an association ties the two blocks, in either role */
    public static boolean existsTransferZoneAssociationBetweenBlocks(final AbstractBin inBlock1, final AbstractBin inBlock2) {
        return existsTransferZoneAssociation(inBlock1, inBlock2);
    }

    /** @return the associations that tie the two bins, in either role */
    public static List<TransferZoneAssociation> findAllTransferZoneAssociationsReferencingBins(final AbstractBin inBin1, final AbstractBin inBin2) {
        List<TransferZoneAssociation> found = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaStowageBin == inBin1 && tza._tzaTransferZoneBin == inBin2
                || tza._tzaStowageBin == inBin2 && tza._tzaTransferZoneBin == inBin1) {
                found.add(tza);
            }
        }
        return found;
    }

    /** @return the associations whose stowage bin has the given key */
    public static List<TransferZoneAssociation> findAllTZAssociationsForStowageBin(final Serializable inBinGkey) {
        List<TransferZoneAssociation> found = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaStowageBin != null && Objects.equals(tza._tzaStowageBin.getPrimaryKey(), inBinGkey)) {
                found.add(tza);
            }
        }
        return found;
    }

    /** @return the associations whose transfer-zone bin has the given key */
    public static List<TransferZoneAssociation> findAllTZAssociationsForTransferZoneBin(final Serializable inBinGkey) {
        List<TransferZoneAssociation> found = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaTransferZoneBin != null && Objects.equals(tza._tzaTransferZoneBin.getPrimaryKey(), inBinGkey)) {
                found.add(tza);
            }
        }
        return found;
    }

    /** @return the associations of the model */
    public static List<TransferZoneAssociation> findAllTransferZoneAssociationsForYardModel(final YardBinModel inModel) {
        List<TransferZoneAssociation> found = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaOwningYardModel == inModel) {
                found.add(tza);
            }
        }
        return found;
    }

    /** @return the associations that reference the bin, in either role */
    public static List<TransferZoneAssociation> findAllTransferZoneAssociationsReferencingBin(final AbstractBin inBin) {
        List<TransferZoneAssociation> found = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaStowageBin == inBin || tza._tzaTransferZoneBin == inBin) {
                found.add(tza);
            }
        }
        return found;
    }

    /** @return the associations that reference the bin, in either role, at the given location */
    public static List<TransferZoneAssociation> findAllTransferZoneAssociationsReferencingBin(final AbstractBin inBin,
                                                                                              final TZBlockAssociationEnum inLocation) {
        List<TransferZoneAssociation> found = new ArrayList<>();
        for (TransferZoneAssociation tza : findAllTransferZoneAssociationsReferencingBin(inBin)) {
            if (Objects.equals(tza._tzaLocation, inLocation)) {
                found.add(tza);
            }
        }
        return found;
    }

    /** @return the keys of the stowage bins of the x-ray associations */
    public static List<Serializable> findAllXRayBlockGkeys() {
        List<Serializable> keys = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (tza.isAssociatedToXrayBlock() && tza._tzaStowageBin != null) {
                keys.add(tza._tzaStowageBin.getPrimaryKey());
            }
        }
        return keys;
    }

    /** @return the keys of the model's transfer-zone bins whose association is in the group */
    public static List<Serializable> findTransferZoneBinsMatchingGroup(final YardBinModel inModel, final String inGroupName) {
        List<Serializable> keys = new ArrayList<>();
        for (TransferZoneAssociation tza : findAllTransferZoneAssociationsForYardModel(inModel)) {
            if (Objects.equals(tza._tzaGroupName, inGroupName) && tza._tzaTransferZoneBin != null) {
                keys.add(tza._tzaTransferZoneBin.getPrimaryKey());
            }
        }
        return keys;
    }

    /** @return the keys of the model's transfer-zone bins whose association is in one of the groups */
    public static List<Serializable> findTransferZoneBinsMatchingGroups(final YardBinModel inModel, final List<String> inGroupNames) {
        List<Serializable> keys = new ArrayList<>();
        for (String group : inGroupNames) {
            keys.addAll(findTransferZoneBinsMatchingGroup(inModel, group));
        }
        return keys;
    }

    /** @return the stowage block of the first association of the transfer zone to a stack block, or null */
    public static StackBlock getStowageBlockAssociatedToTransferZone(final AbstractBin inTransferZone) {
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaTransferZoneBin == inTransferZone && tza._tzaStowageBin instanceof StackBlock) {
                return (StackBlock) tza._tzaStowageBin;
            }
        }
        return null;
    }

    /** @return the location of the first association of the transfer zone (NONE when it has none) */
    public static TZBlockAssociationEnum getTZAssociationEnum(final AbstractBin inTransferZone) {
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaTransferZoneBin == inTransferZone) {
                return tza._tzaLocation;
            }
        }
        return TZBlockAssociationEnum.NONE;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _tzaGkey;
    }

    /** @return the key */
    public Long getTzaGkey() {
        return _tzaGkey;
    }

    /** Sets the key. */
    public void setTzaGkey(final Long inGkey) {
        _tzaGkey = inGkey;
    }

    /** @return the stowage bin */
    public AbstractBin getTzaStowageBin() {
        return _tzaStowageBin;
    }

    /** Sets the stowage bin. */
    public void setTzaStowageBin(final AbstractBin inBin) {
        _tzaStowageBin = inBin;
    }

    /** @return the transfer-zone bin */
    public AbstractBin getTzaTransferZoneBin() {
        return _tzaTransferZoneBin;
    }

    /** Sets the transfer-zone bin. */
    public void setTzaTransferZoneBin(final AbstractBin inBin) {
        _tzaTransferZoneBin = inBin;
    }

    /** @return where the transfer zone lies against the stowage bin */
    public TZBlockAssociationEnum getTzaLocation() {
        return _tzaLocation;
    }

    /** Sets where the transfer zone lies against the stowage bin. */
    public void setTzaLocation(final TZBlockAssociationEnum inLocation) {
        _tzaLocation = inLocation;
    }

    /** @return the group name */
    public String getTzaGroupName() {
        return _tzaGroupName;
    }

    /** Sets the group name. */
    public void setTzaGroupName(final String inGroupName) {
        _tzaGroupName = inGroupName;
    }

    /** @return the yard model the association belongs to */
    public YardBinModel getTzaOwningYardModel() {
        return _tzaOwningYardModel;
    }

    /** Sets the yard model the association belongs to. */
    public void setTzaOwningYardModel(final YardBinModel inModel) {
        _tzaOwningYardModel = inModel;
    }

    /** @return whether the association is in the x-ray group */
    public boolean isAssociatedToXrayBlock() {
        return GROUP_XRAY.equals(_tzaGroupName);
    }

    /** @return whether the association is in the recharge group */
    public boolean isAssociatedToRechargeBlock() {
        return GROUP_RECHARGE.equals(_tzaGroupName);
    }

    /** @return whether the association is in the maintenance group */
    public boolean isAssociatedToMaintenanceBlock() {
        return GROUP_MAINTENANCE.equals(_tzaGroupName);
    }

    /** @return whether the association is in the back-reach group */
    public boolean isAssociatedToBackReachBlock() {
        return GROUP_BACK_REACH.equals(_tzaGroupName);
    }

    /**
     * @return the keys of the transfer-zone bins whose association shares a group with an association of the given
     * transfer zone (the given zone's own key included), without repeats
     */
    public static List<Serializable> findNearbyTransferZonesInSameGroup(final AbstractBin inTransferZone) {
        List<String> groups = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (inTransferZone != null && tza._tzaTransferZoneBin == inTransferZone && tza._tzaGroupName != null && !groups.contains(tza._tzaGroupName)) {
                groups.add(tza._tzaGroupName);
            }
        }
        List<Serializable> keys = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (groups.contains(tza._tzaGroupName) && tza._tzaTransferZoneBin != null && !keys.contains(tza._tzaTransferZoneBin.getPrimaryKey())) {
                keys.add(tza._tzaTransferZoneBin.getPrimaryKey());
            }
        }
        return keys;
    }

    /** @return the associations at the given location */
    public static List<TransferZoneAssociation> findAllTZAssociationsByAssociationType(final TZBlockAssociationEnum inLocation) {
        List<TransferZoneAssociation> found = new ArrayList<>();
        for (TransferZoneAssociation tza : all()) {
            if (Objects.equals(tza._tzaLocation, inLocation)) {
                found.add(tza);
            }
        }
        return found;
    }

    /** @return the keys of the transfer zones associated to the stowage bin with the given key */
    public static List<Long> findAllTransferZoneGkeysAssociatedToStowageBin(final Serializable inStowageBinGkey) {
        List<Long> keys = new ArrayList<>();
        for (TransferZoneAssociation tza : findAllTZAssociationsForStowageBin(inStowageBinGkey)) {
            if (tza._tzaTransferZoneBin != null) {
                keys.add((Long) tza._tzaTransferZoneBin.getPrimaryKey());
            }
        }
        return keys;
    }

    /** @return the first association of the stowage block at the location, or null */
    public static TransferZoneAssociation findTzAssociationForStowBlock(final AbstractBin inStowageBlock, final TZBlockAssociationEnum inLocation) {
        for (TransferZoneAssociation tza : all()) {
            if (tza._tzaStowageBin == inStowageBlock && Objects.equals(tza._tzaLocation, inLocation)) {
                return tza;
            }
        }
        return null;
    }

    /**
     * @return the association of the transfer zone to the stowage bin at the location, made (in the group) when there is
     * none; the two trailing numbers are not kept by the stand-in
     */
    public static TransferZoneAssociation findOrCreateTransferZoneAssociation(final YardBinModel inModel, final AbstractBin inStowageBin,
                                                                              final AbstractBin inTransferZoneBin, final String inGroupName,
                                                                              final TZBlockAssociationEnum inLocation, final long inFirst,
                                                                              final long inSecond) {
        for (TransferZoneAssociation tza : findAllTransferZoneAssociationsReferencingBins(inStowageBin, inTransferZoneBin)) {
            if (tza._tzaStowageBin == inStowageBin && Objects.equals(tza._tzaLocation, inLocation)) {
                return tza;
            }
        }
        TransferZoneAssociation tza = createTransferZoneAssociation(inStowageBin, inTransferZoneBin, inLocation, inGroupName);
        tza._tzaOwningYardModel = inModel;
        return tza;
    }
}
