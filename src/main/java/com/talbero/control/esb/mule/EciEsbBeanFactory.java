package com.talbero.control.esb.mule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.endpoint.ImmutableEndpoint;

/**
 * Creates Spring-loadable Mule beans with access to the Mule context.
 */
public class EciEsbBeanFactory implements MuleContextAware {


  /**
   * Constructor. Don't expect anyone outside Spring to call this.
   */
  public EciEsbBeanFactory() {
    // See Javadoc.
  }

  /**
   * Returns a snapshot list of addresses for the endpoints registered with Mule and designated
   * as part of the event bus message sink.
   * <p>
   * Uses setMuleContext(MuleContext) and related setters.
   *
   * @return The matching endpoint addresses, or an empty list if this bean isn't fully initialized.
   */
  @NotNull
  public List<String> getEventBusMessageSinkEndpointAddresses() {
    // Any missing setter makes every call log an error and return an empty list, so a partly wired
    // bean yields no sinks rather than failing.
    if (_muleContext == null || _endpointTagEventbusMessageSink == null || _endpointPropertynameTags == null) {
      LOGGER.error(String.format("bean(%s) not initialized", this));
      return Collections.emptyList();
    }
    // Get all the ImmutableEndpoints registered with Mule.
    Collection<ImmutableEndpoint> registryEndpoints = _muleContext.getRegistry().lookupObjects(ImmutableEndpoint.class);
    // A LinkedHashSet drops duplicate addresses from several tagged endpoints and keeps the
    // registry's iteration order.
    Set<String> eventBusMessageSinkEndpointAddresses = new LinkedHashSet<String>(16);
    for (ImmutableEndpoint endpoint : registryEndpoints) {
      // Get the endpoint's tag property. You have to configure this somewhere.
      Object endpointTags = endpoint.getProperty(_endpointPropertynameTags);
      // A missing property (null) or a non-string value fails this test, so the endpoint is
      // skipped.
      if (!(endpointTags instanceof String)) {
        // This endpoint isn't a candidate; ignore it.
        continue;
      }
      // Only whitespace before each comma is removed. Whitespace after a comma stays with the next
      // tag, and tags are compared exactly. For example, "a ,b" gives "a" and "b".
      String[] tags = ENDPOINT_TAGSPLITTER_PATTERN.split((CharSequence) endpointTags);
      if (Arrays.asList(tags).contains(_endpointTagEventbusMessageSink)) {
        // We'll take this one.
        eventBusMessageSinkEndpointAddresses.add(endpoint.getAddress());
      }
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("getEventBusMessageSinkEndpointAddresses returning(%s)", eventBusMessageSinkEndpointAddresses));
    }
    // This is a copy of the set, so callers may change it and later registry changes are not
    // reflected.
    return new ArrayList<String>(eventBusMessageSinkEndpointAddresses);
  }

  // The list splitter.
  private static final Pattern ENDPOINT_TAGSPLITTER_PATTERN = Pattern.compile("\\s*,");

  /**
   * Sets the property name used to get endpoint tags. There are no defaults.
   * <p>
   * This value must be provided. It can be null, but if so getEventBusMessageSinkEndpointAddresses
   * returns a Collections.emptyList().
   *
   * @param inEndpointPropertynameTags
   */
  public void setEndpointPropertynameTags(@Nullable String inEndpointPropertynameTags) {
    _endpointPropertynameTags = inEndpointPropertynameTags;
  }

  /**
   * Sets the distinguished tag that indicates EventBus delivery. Endpoints with this tag will
   * have their addresses included in the list returned by getEventBusMessageSinkEndpointAddresses.
   * There is no default value.
   * <p>
   * This value must be provided. It can be null, but if so getEventBusMessageSinkEndpointAddresses
   * returns a Collections.emptyList().
   *
   * @param inEndpointTagEventbusMessageSink
   */
  public void setEndpointTagEventbusMessageSink(@Nullable String inEndpointTagEventbusMessageSink) {
    _endpointTagEventbusMessageSink = inEndpointTagEventbusMessageSink;
  }

  /**
   * @see org.mule.api.context.MuleContextAware#setMuleContext(org.mule.api.MuleContext)
   */
  public void setMuleContext(@Nullable MuleContext inMuleContext) {
    _muleContext = inMuleContext;
  }

  private static final Logger LOGGER = Logger.getLogger(EciEsbBeanFactory.class);

  // The Mule runtime context.
  private MuleContext _muleContext;

  // Set by setEndpointTagEventbusMessageSink.
  private String _endpointTagEventbusMessageSink;

  // Set by setEndpointPropertynameTags.
  private String _endpointPropertynameTags;
}
