/*
 * Starts the service from the command line: it checks for the Java Cryptography Extension, takes
 * host, port and licence file from the arguments, loads the licence, can start a local CETP event
 * server on a background thread, then initializes the configuration and starts a ServiceManager.
 * Arguments are read as [port], [host, port] or [host, port, licence file]. main catches licence,
 * start and JCE failures, prints a German console banner chosen by the exception type plus the
 * stack trace, and waits for Enter before returning.
 */
package de.prinotor.puppetry;

import de.prinotor.commons.util.version.VersionReader;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceException;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.dranovia.events.server.EventReceiver;
import de.prinotor.dranovia.events.server.EventServer;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.PuppetryInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.AccessDeniedException;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.commons.configuration.ConfigurationException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class starts the webservice
 */
public class Starter {

    private static final Logger logger = LoggerFactory.getLogger(Starter.class);

    private static final String defaultHost = "0.0.0.0";

    private static final int defaultPort = 8080;


    /**
     * The default licence file is located in the root folder of the Puppetry service and is kops.lic
     *
     * When kops.lic does not exists in the root folder, then we look for other files with prefix kops and suffix .lic in the root folder and if we found exactly one file it will be used. If we don't found a file or
     * more files will be stopped and an exception with a hint will be thrown.
     */
    private static final File licenceFile = new File("kops.lic");

    static {
        // Runs once when the class loads, before main, and appends Bouncy Castle at the lowest
        // priority among the installed security providers.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void main(String[] args) {
        try {
            // Only the three caught exception types get the banner; others, such as a
            // NumberFormatException from a non-numeric port, leave main uncaught.
            new Starter().startFromArgs(args);
        }
        catch (LicenceException | PuppetryStartException | JceMissingException e) {
            System.err.println("##############################################################################");
            System.err.println("                                                                              ");
            System.err.println("  KoPS 2.1 konnte nicht gestartet werden!                                     ");
            System.err.println("                                                                              ");
            if (e instanceof LicenceException) {
                System.err.println("  Es liegt keine gültige Lizenz vor! Bitte überprüfen sie ihre Lizenz-Datei.  ");
                System.err.println("  Es muss eine gültige kops*.lic Datei im Root-Verzeichnis von KoPS 2.1       ");
                System.err.println("  liegen.                                                                     ");
            }
            else if (e instanceof JceMissingException) {
                System.err.println("  Die Java Cryptography Extension (JCE) muss in der verwendeten Java-Version  ");
                System.err.println("  installiert sein, damit Puppetry alle Funktionen spezifikationskonform      ");
                System.err.println("  ausführen kann!                                                             ");
            }
            else if ( (e instanceof PuppetryStartException)
                    && (e.getCause() != null) && (e.getCause() instanceof ConfigurationException)
                    && (e.getCause().getCause() != null) && (e.getCause().getCause() instanceof AccessDeniedException) ) {
                System.err.println("  Der KoPS 2.1 Service konnte nicht gestartet werden. Da für Konfigurations-  ");
                System.err.println("  dateien die notwendige Schreibberechtigung fehlt.                           ");
            }
            else {
                System.err.println("  Der KoPS 2.1 Service konnte nicht gestartet werden. Bitte stellen sie       ");
                System.err.println("  sicher dass die nötigen Berechtigungen vorliegen und der verwendete Port    ");
                System.err.println("  nicht anderweitig belegt ist.                                               ");
            }
            System.err.println("                                                                              ");
            System.err.println("  Technische Fehlermeldung:                                                    ");
            e.printStackTrace();
            System.err.println("                                                                              ");
            System.err.println("  Die 'Enter'-Taste zum Beenden drücken.                                             ");
            System.err.println("##############################################################################");

            //wait to close
            try {
                // Blocks until one byte arrives, normally from Enter, so a console window stays
                // open long enough to read the message; at end of input it returns at once.
                System.in.read();
            }
            catch (IOException ex) {
                logger.error("Es ist ein Fehler aufgetreten.", ex);
            }
        }
    }

    @SneakyThrows
    public ServiceManager startFromArgs(String[] args) throws LicenceException {
        // check if JCE installed
        try {
            Validator2.STATE_JCE_VALIDATOR.check();
        }
        catch (IllegalStateException e) {
            // Wrapping the check's IllegalStateException lets main show the JCE-specific text.
            throw new JceMissingException("The Java installation is missing the Java Cryptography Extension (JCE)", e);
        }

        //choose correct transform class
        System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");


        String host;
        int port;
        if (args.length > 1) {
            host = args[0];
            port = Integer.parseInt(args[1]);
        }
        else if (args.length > 0) {
            host = defaultHost;
            port = Integer.parseInt(args[0]);
        }
        else {
            host = defaultHost;
            port = defaultPort;
        }

        File licenceFile;
        // A licence path is taken only as the third argument, so giving one also requires host and
        // port.
        if (args.length > 2) {
            licenceFile = new File(args[2]);
        }
        else {
            licenceFile = Starter.licenceFile;
            if (!licenceFile.exists()) {
                // use any licence file in the root
                File[] licenceList = new File(".").listFiles((parent, name) -> name.startsWith("kops") && name.endsWith(".lic"));
                // Zero or several matches both fail, so exactly one candidate file is used.
                if (licenceList.length < 1) {
                    throw new LicenceException("There is no licence file. The default file " + Starter.licenceFile.getAbsolutePath() + " and no other licence file do exists.");
                }
                else if (licenceList.length > 1) {
                    throw new LicenceException("There is no unambiguous licence file. The default file " + Starter.licenceFile.getAbsolutePath() + " dose not exists and there are multiply other licence files [" + Arrays.asList(licenceList) + "].");
                }
                licenceFile = licenceList[0];
            }
        }

        final String puppetryVersion = VersionReader.readVersion(getClass());
        logger.debug("Start Puppetry in the Version [{}]", puppetryVersion);

        // read licence
        final Licence licence = LicenceManager.getInstance().loadLicence("de.prinotor.kops", licenceFile);
        logger.debug(licence.toString());

        // The version and licence travel together into the ServiceManager.
        final PuppetryInfo puppetryInfo = new PuppetryInfo(puppetryVersion, licence);

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing property
        // gives false.
        final boolean localCetp = Boolean.parseBoolean(System.getProperty("puppetry.localCETP"));
        if (localCetp) {
            startLocalCetpServer(defaultHost, 4242);
        }

        return startService(host, port, puppetryInfo);
    }

    /**
     * Any failure during configuration setup or service start is wrapped into
     * PuppetryStartException, which is what lets main report the configuration-permission case.
     */
    public ServiceManager startService(String host, int port, PuppetryInfo puppetryInfo) throws PuppetryStartException {
        try {
            // set the module config dir and initialize the configuration
            Properties properties = new Properties();
            properties.put("module.config.dir", "conf");
            ConfigurationManager.initialize(properties);

            // Start ServiceManager
            ServiceManager manager = new ServiceManager(host, port, puppetryInfo);
            manager.startServices();

            return manager;
        }
        catch (Exception e) {
            throw new PuppetryStartException("Starting puppetry service failed!", e);
        }
    }

    private void startLocalCetpServer(final String host, final int port) {
        // Created from the main thread, this thread is non-daemon and so keeps the JVM running
        // while the event server runs.
        Thread cetpServerThread = new Thread(() -> {
            final InetSocketAddress bindAddress = new InetSocketAddress(host, port);
            logger.debug("Starting local CETP server bound to " + bindAddress);
            try {
                // try-with-resources closes the event server after checkedRun returns or throws;
                // the inner finally removes the listener before that close.
                try (EventServer eventServer = new EventServer(bindAddress)) {
                    // The listener only logs each received event.
                    EventReceiver listener = (event) -> {
                        logger.info("Received event " + event);
                    };
                    try {
                        eventServer.addListener(listener);
                        eventServer.checkedRun();
                    }
                    finally {
                        eventServer.removeListener(listener);
                    }
                }
            }
            catch (Exception e) {
                logger.error("Unable to run CETPServer. Reason: " + e.getMessage(), e);
                // The RuntimeException ends only this background thread; startup of the web
                // service carries on.
                throw new RuntimeException(e);
            }
        }, "Local CETP server thread");
        cetpServerThread.start();
    }
}
