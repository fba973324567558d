/*
 * Ajax paging navigator that passes its id and pageable straight to its superclass and adds
 * nothing.
 */
package de.sollezo.dce.webapp.controls;

import org.apache.wicket.ajax.markup.html.navigation.paging.AjaxPagingNavigator;
import org.apache.wicket.markup.html.navigation.paging.IPageable;

public class CustomAjaxPagingNavigator extends AjaxPagingNavigator
{
	public CustomAjaxPagingNavigator(final String id, final IPageable pageable)
	{
		super(id, pageable);
	}
}
