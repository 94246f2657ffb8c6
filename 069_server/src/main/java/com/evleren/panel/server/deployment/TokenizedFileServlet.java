package com.evleren.panel.server.deployment;

import com.evleren.panel.lib.admin.request.fileserver.FileServerTokenRequest;
import com.evleren.panel.lib.communication.jms.IJMSConnectionListener;
import com.evleren.panel.lib.communication.request.api.Action;
import com.evleren.panel.lib.communication.request.api.Reply;
import com.evleren.panel.lib.communication.request.api.Request;
import com.evleren.panel.lib.communication.request.manager.IRequestListener;
import com.evleren.panel.lib.communication.request.manager.RequestTopicManager;
import com.evleren.panel.lib.communication.util.CommunicationManager;
import com.evleren.panel.lib.util.BPConcurrentHashMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The URL listener,
 * which allows file requests served by this class to
 * be made only when a token has previously been registered
 * for that file path via a FileServerTokenRequest.
 * 
 * This class must be loaded by the Jetty web container such that
 * it maps to its relative url.
 * 
 * It uses a topic manager client connection to receive token requests.
 * This client will connect on a different thread whenever it is not
 * immediately available.
 */
@SuppressWarnings("serial")
public final class TokenizedFileServlet extends DefaultServlet implements IJMSConnectionListener, IRequestListener
{
	/**
	 * The handles to add and remove file tokens from the lookup,
	 * 
	 * The token comes from a URL requested by the client and
	 * the String value the token maps to is the file path where the
	 * file system path this token points to.
	 * 
	 * For example
	 * <pre>
	 *  tokens         <- the Map
	 *   |
	 *   |- SDFWE23SDF <- the token in the URL
	 *   \              (http://myhost:myport/SDFWE23SDF)
	 *    |
	 *    \- /my/file/resource/location <- the underlying file index
	 *                                  for the Tokenized Servlet
	 * </pre>
	 * Entries to this map are timed out according
	 * to policy set in the TokenTimeoutTimer and
	 * TokenTimeoutTask classes.
	 * 
	 */
	Map tokens = new BPConcurrentHashMap();

	/**
	 * The topic manager used to receive token requests
	 * from the broker.
	 */
	RequestTopicManager topicManager;

	/**
	 * The worker pool used by all listeners and handler
	 * in this class and by the RequestTopicManager.
	 */
	private ExecutorService executor;

	/**
	 * The timer used to plan for and retry connections to the broker
	 * should the connection fail.
	 */
	ConnectionTimer connectionTimer;
	
	/**
	 * An instance of the timer used to time-out
	 * tokens which are set and then not used for some
	 * period of time;
	 */
	private TokenTimeoutTimer tokenTimeoutTimer;
	
	/**
	 * The logger.
	 */
	final static Logger logger = LoggerFactory.getLogger(TokenizedFileServlet.class.getName());
	
	/**
     * Constructs a <code>TokenizedFileServlet</code> object.
     */
	public TokenizedFileServlet(CommunicationManager.TransportType transportType,String jmsTCPHost, int tcpPort, String serverId)
	{
		// A cached pool grows threads on demand. The same executor goes to the topic manager, and
		// destroy() disconnects the manager before it shuts this pool down.
		executor = Executors.newCachedThreadPool();
		
		/*
		 * The manager used for all request and reply messages
		 * used in the tokenized servlet.
		 */
		topicManager = new RequestTopicManager(
				transportType,
				jmsTCPHost,
				tcpPort,
				"com.evleren.panel.request",
				"com.evleren.server.deployment.tokenizedfileservlet-" + serverId,
				com.evleren.panel.lib.communication.jms.IJMSConnection.Type.ADMINISTRATOR,
				"",
				"",
				executor
			);
		
		/*
		 * Listen for changes of the broker connection.
		 */
		topicManager.setConnectionListener(this);

		
        /*
         * The request listener identifier to respond to FileServerTokenRequests.
         */
       topicManager.registerRequestListener("com.evleren.panel.server.tokenizedfileservlet.request-" + serverId, this);
		
	}
	
    /**
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public final void init() throws UnavailableException
    {
    	// The DefaultServlet base is set up before the broker connection starts, so a file can be
    	// served as soon as its token arrives.
    	super.init();
        
        /*
         * Start trying to connect to the broker, then
         * create and start the token timeout timer to clear out
         * tokens that have been set but not used.
         */
        startConnectionTimer();
        // The first sweep runs 15 minutes after init. A token is removed between 15 and about 30
        // minutes after registration, depending on when it arrived relative to a sweep.
        tokenTimeoutTimer = new TokenTimeoutTimer(this);
        tokenTimeoutTimer.start();
        
    }

    /**
     * Do any clean up on the way out when the 
     * tokenized file servlet is shutting down.
     * 
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public final void destroy()
    {
    	super.destroy();
    	
        // The retry timer stops before the disconnect. Otherwise a pending retry task could
        // reconnect the manager after it has been disconnected.
        stopConnectionTimer();
        
        topicManager.disconnect();
        
        /*
         * Stop the token timeout timer
         * and clear out all the old tokens
         * we may have.
         */
        tokenTimeoutTimer.stop();
		// After this every GET gets 403, since no token can be found.
		tokens.clear();
		
		// Shutdown comes last, after the topic manager that shares this pool has disconnected.
		// Running tasks may finish, but no new ones are accepted.
		executor.shutdown();
    }
	
	/**
	 * Compares the <code>request</code> to those stored in
	 * the tokens lookup.
	 * 
	 * If the requested token is not registered
	 * then it is not mapped to the underlying
	 * servlet implementation and a 403 Forbidden
	 * error response is returned.
	 * 
	 * Only requests for files whose tokens were previously
	 * registered with this server are handled,
	 * as stored in the tokens lookup.
	 */
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.debug("Handling get request {}", request);
		
		/*
		 * Use request.getPathInfo()
		 * to get the token from the path.
		 */
		
		String requestToken = request.getPathInfo();
		
		//strip out the path separator
		requestToken = requestToken.replace("/","");
		
		// The key is the path info with every "/" removed, so "/SDFWE23SDF" and "/SDF/WE23SDF"
		// both look up "SDFWE23SDF".
		TokenEntry tokenEntry = (TokenEntry)tokens.get(requestToken);
		
		// An unknown or timed-out token gets 403 and no file path is consulted.
		if(tokenEntry == null)
		{
			logger.debug("Failed to locate token {}", requestToken);
			
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			
			return;
		}
		
		
		// The entry is not removed on use. A token keeps working for any number of requests until
		// the timeout sweep drops it.
		logger.debug("Token {} found. Mapped to file path {}", requestToken, tokenEntry.getFilePath());
		
		
		/*
		 * Set the custom file path on the getPathRequest
		 * wrapper and then submit it to the standard
		 * DefaultServlet's doGet handler for file retrieval.
		 */
		request = new TokenPathRequestWrapper(this, request, tokenEntry.getFilePath());
		
		/*
		 * Let the file retrieval code take over.
		 */
		super.doGet(request, response);
		
	}

	/**
	 * OPTIONS is not allowed for this servlet.
	 * Responds with 403 Forbidden.
	 */
	protected final void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Refused outright, before any token lookup.
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	/**
	 * POST is not allowed for this servlet.
	 * Responds with 403 Forbidden.
	 */
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	/**
	 * TRACE is not allowed for this servlet.
	 * Responds with 403 Forbidden.
	 */
	protected final void doTrace(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
	
	/**
	 * Start a timer task that fires every
	 * 5 seconds and tries to re-connect to
	 * the broker.
	 */
	private synchronized void startConnectionTimer()
	{
		logger.debug("Starting connection timer");
		
		// Any running timer is stopped first so that only one retry timer is ever scheduled. This
		// method is synchronized because init() and connectionLost() both reach it.
		if(connectionTimer != null)
		{
			connectionTimer.stop();
		}
		
		// The first attempt is made 5 s after start, then every 5 s until connect() succeeds.
		connectionTimer = new ConnectionTimer(this);
		connectionTimer.start();
	}
	
	
	/**
	 * Stops the connection retry timer if is running.
	 */
	private synchronized void stopConnectionTimer()
	{
		logger.debug("Stopping connection timer");
		
		// The field is null if the timer never started or if a successful connect already stopped
		// it.
		if(connectionTimer != null)
		{
			connectionTimer.stop();
		}
	}
	
    /**
     * Nothing is needed here, because the retry task stops its own timer after a successful
     * connect().
     */
    public final void connectionEstablished()
    {
    }
	
    
    /**
     * Call this listener method when the 
     * topic manager loses connectivity 
     * to the broker.
     * 
     * Set the connection timer to reconnect
     * on broker availability.
     */
    public final void connectionLost()
    {
        logger.debug("Broker connection lost");

        /* 
         * The topic manager lost its connection to
         * the broker. Start the connection retry timer.
         */
        
        startConnectionTimer();
    }
	
	/**
	 * Adds the file resource and timestamp to the
	 * tokens map lookup.
	 * 
	 * Only FileServerTokenRequests are supported.
	 */
	public final Reply handleRequest(String messageTextIn, Request genericRequest)
	{
		

	    	// Only a FileServerTokenRequest registers a token. Anything else is logged and gets no
	    	// reply.
	    	if(genericRequest instanceof FileServerTokenRequest)
	    	{
	    		logger.debug("Handling token request token: {} filePath {}", 
	    				((FileServerTokenRequest) genericRequest).getToken(),
	    				((FileServerTokenRequest) genericRequest).getFilepath());
	    		
	    		// The timeout counts from registration time, not from the last download.
	    		TokenEntry tokenEntry = new TokenEntry(
	    				this, 
	    				((FileServerTokenRequest) genericRequest).getFilepath(),
	    				System.currentTimeMillis());
	    		
				// A repeated token replaces its earlier entry, pointing it at the new path and
				// restarting its timeout.
				tokens.put(((FileServerTokenRequest)genericRequest).getToken(), tokenEntry);
				
				/*
				 * Send an empty reply.
				 */
				return new Reply();
				
	    	}
			
			/*
			 * Invalid or unrecognized request, ignore.
			 */
	    	else
	    	{
				logger.error("Unrecognized request {}", genericRequest);

				/*
				 * There wont be a reply.
				 */
				return null;
	    	}
		
		
	}


	/**
	 * Actions are ignored; only token requests change state.
	 */
	public final void handleAction(String sourceType, Action action)
	{
		// Empty
	}

}
