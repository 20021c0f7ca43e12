package com.syrerio.xtela.crawler.parsing;

import com.syrerio.xtela.availability.net.HttpURLConnectionHelper;
import com.syrerio.xtela.crawler.ConnectionProcessor;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.models.ConnectionInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * RobotsParser creates a list of html source page exclusions
 * that may optionally be requested by the webmaster in a robots.txt file.
 *
 * Parser refuses to go to another site to get the robots.txt file.  It only
 * accepts filenames that point to files contained on the same host machine.
 */
public class RobotsParser {
    private String currentUserAgent;
    private Vector groupAgents;              // the agents of the current group of User-agent lines
    private boolean lastWasAgent;
    private Hashtable agentList;

    private ForwardingHook forwardingHook;
    private String userAgentID;

    /**
     * Constructs a default RobotsParser object.
     */
    public RobotsParser() {
        super();
        agentList = new Hashtable();
        userAgentID = "RobotsParser";  // default to our implementation 
    }

    /**
     * Constructs a RobotsParser object with debugging facilities and
     * a given user agent identification.
     *
     * The user agent ID string alerts webmasters to what agent is attempting to query
     * the web server.  This allows the webmaster to track which forwarders are
     * attempting to crawl their web servers.
     *
     * @param forwardingHook ForwardingHook to facilitate debugging
     * @param userAgentID the agent ID string sent as the User-agent of the HTTP read request
     */
    public RobotsParser(ForwardingHook forwardingHook,
                        String userAgentID) {
        super();
        this.forwardingHook = forwardingHook;
        this.userAgentID = userAgentID;
        agentList = new Hashtable();
    }
	
    /**
     * <p>Parses a robots.txt file on the server at a given URL and trims
     * a list of strings specifying files and directories NOT to pass
     * onto a search indexer for all supported web robot agents.</p>
     *
     * <p>In order for the exclusions to come into play, the calling crawler
     * must check the URI being passed to it against the exclusions
     * obtained here through getExclusionsForAgent.</p>
     *
     * @param baseUrl URL pointing to the http server to get the robots.txt file from.
     * @param connectionProcessor a connected ConnectionProcessor object used
     *                            to create the http connection to the server
     */
    public void cullExclusions( String baseUrl, ConnectionProcessor connectionProcessor ) {
        String rawRobotsFile;

        // Clearing must come first: it empties the previous site's lists and makes "*" current, so
        // Disallow lines before any User-agent line go to the "*" list.
        clear();							    // empty results from last site
        // Any fetch failure yields "", which parses to no exclusions, so the previous site's lists
        // never survive.
        rawRobotsFile = getRobotsFile( baseUrl, connectionProcessor );	    // get robots.txt file from webserver
        parse( rawRobotsFile ); 				    // throw out all but files not for me
    }

    /**
     * Lookup order is "product/version", then "product", then "*". Keys match case-sensitively as
     * written in the file; for "Bot" and "2.1" the first key tried is "Bot/2.1". Never returns
     * null. After cullExclusions "*" always exists, so the empty fallback applies only before the
     * first call.
     */
    public String[] getExclusionsForAgent( String product, String version ) {
        Vector agentTemp;
        String[] result;

        // we request the specific agent version first
        if( agentList.containsKey( product + "/" + version ) )
            agentTemp = (Vector) agentList.get( product + "/" + version );
        else {

            // no, check if any similar products with different versions are in the list
            if( agentList.containsKey( product ) )
                agentTemp = (Vector) agentList.get( product );
            else {

                // no, check to see if the * user-agent line is present
                if( agentList.containsKey( "*" ) )
                    agentTemp = (Vector) agentList.get( "*" );
                else {

                    // no, we don't have any exclusions for this agent
                    agentTemp = new Vector();
                }
            }
        }

        // we've got the right exclusion list, so convert it 
        // to an array and return it
        result = new String[ agentTemp.size() ];
        for( int i = 0; i < agentTemp.size(); i++ ) {
            result[ i ] = (String) agentTemp.elementAt( i );
        }
        return( result );
    }

    private void parse( String rawRobotsFile ) {
        StringTokenizer lineParse;
	
        // parse into lines
        lineParse = new StringTokenizer( rawRobotsFile, "\n\r\f" );
        while( lineParse.hasMoreTokens() ) {
            parseLine( lineParse.nextToken().trim() );
        }
    }

    private void parseLine( String line ) {
        StringTokenizer words;
        String directive = "";
        String argument = "";
        String contents = "";

        // extract everything up to a comment '#'
        words = new StringTokenizer( line, "#" );
        if( words.hasMoreTokens() ) {
            contents = words.nextToken().trim();
        }

        // parse the tokens on a line
        words = new StringTokenizer( contents, " \t" );
        // The directive keeps its trailing colon and must be followed by a space or tab;
        // "Disallow:/x" becomes one token and matches nothing.
        if( words.hasMoreTokens() )
            directive = words.nextToken();

        if( words.hasMoreTokens() )
            argument = words.nextToken("").trim();

        handleLine( directive, argument );
    }

    private void handleLine( String directive, String argument ) {

	// take actions based on new-line command
        if( directive.equalsIgnoreCase( "disallow:" ) && !argument.equals( "" ) ) {

            // new line is a directory: add it to the 'disallow' list of each agent of the group
            for( int i = 0; i < groupAgents.size(); i++ )
                ((Vector) agentList.get( groupAgents.elementAt( i ) ) ).addElement( argument );
        } else {

            // new line is a user agent: make this the current user agent
            if( directive.equalsIgnoreCase( "user-agent:" ) ) {
                // A repeated User-agent name reuses its list, so separate groups for one agent add
                // to the same exclusions. Consecutive User-agent lines name one group.
                if( !lastWasAgent )
                    groupAgents = new Vector();
                currentUserAgent = argument;
                groupAgents.addElement( currentUserAgent );
                if( !agentList.containsKey( currentUserAgent ) )
                    agentList.put( currentUserAgent, new Vector() );
            }
        }
        // Lines without a directive, such as comments, leave the group open.
        if( !directive.equals( "" ) )
            lastWasAgent = directive.equalsIgnoreCase( "user-agent:" );
    }

    private String getRobotsFile( String baseUrl, ConnectionProcessor connectionProcessor ) {
        HttpURLConnection http;
        ConnectionInfo connectionInfo;
        String robotsFile;

        robotsFile = "";
        connectionInfo = new ConnectionInfo();
        try {
            URL server = new URL( baseUrl );
            // Resolving an absolute path keeps only the scheme, host and port of baseUrl, so
            // robots.txt always comes from the site root of the same host.
            URL urlToRobots = new URL( server, "/robots.txt" );

            // use a HEAD request to validate the server
            connectionInfo.setRequestMethod( "HEAD" );
            connectionProcessor.scopeUrl( urlToRobots, connectionInfo );
            // scopeUrl runs with HEAD; the method is reset to GET before the connection that reads
            // the content is built.
            connectionInfo.setRequestMethod( "GET" );
            http = connectionProcessor.buildHttpURLConnection( connectionInfo );
            http.setRequestProperty( "User-agent", userAgentID );
            robotsFile = HttpURLConnectionHelper.getContent( http );
            http.disconnect();
        } catch( MalformedURLException e ) {
            debug( e, "Could not create a valid URL to get robots.txt from." );
        } catch( IOException e ) {
            debug( e, "Could not read the robots.txt file." );
        } catch( ClassCastException e ) {
            debug( e, "URL specified does not point to a web server." );
        }

        return( robotsFile );
    }

    /**
     * Without a hook, the message and the stack trace go to System.err.
     */
    private void debug( Throwable throwable, String message ) {
        if( forwardingHook != null ) {
            forwardingHook.debugHook( "DEBUG_MESSAGE", message );
            forwardingHook.debugHook( "DEBUG_THROWABLE", throwable );
        } else {
            System.err.println( message );
            throwable.printStackTrace( System.err );
        }
    }

    private void clear() {
        agentList.clear();
        currentUserAgent = "*";
        agentList.put( currentUserAgent, new Vector() );
        groupAgents = new Vector();
        groupAgents.addElement( currentUserAgent );
        lastWasAgent = false;
    }
}
