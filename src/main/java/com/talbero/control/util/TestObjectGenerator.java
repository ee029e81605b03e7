/*
 * Turns a sequence of objects into maps that are handed to a map processor, and reads strings as
 * directives that reconfigure the generator along the way. process(Object) dispatches each object:
 * strings go to processDirective, maps to processMap, and lists to processList. processList walks
 * its entries in order and passes on its iterator, so a "for" directive can consume the entry
 * after it and repeat it. Directives change shared state (accumulate mode, substitution mode,
 * delay, property map, processor) that governs how every later map is built and delivered, so the
 * order of entries matters. Violations from list entries are collected and thrown together once
 * the whole list has been processed.
 */
package com.talbero.control.util;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.api.IMapProcessor;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test utility to generate objects (usually Maps) from a list of {@link Object Object(s)}.
 * Some 'control' Strings are supported which result in the generator being configured.
 */
@SuppressWarnings("JavaDoc")
public class TestObjectGenerator {


  /**
   * Generator constructor. Uses defaults for remaining state properties; received maps are only logged.
   */
  public TestObjectGenerator() {
    // The default processor only logs each map and returns null, so generated maps are otherwise
    // discarded.
    this(new IMapProcessor<Object, String, Object>() {
      @Override
      @Nullable
      public Object processMap(@NotNull Map<String, Object> inMap) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("received(%s)", inMap));
        return null;
      }
    });
  }

  /**
   * Generator constructor. Uses defaults for remaining state properties.
   *
   * @param inObjectProcessor object processor
   */
  public TestObjectGenerator(@NotNull final IMapProcessor<Object, String, Object> inObjectProcessor) {
    // The other fields keep Java defaults: accumulate mode and property substitution are off and
    // the delay is zero. Each map therefore replaces the previous one unchanged and is delivered
    // at once.
    _mapProcessor = inObjectProcessor;
  }


  /**
   * Sets the map processor that receives the generated maps.
   */
  public void setMapProcessor(@NotNull final IMapProcessor<Object, String, Object> inMapProcessor) {
    _mapProcessor = inMapProcessor;
    LOGGER.info(String.format("map processor(%s) set", _mapProcessor.getClass()));
  }

  /**
   * Attempts to create a map processor instance using the fully qualified class name provided and set the map processor
   * for this generator.  Should there be any failures, a BizViolation is thrown.
   * @see #setMapProcessor(IMapProcessor)
   */
  public void setMapProcessor(@NotNull final String inMapProcessorClassName) throws BizViolation {
    // The class is instantiated by name with IEciMapProcessor given as the expected type. If
    // instantiation throws, the setter is never reached and the current processor stays in place.
    setMapProcessor(ClassUtils.newInstanceFromClassName(IEciMapProcessor.class, inMapProcessorClassName));
  }


  /**
   * Process the indicated object.
   * Allows strings (interpreted as directives), maps (interpreted as messages) and lists of these to be processed.
   *
   * @param inObject object to process
   *
   * @throws InterruptedException if processing is interrupted
   */
  public void process(@Nullable final Object inObject) throws InterruptedException, BizViolation {
    // With no enclosing list, a "for" directive passed here always fails, because it has no
    // following entry to repeat.
    process(inObject, null, null);
  }

  /**
   * Exact-name directives are tested before prefix directives. Each prefix ends in a space and
   * process trims the string, so a bare "set delay" matches nothing and is rejected as unknown.
   * inList and inListIterator are used only by "for", which needs the iterator positioned just
   * after the directive.
   */
  public void processDirective(@NotNull final String inDirective, @Nullable final List<?> inList, @Nullable final ListIterator<?> inListIterator)
      throws BizViolation, InterruptedException {
    // "discard" clears the built-up map before each new map, and "modify" keeps it and overlays
    // each new map on it (see processMap).
    if (DIRECTIVE_DISCARD.equals(inDirective)) {
      setAccumulateMode(false);
    } else if (DIRECTIVE_ACCUMULATE.equals(inDirective)) {
      setAccumulateMode(true);
    } else if (DIRECTIVE_PROPDISABLE.equals(inDirective)) {
      setPropertySubstitutionMode(false);
    } else if (DIRECTIVE_PROPENABLE.equals(inDirective)) {
      setPropertySubstitutionMode(true);
    } else if (inDirective.startsWith(DIRECTIVE_COMMENT_PREFIX)) {
      // do nothing for comments
    } else if (inDirective.startsWith(DIRECTIVE_SETDELAY_PREFIX)) {
      // The remainder must be a whole number of milliseconds; for example, "set delay 250" waits
      // 250 ms before each later map. A non-numeric value throws NumberFormatException, which is
      // not a BizViolation, so processList does not collect it.
      setInterMessageDelayMillis(Long.valueOf(inDirective.substring(DIRECTIVE_SETDELAY_PREFIX.length())));
    } else if (inDirective.startsWith(DIRECTIVE_SETPROP_PREFIX)) {
      // A limit of 2 splits only at the first whitespace character. So "set property greeting
      // hello world" stores "hello world" under "greeting", and "set property flag" stores an
      // empty string.
      final String[] args = inDirective.substring(DIRECTIVE_SETPROP_PREFIX.length()).split("\\s", 2);
      if (args.length == 1 || args.length == 2) {
        setPropertyValue(args[0], args.length > 1 ? args[1] : "");
      } else {
        throw newWrongNumberOfArguments(args.length, DIRECTIVE_SETPROP_PREFIX);
      }
    } else if (inDirective.startsWith(DIRECTIVE_SETPROCESSOR_PREFIX)) {
      // A limit of 1 leaves the remainder unsplit, so the whole text after the prefix is taken as
      // the class name.
      final String[] args = inDirective.substring(DIRECTIVE_SETPROCESSOR_PREFIX.length()).split("\\s", 1);
      if (args.length == 1) {
        setMapProcessor(args[0]);
      } else {
        throw newWrongNumberOfArguments(args.length, DIRECTIVE_SETPROCESSOR_PREFIX);
      }
    } else if (inDirective.startsWith(DIRECTIVE_SCRIPTCMD_PREFIX)) {
      // The first word names the script language, and everything after the next whitespace
      // character is the script text.
      final String[] args = inDirective.substring(DIRECTIVE_SCRIPTCMD_PREFIX.length()).split("\\s", 2);
      if (args.length == 2) {
        performScriptCommand(args[0], args[1]);
      } else {
        throw newWrongNumberOfArguments(args.length, DIRECTIVE_SCRIPTCMD_PREFIX);
      }
    } else if (inDirective.startsWith(DIRECTIVE_SCRIPTFILE_PREFIX)) {
      // Splitting at each single whitespace character gives the language, then the file path, then
      // any further words as script arguments. Repeated spaces produce empty arguments.
      final String[] args = inDirective.substring(DIRECTIVE_SCRIPTFILE_PREFIX.length()).split("\\s");
      if (args.length >= 2) {
        performScriptCommand(args[0], ArgoUtils.loadFileAsString(args[1]), Arrays.copyOfRange(args, 2, args.length));
      } else {
        throw newWrongNumberOfArguments(args.length, DIRECTIVE_SCRIPTFILE_PREFIX);
      }
    } else if (inDirective.startsWith(DIRECTIVE_UNSETPROP_PREFIX)) {
      // Exactly one name is accepted, so "unset property a b" is rejected.
      final String[] args = inDirective.substring(DIRECTIVE_UNSETPROP_PREFIX.length()).split("\\s+");
      if (args.length == 1) {
        unsetProperty(args[0]);
      } else {
        throw newWrongNumberOfArguments(args.length, DIRECTIVE_UNSETPROP_PREFIX);
      }
    } else if (inDirective.startsWith(DIRECTIVE_FOR_PREFIX)) {
      // The arguments are property name, start and end, as in "for i 1 3". Integer.valueOf parses
      // the bounds, so a non-integer bound throws NumberFormatException rather than a
      // BizViolation.
      final String[] args = inDirective.substring(DIRECTIVE_FOR_PREFIX.length()).split("\\s+");

      // "for" directive for subsequent object (appearing in list)
      if (inList != null && inListIterator != null && inListIterator.hasNext()) {
        if (args.length == 3) {
          processForDirective(args[0], Integer.valueOf(args[1]), Integer.valueOf(args[2]), inList, inListIterator);
        } else {
          throw newWrongNumberOfArguments(args.length, DIRECTIVE_FOR_PREFIX);
        }
      } else {
        throw newBizViolation("'for' directive found without next object (subject)");
      }
    } else {
      throw newBizViolation(String.format("unknown directive(%s)", inDirective));
    }
  }

  /**
   * @return a copy of the current property map
   */
  @NotNull
  public Properties getPropertyMap() {
    // A fresh Properties copy lets callers read the values that directives set without altering
    // the generator's own map.
    final Properties properties = new Properties();
    properties.putAll(_propertyMap);
    return properties;
  }


  @NotNull
  private static BizViolation newBizViolation(@NotNull final String inMessage, @Nullable final Throwable inThrowable) {
    // Each violation is logged at error level once, when it is created, even if processList later
    // chains it with others.
    LOGGER.error(inMessage);
    return BizViolation.create(ArgoPropertyKeys.INFO, inThrowable, null, null, new Object[]{inMessage});
  }

  @NotNull
  private static BizViolation newBizViolation(@NotNull final String inMessage) {
    return newBizViolation(inMessage, null);
  }

  @NotNull
  private static BizViolation newWrongNumberOfArguments(final int inActualNumberOfArguments, @NotNull final String inCommandName) {
    // The command name is trimmed for the message, so the prefix "set property " is reported as
    // 'set property'.
    return newBizViolation(String.format("invalid number of arguments(%s) for '%s'", inActualNumberOfArguments, inCommandName.trim()));
  }

  /**
   * Run the script command as described by the arguments.
   * <p>
   * The current property map and the arguments are passed to the script evaluator; a non-null result is processed.
   */
  @SuppressWarnings("unchecked")
  private void performScriptCommand(@NotNull final String inLanguage, @NotNull final String inScriptText, @NotNull final String... inArguments)
      throws BizFailure, InterruptedException, BizViolation {

    final Object scriptResult;
    try {
      final ScriptEvaluator scriptEvaluator = new ScriptEvaluator(inLanguage);
      LOGGER.info(String.format("executing %s command(%s)", inLanguage, inScriptText));
      // The evaluator receives the generator's own property map rather than a copy, together with
      // the script arguments.
      scriptResult = scriptEvaluator.executeScript(inScriptText, _propertyMap, inArguments);
    } catch (final ScriptException scriptException) {
      throw BizFailure.create(FrameworkPropertyKeys.FAILURE__NAVIS, scriptException);
    }

    final Object executionResult;
    // A Class result is treated as a program: its public main(String[]) is looked up and run with
    // the script arguments.
    if (scriptResult instanceof Class) {
      final Class<?> scriptClass = (Class<?>) scriptResult;
      // assume that it is class with a 'main' operation of the indicated signature
      try {
        final Method mainMethod = scriptClass.getMethod("main", String[].class);
        // The arguments are wrapped in an Object array so that Method.invoke passes the String
        // array as main's single parameter instead of spreading it as separate arguments. The
        // receiver is null because main is expected to be static, and a void main yields null.
        executionResult = mainMethod.invoke(null, new Object[]{inArguments});
      } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException exception) {
        throw BizFailure.create(FrameworkPropertyKeys.FAILURE__NAVIS, exception);
      }
    } else {
      executionResult = scriptResult;
    }

    // A non-null result re-enters process, so a script may return a directive, a map or a list to
    // generate. It is processed without list context, so a returned "for" directive fails.
    if (executionResult != null) {
      LOGGER.debug(String.format("processing script result(%s)", executionResult));
      process(executionResult);
    }
  }

  /**
   * Consumes the entry after the "for" directive and processes it once for each integer from start
   * to end inclusive, setting the named property to that value first. For example, "for i 1 3"
   * followed by a map delivers the map three times, with i set to "1", "2" and then "3". If start
   * exceeds end, the subject is consumed but never processed. The property keeps its last value
   * afterwards.
   */
  private void processForDirective(@NotNull final String inPropertyName, final int inStartValue, final int inEndValue, @NotNull final List<?> inList,
                                   @NotNull final ListIterator<?> inListIterator) throws BizViolation, InterruptedException {
    final Object subjectObject = inListIterator.next();
    LOGGER.debug(String.format("for(%s=%s..%s): %s", inPropertyName, inStartValue, inEndValue, subjectObject));
    // Each pass starts a fresh iterator at this index, just past the subject, so a subject that is
    // itself a "for" directive can consume its own following entry every time. For example, "for i
    // 1 2", then "for j 1 3", then a map yields six maps.
    final int nextListIndex = inListIterator.nextIndex();

    BizViolation bizViolationChain = null;
    ListIterator<?> innerListIterator = null;
    // process the next object once for each property value from the start value to the end value
    for (int i = inStartValue; i <= inEndValue; i++) {
      // The value is stored as a String, so substitution and scripts see "1" and not an Integer.
      _propertyMap.put(inPropertyName, String.valueOf(i));
      LOGGER.trace(String.format("%s = %s", inPropertyName, i));
      innerListIterator = inList.listIterator(nextListIndex);
      try {
        process(subjectObject, inList, innerListIterator);
      } catch (BizViolation bizViolation) {
        // keep processing until all values processed for subject object
        bizViolationChain = BizViolation.appendViolations(bizViolationChain, bizViolation);
      }
      LOGGER.trace(String.format("looped next position(%d)", inListIterator.nextIndex()));
    }

    // All iterations are tried before their violations are thrown together; the outer iterator is
    // only moved forward when none occurred.
    if (bizViolationChain != null) {
      throw bizViolationChain;
    } else if (innerListIterator != null) {
      // advance the outer list iterator past the entries consumed by the inner list iterator
      while (inListIterator.nextIndex() < innerListIterator.nextIndex())
        inListIterator.next();
    }
  }

  /**
   * Specify the way maps are treated when processed (whether they are cumulative).
   *
   * @see #processMap(Map)
   */
  private void setAccumulateMode(final boolean inAccumulateMode) {
    _isAccumulateMode = inAccumulateMode;
    LOGGER.info(String.format("message accumulation mode set(%s)", _isAccumulateMode));
  }

  private void setPropertySubstitutionMode(final boolean inPropertySubstitutionEnabledMode) {
    _isPropertySubstitutionEnabled = inPropertySubstitutionEnabledMode;
    LOGGER.info(String.format("property substitution enabled mode set(%s)", _isPropertySubstitutionEnabled));
  }

  /**
   * Inter-message delay in effect between object processing.
   *
   * @see #processMap(Map)
   */
  private void setInterMessageDelayMillis(final long inDelayMillis) {
    _delayMillis = inDelayMillis;
    LOGGER.info(String.format("inter-message delay set(%dmsec)", _delayMillis));
  }

  private void setPropertyValue(@NotNull final String inPropertyName, @NotNull final String inPropertyValue) {
    _propertyMap.put(inPropertyName, inPropertyValue);
    LOGGER.info(String.format("setting property(%s) to value(%s)", inPropertyName, inPropertyValue));
    // The value is stored either way, but it only affects maps while substitution is enabled,
    // hence the warning.
    if (!_isPropertySubstitutionEnabled) {
      LOGGER.warn(String.format("NOTE: property substitution(%s) not enabled", DIRECTIVE_PROPENABLE));
    }
  }

  private void unsetProperty(@NotNull final String inPropertyName) {
    // Unsetting a name that was never set leaves the map unchanged.
    _propertyMap.remove(inPropertyName);
    LOGGER.info(String.format("unsetting property(%s)", inPropertyName));
  }

  private void process(@Nullable final Object inObject, @Nullable final List<?> inList, @Nullable final ListIterator<?> inListIterator)
      throws InterruptedException, BizViolation {

    // previousIndex is the position of the entry the iterator last returned, which is the object
    // being processed.
    LOGGER.debug(inListIterator != null ? String.format("processing(%d): %s", inListIterator.previousIndex(), inObject) : String.format("processing standalone: %s", inObject));
    if (inObject == null) {
      // ignore null
    } else if (inObject instanceof String) {
      // Strings are trimmed before matching, so whitespace around a directive in the data does not
      // affect recognition.
      processDirective(((String) inObject).trim(), inList, inListIterator);
    } else if (inObject instanceof Map) {
      // Maps are assumed to have String keys; the cast is unchecked, so other key types are not
      // detected here.
      processMap((Map<String, Object>) inObject);
    } else if (inObject instanceof List) {
      // A nested list gets its own iterator, so a "for" at its end cannot reach entries of the
      // enclosing list.
      processList((List<?>) inObject);
    } else {
      throw newBizViolation(String.format("unrecognized value(%s) of type(%s)", inObject, inObject.getClass()));
    }
  }


  /**
   * Processes each entry in order and passes the shared iterator along, so a directive may advance
   * it past entries it consumes. The change in previousIndex around a call shows how many entries
   * that call took. An empty list does nothing.
   */
  private void processList(@NotNull final List<?> inList) throws BizViolation, InterruptedException {
    BizViolation bizViolationChain = null;
    final ListIterator<?> listIterator = inList.listIterator();
    while (listIterator.hasNext()) {
      final Object object = listIterator.next();
      LOGGER.trace(String.format("processing(%s)", object));
      try {
        final int listPosition = listIterator.previousIndex();
        process(object, inList, listIterator);
        final int newListPosition = listIterator.previousIndex();
        LOGGER.trace(String.format("processing took %d entries", newListPosition - listPosition));
      } catch (BizViolation bizViolation) {
        // keep processing until all entries of the list processed
        bizViolationChain = BizViolation.appendViolations(bizViolationChain, bizViolation);
      }
    }

    if (bizViolationChain != null) {
      throw bizViolationChain;
    }
  }

  /**
   * @throws InterruptedException if interrupted during message interval delay
   */
  private void processMap(@NotNull final Map<String, Object> inMap) throws InterruptedException {
    // Outside accumulate mode the previous map's entries are dropped first. In accumulate mode new
    // entries overlay the old ones, so {a=1} followed by {b=2} delivers {a=1, b=2} the second
    // time.
    if (!_isAccumulateMode) {
      _map.clear();
    }
    _map.putAll(inMap);

    // Only the incoming map's String values are resolved, against a snapshot of the current
    // properties. Values kept from earlier maps stay as they were resolved then, and non-String
    // values pass through unchanged.
    if (_isPropertySubstitutionEnabled) {
      final Properties properties = new Properties();
      properties.putAll(_propertyMap);
      final PropertiesAccessor propertiesAccessor = new PropertiesAccessor(properties);
      for (final Map.Entry<String, Object> mapEntry : inMap.entrySet()) {
        final Object currentValue = mapEntry.getValue();
        if (currentValue instanceof String) {
          _map.put(mapEntry.getKey(), propertiesAccessor.getResolvedString((String) currentValue));
        }
      }
    }

    if (_delayMillis > 0) {
      LOGGER.info(String.format("delaying %d milliseconds", _delayMillis));
      // The delay comes before every delivery, including the first, and an interrupt during it
      // ends processing with InterruptedException.
      Thread.sleep(_delayMillis);
    }
    // The same _map instance is passed on every call, so a processor that keeps it will see later
    // changes.
    _mapProcessor.processMap(_map);
  }


  /**
   * Directive strings are matched after trimming. Exact names must match the whole string, and
   * each prefix ends in a space that must be followed by arguments.
   */
  public static final String DIRECTIVE_COMMENT_PREFIX = "//";
  public static final String DIRECTIVE_ACCUMULATE = "modify";
  public static final String DIRECTIVE_DISCARD = "discard";
  public static final String DIRECTIVE_PROPENABLE = "enable-property-substitution";
  public static final String DIRECTIVE_PROPDISABLE = "disable-property-substitution";
  public static final String DIRECTIVE_SETPROCESSOR_PREFIX = "set processor ";
  public static final String DIRECTIVE_SETDELAY_PREFIX = "set delay ";
  public static final String DIRECTIVE_SETPROP_PREFIX = "set property ";
  public static final String DIRECTIVE_UNSETPROP_PREFIX = "unset property ";
  public static final String DIRECTIVE_SCRIPTCMD_PREFIX = "script command ";
  public static final String DIRECTIVE_SCRIPTFILE_PREFIX = "script file ";
  public static final String DIRECTIVE_FOR_PREFIX = "for ";

  private static final Logger LOGGER = Logger.getLogger(TestObjectGenerator.class);


  private IMapProcessor<Object, String, Object> _mapProcessor;
  /**
   * The map built up across processMap calls and handed to the processor.
   */
  private final Map<String, Object> _map = new HashMap<String, Object>();
  /**
   * Named values set by directives and by "for" loops, read by substitution and by scripts.
   */
  private final Map<String, Object> _propertyMap = new HashMap<String, Object>();
  private boolean _isAccumulateMode;
  private boolean _isPropertySubstitutionEnabled;
  private long _delayMillis;

}
