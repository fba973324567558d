/*
 * Lets the user change a stored engine's connection settings and save them. The constructor finds
 * the engine by the "id" page parameter, goes back to EngineManage if none matches, and prefills
 * each field from it. On save, the button checks the required fields in a fixed order and stops at
 * the first empty one with a single error. A feedback panel that shows only errors displays it.
 * Otherwise the button copies the input onto the engine, clears the engine service's cache and
 * saves the engine before returning to the list. Cancel leaves without processing the form.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.M;
import de.sollezo.dceconnections.EngineService;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.dao.EngineDAO;

import java.util.List;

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
 * A form to edit an existing engine.
 *
 */
public class EngineEdit extends Master {
    @SpringBean
    private EngineDAO engineDao;
    /**
     * Only used to clear its cache after a successful edit.
     */
    @SpringBean
    EngineService engineService;

    /** the logger */
    private static final Logger log = LogManager.getLogger(EngineEdit.class);

    /** default value for an engine's update interval */
    private static final int DEFAULT_UPDATE_INTERVAL = 20;
    /** default value for an engine's create socket timeout */
    private static final int DEFAULT_CREATESOCKET_TIMEOUT = 3;
    /** default value for an engine's response timeout */
    private static final int DEFAULT_RESPONSE_TIMEOUT = 3;
    /** default value for an engine's connection timeout */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 60;

    private Engine engine;
    /**
     * Creates the dialog to edit an engine. Prefills the fields with the known values.
     * @param param contains the ID of the selected server
     */
    public EngineEdit(final PageParameters param) {
        super();

        // There is no break, so if several engines share the id the last one is kept; with no
        // match, engine stays null.
        StringValue engineID = param.get("id");
        List<Engine> engines = engineDao.getAll();
        for (Engine currentEngine : engines) {
            if (currentEngine.getId() == engineID.toLong()) {
                engine = currentEngine;
            }
        }
        if (null == engine) {
            throw new RestartResponseException(EngineManage.class);
        }

        // ErrorLevelFeedbackMessageFilter(ERROR) shows only messages at ERROR level or above,
        // which are the only kind the save button creates.
        FeedbackPanel feedback = new FeedbackPanel("feedback", new ErrorLevelFeedbackMessageFilter(FeedbackMessage.ERROR));
        feedback.setOutputMarkupId(true);
        add(feedback);

        Form form = new Form("mainForm");


        form.add(new Label("labelServername", prop.getProperty("enginename")));
        form.add(new Label("labelHost", prop.getProperty("host")));
        form.add(new Label("labelPort", prop.getProperty("port")));
        form.add(new Label("labelUsername", prop.getProperty("loginname")));
        form.add(new Label("labelPassword", prop.getProperty("password")));
        form.add(new Label("labelPin", prop.getProperty("pinOptional")));
        form.add(new Label("labelKeepConnection", prop.getProperty("keepConnection")));
        form.add(new Label("labelAdvancedMode", prop.getProperty("advancedMode")));
        form.add(new Label("labelUpdateInterval", prop.getProperty("updateInterval")));
        form.add(new Label("labelCreateSocketTimeout", prop.getProperty("createSocketTimeout")));
        form.add(new Label("labelResponseTimeout", prop.getProperty("responseTimeout")));
        form.add(new Label("labelConnectionTimeout", prop.getProperty("connectionTimeout")));

        final TextField servername = new TextField("servername", Model.of(engine.getEngineName()));
        final TextField host = new TextField("host", Model.of(engine.getHostname()));
        final TextField port = new TextField("port", Model.of(engine.getPort()));
        final TextField username = new TextField("username", Model.of(engine.getUsername()));
        final PasswordTextField password = new PasswordTextField("password", Model.of(engine.getPassword()));
        // setResetPassword(true) makes the field render empty, so the stored secret is not sent to
        // the browser. A blank submission is treated below as keeping the current value.
        password.setResetPassword(true);
        // Not required, so a blank field passes form processing; the same holds for the pin.
        password.setRequired(false);
        final PasswordTextField pin = new PasswordTextField("pin", Model.of(engine.getPin()));
        pin.setResetPassword(true);
        pin.setRequired(false);
        // The box shows the inverse of alwaysCloseConnection: an engine that always closes its
        // connection renders unchecked.
        final CheckBox keepConnection = new CheckBox("keepConnection", Model.of(!engine.isAlwaysCloseConnection()));
        final CheckBox advancedMode = new CheckBox("advancedMode", Model.of(engine.isAdvancedMode()));
        // The field names differ from the engine properties: update interval maps to
        // maxCacheAgeSec and response timeout maps to busyTimeout.
        final TextField updateInterval = new TextField("updateInterval", Model.of(engine.getMaxCacheAgeSec()));
        final TextField createSocketTimeout = new TextField("createSocketTimeout", Model.of(engine.getCreateSocketTimeoutSec()));
        final TextField responseTimeout = new TextField("responseTimeout", Model.of(engine.getBusyTimeout()));
        final TextField connectionTimeout = new TextField("connectionTimeout", Model.of(engine.getConnectionTimeoutSec()));
        form.add(new Label("labelSeconds1", prop.getProperty("seconds")));
        form.add(new Label("labelSeconds2", prop.getProperty("seconds")));
        form.add(new Label("labelSeconds3", prop.getProperty("seconds")));
        form.add(new Label("labelSeconds4", prop.getProperty("seconds")));

        Button saveButton = new Button("saveButton", Model.of(prop.getProperty("save"))) {
            @Override
            public void onSubmit() {
                log.info("trying to save engine data");
                // The first four checks read getInput(), the raw submitted text. Each submission
                // reports at most one error, for the first empty field in this order.
                if (servername.getInput().isEmpty()) {
                    log.warn("no engine name submitted");
                    error(prop.getProperty("addEngineErrorNoEnginename"));
                } else if (host.getInput().isEmpty()) {
                    log.warn("no host submitted");
                    error(prop.getProperty("addEngineErrorNoHost"));
                } else if (port.getInput().isEmpty()) {
                    log.warn("no port submitted");
                    error(prop.getProperty("addEngineErrorNoPort"));
                } else if (username.getInput().isEmpty()) {
                    log.warn("no username submitted");
                    error(prop.getProperty("addEngineErrorNoUsername"));
                } else if (updateInterval.getValue().isEmpty() || createSocketTimeout.getValue().isEmpty() || responseTimeout.getValue().isEmpty() || connectionTimeout.getValue().isEmpty()) {
                    log.warn("no number submitted");
                    error(prop.getProperty(M.MUST_BE_A_NUMBER));
                } else {
                    engine.setEngineName(servername.getValue());
                    engine.setHostname(host.getValue());
                    engine.setPort(port.getValue());
                    engine.setUsername(username.getValue());
                    // An empty password or pin keeps the stored one, which fits the reset fields
                    // that always render blank.
                    if (!password.getValue().isEmpty()) {
                        engine.setPassword(password.getValue());
                    }
                    if (!pin.getValue().isEmpty()) {
                        engine.setPin(pin.getValue());
                    }
                    // Checked means keep the connection, so the value is stored negated: a checked
                    // box gives alwaysCloseConnection false.
                    engine.setAlwaysCloseConnection(!keepConnection.getModelObject());
                    engine.setAdvancedMode(advancedMode.getModelObject());
                    engine.setMaxCacheAgeSec(Integer.parseInt(updateInterval.getValue()));
                    engine.setCreateSocketTimeoutSec(Integer.parseInt(createSocketTimeout.getValue()));
                    engine.setBusyTimeout(Integer.parseInt(responseTimeout.getValue()));
                    engine.setConnectionTimeoutSec(Integer.parseInt(connectionTimeout.getValue()));

                    // Runs only after every check above has passed; the service cache is cleared
                    // first, then the changed engine is saved.
                    engineService.invalidateCache();
                    engineDao.saveOrUpdate(engine);
                    log.info("engine data successfully saved");
                    setResponsePage(EngineManage.class);
                }
            }
        };

        Button resetButton = new Button("resetButton", Model.of(prop.getProperty("cancel"))) {
            @Override
            public void onSubmit() {
                setResponsePage(EngineManage.class);
            }
        };
        // Cancel skips validation and model updates, so edited values are discarded and the engine
        // object is left untouched.
        resetButton.setDefaultFormProcessing(false);

        // The fields are added after the form is attached to the page. They only need to be
        // present before rendering, so this order is allowed.
        add(form);


        form.add(servername);
        form.add(host);
        form.add(port);
        form.add(username);
        form.add(password);
        form.add(pin);
        form.add(keepConnection);
        form.add(advancedMode);
        form.add(updateInterval);
        form.add(createSocketTimeout);
        form.add(responseTimeout);
        form.add(connectionTimeout);

        form.add(saveButton);
        form.add(resetButton);
    }
}
