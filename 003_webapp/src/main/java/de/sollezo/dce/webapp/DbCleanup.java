/*
 * Schedules periodic cleanup of old events, handing each run to EventCleanup together with a
 * cutoff date and a backup file to write. The constructor reads /cleanup.properties from the
 * classpath and validates path, interval, age, batch size and file naming. Only when the config is
 * valid and enabled does it create a single-thread scheduler and start it. Each run computes the
 * cutoff and the file name from the fields set there. eventCleanup is assigned only through its
 * setter, which has to happen before the first run one minute after construction; destroy stops
 * the scheduler.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dcepersistence.cleanup.EventCleanup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbCleanup {

    static final Logger log = LogManager.getLogger(DbCleanup.class);
    private ScheduledExecutorService scheduler;
    private EventCleanup eventCleanup;
    /**
     * Hours between runs; converted to minutes when scheduling.
     */
    int interval = 0;
    /**
     * Events older than this many days before the run time are cleaned up.
     */
    int ageInDays = 30;
    File path = null;
    /**
     * Cleared by a missing or unreadable file or an invalid path, interval or age; once false, no
     * scheduler is created.
     */
    boolean configIsValid = true;
    boolean enabled = false;
    boolean running = false;
    String format = "yyyy-MM-dd";
    String prefix = "dce_backup";
    String suffix = "";
    String separator = "";
    /**
     * A readable config always replaces this with the parsed value or 10000, so 15000 remains only
     * when the properties file could not be loaded.
     */
    int cleanupBatchSize = 15000;

    public DbCleanup() {
        log.debug("DbCleanup()");
        log.debug("loading configuration");
        Properties myProps = new Properties();

        try (InputStream is = this.getClass().getResourceAsStream("/cleanup.properties")) {
            if (is == null) {
                // getResourceAsStream returns null for a missing resource; turning that into
                // FileNotFoundException sends it through the same invalid-config handling as read
                // errors.
                throw new FileNotFoundException("cleanup.properties not found");
            }
            myProps.load(is);
        } catch (FileNotFoundException ex) {
            log.warn("error loading cleanup.properties:", ex);
            configIsValid = false;
        } catch (IOException ex) {
            log.warn("error loading cleanup.properties:", ex);
            configIsValid = false;
        }
        if (configIsValid) {
            // These locals shadow the fields of the same names, which is why the fields are
            // assigned through "this." below.
            String path = myProps.getProperty("cleanup.path");
            String interval = myProps.getProperty("cleanup.interval");
            String age = myProps.getProperty("cleanup.ageInDays");
            String enabled = myProps.getProperty("cleanup.enabled");
            separator = myProps.getProperty("cleanup.item.separator", ";");
            prefix = myProps.getProperty("cleanup.filename.prefix", prefix);
            format = myProps.getProperty("cleanup.filename.dateformat", format);
            suffix = myProps.getProperty("cleanup.filename.suffix", suffix);

            log.debug("prefix = " + prefix);
            log.debug("dateformat = " + format);
            log.debug("suffix = " + suffix);
            log.debug("separator = " + separator);

            String tmpBatch = myProps.getProperty("cleanup.batchsize", "");
            // The default of "" makes a missing key land here, the same as a blank value.
            if ((null == tmpBatch) || (tmpBatch.trim().isEmpty())) {
                log.info("no batchsize defined for cleanup - using default-value of 10.000. Set cleanup.batchsize=xxx to override this value.");
                cleanupBatchSize = 10000;
            } else {
                int batchParse;
                try {
                    batchParse = Integer.parseInt(tmpBatch);
                } catch (Exception e) {
                    log.warn("value for batchsize (" + tmpBatch + ") could not be parsed: " + e.getMessage() + ". Using default-value of 10.000.");
                    batchParse = 10000;
                }
                // Parsed values outside 100..50000 fall back to 10000; for example 50 or 60000
                // both become 10000, while 100 and 50000 are kept.
                if ((batchParse < 100) || (batchParse > 50000)) {
                    log.warn("value for batchsize must be between 100 and 50.000. Using default-value of 10.000.");
                    batchParse = 10000;
                }
                cleanupBatchSize = batchParse;
            }


            // parseBoolean is true only for "true", ignoring case; a missing key gives false.
            this.enabled = Boolean.parseBoolean(enabled);
            log.info("Cleanup is " + (this.enabled ? "enabled" : "disabled"));

            if (separator.isEmpty()) {
                log.warn("separator is empty - setting to dafault: ';'");
                separator = ";";
            }

            // this.path is set even when the path is invalid; it is used only once the config has
            // passed validation.
            File targetPath = (null == path) ? null : new File(path);
            this.path = targetPath;
            if ((null == path) || path.isEmpty()) {
                log.warn("target path is not set!");
                configIsValid = false;
            } else {
                // The directory must already exist at startup; it is not created here.
                if (!targetPath.getAbsoluteFile().exists()) {
                    log.warn("target path (" + targetPath.getAbsolutePath() + ") does not exist!");
                    configIsValid = false;
                } else {
                    log.info("Targetpath for event-backups = " + this.path.getAbsolutePath());
                }
            }

            if ((null == interval) || interval.isEmpty()) {
                log.warn("interval is not set - defaulting to 24 hrs");
                // A missing interval becomes 24 hours, whereas zero or negative values make the
                // config invalid instead of defaulting.
                interval = "24";
            }


            try {
                this.interval = Integer.parseInt(interval);
                if (this.interval <= 0) {
                    log.warn("invalid interval: " + interval);
                    configIsValid = false;
                }
            } catch (Exception e) {
                log.warn("could not parse interval-string (" + interval + ")", e);
                configIsValid = false;
            }

            if ((null == age) || age.isEmpty()) {
                log.warn("max-age is not set - defaulting to 30 days");
                age = "30";
            }

            try {
                // The age is not range-checked; any integer that parses is accepted.
                this.ageInDays = Integer.parseInt(age);
            } catch (Exception e) {
                log.warn("could not parse max-age-string (" + age + ")", e);
                configIsValid = false;
            }

            if (configIsValid) {

                if (!this.enabled) {
                    // not enabled: do nothing
                    log.debug("cleanup is disabled");
                } else {
                    log.info("cleanup-config seems valid");

                    // The scheduler is created only on this path, which is why destroy checks it
                    // for null.
                    this.scheduler = Executors.newScheduledThreadPool(1);
                    
                    try {
                        log.info("start cleanup");
                        // A failure while scheduling is logged and swallowed, so the constructor
                        // still completes.
                        startCleanup();
                    }catch(Exception ex) {
                        log.error("starting cleanup failed: " + ex.getMessage());
                    }

                }

            } else {
                log.warn("cleanup-config is invalid - cleanup-operation is disabled!");
            }

        }
    }

    final Runnable cleaner = new Runnable() {
        @Override
        public void run() {
            try {
                runCleanup();
            } catch (RuntimeException ex) {
                // an exception would end the scheduled runs
                log.error("db-cleanup failed", ex);
            }
        }
    };

    private void runCleanup() {
        log.info("db-cleanup triggered");

        // The file name is prefix, then today's date in the configured format, then suffix; with
        // the defaults it is "dce_backup" followed by a yyyy-MM-dd date and no suffix.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String tmp = sdf.format(new Date());

        Calendar targetDate = new GregorianCalendar();
        // The cutoff is now minus ageInDays days, keeping the current time of day; with 30 it lies
        // 30 days before the run.
        targetDate.add(Calendar.DAY_OF_MONTH, -ageInDays);

        File target = new File(path.getAbsolutePath(), prefix + tmp + suffix);
        // Returns whether the cleanup succeeded; false is only logged, and the next scheduled run
        // still happens.
        boolean cleanupres = eventCleanup.cleanup(targetDate, target, separator, cleanupBatchSize);

        if (!cleanupres) {
            log.warn("cleanup failed...");
        } else {
            log.info("cleanup finished");
        }

    }

    private void startCleanup() {
        log.debug("startCleanup()");
        if (configIsValid) {
            log.debug("config is valid - starting scheduler...");
            // running prevents the task from being scheduled twice if startCleanup is reached
            // again.
            if (!running && this.enabled) {
                log.info("Scheduling: first call in 1 minute, then every " + interval + (interval == 1 ? " hour" : " hours"));
                // First run after 1 minute, then every interval hours expressed in minutes; for
                // interval 24 the period is 1440 minutes.
                scheduler.scheduleAtFixedRate(cleaner, 1, (interval * 60), TimeUnit.MINUTES);
                running = true;
            }
        } else {
            log.warn("invalid config - execution disabled");
        }
    }

    public void destroy() {
        if (null != scheduler) {
            // shutdownNow also interrupts a cleanup that is in progress.
            scheduler.shutdownNow();
        }
    }

    /**
     * @param eventCleanup the eventCleanup to set
     */
    public void setEventCleanup(EventCleanup eventCleanup) {
        this.eventCleanup = eventCleanup;
    }
}
