/*
 * Collects monitoring figures from a JBoss server by querying JMX MBeans and flattens them into
 * Properties or lists for a caller. The MBeanServer captured at registration is kept in a static
 * field, and every static getter queries it, so the service must be registered before any getter
 * is called. Most getters follow one path: query MBeans by an ObjectName pattern, read a fixed
 * attribute list, turn each value into a string, and store a nested Properties under a
 * per-instance key. getJBossVersion supplies the number that the version-dependent getters use to
 * pick MBean patterns and attribute names. Message listings are packed into delimited strings by
 * getDDResult and prepareDD.
 */
package com.eg.jb.mbeans;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;

import org.jboss.mq.ConnectionToken;
import org.jboss.mq.MessageStatistics;
import org.jboss.mq.SpyTextMessage;
import org.jboss.mq.Subscription;
import org.jboss.system.ServiceMBeanSupport;

public class EgJBossDataCollector extends ServiceMBeanSupport implements MBeanRegistration,EgJBossDataCollectorMBean {
	/**
	 * Shared by all static getters. It is null until the first preRegister and is then set only
	 * once; it is read without synchronisation.
	 */
	public static MBeanServer mbs;

	/**
	 * Keeps the first MBeanServer it is handed and ignores later ones. The name is returned
	 * unchanged, so the MBean is registered under the caller's ObjectName.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName name)  throws Exception { 
	    //remember the MBeanServer
		if (mbs==null){
			mbs=server;
		}
	    return name;
	}
	
	public void postRegister(Boolean registrationDone) {   
	    if (!registrationDone.booleanValue()) {
	        //registeration failed in preRegister!        
	    }
	}
	public void preDeregister() throws Exception{
		
	}
	
	public void postDeregister(){
		// Clears the server field inherited from ServiceMBeanSupport. The static mbs keeps its
		// value, so the getters still query the same MBeanServer afterwards.
		server=null;
	}
		 		
	/**
	 * Lifecycle hook that only writes to standard output.
	 */
	public void startService() throws Exception {
		System.out.println("Starting Acme MBean Service....");
	}
	
	public void stopService() {
		System.out.println("Stopping Service....");
	}
	
	/**
	 * Reads four JVM figures from the ServerInfo MBean in one getAttributes call. Unlike most
	 * getters here, it lets JMX exceptions reach the caller instead of returning null.
	 */
	public static Properties getJBossJVMTestStats() throws InstanceNotFoundException, MBeanException, ReflectionException, AttributeNotFoundException,MalformedObjectNameException{
	
		ObjectName mBeanName=new ObjectName("jboss.system:type=ServerInfo");
		Properties props = new Properties();
		String[] attrList2={"FreeMemory","MaxMemory","TotalMemory","ActiveThreadCount"};
		// getAttributes returns only the attributes that could be read, so a missing name yields
		// no property rather than an exception.
		AttributeList  attList2=getAttributes(mBeanName,attrList2);
		updateProps(props,attList2);
		return props;
	}
	/**
	 * Builds one Properties per request-processor MBean with six counters, keyed by the MBean's
	 * name key. Any exception prints the trace and returns null, discarding entries already read.
	 */
	public static Properties getJBossServerTestStats() {
		try {
			ObjectName objectName=new ObjectName("*:type=GlobalRequestProcessor,*");
			Set requestProcessors = mbs.queryMBeans(objectName,null);	
			Properties requestProcessorProp = new Properties();
			String[] attributeNames	=	{"requestCount", "maxTime","bytesSent","bytesReceived","processingTime","errorCount"};	
			for (Iterator iterator = requestProcessors.iterator(); iterator.hasNext();) {
				Properties Prop = new Properties();
				ObjectInstance oi = (ObjectInstance) iterator.next();
				ObjectName name=oi.getObjectName();
				String strName=name.getKeyProperty("name");
				updateProps(Prop,getAttributes(name,attributeNames));
				// Two processors with the same name key share one entry; the later put replaces
				// the earlier one.
				requestProcessorProp.put(strName,Prop);
			}
			return requestProcessorProp;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same shape as the request-processor getter, with five thread-pool attributes per pool, keyed
	 * by each pool's name key.
	 */
	public static Properties getJBossThreadPoolTestStats() {
		try {
			ObjectName mBeanName=new ObjectName("*:type=ThreadPool,*");
			Set threadPools = mbs.queryMBeans(mBeanName,null);	
			Properties threadpoolProp = new Properties();
			String[] attributeNames ={"currentThreadsBusy", "currentThreadCount","minSpareThreads","maxSpareThreads","maxThreads"};	
			for (Iterator iterator = threadPools.iterator(); iterator.hasNext();) {
				Properties Prop = new Properties();
				ObjectInstance oi = (ObjectInstance) iterator.next();
				ObjectName name=oi.getObjectName();
				String strName=name.getKeyProperty("name");
				updateProps(Prop,getAttributes(name,attributeNames));
				threadpoolProp.put(strName,Prop);
			}
			return threadpoolProp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns servlet counters keyed "J2EEServer_WebModule_name". Version 5 and above reads the
	 * web container's Servlet MBeans directly; older versions read each management Servlet MBean's
	 * Stats. Exceptions are caught and the map built so far is returned, so the result is never
	 * null.
	 */
	public static Properties getJBossServletTestStats(int version) throws Exception{
		Properties servletProp = new Properties();
		try {
			if(version >= 5) {
				ObjectName objectName = new ObjectName("jboss.web:j2eeType=Servlet,*");
				Set deployedServlets = mbs.queryMBeans(objectName,null);
				for (Iterator iterator = deployedServlets.iterator(); iterator.hasNext();) {
					Properties Prop = new Properties();
					ObjectInstance servletObjInstance = (ObjectInstance) iterator.next();
					ObjectName servletName=servletObjInstance.getObjectName();
					String ServletClass = servletObjInstance.getClassName();
					
					String invocationCount = "";
					String executionTimeHigh = "";
					String executionTimeTotal = "";
					// Only MBeans of this implementation class are read; others are skipped. The
					// casts expect requestCount as Integer and both times as Long; any other type
					// throws ClassCastException, which ends the whole loop and leaves later
					// servlets out.
					if (ServletClass.equals("org.apache.tomcat.util.modeler.BaseModelMBean")) {
						Integer num1 = (Integer)getAttribute(servletName, "requestCount");
						Long num2 = (Long)getAttribute(servletName, "processingTime");
						Long num3 = (Long)getAttribute(servletName, "maxTime");
						invocationCount =num1.toString();
						executionTimeHigh =num3.toString();
						executionTimeTotal =num2.toString();
						
						ObjectName objectnm = servletObjInstance.getObjectName();
						String J2EEServer=objectnm.getKeyProperty("J2EEServer");
						String WebModule=objectnm.getKeyProperty("WebModule");
						String Name=objectnm.getKeyProperty("name");
						// Example: J2EEServer "none", WebModule "//localhost/app" and name
						// "default" give "none_//localhost/app_default". A missing key property
						// shows up as the text "null" in its position.
						String strinstance=J2EEServer+"_"+WebModule+"_"+Name;
						
						Prop.setProperty("InvocationTotalCount", invocationCount);
						Prop.setProperty("ExecutionTimeTotal", executionTimeTotal);
						Prop.setProperty("ExecutionTimeHigh", executionTimeHigh);
						servletProp.put(strinstance,Prop);
					}
				}
			}else {
				ObjectName objectName = new ObjectName("*:j2eeType=Servlet,*");
				Set deployedServlets = mbs.queryMBeans(objectName,null);
				for (Iterator iterator = deployedServlets.iterator(); iterator.hasNext();) {
					Properties Prop = new Properties();
					ObjectInstance oi = (ObjectInstance) iterator.next();
					String ServletClass = oi.getClassName();
					// These "0" defaults stay when the MBean provides no statistics or its Stats
					// hold no TimeStatistic.
					String invocationCount = "0";
					String executionTimeHigh = "0";
					String executionTimeTotal = "0";
					if (ServletClass.equals("org.jboss.management.j2ee.Servlet")) {
						ObjectName objectnm = oi.getObjectName();
						String J2EEServer=objectnm.getKeyProperty("J2EEServer");
						String WebModule=objectnm.getKeyProperty("WebModule");
						String Name=objectnm.getKeyProperty("name");
						String strinstance=J2EEServer+"_"+WebModule+"_"+Name;
						Prop.setProperty("InvocationTotalCount", invocationCount);
						Prop.setProperty("ExecutionTimeTotal", executionTimeTotal);
						Prop.setProperty("ExecutionTimeHigh", executionTimeHigh);
						// The retrying lookup also tries "statisticsProvider" when the capitalised
						// name is not found. The value is unboxed, so it must be a non-null
						// Boolean.
						boolean statsEnabled = ((Boolean)getAttribute(objectnm,"StatisticsProvider",true));
						if(statsEnabled) {
							Stats stats = (Stats)getAttribute(objectnm, "Stats",true);
							updateServletStats(Prop,stats);
						}
						servletProp.put(strinstance,Prop);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return servletProp;
	}
	
	/**
	 * Copies the count, maximum time and total time of each TimeStatistic into the three servlet
	 * properties; when there are several, the last one overwrites the earlier ones. Statistics of
	 * other kinds are ignored.
	 */
	private static void updateServletStats(Properties servletProp, Stats stats) {
		String[] statNames = stats.getStatisticNames();
		for(int i=0;i<statNames.length;i++) {
			Statistic statistic = stats.getStatistic(statNames[i]);
			if(statistic instanceof TimeStatistic) {
				TimeStatistic ts = (TimeStatistic)statistic;
				servletProp.setProperty("InvocationTotalCount", String.valueOf(ts.getCount()));
				servletProp.setProperty("ExecutionTimeHigh", String.valueOf(ts.getMaxTime()));
				servletProp.setProperty("ExecutionTimeTotal", String.valueOf(ts.getTotalTime()));
				/*Reset the statistics*/
				try {
					// The null parameter-type array asks for a public reset method with no
					// parameters on the statistic's runtime class. If the class has none, the
					// exception is printed and the values already copied stay in place.
					Method resetMethod = statistic.getClass().getMethod("reset", null);
					resetMethod.invoke(statistic, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * Returns per-EJB counters under seven fixed names. Below version 5 it walks EJBModule MBeans
	 * and their Stats. From version 5 on it reads EJB and then EJB3 container MBeans attribute by
	 * attribute. Any exception outside the per-attribute catches prints the trace and returns
	 * null.
	 */
	public static Properties getJBossEjbTestStats(int version) throws Exception{
		try {
			Properties ejbTestProp = new Properties();
			if(version < 5) {
				ObjectName objectName = new ObjectName("*:j2eeType=EJBModule,*");
				Set deployedEJB = mbs.queryMBeans(objectName,null);
				for (Iterator iterator = deployedEJB.iterator(); iterator.hasNext();) {
					ObjectInstance oi = (ObjectInstance) iterator.next();
					String EjbClass = oi.getClassName();
					if (EjbClass.equals("org.jboss.management.j2ee.EJBModule")) {
						ObjectName objectnm = oi.getObjectName();
						// Ejbs may arrive as ObjectName[]. When the lower-case retry answers, the
						// result may be a String[], which the retrying getAttribute converts to
						// ObjectName[].
						ObjectName[] ejbNames = (ObjectName[])getAttribute(objectnm, "Ejbs",true);
						updateEJBDetails(ejbTestProp,ejbNames);
					}
				}
			}else {
				ObjectName objectName = new ObjectName("*:service=EJB,*");

				Set deployedEJB = mbs.queryMBeans(objectName,null);
				try {

					// Order matters: positions 5 and 6 are read from AvailableCount and
					// PassivatedCount when the MBean has them. Inserting or moving a name shifts
					// those substitutions.
					String[] sessionProps 	= {"CreateCount", "RemoveCount", "MessageCount", "MethodReadyCount","ReadyCount","PooledCount","PassiveCount" };



					for (Iterator iterator = deployedEJB.iterator(); iterator.hasNext();) {
						ObjectInstance oi = (ObjectInstance) iterator.next();
						
						ObjectName objMbean = oi.getObjectName();

						// Avoid any other MBeans
						boolean checkForProperty = false;

						Properties Prop = new Properties();

						try {
							// If JMX Exception would be thrown for MDB
							Object ejbString = getAttribute(objMbean,"EjbModule");
							if(ejbString!=null){
								checkForProperty = true;
							}

						} catch (Exception e1) {
							// No need to throw back This is accepted due entity/statefull/statless 
						}

						// Process MBean Data Don't process MBean having props of other MBeans
						if (checkForProperty) {
							String str_service=objMbean.getKeyProperty("service");
							String str_jndiName=objMbean.getKeyProperty("jndiName");
							// Example: service "EJB" and jndiName "OrderBean" give the key
							// "EJB_OrderBean".
							String str_instance=str_service+"_"+str_jndiName;
							MBeanInfo mBeanInfo = mbs.getMBeanInfo(objMbean);
							MBeanAttributeInfo[] ejbAttribute = mBeanInfo.getAttributes();
							boolean gotAvailableCount = false;
							boolean gotPassivatedCount = false;
							// Scan For PooledCount
							for (int i = 0; i < ejbAttribute.length; i++) {
								String attName = (ejbAttribute[i]).getName();

								if (attName.equals("AvailableCount")) {
									gotAvailableCount = true;
								} else if (attName.equals("PassivatedCount")) {
									gotPassivatedCount = true;
								}

							}
							// Got Pooled Count so Now Process Pooled Count

							for (int j = 0; j < sessionProps.length; j++) {
								String attribute=sessionProps[j];
								String getAttr=attribute; // For Normal Attributes

								// Example: when AvailableCount is declared, j == 5 reads
								// AvailableCount but stores the value under PooledCount.
								if (gotAvailableCount && j == 5) { // For Pooled Count Patch
									getAttr = "AvailableCount";
								} else if (gotPassivatedCount && j == 6) { // For Passive
									// Count Patch
									getAttr = "PassivatedCount";
								}
								try {

									// A read failure or a null value stores "0", so all seven
									// names are present for every MBean that is processed.
									Object returnValue = getAttribute(objMbean, getAttr);
									if (returnValue != null) {
										if (gotAvailableCount && j == 5) { // For Pooled Count						
											// A count of -1, whatever its type, is reported as "-5".
											if (returnValue.toString().equals("-1")) { // report -1 as -5								
												returnValue= "-5"; 								
											}
										}							
										Prop.setProperty(attribute, returnValue.toString());
									} else {
										Prop.setProperty(attribute, "0");
									}
								}

								catch (Exception e) {
									Prop.setProperty(attribute, "0");
								}
							}
							// A later MBean with the same service and jndiName key replaces the
							// earlier entry.
							ejbTestProp.put(str_instance, Prop);
						}
					}	

					// EJB3 MBeans are recognised by a non-empty name key instead of an EjbModule
					// attribute. Otherwise the loop repeats the one above with the key
					// "service_name", so a change to one loop must be copied to the other.
					objectName = new ObjectName("*:service=EJB3,*");

					deployedEJB = mbs.queryMBeans(objectName,null);
					for (Iterator iterator = deployedEJB.iterator(); iterator.hasNext();) {
						ObjectInstance oi = (ObjectInstance) iterator.next();

						ObjectName objMbean = oi.getObjectName();

						// Avoid any other MBeans
						boolean checkForProperty = false;

						Properties Prop = new Properties();

						try {
							String ejbString = objMbean.getKeyProperty("name");
							if(ejbString!=null && ejbString.length() > 0){
								checkForProperty = true;
							}

						} catch (Exception e1) {
							// No need to throw back This is accepted due entity/statefull/statless 
						}

						// Process MBean Data Don't process MBean having props of
						// other MBeans
						if (checkForProperty) {
							String str_service=objMbean.getKeyProperty("service");
							String str_jndiName=objMbean.getKeyProperty("name");
							String str_instance=str_service+"_"+str_jndiName;
							MBeanInfo mBeanInfo = mbs.getMBeanInfo(objMbean);
							MBeanAttributeInfo[] ejbAttribute = mBeanInfo.getAttributes();
							boolean gotAvailableCount = false;
							boolean gotPassivatedCount = false;
							// Scan For PooledCount
							for (int i = 0; i < ejbAttribute.length; i++) {
								String attName = (ejbAttribute[i]).getName();

								if (attName.equals("AvailableCount")) {
									gotAvailableCount = true;
								} else if (attName.equals("PassivatedCount")) {
									gotPassivatedCount = true;
								}

							}
							// Got Pooled Count so Now Process Pooled Count

							for (int j = 0; j < sessionProps.length; j++) {
								String attribute=sessionProps[j];
								String getAttr=attribute; // For Normal Attributes

								if (gotAvailableCount && j == 5) { // For Pooled Count Patch
									getAttr = "AvailableCount";
								} else if (gotPassivatedCount && j == 6) { // For Passive
									// Count Patch
									getAttr = "PassivatedCount";
								}
								try {

									Object returnValue = getAttribute(objMbean, getAttr);
									if (returnValue != null) {
										if (gotAvailableCount && j == 5) { // For Pooled Count						
											if (returnValue.toString().equals("-1")) { // report -1 as -5								
												returnValue= "-5"; 								
											}
										}			
										Prop.setProperty(attribute, returnValue.toString());
									} else {
										Prop.setProperty(attribute, "0");
									}
								}

								catch (Exception e) {
									Prop.setProperty(attribute, "0");
								}
							}
							ejbTestProp.put(str_instance, Prop);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return ejbTestProp;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * For each EJB name, builds a Properties from its Stats attribute and stores it under
	 * "J2EEServer_EJBModule_j2eeType_name", for example "s_m.jar_StatelessSessionBean_Foo".
	 * Exceptions are not caught here, so one failure ends the caller's whole pre-5 read.
	 */
	private static void updateEJBDetails(Properties ejbProp, ObjectName[] ejbNames) throws Exception {
		for(int i=0;i<ejbNames.length;i++) {
			ObjectName EJBObjectname=ejbNames[i];			
			/*declare properties*/
			Properties Prop = new Properties();
			String EJBServer=EJBObjectname.getKeyProperty("J2EEServer");
			String j2eeType=EJBObjectname.getKeyProperty("j2eeType");
			String name=EJBObjectname.getKeyProperty("name");
			String EJBModule=EJBObjectname.getKeyProperty("EJBModule");
			String EJBInstance=EJBServer+"_"+EJBModule+"_"+j2eeType+"_"+name;
			Stats stats = (Stats)getAttribute(EJBObjectname, "Stats",true);
			updateEJBStats(Prop,stats);
			/*add properties*/
			ejbProp.put(EJBInstance,Prop);
		}
	}

	/**
	 * Presets all seven names to "0" so that missing statistics still appear, then overwrites them
	 * by statistic name. Create, remove and message counts come from CountStatistic counts; ready,
	 * pooled and passive figures come from a RangeStatistic's current value. TimeStatistic entries
	 * and unlisted names change nothing.
	 */
	private static void updateEJBStats(Properties ejbProp, Stats stats) throws Exception {
		ejbProp.setProperty("CreateCount", "0");
		ejbProp.setProperty("RemoveCount", "0");
		ejbProp.setProperty("MessageCount", "0");
		ejbProp.setProperty("MethodReadyCount", "0");
		ejbProp.setProperty("ReadyCount", "0");
		ejbProp.setProperty("PooledCount", "0");
		ejbProp.setProperty("PassiveCount", "0");
		
		String[] statNames = stats.getStatisticNames();
		for(int i=0;i<statNames.length;i++) {
			Statistic statistic = stats.getStatistic(statNames[i]);
			// The statistic's own name, not the lookup key returned by getStatisticNames, decides
			// which property is written.
			String name = statistic.getName();
			if(statistic instanceof TimeStatistic) {
			}else if(statistic instanceof CountStatistic) {
				CountStatistic cs = (CountStatistic)statistic;
				/*Session stats*/
				if(name.equals("CreateCount") || name.equals("RemoveCount") || name.equals("MessageCount")) {
					ejbProp.setProperty(name, String.valueOf(cs.getCount()));
				}
			}else if(statistic instanceof RangeStatistic) {
				RangeStatistic rs = (RangeStatistic)statistic;
				/*EntityBean stats*/
				if(name.equals("MethodReadyCount") || name.equals("ReadyCount") || 
						name.equals("PooledCount") || name.equals("PassiveCount")) {
					ejbProp.setProperty(statistic.getName(), String.valueOf(rs.getCurrent()));
				}
			}	
		}
	}

	/**
	 * Returns the server's major version from the first character of the Server MBean's Version
	 * attribute. Examples: "5.1.0.GA" gives 5 and "4.2.3.GA" gives 4. Any exception, including a
	 * version that does not start with a digit, gives 4. The value -1 comes back only when no
	 * Server MBean matches or its Version is null or empty. With several matches, the last one
	 * read decides.
	 */
	public static int getJBossVersion(){
		int jbossVersionNumber = -1;
		try{
			ObjectName objectName = new ObjectName("jboss.system:type=Server,*");
			Set jbossServerSet = mbs.queryMBeans(objectName,null);
			for(Iterator it = jbossServerSet.iterator();it.hasNext();) {
				ObjectInstance oi = (ObjectInstance)it.next();		
				ObjectName name = oi.getObjectName();
				String version = null;
				try {
					version = (String)getAttribute(name, "Version");
					if(version != null && version.length() > 0) {
						String versionNumber = version.substring(0,1);
						int jbossMajorVersion = Integer.parseInt(versionNumber);
						if(jbossMajorVersion >= 5) {
							jbossVersionNumber = jbossMajorVersion;
						}else {
							jbossVersionNumber = 4;
						}						
					}
				}catch(Exception e ) {
					jbossVersionNumber = 4;
				}
			}			
		}catch(Exception e) {
			jbossVersionNumber = 4;
		}
		return jbossVersionNumber;
	}
	
	/**
	 * Plain read through the shared mbs. Whatever the MBeanServer throws reaches the caller.
	 */
	private static Object getAttribute(ObjectName objectName, String AttSpec) throws InstanceNotFoundException, MBeanException, ReflectionException, AttributeNotFoundException{
		return mbs.getAttribute(objectName,AttSpec);
	}
	
	/**
	 * Only AttributeNotFoundException triggers the second read; other exceptions, and a failure of
	 * the second read, reach the caller. If the second read returns a String[], it is converted to
	 * ObjectName[], and if any entry is not a valid ObjectName the raw String[] is returned.
	 * AttSpec must have at least one character.
	 */
	private static Object getAttribute(ObjectName objectName, String AttSpec,boolean retryLowerCase) throws InstanceNotFoundException, MBeanException, ReflectionException, AttributeNotFoundException,MalformedObjectNameException{
		try {
			return mbs.getAttribute(objectName,AttSpec);
		}catch(AttributeNotFoundException ex) {
			// retry with the first letter lower-cased
			char temp[] = AttSpec.toCharArray();
			// Adding 32 maps 'A'..'Z' to 'a'..'z', so "Stats" becomes "stats". A first character
			// that is already lower case becomes a non-letter.
			temp[0]+=32;
			String val = String.valueOf(temp);
			Object value  = mbs.getAttribute(objectName, val);
			if(value instanceof String[]) {
				String[] objectNameStrings = (String[])value;
				try {
					ObjectName[] objectNames = new ObjectName[objectNameStrings.length];
					for(int i=0;i<objectNameStrings.length;i++) {
						objectNames[i] = new ObjectName(objectNameStrings[i]);
						
					}
					return objectNames;
				}catch(Exception e) {
					return value;
				} 
			}else {
				return value;
			}
		}
	}

	/**
	 * The returned list can be shorter than AttSpec, because unreadable attributes are left out.
	 */
	private static AttributeList getAttributes(ObjectName objectName, String[] AttSpec) throws InstanceNotFoundException, MBeanException, ReflectionException	{
		return mbs.getAttributes(objectName , AttSpec);
	}

	/**
	 * Stores each attribute as name to string, with a Date turned into epoch milliseconds. Every
	 * value must be non-null, because toString is called on it.
	 */
	private static void updateProps(Properties props, AttributeList attList) throws InstanceNotFoundException, MBeanException, ReflectionException{
		for(int i=0;i< attList.size();i++){
			Attribute attribute=(Attribute)attList.get(i);
			String name=attribute.getName();
			Object value=attribute.getValue();
			
			if(value instanceof Date) {
				props.setProperty(name,String.valueOf(((Date)value).getTime()));
			}else{
				props.setProperty(name,value.toString());
			}
		}
	}
	
	/**
	 * Invokes each operation whose name matches method on every MBean whose service key equals
	 * ConfigName, and collects the String results. The list begins and ends with the same marker,
	 * for example "METHOD\t:listStatus", so a reader can find the bounds of the block. Any
	 * exception returns null, including one from a ConfigName that makes the pattern invalid.
	 */
	public static ArrayList getTest(String ConfigName, String method){
		
		try {
			ObjectName objectName=new ObjectName("*:service="+ConfigName+",*");
			Set deployedApplications = mbs.queryMBeans(objectName,null);
			ArrayList instanceList= new ArrayList();
			instanceList.add("METHOD"+"\t"+":"+method);
  			for (Iterator iterator = deployedApplications.iterator(); iterator.hasNext();) {
				ObjectInstance oi = (ObjectInstance) iterator.next();
				ObjectName name=oi.getObjectName();
				

				MBeanInfo mBeanInfo = mbs.getMBeanInfo(name);
				MBeanAttributeInfo[] attInfo=mBeanInfo.getAttributes();
				MBeanOperationInfo[] opInfo=mBeanInfo.getOperations();
				String attrNames[]=new String[attInfo.length];
				
				for(int i=0;i< attInfo.length; i++){
					String attName=attInfo[i].getName();
					attrNames[i]=attName;
				}
				
				// The attribute values are read, but nothing from them is added to the list.
				AttributeList attList=mbs.getAttributes(name,attrNames);
				if (attList!=null){
					Iterator iter=attList.iterator();
					while (iter.hasNext()){
						Attribute attr=(Attribute)iter.next();
						String attrName=attr.getName();
					}
				}
				for (int i=0;i<opInfo.length;i++){
					String opName=opInfo[i].getName();
					// The operation name is matched ignoring case and called by its own name with
					// no arguments. The result must be a String, or the cast throws and the whole
					// call returns null.
					if (opName.equalsIgnoreCase(method)){
						instanceList.add((String)mbs.invoke(name,opName,null,null));
					}
				}
			}
			instanceList.add("METHOD"+"\t"+":"+method);
  			return instanceList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	* Method to get JBoss MQ Queue Test stats from the JMX MBean Server
	*/
	public static Properties getJBossMQQueueTestStats(int version) throws Exception{
		// Version 6 and above reads HornetQ core queue MBeans; earlier versions read Queue service
		// MBeans. Each queue's Properties is stored under the name key of its ObjectName. An
		// exception outside the inner catches prints the trace and returns null.
		ObjectName objectName = null;
		String[] iAttributes = null;
		if(version >= 6) {
			iAttributes = new String[]{"Name","ConsumerCount","DeliveringCount","MessageCount","MessagesAdded","ScheduledCount","ID"};
			objectName = new ObjectName("org.hornetq:module=Core,type=Queue,*");
		}else {
			iAttributes = new String[]{"JNDIName","ScheduledMessageCount","ReceiversCount","MessageStatistics","MaxDepth","QueueDepth","SubscribersCount"};
			objectName = new ObjectName("*:service=Queue,*");
		}
		
		
		try {
			Set queueService = mbs.queryMBeans(objectName,null);	
			Properties prop = new Properties();
			
			for (Iterator iterator = queueService.iterator(); iterator.hasNext();) {
				Properties iProp = new Properties();
				ObjectInstance oi = (ObjectInstance) iterator.next();
				ObjectName name = oi.getObjectName();
				String className=oi.getClassName();
				String jndiName=name.getKeyProperty("name");
				if(version >= 6) {
					MBeanInfo mBeanInfo = mbs.getMBeanInfo(name);
					List<String> settingAttributes = Arrays.asList(iAttributes);
					String instanceName = "";
					// Attributes are read one at a time, and an unreadable one is skipped. ID
					// comes last and becomes the destination text in the message records; it stays
					// "" when ID cannot be read.
					for(int i=0;i<settingAttributes.size();i++) {
						String attributeKey = settingAttributes.get(i);
						Object value = null;
						try {
							value = mbs.getAttribute(name, attributeKey);
							if(attributeKey.equals("ID")) {
								instanceName = value.toString();
							}
						}catch(Exception e) {
							continue;
						}
						iProp.setProperty(attributeKey,value.toString());
					}
					//process queueDepth and scheduled messages
					String queueDepthMessageCounter = "";
					Map[] queueDepthMessages = null;
					Map[] scheduledMessages = null;
					try {
						queueDepthMessageCounter = (String)mbs.invoke(name, "listMessageCounter", new Object[0] , new String[0]);
					}catch(Exception e) {
								
					}
					try {
						// Each of these invocations is tried on its own. A failed call leaves its
						// array null, and the matching DD property is then not written.
						queueDepthMessages = (Map[])mbs.invoke(name, "listMessages", new Object[]{""},  new String[]{"java.lang.String"});
					}catch(Exception e) {
					}
					try {
						scheduledMessages = (Map[])mbs.invoke(name, "listScheduledMessages", new Object[0],  new String[0]);
					}catch(Exception e) {
					}
					if(queueDepthMessages != null && queueDepthMessages.length > 0) {
						String queueDepth = prepareDD(queueDepthMessages,instanceName);
						// prepareDD ends its output with "lastMsgSentTime=" and the largest
						// timestamp, so the text after the last '=' is that number. Example:
						// "...-$**$lastMsgSentTime=3000" sets Last_msg_time to "3000".
						// QueueDepth_DD_Result keeps the trailer.
						if(queueDepth.indexOf("lastMsgSentTime=") > -1) {
							String sentTime = queueDepth.substring((queueDepth.lastIndexOf("=")+1));
							iProp.setProperty("Last_msg_time", sentTime);
						}
						iProp.setProperty("QueueDepth_DD_Result",queueDepth);
					}	
					if(scheduledMessages != null && scheduledMessages.length > 0) {
						String scheduledEntry = prepareDD(scheduledMessages,instanceName);
						iProp.setProperty("Scheduled_DD_Result",scheduledEntry);
					}
					prop.put(jndiName,iProp);
				}else {
					// Only MBeans of this implementation class are read; other matches of the
					// pattern produce no entry.
					if(className.equals("org.jboss.mq.server.jmx.Queue")) {
						ObjectName objMbean = oi.getObjectName();
						int msgCount = 0;      
						int scheduleCount = 0;
						int subscriberCount = 0;
						long lastSentTime = 0;
						for(int i=0;i<iAttributes.length;i++) {
							String attribute = iAttributes[i];
							Object returnValue = null;
							if(attribute.equals("MessageStatistics")) {
								try {
									// Each array element overwrites the three properties, so the
									// last element's count, depth and update time are kept. A
									// failed read leaves them unset.
									MessageStatistics[] messageStat = (MessageStatistics[]) mbs.getAttribute(objMbean,attribute);
									for (int j = 0; j < messageStat.length; j++) {
										msgCount = messageStat[j].getCount();
										int queDepth = messageStat[j].getDepth();
										lastSentTime = messageStat[j].getTimeLastUpdate();
										iProp.setProperty("Total_msg_added",String.valueOf(msgCount));
										iProp.setProperty("QueueDepth",String.valueOf(queDepth));
										iProp.setProperty("Last_msg_time",String.valueOf(lastSentTime));
									}
								} catch (Exception e) {
								}
							}
							else
							{
								try {
									returnValue = mbs.getAttribute(objMbean,attribute);
									iProp.setProperty(attribute,returnValue.toString());
								}
								catch (Exception e) {
								}
							}
						}
							//process queueDepth,scheduled messageCount
						
						String queueDepthDD = "";
						String scheduledDD = "";
						String subscribersDD = "";
						String receiversDD = "";
						try {
							// Each listing is copied into an ArrayList and packed by getDDResult.
							// A failed call leaves "", so all four DD properties are written for
							// every queue read.
							queueDepthDD =  getDDResult("QueueDepth_DD_Result",new ArrayList((List)mbs.invoke(objMbean, "listMessages", new Object[0] , new String[0])));
						}catch(Exception e) {
						}
						try {
							scheduledDD =  getDDResult("Scheduled_DD_Result",new ArrayList((List)mbs.invoke(objMbean, "listScheduledMessages", new Object[0] , new String[0])));
						}catch(Exception e) {
						}
						try {
							subscribersDD =  getDDResult("Subscribers_DD_Result",new ArrayList((Collection)mbs.invoke(objMbean, "listSubscribers", new Object[0] , new String[0])));
							
						}catch(Exception e) {
						}
						try {
							receiversDD = getDDResult("Receivers_DD_Result",new ArrayList((List)mbs.invoke(objMbean, "listReceivers", new Object[0] , new String[0])));
						}catch(Exception e) {
						}						
						iProp.setProperty("QueueDepth_DD_Result",queueDepthDD);
						iProp.setProperty("Scheduled_DD_Result",scheduledDD);
						iProp.setProperty("Subscribers_DD_Result",subscribersDD);
						iProp.setProperty("Receivers_DD_Result",receiversDD);
						prop.put(jndiName,iProp);
					}
				}
				
			}
	
			return prop;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Version 6 and above walks every attribute the topic MBean declares. It copies those named in
	 * the list and, for CompositeData values, each component whose "attribute:key" name is in the
	 * list. Earlier versions read XMBean topic services with one getAttributes call. Any exception
	 * returns null.
	 */
	public static Properties getJBossMQTopicTestStats(int jbossVersion) throws Exception {
		ObjectName objectName = null;
		String[] attributes = null;
		if(jbossVersion >= 6) {
			attributes = new String[]{"name","DurableMessageCount","NonDurableMessageCount","DurableSubscriptionCount","MessageCount","NonDurableSubscriptionCount","SubscriptionCount"};
			objectName = new ObjectName("*:module=*,type=Topic,*");
		}else {
			attributes = new String[]{"DurableMessageCount","NonDurableMessageCount","NonDurableSubscriptionsCount","DurableSubscriptionsCount","JNDIName","AllMessageCount","MessageStatistics","MaxDepth","AllSubscriptionsCount"};	
			objectName = new ObjectName("*:service=Topic,*");
		}
		
		
		try {
			Set topicService = mbs.queryMBeans(objectName, null);	
			Properties prop = new Properties();
			
			for (Iterator iterator = topicService.iterator(); iterator.hasNext();) {
				ObjectInstance oi = (ObjectInstance) iterator.next();
				ObjectName name = oi.getObjectName();
				String className=oi.getClassName();
				String jndiName=name.getKeyProperty("name");
				Properties topicProps = new Properties();
				
				if(jbossVersion >= 6) {
					MBeanInfo mBeanInfo = mbs.getMBeanInfo(name);
					MBeanAttributeInfo[] topicAttributes = mBeanInfo.getAttributes();
					
					for(int i=0;i<topicAttributes.length;i++) {
						String attribute = topicAttributes[i].getName();
						Object returnValue = null;
						try {
							returnValue = mbs.getAttribute(name, attribute);
						}catch(Exception e) {
							continue;
						}
						List<String> settingAttributes = Arrays.asList(attributes);
						// Null values of listed attributes are not stored, so those names are
						// simply absent.
						if(settingAttributes.contains(attribute)) {
							if(returnValue != null) {
								topicProps.setProperty(attribute,returnValue.toString());
							}
						}else {
							if(returnValue instanceof CompositeData) {
								Set keys = ((CompositeData)returnValue).getCompositeType().keySet();
								Iterator itr = keys.iterator();
								while(itr.hasNext()) {
									String key = (String)itr.next();
									String completeAttribute = attribute+":"+key;
									if(settingAttributes.contains(completeAttribute)) {
										Object propertyValue = ((CompositeData)returnValue).get(key);
										if(propertyValue != null) {
											topicProps.setProperty(completeAttribute, propertyValue.toString());
										}
									}
								}
							}
						}
					}
					/*Fall back to the name key of the ObjectName when no name attribute was read*/
					if(!topicProps.containsKey("name")) {
						topicProps.setProperty("name", jndiName);
					}
					prop.put(jndiName, topicProps);
				}else {
					// Entries from these MBeans are stored under their JNDIName attribute value,
					// not under the ObjectName name key.
					if(className.equals("org.jboss.mx.modelmbean.XMBean")) {
						ObjectName objMbean = oi.getObjectName();
						AttributeList attList=getAttributes(objMbean,attributes);
						updateJBossMQTopicProps(prop,attList);
					}
				}
			}
			
			return prop;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds one Properties from the attribute list and stores it under the JNDIName value, which
	 * is not kept as a property itself; without JNDIName the key stays "". Dates become epoch
	 * milliseconds. MessageStatistics, single or array, become MessageCount and QueueDepth, with
	 * the last array element winning. These checks use the org.jboss.jms MessageStatistics type,
	 * not the org.jboss.mq one read for queues.
	 */
	private static void updateJBossMQTopicProps(Properties props, AttributeList attList) throws InstanceNotFoundException, MBeanException, ReflectionException {
		Properties iProp = new Properties();
		String key = "";
		for(int i=0;i< attList.size();i++){
			Attribute attribute=(Attribute)attList.get(i);
			String name=attribute.getName();
			Object value=attribute.getValue();
			if(name.equals("JNDIName")) {
				key = value.toString();
			}
			else if(value instanceof Date){
				iProp.setProperty(name,String.valueOf(((Date)value).getTime()));
			}else if((value instanceof org.jboss.jms.server.messagecounter.MessageStatistics[])){
				org.jboss.jms.server.messagecounter.MessageStatistics[] msgStat = (org.jboss.jms.server.messagecounter.MessageStatistics[])value;
				if(msgStat != null){
					for(int k=0;k<msgStat.length;k++) {
						iProp.setProperty("MessageCount","" + msgStat[k].getCount());
						iProp.setProperty("QueueDepth","" + msgStat[k].getDepth());
					}
				}
			}
			else if((value instanceof org.jboss.jms.server.messagecounter.MessageStatistics)){
					org.jboss.jms.server.messagecounter.MessageStatistics msgStat = (org.jboss.jms.server.messagecounter.MessageStatistics)value;
				
					if(msgStat != null){
						iProp.setProperty("MessageCount","" + msgStat.getCount());
						iProp.setProperty("QueueDepth","" + msgStat.getDepth());
					}
										
			}
			else{
				iProp.setProperty(name,value.toString());
			}
		}
		props.put(key,iProp);
	}

	/**
	 * Reads eight pool attributes from each ManagedConnectionPool service MBean of the listed
	 * class and stores them under the pool's name key. Any exception returns null.
	 */
	public static Properties getJBossManagedConnPoolTestStats() throws Exception {
		String[] attributes = {"AvailableConnectionCount","ConnectionCount","MinSize","MaxConnectionsInUseCount","MaxSize","InUseConnectionCount","ConnectionCreatedCount","ConnectionDestroyedCount"};
		ObjectName objectName = null;
		try{
			objectName = new ObjectName("*:service=ManagedConnectionPool,*");
			Set connPoolService = mbs.queryMBeans(objectName,null);

			Properties props = new Properties();
			for (Iterator iterator = connPoolService.iterator(); iterator.hasNext();) {
				ObjectInstance oi = (ObjectInstance) iterator.next();
				String className=oi.getClassName();
				if(className.equals("org.jboss.resource.connectionmanager.JBossManagedConnectionPool")) {
					ObjectName objMbean = oi.getObjectName();
					String poolName = objMbean.getKeyProperty("name");
					AttributeList attList=getAttributes(objMbean,attributes);
					updateJBossManagedConnPoolProps(props,attList,poolName);
				}
			}
			
			return props;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts values as updateProps does, but into a fresh Properties stored under key. A later
	 * pool with the same name replaces the earlier one.
	 */
	private static void updateJBossManagedConnPoolProps(Properties props, AttributeList attList, String key) throws InstanceNotFoundException, MBeanException, ReflectionException{
		Properties iProp = new Properties();
		for(int i=0;i< attList.size();i++){
			Attribute attribute=(Attribute)attList.get(i);
			String name=attribute.getName();
			Object value=attribute.getValue();
			if(value instanceof Date){
				iProp.setProperty(name,String.valueOf(((Date)value).getTime()));
			}
			else{
				iProp.setProperty(name,value.toString());
			}
		}
		props.put(key,iProp);
	}
	
	/**
	 * Replaces each occurrence from left to right. The scan resumes after each match, so inserted
	 * text is never searched again. Example: replace("a.b.c", ".", "_") gives "a_b_c". A null
	 * input comes back as null.
	 */
	public static String replace(String str, String pattern, String replace) {
	      if(str == null) return str;
		  StringBuffer result = new StringBuffer();
		  while(str.indexOf(pattern) > -1) {
			  result.append(str.substring(0,str.indexOf(pattern)) + replace);
			  str = str.substring(str.indexOf(pattern) + pattern.length(),str.length());
		  }
		  if(str.length() > 0) {
			  result.append(str);
		  }			  
		  return result.toString();
	   }
	
	/**
	 * Packs a JBoss MQ listing into one string; a null or empty list gives "". For subscribers and
	 * receivers, it appends, for each Subscription whose connection token has a client id
	 * containing ':', the part after the first ':', with no separator between entries. For the
	 * other categories, each SpyTextMessage becomes "messageId#~#priority#~#sent
	 * time#~#DDName#~#text$**$".
	 */
	public static String getDDResult(String DDCategory,ArrayList values){
		StringBuffer DDResult= new StringBuffer();
		if(values != null && values.size()>0){
		
			if(DDCategory.equals("Subscribers_DD_Result") || DDCategory.equals("Receivers_DD_Result")){
				for(int i=0;i<values.size();i++){
					Subscription subscription = (Subscription)values.get(i);
					ConnectionToken token = subscription.connectionToken;
					if(token != null) {
						String clientId = token.getClientID();
						if(clientId != null && clientId.indexOf(":") > -1) {
							clientId = clientId.substring(clientId.indexOf(":") + 1);
							DDResult.append(clientId);
						}
					}
				}
			}
			else{		   
				for(int i=0;i<values.size();i++){
					try {
						// A failure on one message is printed and only that record is left out;
						// the others are still appended.
						SpyTextMessage textMessage=(SpyTextMessage)values.get(i);
				       	
						if (textMessage!=null ){
							String type =textMessage.getJMSType();
							String text="";
							// The text is read when no JMS type is set or it is exactly
							// "java.lang.String".
							if(type == null || type.equals("java.lang.String")){
								text= textMessage.getText();
							}
							else {
								text="Cannot read "+type+"type";
							}
							String messageId = textMessage.getJMSMessageID();
							String DDName="";
							if(messageId != null && messageId.indexOf(":") > -1) {
								// For an id such as "ID:abc-123", DDName is "abc" and messageId
								// becomes "123". An id without '-' is kept whole.
								if(messageId.indexOf("-") > -1) {
									DDName = messageId.substring(messageId.indexOf(":")+1,messageId.indexOf("-"));
									messageId = messageId.substring(messageId.indexOf("-") + 1);
								}
							}
							int priority = textMessage.getJMSPriority();
							long l = textMessage.getJMSTimestamp();
							Date ld = new Date(l);
							// The timestamp is formatted in the JVM's default time zone, for
							// example "05/03/2011 14:07:09".
							String sentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ld);
				        	DDResult.append(messageId+"#~#");
				        	DDResult.append(priority+"#~#");
				        	DDResult.append(sentTime+"#~#");
				        	DDResult.append(DDName+"#~#");
				        	DDResult.append(text+"$**$");
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}		
		}
		
		return DDResult.toString();
	}


	/**
	 * Turns each message map into "messageID#~#priority#~#sent time#~#destination#~#-$**$", then
	 * appends "lastMsgSentTime=" and the largest timestamp. The callers rely on that trailer being
	 * last.
	 */
	private static String prepareDD(Map[] maps, String destination) {
		StringBuffer resultAppender = new StringBuffer();
		long maxSentTime = 0;
		for(int i=0;i<maps.length;i++) {
			try {
				Iterator itr = maps[i].entrySet().iterator();
				String sentTime = "";
				String messageId ="";
				int priority=0;
				while (itr.hasNext()) {
					Map.Entry entry = (Map.Entry) itr.next();
					Object key = entry.getKey();
					Object value = entry.getValue();
					if (key.equals("timestamp")) {
						long st = Long.parseLong(value.toString());
						// The largest timestamp is kept. It stays 0 when no message carries one.
						maxSentTime = Math.max(maxSentTime, st);
						// A timestamp of 0 or below leaves the sent-time field empty.
						if(st > 0) {
							Date ld = new Date(st);
							sentTime =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ld);
						}
					}
					if (key.equals("messageID")) {
						messageId = value.toString();
					}
					if (key.equals("priority")){
						priority=Integer.parseInt(value.toString());
					}
				}
				// The record is appended only after all of the map's entries are read. If a
				// timestamp or priority fails to parse, that map's record is left out, but a
				// timestamp already read still counts toward the maximum.
				resultAppender.append(messageId+"#~#");
				resultAppender.append(priority+"#~#");
				resultAppender.append(sentTime+"#~#");
				resultAppender.append(destination+"#~#");
				resultAppender.append("-$**$");
			}catch(Exception e) {
				continue;
			}
		}
		resultAppender.append("lastMsgSentTime=" + maxSentTime );
		return resultAppender.toString();
	}
	
}
