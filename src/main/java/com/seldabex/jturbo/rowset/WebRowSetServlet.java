/*
 * Answers HTTP requests that carry a mode, an XML command string and a JDBC URL by running the
 * commands against that database and writing the result back as plain text. Init reads the debug
 * flag and the allowed URL list once. Service then checks mode, commands and jdbc-url in that
 * order, refuses unlisted URLs, and hands work to a processor built per request. Each failure
 * sends status 500 with a message and returns before any body is written.
 */
package com.seldabex.jturbo.rowset;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.seldabex.jturbo.rowset.server.ReadProcessor;
import com.seldabex.jturbo.rowset.server.WriteProcessor;

public class WebRowSetServlet extends HttpServlet {
	
	static {
		// Loading the driver class by name runs its static initializer, which is how JDBC drivers
		// conventionally register with DriverManager; a failure is only printed, so the servlet
		// still loads.
		try {
		 	Class.forName("com.seldabex.jturbo.driver.Driver");		
		}
		catch ( Exception e ) {
			e.printStackTrace();	
		}
	}
		
	/**
	 * Set only by init; when true, service prints each request's parameters and reply to standard
	 * output.
	 */
	private boolean debug = false;

	/** The JDBC URLs that a request's jdbc-url may name (init parameter jdbc-urls, comma separated); no other is opened. */
	private List<String> jdbcUrls = Collections.emptyList();
	
	/**
	 * super.init runs first so the config stays reachable through getServletConfig; parameter
	 * names match case-insensitively, and debug turns on only for the value true in any case.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		Enumeration initParams = config.getInitParameterNames();
	
		if ( initParams != null ) {
			
			while ( initParams.hasMoreElements() ) {
			
				String key = (String) initParams.nextElement();
				String val = config.getInitParameter(key);
				
				if ( key.equalsIgnoreCase("debug") && val.equalsIgnoreCase("true") ) {
					debug = true;
				}
				else if ( key.equalsIgnoreCase("jdbc-urls") ) {
					// Trims, then splits on commas and the whitespace around them, so " a , b "
					// yields [a, b]; without this parameter the list stays empty and every request
					// is refused.
					jdbcUrls = Arrays.asList(val.trim().split("\\s*,\\s*"));
				}
			}
		}
	}
	
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		String response = "";

		String mode = req.getParameter("mode");
		
		if ( mode == null ) {
			res.setContentType("text/html");
	    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Did not receive a mode parameter");
			return;			
		}
		
		String commandXml = req.getParameter("commands");
		
		if ( commandXml == null ) {
			res.setContentType("text/html");
	    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Did not receive a commands parameter");
			return;
		}

		String url = req.getParameter("jdbc-url");

		if ( url == null ) {
			res.setContentType("text/html");
	    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Did not receive a jdbc-url parameter");
			return;
		}

		// Exact, case-sensitive match, checked before any connection is attempted.
		if ( !jdbcUrls.contains(url) ) {
			res.setContentType("text/html");
	    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The jdbc-url parameter names a database this servlet does not serve - " + url);
			return;
		}

		// Either may be null when absent and is passed on unchanged.
		String user = req.getParameter("jdbc-user");
		String passwd = req.getParameter("jdbc-password");
					
    	if ( debug ) {
	    	System.out.println("WebRowSetServlet DEBUG: Begin Processing Request");
	    	System.out.println("WebRowSetServlet DEBUG: JDBC URL - " + url); 		    	
	    	System.out.println("WebRowSetServlet DEBUG: Mode     - " + mode); 
	    	System.out.println("WebRowSetServlet DEBUG: Commands - " + commandXml); 
	    	System.out.println("WebRowSetServlet DEBUG: Username - " + user); 
	    	System.out.println("WebRowSetServlet DEBUG: Password - " + (passwd == null ? null : "********"));
    	}

	   	// Mode matches case-insensitively; a read replies with the processor's result text, while
	   	// a successful write replies with a fixed placeholder.
	   	if ( mode.equalsIgnoreCase("read") ) {
			try {
				ReadProcessor rp = new ReadProcessor(url, user, passwd, debug);
				response = rp.process(commandXml);					
			}
			catch ( Exception e ) {
				res.setContentType("text/html");
		    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Received exception on read - " + e.toString());
		    	e.printStackTrace();
				return;
			}								
		}    
		else if ( mode.equalsIgnoreCase("write") ) {
			try {
				WriteProcessor wp = new WriteProcessor(url, user, passwd,debug);
				wp.process(commandXml);	
				response="<command> </command>";				
			}
			catch ( Exception e ) {
		    	res.setContentType("text/html");
		    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Received exception on write - " + e.toString());
		    	e.printStackTrace();
		    	return;
			}				
		}    
		else {
			res.setContentType("text/html");
	    	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Received invalid mode parameter - " + mode);	    	
	    	return;
		}        

		// Content type and charset are set before getWriter, since the writer's encoding is fixed
		// once it is obtained.
		res.setContentType("text/plain");
		// the reply names its charset, so the client reads every character as it was written
		res.setCharacterEncoding("UTF-8");
	    res.getWriter().println(response);

    	if ( debug ) {
	    	System.out.println("WebRowSetServlet DEBUG: Response - " + response); 
	    	System.out.println("WebRowSetServlet DEBUG: End Processing Request");
    	}
	}
}
