package com.talbero.control.webservice;

import com.talbero.argo.util.XmlUtil;
import com.talbero.argo.webservice.ArgoGenericWebServiceHandler;
import com.talbero.argo.webservice.types.v1_0.QueryResultType;
import com.talbero.argo.webservice.utils.EntityUpdateWebserviceMessage;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Argo web service handler for optimization problem requests.
 * Solving optimization problems through this handler is no longer supported.
 */
public class OptimizationWebServiceHandler
		implements ArgoGenericWebServiceHandler
{

	private static Logger LOGGER = Logger.getLogger(OptimizationWebServiceHandler.class);


	private static final String ID_NODE = "id";
	private static final String CONTEXT_NODE = "context";
	private static final String TIMEOUT_ATTIBUTE = "timeout";
	private static final int DEFAULT_TIMEOUT = 60;
	private static final String RESPONSE = "-response";
	private static final String NULL_RESPONSE = "-no-response";


	/**
	 * Method to determine if this web service creates and commits it's own transaction, or uses a single transaction created to run multiple WS message responses.
	 * @return true to create new transaction on completion of processing on the WS message, false to use the same transaction as used across all WS requests
	 */
	public boolean isSelfManagedTransactionHandler()
	{
		// Ensure the transaction for this web service is committed after processing is complete
		return true;
	}

	/**
	 * Method to configure how this WS creates and commits it's own transaction.
	 */
	public void setIsSelfManagedTransactionHandler(boolean inIsSelfManagedTransactionHandler)
	{
		//Do nothing as default behaviour is desired.
	}

	/**
	 * Method which delegates the received Argo-Web Service message to the optimization solve and builds the response:
	 * 	- messages collected		= response is null
	 * 	- solve result returned		= response is the result
	 *	- no result returned		= response is an empty "-no-response" element named after the root element
	 *
	 * @param inOutMessageCollector		- message collector which the response will be added to
	 * @param inOutMessage				- Complete Argo-Web Service message request
	 * @param inRootElement The adapter's optional element holding the path to the unencoded text (i.e. XML String)
	 * @return QueryResultType 			- Array of QueryResultType containing only 1 type, holding the complete response.
	 * @throws BizViolation is thrown if the solve fails with a business error
	 */

	public QueryResultType[] processUpdate(
			MessageCollector inOutMessageCollector,
			EntityUpdateWebserviceMessage inOutMessage,
			UserContext inUserContext,
			Element inRootElement,
            Long inWslogGkey
    ) throws BizViolation
	{

        // solveOptimizationProblem always throws UnsupportedOperationException, so this call never
        // returns. The exception is unchecked and propagates past the BizViolation clause.
        String result = solveOptimizationProblem(inUserContext,inOutMessageCollector,inOutMessage,inRootElement);
        // first ensure that there are no Messages
        String response;
		// Collected messages take precedence: any message makes the response null even when a
		// result was returned.
		if (inOutMessageCollector.containsMessage())
		{
			response = null;
		}
		else if (result != null)
		{
			response = result;
		}
		else
		{
			//Create an empty response element
			Element responseElement = new Element(inRootElement.getName() + NULL_RESPONSE, XmlUtil.ARGO_NAMESPACE);
			response = XmlUtil.toString(responseElement, false);
		}

		// Always exactly one entry, carrying the whole response.
		QueryResultType[] queryResultTypes = new QueryResultType[1];
		queryResultTypes[0] = new QueryResultType();
		queryResultTypes[0].setResult(response);
		return queryResultTypes;
	}

    private String solveOptimizationProblem(UserContext inUserContext,MessageCollector inOutMessageCollector,
			EntityUpdateWebserviceMessage inOutMessage,
	        Element inRootElement)throws BizViolation
    {
        // Always thrown, whatever the inputs, including a null context or root element.
        throw new UnsupportedOperationException(this.getClass().getSimpleName() + " is no longer supported");
    }
}
