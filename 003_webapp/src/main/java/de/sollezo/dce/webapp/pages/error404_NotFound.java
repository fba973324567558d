/*
 * Not-found page built on Master: it offers only a link back to HomePage and marks the current
 * response with HTTP status 404.
 */
package de.sollezo.dce.webapp.pages;

import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.request.http.WebResponse;

/**
 * 404 - NotFound Error
 */
public class error404_NotFound extends Master
{
	private static final long serialVersionUID = 1L;

	public error404_NotFound()
	{
		add(new BookmarkablePageLink("homepagelink", HomePage.class));

		((WebResponse)getResponse()).setStatus(404);
	}
}
