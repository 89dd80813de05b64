/*
 * Constant slf4j markers; the private constructor keeps the class from being instantiated.
 */
package de.prinotor.puppetry.domain.log;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * The slf4j markers with which the log configuration routes messages to their log files.
 */
public final class LoggingMarker {

    /**
     * SOAP messages of the connector's services.
     */
    public static final Marker SOAP = MarkerFactory.getMarker("SOAP");

    /**
     * TestCaseLogAppender opens a test case's log file on an event carrying this marker and ends
     * the run after an event carrying TEST_CASE_END.
     */
    public static final Marker TEST_CASE_START = MarkerFactory.getMarker("TEST_CASE_START");

    public static final Marker TEST_CASE_END = MarkerFactory.getMarker("TEST_CASE_END");

    private LoggingMarker() {
    }
}
