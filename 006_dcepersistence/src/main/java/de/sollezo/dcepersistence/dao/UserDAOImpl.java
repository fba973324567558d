/*
 * Hibernate access to User entities through Spring's HibernateTemplate, with transactions declared
 * on the class: lookup by id or login name, listing, saving and deleting.
 */
package de.sollezo.dcepersistence.dao;

import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.orm.hibernate4.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class UserDAOImpl extends HibernateDaoSupport implements UserDAO, Serializable {

	@Override
	public void deleteUser(User user) {
		getHibernateTemplate().delete(user);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<User> getAllUsers() {
		return (List<User>) getHibernateTemplate().find("SELECT u FROM User u");
	}

	@Override
	public User getUserById(Serializable id) {
		// HibernateTemplate.get returns null when no user has this id.
		return (User) getHibernateTemplate().get(User.class, id);
	}

	@Override
	public void saveOrUpdateUser(User user) {
		getHibernateTemplate().saveOrUpdate(user);
	}

	@SuppressWarnings("unchecked")
	@Override
	public User getUserByLoginName(String loginName) {
		// The login name is bound as a named parameter. Without ORDER BY, duplicate login names
		// leave unspecified which user is returned; none gives null.
		List<User> res = (List<User>) getHibernateTemplate().findByNamedParam(
				"SELECT u FROM User u WHERE u.loginName=:username", "username", loginName);
		return res.isEmpty() ? null : res.get(0);
	}

}
