/*
 * Runs the servlet against a server started at version 5.1.0.GA and checks that the collector
 * service started. It also checks how the servlet answers: a text page for a GET with whoami, a
 * serialized object for a POST, and a framed result for a named service operation. Expected values
 * are the samples that JBossStandIn registers. The last test calls one EgJBossGetData instance
 * from two threads and pauses the first request at its response while a second request runs.
 */
package com.eg.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.management.ObjectName;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class JBoss5Test extends StandInTestSupport {
	@BeforeClass
	public static void start() throws Exception {
		startServer("5.1.0.GA");
	}

	@Test
	public void collectorServiceIsDeployedAndStarted() throws Exception {
		// StateString reads Started only when both create and start ran on the collector service
		// during server start-up.
		assertEquals("Started", ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("com.eg:service=EgJBossDataCollector"), "StateString"));
	}

	@Test
	public void getAnswersThePageOfATest() throws Exception {
		String page = get("whoami=JbJVMTest");
		for (String key : new String[] {"FreeMemory:", "MaxMemory:", "TotalMemory:", "ActiveThreadCount:"}) {
			assertTrue(page, page.contains(key));
		}
		// An unknown test name still gets a page with the empty-properties message, not an error
		// status, which would make get throw.
		assertTrue(get("whoami=Nothing").contains("The Properties is null or empty"));
	}

	@Test
	public void postAnswersSerializedProperties() throws Exception {
		assertTrue(Long.parseLong(data("JbJVMTest").getProperty("MaxMemory")) > 0);
		assertEquals("NODATA", post("ID=eg_jb\nWHOAMI=Nothing\n"));
	}

	@Test
	public void serverAndThreadPoolTestsListTheConnector() throws Exception {
		// Tomcat names the connector after its protocol, address and port, here the free port that
		// startServer picked; the 200 below is Tomcat's default maxThreads, since none is set.
		String connector = "http-127.0.0.1-" + port;
		int first = Integer.parseInt(entry("JbServerTest", connector).getProperty("requestCount"));
		int second = Integer.parseInt(entry("JbServerTest", connector).getProperty("requestCount"));
		// Each lookup is itself a request through this connector, so the second read sees a larger
		// requestCount only if values are read live.
		assertTrue(second > first);
		assertEquals("200", entry("JbThreadPoolTest", connector).getProperty("maxThreads"));
	}

	@Test
	public void servletTestListsTheServletWithItsCounts() throws Exception {
		// The key joins none, the web module //localhost/eg and the servlet name with underscores;
		// this test's own requests pass through the servlet, so its count is above zero.
		Properties servlet = entry("JbServletTest", "none_//localhost/eg_EgJBossGetData");
		assertTrue(Integer.parseInt(servlet.getProperty("InvocationTotalCount")) > 0);
	}

	@Test
	public void ejbTestReadsEjbAndEjb3Containers() throws Exception {
		Properties ejbs = data("JbEjbTest");
		Properties catalog = (Properties) ejbs.get("EJB_CatalogBean");
		assertEquals("6", catalog.getProperty("PooledCount"));
		assertEquals("0", catalog.getProperty("MessageCount"));
		// the substitute attributes AvailableCount and PassivatedCount
		Properties cart = (Properties) ejbs.get("EJB_CartBean");
		// CartBean's PassivatedCount of 4 is reported under the name PassiveCount.
		assertEquals("4", cart.getProperty("PassiveCount"));
		// an AvailableCount of -1 (an Integer) is reported as -5
		assertEquals("-5", cart.getProperty("PooledCount"));
		Properties order = (Properties) ejbs.get("EJB3_OrderBean");
		assertEquals("7", order.getProperty("CreateCount"));
		// OrderBean's AvailableCount is -1 too, so the EJB3 container also reports -5.
		assertEquals("-5", order.getProperty("PooledCount"));
	}

	@Test
	public void queueTestReadsTheQueueWithItsMessagesAndSubscribers() throws Exception {
		Properties queue = entry("JbMQQueueTest", "OrderQueue");
		assertEquals("10", queue.getProperty("Total_msg_added"));
		assertEquals("1300000000000", queue.getProperty("Last_msg_time"));
		assertEquals("1000", queue.getProperty("MaxDepth"));
		// order 2 has no JMS type, and order 3's id has no '-'
		String messages = queue.getProperty("QueueDepth_DD_Result");
		assertTrue(messages, messages.startsWith("1300000000001#~#4#~#") && messages.endsWith("#~#5#~#order 2$**$"));
		assertTrue(queue.getProperty("Scheduled_DD_Result").endsWith("#~#order 3$**$"));
		// 3 matches the connection token ID:3 of the single subscription, not the SubscribersCount
		// and ReceiversCount attributes, which are 1.
		assertEquals("3", queue.getProperty("Subscribers_DD_Result"));
		assertEquals("3", queue.getProperty("Receivers_DD_Result"));
	}

	@Test
	public void topicTestReadsTheMessagingTopic() throws Exception {
		Properties topic = entry("JbMQTopicTest", "topic/PriceTopic");
		// MessageCount and QueueDepth come from the topic's MessageStatistics entry, with count 20
		// and depth 4; DurableMessageCount comes from its attribute.
		assertEquals("20", topic.getProperty("MessageCount"));
		assertEquals("4", topic.getProperty("QueueDepth"));
		assertEquals("3", topic.getProperty("DurableMessageCount"));
	}

	@Test
	public void managedConnPoolTestReadsThePool() throws Exception {
		Properties pool = entry("JbManagedConnPoolTest", "DefaultDS");
		assertEquals("18", pool.getProperty("AvailableConnectionCount"));
		assertEquals("20", pool.getProperty("MaxSize"));
	}

	@Test
	public void serviceOperationAnswersBetweenTheMethodLines() throws Exception {
		String[] lines = get("servicename=JNDIView&methodname=listXML").split("\r?\n");
		assertEquals(3, lines.length);
		assertEquals("METHOD\t:listXML", lines[0]);
		assertTrue(lines[1].startsWith("<jndi>"));
		assertEquals(lines[0], lines[2]);
		// the operation is matched ignoring case and called by its own name
		assertTrue(get("servicename=JNDIView&methodname=LISTXML").contains("<jndi>"));
	}

	@Test
	public void concurrentServiceCallsEachCallTheirOwnOperation() throws Exception {
		final EgJBossGetData servlet = new EgJBossGetData();
		// parametersRead opens when the first request first calls its response; secondDone keeps
		// that request waiting there until the second request is done.
		final CountDownLatch parametersRead = new CountDownLatch(1);
		final CountDownLatch secondDone = new CountDownLatch(1);
		final ByteArrayOutputStream page = new ByteArrayOutputStream();
		Thread first = new Thread(() -> {
			try {
				servlet.doGet(request("listXML"), response(page, parametersRead, secondDone));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		first.start();
		parametersRead.await();
		// The second request asks the same instance for stop; its release latch is already at
		// zero, so it never waits.
		servlet.doGet(request("stop"), response(new ByteArrayOutputStream(), new CountDownLatch(1), new CountDownLatch(0)));
		secondDone.countDown();
		first.join();
		assertTrue(page.toString(), page.toString().contains("<jndi>"));
	}

	private static HttpServletRequest request(String method) {
		return (HttpServletRequest) Proxy.newProxyInstance(JBoss5Test.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, called, args) -> "servicename".equals(args[0]) ? "JNDIView" : "methodname".equals(args[0]) ? method : null);
	}

	/** A response whose output stream is handed over only once the other request is done. */
	private static HttpServletResponse response(ByteArrayOutputStream out, CountDownLatch reached, CountDownLatch release) {
		return (HttpServletResponse) Proxy.newProxyInstance(JBoss5Test.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(proxy, called, args) -> {
					// Any call on the response, not only getOutputStream, signals reached and
					// blocks on release, then returns a stream that copies into out.
					reached.countDown();
					release.await();
					return new ServletOutputStream() {
						public void write(int b) {
							out.write(b);
						}
					};
				});
	}
}
