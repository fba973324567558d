/*
 * Holds the per-user state behind the engine control view and runs engine jobs through
 * EngineService. The current status result, wrapped in GetStatusJobUi, names the default engine.
 * doJob sends any job without its own engine to that engine's host and port, and most actions end
 * with updateStatus, which fetches a fresh status from the same engine. Starting an engine takes
 * two steps: doGetCertsJob loads the certificate list and sets aboutToStart, then
 * doSelectCertAndStart selects the certificate given by fingerprint and starts the engine, passing
 * the pin where required. Failures are reported as Wicket session error messages.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dce.webapp.pages.Master;
import de.sollezo.dceconnections.EngineService;
import de.sollezo.dceconnections.jobs.AbstractJob;
import de.sollezo.dceconnections.jobs.GetCertsJob;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dceconnections.jobs.PauseServerJob;
import de.sollezo.dceconnections.jobs.ResumeServerJob;
import de.sollezo.dceconnections.jobs.SelectCertJob;
import de.sollezo.dceconnections.jobs.StartServerJob;
import de.sollezo.dceconnections.jobs.StopServerJob;
import de.sollezo.dcemodel.Certificate;
import de.sollezo.dcemodel.Engine;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.protocol.http.WebSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EngineControlHelper implements Serializable {

    private static final Logger log = LogManager.getLogger(EngineControlHelper.class);
    private static final long serialVersionUID = 1L;

    @Autowired
    private EngineService engines;
    /**
     * Last status result. It supplies the target engine for jobs that have none of their own, and
     * must be set before start, stop, pause or resume can reach an engine.
     */
    private GetStatusJobUi getStatusJob;
    private CertsUi getStatusJobCert = null;
    private String fingerprint;
    private String pin;
    private CertsUi selectedCertUi;
    /**
     * True between a successful certificate fetch and a successful start; backToManageView also
     * resets it.
     */
    private boolean aboutToStart = false;

    //not final, so we can exchange the whole list at once upon getCerts
    private List<CertsUi> certsUi = new LinkedList<>();

    public EngineControlHelper() {
        log.debug("entering ctor");
        // engines stays null here until the autowired field or setEngines fills it.
        engines = null;
    }

    public EngineControlHelper(EngineService engines) {
        log.debug("entering ctor(EngineService engines)");
        this.engines = engines;
    }

    public void setSelectedCertUi(CertsUi selectedCertUi) {
        this.selectedCertUi = selectedCertUi;
        // Toggles immediately, so selecting the same entry a second time hides its details again.
        toggleSelectedCert();
    }

    public void toggleSelectedCert() {
        if (selectedCertUi == null) {
            return;
        }
        // Matching uses CertsUi.equals, which compares only the wrapped certificate, so a selected
        // wrapper from another list still finds its entry.
        getCertsUi().stream().filter(cu -> cu.equals(selectedCertUi)).forEach(cu -> cu.setShowDetail(!cu.isShowDetail()));
    }

    public void toggleServerCert() {
        CertsUi cui = getGetStatusJobCert();
        if (cui == null) {
            return;
        }
        cui.setShowDetail(!cui.isShowDetail());
    }

    public String startPressed() {
        // An engine reporting autoverifier mode is started straight away; otherwise the
        // certificate list is fetched so the user can choose a certificate first.
        if ((getStatusJob != null) && (getStatusJob.isAutoverifier())) {
            log.info("do start job");
            StartServerJob ssj = new StartServerJob();
            doJob(ssj);
            updateStatus();
            return null;
        } else {
            doGetCertsJob();
        }
        return null;
    }

    public String backToManageView() {
        aboutToStart = false;
        return null;
    }

    private void addFeedbackMessage(String message, String sub) {
        WebSession session;
        try {
            session = WebSession.get();
        } catch (WicketRuntimeException ex) {
            // no Wicket session available
            return;
        }
        // message is used as a lookup key in Master.prop, falling back to the key itself; {0} is
        // then replaced by sub, so M.TOO_SHORT with "4" reports the minimum length.
        message = Master.prop.getProperty(message, message);
        if (null != sub) {
            message = message.replace("{0}", sub);
        }
        session.error(message);
    }

    public void doStopServerJob() {
        StopServerJob stopServerJob = new StopServerJob();
        log.info("do stop job");
        doJob(stopServerJob);
        log.info("update status");
        updateStatus();
    }

    /* Pause */
    public void doPauseServerJob() {
        PauseServerJob pauseServerJob = new PauseServerJob();
        doJob(pauseServerJob);
        updateStatus();
    }

    /* Resume */
    public void doResumeServerJob() {
        ResumeServerJob resumeServerJob = new ResumeServerJob();
        doJob(resumeServerJob);
        updateStatus();
    }

    public void doGetStatusJob() {
        GetStatusJob gsj = new GetStatusJob();
        doJob(gsj);
        // The result replaces the stored status even when the job failed, and setGetStatusJob is
        // bypassed, so getStatusJobCert is not updated here.
        getStatusJob = new GetStatusJobUi(gsj);
    }

    public void doGetStatusJob(Engine engine) {
        GetStatusJob gsj = new GetStatusJob();
        gsj.setEngine(engine);
        doJob(gsj);
        getStatusJob = new GetStatusJobUi(gsj);
    }

    /* SelectCertJob + StartServerJob */ 
    public String doSelectCertAndStart() {
        if (fingerprint == null) {
            log.error("fingerprint is null, cannot select cert");
            return null;
        }
        if (getStatusJob == null || getStatusJob.getEngine() == null) {
            return null;
        }

        // In advanced mode the pin must be 4 to 20 characters long; for example, a 3-character pin
        // stops here with the too-short message, and no job runs.
        if (getStatusJob != null && getStatusJob.getEngine().isAdvancedMode()) {
            if (pin == null || pin.isEmpty()) {
                addFeedbackMessage(M.REQUIRED, null);
                return null;
            }
            int len = pin.length();
            if (len < 4) {
                addFeedbackMessage(M.TOO_SHORT, "4");
                return null;
            }
            if (len > 20) {
                addFeedbackMessage(M.TOO_LONG, "20");
                return null;
            }
        }

        /*
         * SelectCert
         */
        SelectCertJob selectCertJob = new SelectCertJob(fingerprint);
        doJob(selectCertJob);
        // The start is attempted only after a successful selection; each failure adds its own
        // message, and the status is refreshed in either case.
        if (selectCertJob.isSuccessful()) {
            /* 
             * StartJob
             */
            StartServerJob startServerJob = new StartServerJob();
            if (selectCertJob.getEngine().isAdvancedMode()) {
                // The pin is sent only when the engine returned by the select job is in advanced
                // mode.
                startServerJob.setPin(pin);
            }
            doJob(startServerJob);
            if (startServerJob.isSuccessful()) {
                aboutToStart = false;
            } else {
                addFeedbackMessage("serverStartFailure", null);
            }
        } else {
            addFeedbackMessage("certificateSelectFailure", null);
        }
        updateStatus();
        return null;
    }

    public void doGetCertsJob() {
        log.debug("entering doGetCertsJob()");
        GetCertsJob getCertsJob = new GetCertsJob();
        doJob(getCertsJob);
        if (getCertsJob.isSuccessful()) {
            aboutToStart = true;
            // A non-empty pin known for the engine prefills the pin field; an empty one leaves the
            // user's value in place.
            String p = getCertsJob.getEngine().getPin();
            if (p != null && !"".equals(p)) {
                pin = p;
            }
        }
        // The list is rebuilt even after a failed fetch, so the old certificates disappear.
        updateCertsUi(getCertsJob);
    }

    public void doGetCertsJob(Engine engine) {
        log.debug("entering doGetCertsJob(" + engine.getEngineName() + ")");
        GetCertsJob getCertsJob = new GetCertsJob();
        getCertsJob.setEngine(engine);
        doJob(getCertsJob);
        if (getCertsJob.isSuccessful()) {
            aboutToStart = true;
            String p = getCertsJob.getEngine().getPin();
            if (p != null && !"".equals(p)) {
                pin = p;
            }
        }
        updateCertsUi(getCertsJob);
    }

    private void updateStatus() {
        if (getStatusJob != null) {
            String host = getStatusJob.getEngine().getHostname();
            String port = getStatusJob.getEngine().getPort();
            // The refresh calls EngineService directly instead of going through doJob, so it is
            // never registered through setLastJob.
            GetStatusJob gsj = new GetStatusJob();
            engines.doJobOnEngine(gsj, host, port);
            getStatusJob = new GetStatusJobUi(gsj);
        } else {
            log.error("GetStatusJob should not be null.");
        }
    }

    private void doJob(AbstractJob job) {
        // Target order: the job's own engine, otherwise the engine of the current status,
        // otherwise no call at all and the job is marked with unexpected_exception. Only the two
        // fallback branches register the job with LastJobInfo.
        if (null != job.getEngine()) {
            log.debug("getting engine from job");
            String host = job.getEngine().getHostname();
            String port = job.getEngine().getPort();
            engines.doJobOnEngine(job, host, port);
        } else if (getStatusJob != null) {
            Engine e = getStatusJob.getEngine();
            if (e == null) {
                job.setExceptionMessage("unexpected_exception");
            } else {
                String host = getStatusJob.getEngine().getHostname();
                String port = getStatusJob.getEngine().getPort();
                engines.doJobOnEngine(job, host, port);
            }
            setLastJob(job);
        } else {
            job.setExceptionMessage("unexpected_exception");
            setLastJob(job);
        }
    }

    public List<CertsUi> getCertsUi() {
        return certsUi;
    }

    private void updateCertsUi(GetCertsJob getCertsJob) {
        // A new list instance replaces the old one, so callers still holding the previous list
        // keep its old contents.
        certsUi = new LinkedList<>();
        if (getCertsJob == null || getCertsJob.getPayload() == null) {
            return;
        }
        List<Certificate> certs = getCertsJob.getPayload();

        for (Certificate c : certs) {
            CertsUi cu = new CertsUi(c);
            certsUi.add(cu);
        }
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public GetStatusJobUi getGetStatusJob() {
        return getStatusJob;
    }

    public void setGetStatusJob(GetStatusJobUi getStatusJob) {
        this.getStatusJob = getStatusJob;
        // Requires a status with a payload; the selected certificate is wrapped once here, and
        // toggleServerCert shows or hides it.
        getStatusJobCert = new CertsUi(getStatusJob.getPayload().getSelectedCert());
    }

    public void setEngines(EngineService engines) {
        this.engines = engines;
    }

    public void setLastJob(AbstractJob lastJob) {
        LastJobInfo.registerLastJob(lastJob);
    }

    public CertsUi getSelectedCertUi() {
        return selectedCertUi;
    }

    public boolean isAboutToStart() {
        return aboutToStart;
    }

    public CertsUi getGetStatusJobCert() {
        return getStatusJobCert;
    }
}
