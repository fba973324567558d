/*
 * Registers each URL path of the web application with its page class through
 * MountedMapperWithoutPageComponentInfo, and adds a request cycle listener that logs exceptions.
 * mountAllPages is package-private and takes the application being initialised. Both public mount
 * methods end in the same app.mount call, so the "WithUrlCoding" variant adds no behaviour of its
 * own.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dce.webapp.pages.CertificateSelect;
import de.sollezo.dce.webapp.pages.EngineAdd;
import de.sollezo.dce.webapp.pages.EngineControl;
import de.sollezo.dce.webapp.pages.EngineEdit;
import de.sollezo.dce.webapp.pages.EngineEvents;
import de.sollezo.dce.webapp.pages.EngineManage;
import de.sollezo.dce.webapp.pages.HomePage;
import de.sollezo.dce.webapp.pages.Login;
import de.sollezo.dce.webapp.pages.Logout;
import de.sollezo.dce.webapp.pages.UserAdd;
import de.sollezo.dce.webapp.pages.UserEdit;
import de.sollezo.dce.webapp.pages.UserManage;
import de.sollezo.dce.webapp.pages.error403_AccessDenied;
import de.sollezo.dce.webapp.pages.error404_NotFound;
import de.sollezo.dce.webapp.pages.error500_InternalServerError;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.cycle.AbstractRequestCycleListener;
import org.apache.wicket.request.cycle.RequestCycle;

public class PageMounter {

	private static final Logger log = LogManager.getLogger(PageMounter.class);
	
	@SuppressWarnings("rawtypes")
	public static void mountBookmarkablePageWithUrlCoding(WicketApplication app, String path, Class pageClass) {
		mountPage(app, path, pageClass);
	}

    @SuppressWarnings("rawtypes")
	public static void mountPage(WicketApplication app, String path, Class pageClass) {
		app.mount(new MountedMapperWithoutPageComponentInfo(path, pageClass));
    }

	static void mountAllPages(WicketApplication app) {
		
		log.debug("create bookmarkable links");
		
		// Error pages
		mountBookmarkablePageWithUrlCoding(app, "/403", error403_AccessDenied.class);
		mountBookmarkablePageWithUrlCoding(app, "/404", error404_NotFound.class);
		mountBookmarkablePageWithUrlCoding(app, "/500", error500_InternalServerError.class);
				
		// Logs the message and full stack of any exception raised while a request is processed,
		// then returns whatever the base listener returns, so Wicket's normal exception handling
		// still follows.
		app.getRequestCycleListeners().add(new AbstractRequestCycleListener() {
		    @Override
		    public IRequestHandler onException(RequestCycle cycle, Exception ex) {
		        log.error(ex.getMessage(), ex);
		        return super.onException(cycle, ex);
		    }
		});
		
		// Paths are fixed literals, and bookmarkable links to these classes use them; for example,
		// HomePage resolves to /home.
		mountBookmarkablePageWithUrlCoding(app, "/home", HomePage.class);
		mountBookmarkablePageWithUrlCoding(app, "/login", Login.class);
		mountBookmarkablePageWithUrlCoding(app, "/logout", Logout.class);
		
		// user pages
		mountBookmarkablePageWithUrlCoding(app, "/userManage", UserManage.class);
		mountBookmarkablePageWithUrlCoding(app, "/userAdd", UserAdd.class);
		mountBookmarkablePageWithUrlCoding(app, "/userEdit", UserEdit.class);
		
		// engine pages
		mountBookmarkablePageWithUrlCoding(app, "/engineManage", EngineManage.class);
		mountBookmarkablePageWithUrlCoding(app, "/engineAdd", EngineAdd.class);
		mountBookmarkablePageWithUrlCoding(app, "/engineEdit", EngineEdit.class);
		mountBookmarkablePageWithUrlCoding(app, "/engineEvents", EngineEvents.class);
		mountBookmarkablePageWithUrlCoding(app, "/engineControl", EngineControl.class);
		mountBookmarkablePageWithUrlCoding(app, "/certificateSelect", CertificateSelect.class);
	}
}
