/*
 * Hibernate access to Event entities: saving, deleting, and read queries filtered by engine, age
 * and severity, with paging. Most queries are HQL strings assembled from fragments for date
 * bounds, skipped severities and the shared FILTER message exclusion, all written against the
 * alias ev. Date bounds are inlined as timestamp literals, while the engine is bound as a named
 * parameter. Engine-bound paged queries run inside HibernateTemplate callbacks and attach the
 * engine through getManagedEngine, and capped queries use a fresh limitedTemplate. getOlder and
 * deleteAll serve batch cleanup, the latter in a session and transaction of its own.
 */
package de.sollezo.dcepersistence.dao;

import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.dao.EventDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate4.HibernateCallback;
import org.springframework.orm.hibernate4.HibernateTemplate;
import org.springframework.orm.hibernate4.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class EventDAOImpl extends HibernateDaoSupport implements EventDAO, Serializable {

	/**
	 * When set, saveOrUpdateAll stores each event 2000 extra times as new rows. It is false by
	 * default and can only be changed from this package.
	 */
	static boolean FILL_DB = false;

	private final static Logger logger = LogManager.getLogger(EventDAOImpl.class);

	/**** statische Filterinformationen ****/
	public static final String FILTER = (""
			// IM Nachrichten Filtern
			+ "ev.message NOT LIKE '%hat sich erfolgreich%' AND ev.message NOT LIKE '%hat eine Netzwerkverbindung zum Autosigner hergestellt.%' ");

	@Override
	public void saveOrUpdate(Event event) {
		getHibernateTemplate().saveOrUpdate(event);
	}

	@Override
	public void delete(Event event) {
		getHibernateTemplate().delete(event);
	}

	@Override
	public boolean deleteAll(List<Event> events) {
		boolean res = false;

		Session sess = null;
		Transaction trans = null;
		try {
			HibernateTemplate templ = getHibernateTemplate();
			// Opens a separate session and transaction instead of the Spring-managed one, so the
			// batch is committed here regardless of any transaction the caller runs; events loaded
			// elsewhere arrive detached, which Session.delete accepts.
			sess = templ.getSessionFactory().openSession();
			trans = sess.beginTransaction();
			// deleted in the session whose transaction is committed or rolled back here
			for (Event event : events) {
				sess.delete(event);
			}
			trans.commit();
			res = true;
		} catch (HibernateException | DataAccessException e) {
			res = false;
			if (null != trans)
				trans.rollback();
		} finally {
			if (null != sess) {
				sess.close();
			}
		}

		return res;
	}

	/**
	 * Returns an empty list for a null engine. A non-zero maxResults on the shared template would
	 * cut this "all" query short, so it is logged as an error, but the query still runs. Results
	 * come newest first, with equal timestamps ordered by eventId descending.
	 */
	public List<Event> getAllEventsForEngine(Engine engine, boolean filter) {
		if (null == engine)
			return new ArrayList<Event>();

		int max = getHibernateTemplate().getMaxResults();
		if (max != 0) logger.error("Wrong Max Results setting:" + max);

		// FILTER ends with a space, which keeps it apart from ORDER BY; the % on both sides of
		// each LIKE drops any message containing either phrase.
		@SuppressWarnings("unchecked")
		List<Event> result = (List<Event>) getHibernateTemplate().findByNamedParam(
				"SELECT ev FROM Event ev WHERE ev.engine.id=:engineId " + (filter ? "AND " + FILTER : "") + "ORDER BY ev.timestamp DESC, ev.eventId DESC",
				"engineId", engine.getId());
		return result;
	}

	public List<Event> getAllEventsForEngine(Engine engine, boolean filter, Date before,
			int[] skippedLevels) {
		if (null == engine)
			return new ArrayList<Event>();

		int max = getHibernateTemplate().getMaxResults();
		if (max != 0) logger.error("Wrong Max Results setting:" + max);

		// The before bound is strict and inlined as a java.sql.Timestamp literal in yyyy-mm-dd
		// hh:mm:ss.fffffffff form. Each skipped level adds one clause, e.g. {1, 3} gives " AND NOT
		// ev.severity=1 AND NOT ev.severity=3".
		StringBuilder sb = new StringBuilder();
		// Bis Datum filtern
		if (null != before) sb.append(" AND ev.timestamp < '")
				.append(new java.sql.Timestamp(before.getTime()).toString()).append("'");

		// Nicht anzeigen IDs
		if (null != skippedLevels) for (int skp : skippedLevels)
			sb.append(" AND NOT ev.severity=").append(skp);

		@SuppressWarnings("unchecked")
		List<Event> result = (List<Event>) getHibernateTemplate().findByNamedParam(
				"SELECT ev FROM Event ev WHERE ev.engine.id=:engineId " + sb.toString()
						+ (filter ? " AND " + FILTER : "") + "ORDER BY ev.timestamp DESC, ev.eventId DESC",
				"engineId", engine.getId());
		return result;
	}

	/**
	 * Runs inside a template callback so getManagedEngine can attach the engine to that session
	 * before it is bound as the entity parameter. from is a zero-based row offset and count the
	 * page size; from 20 and count 10 return the 21st to 30th event in newest-first order.
	 */
	public List<Event> getEventsForEngine(final Engine engine, final int from, final int count,
			final boolean filter, final int[] skippedLevels) {
		@SuppressWarnings("unchecked")
		List<Event> result = (List<Event>) getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException {
				StringBuilder sb = new StringBuilder();
				// Nicht anzeigen Severities
				if (null != skippedLevels) for (int skp : skippedLevels)
					sb.append(" AND NOT ev.severity=").append(skp);

				Engine e = EventDAOImpl.this.getManagedEngine(session, engine);
				String query = "SELECT ev FROM Event ev WHERE ev.engine=:engine " + sb.toString()
						+ (filter ? "AND " + FILTER : "") + "ORDER BY ev.timestamp DESC, ev.eventId DESC";
				Query q = session.createQuery(query);
				q.setParameter("engine", e);
				q.setMaxResults(count);
				q.setFirstResult(from);
				@SuppressWarnings("unchecked")
				List<Event> res = (List<Event>) q.list();
				return res;
			}
		});
		return result;
	}

	@Override
	public List<Event> getEventsForEngine(final Engine engine, final int from, final int count,
			final boolean filter, final Date before, final Date after, final int[] skippedLevels) {
		@SuppressWarnings("unchecked")
		List<Event> result = (List<Event>) getHibernateTemplate().execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException {
				// Both bounds are strict. after is applied only when before is null or after is
				// earlier than before; otherwise the lower bound is dropped and only before
				// applies.
				StringBuilder sb = new StringBuilder();
				// Bis Datum filtern
				if (null != before) sb.append(" AND ev.timestamp < '")
						.append(new java.sql.Timestamp(before.getTime()).toString()).append("'");

				// Ab Datum filtern
				if (null != after && (null == before || after.before(before))) sb.append(" AND ev.timestamp > '")
						.append(new java.sql.Timestamp(after.getTime()).toString()).append("'");

				// Nicht anzeigen IDs
				if (null != skippedLevels) for (int skp : skippedLevels)
					sb.append(" AND NOT ev.severity=").append(skp);

				Engine e = EventDAOImpl.this.getManagedEngine(session, engine);
				String query = "SELECT ev FROM Event ev WHERE ev.engine=:engine " + sb.toString()
						+ (filter ? "AND " + FILTER : "") + "ORDER BY ev.timestamp DESC, ev.eventId DESC";
				Query q = session.createQuery(query);
				q.setParameter("engine", e);
				q.setMaxResults(count);
				q.setFirstResult(from);
				@SuppressWarnings("unchecked")
				List<Event> res = (List<Event>) q.list();
				return res;
			}
		});
		return result;
	}

	/**
	 * Covers all engines, capped at fetchSize by a separate template and ordered by timestamp
	 * alone; with filter on, FILTER is joined to the module conditions by AND.
	 */
	public List<Event> getLatestEvents(int fetchSize, boolean filter) {
		HibernateTemplate limited = limitedTemplate(fetchSize);
		@SuppressWarnings("unchecked")
		List<Event> res = (List<Event>) limited.find(
				"SELECT ev FROM Event ev WHERE " + (filter ? FILTER + " AND" : "")
						+ " NOT ev.module=3 AND NOT ev.module=1"
						+ // IM Module und Autosigner rauslassen
						" ORDER BY ev.timestamp DESC");
		logger.debug("got last " + fetchSize + " Events: \n" + fetchSize);
		return res;
	}

	@Override
	public List<Event> getLatestEvents(int fetchSize, boolean filter, int[] skippedLevels) {
		StringBuilder sb = new StringBuilder();
		// Nicht anzeigen Severities
		if (null != skippedLevels) {
			// bei aktivem Filter steht bereits eine Bedingung davor
			boolean first = filter;
			// first is true whenever a condition already precedes, so only the very first clause
			// of an unfiltered query lacks AND. Example: filter off and levels {2, 4} give " NOT
			// ev.severity=2 AND NOT ev.severity=4"; with filter on, both clauses get AND.
			for (int skp : skippedLevels) {
				if (first)
					sb.append(" AND NOT ev.severity=").append(skp);
				else
					sb.append(" NOT ev.severity=").append(skp);
				first = true;
			}
		}

		// " AND" is placed before the module conditions only when FILTER or a severity clause came
		// first, so the WHERE clause never starts with AND; with neither, it begins with NOT
		// ev.module=3.
		HibernateTemplate limited = limitedTemplate(fetchSize);
		@SuppressWarnings("unchecked")
		List<Event> res = (List<Event>) limited.find(
				"SELECT ev FROM Event ev WHERE " + (filter ? FILTER : "") + sb.toString()
						+ (filter || !sb.toString().isEmpty() ? " AND" : "")
						+ " NOT ev.module=3 AND NOT ev.module=1" + // IM Module und Autosigner rauslassen
						" ORDER BY ev.timestamp DESC");
		logger.debug("got last " + fetchSize + " Events: \n" + fetchSize);
		return res;
	}

	/**
	 * Builds the same WHERE clause as getLatestEvents. COUNT(*) yields a single row, so the
	 * fetchSize limit does not bound the number: it counts every matching event, and res.get(0)
	 * reads that one row.
	 */
	@Override
	public Long getLatestEventsCount(int fetchSize, boolean filter, int[] skippedLevels) {
		StringBuilder sb = new StringBuilder();
		// Nicht anzeigen Severities
		if (null != skippedLevels) {
			// bei aktivem Filter steht bereits eine Bedingung davor
			boolean first = filter;
			for (int skp : skippedLevels) {
				if (first)
					sb.append(" AND NOT ev.severity=").append(skp);
				else
					sb.append(" NOT ev.severity=").append(skp);
				first = true;
			}
		}

		HibernateTemplate limited = limitedTemplate(fetchSize);
		@SuppressWarnings("unchecked")
		List<Long> res = (List<Long>) limited.find(
				"SELECT COUNT(*) FROM Event ev WHERE " + (filter ? FILTER : "") + sb.toString()
						+ (filter || !sb.toString().isEmpty() ? " AND" : "")
						+ " NOT ev.module=3 AND NOT ev.module=1");
		return res.get(0);
	}

	@SuppressWarnings("unchecked")
	public Integer getHighestEventIdFor(final Engine engine, Date after) {
		// The lower bound is moved back one second, so after at t ms matches timestamps above
		// t−1000; a null after uses 0, the epoch, which takes in all later timestamps.
		long d = (after == null ? 0 : after.getTime() - 1000);
		java.sql.Timestamp sqlDate = new java.sql.Timestamp(d);
		HibernateTemplate limited = limitedTemplate(1);
		List<Integer> res = (List<Integer>) limited
				.findByNamedParam(
						"SELECT MAX(ev.eventId) FROM Event ev WHERE ev.engine=:engines AND ev.timestamp>:timestamps",
						new String[] { "engines", "timestamps" },
						new Object[] { engine, sqlDate });

		logger.debug("Max eventid for engine " + engine + ": " + res);
		// MAX over no matching rows yields null, so an engine without events in range gives null
		// as well.
		if (res.isEmpty()) return null;
		if (res.size() > 1) logger.error("Query should have returned single value " + res);

		return res.get(0);
	}

	@Override
	public void saveOrUpdateAll(final List<Event> events) {
		getHibernateTemplate().execute(new HibernateCallback() {

			@Override
			public Object doInHibernate(Session session) throws HibernateException {
				// An empty list saves nothing and performs no engine check.
				if (events.isEmpty()) {
					return null;
				}
				// ggf. prüfen, ob engine gelöscht worden ist und deswegen
				// alle Events fehlschlagen
				Engine e = events.get(0).getEngine();
				// Only the first event's engine is checked; when it no longer exists, none of the
				// list is saved and the method returns after a warning.
				if (!EventDAOImpl.this.doesExist(e, session)) {
					logger.warn("Trying to save Events with non-existing Engine: " + e + "[id:"
							+ e.getId() + "]");
					return null;
				}

				for (Iterator<?> it = events.iterator(); it.hasNext();) {
					Object next = it.next();
					session.saveOrUpdate(next);
					// Clearing the id and evicting the object make each saveOrUpdate insert a
					// fresh row; an exception ends the copies for that event and is only printed.
					if (FILL_DB) try {
						if (next instanceof Event)
							for (int i = 0; i < 2000; i++) {
								Event newEvt = (Event) next;
								newEvt.setId(null);
								session.evict(newEvt);
								session.saveOrUpdate(newEvt);
							}
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}
				return null;
			}
		});
	}

	@Override
	public Long getEventCountForEngine(final Engine engine, final boolean filter,
			final int[] skippedLevels) {
		Long result = (Long) getHibernateTemplate().execute(new HibernateCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public Object doInHibernate(Session session) throws HibernateException {
				StringBuilder sb = new StringBuilder();
				// Nicht anzeigen IDs
				if (null != skippedLevels) for (int skp : skippedLevels)
					sb.append(" AND NOT ev.severity=").append(skp);

				// The engine is attached to the callback's session, but the count itself runs
				// through getHibernateTemplate. The method logs an error and returns null when no
				// row comes back.
				Engine e = EventDAOImpl.this.getManagedEngine(session, engine);
				List<Long> res = (List<Long>) getHibernateTemplate().findByNamedParam(
						"SELECT COUNT(ev) FROM Event ev WHERE ev.engine=:engine " + sb.toString()
								+ (filter ? " AND " + FILTER : ""), "engine", e);
				if (null != res && !res.isEmpty()) return res.get(0);
				logger.error("Could not get event count for engine.");
				return null;
			}
		});
		return result;
	}

	@Override
	public Long getEventCountForEngine(final Engine engine, final boolean filter, final Date before,
			final Date after, final int[] skippedLevels) {
		Long result = (Long) getHibernateTemplate().execute(new HibernateCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public Object doInHibernate(Session session) throws HibernateException {
				// Date and severity fragments follow the same rules as the date-range
				// getEventsForEngine, so both counts and pages match for the same arguments.
				StringBuilder sb = new StringBuilder();

				// Bis Datum filtern
				if (null != before) sb.append(" AND ev.timestamp < '")
						.append(new java.sql.Timestamp(before.getTime()).toString()).append("'");

				// Ab Datum filtern
				if (null != after && (null == before || after.before(before))) sb.append(" AND ev.timestamp > '")
						.append(new java.sql.Timestamp(after.getTime()).toString()).append("'");

				// Nicht anzeigen IDs
				if (null != skippedLevels) for (int skp : skippedLevels)
					sb.append(" AND NOT ev.severity=").append(skp);

				Engine e = EventDAOImpl.this.getManagedEngine(session, engine);
				List<Long> res = (List<Long>) getHibernateTemplate().findByNamedParam(
						"SELECT COUNT(ev) FROM Event ev WHERE ev.engine=:engine " + sb.toString()
								+ (filter ? " AND " + FILTER : ""), "engine", e);
				if (null != res && !res.isEmpty()) return res.get(0);
				logger.error("Could not get event count for engine.");
				return null;
			}
		});
		return result;
	}

	/**
	 * Hilfsmethode, um zu prüfen ob ein Engine noch existiert oder gelöscht worden
	 * ist
	 *
	 * @param e
	 * @param session
	 * @return
	 */
	private boolean doesExist(Engine e, Session session) {
		// session.get returns null when no Engine row has this id, which is what makes the check
		// work.
		Engine me = (Engine) session.get(Engine.class, e.getId());
		return me != null;
	}

	// a template of its own: a limit on the shared one would cut other threads' queries
	private HibernateTemplate limitedTemplate(int maxResults) {
		// Each call builds a new template over the same session factory, so the limit applies only
		// to queries run through that template.
		HibernateTemplate limited = new HibernateTemplate(getSessionFactory());
		limited.setMaxResults(maxResults);
		return limited;
	}

	private Engine getManagedEngine(Session session, Engine engine) {
		// A null id is only logged; the method goes on and hands it to session.load.
		if (engine.getId() == null)
			logger.error("Id must not be null");
		if (session.contains(engine))
			return engine;
		// session.load may return an uninitialized proxy without querying, which is enough for
		// binding the engine as a query parameter.
		return (Engine) session.load(Engine.class, engine.getId());
	}

	@Override
	/**
	 * Liefert alle Events die älter als referenceDate sind
	 * ACHTUNG: Bitte nur für maschinelle Zwecke nutzen (Maintenance Prozess o. ähnl.), da
	 * die Rückgabe sehr gross sein kann und entsprechend Last auf der DB und im
	 * Hauptspeicher erzeugt
	 *
	 * @param referenceDate
	 * @return
	 */
	public List<Event> getOlder(Calendar referenceDate) {
		// getCurrentSession needs a session bound to the thread, which the class-level
		// @Transactional provides; the result is unbounded.
		Session openSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		@SuppressWarnings("unchecked")
		List<Event> res = openSession.createQuery("FROM Event WHERE timestamp < :ts")
				.setCalendar("ts", referenceDate).list();
		return res;
	}

	@Override
	public List<Event> getOlder(Calendar referenceDate, int maxCount) {
		// Ordered by id ascending and capped at maxCount; when each returned batch is deleted
		// before the next call, as EventCleanup does, repeated calls step through all matches.
		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
		@SuppressWarnings("unchecked")
		List<Event> res = session
				.createQuery("FROM Event WHERE timestamp < :ts ORDER BY id ASC")
				.setCalendar("ts", referenceDate)
				.setMaxResults(maxCount)
				.list();
		return res;
	}

	@Override
	public List<Event> getOlder(Calendar referenceDate, int startOffset, int maxCount) {
		// Skips startOffset rows in id order: startOffset 100 with maxCount 50 returns the 101st
		// to 150th match, and deleting rows between calls shifts these positions.
		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
		@SuppressWarnings("unchecked")
		List<Event> res = session.createQuery("FROM Event WHERE timestamp < :ts ORDER BY id ASC")
				.setCalendar("ts", referenceDate)
				.setFirstResult(startOffset)
				.setMaxResults(maxCount)
				.list();
		return res;
	}
}
