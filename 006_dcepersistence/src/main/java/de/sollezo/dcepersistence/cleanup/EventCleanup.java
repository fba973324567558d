/*
 * Archives events older than a cutoff into a text file, then removes them from the database, one
 * batch at a time. cleanup asks the EventDAO for up to cleanupBatchSize expired events and renders
 * them with GetStringHeader and StringifyEvent into separator-delimited lines. It appends those
 * lines to the target file and then deletes the batch, so every batch is on disk before it leaves
 * the database. The result is true once a fetch comes back null or empty, and false at the first
 * failure, which leaves all later batches in place. setEventDao must be called before cleanup.
 */
package de.sollezo.dcepersistence.cleanup;

import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.dao.EventDAO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventCleanup {
    /**
     * Used by StringifyEvent for the Date column; a SimpleDateFormat built without a pattern uses
     * the JVM's default pattern and locale.
     */
    static final DateFormat formatter = new SimpleDateFormat();

    static final Logger logger = LogManager.getLogger(EventCleanup.class);

    private EventDAO eventDao;

    // Setter
    public void setEventDao(EventDAO dao) {
        this.eventDao = dao;
    }

    /**
     * Returns false without touching the database when targetFile already exists, so a file left
     * by an earlier run, even a partial one, blocks every later run until it is removed.
     */
    public boolean cleanup(Calendar expireDate, File targetFile, String itemSeparator, int cleanupBatchSize) {
        logger.debug("entering cleanup");

        // Prüfen, ob die Zieldatei schon existiert
        if (targetFile.exists()) {
            logger.warn("target-file exists - skipping backup");
            return false;
        }

        // DB-Zugriffe: Wird benötigt um ggf. mehr als cleanupBatchSize Elemente zu loeschen
        List<Event> itemsToCleanup = null;
        // Counts the events handled so far but is never passed to the DAO, which only gets the
        // cutoff and batch size; each fetch still moves on because the previous batch was deleted,
        // and the count only decides whether the header is written and which log text appears.
        int startOffset = 0;
        do {
            logger.debug("geting events from database");
            try {
                // Events aus der Datenbank holen
                itemsToCleanup = this.eventDao.getOlder(expireDate, cleanupBatchSize);
            } catch (Exception e) {
                logger.warn("could not get events from database:", e);
                return false;
            }

            // falls keine Events gelöscht werden müssen
            if (startOffset == 0 && (null == itemsToCleanup || itemsToCleanup.isEmpty())) {
                logger.info("Found no events to clean up");
                return true;
            }
            if (null == itemsToCleanup || itemsToCleanup.isEmpty()) {
                logger.info("no more events to clean up");
                return true;
            }

            // Liste der zu loeschenden Elemente
            if (0 == startOffset) {
                logger.info("output-file = " + targetFile.getAbsolutePath());
                logger.info("found " + itemsToCleanup.size() + " events to clean up");
            } else {
                logger.info("found " + itemsToCleanup.size() + " aditional events to clean up");
            }

            // Liste in String wandeln
            logger.debug("creating result-String");
            StringBuilder resultString = new StringBuilder();
            try {
                // The header goes out only with the first batch because later batches are appended
                // to the same file. Example with two events: header, CRLF, row, CRLF, row; there
                // is no CRLF after the last row, and the next batch's leading CRLF supplies it.
                if (0 == startOffset)
                    resultString.append(EventCleanup.GetStringHeader(itemSeparator));
                for (Event event : itemsToCleanup) {
                    resultString.append("\r\n");
                    resultString.append(EventCleanup.StringifyEvent(event, itemSeparator));
                }
            } catch (Exception e) {
                logger.warn("could not stringify events:", e);
                return false;
            }

            // String in Datei schreiben
            logger.debug("writing result to file: " + targetFile.getAbsolutePath());
            try {
                // Opened in append mode so each batch adds to what earlier batches of this run
                // wrote.
                FileWriter outFile = new FileWriter(targetFile, true);
                PrintWriter out = new PrintWriter(outFile);
                out.print(resultString.toString());
                out.flush();
                out.close();
                // PrintWriter never throws on write failures and reports them only through
                // checkError, so the error is turned into an IOException here to reach the catch
                // and return false before anything is deleted.
                if (out.checkError()) {
                    throw new IOException("error writing " + targetFile.getAbsolutePath());
                }
            } catch (Exception e) {
                logger.warn("could not write target-file:", e);
                return false;
            }

            // Liste in Datenbak loeschen
            logger.debug("deleting events from database");
            try {
                // Deleting only after a successful write keeps every deleted event in the file; if
                // deletion fails, the batch is both in the file and in the database, and the
                // existing file stops the next run.
                if (!this.eventDao.deleteAll(itemsToCleanup)) {
                    logger.warn("could not delete events from database");
                    return false;
                }
            } catch (Exception e) {
                logger.warn("could not delete events from database", e);
                return false;
            }

            startOffset += itemsToCleanup.size();
        } while (!itemsToCleanup.isEmpty());

        logger.debug("Cleanup finished succesful");
        return true;
    }

    /**
     * Builds one line in the column order of GetStringHeader, so the two must change together. A
     * null engine or engine name gives "unbekannt", while other null values are appended by
     * StringBuilder as the text "null". The separator sits between the seven fields, not after the
     * last.
     */
    public static String StringifyEvent(Event evt, String separator) {
        StringBuilder result = new StringBuilder();

        // Engine
        if (null != evt.getEngine() && null != evt.getEngine().getEngineName()) {
            result.append(evt.getEngine().getEngineName());
        } else {
            result.append("unbekannt");
        }
        result.append(separator);

        // EventID
        result.append(evt.getEventId());
        result.append(separator);

        // File
        result.append(evt.getFile());
        result.append(separator);

        // Modul
        result.append(evt.getModuleDescription());
        result.append(separator);

        // Severity
        result.append(evt.getSeverityDescription());
        result.append(separator);

        // Date
        result.append(formatter.format(evt.getTimestamp()));
        result.append(separator);

        // Message
        result.append(evt.getMessage());

        return result.toString();
    }

    /**
     * With separator ";" the result is Engine;EventID;File;Module;Severity;Date;Message.
     */
    public static String GetStringHeader(String separator) {
        StringBuilder result = new StringBuilder();
        result.append("Engine");
        result.append(separator);

        // EventID
        result.append("EventID");
        result.append(separator);

        // File
        result.append("File");
        result.append(separator);

        // Modul
        result.append("Module");
        result.append(separator);

        // Severity
        result.append("Severity");
        result.append(separator);

        // Date
        result.append("Date");
        result.append(separator);

        // Message
        result.append("Message");

        return result.toString();
    }
}
