package com.talbero.control.business.ras.access;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardDataAccessorProviderHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Base class of the two RailAutoStowDataAccessors for retrieving AutoStow data
 *
 */
public abstract class AbstractRailAutoStowDataAccessor implements IRailAutoStowDataAccessor {


  @Override
  public void setYardGKey(@Nullable Long inYardGKey) {
    _yardGKey = inYardGKey;
  }

  @Override
  public void setUserContext(@Nullable UserContext inUserContext) {
    this._userContext = inUserContext;
  }

  @Override
  public void setYardDataAccessorProviderHelper(@NotNull YardDataAccessorProviderHelper inYardDataAccessorProviderHelper) {
    this._yardCacheProviderHelper = inYardDataAccessorProviderHelper;
  }


  /**
   * returns the model sub-type of AbstractBin that is specified by the B return type
   *
   * @param inBinGKey - AbstractBin gKey
   * @return the bin as the requested sub-type, or null if the bin is not of that sub-type
   */
  @Nullable
  protected static <B extends AbstractBin> B getAbstractBinSubType(@NotNull Serializable inBinGKey, Class<B> inSubType) {
    // The sub-type check comes before the downcast, so a bin of another sub-type yields null
    // instead of an object of the wrong type.
    AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inBinGKey);
    if (!AbstractBin.isBinInstanceOf(bin, inSubType)) {
      return null;
    }
    // The downcast goes through HibernateApi rather than a plain Java cast, because an entity
    // loaded as AbstractBin may be a Hibernate proxy that cannot be cast straight to the sub-type.
    return (B) HibernateApi.getInstance().downcast(bin, inSubType);
  }


  /**
   * These are the fields read into the ValueObject of each SavedValuePositionable the sub-classes
   * build. Stow logic that reads a unit field from a positionable needs that field listed here.
   */
  protected static final MetafieldIdList UFV_META_FIELD_LIST = new MetafieldIdList(new MetafieldId[] {
          InventoryBizMetafield.UFV_DWELL_DAYS,
          InventoryField.UFV_IS_R_A_S_PRIORITY,
          InventoryField.UFV_IS_SPARCS_STOPPED,
          InventoryField.UFV_SECTION_FACTOR,
          UnitField.UFV_GKEY,
          UnitField.UFV_FREIGHT_KIND,
          UnitField.UFV_GOODS_AND_CTR_WT_KG,
          UnitField.UFV_INTENDED_OB_CVD_SERVICE_ID,
          UnitField.UFV_IS_HAZARDS,
          UnitField.UFV_IS_OOG,
          UnitField.UFV_LAST_KNOWN_POSITION,
          UnitField.UFV_POD,
          UnitField.UFV_POS_BIN,
          UnitField.UFV_POS_LOC_TYPE,
          UnitField.UFV_POS_TIER,
          UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH,
          UnitField.UFV_PRIMARY_EQ_HEIGHT_MM,
          UnitField.UFV_PRIMARY_EQ_NOMINAL_HEIGHT,
          UnitField.UFV_REQUIRES_POWER,
          UnitField.UFV_ROUTING,
          UnitField.UFV_UNIT_GKEY,
          UnitField.UFV_UNIT_ID,
          UnitField.UFV_UNIT_STOP_RAIL,
          UnitField.UNIT_EQ_ISO_GROUP
  });


  /**
   * sub-classes must have a yardGKey, userContext and yardCacheProviderHelper provided
   * by relevant service
   */
  protected Long _yardGKey;

  /**
   * Holds null until setUserContext is called; the setter accepts null.
   */
  protected UserContext _userContext;

  /**
   * Set through setYardDataAccessorProviderHelper; the cache accessor reads the train visit cache
   * from it.
   */
  protected YardDataAccessorProviderHelper _yardCacheProviderHelper;

  /**
   * for each call to {@link AbstractRailAutoStowDataAccessor#populateUfvPositionables(List)}
   * the respective ufvs are mapped as "SavedValuePositionables" saving on db round trips
   * <p/>
   * key = ufvGKey
   * val = savedValuePositionable
   */
  protected Map<Serializable, Positionable> _ufvPositionablesMap = new HashMap<Serializable, Positionable>();

}
