/*
 * Builds the shared page frame that the user pages extend: it loads the display texts into the
 * static prop table, fills the header labels and menu entries from it, and shows or hides parts by
 * sign-in state and by the roles of the signed-in user. Subclasses run this constructor first, so
 * prop is loaded before their own constructors read labels from it. The page head also gets jQuery
 * so the page's scripts can run.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.InitProperties;
import de.sollezo.dce.webapp.MentAuthenticatedWebSession;
import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class Master extends WebPage {

  private static final Logger log = LogManager.getLogger(Master.class);
  /**
   * Session of the current request, cast to the application's own session type; subclasses read
   * the sign-in state and user name through it.
   */
  protected MentAuthenticatedWebSession session;

  @SpringBean
  private UserDAO userDao;
  private User user;

  /**
   * Constructor
   */
  public Master() {
    session = (MentAuthenticatedWebSession) AuthenticatedWebSession.get();
    InitProperties ip = new InitProperties();
    // Reloaded on every page construction and stored in the static field, so all page instances
    // read the same table.
    prop = ip.init();
    WebMarkupContainer homePage = new WebMarkupContainer("homePage");
    homePage.add(new Label("linkLandingPage", prop.getProperty("landingPage")));
    WebMarkupContainer enginesPage = new WebMarkupContainer("enginesPage");
    enginesPage.add(new Label("linkEngineManage", prop.getProperty("linkEngineManage")));
    // The engines and users menu entries start hidden and are shown below only when a signed-in
    // user with the matching role is found.
    enginesPage.setVisible(false);
    WebMarkupContainer userPage = new WebMarkupContainer("userPage");
    userPage.add(new Label("linkUserManage", prop.getProperty("linkUserManage")));
    userPage.setVisible(false);
    if (this.session.isSignedIn()) {
      this.user = this.userDao.getUserByLoginName(this.session.getUsername());
      // A signed-in name with no stored user leaves both entries hidden. ROLE_USER unlocks engines
      // and ROLE_ADMIN unlocks user management, so an admin without ROLE_USER sees only the users
      // entry.
      if (null != this.user) {
        enginesPage.setVisible(this.user.getAuthorities().contains("ROLE_USER"));
        userPage.setVisible(this.user.getAuthorities().contains("ROLE_ADMIN"));
      }
    }
    this.add(homePage);
    this.add(enginesPage);
    this.add(userPage);
    this.add(new Label("pageTitle", prop.getProperty("pageTitle")));
    this.add(new Label("title", prop.getProperty("title")));
    this.add(new Label("page", prop.getProperty("pageLabel")));
    this.add(new ExternalLink("company", "http://www.company.example", prop.getProperty("company")));
    Label labelNotLoggedIn = new Label("notLoggedIn", prop.getProperty("notLoggedIn"));
    Label loginName = new Label("loggedInAs", this.session.getUsername());
    BookmarkablePageLink<WebPage> logoutButton = new BookmarkablePageLink<WebPage>("logoutButton", Logout.class);
    logoutButton.add(new Label("logout", prop.getProperty("logoutButton")));
    // Exactly one state shows: either the not-logged-in text, or the login name together with the
    // logout button.
    labelNotLoggedIn.setVisible(!this.session.isSignedIn());
    loginName.setVisible(this.session.isSignedIn());
    logoutButton.setVisible(this.session.isSignedIn());
    this.add(labelNotLoggedIn);
    this.add(loginName);
    this.add(logoutButton);
  }

  @Override
  public void renderHead(IHeaderResponse response) {
    super.renderHead(response);
    // bootstrap.min.js needs jQuery, which otherwise only Wicket's Ajax brings
    response.render(JavaScriptHeaderItem.forReference(getApplication().getJavaScriptLibrarySettings().getJQueryReference()));
  }

  /**
   * Text table shared by all pages and sessions; it stays null until a Master constructor has run.
   */
  public static Properties prop;

}
