/*
 * Shows one engine's details and lets the user start, stop, pause or resume it, while the page
 * polls the engine's status over Ajax. The constructor finds the engine from the "id" page
 * parameter and builds the info table through getTableContent. That calls updateEngineTable, which
 * runs a GetStatusJob and creates the icon, labels and buttons, and attaches a TimerBehaviour that
 * repeats the refresh every five seconds. The status field is shared: each refresh replaces it,
 * and the start button reads it when clicked. Control buttons pass jobs to doJob on a new thread,
 * and doJob records them in LastJobInfo so later ticks show the last job.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.LastJobInfo;
import de.sollezo.dceconnections.EngineService;
import de.sollezo.dceconnections.Machine;
import de.sollezo.dceconnections.SocketMachine;
import de.sollezo.dceconnections.jobs.AbstractJob;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dceconnections.jobs.GetStatusJobResult;
import de.sollezo.dceconnections.jobs.PauseServerJob;
import de.sollezo.dceconnections.jobs.ResumeServerJob;
import de.sollezo.dceconnections.jobs.StartServerJob;
import de.sollezo.dceconnections.jobs.StopServerJob;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.dao.EngineDAO;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.RestartResponseException;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.image.NonCachingImage;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ContextRelativeResource;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.string.StringValue;
import org.apache.wicket.util.time.Duration;

/**
 * Basis class for a page to control an engine.
 *
 */
public class EngineControl extends Master {
    /**
     * Injected by Wicket's Spring integration; the constructor reads all engines from it to find
     * the one to show.
     */
    @SpringBean
    private EngineDAO  engineDao;
    /**
     * Runs every job against the engine's host and port; onTimer skips the whole refresh while
     * this is null.
     */
    @SpringBean
    EngineService engines;
    final transient Machine m = new SocketMachine(); // TODO: this bypasses spring injection
    /**
     * Result of the most recent status query. Each refresh replaces it, so the start button
     * decides using the state from the last tick.
     */
    private GetStatusJob status;
    /**
     * Engine found from the page parameter; it stays null if no id matches, and the constructor
     * then sends the user back to EngineManage.
     */
    private Engine engine;
    /** the logger */
    private static final Logger log = LogManager.getLogger(EngineControl.class);

    private FeedbackPanel feedback;
    /**
     * Show the last job that LastJobInfo recorded for this engine. They are kept as fields so the
     * timer can swap their models on each tick.
     */
    private final Label labelResponseJob, labelResponseResult, labelResponseDuration;
    /**
     * This value is used to set how often the page is refreshed in order to
     * check the online status of the server.
     */
    private static final int PAGE_REFRESH_DURATION = 5; // in seconds
    /**
     * Kept so that a start without autoverifier can forward the same id to CertificateSelect.
     */
    private final PageParameters param;
    private final WebMarkupContainer engineTable;

    /**
     * Creates the form to control the engine.
     * @param param parameters including the ID of the engine
     */
    public EngineControl(final PageParameters param) {
        super();
        this.param = param;
        // Must run before anything reads engine. If no engine matches, engine stays null and the
        // restart below stops page construction.
        getEngine(param.get("id"));
        if (null == engine) {
            throw new RestartResponseException(EngineManage.class);
        }
        Form form = new Form("engineForm");
        // table that contains information about the engine
        engineTable = getTableContent();
        form.add(engineTable);
        Label labelLastJob = new Label("labelLastJob", Model.of(prop.getProperty("lastJob")));
        form.add(labelLastJob);

        feedback = new FeedbackPanel("feedback");
        add(feedback);
        // LastJobInfo gives -1 when no duration is known, which leaves the label empty; a duration
        // of 250 is shown as "250ms".
        long duration = LastJobInfo.getLastJobDuration(engine.getId());
        // The recorded job description is used as a key into prop, so the label shows the matching
        // localized text rather than the raw value.
        labelResponseJob = new Label("labelResponseJob",
                Model.of(prop.getProperty(
                        LastJobInfo.getLastJobDescription(engine.getId()))));
        labelResponseResult = new Label("labelResponseResult",
                Model.of(prop.getProperty(
                        LastJobInfo.getLastJobResult(engine.getId()))));
        labelResponseDuration = new Label("labelResponseDuration",
                Model.of((duration > -1 ? duration + "ms" : "") ) );
        // The result label's CSS class attribute is also taken from LastJobInfo for this engine.
        labelResponseResult.add(new AttributeModifier("class" , LastJobInfo.getLastJobClass(engine.getId() )));
        // Markup ids are needed so the timer can re-render these labels through the Ajax target.
        labelResponseJob.setOutputMarkupId(true);
        labelResponseResult.setOutputMarkupId(true);
        labelResponseDuration.setOutputMarkupId(true);

        form.add(labelResponseJob);
        form.add(labelResponseResult);
        form.add(labelResponseDuration);


        Button backButton = new Button("backButton", Model.of(prop.getProperty("backToEngines"))) {
            @Override
            public void onSubmit() {
                setResponsePage(EngineManage.class);
            }
        };
        // Skips form validation and model updates, so going back never depends on the form's
        // input.
        backButton.setDefaultFormProcessing(false);
        form.add(backButton);
        add(form);
    }

    /**
     * Scans every engine for the id and keeps the first match. The field is left unchanged when
     * nothing matches.
     */
    private void getEngine(final StringValue searchID) {
        List<Engine> allEngines = engineDao.getAll();
        for (Engine currentEngine : allEngines) {
            if (currentEngine.getId() == searchID.toLong()) {
                engine = currentEngine;
                break;
            }
        }
    }

    /**
     * Adds the static captions once. updateEngineTable then adds the parts that depend on the live
     * status, and the timer keeps refreshing this same container.
     */
    private WebMarkupContainer getTableContent() {
        WebMarkupContainer engineTable = new WebMarkupContainer("engineTable");

        engineTable.add(new Label("labelEngine", Model.of(prop.getProperty("engine"))));
        engineTable.add(new Label("labelEngineName", Model.of(prop.getProperty("name"))));
        engineTable.add(new Label("labelEngineConnection", Model.of(prop.getProperty("connection"))));
        engineTable.add(new Label("labelEngineConnectionType", Model.of(prop.getProperty("finalState"))));
        engineTable.add(new Label("labelEngineState", Model.of(prop.getProperty("engineState"))));

        engineTable = updateEngineTable(engineTable);

        engineTable.add(new TimerBehaviour(engineTable));

        return engineTable;
    }

    /**
     * Queries the engine's current status and rebuilds the dynamic children from it with
     * addOrReplace. Because of addOrReplace, calling it again on the same container swaps the old
     * components instead of clashing over their ids. The constructor and every timer tick come
     * through here.
     */
    private WebMarkupContainer updateEngineTable(final WebMarkupContainer engineTable) {

        try {
        	status = new GetStatusJob();
        } catch (Exception ex) {
        	warn("Connection Error");
        	redirectToInterceptPage(new EngineManage());
        	return null;
        }
        
        // Runs the status query against this engine. The results are read back from the same job
        // object below.
        engines.doJobOnEngine(status, engine.getHostname() , engine.getPort() );

        Event event = new Event();
        event.setEngine(engine);
        // Shows the localized "loading" text until the job has a final state, then the text keyed
        // by that state's name.
        String connectionType =  prop.getProperty("loading");

        if (null != status.getFinalState()) 
        	connectionType = prop.getProperty(status.getFinalState().toString());

        GetStatusJobResult gsjResult = status.getPayload();
        String statusDescription = "-";
        Component o;
        // A description such as "Running" selects /img/status_running.png, and NonCachingImage
        // keeps the browser from reusing a cached icon. Without a status message the icon is
        // hidden and the state shows "-".
        if (null != gsjResult && null != gsjResult.getStatusMessage()) {
            statusDescription = gsjResult.getStatusMessage().getDescription();
            o = new NonCachingImage("icon", new ContextRelativeResource("/img/status_" + statusDescription.toLowerCase() + ".png"));
        } else {
            o = new Image("icon", new ContextRelativeResource(""));
            o.setVisible(false);
        }

        Button engineStart = new Button("engineStart", Model.of(prop.getProperty("startEngine"))) {
            @Override
            public void onSubmit() {
                // Only an autoverifying engine starts straight away. The job runs on its own
                // thread, so the response is sent before the engine answers.
                if (status.isAutoverifier()) {
                    new Thread(() -> {
                        doJob(new StartServerJob());
                    }).start();
                    setResponsePage(EngineManage.class);
                }
                else
                    // we want to know the user's certificate
                    setResponsePage(CertificateSelect.class, param);
            }
        };
        // Each button is enabled from a flag of the latest status. Since the buttons are rebuilt
        // on every tick, their enabled state follows the engine's current state.
        engineStart.setEnabled(status.isStartable());
        engineTable.addOrReplace(engineStart);

        Button engineStop = new Button("engineStop", Model.of(prop.getProperty("stopEngine"))) {
            @Override
            public void onSubmit() {
                // Stop, pause and resume follow the same pattern: run the job in the background
                // through doJob and return to the engine list at once.
                new Thread(() -> {
                    doJob(new StopServerJob());
                }).start();
                setResponsePage(EngineManage.class);
            }
        };
        engineStop.setEnabled(status.isStopable());
        engineTable.addOrReplace(engineStop);

        Button enginePause = new Button("enginePause", Model.of(prop.getProperty("pauseEngine"))) {
                @Override
                public void onSubmit() {
                    new Thread(() -> {
                	    doJob(new PauseServerJob());
                	}).start();
                    setResponsePage(EngineManage.class);
                }
        };
        enginePause.setEnabled(status.isPausable());
        engineTable.addOrReplace(enginePause);

        Button engineResume = new Button("engineResume", Model.of(prop.getProperty("resumeEngine"))) {
                @Override
                public void onSubmit() {
                    new Thread(() -> {
                	    doJob(new ResumeServerJob());
                	}).start();
                    setResponsePage(EngineManage.class);
                }
        };
        engineResume.setEnabled(status.isResumable());
        engineTable.addOrReplace(engineResume);

        // information labels
        engineTable.addOrReplace(new Label("engineName", engine.getEngineName()));
        // Shown as host and port, so host dce1 with port 8080 gives "dce1:8080".
        engineTable.addOrReplace(new Label("engineConnection", engine.getHostname() + ":" + engine.getPort()));
        engineTable.addOrReplace(new Label("engineConnectionType", connectionType));
        engineTable.addOrReplace(new Label("engineState", statusDescription));
        engineTable.addOrReplace(o);

        // needed to receive the subsequent updates to the subcomponent from the timer
        engineTable.setOutputMarkupId(true);

        return engineTable;
    }

    /**
     * Aktualisiert den Status des Servers und das Aussehen der GUI-Komponenten Alle 5 Sekunden
     */
    class TimerBehaviour extends AbstractAjaxTimerBehavior {

        /**
         * The table whose children are rebuilt on each tick; it is the same instance that
         * getTableContent created.
         */
        private final WebMarkupContainer container;

        public TimerBehaviour(final WebMarkupContainer wmc) {
            // With PAGE_REFRESH_DURATION at 5, the browser fires onTimer every five seconds.
            super(Duration.seconds(PAGE_REFRESH_DURATION));
            container = wmc;
        }

        @Override
        public void onTimer(final AjaxRequestTarget target) {
            // Without the injected service no status can be fetched, so the tick changes nothing.
            if (null != engines) {
                // Rebuilds the table in place. The returned container is the same one, so the
                // return value is not needed.
                EngineControl.this.updateEngineTable(container);
                EngineControl.this.labelResponseJob.setDefaultModel(Model.of( prop.getProperty(
                        LastJobInfo.getLastJobDescription(engine
                                .getId()))));
                EngineControl.this.labelResponseResult.setDefaultModel(Model.of( prop.getProperty(
                        LastJobInfo.getLastJobResult(engine
                                .getId()))));
                // Same -1 rule as in the constructor; a duration of 120 gives "120 ms" here.
                long duration = LastJobInfo.getLastJobDuration(engine.getId().longValue());
                EngineControl.this.labelResponseDuration.setDefaultModel(Model.of( duration > -1 ? duration + " ms" : "" ));
                // the modifier of the last tick is replaced, not kept beside the new one
                EngineControl.this.labelResponseResult.remove(EngineControl.this.labelResponseResult.getBehaviors(AttributeModifier.class).toArray(new Behavior[0]));
                EngineControl.this.labelResponseResult.add(new AttributeModifier("class" , LastJobInfo.getLastJobClass(engine
                                .getId() )));
                // Only components added to the target are re-rendered in the Ajax response; all
                // four have their markup ids set.
                target.add(EngineControl.this.labelResponseDuration);
                target.add(EngineControl.this.labelResponseResult);
                target.add(EngineControl.this.labelResponseJob);
                target.add(container);
            }
        }
    }

    /**
     * Runs a job on the caller's thread, which is one of the button threads above, then stores it
     * in LastJobInfo. The labels read the description, result, duration and class from there on
     * the next tick. A null job does nothing.
     */
    private void doJob(final AbstractJob doJob) {
    	
    	if (null != doJob) {
	    log.info("do " + doJob.getName());
		engines.doJobOnEngine(doJob, engine.getHostname() , engine.getPort() );
	    LastJobInfo.registerLastJob(doJob);
    	}
    }
}
