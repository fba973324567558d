/*
 * Configures the authenticated Wicket application, naming HomePage as the home page, Login as the
 * sign-in page and MentAuthenticatedWebSession as the session class. init first applies debug and
 * error-page settings taken from system properties. It then runs the base init and Spring
 * injection once, adds the "pages" resource folder, and mounts every page through PageMounter.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dce.webapp.pages.HomePage;
import de.sollezo.dce.webapp.pages.Login;
import de.sollezo.dce.webapp.pages.error403_AccessDenied;
import de.sollezo.dce.webapp.pages.error500_InternalServerError;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.authroles.authentication.AuthenticatedWebApplication;
import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.core.util.file.WebApplicationPath;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;

public class WicketApplication extends AuthenticatedWebApplication {
	
	/**
	 * Set by initRuntimeConfiguration from the wicket.configuration system property. It stays
	 * DEPLOYMENT unless that property says DEVELOPMENT.
	 */
	RuntimeConfigurationType runtimeConfiguration = RuntimeConfigurationType.DEPLOYMENT;
	
	/**
	 * Guards super.init and the Spring injector so a repeated init call does not add them twice.
	 * The statements after the guard run on every call.
	 */
	boolean isInitialized = false;
	
	static final Logger log = LogManager.getLogger(WicketApplication.class);	
	
	@Override
    public Class<? extends WebPage> getHomePage() {
    	return HomePage.class;
    }	
	
	@Override
	protected void init() {
				
		initRuntimeConfiguration();
		
		if (!isInitialized) {			
			super.init();
			// Injects Spring beans into each component as it is created.
			getComponentInstantiationListeners().add(new SpringComponentInjector(this));
			isInitialized = true;
		}
		
		// CSS etc.
        getResourceSettings().getResourceFinders().add( new WebApplicationPath(getServletContext(), "pages"));

        // create pages
        PageMounter.mountAllPages(this);
	}
	
	@Override
	protected Class<? extends AuthenticatedWebSession> getWebSessionClass() {
		return MentAuthenticatedWebSession.class;
	}

	@Override
	protected Class<? extends WebPage> getSignInPageClass() {
		return Login.class;		
	}
	
	/**
	 * Each debug flag is read from a JVM system property and compared case-insensitively with
	 * "true"; a missing property counts as false. The ajax debug flag is set explicitly either
	 * way.
	 */
	protected void initRuntimeConfiguration() {
		
		log.debug("initRuntimeConfiguration()");
		
		// enabling output of component path for test environment
		if ("true".equalsIgnoreCase(System.getProperty("wicket.output.wicketpath", "false"))) {        	
			log.warn("Enabling output of component path for test environment");
			log.warn("Every HTML-widget will have it's 'wicketpath' attribute set.");
			log.warn("Use it like this in your selenium tests:");
			log.warn("By by = WicketBy.wicketPath(my_wicketpath_atrribute_value);");
			getDebugSettings().setOutputComponentPath(true);
		}

		// enabling ajax debug mode for test environment
		if ("true".equalsIgnoreCase(System.getProperty("ajax.debug.mode.enabled", "false"))) {    	
			log.warn("Enabling AjaxDebugMode for test environment");        	
			getDebugSettings().setAjaxDebugModeEnabled(true);
		} else {
			getDebugSettings().setAjaxDebugModeEnabled(false);
		}	
		
		// development mode is forced explicitely
		log.debug("checking property 'wicket.configuration'");
		String result = System.getProperty("wicket.configuration");		
		// Only "development", in any letter case, switches the mode. A missing value or any other
		// value, such as "test", keeps DEPLOYMENT.
		if (RuntimeConfigurationType.DEVELOPMENT.name().equalsIgnoreCase(result)) {
			log.warn("wicket.configuration is set to " + result);
			runtimeConfiguration = RuntimeConfigurationType.DEVELOPMENT;
		} else {
			log.debug("setting runtimeConfiguration to DEPLOYMENT");
			runtimeConfiguration = RuntimeConfigurationType.DEPLOYMENT;
		}
		
		// This runs before super.init on the first init call, so the error pages are in place from
		// the start.
		getApplicationSettings().setAccessDeniedPage(error403_AccessDenied.class);
        getApplicationSettings().setInternalErrorPage(error500_InternalServerError.class);
	}	
}
