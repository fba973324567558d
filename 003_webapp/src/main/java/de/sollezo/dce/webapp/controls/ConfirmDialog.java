/*
 * Builds a modal yes/no confirmation panel with a message label, a header label and two buttons in
 * a form. Whichever button is pressed hides the dialog, tells the single registered
 * ConfirmListener which answer was given, and re-renders the dialog's grandparent during Ajax
 * requests. Showing and hiding work in two ways. Without Ajax, a style attribute is set on the
 * panel. With Ajax, JavaScript is sent that drives the element with id "modal" and the page
 * backdrop. Subclasses reach the form, the buttons, the message and the shared property texts
 * through protected fields.
 */
package de.sollezo.dce.webapp.controls;

import de.sollezo.dce.webapp.ConfirmListener;
import de.sollezo.dce.webapp.pages.Master;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxFallbackButton;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ConfirmDialog extends Panel
{

	static final Logger	log	= LogManager.getLogger(ConfirmDialog.class);
	/**
	 * Static, so it is shared by every dialog instance. Each constructor call overwrites it with
	 * Master.prop.
	 */
	protected static Properties prop;
	
	protected Form  form;
	 
	private Label header;
	private ConfirmListener confirmListener;
	protected Button yes ;
	protected Button no;
	protected Label message;


	/**
	 * Transient because an Ajax target belongs to a single request and must not be serialized with
	 * the page.
	 */
	private transient AjaxRequestTarget target = null;
	
	public ConfirmDialog(final String id){
		// Empty models let the dialog render before any text is supplied.
		this(id, new Model(""), new Model(""));
	}
	
	public ConfirmDialog(final String id, final IModel message){
		this(id, message, new Model(""));
	}
	
	public ConfirmDialog(final String id, final IModel message, final IModel header){
		super(id);
		
		this.message = new Label("message", message);
		this.header = new Label("header", header);

		form = new Form("buttons");
		prop = Master.prop;
		// When JavaScript is off, the fallback button calls onSubmit with a null target, so close
		// does nothing and the page renders anew.
		yes = new AjaxFallbackButton("yes", form) {
			
			protected void onSubmit(final AjaxRequestTarget ajaxTarget, final Form<?> form) {
				
				close(ajaxTarget);
				
				// The dialog closes first, then the listener runs, so a listener that sets a new
				// response page still sees the dialog as closed.
				if (confirmListener != null)
					confirmListener.confirmTrue();

				if (ajaxTarget != null)
					ajaxTarget.add(this.getParent().getParent());
			}
		};
	
		no = new AjaxFallbackButton("no", form) {
			
			protected void onSubmit(final AjaxRequestTarget ajaxTarget, final Form<?> form) {
				
				close(ajaxTarget);
				
				if (confirmListener != null)
					confirmListener.confirmFalse();
				
				
				if (ajaxTarget != null)
					ajaxTarget.add(this.getParent().getParent());
			}
		};

		form.add(no);
		form.add(yes);
		
		add(this.message);
		add(this.header);
		add(form);

		// A markup id is needed so that show(AjaxRequestTarget) can add this panel to an Ajax
		// target.
		setOutputMarkupId(true);
	}
	
	public Label getMessage()
	{
		return message;
	}
	public Label getHeader()
	{
		return header;
	}

	public Button getNo()
	{
		return no;
	}
	
	public Button getYes()
	{
		return yes;
	}

	public ConfirmListener getConfirmListener()
	{
		return confirmListener;
	}
	
	public void addConfirmListener(ConfirmListener listener)
	{
		// Only one listener is kept, so each call replaces the previous one.
		confirmListener = listener;
	}

	public void setMessage(final Label message)
	{
		// Swaps the component in the page tree first, then updates the field, so later calls act
		// on the label that is really shown.
		this.message.replaceWith(message);
		this.message = message;
	}
	
	public final void close(){
		// Without Ajax, visibility comes from an inline style. Each call adds another modifier,
		// and the last one for "style" takes effect.
		add(new AttributeModifier("style", "display:none;"));
	}
	public final void close(final AjaxRequestTarget ajaxTarget){
		//appending 2 javascript codes to hide modal window; without Ajax the page is rendered anew
		if (null != ajaxTarget) {
			// Hides both the dialog element and the dimmed backdrop. Hiding only the dialog would
			// leave the page covered.
			ajaxTarget.appendJavaScript("$('#modal').hide();");
			ajaxTarget.appendJavaScript("$('.modal-backdrop').hide();");
		}
	}
	public void show(){
		add(new AttributeModifier("style", "display:block;"));
	}
	public void show(final AjaxRequestTarget ajaxTarget){
		// The selector picks the element with id "modal" inside this panel's Ajax region and opens
		// it as a modal.
		ajaxTarget.appendJavaScript("$('#"+getAjaxRegionMarkupId() +" > #modal').modal('show');");
		// The target is kept so the panel itself is re-rendered in the same Ajax response.
		this.target = ajaxTarget;
		
		if (this.target != null)
			this.target.add(this);
	}
}
