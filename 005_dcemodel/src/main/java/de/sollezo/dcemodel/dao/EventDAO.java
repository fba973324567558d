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

    List<Event> getAllEventsForEngine(Engine eng, boolean filter);

    List<Event> getAllEventsForEngine(Engine eng, boolean filter, Date before, int[] skippedLevels);

    Long getEventCountForEngine(Engine eng, boolean filter, int[] skippedLevels);

    Long getEventCountForEngine(Engine eng, boolean filter, Date before, Date after, int[] skippedLevels);

    List<Event> getEventsForEngine(Engine eng, int from, int count, boolean filter, int[] skippedLevels);

    /**
     * Gets Events for an engine (with pagination)
     *
     * @param engine the engine
     * @param from the first row
     * @param count the page size
     * @param filter
     * @param before Date before
     * @param after
     * @param skippedLevels
     * @return
     */
    List<Event> getEventsForEngine(Engine engine, int from, int count, boolean filter, Date before, Date after, int[] skippedLevels);

    List<Event> getLatestEvents(int max, boolean filter);

    List<Event> getLatestEvents(int max, boolean filter, int[] skippedLevels);

    Long getLatestEventsCount(int max, boolean filter, int[] skippedLevels);

    List<Event> getOlder(Calendar timestamp);

    @Deprecated
    List<Event> getOlder(Calendar timestamp, int startOffset, int maxCount);

    List<Event> getOlder(Calendar timestamp, int maxCount);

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
