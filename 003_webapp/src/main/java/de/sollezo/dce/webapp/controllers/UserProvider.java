/*
 * Declares the Wicket sortable data provider for user tables: it pages through users by position
 * and count, wraps each user in a model, and reports the total count.
 */
package de.sollezo.dce.webapp.controllers;

import de.sollezo.dcemodel.User;

import java.util.Iterator;

import org.apache.wicket.extensions.markup.html.repeater.data.table.ISortableDataProvider;
import org.apache.wicket.model.IModel;

public interface UserProvider extends ISortableDataProvider
{

	public abstract Iterator iterator(long first, long count);

	public abstract IModel<User> model(Object object);

	public abstract long size();

}
