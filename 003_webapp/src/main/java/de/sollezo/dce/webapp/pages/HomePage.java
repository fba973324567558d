/*
 * Builds the start page with three support links whose addresses and texts come from resource
 * strings, and sends visitors who are not signed in to the login page.
 */
package de.sollezo.dce.webapp.pages;

import org.apache.wicket.markup.html.link.ExternalLink;

/**
 * Start page of the application.
 *
 */
public class HomePage extends Master  {


	public HomePage()
	{
		// setResponsePage does not end the constructor, so the links below are still built for a
		// visitor who is being redirected.
		if(!this.session.isSignedIn()){
			setResponsePage(Login.class);
		}
		
		setOutputMarkupId(true);
		
		ExternalLink sollezoInfoSupportEmail = new ExternalLink("sollezoInfoSupportEmail", "mailto:" + this.getString("sollezo.info.support.emailAddress"), this.getString("sollezo.info.support.emailAddress.text"));
		add(sollezoInfoSupportEmail);		
	
		ExternalLink sollezoInfoSupportDeEmail = new ExternalLink("sollezoInfoSupportDeEmail", "mailto:" + this.getString("sollezo.info.support.deMailAddress"), this.getString("sollezo.info.support.deMailAddress.text"));
		add(sollezoInfoSupportDeEmail);	
		
		ExternalLink sollezoInfoSupportUrl = new ExternalLink("sollezoInfoSupportUrl", this.getString("sollezo.info.support.url"), this.getString("sollezo.info.support.url.text"));
		add(sollezoInfoSupportUrl);			
		}		
}
