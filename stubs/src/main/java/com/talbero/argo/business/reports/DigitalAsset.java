package com.talbero.argo.business.reports;

import com.talbero.argo.ArgoAssetsField;
import com.talbero.argo.business.atoms.DigitalAssetTypeEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's digital asset entity (a stored file such as a groovy class): only what this module calls. */
public class DigitalAsset extends HibernatingEntity {

    private Long _daGkey;
    private String _daId;
    private String _daDescription;
    private DigitalAssetTypeEnum _daFormat;
    private byte[] _daByteArray;

    /**
     * Creates a digital asset; it is not stored until it is saved.
     *
     * @param inFormat the asset's kind
     * @param inId the asset's id
     * @param inDescription the asset's description
     * @param inBytes the asset's contents
     * @return the new asset
     */
    @NotNull
    public static DigitalAsset createDigitalAsset(@NotNull final DigitalAssetTypeEnum inFormat, @NotNull final String inId,
                                                  @Nullable final String inDescription, @Nullable final byte[] inBytes) {
        DigitalAsset asset = new DigitalAsset();
        asset.setDaFormat(inFormat);
        asset.setDaId(inId);
        asset.setDaDescription(inDescription);
        asset.setDaByteArray(inBytes);
        return asset;
    }

    /**
     * @param inId the asset's id
     * @return the stored groovy asset with that id, or null
     */
    @Nullable
    public static DigitalAsset findGroovyClass(@NotNull final String inId) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("DigitalAsset").addDqPredicate(PredicateFactory.eq(ArgoAssetsField.DA_ID, inId)))) {
            DigitalAsset asset = (DigitalAsset) found;
            if (asset.getDaFormat() == DigitalAssetTypeEnum.GROOVY) {
                return asset;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Serializable getPrimaryKey() {
        return _daGkey;
    }

    /** @return the key */
    public Long getDaGkey() {
        return _daGkey;
    }

    /** @param inDaGkey the key */
    public void setDaGkey(final Long inDaGkey) {
        _daGkey = inDaGkey;
    }

    /** @return the id */
    public String getDaId() {
        return _daId;
    }

    /** @param inDaId the id */
    public void setDaId(final String inDaId) {
        _daId = inDaId;
    }

    /** @param inDaDescription the description */
    public void setDaDescription(final String inDaDescription) {
        _daDescription = inDaDescription;
    }

    /** @return the kind of asset */
    public DigitalAssetTypeEnum getDaFormat() {
        return _daFormat;
    }

    /** @param inDaFormat the kind of asset */
    public void setDaFormat(final DigitalAssetTypeEnum inDaFormat) {
        _daFormat = inDaFormat;
    }

    /** @return the contents */
    public byte[] getDaByteArray() {
        return _daByteArray;
    }

    /** @param inDaByteArray the contents */
    public void setDaByteArray(final byte[] inDaByteArray) {
        _daByteArray = inDaByteArray;
    }
}
