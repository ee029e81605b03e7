/*
 * Holds one run's settings and shared objects in a typed map, reads the software version from jar
 * manifests, and runs batches of tasks on a fixed thread pool. The map is filled in this order:
 * constructor values first, then values from the user properties file, then values from the
 * classpath properties file. Each later source only fills keys that are still absent. Access to
 * the map goes through blocks synchronized on the map itself, so worker tasks can read and store
 * instances while a batch runs. The pool is created in the constructor and serves every invokeAll
 * call.
 */
package com.talbero.control.timelines.control;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.framework.util.StringParser;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Sets.newTreeSet;
import static com.talbero.framework.util.typedkey.TypedKey.booleanKey;
import static com.talbero.framework.util.typedkey.TypedKey.create;
import static com.talbero.framework.util.typedkey.TypedKey.forClass;
import static com.talbero.framework.util.typedkey.TypedKey.integerKey;
import static com.talbero.framework.util.typedkey.TypedKey.resolve;
import static com.talbero.framework.util.typedkey.TypedKey.resolveKeyField;
import static com.talbero.framework.util.typedkey.TypedKey.stringKey;

public class TimelineController implements ResourceFinder {

  private static final Logger LOGGER = Logger.getLogger(TimelineController.class);

  public static final TypedKey<Boolean> OPEN_BROWSER = booleanKey("OPEN_BROWSER");
  public static final TypedKey<Boolean> CREATE_OUTPUT_FILES = booleanKey("CREATE_OUTPUT_FILES");

  public static final TypedKey<File> OUTPUT_DIRECTORY = create("OUTPUT_DIRECTORY", File.class);
  public static final TypedKey<String> EC_EVENT_PATH = stringKey("EC_EVENT_PATH");
  public static final TypedKey<String> SRV_EVENT_PATH = stringKey("SRV_EVENT_PATH");

  public static final TypedKey<Range<Date>> EVENTS_RANGE = create("EVENTS_RANGE", Range.class);
  public static final TypedKey<Integer> WORKER_THREAD_COUNT = integerKey("WORKER_THREAD_COUNT");

  public static final TypedKey<Boolean> BI_OUTPUT_ENABLED = booleanKey("BI_OUTPUT_ENABLED");
  public static final TypedKey<Boolean> HTML_OUTPUT_ENABLED = booleanKey("HTML_OUTPUT_ENABLED");
  public static final TypedKey<Boolean> CSV_OUTPUT_ENABLED = booleanKey("CSV_OUTPUT_ENABLED");
  public static final TypedKey<Boolean> DEBUG_OUTPUT_ENABLED = booleanKey("DEBUG_OUTPUT_ENABLED");
  public static final TypedKey<Character> INPUT_TEXT_FILE_DELIMITER = create("INPUT_TEXT_FILE_DELIMITER", Character.class);
  public static final TypedKey<Boolean> REQUIRE_EMPTY_OUTPUT_DIRECTORY = booleanKey("REQUIRE_EMPTY_OUTPUT_DIRECTORY");

  /**
   * Private and written only by readVersion, so callers can read the version but not set it.
   */
  private static final TypedKey<String> SOFTWARE_VERSION = stringKey("SOFTWARE_VERSION");

  /**
   * A name in this set is skipped during parsing only while its key field can no longer be
   * resolved (see isDeprecated).
   */
  private static final Set<String> DEPRECATED_PROPERTIES = Sets.newHashSet(
      "com.talbero.control.timelines.analysis.AgvPowCounter.AGV_POW_IMBALANCE_THRESHOLD",
      "com.talbero.control.timelines.analysis.AgvPowCounter.AGV_POW_IMBALANCE_MIN_DURATION_MS");

  private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Shared with worker threads, so reads and writes lock on this object.
   */
  private final TypedMap _map = TypedMap.create();
  /**
   * Write-once: setEvents rejects a second assignment.
   */
  private List<IEvent> _events;
  private ExecutorService _executor;

  /**
   * this() runs first, so the thread pool is already sized and the version already read before any
   * command-line value is stored. A WORKER_THREAD_COUNT given here would not change the pool size.
   */
  public TimelineController(final CommandLine inCommandLine) {
    this();

    final String out = inCommandLine.getOptionValue("output");
    checkNotNull(out, "output directory must be specified");
    _map.putValue(OUTPUT_DIRECTORY, new File(out));

    final String ecEventPath = inCommandLine.getOptionValue("ecEvents");
    checkNotNull(ecEventPath, "ecEventFilepath cannot be null");
    _map.putValue(TimelineController.EC_EVENT_PATH, ecEventPath);

    final String srvEvent = inCommandLine.getOptionValue("serviceEvents");
    // srvEvent can be null
    _map.putValue(TimelineController.SRV_EVENT_PATH, srvEvent);

    // Expects exactly two timestamps in yyyy-MM-dd HH:mm:ss form joined by a single comma. A value
    // with no comma gives one part and a value with two commas gives three; both are rejected.
    final String eventRangeStr = inCommandLine.getOptionValue("eventsRange");
    if (eventRangeStr != null) {
      final String[] range = eventRangeStr.split(",");
      if (range.length != 2) {
        throw new IllegalArgumentException("Incorrect events range input.");
      }
      try {
        _map.putValue(TimelineController.EVENTS_RANGE,
            Range.closed(DATETIME_FORMAT.parse(range[0]), DATETIME_FORMAT.parse(range[1])));
      } catch (Exception ex) {
        // Any parse failure, including an unparseable date, is rethrown as
        // IllegalArgumentException carrying only the message.
        throw new IllegalArgumentException("Error parsing events range:" + ex.getMessage());
      }
    }
  }

  public TimelineController(final TypedMap inProperties) {
    _map.putAllValues(inProperties);
    // The executor must exist before any invokeAll call. WORKER_THREAD_COUNT is read here, so only
    // values passed into this constructor affect the pool size.
    setupExecutor();
    readVersion();
  }

  public TimelineController() {
    this(TypedMap.create());
  }

  private void setupExecutor() {
    // The machine's processor count is passed as the default thread count. Core threads may time
    // out after 10 seconds idle, so an unused pool holds no threads.
    final int processors = findResource(WORKER_THREAD_COUNT, Runtime.getRuntime().availableProcessors());
    final ThreadFactory factory = new NamedThreadFactory(TimelineController.class.getSimpleName());
    _executor = Executors.newFixedThreadPool(processors, factory);
    ((ThreadPoolExecutor) _executor).setKeepAliveTime(10, TimeUnit.SECONDS);
    ((ThreadPoolExecutor) _executor).allowCoreThreadTimeOut(true);
  }

  public void invokeAll(final Collection<? extends Runnable> inTasks, final long inTaskTimeout, TimeUnit inTimeUnit) {
    invokeAll(inTasks, inTaskTimeout, inTimeUnit, true);
  }

  public void invokeAll(final Collection<? extends Runnable> inTasks,
                        final long inTaskTimeout,
                        TimeUnit inTimeUnit,
                        final boolean inClearTask) {
    // Every task is submitted before any result is awaited, so the tasks run in parallel up to the
    // pool size.
    List<Future> futures = inTasks.stream()
        .map(_executor::submit)
        .collect(Collectors.toList());

    // The clear empties the caller's collection, so the caller must pass a mutable one.
    if (inClearTask) {
      inTasks.clear();
    }

    try {
      // consumingIterable removes each future as it is read, so finished futures are released
      // during the wait.
      for (Future f : Iterables.consumingIterable(futures)) {
        try {
          // The timeout applies to each future in turn, not to the batch. Three tasks with a
          // 5-second timeout can block for up to 15 seconds in total.
          f.get(inTaskTimeout, inTimeUnit);
        } catch (ExecutionException | TimeoutException e) {
          LOGGER.error("exception detected, shutting down executor", e);
          // shutdownNow interrupts the running tasks and is permanent. Any later submit on this
          // controller is rejected.
          _executor.shutdownNow();
          if (!_executor.awaitTermination(inTaskTimeout, inTimeUnit)) {
            LOGGER.error("executor did not terminate...");
          }

          // Both caught exceptions are checked, so propagate wraps them in a RuntimeException for
          // the caller.
          Throwables.propagate(e);
        }
      }
    } catch (InterruptedException e) {
      LOGGER.error("thread was interrupted during invokeAll()", e);
      // The interrupt flag is set again before rethrowing, so code further up can still see that
      // the thread was interrupted.
      Thread.currentThread().interrupt();
      Throwables.propagate(e);
    }
  }

  public String getSrvEventFilepath() {
    return findResource(SRV_EVENT_PATH, null);
  }

  public ITimelineManager getTimelineManager() {
    return getInstance(ITimelineManager.class);
  }

  public void setEvents(final List<IEvent> inEvents) {
    // Events may be set only once and must not be null.
    checkState(_events == null, "events already set");
    _events = checkNotNull(inEvents);
  }

  public List<IEvent> getEvents() {
    return _events;
  }

  public <T> T getInstance(final Class<T> inClass) {
    return findResource(forClass(inClass));
  }

  public <T> void putInstance(final Class<T> inClass, final T inT) {
    synchronized (_map) {
      _map.putValue(forClass(inClass), inT);
    }
  }

  public File getOutputDir() {
    return findResource(OUTPUT_DIRECTORY);
  }

  public String getSoftwareVersion() {
    return _map.findResource(SOFTWARE_VERSION);
  }

  /**
   * Scans every manifest on the classpath. If several match the expected title and vendor, the
   * last one read wins. An IOException is logged and the default string is used.
   */
  protected final void readVersion() {
    String version = null;
    try {
      Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
      while (resources.hasMoreElements()) {
        Manifest manifest = new Manifest(resources.nextElement().openStream());
        Attributes att = manifest.getMainAttributes();
        final String impTitle = att.getValue("Implementation-Title");
        final String impVendor = att.getValue("Implementation-Vendor");
        if ("Control".equals(impTitle) && "Navis LLC".equals(impVendor)) {
          version = att.getValue("Build-Number");
        }
      }
    } catch (IOException e) {
      LOGGER.error("while reading manifest", e);
    }
    if (version == null) {
      version = getDefaultVersionString();
    }
    // putValue overwrites any SOFTWARE_VERSION already in the map.
    putValue(SOFTWARE_VERSION, version);
  }

  protected static String getDefaultVersionString() {
    return "???";
  }

  @Override
  public <T> Optional<T> findResourceOptional(final TypedKey<T> inKey) {
    synchronized (_map) {
      return _map.findResourceOptional(inKey);
    }
  }

  @Override
  public boolean containsKey(final TypedKey<?> inKey) {
    synchronized (_map) {
      return _map.containsKey(inKey);
    }
  }

  protected <T> void putValue(final TypedKey<T> inKey, final T inValue) {
    synchronized (_map) {
      _map.putValue(inKey, inValue);
    }
  }

  protected <T> boolean putValueIfAbsent(final TypedKey<T> inKey, final T inValue) {
    synchronized (_map) {
      return _map.putValueIfAbsent(inKey, inValue);
    }
  }

  public void readTimelineProperties(final String inPath) throws IOException {
    // With a null path the default file is optional and is skipped if absent. An explicit path
    // that does not exist throws.
    String path = firstNonNull(inPath, "config/timelines.properties");

    final File f = new File(path);
    if (f.exists()) {
      TypedMap userOverrides = parseConfigurationProperties(new FileInputStream(f));
      // putIfAbsent keeps values already set by a constructor. The file only fills the gaps.
      putPropertiesIfAbsent(userOverrides);
    } else if (inPath != null) {
      throw new FileNotFoundException("cannot locate properties file: " + inPath);
    }

    // classpath properties don't override anything
    Resource resource = ResourceUtils.loadResource("testdata/timelines/timelines.properties");
    // Read last, so it only supplies keys that no earlier source set.
    TypedMap classpathValues = parseConfigurationProperties(resource.getInputStream());
    putPropertiesIfAbsent(classpathValues);
  }

  @SuppressWarnings("unchecked")
  protected void putPropertiesIfAbsent(final TypedMap inMap) {
    // Copies the whole map while holding the lock, so readers never see a partly merged set of
    // values.
    synchronized (_map) {
      for (Map.Entry<TypedKey<?>, ?> e : inMap.asValueMap().entrySet()) {
        _map.putValueIfAbsent((TypedKey<Object>) e.getKey(), e.getValue());
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  protected TypedMap parseConfigurationProperties(final InputStream inStream) throws IOException {
    TypedMap map = TypedMap.create();
    Properties prop = new Properties();
    int deprecatedCount = 0;
    try {
      prop.load(inStream);
      for (Map.Entry<Object, Object> entry : prop.entrySet()) {
        final String propertyKey = (String) entry.getKey();
        // Deprecated names are counted so the duplicate check below can still account for every
        // property.
        if (isDeprecated(propertyKey)) {
          LOGGER.warn("using a deprecated property: " + propertyKey);
          ++deprecatedCount;
          continue;
        }

        // Each property name must resolve to a typed key. The string value is then converted to
        // that key's value class.
        TypedKey typedKey = resolve(propertyKey);
        map.putValue(typedKey, StringParser.parseString((String) entry.getValue(), typedKey.getValueClass()));
      }
    } finally {
      // The stream is closed even when loading or parsing fails.
      if (inStream != null) {
        inStream.close();
      }
    }

    // make sure all the keys were read in
    if (map.size() + deprecatedCount < prop.size()) {
      // If two property names resolve to the same typed key, the second overwrites the first and
      // the map ends up smaller. Example: five properties with one deprecated and three map
      // entries gives 3 + 1 < 5, so this throws.
      throw new IllegalStateException("properties file contained duplicate typed keys");
    }

    return map;
  }

  /**
   * Returns true only when the name is listed in DEPRECATED_PROPERTIES and its field can no longer
   * be resolved. A listed name whose field still exists is parsed as a normal property.
   */
  protected boolean isDeprecated(final String inPropertyKey) {
    if (DEPRECATED_PROPERTIES.contains(inPropertyKey)) {
      try {
        resolveKeyField(inPropertyKey);
      } catch (ClassNotFoundException | NoSuchFieldException e) {
        return true;
      }
    }

    return false;
  }

  public Set<TypedKey<?>> getResourceKeys() {
    // Returns a new sorted set, so changes to it do not reach the map.
    return newTreeSet(_map.getKeys());
  }

}
