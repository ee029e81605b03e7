package com.talbero.control.eci;

import com.talbero.control.eci.api.IEciDateConverter;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.teams.TeamsDateConverter;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ECI event generator is made of logic for converting a source of an external truth into DMEs (Domain Model Event), which are then processed by DME consuming processors.
 */
public abstract class AbstractEciEventGenerator implements IEciEventGenerator {

  /**
   * Throw an exception if the supplied {@link MessageCollector} shows that an error occurred
   *
   * @param inMessageCollector
   * @throws BizFailure
   */
  public static void assertNoErrors(@NotNull final MessageCollector inMessageCollector) throws BizFailure {
    // No error means no logging and no exception.
    if (!inMessageCollector.hasError()) {
      return;
    }
    final BizViolation bizViolation = CarinaUtils.convertToBizViolation(inMessageCollector);
    // This assertion is checked only when assertions are enabled; otherwise a null conversion
    // would reach the lines below.
    assert bizViolation != null;
    final String complaint = ExceptionUtils.getCaughtThrowableMessage(bizViolation, "re-throwing");
    // Logged before wrapping, so the violation is recorded even if a caller swallows the
    // BizFailure.
    LOGGER.error(complaint, bizViolation);
    throw BizFailure.wrap(bizViolation);
  }

  /**
   * Instantiate a handler
   */
  protected AbstractEciEventGenerator() {
    // The guard skips the format and hashCode() work when debug is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("constructed(%s:%s)", this.getClass().getName(), hashCode()));
    }
  }

  /**
   * Instantiate a handler that uses <tt>inEciEventHelper</tt> for every message, as the override of
   * {@link #setEciEventHelperOverride(EciEventHelper)} does.
   */
  protected AbstractEciEventGenerator(@NotNull EciEventHelper inEciEventHelper) {
    this();
    _eciEventHelperOverride = inEciEventHelper;
  }

  /**
   * Return the ECI Adapter ID from the supplied <tt>inEciMessageAccessor</tt> at field "eciAdapterId".
   * If <tt>inDefaultEciAdapterId</tt> is not null, then return a non-null value always.
   *
   * @param inEciMessageAccessor the DME to query for the attribute containing the ECI Adapter ID value.
   * @param inDefaultEciAdapterId the default ECI Adapter ID, or <tt>null</tt> if no default is available.
   * @return the ECI Adapter ID configured in <tt>inEciMessageAccessor</tt> at field "eciAdapterId".
   * Or, <tt>inDefaultEciAdapterId</tt>.
   * @throws IllegalArgumentException if no Adapter ID was obtained, even after accounting for <tt>inDefaultEciAdapterId</tt>
   */
  @NotNull
  protected String getEciAdapterId(@NotNull EciMessageAccessor inEciMessageAccessor, @Nullable String inDefaultEciAdapterId) {
    // The field in the message takes priority; the default is used only when the field is absent
    // (null). An empty string counts as present.
    final String eciAdapterId = inEciMessageAccessor.getEciMessageFieldValue(String.class, "eciAdapterId");
    if (eciAdapterId != null) {
      return eciAdapterId;
    }
    if (inDefaultEciAdapterId != null) {
      return inDefaultEciAdapterId;
    }
    // Reached only when the message has no ID and no default was passed.
    throw new IllegalArgumentException(String.format("could not get ECI Adapter ID; field(%s) was not present in(%s), and no default was supplied", "eciAdapterId", inEciMessageAccessor));
  }

  /**
   * Return the {@link EciEventHelper} which should be used when processing events resulting from messages intended for <tt>inAdapterId</tt>.
   * If the {@link #_eciEventHelperOverride} is not null, that is returned.
   * Else, a new EciEventHelper is created and returned.
   *
   * @param inAdapterId the ID of the adapter used when getting any per-adapter information.
   * @return {@link EciEventHelper} which should be used when processing events resulting from messages intended for <tt>inAdapterId</tt>.
   */
@NotNull
protected EciEventHelper getEciEventHelper(@NotNull String inAdapterId) {
    // if a value is placed in this event handler's eciEventHelperOverride field, then that value is returned.
    if (_eciEventHelperOverride != null) {
    // When the override is set it is shared by every adapter ID, and inAdapterId is ignored.
    return _eciEventHelperOverride;
    }
    // Without an override, each call builds a fresh helper for the given adapter.
    return new EciEventHelper(inAdapterId);
  }

  /**
   * Return the {@link EciEventHelper} this handler was given: the one passed to the constructor or set
   * with {@link #setEciEventHelperOverride(EciEventHelper)}.
   *
   * @throws IllegalStateException if this handler was given none.
   */
  @NotNull
  protected EciEventHelper getEciEventHelper() {
    if (_eciEventHelperOverride == null) {
      throw new IllegalStateException("no EciEventHelper was given to " + getClass().getName());
    }
    return _eciEventHelperOverride;
  }

  /**
   * <em>You typically do NOT want to use this, unless you have a very good reason, and know what you are doing</em>
   *
   * Set the override {@link EciEventHelper} value.
   * When {@link #getEciEventHelper(String)} is called, this override value, if not null, is what's returned.
   * If this override field is not set (remains {@code null}), then a new instance of {@link EciEventHelper} is created and initialized with the supplied adapter ID, and that is what's returned.
   *
   * @param inEciEventHelperOverride the override EciEventHelper
   */
  @SuppressWarnings("unused")
  public void setEciEventHelperOverride(EciEventHelper inEciEventHelperOverride) {
    // Passing null restores the per-adapter helper behaviour.
    _eciEventHelperOverride = inEciEventHelperOverride;
  }

  /**
   * Converts a date read from a TEAMS message field into its N4 form with the {@link TeamsDateConverter}.
   *
   * @param inTeamsDate the date as the message holds it; {@code null} when the field is empty
   * @param inFieldName the name of the field the date was read from, passed to the converter as its hint
   * @return the N4 date, or {@code null} when {@code inTeamsDate} is {@code null}
   */
  @Nullable
  protected static Date convertsTeamsDateToN4Date(@Nullable final Date inTeamsDate, @NotNull final String inFieldName) {
    if (inTeamsDate == null) {
      return null;
    }
    return TEAMS_DATE_CONVERTER.getN4DateFromEciDate(inFieldName, inTeamsDate);
  }

  /**
   * Converter of the dates read from TEAMS messages.
   */
  private static final IEciDateConverter TEAMS_DATE_CONVERTER = new TeamsDateConverter();

  /**
   * Logger
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractEciEventGenerator.class);
  /**
   * A helper object used in creating ECI business events.
   */
  private EciEventHelper _eciEventHelperOverride;
}
