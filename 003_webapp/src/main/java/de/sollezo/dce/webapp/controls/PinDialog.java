/*
 * Turns the confirmation dialog into a PIN prompt. The button texts become "ok" and "cancel" from
 * the shared properties, and a password field is added to the dialog's form. getPin reads that
 * field after submit.
 */
package de.sollezo.dce.webapp.controls;

import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class PinDialog extends ConfirmDialog
{
	private PasswordTextField pinEntry;
	
	public PinDialog(String id, IModel message, IModel header)
	{
		super(id, message, header);
	
		// fix default values for this specialized usage
		no.setDefaultModel(Model.of(prop.getProperty("cancel")));
		// Relies on prop having been set by the super constructor from Master.prop.
		yes.setDefaultModel(Model.of(prop.getProperty("ok")));

		// Starts empty. Not required, so an empty submit still reaches the yes handler, and getPin
		// may then return an empty or null value.
		pinEntry = new PasswordTextField("pinEntry", Model.of(""));
		pinEntry.setRequired(false);
		form.add(pinEntry);
	}
	
	public String getPin()
	{
		return pinEntry.getModelObject();
	}
}
