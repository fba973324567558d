/*
 * Shows a login form and signs the user in through the application's authenticated web session. On
 * submit, doLogin reads both fields and reports the first missing value or a failed match through
 * a feedback panel. On success it sends the user on through postLoginHook.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.MentAuthenticatedWebSession;
import de.sollezo.dcemodel.dao.UserDAO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.feedback.ErrorLevelFeedbackMessageFilter;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Login Class for CE-WebApp
 *
 */

public class Login extends Master {
	@SpringBean
	UserDAO userDAO;

	private static final Logger log = LogManager.getLogger(Login.class);
	private String loginname;
	private String password;

	TextField<String> loginnameInput = new TextField("loginname", Model.of(""));
	PasswordTextField passwordInput = new PasswordTextField("password", Model.of(""));
	/**
	 * The panel displays only messages at ERROR level.
	 */
	FeedbackPanel feedback = new FeedbackPanel("feedback", new ErrorLevelFeedbackMessageFilter(FeedbackMessage.ERROR));

	public Login() {
		//init feedback
		feedback.setOutputMarkupId(true);
		add(feedback);
		
		//init login box
		loginnameInput.setConvertEmptyInputStringToNull(false);		
		// Empty fields stay empty strings rather than null, so the isEmpty checks in doLogin can
		// run on them.
		passwordInput.setConvertEmptyInputStringToNull(false);
		// Not required, so an empty password reaches doLogin and gets the page's own message
		// instead of the form's required-field error.
		passwordInput.setRequired(false);
 		Form form = new Form("login") {
			@Override
			protected void onSubmit() {
				doLogin();

			}
		};
		
		form.add(new Label("lbl_loginname",prop.getProperty("loginname")));
		form.add(new Label("lbl_password", prop.getProperty("password")));
		form.add(new Button("buttonLogin", Model.of(prop.getProperty("buttonLogin"))));
		add(form);
		
		form.add(loginnameInput);
		form.add(passwordInput);

	}
		/**
		 * The actual login method. Login-data is in this.loginname and this.password
		 */
	 	void doLogin(){
			//Get the Entered Values:
			loginname = loginnameInput.getModelObject();
			password = passwordInput.getModelObject();
			// The checks stop at the first problem, so a form with both fields empty reports only
			// the missing login name.
			if (loginname.isEmpty()) {
				feedback.error(prop.getProperty("loginErrorNoLoginname"));
			}
			else if (password.isEmpty()) {
				feedback.error(prop.getProperty("loginErrorNoPassword"));
			}
			else {
			//try to login
				log.info("login-request for user '" + loginname + "'");
				// The inherited session field is refreshed from the current request's session
				// before signing in.
				session = (MentAuthenticatedWebSession) AuthenticatedWebSession.get();
				if (session.signIn(loginname, password)) {
					log.info("user '" + loginname + "' logged in succesfully");
					//login successful
					postLoginHook();
				} else {
					//login not successful. Informing user & log
					feedback.error(prop.getProperty("loginErrorNoMatch"));
					log.warn("login failed for user '" + loginname + "'");
					
				}
			}
			
			
		}
	 	
		/**
		 * Necessary default actions and redirects after a successful login
		 */
		private void postLoginHook(){
				// If a destination was stored before the login page was shown, Wicket redirects
				// there and the next line is not reached. Otherwise the home page follows.
				continueToOriginalDestination();
				setResponsePage(HomePage.class);

		}
}
