/*
 * Starts the server at version 6.0.0.Final and checks that the queue and topic tests read the
 * HornetQ MBeans under org.hornetq, keyed by the queue name and by the bare topic name.
 */
package com.eg.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class JBoss6Test extends StandInTestSupport {
	@BeforeClass
	public static void start() throws Exception {
		startServer("6.0.0.Final");
	}

	@Test
	public void queueTestReadsTheHornetQQueue() throws Exception {
		Properties queue = entry("JbMQQueueTest", "jms.queue.OrderQueue");
		assertEquals("2", queue.getProperty("MessageCount"));
		// the newest time, though the messages are listed by priority
		assertEquals("1300000300000", queue.getProperty("Last_msg_time"));
		String messages = queue.getProperty("QueueDepth_DD_Result");
		// Id 21, with priority 9, is listed before id 20, with priority 4.
		assertTrue(messages, messages.startsWith("21#~#9#~#") && messages.contains("#~#7#~#-$**$20#~#4#~#"));
		// The scheduled list starts with id 22 and its priority 4.
		assertTrue(queue.getProperty("Scheduled_DD_Result").startsWith("22#~#4#~#"));
	}

	@Test
	public void topicTestReadsTheHornetQTopicUnderItsName() throws Exception {
		Properties topic = entry("JbMQTopicTest", "PriceTopic");
		assertEquals("3", topic.getProperty("SubscriptionCount"));
		assertEquals("PriceTopic", topic.getProperty("name"));
	}
}
