/*
 * Lists users in a sortable, paged table fed by the injected UserProvider, with edit and delete
 * buttons per row and a button to add a user. Edit opens UserEdit with the user's id as the id
 * parameter. Delete does not act at once: it remembers the row's user in userDelete and opens a
 * confirm dialog, whose listener deletes that user on yes and reloads the list either way.
 * Clicking a column heading changes the provider's sort and sends the list back to its first page.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.ConfirmListener;
import de.sollezo.dce.webapp.PageParameterHelper;
import de.sollezo.dce.webapp.controllers.UserProvider;
import de.sollezo.dce.webapp.controls.ConfirmDialog;
import de.sollezo.dce.webapp.controls.ConfirmDialogWithParameter;
import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxFallbackButton;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.OrderByLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class UserManage extends Master {

	@SpringBean
	private UserDAO userDao;

	@SpringBean
	private UserProvider userProvider;
	/**
	 * User chosen by the last delete click; it is set before the dialog opens and read when the
	 * dialog is confirmed, which happens in a later request on the same page instance.
	 */
	private User userDelete;

	private static final Logger log = LogManager.getLogger(UserManage.class);

	/**
	 * Page size of the list; for example 40 users make three pages, numbered 0 to 2, the last one
	 * holding 10 rows.
	 */
	private static final int ROWS_PER_PAGE = 15;
	private static final int FIRST_PAGE = 0;

	/**
	 * Created at field initialisation, so the row buttons built later can name it as the form they
	 * submit.
	 */
	private final Form<User> form = new Form<User>("mainForm");
	private DataView<User> userList;
	private final WebMarkupContainer userTable = new WebMarkupContainer("userTable");
	private ConfirmDialogWithParameter confirm;
	private OrderByLink sortByLoginname;
	private OrderByLink sortByFirstname;
	private OrderByLink sortByLastname;
	private OrderByLink sortByEmail;

	/**
	 * Constructor
	 */
	public UserManage() {
		super();

		// user list
		this.userTable.add(this.getUserList());
		// Gives the table a markup id so it can be addressed in Ajax updates.
		this.userTable.setOutputMarkupId(true);
		this.form.add(this.userTable);

		// add user
		final Button addUser = new Button("addUser", Model.of(prop.getProperty("addUser"))) {
			public void onSubmit() {
				setResponsePage(UserAdd.class);
			}
		};
		this.form.add(addUser);

		this.add(this.form);

		// confirm dialog
		this.add(this.getConfirm());
	}

	/**
	 * Getter for userList
	 * @return Instance of userList
	 */
	@SuppressWarnings("unchecked")
	private DataView<User> getUserList() {
		// The column headings are added to the table first, then the row view is built.
		this.addTableHead();

		// populate user list
		this.userList = new DataView<User>("userListView", this.userProvider, UserManage.ROWS_PER_PAGE) {
			@Override
			protected void populateItem(final Item<User> item) {
				// Each row's buttons capture this user, so a click acts on the row it was rendered
				// in.
				final User user = item.getModelObject();

				item.add(new Label("loginname", user.getLoginName()));
				item.add(new Label("firstname", user.getFirstName()));
				item.add(new Label("lastname", user.getLastName()));
				item.add(new Label("email", user.getEmail()));

				// edit button
				final AjaxFallbackButton userEdit = new AjaxFallbackButton("userEdit", Model.of(prop
						.getProperty("edit")), UserManage.this.form) {
					@Override
					public void onSubmit(final AjaxRequestTarget art, final Form form) {
						final PageParameters param = PageParameterHelper.fromPair("id", String.valueOf(user.getId()));
						setResponsePage(UserEdit.class, param);
					}
				};
				item.add(userEdit);

				// delete button
				final AjaxFallbackButton userDelete = new AjaxFallbackButton("userDelete", Model.of(prop
						.getProperty("delete")), UserManage.this.form) {
					@Override
					public void onSubmit(final AjaxRequestTarget art, final Form form) {
						// Stores the target, then fills the {loginname} placeholder of the confirm
						// text before showing the dialog through the Ajax target.
						tagUserToDelete(user);
						confirm.setMessage(prop.getProperty("confirmDeleteUser").replace("{loginname}",
								user.getLoginName()));
						confirm.show(art);
					}
				};
				// The account named admin cannot be deleted from the list.
				if (user.getLoginName().equals("admin")) {
					userDelete.setEnabled(false);
				}
				item.add(userDelete);
			}
		};
		return this.userList;
	}

	/**
	 * Create the table head
	 */
	private void addTableHead() {
		this.userTable.add(this.sortByLoginname = new OrderByLink("sortByLoginname", "loginName", this.userProvider) {
			@Override
			protected void onSortChanged() {
				// A new sort order restarts the list at page 0, so the user is not left on a later
				// page of the old order.
				userList.setCurrentPage(UserManage.FIRST_PAGE);
			}
		});
		this.sortByLoginname.add(new Label("labelLoginname", Model.of(prop.getProperty("loginName"))));

		this.userTable.add(this.sortByFirstname = new OrderByLink("sortByFirstname", "firstName", this.userProvider) {
			@Override
			protected void onSortChanged() {
				userList.setCurrentPage(UserManage.FIRST_PAGE);
			}
		});
		this.sortByFirstname.add(new Label("labelFirstname", Model.of(prop.getProperty("firstName"))));

		this.userTable.add(this.sortByLastname = new OrderByLink("sortByLastname", "lastName", this.userProvider) {
			@Override
			protected void onSortChanged() {
				userList.setCurrentPage(UserManage.FIRST_PAGE);
			}
		});
		this.sortByLastname.add(new Label("labelLastname", Model.of(prop.getProperty("lastName"))));

		this.userTable.add(this.sortByEmail = new OrderByLink("sortByEmail", "email", this.userProvider) {
			@Override
			protected void onSortChanged() {
				userList.setCurrentPage(UserManage.FIRST_PAGE);
			}
		});
		this.sortByEmail.add(new Label("labelEmail", Model.of(prop.getProperty("email"))));
	}

	/**
	 * Ask for confirmation if user really wants to delete the user.
	 * 
	 * @return the confirm dialog
	 */
	private ConfirmDialog getConfirm() {
		// The message model starts empty and is filled on each delete click; the second model
		// holds the confirmDelete text.
		this.confirm = new ConfirmDialogWithParameter("confirmDelete", new Model(),
				new Model(prop.getProperty("confirmDelete")));
		this.confirm.addConfirmListener(new ConfirmListener() {
			@Override
			public void confirmTrue() {
				deleteUser();
				setResponsePage(UserManage.class);
			}

			@Override
			public void confirmFalse() {
				// Declining deletes nothing and reloads the list with the current page parameters.
				setResponsePage(UserManage.class, getPageParameters());
			}
		});
		this.confirm.setOutputMarkupId(true);
		// Uses the fixed markup id confirmDelete instead of a generated one.
		this.confirm.setMarkupId("confirmDelete");
		return this.confirm;
	}

	/**
	 * User tagged to be deleted by the delete button
	 * 
	 * @param user
	 */
	private void tagUserToDelete(final User user) {
		this.userDelete = user;
	}

	/**
	 * Delete tagged user, if deleting is allowed.
	 */
	private void deleteUser() {
		// delete user entry
		if (this.deleteUserAllowed()) {
			// Deletes the user chosen by the last delete click through the DAO.
			this.userDao.deleteUser(this.userDelete);
		}
	}

	/**
	 * Evaluates whether the user entry may be deleted. Currently always allowed.
	 * 
	 * @return true if the user may be deleted
	 */
	private boolean deleteUserAllowed() {
		boolean result = false;
		result = true;
		return result;
	}
}
