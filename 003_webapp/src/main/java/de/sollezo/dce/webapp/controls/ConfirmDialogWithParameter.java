/*
 * Extends the confirmation dialog with a string parameter that the caller attaches when opening
 * the dialog and reads back later, and with a way to replace the message text by a plain string.
 */
package de.sollezo.dce.webapp.controls;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

public class ConfirmDialogWithParameter extends ConfirmDialog
{
	private String parameter = "";

	public ConfirmDialogWithParameter(String id, IModel message, IModel header){
		super(id, message, header);
	}

	public void show(final AjaxRequestTarget ajaxTarget, final String parameter)
	{
		// Stored before showing, so a listener that runs on the button press can read it through
		// getParameter.
		this.parameter = parameter;
		show(ajaxTarget);
	}
	
	public String getParameter()
	{
		// A null passed to show is turned into "", so callers never get null.
		if (null==parameter)
			parameter = "";
		return parameter;
	}
	
	public void setMessage(String msg)
	{
		// The new label reuses the old wicket id, so it binds to the same markup element.
		Label labelTemp = new Label(super.message.getId(), msg);
		super.message.replaceWith(labelTemp);
		super.message = labelTemp;
		add(super.message);
	}
}
