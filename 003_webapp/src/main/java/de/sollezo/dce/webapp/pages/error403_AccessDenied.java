/*
 * Error page for denied access, built on Master: it shows queued feedback messages, links back to
 * HomePage and sets HTTP status 403 on the current response.
 */
package de.sollezo.dce.webapp.pages;

import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.request.http.WebResponse;

/**
 * Error 403 Access Denied Page
 */
public class error403_AccessDenied extends Master
{
	private static final long serialVersionUID = 1L;

	public error403_AccessDenied()
	{
		add(new FeedbackPanel("feedback"));
		add(new BookmarkablePageLink("homepagelink", HomePage.class));

		((WebResponse)getResponse()).setStatus(403);
	}
}
