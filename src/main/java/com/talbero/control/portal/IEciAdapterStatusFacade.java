package com.talbero.control.portal;

import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.util.ValueObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <i>Utility facade</i> used for reporting the status of configured ECI Adapters.
 */
public interface IEciAdapterStatusFacade {

  /**
   * Finds the status of the ECI Adapters.
   *
   * @param inBizRequest  biz request
   * @param inBizResponse biz response
   * @return {@link ValueObject} list of adapter statuses
   */
  List<ValueObject> getEciAdapterStatus(BizRequest inBizRequest, BizResponse inBizResponse);

  /**
   * Determines if an adapter type is a JDBC based implementation
   *
   * @return if the class is a {@link JdbcEciAdapter}
   */
  static boolean isDatabaseBackedAdapter(@NotNull final String inEciAdapterType) {
    // When no adapter class is resolved for the given type, the method answers false.
    Class<? extends IEciAdapter> eciAdapterClass = EciAdapterHelper.getClassFromType(inEciAdapterType);
    // isAssignableFrom also accepts subclasses of JdbcEciAdapter, not only the class itself.
    return (eciAdapterClass != null) && JdbcEciAdapter.class.isAssignableFrom(eciAdapterClass);
  }

}
