/*
 * Set-up shared by the in-JVM tests. use copies conf into a folder, rewrites six ports in the
 * copied mainConfig.xml to free loopback ports, points ConfigurationManager at the copy, and puts
 * a licence straight into LicenceManager's private map; forget takes that licence out again. port
 * reads back one of the rewritten ports. logToFiles and logToConsole reset the logback
 * configuration of the whole JVM, so they are meant to be used as a pair.
 */
package de.prinotor.puppetry;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.ContextInitializer;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.LoggerFactory;

/**
 * Test set-up: a copy of the shipped conf/ in a working folder, read by ConfigurationManager under
 * a licence registered as LicenceManager.loadLicence does it.
 */
public final class ShippedConfiguration {

    /**
     * Key under which use stores the licence and forget removes it; StartedService registers its
     * licence under the same product code.
     */
    public static final String PRODUCT = "de.prinotor.kops";

    private ShippedConfiguration() {
    }

    /**
     * Copies conf/ into the folder, points ConfigurationManager at the copy and registers a licence
     * with the "user" configuration folder and a generated config-protection key.
     */
    public static void use(Path work) throws Exception {
        Path source = Path.of("conf");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a folder before its contents, so each directory exists before its
            // files are copied in; Files.copy refuses an existing target, so use needs an empty
            // folder.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = work.resolve("conf").resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        // the connector, mail and directory servers listen on free ports, not on the shipped ones;
        // all are held until the last is found, so no port is handed out twice
        Path mainConfig = work.resolve("conf/mainConfig.xml");
        String xml = Files.readString(mainConfig);
        List<ServerSocket> held = new ArrayList<>();
        try {
            for (String port : new String[] { "port", "httpPort", "smtpsPort", "pop3sPort", "ldapPort", "ldapsPort" }) {
                // Bound to loopback with a backlog of 1, only to reserve a port that the OS picks.
                ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                held.add(socket);
                // The pattern starts at the opening bracket, so "port" never matches inside
                // "<httpPort>"; only the first such element with a numeric body changes, e.g.
                // "<port>80<" becomes "<port>54321<", and a missing element leaves the text
                // unchanged.
                xml = xml.replaceFirst("<" + port + ">\\d+<", "<" + port + ">" + socket.getLocalPort() + "<");
            }
        } finally {
            // The sockets close only after all six are bound, so no port is handed out twice; the
            // service can bind them afterwards.
            for (ServerSocket socket : held) {
                socket.close();
            }
        }
        Files.writeString(mainConfig, xml);

        Properties properties = new Properties();
        properties.setProperty(ConfigurationManager.MODULE_CONFIG_DIR_KEY, work.resolve("conf").toString());
        // From here on, ConfigurationManager reads and saves the copied conf instead of the
        // shipped one.
        ConfigurationManager.initialize(properties);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Properties values = new Properties();
        values.setProperty(ProductInfo.Values.CONFIG_FOLDER.getKey(), "user");
        values.setProperty(ProductInfo.Values.CONFIG_PROTECTION_PUBLIC_KEY.getKey(),
                Hex.toHexString(generator.generateKeyPair().getPublic().getEncoded()));
        // The licence has no features, today as its date, "user" as configuration folder, and the
        // hex-encoded public half of a new 2048-bit RSA key pair.
        licences().put(PRODUCT, new Licence(PRODUCT, new Date(), null, null, null, values));
    }

    /**
     * @return the free port that use gave the named server in the folder's copy of mainConfig.xml
     */
    public static int port(Path work, String name) throws IOException {
        // Reads the first element with that name whose body is all digits, which is the one use
        // rewrote.
        Matcher matcher = Pattern.compile("<" + name + ">(\\d+)<").matcher(Files.readString(work.resolve("conf/mainConfig.xml")));
        matcher.find();
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * Logs as the service does, by the shipped logback.xml instead of the tests' logback-test.xml:
     * into ./logs of the working directory.
     */
    public static void logToFiles() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset removes all appenders and levels first, so the shipped file is not layered on top
        // of the test configuration.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(ShippedConfiguration.class.getResource("/logback.xml"));
    }

    /**
     * Back to the tests' logging configuration, without ./logs.
     */
    public static void logToConsole() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        // autoConfig searches the classpath again, which in tests finds logback-test.xml.
        new ContextInitializer(context).autoConfig();
        // The folder is resolved against the JVM's working directory, where the shipped
        // configuration wrote its logs.
        FileUtils.deleteDirectory(new File("logs"));
    }

    public static void forget() throws Exception {
        licences().remove(PRODUCT);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Licence> licences() throws Exception {
        // The field holds the singleton's live map, so put and remove change what LicenceManager
        // itself sees.
        Field field = LicenceManager.class.getDeclaredField("licences");
        field.setAccessible(true);
        return (Map<String, Licence>) field.get(LicenceManager.getInstance());
    }
}
