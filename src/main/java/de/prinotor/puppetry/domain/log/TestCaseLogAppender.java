/*
 * Splits logback events into one file per test case run. The static running field holds the
 * current start event, and each instance compares it with the start event its own file was opened
 * for. On a mismatch the instance reopens or closes its file, and events outside a run are dropped
 * because the appender is then stopped.
 */
package de.prinotor.puppetry.domain.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import de.prinotor.puppetry.controller.TestCaseController;

import java.util.Iterator;

import org.slf4j.Marker;

/**
 * Writes the log events of a running test case to ./logs/testcases/&lt;folder&gt;/&lt;sanitized set
 * id&gt;/&lt;case id&gt;.log (as TestCaseController reads them): a run lasts from the event marked
 * {@link LoggingMarker#TEST_CASE_START}, which holds the case's context marker and that one the
 * set's, to the event marked {@link LoggingMarker#TEST_CASE_END}, and each run opens its file anew.
 * The log configuration gives each folder's appender its events.
 */
public class TestCaseLogAppender extends FileAppender<ILoggingEvent> {

    /**
     * The start event of the running case, null between runs; shared by the appenders of all folders.
     */
    private static volatile ILoggingEvent running;

    private ILoggingEvent opened;

    private String folder;

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * The file is opened when a test case starts.
     */
    @Override
    public void start() {
    }

    @Override
    public synchronized void doAppend(ILoggingEvent event) {
        Marker marker = event.getMarker();
        if (marker != null && marker.contains(LoggingMarker.TEST_CASE_START)) {
            running = event;
        }
        ILoggingEvent run = running;
        // A reference comparison: a new start event, or the end of a run, makes this instance
        // close its old file and, for a new run, open the file named from the start event's
        // markers.
        if (opened != run) {
            super.stop();
            opened = run;
            if (run != null) {
                setFile("./logs/testcases/" + folder + "/" + file(run.getMarker()));
                super.start();
            }
        }
        if (isStarted()) {
            super.doAppend(event);
        }
        // Cleared only after the end event has been written, so that event still lands in the
        // run's file.
        if (marker != null && marker.contains(LoggingMarker.TEST_CASE_END)) {
            running = null;
        }
    }

    private static String file(Marker start) {
        Iterator<Marker> references = start.iterator();
        // The first reference that is not TEST_CASE_START is taken as the case's marker; only the
        // first position is checked for it.
        Marker testCase = references.next();
        if (testCase.equals(LoggingMarker.TEST_CASE_START)) {
            testCase = references.next();
        }
        // a case whose id is its set's id does not reference the set
        Marker set = testCase.hasReferences() ? testCase.iterator().next() : testCase;
        // With case marker T1 referencing set marker S, the path ends in the sanitized name of S
        // followed by /T1.log; the case name itself is not sanitized.
        return TestCaseController.sanitizeFileName(set.getName()) + "/" + testCase.getName() + ".log";
    }
}
