/*
 * Stand-in for the JBoss application server, which cannot run here. It deploys this project the
 * way JBoss would: on the platform MBean server it registers JBoss's real ServerInfo and a Server
 * MBean with a Version, creates and starts each service of the web app folder's
 * WEB-INF/jboss-service.xml, and serves the web app at /eg in embedded Tomcat 6 whose engine is
 * named jboss.web (the web tier of JBoss 5). Beside them it registers stand-ins of JBoss's own
 * EJB, JMS, connection pool and service MBeans, holding a little sample state.
 * Settings (system properties): jboss.version (default 5.1.0.GA), http.port (default 8080),
 * webapp (default src/main/webapp).
 */
package standin;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Statistic;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Embedded;
import org.jboss.jms.server.messagecounter.MessageStatistics;
import org.jboss.management.j2ee.statistics.CountStatisticImpl;
import org.jboss.management.j2ee.statistics.RangeStatisticImpl;
import org.jboss.management.j2ee.statistics.StatsBase;
import org.jboss.management.j2ee.statistics.TimeStatisticImpl;
import org.jboss.mq.ConnectionToken;
import org.jboss.mq.SpyTextMessage;
import org.jboss.mq.Subscription;
import org.jboss.system.server.ServerInfo;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JBossStandIn {
	private static final Map<String, Object> NONE = Collections.emptyMap();

	public static void main(String[] args) throws Exception {
		start(System.getProperty("jboss.version", "5.1.0.GA"), Integer.getInteger("http.port", 8080),
				System.getProperty("webapp", "src/main/webapp"));
		Thread.currentThread().join();
	}

	public static void start(String version, int port, String webapp) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(new ServerInfo(), new ObjectName("jboss.system:type=ServerInfo"));
		// Version is the only attribute of this Server MBean, whereas JBoss's own Server MBean
		// reports more about the running server.
		register(server, "jboss.system:type=Server", "org.jboss.system.server.ServerImpl", map("Version", version), NONE);
		// The MBeans of every messaging system and naming scheme are registered at each version,
		// whereas a JBoss release serves only its own, such as JBoss MQ in 4.x or HornetQ in 6.
		registerSamples(server);
		deploy(server, new File(webapp, "WEB-INF/jboss-service.xml"));

		Embedded embedded = new Embedded();
		embedded.setCatalinaHome(new File(System.getProperty("java.io.tmpdir"), "jboss-standin").getAbsolutePath());
		Engine engine = embedded.createEngine();
		engine.setName("jboss.web");
		engine.setDefaultHost("localhost");
		Host host = embedded.createHost("localhost", new File(webapp).getAbsoluteFile().getParent());
		engine.addChild(host);
		Context context = embedded.createContext("/eg", new File(webapp).getAbsolutePath());
		host.addChild(context);
		embedded.addEngine(engine);
		embedded.addConnector(embedded.createConnector("127.0.0.1", port, false));
		embedded.start();
		System.out.println("JBoss stand-in " + version + " serves http://127.0.0.1:" + port + "/eg/EgJBossGetData");
	}

	/** Creates, registers, creates and starts each mbean of a service descriptor. */
	private static void deploy(MBeanServer server, File descriptor) throws Exception {
		// Only the name and code of each mbean element are read, so nested attribute and depends
		// elements are ignored and services start in file order, whereas JBoss sets those
		// attributes and starts each service after the ones it depends on.
		NodeList mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getElementsByTagName("mbean");
		for (int i = 0; i < mbeans.getLength(); i++) {
			Element mbean = (Element) mbeans.item(i);
			ObjectName name = new ObjectName(mbean.getAttribute("name"));
			server.registerMBean(Class.forName(mbean.getAttribute("code")).newInstance(), name);
			server.invoke(name, "create", null, null);
			server.invoke(name, "start", null, null);
		}
	}

	private static void registerSamples(MBeanServer server) throws Exception {
		// JSR-77 EJBs and servlets, as JBoss 4 names them
		String local = "jboss.management.local:J2EEServer=Local,J2EEApplication=null,";
		String ejb = local + "EJBModule=shop.jar,j2eeType=StatelessSessionBean,name=CatalogBean";
		register(server, local + "j2eeType=EJBModule,name=shop.jar", "org.jboss.management.j2ee.EJBModule",
				map("ejbs", new String[] {ejb}), NONE);
		register(server, ejb, "org.jboss.management.j2ee.StatelessSessionBean", map("stats", stats(count("CreateCount", 3),
				count("RemoveCount", 1), range("MethodReadyCount", 2), range("PooledCount", 6))), NONE);
		TimeStatisticImpl serviceTime = new TimeStatisticImpl("ServiceTime", "MILLISECOND", "");
		serviceTime.set(12, 2, 40, 180);
		register(server, local + "WebModule=shop.war,j2eeType=Servlet,name=CartServlet", "org.jboss.management.j2ee.Servlet",
				map("statisticsProvider", Boolean.TRUE, "stats", stats(serviceTime)), NONE);

		// EJB containers of JBoss 5 and 6
		register(server, "jboss.j2ee:service=EJB,jndiName=CatalogBean", "org.jboss.ejb.StatelessSessionContainer",
				map("EjbModule", "shop.jar", "CreateCount", 3, "RemoveCount", 1, "MethodReadyCount", 2, "PooledCount", 6), NONE);
		register(server, "jboss.j2ee:service=EJB,jndiName=CartBean", "org.jboss.ejb.StatefulSessionContainer",
				map("EjbModule", "shop.jar", "CreateCount", 5, "RemoveCount", 2, "AvailableCount", -1, "PassivatedCount", 4), NONE);
		register(server, "jboss.j2ee:service=EJB3,name=OrderBean", "org.jboss.ejb3.stateless.StatelessContainer",
				map("CreateCount", 7, "RemoveCount", 0, "AvailableCount", -1, "PassivatedCount", 0), NONE);

		// JBoss MQ queue and JBoss Messaging topic, below JBoss 6
		org.jboss.mq.MessageStatistics queueStatistics = new org.jboss.mq.MessageStatistics();
		queueStatistics.setCount(10);
		queueStatistics.setDepth(2);
		queueStatistics.setTimeLastUpdate(1300000000000L);
		Subscription subscription = new Subscription();
		subscription.connectionToken = new ConnectionToken("ID:3", null);
		register(server, "jboss.mq.destination:service=Queue,name=OrderQueue", "org.jboss.mq.server.jmx.Queue",
				map("JNDIName", "queue/OrderQueue", "QueueDepth", 2, "ScheduledMessageCount", 1, "ReceiversCount", 1,
						"SubscribersCount", 1, "MaxDepth", 1000, "MessageStatistics", new org.jboss.mq.MessageStatistics[] {queueStatistics}),
				map("listMessages", Arrays.asList(message("ID:5-1300000000001", "java.lang.String", 1300000000001L, "order 1"),
						message("ID:5-1300000000002", null, 1300000000002L, "order 2")),
						"listScheduledMessages", Arrays.asList(message("ID:6", "java.lang.String", 1300000000003L, "order 3")),
						"listSubscribers", Arrays.asList(subscription), "listReceivers", Arrays.asList(subscription)));
		register(server, "jboss.messaging.destination:service=Topic,name=PriceTopic", "org.jboss.mx.modelmbean.XMBean",
				map("JNDIName", "topic/PriceTopic", "DurableMessageCount", 3, "NonDurableMessageCount", 1,
						"DurableSubscriptionsCount", 2, "NonDurableSubscriptionsCount", 1, "AllSubscriptionsCount", 3,
						"AllMessageCount", 4, "MaxDepth", 1000, "MessageStatistics", new MessageStatistics[] {new MessageStatistics(20, 4)}), NONE);

		// HornetQ queue and topic, JBoss 6
		register(server, "org.hornetq:module=Core,type=Queue,address=jms.queue.OrderQueue,name=jms.queue.OrderQueue", "org.hornetq.core.management.impl.QueueControlImpl",
				map("Name", "jms.queue.OrderQueue", "ConsumerCount", 1, "DeliveringCount", 0, "MessageCount", 2,
						"MessagesAdded", 9, "ScheduledCount", 1, "ID", 7L),
				map("listMessageCounter", "{\"destinationName\":\"jms.queue.OrderQueue\",\"count\":9,\"depth\":2}",
						"listMessages", new Map[] {hornetQMessage(21L, 9, 1300000300000L), hornetQMessage(20L, 4, 1300000100000L)},
						"listScheduledMessages", new Map[] {hornetQMessage(22L, 4, 1300000200000L)}));
		register(server, "org.hornetq:module=JMS,type=Topic,name=PriceTopic", "org.hornetq.jms.management.impl.JMSTopicControlImpl",
				map("DurableMessageCount", 3, "NonDurableMessageCount", 1, "DurableSubscriptionCount", 2,
						"NonDurableSubscriptionCount", 1, "SubscriptionCount", 3, "MessageCount", 4), NONE);

		register(server, "jboss.jca:service=ManagedConnectionPool,name=DefaultDS", "org.jboss.resource.connectionmanager.JBossManagedConnectionPool",
				map("AvailableConnectionCount", 18L, "ConnectionCount", 2, "MinSize", 0, "MaxConnectionsInUseCount", 3, "MaxSize", 20,
						"InUseConnectionCount", 2, "ConnectionCreatedCount", 5, "ConnectionDestroyedCount", 3), NONE);
		// listXML answers this fixed text, whereas JBoss's JNDIView builds it from the current
		// naming tree.
		register(server, "jboss:service=JNDIView", "org.jboss.naming.JNDIView", NONE,
				map("listXML", "<jndi><context name=\"java:\"><binding name=\"DefaultDS\"/></context></jndi>"));
	}

	private static void register(MBeanServer server, String name, String className, Map<String, Object> attributes,
			Map<String, Object> operations) throws Exception {
		server.registerMBean(new StandInMBean(className, attributes, operations), new ObjectName(name));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static StatsBase stats(Statistic... statistics) {
		StatsBase stats = new StatsBase();
		for (Statistic statistic : statistics) {
			stats.addStatistic(statistic.getName(), statistic);
		}
		return stats;
	}

	private static Statistic count(String name, long value) {
		CountStatisticImpl statistic = new CountStatisticImpl(name, "", "");
		statistic.set(value);
		return statistic;
	}

	private static Statistic range(String name, long value) {
		RangeStatisticImpl statistic = new RangeStatisticImpl(name, "", "");
		statistic.set(value);
		return statistic;
	}

	private static SpyTextMessage message(String id, String type, long timestamp, String text) throws Exception {
		SpyTextMessage message = new SpyTextMessage();
		message.setJMSMessageID(id);
		message.setJMSType(type);
		message.setJMSPriority(4);
		message.setJMSTimestamp(timestamp);
		message.setText(text);
		return message;
	}

	private static Map<String, Object> hornetQMessage(long id, int priority, long timestamp) {
		return map("messageID", id, "priority", priority, "timestamp", timestamp);
	}
}
