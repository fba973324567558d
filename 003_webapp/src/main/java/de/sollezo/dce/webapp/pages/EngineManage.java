/*
 * Renders the engine overview page. One table lists every engine with its connection, version,
 * state and document counts, read from the status jobs that EngineService holds. A second table
 * shows the latest events. An Ajax timer re-renders both tables every five seconds while
 * updateAllowed is true, and every row link that leaves the page clears that flag first. Rows are
 * built in populateItem, which shares the status and gsjResult fields with
 * checkStatusMessageExists and controlButtonAllowed, so those helpers see the row currently being
 * rendered. Deleting goes through a confirm dialog: the row link stores the engine in engineDelete
 * and the dialog's confirm callback removes it.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.ConfirmListener;
import de.sollezo.dce.webapp.PageParameterHelper;
import de.sollezo.dce.webapp.controls.ConfirmDialog;
import de.sollezo.dce.webapp.controls.ConfirmDialogWithParameter;
import de.sollezo.dceconnections.EngineService;
import de.sollezo.dceconnections.Machine;
import de.sollezo.dceconnections.MachineState;
import de.sollezo.dceconnections.SocketMachine;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dceconnections.jobs.GetStatusJobResult;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.FilterLevels;
import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.EngineDAO;
import de.sollezo.dcemodel.dao.EventDAO;
import de.sollezo.dcemodel.dao.UserDAO;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.image.NonCachingImage;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.markup.repeater.data.IDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ContextRelativeResource;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.time.Duration;

public class EngineManage extends Master implements Serializable  {

	@SpringBean
	private EngineDAO engineDao;
	
	@SpringBean
	private EventDAO eventDao;
	
	@SpringBean
	private UserDAO userDao;
	
	/**
	 * Engine picked by a row's delete link. It is set before the confirm dialog opens and read by
	 * deleteEngine once the user confirms.
	 */
	private Engine engineDelete;

	private static final Logger log = LogManager.getLogger(EngineManage.class);


	private static final int ROWS_PER_PAGE = 10;
	private static final int FIRST_PAGE = 0;
	/**
	 * Refresh interval in seconds, used by both table timers.
	 */
	private static final int PAGE_REFRESH_DURATION = 5;	

	/**
	 * Formats the event timestamp column as day.month.year with 24-hour time to the second.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	private DataView<Engine> engineListView;
	private DataView<Event> eventListView;
	private IDataProvider<Event> eventDataProvider;
	private IDataProvider<Engine> engineDataProvider;

	private final WebMarkupContainer engineTable;
	private final WebMarkupContainer eventTable;
	
	private ConfirmDialogWithParameter confirm;

	private final User user;

	/**
	 * Status job of the row populated last. populateItem overwrites it for each row, and
	 * controlButtonAllowed reads it from there.
	 */
	private GetStatusJob status;
	/**
	 * Payload of the last job passed to checkStatusMessageExists. It only describes the current
	 * row right after that method returns true.
	 */
	private GetStatusJobResult gsjResult;
	
	private TimerBehaviour engineTableTimer;
	private TimerBehaviour eventTableTimer;

	/**
	 * Cleared by removeTimerBehaviour. Once it is false the timers still fire but no longer
	 * re-render their containers.
	 */
	boolean updateAllowed = true;
		
	public EngineManage()
	{
		Form form = new Form("engineForm");
		
		// Both providers must exist before getEngineList and getEventList run, because the data
		// views take them as constructor arguments.
		eventDataProvider = new IDataProvider<Event>() {
			@Override
			public Iterator<? extends Event> iterator(long first, long count) {
				// The first and count offsets are ignored. Every call asks the DAO for the ten
				// latest events filtered at the INFORMATION level.
				return eventDao.getLatestEvents(10, false, FilterLevels.getArray(FilterLevels.INFORMATION)).iterator();
			}

			@Override
			public long size() {
				return eventDao.getLatestEventsCount(10, false, FilterLevels.getArray(FilterLevels.INFORMATION));
			}

			@Override
			public IModel<Event> model(Event event) {
				// Wraps the event in a plain model, so the row keeps the object itself instead of
				// reloading it.
				return new Model(event);
			}

			@Override
			public void detach() {
			}
		};
		
		engineDataProvider = new IDataProvider<Engine>() {
			@Override
			public Iterator<? extends Engine> iterator(long first, long count) {
				// Every call loads all engines again, and size below loads the full list once more
				// just to count it.
				return engineDao.getAll().iterator();
			}

			@Override
			public long size() {
				return engineDao.getAll().size();
			}

			@Override
			public IModel<Engine> model(Engine engine) {
				return new Model(engine);
			}

			@Override
			public void detach() {
			}
		};		
		
		// engineTable must be assigned before getEngineList runs, because addEngineTableHead adds
		// its header labels to this container.
		engineTable = new WebMarkupContainer("engineTable");
		DataView<Engine> engineList = getEngineList();
		engineTable.add(engineList);	
		
		// The container needs a markup id so the timer's Ajax response can replace it in the page.
		engineTable.setOutputMarkupId(true);
		engineTableTimer = new TimerBehaviour(engineTable);
		engineTable.add(engineTableTimer);
		
		form.add(engineTable);
		
		Button addEngine = new Button("addEngine", Model.of(prop.getProperty("addEngine"))) {
			@Override
			public void onSubmit() {
				setResponsePage(EngineAdd.class);
			}
		};

		// The signed-in user is looked up once here. controlButtonAllowed reads this field later,
		// when rows render.
		user = userDao.getUserByLoginName(session.getUsername());
		// Users without ROLE_INSTANCEMANAGER still see the add button but cannot submit it.
		if (!user.getAuthorities().contains("ROLE_INSTANCEMANAGER"))
			addEngine.setEnabled(false);

		form.add(addEngine);
		
		eventTable = new WebMarkupContainer("eventTable");
		DataView<Event> eventList = getEventList();
		eventTable.add(eventList);
		
		eventTable.setOutputMarkupId(true);
		eventTableTimer = new TimerBehaviour(eventTable);
		eventTable.add(eventTableTimer);			
		
		add(form);
		// The event table is added to the page directly, not to the form.
		add(eventTable);
		add(getConfirm());
		
	}
	
	final transient Machine machine = new SocketMachine();
	
	@SpringBean
	EngineService engines;	
	
	private DataView<Engine> getEngineList(){
		
		addEngineTableHead();
		
		// No row limit is passed, so every engine appears on one page.
		engineListView = new DataView<Engine>("engineListView", engineDataProvider){

					@Override
					protected void populateItem(Item<Engine> item) {
						try{
							Engine tmp = item.getModelObject();
							// A null model object is replaced by an empty Engine so the code below
							// can still read its fields.
							if (null == tmp) {
								tmp = new Engine();
							}
							Engine engine = tmp;
							// Picks the first status job whose engine equals this row's engine. If
							// there is none, a fresh job without an engine is used.
							Optional<GetStatusJob> statusOpt = engines.getStatusJobList().stream().filter(e-> e.getEngine().equals(engine)).findFirst();
							status = statusOpt.orElse(new GetStatusJob());
							
							// A fresh job has no engine yet, so it is handed to the service with
							// the engine's host and port. statusOpt is still empty for this row,
							// so the row renders the defaults below.
							if(null == status.getEngine()){
								engines.doJobOnEngine(status, engine.getHostname(), engine.getPort());
							}								
		
							final Event event = new Event();
							event.setEngine(engine);
							
							// Placeholders for when no status payload is available: the state
							// reads DISCONNECTED and every other field shows a dash.
							String statusDescription = MachineState.DISCONNECTED.toString();
							String connectionType = "-";
							String engineVersion = "-";
							String engineRunning = "-";
							String eventFirst = "-";
							String eventLast = "-";
							String eventCount = "-";
							String totalCount = "-";
							String successfulCount = "-";
							String failedCount = "-";
				
							
							// The connection type text is looked up in the page properties under
							// the name of the job's final state.
							if (null != status.getFinalState()) {
								connectionType = prop.getProperty(status.getFinalState().toString());
							}					
	
							NonCachingImage image = new NonCachingImage("icon", new ContextRelativeResource("/img/status_stopped.png"));
							
							// Fills the fields only when the job carries a payload with a status
							// message. This call also sets gsjResult, which the following lines
							// read.
							if (checkStatusMessageExists(statusOpt)) {
								statusDescription = gsjResult.getStatusMessage().getDescription();				
								engineVersion = gsjResult.getVersion();
								// The icon file is derived from the state text. For example, a
								// description of Stopped gives /img/status_stopped.png, which is
								// the same image as the default.
								image = new NonCachingImage("icon", new ContextRelativeResource("/img/status_"+statusDescription.toLowerCase()+".png"));	
								// Reads the job's payload directly. Here it is the same object as
								// gsjResult, because status came from statusOpt.
								engineRunning = status.getPayload().getStatusMessage().getActiveSince();
								eventFirst = String.valueOf(gsjResult.getFirstEvent());
								eventLast = String.valueOf(gsjResult.getLastEvent());
								eventCount = String.valueOf(gsjResult.getEventcount());
								totalCount = gsjResult.getStatusMessage().getTotalCount();
								successfulCount = gsjResult.getStatusMessage().getSuccessfulCount();
								failedCount = gsjResult.getStatusMessage().getFailedCount();						
							}				
	
							item.add(new Label("labelEngineName", Model.of(prop.getProperty("name"))));
							item.add(new Label("labelEngineConnection", Model.of(prop.getProperty("connection"))));
							item.add(new Label("labelEngineConnectionType", Model.of(prop.getProperty("finalState"))));
							item.add(new Label("labelEngineVersion", Model.of(prop.getProperty("version"))));
							item.add(new Label("labelEngineState", Model.of(prop.getProperty("engineState"))));
							item.add(new Label("labelEngineRunning", Model.of(prop.getProperty("firstEventTimestamp"))));					
							
							item.add(new Label("engineName", engine.getEngineName()));
							item.add(new Label("engineConnection", engine.getHostname() + ":" + engine.getPort()));
							item.add(new Label("engineConnectionType", connectionType));
							item.add(new Label("engineVersion", engineVersion));
							item.add(new Label("engineState", statusDescription));
							item.add(new Label("engineRunning", engineRunning));					
							
							item.add(image);
							
							item.add(new Label("labelDocumentCount", Model.of(prop.getProperty("docsTotal"))));
							item.add(new Label("labelDocumentSuccess", Model.of(prop.getProperty("docsSuccess"))));
							item.add(new Label("labelDocumentFailed", Model.of(prop.getProperty("docsFailed"))));					
							
							item.add(new Label("documentCount", totalCount));
							item.add(new Label("documentSuccess", successfulCount));
							item.add(new Label("documentFailed", failedCount));
							
							AjaxFallbackLink engineEvents = new AjaxFallbackLink("engineEvents", Model.of(prop.getProperty("events"))) {
								@Override
								public void onClick(AjaxRequestTarget target) {
									// Stops the timer refreshes before navigating away, then
									// passes this engine's id as the page parameter id.
									removeTimerBehaviour(target);
									PageParameters param = PageParameterHelper.fromPair("id", String.valueOf(engine.getId()));
									setResponsePage(EngineEvents.class, param);								
								}
							};				
							item.add(engineEvents);				
		
							AjaxFallbackLink engineControl = new AjaxFallbackLink("engineControl", Model.of(prop.getProperty("manage"))) {
								@Override
								public void onClick(AjaxRequestTarget target) {
									removeTimerBehaviour(target);
									PageParameters param = PageParameterHelper.fromPair("id", String.valueOf(engine.getId()));									
									setResponsePage(EngineControl.class, param);
								}
							};	
							// The manage link stays hidden unless controlButtonAllowed passes.
							// That check relies on the status field set at the top of this row.
							engineControl.setVisible(false);
							// This per-row user lookup decides the edit and delete links.
							// controlButtonAllowed instead uses the user field loaded in the
							// constructor.
							User user = userDao.getUserByLoginName(session.getUsername());
							
							if (controlButtonAllowed(statusOpt)){
								engineControl.setVisible(true);
							}
							
							item.add(engineControl);		
							
							AjaxFallbackLink engineEdit = new AjaxFallbackLink("engineEdit", Model.of(prop.getProperty("config"))) {
								@Override
								public void onClick(AjaxRequestTarget target) {
									removeTimerBehaviour(target);
									PageParameters param = PageParameterHelper.fromPair("id", String.valueOf(engine.getId()));									
									setResponsePage(EngineEdit.class, param);
								}
							};	
							if (!user.getAuthorities().contains("ROLE_INSTANCEMANAGER"))
								engineEdit.setVisible(false);
		
							item.add(engineEdit);		
							
							AjaxFallbackLink engineDelete = new AjaxFallbackLink("engineDelete", Model.of(prop.getProperty("delete"))) {
								@Override
								public void onClick(AjaxRequestTarget target) {
									// Remembers the engine, puts its name into the confirm text at
									// the {enginename} placeholder, re-renders the engine table
									// and opens the dialog.
									removeTimerBehaviour(target);
									tagEngineToDelete(engine);
									confirm.setMessage(prop.getProperty("confirmDeleteEngine").replace("{enginename}", engine.getEngineName()));
									target.add(engineTable);
									confirm.show(target);								
								}
							};						
							if (!user.getAuthorities().contains("ROLE_INSTANCEMANAGER"))
								engineDelete.setVisible(false);
							item.add(engineDelete);
							
							// By default the label shows the loading text. A job exception message
							// replaces it with the property of that name.
							Label connectionError = new Label("connectionError", Model.of(prop.getProperty("loading")));
							
							if (null != status.getExceptionMessage()) {
								connectionError = new Label("connectionError", Model.of(prop.getProperty(status.getExceptionMessage())));
							}
							
							// The label is hidden only when a status message exists and its state
							// is not DISCONNECTED. It therefore stays visible while loading, on
							// error and when disconnected.
							if (checkStatusMessageExists(statusOpt) && !gsjResult.getStatusMessage().getDescription().equals(MachineState.DISCONNECTED.toString())) {
								connectionError.setVisible(false);
							}								
							else {
								connectionError.setVisible(true);
							}
							item.add(connectionError);	
						} 
						catch (Exception ex){
							// Any failure in this row is logged and the service cache is cleared
							// before the row is hidden.
							log.error("Error while populating engine table: " + ex.getMessage(), ex);
							if (null != engines)
								engines.invalidateCache();
							// the row is left out until the next refresh; a new page would fail the same way
							item.setVisible(false);
						}				
					}	
		};				
		
		return engineListView;
	}	
	
	private DataView<Event> getEventList(){
			
		addEventTableHead();		

		// Shows at most ten rows per page. The provider supplies the same latest events whatever
		// page is requested.
		eventListView = new DataView<Event>("eventListView", eventDataProvider, ROWS_PER_PAGE)
		{
			@Override
			protected void populateItem(Item<Event> item)
			{
				final Event event = item.getModelObject();
				// Requires every event to carry a timestamp and an engine.
				String time = dateFormat.format(event.getTimestampCal().getTime());
				item.add(new Label("engine2", event.getEngine().getEngineName()));
				String level = event.getSeverityDescription();
				Label labelLevel = new Label("level", level);
				// Appends a class made of text- followed by the colour EngineEvents gives for the
				// severity, separated from existing classes by a space.
				labelLevel.add(new AttributeAppender("class", new Model("text-" + EngineEvents.getColor(level)), " "));				
				item.add(labelLevel);
				item.add(new Label("messages", event.getMessage()));
				item.add(new Label("timestamp", time));
			}
		};

		eventListView.setOutputMarkupId(true);
		return eventListView;									
	}

	private void addEngineTableHead(){
		
		engineTable.add(new Label("labelEngine", Model.of(prop.getProperty("engine"))));
		engineTable.add(new Label("labelDocuments", Model.of(prop.getProperty("documentCount"))));
		engineTable.add(new Label("labelEvents", Model.of(prop.getProperty("events"))));		
	}		

	private void addEventTableHead(){
		
		eventTable.add(new Label("labelLevel", Model.of(prop.getProperty("severity"))));
		eventTable.add(new Label("labelEngine2", Model.of(prop.getProperty("engine"))));
		eventTable.add(new Label("labelMessages", Model.of(prop.getProperty("message"))));
		eventTable.add(new Label("labelTimestamp", Model.of(prop.getProperty("timestamp"))));		
	}	
	
	private ConfirmDialog getConfirm(){			
		// The dialog starts with an empty model. The delete link sets its message for the chosen
		// engine before opening it.
		confirm = new ConfirmDialogWithParameter("confirmDelete", new Model(), new Model(prop.getProperty("confirmDelete")));
		//add custom listener
        confirm.addConfirmListener(new ConfirmListener() {
			@Override
			public void confirmTrue() {
				deleteEngine();
				//reload page
				setResponsePage(EngineManage.class);
			}
			@Override
			public void confirmFalse() {	
				setResponsePage(EngineManage.class, getPageParameters());
			}
		});
		confirm.setOutputMarkupId(true);		
		// A fixed markup id lets the page markup address the dialog as confirmDelete.
		confirm.setMarkupId("confirmDelete");
		return confirm;
	}
	
	private void tagEngineToDelete(Engine engine){
		this.engineDelete = engine;
	}	

	private void deleteEngine(){	
		// Deletes the engine tagged by the last delete click, then clears the service cache and
		// fetches the job list again. The returned list is discarded.
		engineDao.delete(this.engineDelete);
		engines.invalidateCache();
		engines.getStatusJobList();
	}
	/**
	 * Returns true when a job is present and both its payload and that payload's status message
	 * are non-null. Whenever a job is present, gsjResult is left holding its payload, even if the
	 * result is false.
	 */
	private boolean checkStatusMessageExists(Optional<GetStatusJob> statusOpt) {
		boolean result = false;
		if (statusOpt.isPresent()) {
			gsjResult = statusOpt.get().getPayload();
			if (null != gsjResult && null != gsjResult.getStatusMessage())
				result = true;
		}
		
		return result;
	}
	
	private boolean controlButtonAllowed(Optional<GetStatusJob> statusOpt) {
		boolean result = false;
		
		// Requires ROLE_CONTROLLER, an executed job, a status message and a state other than
		// DISCONNECTED. The checks run left to right and stop at the first failure, so gsjResult
		// is set before its message is read.
		if (user.getAuthorities().contains("ROLE_CONTROLLER") &&
				status.isExecuted() &&
				checkStatusMessageExists(statusOpt) &&
				!gsjResult.getStatusMessage().getDescription().equals(MachineState.DISCONNECTED.toString()))
			result = true;
		
		return result;
	}
	
	/**
	 * Only clears updateAllowed. The timer behaviours stay attached and the target is not used.
	 */
	private void removeTimerBehaviour(AjaxRequestTarget target) {
		updateAllowed = false;
	}

	/**
	 * Ajax timer that adds its container to every timer response so the container re-renders, but
	 * only while updateAllowed is true.
	 */
	class TimerBehaviour extends AbstractAjaxTimerBehavior {

		private final WebMarkupContainer container;

		public TimerBehaviour(WebMarkupContainer wmc) {
			super(Duration.seconds(PAGE_REFRESH_DURATION));
			
			this.container = wmc;
		}

		@Override
		public void onTimer(AjaxRequestTarget target) {
			if (updateAllowed)
				target.add(container);
		}
	}	
}
