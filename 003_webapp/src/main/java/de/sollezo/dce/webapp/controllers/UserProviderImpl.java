/*
 * Serves the full user list to a sortable Wicket table. The users are loaded once, when Spring
 * finishes injecting the bean, and the default sort is set at the same point. Each page request
 * copies that cached list, sorts it with the provider's current sort property and direction, and
 * returns an iterator over the requested slice. The size reported is the size of the cached list,
 * so it matches what the pages are cut from.
 */
package de.sollezo.dce.webapp.controllers;

import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class UserProviderImpl extends SortableDataProvider implements UserProvider, InitializingBean
{

	private List<User> list = null;
	private final SortableDataProviderComparator comparator = new SortableDataProviderComparator();

	@Autowired 
	private UserDAO userDao;
	private static final Logger log = LogManager.getLogger(UserProviderImpl.class);
	
	//initialize
	public void afterPropertiesSet() throws Exception{
		// Tables start sorted by login name, ascending, until the user picks another column.
		setSort("loginName", SortOrder.ASCENDING);
		// The list is read once per instance. Users added later do not appear until a new provider
		// is created.
		list = userDao.getAllUsers();
	}

	@Override
	public IModel<User> model(Object object){
		if (null==object)
			return null;
		if (!(object instanceof User))
			return null;
		return Model.of((User) object);
	}

	// compares the users' values of the sort property, missing values first
	class SortableDataProviderComparator implements Comparator<User>, Serializable
	{
		@Override
		public int compare(final User o1, final User o2) {
			// Reads the sort property from each user by its property path, so any sortable column
			// works without extra code here.
			Comparable v1 = new PropertyModel<Comparable>(o1, getSort().getProperty().toString()).getObject();
			Comparable v2 = new PropertyModel<Comparable>(o2, getSort().getProperty().toString()).getObject();

			// Null sorts before any value. For example, comparing (null, "a") gives -1, (null,
			// null) gives 0 and ("b", "a") gives a positive result.
			int result = null == v1 ? (null == v2 ? 0 : -1) : (null == v2 ? 1 : v1.compareTo(v2));

			// Descending order flips the sign, so nulls then come last.
			if (!getSort().isAscending())
				result = -result;

			return result;
		}	
	}

	@Override
	public Iterator<User> iterator(long first, long count){
		// Sorts a copy, so the cached list keeps its load order and the sort can change between
		// requests.
		List<User> newList = new ArrayList<User>(list);
		Collections.sort(newList, comparator); 
		// Returns the slice [first, first+count). For example, first=20 and count=10 yields the
		// sorted positions 20 to 29.
		return newList.subList((int)first, (int)(first+count)).iterator();
	}

	@Override
	public long size()
	{
		return list.size();
	}
}
