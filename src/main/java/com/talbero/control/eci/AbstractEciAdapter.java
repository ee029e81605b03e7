package com.talbero.control.eci;

import com.google.common.base.Preconditions;
import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.portal.eci.EciUserContextParser;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base adapter whose lifecycle hooks only log, whose status is always UNKNOWN and whose router
 * logs and drops every message; subclasses override whichever of these they need.
 */
public class AbstractEciAdapter
    implements IEciAdapter {

  /**
   * Construct an adapter base having ID <tt>inAdapterId</tt> and property gettable <tt>inStringPropertyGettable</tt>,
   * which will be used when querying this adapter's properties.
   *
   * @param inAdapterId              the adapter's ID (a meaningful symbolic name). Used when logging, reporting, and when dealing with adapter's configuration.
   * @param inStringPropertyGettable the object to be used when retrieving values for the adapter's properties.
   * @throws NullPointerException if <tt>inStringPropertyGettable</tt> is null.
   */
  public AbstractEciAdapter(@NotNull final String inAdapterId, @NotNull PropertyGettable<String> inStringPropertyGettable) {
    _adapterId = inAdapterId;
    _propertyGettable = inStringPropertyGettable;
    // Both transformer names are read once, here; later changes reach them only through the
    // setters. A null gettable fails on this line with NullPointerException.
    _outboundFieldTransformerName = _propertyGettable.getProperty("outboundFieldTransformer");
    _inboundFieldTransformerName = _propertyGettable.getProperty("inboundFieldTransformer");
    LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s)", _adapterId));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void preInitialize() {
    LogUtils.forceLogAtInfo(LOGGER, String.format("preInitialize(%s)", getAdapterId()));
    // subclasses may choose to override for any type of custom initialization
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postInitialize() {
    LogUtils.forceLogAtInfo(LOGGER, String.format("postInitialize(%s)", getAdapterId()));
    // subclasses may choose to override for any type of custom initialization
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void preFinalize() {
    LogUtils.forceLogAtInfo(LOGGER, String.format("preFinalize(%s)", getAdapterId()));
    // subclasses may choose to override for any type of custom pre finalization action
  }

  /**
   * Return this adapter's ID
   *
   * @throws NullPointerException if the adapter's ID was not configured
   */
  @Override
  @NotNull
  public String getAdapterId() {
    // A null ID is not rejected by the constructor; it surfaces here, on first use. The toString()
    // argument is evaluated on every call, not only when the check fails.
    return Preconditions.checkNotNull(_adapterId, "adapter ID was not set for(%s)", toString());
  }

  /**
   * Return the user-context (the actual scope) used for validation purposes.
   * It is parsed from the "coordinate" instance property on first use and cached afterwards.
   *
   * @return the validation user-context
   * @see IEciAdapter#getUserContext
   * @see EciUserContextParser#parseEciScopeAddress
   */
  @Override
  @Nullable
  public UserContext getUserContext() {
    // Lazy load. If parsing throws, nothing is cached, so the next call parses again. There is no
    // locking, so concurrent first calls may each parse.
    if (_userContext == null) {
      loadUserContextAndYardGkey();
    }
    return _userContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public final String getOutboundFieldTransformerName() {
    return _outboundFieldTransformerName;
  }

  /**
   * Set the outgoing (to downstream system) field transformer.
   *
   * @param inExtensionName the field transformer
   * @see FieldTransformerFactory
   */
  public final void setOutboundFieldTransformerName(@Nullable final String inExtensionName) {
    _outboundFieldTransformerName = inExtensionName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public final String getInboundFieldTransformerName() {
    return _inboundFieldTransformerName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public IEciMapProcessor<?> getEciMessageRouter() {
    // Subclasses that receive messages must override this; the default logs each message as an
    // error and returns null.
    return DEFAULT_ECI_MESSAGE_ROUTER;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public EciAdapterStatusEnum getStatus() {
    // Always UNKNOWN unless a subclass reports a real status.
    return EciAdapterStatusEnum.UNKNOWN;
  }

  /**
   * Set the incoming (from downstream system) field transformer.
   *
   * @param inExtensionName the field transformer
   * @see FieldTransformerFactory
   */
  public final void setInboundFieldTransformerName(@Nullable final String inExtensionName) {
    _inboundFieldTransformerName = inExtensionName;
  }

  /**
   * Return the value of instance property <tt>inPropertyName</tt> for this adapter, from the configuration
   * element.
   * <p><tt>null</tt> will be returned is no such property value could be found.
   *
   * @param inPropertyName the name of the instance property
   */
  @Nullable
  public final String getProperty(@NotNull final String inPropertyName) {
    return _propertyGettable.getProperty(inPropertyName);
  }

  /**
   * Parse the "coordinate" property into the {@link #_userContext}.
   *
   * @throws BizFailure if the "coordinate" property is not defined.
   * @throws EciFailure wrapping the {@link BizViolation} raised while parsing the coordinate.
   * @see #_userContext
   */
  private void loadUserContextAndYardGkey() {
    final CharSequence adapterScopeCoordinate = getProperty("coordinate");
    // A missing "coordinate" property is a configuration error, not a parse error, so it is raised
    // as a programming failure instead of being wrapped.
    if (adapterScopeCoordinate == null) {
      throw BizFailure.createProgrammingFailure(String.format("no value defined for property(%s) for adapter(%s)", "coordinate", getAdapterId()));
    }
    try {
      // Only the user context is stored; a BizViolation from parsing is rethrown as EciFailure,
      // leaving _userContext null.
      _userContext = EciUserContextParser.parseEciScopeAddress(adapterScopeCoordinate);
    } catch (BizViolation bizViolation) {
      throw EciFailure.wrap(bizViolation);
    }
  }

  /**
   * Logger.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractEciAdapter.class);

  /**
   * Default message router instance.
   * Implementers of this adapter should override {@link #getEciMessageRouter()} to return an appropriate
   * {@link IEciMapProcessor} implementation that this adapter would use.
   *
   * @see #getEciMessageRouter()
   */
  private static final IEciMapProcessor DEFAULT_ECI_MESSAGE_ROUTER = new IEciMapProcessor() {

    /**
     * Just dump <tt>inReadOnlyMap</tt> to error-log and do nothing else.
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Object processMap(@NotNull final Map inReadOnlyMap) {
      // The Throwable is never thrown; it only puts the calling stack trace into the log.
      LOGGER.error(String.format("ignored ECI message(%s) sent to default router", inReadOnlyMap), new Throwable("find and fix caller"));
      return null;
    }
  };

  /**
   * The ID of this adapter, which is unique within this ECI configuration.
   */
  @NotNull
  private final String _adapterId;
  /**
   * The object used to retrieve values for this adapter's instance properties.
   */
  @NotNull
  private final PropertyGettable<String> _propertyGettable;
  /**
   * The name of the Field Transformer used for transforming all incoming field values.
   *
   * @see FieldTransformerFactory
   */
  @Nullable
  private String _inboundFieldTransformerName;
  /**
   * The name of the Field Transformer used for transforming all outgoing field values. Configured the same as _inboundFieldTransformerName
   *
   * @see FieldTransformerFactory
   */
  @Nullable
  private String _outboundFieldTransformerName;
  /**
   * The user-context parsed from the "coordinate" property value; loaded lazily.
   *
   * @see #getUserContext
   * @see #loadUserContextAndYardGkey()
   */
  @Nullable
  private UserContext _userContext;

}
