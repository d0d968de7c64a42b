/*
 * Serves monitoring statistics from EgJBossDataCollector over HTTP. A GET with a whoami parameter
 * renders the named test's Properties as an HTML page; without it, GET passes servicename and
 * methodname to the collector and prints each returned string on its own line. A POST reads ID=
 * and WHOAMI= lines from the request body and, when ID is eg_jb, writes the Properties (or the
 * string NODATA) back as one serialized Java object. Both paths use getData, which maps a test
 * name to a collector call and first fills the shared version field while it is still negative.
 */
package com.eg.jboss;

import com.eg.jb.mbeans.EgJBossDataCollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This Class will query the runtime and retreive the required stats.
* Servlets are used to make the population real time.
**/

public class EgJBossGetData extends HttpServlet {

	// -1 is an undefined value
	int version = -1;
	
    
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		
		// The Test to be executed
		String whoAmI = req.getParameter("whoami");
       
		// serviceName , method name are needed for local calls
		String serviceName = req.getParameter("servicename");
		String methodName  = req.getParameter("methodname");
        
		ServletOutputStream sos = res.getOutputStream();
		
		// A missing or empty whoami selects the local-call branch; if getData throws, props stays
		// null and printProperties prints its null-or-empty message instead of failing the page.
		if ((whoAmI!=null ) && (!whoAmI.equals("")))
		{
             Properties props = null;
             try {
             	props = getData(whoAmI);
             }catch (Exception e) {
             	// Bummer, got an exception - silently continue
             }
            sos.println("<html><body><h1>");
            sos.println("<br>JBoss Server JVM Details:<br>");
            printProperties(props,sos);
        	sos.println ("</h1></body></html>");
		}
		else
		{	
			// Try to get results for local test
			ArrayList al = getMethod(serviceName, methodName);
			
			// A null list from the collector ends the request with an empty body.
			if (al == null)
				return;
			
			for (int i=0; i < al.size() ; i++)
			{
				  // Each entry is cast to String, so the collector's list is expected to hold only
				  // strings.
				  String txt = (String) al.get(i);
				  sos.println(txt);
			}
		}	
		
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) 
		  throws IOException, ServletException {

			Properties props = null;
			// This will handle the remote data gather calls
			res.setContentType("text/html");
			// Pick up the stream to write the reply to
	        
			
			ObjectOutputStream out = new ObjectOutputStream(res.getOutputStream());
			
			ServletInputStream reqStream = req.getInputStream();
			BufferedReader reader = new BufferedReader (new InputStreamReader( reqStream ));
			
			if ( reader == null )
			{
				out.writeObject("Got No data from U");
				try {
					out.flush();
					out.close();
					return;
				} catch (Exception e2) {}
			}
			
			String line = null;
			String id = null;
			String whoAmI="";
			
			try {
				// Later ID or WHOAMI lines override earlier ones; the value is everything after
				// the first '=', so "WHOAMI=JbEjbTest" gives "JbEjbTest", and a line with no '='
				// yields the whole line.
				while ((line = reader.readLine()) != null) 
				{
					
					if (line.startsWith("ID"))
						id = line.substring(line.indexOf("=") + 1);
						
					if (line.startsWith("WHOAMI"))
						whoAmI = line.substring(line.indexOf("=") + 1);
				}
				reader.close();
			}catch (Exception e1)
			{
				// bomb down silently
			}
				
				// Only ID=eg_jb gets a reply object; any other ID leaves the client with nothing
				// past the stream header the ObjectOutputStream constructor writes.
				if ("eg_jb".equals(id))
				{
		            //  We may have null properties here
					try {
						// A null result, from an empty or unknown whoami, is sent as the string
						// "NODATA", so the client must accept either a Properties or a String.
						props = getData(whoAmI);
						// send this back to the caller
						if ( props != null)
							out.writeObject(props);
						else
							out.writeObject("NODATA");
						out.flush();
						out.close();
					}catch (Exception e) {
						// Time to silently quit
					}
					
				}
				
				
	}
	

	// Actual workhorses to get the data
	
	public Properties getData (String whoAmI) throws Exception
	{
		
		// Returning null here skips the version lookup as well as every collector call.
		if ( (whoAmI==null ) || (whoAmI.equals("")))
				return null;
		
		// this is needed as we are caching the version
		version = (version<0 ? getJBossVersion(): version);
		
		 // Names match exactly and case-sensitively; an unmatched name falls through to null, and
		 // only the servlet, EJB, queue and topic collectors receive the version.
		 if (whoAmI.equals("JbJVMTest"))		     	
		     	return EgJBossDataCollector.getJBossJVMTestStats();
		     
         if (whoAmI.equals("JbServerTest"))		     	
                return EgJBossDataCollector.getJBossServerTestStats();
		
         if (whoAmI.equals("JbThreadPoolTest"))		     	
               return EgJBossDataCollector.getJBossThreadPoolTestStats();
         
         if (whoAmI.equals("JbServletTest"))
               	return EgJBossDataCollector.getJBossServletTestStats(version);
		
         if (whoAmI.equals("JbEjbTest"))		     	
                  return EgJBossDataCollector.getJBossEjbTestStats(version);
		
         if (whoAmI.equals("JbMQQueueTest"))		     	
                 return EgJBossDataCollector.getJBossMQQueueTestStats(version);
	        
         if (whoAmI.equals("JbMQTopicTest"))		     	
                return EgJBossDataCollector.getJBossMQTopicTestStats(version);
        
         if (whoAmI.equals("JbManagedConnPoolTest"))
               return EgJBossDataCollector.getJBossManagedConnPoolTestStats();

	    return null;
	}
	
	public int getJBossVersion()
	{
		return  EgJBossDataCollector.getJBossVersion();
	}
	
	public ArrayList getMethod (String serviceName , String methodName)
	{
		return EgJBossDataCollector.getTest(serviceName,methodName);
	}
	
	
	   
	/**
	 * Nested Properties values are printed recursively under a "For Request Processor" heading
	 * naming their key; values that are neither String nor Properties print with an empty value,
	 * and keys follow the hashtable's enumeration order.
	 */
	public void printProperties ( Properties props , ServletOutputStream sos ) throws ServletException, IOException
	{
		if ( (props == null) || (props.size()==0))
		{
				sos.println("The Properties is null or empty");
				return;
		}
		
		Enumeration keys = props.keys();
		sos.println("Key:Value pairs follow below for the hastable<br>");
		
		while (keys.hasMoreElements())
			{
				// The cast assumes every key is a String.
				String key = (String) keys.nextElement();
				String value = "";
				Object obj = props.get(key);
				
				if (obj instanceof String)
					value = (String) obj;
				
				if  (obj instanceof Properties)
				{
					  sos.println("For Request Processor ---> "+ key );
					  printProperties((Properties)obj,sos);
				}
				else
					sos.println(key+":"+value+"<br>");
			}//while

			

	}
}
