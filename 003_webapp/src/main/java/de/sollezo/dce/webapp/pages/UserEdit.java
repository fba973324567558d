/*
 * Page for changing an existing user chosen by the id page parameter. The constructor finds the
 * user among all stored users, fills the form with that user's current data and locks the account
 * named admin against changes of name, enabled flag and roles. The save button validates the
 * submitted values, copies them onto the same user object, hashes a new password only when one was
 * entered, rebuilds the role set and stores it, then returns to the user list; cancel returns
 * without validation or saving.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.PasswordHasher;
import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.RestartResponseException;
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
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.string.StringValue;

/**
 * User edit
 */
public class UserEdit extends Master {
  @SpringBean
  private UserDAO userDao;

  private static final Logger log = LogManager.getLogger(UserEdit.class);

  private TextField<String> loginname;
  /**
   * Kept as fields so the anonymous save button can read them; the two password fields are final
   * and set once in the constructor.
   */
  private final PasswordTextField password, passwordRepeat;
  private TextField<String> firstname;
  private TextField<String> lastname;
  private TextField<String> email;
  private User user;

  /**
   * Constructor
   * 
   * @param param
   *          Page parameters
   */
  public UserEdit(final PageParameters param) {
    final StringValue userID = param.get("id");
    final List<User> allUsers = this.userDao.getAllUsers();
    for (final User currentUser : allUsers) {
      // A missing or non-numeric id becomes -1 here, which matches no user unless one has that id;
      // with several matches the last one wins.
      if (currentUser.getId() == userID.toLong(-1)) {
        this.user = currentUser;
      }
    }
    if (null == this.user) {
      // Without a matching user the request restarts on the user list before any component is
      // built.
      throw new RestartResponseException(UserManage.class);
    }

    /* FEEDBACK */
    final FeedbackPanel feedback = new FeedbackPanel("feedback", new ErrorLevelFeedbackMessageFilter(
        FeedbackMessage.ERROR));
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
    this.loginname = new TextField<String>("loginname", Model.of(this.user.getLoginName()));
    this.password = new PasswordTextField("password", Model.<String> of("placeholder"));
    this.passwordRepeat = new PasswordTextField("passwordRepeat", Model.<String> of(this.user.getPassword()));
    this.firstname = new TextField<String>("firstname", Model.of(this.user.getFirstName()));
    this.lastname = new TextField<String>("lastname", Model.of(this.user.getLastName()));
    this.email = new TextField<String>("email", Model.of(this.user.getEmail()));

    this.password.setRequired(false);
    this.passwordRepeat.setRequired(false);

    // The checkboxes start from the user's current enabled flag and roles.
    final Set<String> authorities = this.user.getAuthorities();
    final CheckBox isEnabled = new CheckBox("isEnabled", Model.of(this.user.isEnabled()));
    final CheckBox isController = new CheckBox("isController", Model.of(authorities.contains("ROLE_CONTROLLER")));
    final CheckBox isInstanceManager = new CheckBox("isInstanceManager", Model.of(authorities
        .contains("ROLE_INSTANCEMANAGER")));
    final CheckBox isAdmin = new CheckBox("isAdmin", Model.of(authorities.contains("ROLE_ADMIN")));

    /* set admin user to readonly */
    if (this.user.getLoginName().equals("admin")) {
      this.loginname.setEnabled(false);
      isEnabled.setEnabled(false);
      isController.setEnabled(false);
      isInstanceManager.setEnabled(false);
      isAdmin.setEnabled(false);
    }

    final Button saveButton = new Button("saveButton", Model.of(prop.getProperty("save"))) {
      public void onSubmit() {
        log.info("trying to save user data");
        // Checks run in order and stop at the first failure: empty loginname; name taken by
        // another user, tested only when the field is editable and the name changed, so keeping
        // one's own name passes; one password field filled without the other; the two differ.
        // getValue yields the submitted text, or the model value for a disabled field, so admin's
        // locked name still reads as admin. Both password fields empty passes every check.
        if (loginname.getValue().isEmpty()) {
          log.warn("no loginname submitted");
          error(prop.getProperty("addUserErrorNoLoginname"));
        }
        else if (loginname.isEnabled() && !loginname.getValue().equals(user.getLoginName())
            && userDao.getUserByLoginName(loginname.getValue()) != null) {
          log.warn("user with this loginname already exists");
          error(prop.getProperty("addUserErrorLoginnameInUse"));
        }
        else if (!password.getValue().isEmpty() && passwordRepeat.getValue().isEmpty()) {
          log.warn("no passwordRepeat submitted");
          error(prop.getProperty("addUserErrorNoPasswordRepeat"));
        }
        else if (!passwordRepeat.getValue().isEmpty() && password.getValue().isEmpty()) {
          log.warn("no password submitted");
          error(prop.getProperty("addUserErrorNoPassword"));
        }
        else if (!password.getValue().equals(passwordRepeat.getValue())) {
          log.warn("password and passwordRepeat are not equal");
          error(prop.getProperty("addUserErrorPasswordsNotEqual"));
        }
        else {
          // Changes are written onto the object loaded in the constructor, so saveOrUpdateUser
          // updates that entry instead of adding a new one.
          user.setLoginName(loginname.getValue());
          user.setFirstName(firstname.getValue());
          user.setLastName(lastname.getValue());
          user.setEmail(email.getValue());
          // An empty password keeps the stored hash; only a typed password replaces it with a new
          // hash.
          if (!password.getInput().isEmpty()) {
            final PasswordHasher passwordHasher = new PasswordHasher();
            user.setPassword(passwordHasher.getPasswordHash(password.getInput()));
          }
          user.setEnabled(isEnabled.getModelObject());
          // Roles are rebuilt from ROLE_USER plus the ticked boxes, so any other role the user had
          // is not carried over.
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
          userDao.saveOrUpdateUser(user);
          log.info("user data successfully saved");
          setResponsePage(UserManage.class);
        }
      }
    };

    final Button resetButton = new Button("resetButton", Model.of(prop.getProperty("cancel"))) {
      public void onSubmit() {
        setResponsePage(UserManage.class);
      }
    };
    // Skips validation and model updates, so cancel works even while the form holds invalid input.
    resetButton.setDefaultFormProcessing(false);

    this.add(form);
    form.add(this.loginname, this.password, this.passwordRepeat, this.firstname, this.lastname, this.email,
        isEnabled, isController, isInstanceManager, isAdmin);
    form.add(saveButton, resetButton);
  }
}
