/*
 * Starts the server at version 4.2.3.GA and checks that the EJB and servlet tests read the JSR-77
 * statistics registered under jboss.management.local, keyed by server, module and bean or servlet
 * name.
 */
package com.eg.jboss;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class JBoss4Test extends StandInTestSupport {
	@BeforeClass
	public static void start() throws Exception {
		startServer("4.2.3.GA");
	}

	@Test
	public void ejbTestReadsTheJsr77Statistics() throws Exception {
		Properties ejb = entry("JbEjbTest", "Local_shop.jar_StatelessSessionBean_CatalogBean");
		assertEquals("3", ejb.getProperty("CreateCount"));
		assertEquals("6", ejb.getProperty("PooledCount"));
		assertEquals("0", ejb.getProperty("MessageCount"));
	}

	@Test
	public void servletTestReadsOnlyJsr77Servlets() throws Exception {
		Properties servlets = data("JbServletTest");
		// At this version only the JSR-77 CartServlet is listed, and not the /eg servlet that
		// JBoss5Test finds.
		assertEquals(1, servlets.size());
		Properties servlet = (Properties) servlets.get("Local_shop.war_CartServlet");
		assertEquals("12", servlet.getProperty("InvocationTotalCount"));
		assertEquals("40", servlet.getProperty("ExecutionTimeHigh"));
		assertEquals("180", servlet.getProperty("ExecutionTimeTotal"));
	}
}
