/*
 * Internal error page built on Master: it shows queued feedback messages, offers a bookmarkable
 * link back to HomePage and sets HTTP status 500 on the current response.
 */
package de.sollezo.dce.webapp.pages;

import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.request.http.WebResponse;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * 500 Internal Server Error
 */
public class error500_InternalServerError extends Master
{
	public error500_InternalServerError(PageParameters parameters)
	{
		add(new FeedbackPanel("feedback"));
		add(new BookmarkablePageLink("homepagelink", HomePage.class));

		((WebResponse)getResponse()).setStatus(500);
	}
}
