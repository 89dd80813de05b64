/*
 * Reads and updates the TB-Auth section of the controller configuration and lists the token
 * assertion files found on disk. saveConfiguration copies five identity-assertion settings from
 * the request onto the live configuration object, then persists through the controller.
 * loadConfiguration returns that same live object. listTokens scans two directory trees below the
 * configuration directory and merges their XML file names into one map.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.TBAuthConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/tbauth/")
public class TBAuthConfigEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger( TBAuthConfigEndpoint.class );
    private final PuppetryController controller;



    public TBAuthConfigEndpoint( PuppetryController controller ) {
        this.controller = controller;
    }

    @PUT
    @Path( "configuration" )
    @Consumes( MediaType.APPLICATION_JSON )
    public void saveConfiguration( TBAuthConfiguration tbAuthConfiguration ) {
        try {
            // Only these five fields are copied, and any other property in the request body is
            // ignored. The live object is changed before saving, so a failed save leaves the new
            // values in memory.
            this.controller.getConfig().getTbAuthConfiguration().setIssueIdentityAssertion( tbAuthConfiguration.getIssueIdentityAssertion() );
            this.controller.getConfig().getTbAuthConfiguration().setRenewIdentityAssertion( tbAuthConfiguration.getRenewIdentityAssertion() );
            this.controller.getConfig().getTbAuthConfiguration().setCancelIdentityAssertion( tbAuthConfiguration.getCancelIdentityAssertion() );
            this.controller.getConfig().getTbAuthConfiguration().setSignInIdentityAssertion( tbAuthConfiguration.getSignInIdentityAssertion() );
            this.controller.getConfig().getTbAuthConfiguration().setSignTokenIdentityAssertion( tbAuthConfiguration.getSignTokenIdentityAssertion() );
            this.controller.saveConfig();
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to load TB-Auth configuration. Reason: " + e.getMessage();
            LOG.error( message, e );
            // Unlike the other endpoints, failures answer 500, and the body carries the prefixed
            // message instead of the bare exception text.
            throw new WebApplicationException( Response.status( Response.Status.INTERNAL_SERVER_ERROR ).entity( message ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @GET
    @Path( "configuration" )
    @Produces( MediaType.APPLICATION_JSON )
    public TBAuthConfiguration loadConfiguration() {
        // Returns the configuration object held by the controller, the same one saveConfiguration
        // writes into.
        return this.controller.getConfig().getTbAuthConfiguration();
    }


    @GET
    @Path( "listTokens" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<String, String> listTokens() {
        // Merges tokens from the "dranovia" and "user" trees. Keys carry the directory name, so
        // equal file names in both trees stay as separate entries.
        final Map<String, String> tokens = new HashMap<>();
        tokens.putAll( loadAllTokenFiles( "dranovia" ) );
        // The "user" tree is merged after "dranovia"; because each key starts with its directory
        // name, putAll never overwrites an entry from the other tree.
        tokens.putAll( loadAllTokenFiles( "user" ) );
        return tokens;
    }

    private Map<String, String> loadAllTokenFiles( String dirname ) {
    	final Map<String, String> loadedTokens = new HashMap<>();
        // Resolves the configuration directory, then dirname, the TBAUTH folder name and
        // "assertions", joined with the platform separator.
        final File tokenFiles = new File( ConfigurationManager.getInstance().getConfigDir(), dirname + File.separator + Application.TBAUTH.getFoldername() + File.separator + "assertions" );
        
        // File.list returns null when the path is not a directory or cannot be read, so a missing
        // tree contributes no tokens.
        if(tokenFiles.list() != null) {
        	for( String filename : tokenFiles.list() ) {
        		// The pattern is case-sensitive, so a file ending in .XML is skipped.
        		if( filename.matches( "^.*\\.xml$" ) ) {	
        			// replace removes every ".xml" in the name, not only the suffix; for example,
        			// sig.xml becomes sig and a.xml.xml becomes a.
        			String tokenId = filename.replace( ".xml", "" );
        			
        			// The key is the path relative to the configuration directory, always joined
        			// with forward slashes. For dirname user and file sig.xml, the value is "sig
        			// (user)".
        			loadedTokens.put( dirname + "/" + Application.TBAUTH.getFoldername() + "/assertions/" + filename, tokenId + " (" + dirname + ")" );	
        		}
        		
        	}
        }
        
        return loadedTokens;
    }

}
