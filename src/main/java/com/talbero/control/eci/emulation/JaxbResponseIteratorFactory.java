package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.util.LogUtils;

import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transformation function from the ECI request message map to the response iterator returned by the emulation.
 * <p>
 * See header of related response iterator for details.
 */
public class JaxbResponseIteratorFactory implements Function<Map<String, Object>, EcsEmulationResponseIterator>
	{

	/**
	 * Resolver property name for bean mapping.
	 */
	public static final String RESOLVER_PROPERTY_NAME_BEAN = "bean";

	/**
	 * Resolver property name for map mapping.
	 */
	public static final String RESOLVER_PROPERTY_NAME_MAP = "map";

	/**
	 * Sets the list of package names (separated by a ":") that contain the JAXB beans used as response messages.
	 * See {@code JAXBContext.newInstance} for details.
	 *
	 * @param inBeanPackageNames  package name(s)
	 */
	public void setBeanPackageNames( @Nullable String inBeanPackageNames )
		{
		// A null argument leaves the current package list unchanged.
		if ( inBeanPackageNames != null )
			{
			// Splits on ':', e.g. "a.b:c.d" gives two package names, tried in that order.
			_beanPackageNames = inBeanPackageNames.split( "[:]" );
			}
		}

	/**
	 * Sets the name of the field which contains the request in the ECI request message map.
	 *
	 * @param inRequestBeanEciMessageField field name
	 */
	public void setRequestBeanEciMessageField( @Nullable String inRequestBeanEciMessageField )
		{
		_requestBeanEciMessageField = inRequestBeanEciMessageField;
		}

	/**
	 * Sets the response data function used to lookup stored responses to/during emulation.
	 *
	 * @param inGetResponseDataFn  stored response function
	 */
	public void setGetResponseDataFn( @Nullable Function<Object, IResponseData> inGetResponseDataFn )
		{
		_getResponseDataFn = inGetResponseDataFn;
		}

	/**
	 * Creates the response iterator for the given ECI request message; includes unmarshalling the stored response(s).
	 * <p>
	 * Logs an error and returns {@code null} if the ECI message does not contain a request.
	 *
	 * @param inRequestTemplate request message map
	 * @return response iterator (or {@code null}, see log for reason)
	 */
	@Nullable
	@Override
	public EcsEmulationResponseIterator apply( @Nullable Map<String, Object> inRequestTemplate )
		{
		if ( LOGGER.isDebugEnabled() )
			{
			LOGGER.debug( String.format( PREPARING_RESPONSE_FOR_S, inRequestTemplate ) );
			}

		// check the configuration
		Preconditions.checkNotNull( _getResponseDataFn, String.format( MSG_MISCONFIG_S, NO_RESPONSE_DATAFN_DEFINED ) );
		// Configuration is checked on each call rather than when set. A missing setting throws
		// NullPointerException with this message.
		Preconditions.checkNotNull( _requestBeanEciMessageField, String.format( MSG_MISCONFIG_S, NO_JAXB_BEAN_ECIMSG_FNAME_DEFINED ) );
		// The assert runs only with assertions enabled. Otherwise a null map fails at the get
		// below.
		assert inRequestTemplate != null;

		// extract the actual request using the field name defined with this factory
		Object requestMessage = inRequestTemplate.get( _requestBeanEciMessageField );
		// A missing request field yields no iterator, only a logged error.
		if ( requestMessage == null )
			{
			LOGGER.error( String.format( MSG_NORESPONSE_NO_REQUEST_FOUND_IN_S, inRequestTemplate ) );
			return null;
			}

		// look up the stored scenario responses for the request message
		final IResponseData responseData = _getResponseDataFn.apply( requestMessage );
		// No stored data for this request is logged at info rather than as an error, and also
		// yields no iterator.
		if ( responseData == null )
			{
			LogUtils.forceLogAtInfo( LOGGER, String.format( MSG_NORESPONSE_DATA_FOUND_FOR_ECI_MSG_S, inRequestTemplate ) );
			return null;
			}
		else if(responseData.getScenarioName() != null)
			{
			LogUtils.forceLogAtInfo( LOGGER, "Emulation started using scenario >> " + responseData.getScenarioName());
			}


		// convert the text-format response(s) to beans
		Object[] responseBeans = getResponseBeans( responseData.getResponseSourceText() );
		LOGGER.debug( String.format( MSG_NORESPONSES_GEN_FOR_ECI_MSG_S, inRequestTemplate ) );
		// Null means the unmarshallers could not be created; an empty array means there were no
		// stored texts.
		if ( responseBeans == null || responseBeans.length == 0 )
			{
			LogUtils.forceLogAtInfo( LOGGER, String.format( MSG_NORESPONSES_GEN_FOR_ECI_MSG_S, inRequestTemplate ) );
			return null;
			}

		// create the iterator with the responses in the correct (stored) order
		return new EcsEmulationResponseIterator( responseData.getResponseFixups(), responseBeans );
		}

	/**
	 * Unmarshals the specified (stored) response texts as JAXB beans.
	 *
	 * @param inResponseSourceTexts XML text for each message
	 * @return beans derived from the XML texts (or {@code null} if no unmarshaller could be created)
	 */
	@Nullable
	private Object[] getResponseBeans( @NotNull String... inResponseSourceTexts )
		{
		// fast exit (factory is not configured correctly; bean package is not defined)
		Preconditions.checkNotNull( _beanPackageNames, COMPONENT_NOT_INITIALIZED );

		// create one JAXB unmarshaller per configured package (each is tried in turn)
		Unmarshaller[] unmarshallers = new Unmarshaller[_beanPackageNames.length];
		try
			{
			for ( int i = 0; i < _beanPackageNames.length; i++ )
				{
				// Contexts are built on every call. One package that fails to load aborts the
				// whole set.
				unmarshallers[i] = JAXBContext.newInstance( _beanPackageNames[i] ).createUnmarshaller();
				}
			}

		// fast exit (creation of unmarshaller failed)
		catch ( JAXBException jaxbException )
			{
			String complaint = ExceptionUtils.getCaughtThrowableMessage( jaxbException, WHILE_CREATING_JAXB_UNMARSHALLER );
			LOGGER.error( complaint, jaxbException );
			// The caller treats null as "no responses generated".
			return null;
			}

		// convert the array of text messages (the first successful unmarshaller provides the bean)
		// if none of the unmarshallers work then an error is logged and the bean stays null
		Object[] responseBeans = new Object[inResponseSourceTexts.length];
		// The result keeps the same length and order as the texts. A text that no unmarshaller
		// parsed leaves a null entry, and the array is still returned.
		for ( int nodeIndex = 0; nodeIndex < inResponseSourceTexts.length; nodeIndex++ )
			{
			// log the text
			String responseSourceText = inResponseSourceTexts[nodeIndex];
			if ( LOGGER.isTraceEnabled() )
				{
				LOGGER.trace( String.format( UNMARSHALLING_S_S, nodeIndex, responseSourceText ) );
				}

			// the failure reasons are collected and logged together if all unmarshallers fail
			StringBuilder exceptions = new StringBuilder();
			exceptions.append( "parsing message #" ).append( nodeIndex ).append( " failed, reasons are:" );
			for ( int i = 0; i < unmarshallers.length; i++ )
				{
				try
					{
					// A fresh reader is made for each attempt, because a failed attempt may have
					// consumed the previous one.
					Object unmarshalledResponse = unmarshallers[i].unmarshal( new StringReader( responseSourceText ) );
					if ( LOGGER.isDebugEnabled() )
						{
						LOGGER.debug( String.format( ADDING_RESPONSE_BEAN_S, unmarshalledResponse ) );
						}
					responseBeans[nodeIndex] = unmarshalledResponse;

					// indicate that the unmarshalling succeeded for this response
					exceptions = null;
					// The first package that parses the text wins, so the order of package names
					// decides precedence.
					break;
					}

				// keep trying the remaining unmarshallers for this response
				catch ( JAXBException | IllegalArgumentException jaxbException )
					{
					exceptions.append( "\n" );
					// Falls back to the cause's message when the exception has no message of its
					// own.
					if ( jaxbException.getMessage() != null )
						{
						exceptions.append( jaxbException.getMessage() );
						}
					else
						{
						exceptions.append( jaxbException.getCause().getMessage() );
						}
					}
				}

			// still have an error, indicate a problem was encountered
			if ( exceptions != null )
				{
				LOGGER.error( exceptions.toString() );
				}
			}

		return responseBeans;
		}

	// associated logger instance
	private static final Logger LOGGER = Logger.getLogger( JaxbResponseIteratorFactory.class );

	// fixed message prefixes/templates
	private static final String MSGPREFIX_MISCONFIGURATION = "misconfiguration";
	private static final String MSGPREFIX_NORESPONSES = "no emulated response(s)";

	// component state errors
	private static final String COMPONENT_NOT_INITIALIZED = MSGPREFIX_MISCONFIGURATION + "; component not initialized";
	private static final String MSG_MISCONFIG_S = MSGPREFIX_MISCONFIGURATION + "; %s";
	private static final String MSG_NORESPONSE_NO_REQUEST_FOUND_IN_S =
	  MSGPREFIX_NORESPONSES + "; no request found in ECI message(%s)";
	private static final String MSG_NORESPONSE_DATA_FOUND_FOR_ECI_MSG_S =
			MSGPREFIX_NORESPONSES + "; no scenario response data found for ECI message(%s)";
	private static final String MSG_NORESPONSES_GEN_FOR_ECI_MSG_S = MSGPREFIX_NORESPONSES + " generated for ECI message(%s)";

	// JAXB processing
	private static final String WHILE_CREATING_JAXB_UNMARSHALLER = "while creating JAXB unmarshaller";

	// fixed info templates
	private static final String PREPARING_RESPONSE_FOR_S = "preparing response for(%s)";
	private static final String ADDING_RESPONSE_BEAN_S = "adding response bean(%s)";
	private static final String UNMARSHALLING_S_S = "unmarshalling[%s](%s)";
	private static final String WHILE_PARSING_S_S = "while parsing[%s](%s)";

	// generic configuration errors
	private static final String NO_RESPONSE_DATAFN_DEFINED = "no response data function defined";
	private static final String NO_JAXB_BEAN_ECIMSG_FNAME_DEFINED = "no JAXB bean ECI message field name defined";

	// container function for recovering stored responses
	private Function<Object, IResponseData> _getResponseDataFn;

	// JAXB package names (defines the beans that can accept unmarshalling from response source texts)
	private String[] _beanPackageNames;

	// ECI message field holding the request
	private String _requestBeanEciMessageField;
	}
