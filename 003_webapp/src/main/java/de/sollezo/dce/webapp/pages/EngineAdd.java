/*
 * Shows a form for registering a new engine, visible only to users with the instance-manager role.
 * On save, the required text fields are checked in a fixed order and at most one error is reported
 * per submit. When all are filled, an Engine is built from the inputs, the engine service cache is
 * invalidated, the engine is saved through the DAO and the user is sent to EngineManage. Cancel
 * skips form processing and goes straight back.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.M;
import de.sollezo.dceconnections.EngineService;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.dao.EngineDAO;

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

public class EngineAdd extends Master
{
	@SpringBean
	private EngineDAO engineDao;
	
	@SpringBean
	EngineService engineService;
	
	private static final Logger log = LogManager.getLogger(EngineAdd.class);

	/**
	 * The four defaults are in seconds and pre-fill the update interval, socket creation, response
	 * and connection timeout fields.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 4;
	private static final int DEFAULT_CREATESOCKET_TIMEOUT = 3;
	private static final int DEFAULT_RESPONSE_TIMEOUT = 3;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 60;

	public EngineAdd()
	{			
		FeedbackPanel feedback = new FeedbackPanel("feedback", new ErrorLevelFeedbackMessageFilter(
				FeedbackMessage.ERROR));
		feedback.setOutputMarkupId(true);
		add(feedback);

		Form form = new Form("mainForm");
		// Users without the role get a hidden form and only an error message.
		form.setVisible(session.getRoles().hasRole("ROLE_INSTANCEMANAGER"));

		if(!form.isVisible())
		{
			error("Fehler");
		}


		Label labelEnginename = new Label("labelEnginename", prop.getProperty("enginename"));
		form.add(labelEnginename);

		Label labelHost = new Label("labelHost", prop.getProperty("host"));
		form.add(labelHost);

		Label labelPort = new Label("labelPort", prop.getProperty("port"));
		form.add(labelPort);

		Label labelUsername = new Label("labelUsername", prop.getProperty("loginname"));
		form.add(labelUsername);

		Label labelPassword = new Label("labelPassword", prop.getProperty("password"));
		form.add(labelPassword);

		Label labelPin = new Label("labelPin", prop.getProperty("pinOptional"));
		form.add(labelPin);

		Label labelKeepConnection = new Label("labelKeepConnection", prop.getProperty("keepConnection"));
		form.add(labelKeepConnection);

		Label labelAdvancedMode = new Label("labelAdvancedMode", prop.getProperty("advancedMode"));
		form.add(labelAdvancedMode);

		Label labelUpdateInterval = new Label("labelUpdateInterval", prop.getProperty("updateInterval"));
		form.add(labelUpdateInterval);

		Label labelCreateSocketTimeout = new Label("labelCreateSocketTimeout", prop.getProperty("createSocketTimeout"));
		form.add(labelCreateSocketTimeout);

		Label labelResponseTimeout = new Label("labelResponseTimeout", prop.getProperty("responseTimeout"));
		form.add(labelResponseTimeout);

		Label labelConnectionTimeout = new Label("labelConnectionTimeout", prop.getProperty("connectionTimeout"));
		form.add(labelConnectionTimeout);

		final TextField enginename = new TextField("enginename", Model.of(""));
		final TextField host = new TextField("host", Model.of(""));
		final TextField port = new TextField("port", Model.of(""));
		final TextField username = new TextField("username", Model.of(""));
		final PasswordTextField password = new PasswordTextField("password", Model.of(""));
		password.setRequired(false); // emptiness is checked on submit instead
		final PasswordTextField pin = new PasswordTextField("pin", Model.of(""));
		pin.setRequired(false); // do not display "required" red field hint as pin is not required
		final CheckBox keepConnection = new CheckBox("keepConnection", Model.of(false));
		final CheckBox advancedMode = new CheckBox("advancedMode", Model.of(false));
		final TextField updateInterval = new TextField("updateInterval", Model.of(DEFAULT_UPDATE_INTERVAL));
		final TextField createSocketTimeout  = new TextField("createSocketTimeout", Model.of(DEFAULT_CREATESOCKET_TIMEOUT));
		final TextField responseTimeout = new TextField("responseTimeout", Model.of(DEFAULT_RESPONSE_TIMEOUT));
		final TextField connectionTimeout = new TextField("connectionTimeout", Model.of(DEFAULT_CONNECTION_TIMEOUT));

		form.add(new Label("labelSeconds1", prop.getProperty("seconds")));
		form.add(new Label("labelSeconds2", prop.getProperty("seconds")));
		form.add(new Label("labelSeconds3", prop.getProperty("seconds")));
		form.add(new Label("labelSeconds4", prop.getProperty("seconds")));

		Button saveButton = new Button("saveButton", Model.of(prop.getProperty("saveNewEngine"))) {
			public void onSubmit() {
				// Checks raw input in this order: name, host, port, username, password, then the
				// four numbers. Only the first empty one is reported. For example, with both host
				// and port empty, only the host error appears.
				if(enginename.getInput().isEmpty()){
					log.warn("no enginename submitted");
					error(prop.getProperty("addEngineErrorNoEnginename"));
				}else if(host.getInput().isEmpty()){
					log.warn("no host submitted");
					error(prop.getProperty("addEngineErrorNoHost"));
				}else if(port.getInput().isEmpty()){
					log.warn("no port submitted");
					error(prop.getProperty("addEngineErrorNoPort"));
				}else if(username.getInput().isEmpty()){
					log.warn("no username submitted");
					error(prop.getProperty("addEngineErrorNoUsername"));
				}else if(password.getInput().isEmpty()){
					log.warn("no password submitted");
					error(prop.getProperty("addEngineErrorNoPassword"));
				}else if(updateInterval.getValue().isEmpty() || createSocketTimeout.getValue().isEmpty() || responseTimeout.getValue().isEmpty() || connectionTimeout.getValue().isEmpty()){
					log.warn("no number submitted");
					error(prop.getProperty(M.MUST_BE_A_NUMBER));
				}else {
					Engine engine = new Engine();
					engine.setEngineName(enginename.getValue());
					engine.setHostname(host.getValue());
					engine.setPort(port.getValue());
					engine.setUsername(username.getValue());
					engine.setPassword(password.getValue());
					engine.setPin(pin.getValue());
					// The checkbox asks whether to keep the connection, while the engine stores
					// the opposite, so the value is inverted.
					engine.setAlwaysCloseConnection(!keepConnection.getModelObject());
					engine.setAdvancedMode(advancedMode.getModelObject());
					// The update interval field is stored as the engine's maximum cache age in
					// seconds.
					engine.setMaxCacheAgeSec(Integer.parseInt( updateInterval.getValue() ));
					engine.setCreateSocketTimeoutSec(Integer.parseInt( createSocketTimeout.getValue() ));
					engine.setBusyTimeout(Integer.parseInt( responseTimeout.getValue() ));
					engine.setConnectionTimeoutSec(Integer.parseInt( connectionTimeout.getValue() ));

					// The cache is invalidated before the save, so the next read from the service
					// loads the engine list again.
					engineService.invalidateCache();
					engineDao.saveOrUpdate(engine);
		
					setResponsePage(EngineManage.class);
				}
			}
		};

		Button resetButton= new Button("resetButton", Model.of(prop.getProperty("cancel"))){
			@Override
			public void onSubmit() {
				setResponsePage(EngineManage.class);
			}
		};
		// Skips validation and model updates, so cancel works even while required fields are
		// empty.
		resetButton.setDefaultFormProcessing(false);
		add(form);
		// The fields are declared final so the save button's handler can read them, and they are
		// added here so they exist in the form before it renders.
		form.add(enginename, host, port, username, password, pin, keepConnection, advancedMode, updateInterval, createSocketTimeout, responseTimeout, connectionTimeout);
		form.add(saveButton, resetButton);
	}
}
