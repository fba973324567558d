/*
 * Drives login, logout, the home page menu, the user pages and the error pages through
 * WicketTester on the shared console. The user test adds a controller user max, checks sorting,
 * the menu for that role and editing, and then deletes max again, so later runs find the same
 * users. Every test except the error page test logs in as admin with password admin, so that user
 * must already be in the database.
 */
package de.sollezo.dce.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.sollezo.dce.webapp.pages.HomePage;
import de.sollezo.dce.webapp.pages.Login;
import de.sollezo.dce.webapp.pages.Logout;
import de.sollezo.dce.webapp.pages.UserAdd;
import de.sollezo.dce.webapp.pages.UserEdit;
import de.sollezo.dce.webapp.pages.UserManage;
import de.sollezo.dce.webapp.pages.error404_NotFound;
import de.sollezo.dcemodel.User;

import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.junit.Test;

/**
 * Sign in and out, the home page's menu, the user pages and the error page.
 */
public class UserPagesTest extends ConsoleTestBase {

	@Test
	public void signInChecksTheFieldsAndSignOutEndsTheSession() {
		// The base login helper is reused with one field empty at a time to check each
		// required-field message; a wrong password keeps Login rendered.
		login("", "admin");
		tester.assertRenderedPage(Login.class);
		assertResponseContains("Bitte geben Sie einen Anmeldenamen ein.");
		login("admin", "");
		assertResponseContains("Bitte geben Sie ein Passwort ein.");
		login("admin", "falsch");
		tester.assertRenderedPage(Login.class);
		assertResponseContains("Anmeldename oder Passwort ist falsch.");

		login("admin", "admin");
		tester.assertRenderedPage(HomePage.class);
		// Checks the session of the tester's last request: signed in after a correct login, signed
		// out after Logout.
		assertTrue(AuthenticatedWebSession.get().isSignedIn());
		assertResponseContains("mailto:support@sollezo.example");
		tester.assertVisible("enginesPage");
		tester.assertVisible("userPage");
		tester.assertVisible("logoutButton");

		// Logout leads to Login, and the menu links disappear.
		tester.startPage(Logout.class);
		tester.assertRenderedPage(Login.class);
		assertFalse(AuthenticatedWebSession.get().isSignedIn());
		tester.assertInvisible("enginesPage");
	}

	/**
	 * Opens a fresh UserAdd page each time and fills every field, leaving the submit to the caller
	 * so it can change fields first.
	 */
	private FormTester userForm(String login, String password, String repeat) {
		tester.startPage(UserAdd.class);
		FormTester form = tester.newFormTester("mainForm");
		form.setValue("loginname", login);
		form.setValue("password", password);
		form.setValue("passwordRepeat", repeat);
		form.setValue("firstname", "Max");
		form.setValue("lastname", "Muster");
		form.setValue("email", "max@example.com");
		return form;
	}

	@Test
	public void usersAreAddedEditedAndDeleted() {
		login("admin", "admin");
		// Each row is login, password, repeat and the message expected; the duplicate row uses
		// admin, which already exists, and the last row differs only in the repeat.
		String[][] refused = { { "", "pw", "pw", "Bitte geben Sie einen Anmeldenamen ein." },
				{ "max", "", "pw", "Bitte geben Sie ein Passwort ein." },
				{ "max", "pw", "", "Bitte wiederholen Sie das Passwort." },
				{ "admin", "pw", "pw", "Dieser Anmeldename ist bereits vergeben." },
				{ "max", "pw", "px", "Die Passw\u00f6rter stimmen nicht \u00fcberein." } };
		for (String[] r : refused) {
			userForm(r[0], r[1], r[2]).submit("saveButton");
			tester.assertRenderedPage(UserAdd.class);
			assertResponseContains(r[3]);
		}
		FormTester add = userForm("max", "geheim", "geheim");
		// isController must give ROLE_CONTROLLER and not ROLE_ADMIN.
		add.setValue("isController", true);
		add.submit("saveButton");
		tester.assertRenderedPage(UserManage.class);
		User max = userDAO.getUserByLoginName("max");
		assertTrue(max.getAuthorities().contains("ROLE_CONTROLLER"));
		assertFalse(max.getAuthorities().contains("ROLE_ADMIN"));

		// sorted by login name, then the other way round
		String list = "mainForm:userTable:userListView";
		tester.startPage(UserManage.class);
		// Row paths end in the repeater's item index, so comparing the strings gives the order of
		// the two rows; clicking the sort link reverses it.
		assertTrue(itemWith(list, "loginname", "admin").compareTo(itemWith(list, "loginname", "max")) < 0);
		tester.clickLink("mainForm:userTable:sortByLoginname");
		assertTrue(itemWith(list, "loginname", "admin").compareTo(itemWith(list, "loginname", "max")) > 0);

		// the menu follows the roles
		login("max", "geheim");
		tester.assertRenderedPage(HomePage.class);
		// A controller sees the engines page but not the user page.
		tester.assertVisible("enginesPage");
		tester.assertInvisible("userPage");

		login("admin", "admin");
		// max is edited through its id as page parameter, and only lastname changes.
		tester.startPage(UserEdit.class, new PageParameters().add("id", max.getId()));
		FormTester edit = tester.newFormTester("mainForm");
		edit.setValue("lastname", "Mustermann");
		edit.submit("saveButton");
		tester.assertRenderedPage(UserManage.class);
		assertEquals("Mustermann", userDAO.getUserByLoginName("max").getLastName());

		// the admin's own login name and roles are locked
		tester.startPage(UserEdit.class, new PageParameters().add("id", userDAO.getUserByLoginName("admin").getId()));
		tester.assertDisabled("mainForm:loginname");
		tester.assertDisabled("mainForm:isAdmin");

		tester.startPage(UserManage.class);
		// The admin row's delete is disabled. Deleting max opens the confirmation dialog, and max
		// still exists until yes is clicked.
		tester.assertDisabled(itemWith("mainForm:userTable:userListView", "loginname", "admin") + ":userDelete");
		tester.executeAjaxEvent(itemWith("mainForm:userTable:userListView", "loginname", "max") + ":userDelete", "click");
		assertTrue(tester.getLastResponseAsString().contains("#modal').modal('show')"));
		assertTrue(tester.getLastResponseAsString().contains("Soll der Benutzer max wirklich gel\u00f6scht werden?"));
		assertNotNull(userDAO.getUserByLoginName("max"));
		tester.executeAjaxEvent("confirmDelete:buttons:yes", "click");
		assertNull(userDAO.getUserByLoginName("max"));
	}

	@Test
	public void errorPagesAnswerWithTheirStatus() {
		// The 404 page is started directly, while 403 and 500 are reached by URL; each must set
		// its status on the response.
		tester.startPage(error404_NotFound.class);
		assertEquals(404, tester.getLastResponse().getStatus());
		assertResponseContains("Seite nicht gefunden");
		tester.executeUrl("403");
		assertEquals(403, tester.getLastResponse().getStatus());
		assertResponseContains("Zugriff verweigert");
		tester.executeUrl("500");
		assertEquals(500, tester.getLastResponse().getStatus());
		assertResponseContains("Interner Fehler");
	}
}
