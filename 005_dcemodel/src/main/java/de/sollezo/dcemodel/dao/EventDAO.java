package de.sollezo.dcemodel.dao;

import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface EventDAO {

    void saveOrUpdate(Event eve);

    void saveOrUpdateAll(List<Event> events);
    
    void delete(Event eve);

    List<Event> getAllEventsForEngine(Engine eng, boolean desc);

    List<Event> getAllEventsForEngine(Engine eng, boolean desc, Date since, int[] severities);

    Long getEventCountForEngine(Engine eng, boolean desc, int[] severities);

    Long getEventCountForEngine(Engine eng, boolean desc, Date since, Date before, int[] severities);

    List<Event> getEventsForEngine(Engine eng, int page, int pageSize, boolean descending, int[] severities);

    /**
     * Gets Events for an engine (with pagination)
     *
     * @param engine the engine
     * @param page the selected page number
     * @param pageSize the page size
     * @param descending
     * @param since Date since
     * @param before
     * @param severities
     * @return
     */
    List<Event> getEventsForEngine(Engine engine, int page, int pageSize, boolean descending, Date since, Date before, int[] severities);

    List<Event> getLatestEvents(int max, boolean descending);

    List<Event> getLatestEvents(int max, boolean descending, int[] severities);

    Long getLatestEventsCount(int severity, boolean descending, int[] severities);

    List<Event> getOlder(Calendar timestamp);

    @Deprecated
    List<Event> getOlder(Calendar timestamp, int page, int maxPage);

    List<Event> getOlder(Calendar timestamp, int severity);

    /**
     * Gets the highest eventid parameter for a specific engine and timestamp
     *
     * @param engine the engine
     * @param since the timestamp
     * @return the highest eventid
     */
    Integer getHighestEventIdFor(Engine engine, Date since);

    /**
     * Deletes all Events in a list Returns true in case of success.
     *
     * @param events
     * @return
     */
    boolean deleteAll(List<Event> events);
}
