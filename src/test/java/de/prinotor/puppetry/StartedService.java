/*
 * Entry point of the child JVM that the tests start. It registers a licence with a fresh RSA
 * protection key pair, starts the service through Starter.startService, and prints STARTED, which
 * the parent polls for in its redirected log. It then blocks on stdin; when the parent closes
 * stdin, read returns -1, all services are stopped and the JVM exits.
 */
package de.prinotor.puppetry;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.ProductInfo;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * Runs the service in its own JVM for StarterTest, in the working directory that holds the test's
 * copy of conf/: registers a licence as LicenceManager.loadLicence does, starts the service on the
 * given host and port (the licence has the features of the optional third argument, else TEST_CASE), reports "STARTED" and stops everything when stdin closes.
 */
public class StartedService {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());

        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair protection = generator.generateKeyPair();
        final Properties values = new Properties();
        values.setProperty(ProductInfo.Values.CONFIG_FOLDER.getKey(), "user");
        values.setProperty(ProductInfo.Values.CONFIG_PROTECTION_PUBLIC_KEY.getKey(), Hex.toHexString(protection.getPublic().getEncoded()));
        // Unlike ShippedConfiguration.use, this licence also carries the private half of the pair,
        // hex-encoded.
        values.setProperty(ProductInfo.Values.CONFIG_PROTECTION_PRIVATE_KEY.getKey(), Hex.toHexString(protection.getPrivate().getEncoded()));
        // args are the REST host, the REST port and an optional features code; fewer than two
        // arguments makes the parsing below fail.
        final String features = args.length > 2 ? args[2] : ProductInfo.Features.TEST_CASE.code();
        final Licence licence = new Licence("de.prinotor.kops", new Date(), null, features, null, values);

        final Field field = LicenceManager.class.getDeclaredField("licences");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final Map<String, Licence> licences = (Map<String, Licence>) field.get(LicenceManager.getInstance());
        // Stored under the licence's product code, the same key ShippedConfiguration uses.
        licences.put(licence.getProductCode(), licence);

        final ServiceManager manager = new Starter().startService(args[0], Integer.parseInt(args[1]), new PuppetryInfo("test", licence));
        System.out.println("STARTED");
        // Flushed at once, so the line reaches the log file while the parent is polling it.
        System.out.flush();

        while (System.in.read() >= 0) {
            // wait until the test closes stdin
        }
        manager.stopAll();
        // exit ends the JVM even if threads started by the services are still running.
        System.exit(0);
    }
}
