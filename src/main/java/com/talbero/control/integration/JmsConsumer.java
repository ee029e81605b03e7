/*
 * Reads messages off an ActiveMQ queue on the broker at ESBServerHelper's VM broker URL so tests
 * can check what a flow produced. registerQueueListener builds a QueueDequeuer, which empties the
 * queue as it is built, and runs it on a single background thread, returning a future of the
 * messages it collects; deregisterQueue closes it and removes the queue. assertQueueIsEmpty
 * combines these with a one-second wait, and getContentsOfQueue unpacks a received object message
 * into a map. Only the most recent dequeuer is held, so each registration should be deregistered
 * before the next.
 */
package com.talbero.control.integration;

import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * The class will be used in Control to help verify the queue has successfully been consumed
 *
 */
public class JmsConsumer{
	/**
	 * Wait in milliseconds for each message after the first in QueueDequeuer.call.
	 */
	long _timeOutPeriod = 20000;

	QueueDequeuer _dequeuer;
	public JmsConsumer() throws Exception {

	}

	public Future<List<Message>> registerQueueListener(@NotNull final String inQueueName) throws Exception{
		// A size of 0 makes the dequeuer return an empty list as soon as the first message
		// arrives.
		return registerQueueListener(inQueueName, 0);
	}

	public Future<List<Message>> registerQueueListener(@NotNull final String inQueueName, int inQueueSize) throws Exception {
		_dequeuer =  new QueueDequeuer(inQueueName);
		setSize(inQueueSize);
		ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(Executors.defaultThreadFactory(), "QueueDequeuer"));
		Future<List<Message>> future = executor.submit(_dequeuer);
		// Shutting the executor down right after submit lets the task finish while the pool takes
		// no more work, and its thread ends afterward.
		executor.shutdown();
		return future;
	}

	public Map<String, Object> getContentsOfQueue(@NotNull final Message inMessage) throws Exception {
		// Only object messages whose object is a Map are accepted; anything else raises an
		// Exception, and the map is cast without checking its key types.
		if (inMessage instanceof ActiveMQObjectMessage) {
			ActiveMQObjectMessage outputMessage = (ActiveMQObjectMessage) inMessage;
			if (outputMessage.getObject() instanceof Map) {
				return (Map<String, Object>) outputMessage.getObject();
			}
			else{
				throw new Exception("Not an instance of Map");
			}
		}
		else {
			throw new Exception("Message is not an instance of ActiveMQObjectMessage");
		}
	}

	public void deregisterQueue() throws Exception{
		if(_dequeuer != null) {
			_dequeuer.shutdown();
		}
	}

	public void assertQueueIsEmpty(@NotNull final String inQueueName) throws Exception{

		// With size 0 the dequeuer blocks with no timeout until a message arrives, so a timeout
		// here means the queue stayed empty for a second and any result means a message came.
		Future<List<Message>> future = registerQueueListener(inQueueName);
		try {
			List<Message> outputMessage = future.get(1, TimeUnit.SECONDS);
			Assert.fail("Exception was not caught, so JMS queue is not empty [msg=" + outputMessage +"]");
		} catch (TimeoutException inE) {
			//Expected exception
		} catch (Exception inE) {
			Assert.fail("The exception not being a Timeout Exception indicates that the computation was cancelled/interrupted.");
		}
		finally{
			// Runs on every path so the consumer closes and the queue is removed.
			deregisterQueue();
		}
	}

	public void setSize(int inQueueSize) {
		_dequeuer.setSize(inQueueSize);
	}

	private class QueueDequeuer implements Callable<List<Message>> {

		private final MessageConsumer _consumer;
		private final ActiveMQConnection _connection;
		private final String _queueName;
		private int _size;

		QueueDequeuer(@NotNull final String inQueueName) throws Exception {
			_queueName = inQueueName;
			ConnectionFactory factory = new ActiveMQConnectionFactory(ESBServerHelper.getESBVmBrokerURL());
			_connection = (ActiveMQConnection) factory.createConnection();
			_connection.start();
			// The queue is destroyed before the consumer is made so each listener starts from a
			// fresh queue.
			_connection.destroyDestination(new ActiveMQQueue(_queueName));
			LOGGER.info(_queueName + " destroyed");
			Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			_consumer = session.createConsumer(session.createQueue(_queueName));

			// Drains any messages still present, waiting 3 seconds for the first and 1 second for
			// each further one, so they are not counted by call.
			for(Message msg=_consumer.receive(3000); msg != null; msg=_consumer.receive(1000) ){
				msg.acknowledge();
			}
		}

		@Override
		public List<Message> call() throws JMSException, InterruptedException {
			List<Message> msgList = new ArrayList<>();
			// The first receive has no timeout, so call waits as long as it takes for one message.
			Message msg = _consumer.receive();
			if (msg != null) msg.acknowledge();
			// Example with _size 2: the first message is added, the next is awaited for up to
			// _timeOutPeriod and added on the second pass; if a receive times out, msg stays null
			// and the remaining passes add nothing.
			for (int i = 0; i < _size; i++) {
				if (msg != null) {
					msgList.add(msg);
					LOGGER.info("Message received " + msg);
					msg = _consumer.receive(_timeOutPeriod);
					if (msg != null) msg.acknowledge();
				}
			}
			return msgList;
		}

		public void shutdown() throws JMSException {
			if (_consumer != null) {
				_consumer.close();
			}
			if (_connection != null && !_connection.isClosed()) {
				// The queue is destroyed only while the connection is still open, then the
				// connection is closed.
				_connection.destroyDestination(new ActiveMQQueue(_queueName));
				_connection.close();
			}
		}

		public void setSize(int inSize) {
			_size = inSize;
		}
	}
	public static final Logger LOGGER = Logger.getLogger(JmsConsumer.class);

}
