/*
 * Shows one engine's events as a paged table, filtered by severity level and by a date range taken
 * from the page parameters. The constructor finds the engine from the "id" parameter and builds
 * the filter form. It also builds a data provider that passes the parsed filters to EventDAO for
 * both the row query and the count query, and a DataView with a paging navigator. The filter
 * buttons do not filter in place: they reload this page with new parameters. An Ajax timer
 * re-renders the table and navigator every few seconds.
 */
package de.sollezo.dce.webapp.pages;

import com.googlecode.wicket.kendo.ui.form.datetime.DateTimePicker;

import de.sollezo.dce.webapp.controls.CustomAjaxPagingNavigator;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.FilterLevels;
import de.sollezo.dcemodel.dao.EngineDAO;
import de.sollezo.dcemodel.dao.EventDAO;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.RestartResponseException;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.EnumChoiceRenderer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.markup.repeater.data.IDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.string.StringValue;
import org.apache.wicket.util.time.Duration;

public class EngineEvents extends Master
{
	@SpringBean
	private EngineDAO engineDao;

	@SpringBean
	private EventDAO eventDao;
    
    private Engine engine;
    
    private static final Logger log = LogManager.getLogger(EngineEvents.class);
    
    private static final int ROWS_PER_PAGE = 15;
    private static final int FIRST_PAGE = 0;
    
    private final SimpleDateFormat dateFormat;
    
    /**
     * Interval in seconds between Ajax refreshes of the event table and navigator.
     */
    private static final int PAGE_REFRESH_DURATION = 5;
    
    private DropDownChoice<FilterLevels> filterLevel;
    private Button filterApply;
    private DataView<Event> eventListView;
    protected DateTimePicker dateFieldBefore;
    protected DateTimePicker dateFieldAfter;
    private Form form;
    private final WebMarkupContainer eventTable;
    /**
     * The timer behaviour re-renders only while this is true.
     */
    boolean updateAllowed = true;
    private Button reset;
    
    private CustomAjaxPagingNavigator navigator;
    private IDataProvider<Event> dataProvider;
    
    public EngineEvents(final PageParameters param)
    {    	
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        
        // Sets the engine field as a side effect; it stays null when no engine id matches, which
        // triggers the redirect below.
        getEngine(param.get("id"));
        if (null == engine) {
            throw new RestartResponseException(EngineManage.class);
        }

        
        // create column headers
        eventTable = new WebMarkupContainer("eventTable");
        eventTable.add(new Label("labelLevel", Model.of(prop.getProperty("severity"))));
        eventTable.add(new Label("labelSource", Model.of(prop.getProperty("source"))));
        eventTable.add(new Label("labelMessage", Model.of(prop.getProperty("message"))));
        eventTable.add(new Label("labelTimestamp", Model.of(prop.getProperty("timestamp"))));
                
        filterApply = new Button("filterApply") {
        	
			@Override
			public void onSubmit() 
			{
				// reloads the page with the selected filters as page parameters
				PageParameters newparams = param.set("level", filterLevel.getModelObject().ordinal());
				// getConvertedInput is null when the picker has no usable input, and then no date
				// parameter is set; dates travel as epoch milliseconds.
				if (null != dateFieldBefore.getConvertedInput())
				{
					newparams = newparams.set("dateBefore", dateFieldBefore.getConvertedInput().getTime());
				}
				
				if (null != dateFieldAfter.getConvertedInput())
				{
					newparams = newparams.set("dateAfter", dateFieldAfter.getConvertedInput().getTime());
				}
				
				setResponsePage(EngineEvents.class, newparams);
			}
		};
		
		final StringValue level = param.get("level");
		final StringValue dateBefore = param.get("dateBefore");
		final StringValue dateAfter = param.get("dateAfter");
		
		int filter;
		// The level parameter is a FilterLevels ordinal; a missing or empty value gives 0.
		if (!level.isNull() && !level.isEmpty())
		{
			 filter = level.toInt();
		}
		else
		{
			 filter = 0;
		}
		
		Date realDateBefore;
		if (!dateBefore.isNull() && !dateBefore.isEmpty())
		{
			// The parameter holds epoch milliseconds written by filterApply, e.g. "1000" becomes a
			// Date one second after the epoch.
			realDateBefore = new Date(dateBefore.toLong());
		}
		else
		{
			realDateBefore = null;
		}
		
		Date realDateAfter;
		if (!dateAfter.isNull() && !dateAfter.isEmpty())
		{
			realDateAfter = new Date(dateAfter.toLong());
		}
		else
		{
			realDateAfter = null;
		}
		
		// Without a date parameter the picker shows the current time, but the query still gets
		// null for that bound.
		dateFieldBefore = new DateTimePicker("dateFieldBefore", Model.of((null != realDateBefore ? realDateBefore : new Date())), "dd.MM.yyyy", "HH:mm:ss");
		dateFieldAfter= new DateTimePicker("dateFieldAfter", Model.of((null != realDateAfter ? realDateAfter : new Date())), "dd.MM.yyyy", "HH:mm:ss");		
		
		// Ordinal 0 selects NONE; any other value indexes the enum, e.g. level=2 selects
		// FilterLevels.values()[2], and an ordinal past the last constant throws.
		filterLevel = new DropDownChoice<FilterLevels>("filterLevel", new Model(filter != 0 ? FilterLevels.values()[filter] : FilterLevels.NONE), (Arrays.asList(FilterLevels.values())), new EnumChoiceRenderer<FilterLevels>(EngineEvents.this));
		
		dataProvider = new IDataProvider<Event>() {
			
			// event count cached for one request, -1 until queried
			private long size = -1;

			@Override
			public Iterator<? extends Event> iterator(long first, long count) {
								
				// The row query receives the same false flag, dates and level array as the count
				// query in size(), so page count and page contents agree; the long offsets are
				// narrowed to int.
				final List<Event> events = eventDao.getEventsForEngine(engine, (int) first, (int) count, false, realDateBefore, realDateAfter, FilterLevels.getArray(FilterLevels.values()[filter]));
			      
				return events.iterator();
			}

			@Override
			public long size() {
				
				// Returns the cached count when set; otherwise it queries the DAO once and stores
				// the result.
				long res = ((size == -1) ? eventDao.getEventCountForEngine(engine, false, realDateBefore, realDateAfter, FilterLevels.getArray(FilterLevels.values()[filter])) : size);
				size = res;
				
				return res;
			}

			@Override
			public IModel<Event> model(Event event) {
				
				return new Model<Event>(event);
			}

			@Override
			public void detach() {
				// Wicket calls detach at the end of each request, so every timer refresh or page
				// change counts the events again.
				size = -1;
			}
			
		};
		
		reset = new Button("reset") {
			
			@Override
			public void onSubmit() 
			{
				// reloads the page without filters, keeping only the engine id
				setResponsePage(EngineEvents.class, new PageParameters().add("id", param.get("id")));
			}
		};
				
        // Must run after dataProvider is assigned, because the DataView takes the provider when it
        // is built; the navigator created below in turn needs eventListView.
        eventTable.add(getEventList());

        // Ajax refreshes replace components by markup id, so the timer's target.add(container)
        // needs this id in the output.
        eventTable.setOutputMarkupId(true);
        
        eventTable.add(new TimerBehaviour(eventTable));
        
        form = new Form("form");
        add(eventTable);
        form.add(reset);
        form.add(filterApply);                
        form.add(dateFieldAfter);
        form.add(dateFieldBefore);
        form.add(filterLevel);
        
        navigator = new CustomAjaxPagingNavigator("navigator", eventListView);
        add(navigator);
        add(form);
    }

    private DataView<Event> getEventList()
    {   
        // Setup a dataview
        eventListView = new DataView<Event>("eventListView", dataProvider, ROWS_PER_PAGE) {

            @Override
            protected void populateItem(final Item<Event> item)
            {
            	final Event event = item.getModelObject();
                final String time = dateFormat.format(event.getTimestampCal().getTime());
                final String level = event.getSeverityDescription();
                final Label labelLevel = new Label("level", level);
                // Appends a CSS class derived from the severity text, e.g. "Warning" gives
                // "text-orange".
                labelLevel.add(new AttributeAppender("class", new Model<String>("text-" + getColor(level)), " "));

                item.add(labelLevel);
                item.add(new Label("source", event.getModuleDescription()));
                item.add(new Label("message", event.getMessage()));
                item.add(new Label("timestamp", time));
            }
        };
        
        return eventListView;
    }
    
    /**
     * Loads every engine and compares ids in a loop; if several match, the last one is kept.
     */
    private void getEngine(final StringValue searchID)
    {
    	final List<Engine> allEngines = engineDao.getAll();
    	for (Engine currentEngine : allEngines)
    	{
    		if (currentEngine.getId() == searchID.toLong())
    		{
    			engine = currentEngine;
    		}
    	}    	
    }
    
    /**
     * Maps a severity description to a colour name, ignoring case: "unknown" gives grey, "fatal"
     * and "failure" give red, and "warning" gives orange. Any other text, including "information"
     * and "success", gives green. A null level throws from toLowerCase.
     */
    public static String getColor(final String level)
    {
    	final String color;
    	switch (level.toLowerCase()) {
		case "unknown":
			color = "grey";
			break;
		case "fatal":
			color = "red";
			break;
		case "failure":
			color = "red";
			break;
		case "warning":
			color = "orange";
			break;
		case "information":
		case "success":
		default:
			color = "green";
			break;
		}
    	
    	return color;
    }

	/**
	 * Periodically re-renders the given container through Ajax, with the interval fixed by
	 * PAGE_REFRESH_DURATION.
	 */
	class TimerBehaviour extends AbstractAjaxTimerBehavior
	{
        private final WebMarkupContainer container;

		public TimerBehaviour(WebMarkupContainer wmc){
			super(Duration.seconds(PAGE_REFRESH_DURATION));
			container=wmc;
		}

		@Override
		public void onTimer(AjaxRequestTarget target){
			if (updateAllowed)
			{
				// The navigator is refreshed together with the table so its page links follow the
				// event count, which is re-queried on each request.
				target.add(navigator);
				target.add(container);
			}
		}
	}
}
