/*
 * Lists the certificates of one engine and lets the user pick the one the engine should run with.
 * The engine is found by the "id" page parameter, and the page falls back to EngineManage when
 * that id matches none. Building the list first asks the helper for the engine's status and then
 * for its certificates, so the table shows the helper's current state. Choosing a certificate
 * stores it in the helper and starts the engine on a background thread. When the engine is in
 * advanced mode and has no stored PIN, a PIN dialog is shown first, and its OK handler passes the
 * PIN on before starting the engine.
 */
package de.sollezo.dce.webapp.pages;

import de.sollezo.dce.webapp.CertsUi;
import de.sollezo.dce.webapp.ConfirmListener;
import de.sollezo.dce.webapp.EngineControlHelper;
import de.sollezo.dce.webapp.controls.PinDialog;
import de.sollezo.dceconnections.KeyUsageParser;
import de.sollezo.dcemodel.Certificate;
import de.sollezo.dcemodel.CertificateType;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.dao.EngineDAO;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.RestartResponseException;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.feedback.ErrorLevelFeedbackMessageFilter;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.markup.repeater.data.ListDataProvider;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.string.StringValue;

public class CertificateSelect extends Master implements Serializable
{
	@SpringBean
	private EngineDAO engineDao;
	
	@SpringBean
	private EngineControlHelper econthelp;

	private final Engine engine;
	private static final Logger log = LogManager.getLogger(CertificateSelect.class);
	private final WebMarkupContainer certificateTable;
	private final PageParameters pageParameter;
	private Label labelDetails;
	private PinDialog pinDialog;

	private String userTypedPin;

	public String getUserTypedPin()
	{
		return userTypedPin;
	}

	public void setUserTypedPin(String userTypedPin)
	{
		this.userTypedPin = userTypedPin;
	}

	public CertificateSelect(final PageParameters param)
	{
		log.debug("entering ctor");

		// Kept so the PIN dialog handlers can return to EngineManage with the same parameters.
		pageParameter = param; // save for later usage
		engine = getEngine( param.get("id") );
		if (null == engine) {
			// Aborts building this page and renders EngineManage when no engine has the given id.
			throw new RestartResponseException(EngineManage.class);
		}
		
		log.debug("engine is " + engine.getEngineName());

		Form form = new Form("certificateForm");

		certificateTable = new WebMarkupContainer("certificateTable");
		// Must run after certificateTable exists, because getCertificateList adds its heading
		// label to that container.
		DataView<CertsUi> certificateList = getCertificateList();

		// create and add feedback panel (required for displaying e.g. warnings and errors)
		FeedbackPanel feedback = new FeedbackPanel("feedback", new ErrorLevelFeedbackMessageFilter(FeedbackMessage.WARNING));
		feedback.setOutputMarkupId(true);
		form.add(feedback);

		// The count comes from the data provider, so it reflects the certificates the helper
		// fetched during getCertificateList.
		if(certificateList.getItemCount() == 0)
		{
			log.warn("no certificate found");
			warn(prop.getProperty("startEngineNoCertificateFound"));
		}
		certificateTable.add(certificateList);
		certificateTable.setOutputMarkupId(true);
		form.add(certificateTable);

		pinDialog = getPinDialog(); 
		add(pinDialog);

		add(form);
	}

	private Engine getEngine(final StringValue searchID)
	{
		// toLong converts the parameter text to a number, so the id must be numeric.
		log.debug("entering getEngine(" + searchID.toLong() +")");

		Engine engn = null;
		List<Engine> allEngines = engineDao.getAll(); 
		for(Engine currentEngine : allEngines)
		{
			// Linear scan over all engines. The first engine whose id equals the parameter wins,
			// and the result stays null when none match.
			if(currentEngine.getId().longValue() == searchID.toLong())
			{
				engn = currentEngine;
				break;
			}
		}

		return engn;
	}

	private DataView<CertsUi> getCertificateList()
	{
		log.debug("getCertificateList engine is " + engine.getEngineName());

		certificateTable.add(new Label("labelCertificates", Model.of(prop.getProperty("certificates"))));

		// get status from engine
		econthelp.doGetStatusJob(engine);
		// get certificates from engine
		econthelp.doGetCertsJob(engine);

		// The list is read once, while the page is built. Later changes in the helper need a new
		// page to show.
		DataView<CertsUi> certListView = new DataView<CertsUi>("certificateListView", new ListDataProvider<CertsUi>(econthelp.getCertsUi())){
			@Override
			protected void populateItem(final Item<CertsUi> item) {

				final String certInfo = item.getModelObject().getCert().getSubject();
				final String[] keyUsages = KeyUsageParser.getKeyusageDescription(item.getModelObject().getCert().getKeyusage());

				final Certificate cert = item.getModelObject().getCert();

				// Gives each row a distinct id with a common prefix, so every row can be addressed
				// on its own.
				item.setMarkupId("certDetailLink"+item.getMarkupId(true));
				item.add(new Label("certificateSubject", Model.of(certInfo)));
				item.add(new Label("certificateSerial", Model.of(cert.getSerial())));
				item.add(new Label("certificateFrom", Model.of(cert.getNotbefore())));
				item.add(new Label("certificateTo", Model.of(cert.getNotafter())));
				item.add(new Label("certificateKeyUsage", String.join(", ", keyUsages) ));
				item.add(new Label("certificateIssuer", Model.of(cert.getIssuer())));
				item.add(new Label("certificateFingerprint", Model.of(cert.getFingerprint())));
				
				// QUALIFIED shows "Ja", ADVANCED shows "Nein", and any other type hides the row's
				// entry. The hidden components are still added because the markup expects both
				// ids.
				if(cert.getQualified() == CertificateType.QUALIFIED)
				{
					WebMarkupContainer li = new WebMarkupContainer("certificateQualifiedLi");
					li.add(new Label("certificateQualified", Model.of("Ja")));
					item.add(li);
				}
				else if(cert.getQualified() == CertificateType.ADVANCED)
				{
					WebMarkupContainer li = new WebMarkupContainer("certificateQualifiedLi");
					li.add(new Label("certificateQualified", Model.of("Nein")));
					item.add(li);
				}
				else
				{
					WebMarkupContainer li = new WebMarkupContainer("certificateQualifiedLi");
					li.setVisible(false); 
					Label l = new Label("certificateQualified", Model.of("UNKOWN"));
					l.setVisible(false); 
					li.add(l);
					item.add(li);
				}
				
				final AjaxFallbackLink certificateSelectButton = new AjaxFallbackLink("buttonCertificateSelect", Model.of(prop.getProperty("select"))) {
					@Override
					public void onClick(final AjaxRequestTarget ajaxTarget){
						CertsUi f = item.getModelObject();
						// The selection and its fingerprint are stored in the shared helper, and
						// doSelectCertAndStart works from that state.
						econthelp.setSelectedCertUi(f);
						econthelp.setFingerprint(f.getCert().getFingerprint());

						// The PIN is asked for only when the engine has no stored PIN and is in
						// advanced mode. For example, an engine with a saved PIN starts at once,
						// whatever its mode.
						if ( StringUtils.isEmpty(engine.getPin()) && engine.isAdvancedMode() )
						{
							pinDialog.show(ajaxTarget);
						}
						else
						{
							// The start runs on its own thread, so the browser moves to
							// EngineManage without waiting for the engine.
							new Thread(() -> econthelp.doSelectCertAndStart() ).start();
							setResponsePage(EngineManage.class);
						}
					}
				};					
				item.add(certificateSelectButton);
			}
		};
		return certListView;
	}

	private PinDialog getPinDialog()
	{
		// Assigns the field as well as returning it, so the row click handlers and the listener
		// all refer to this same dialog.
		pinDialog = new PinDialog("pinDialog", new Model(prop.getProperty("pinDialogMessage")), new Model(prop.getProperty("pinDialogHeading")));
		pinDialog.addConfirmListener(new ConfirmListener()
		{
			@Override
			public void confirmTrue()
			{
				// read the PIN now: the password field clears its model when the request ends
				final String pin = pinDialog.getPin();
				// The PIN is handed to the helper before the start on the same thread, so the
				// start sees it.
				new Thread(() -> { 
					econthelp.setPin(pin);
					econthelp.doSelectCertAndStart();
				}).start(); 
				setResponsePage(EngineManage.class, pageParameter);
			}
			
			@Override
			public void confirmFalse()
			{
				setResponsePage(EngineManage.class, pageParameter);
			}
		});
		pinDialog.setOutputMarkupId(true);
		// A fixed markup id lets page markup and scripts find the dialog under a known name.
		pinDialog.setMarkupId("pinDialog");
		return pinDialog;
	}

}
