/*
 * Hibernate access to Engine entities through Spring's HibernateTemplate, with transactions
 * declared on the class. Saving flushes at once. Deleting an engine first removes its events in
 * one bulk statement and then removes the engine, within the same session.
 */
package de.sollezo.dcepersistence.dao;

import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.dao.EngineDAO;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate4.HibernateCallback;
import org.springframework.orm.hibernate4.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class EngineDAOImpl extends HibernateDaoSupport implements EngineDAO, Serializable {

	private final static Logger logger = LogManager.getLogger(EngineDAOImpl.class);

	@Override
	public void saveOrUpdate(Engine engine) {
		getHibernateTemplate().saveOrUpdate(engine);
		// flush sends the SQL immediately, so constraint errors surface inside this call instead
		// of later.
		getHibernateTemplate().flush();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Engine> getAll() {
		return (List<Engine>) getHibernateTemplate().find("SELECT e FROM Engine e");
	}

	@Override
	public void delete(final Engine engine) {
		getHibernateTemplate().execute(new HibernateCallback() {

			@Override
			public Object doInHibernate(Session session) throws HibernateException {
				// The bulk HQL delete runs straight against the database, bypassing the session's
				// objects; it clears every Event referencing the engine so the engine row is no
				// longer referenced when session.delete removes it.
				Query q = session.createQuery("delete Event e WHERE e.engine=:engine");
				q.setEntity("engine", engine);
				logger.debug("Deleting Events before deleting engine " + engine);
				int count = q.executeUpdate();
				logger.debug("Deleted " + count + " Events, now deleting engine");
				session.delete(engine);
				session.flush();
				return null;
			}
		});
	}

}
