/*
 * Page with a form for creating a user account. Its save button checks the raw submitted values in
 * a fixed order, reports only the first failing check as an error message, and on success builds a
 * user with a hashed password and a role set, stores it through the DAO and moves to the user
 * list. The cancel button goes to the list without storing anything.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.PasswordHasher;
import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.feedback.ErrorLevelFeedbackMessageFilter;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * User add
 */
public class UserAdd extends Master {

  /**
   * Injected through Wicket's Spring support; this field is separate from the private one in
   * Master.
   */
  @SpringBean
  private UserDAO userDao;

  private static final Logger log = LogManager.getLogger(UserAdd.class);

  /**
   * Constructor
   */
  public UserAdd() {

    /* FEEDBACK */
    final FeedbackPanel feedback = new FeedbackPanel("feedback", new ErrorLevelFeedbackMessageFilter(
        FeedbackMessage.ERROR));
    // Lets the panel be re-rendered by its id; it shows only ERROR-level messages, which is the
    // level each failed check below raises.
    feedback.setOutputMarkupId(true);
    this.add(feedback);

    final Form<User> form = new Form<User>("mainForm");

    form.add(new Label("labelLoginname", prop.getProperty("loginname")));
    form.add(new Label("labelPassword", prop.getProperty("password")));
    form.add(new Label("labelPasswordRepeat", prop.getProperty("passwordRepeat")));
    form.add(new Label("labelFirstname", prop.getProperty("firstName")));
    form.add(new Label("labelLastname", prop.getProperty("lastName")));
    form.add(new Label("labelEmail", prop.getProperty("email")));
    form.add(new Label("labelEnabled", prop.getProperty("enabled")));
    form.add(new Label("labelController", prop.getProperty("role_controller")));
    form.add(new Label("labelInstanceManager", prop.getProperty("role_instanceManager")));
    form.add(new Label("labelAdmin", prop.getProperty("role_admin")));
    final TextField<String> loginname = new TextField<String>("loginname", Model.of(""));
    final PasswordTextField password = new PasswordTextField("password", Model.<String> of(""));
    final PasswordTextField passwordRepeat = new PasswordTextField("passwordRepeat", Model.<String> of(""));
    final TextField<String> firstname = new TextField<String>("firstname", Model.of(""));
    final TextField<String> lastname = new TextField<String>("lastname", Model.of(""));
    final TextField<String> email = new TextField<String>("email", Model.of(""));
    // New accounts start enabled and with none of the optional roles ticked.
    final CheckBox isEnabled = new CheckBox("isEnabled", Model.of(Boolean.TRUE));
    final CheckBox isController = new CheckBox("isController", Model.of(Boolean.FALSE));
    final CheckBox isInstanceManager = new CheckBox("isInstanceManager", Model.of(Boolean.FALSE));
    final CheckBox isAdmin = new CheckBox("isAdmin", Model.of(Boolean.FALSE));

    // The passwords are not required at component level; emptiness is checked by hand in onSubmit
    // so each case gets its own message.
    password.setRequired(false);
    passwordRepeat.setRequired(false);

    final Button saveButton = new Button("saveButton", Model.of(prop.getProperty("saveNewUser"))) {
      public void onSubmit() {
        // Checks run in this order and stop at the first failure: empty loginname, empty password,
        // empty repeat, loginname already taken, passwords differ. So a taken name with mismatched
        // passwords reports only the taken name.
        if (loginname.getInput().isEmpty()) {
          log.warn("no loginname submitted");
          error(prop.getProperty("addUserErrorNoLoginname"));
        }
        else if (password.getInput().isEmpty()) {
          log.warn("no password submitted");
          error(prop.getProperty("addUserErrorNoPassword"));
        }
        else if (passwordRepeat.getInput().isEmpty()) {
          log.warn("no passwordRepeat submitted");
          error(prop.getProperty("addUserErrorNoPasswordRepeat"));
        }
        else if (userDao.getUserByLoginName(loginname.getInput()) != null) {
          log.warn("user with this loginname already exists");
          error(prop.getProperty("addUserErrorLoginnameInUse"));
        }
        else if (!password.getInput().equals(passwordRepeat.getInput())) {
          log.warn("password and passwordRepeat are not equal");
          error(prop.getProperty("addUserErrorPasswordsNotEqual"));
        }
        else {
          // Values come from the raw request input; firstname, lastname and email may be empty
          // strings.
          final User user = new User(loginname.getInput(), firstname.getInput(), lastname.getInput(), "de",
              email.getInput());
          final PasswordHasher passwordHasher = new PasswordHasher();
          // Only the hash from PasswordHasher is stored on the user, not the typed text.
          user.setPassword(passwordHasher.getPasswordHash(password.getInput()));
          user.setEnabled(isEnabled.getModelObject());
          // Every new user gets ROLE_USER and each ticked box adds one role; for example, ticking
          // controller and admin gives {ROLE_USER, ROLE_CONTROLLER, ROLE_ADMIN}.
          final Set<String> authorities1 = new HashSet<String>(Arrays.asList("ROLE_USER"));
          if (isController.getModelObject()) {
            authorities1.add("ROLE_CONTROLLER");
          }
          if (isInstanceManager.getModelObject()) {
            authorities1.add("ROLE_INSTANCEMANAGER");
          }
          if (isAdmin.getModelObject()) {
            authorities1.add("ROLE_ADMIN");
          }
          user.setAuthorities(authorities1);
          // After the user is stored the response switches to the user list.
          userDao.saveOrUpdateUser(user);
          log.info("user '" + user.getLoginName() + "' successfully added");
          setResponsePage(UserManage.class);
        }
      }
    };

    // Leaves for the user list without saving the entered data.
    final Button resetButton = new Button("resetButton", Model.of(prop.getProperty("cancel"))) {
      public void onSubmit() {
        setResponsePage(UserManage.class);
      }
    };

    this.add(form);
    form.add(loginname, password, passwordRepeat, firstname, lastname, email, isEnabled, isController,
        isInstanceManager, isAdmin);
    form.add(saveButton, resetButton);
  }

}
