package de.prinotor.matcher.xsd;

import io.restassured.internal.common.assertion.AssertParameter;
import io.restassured.internal.matcher.xml.XmlXsdMatcher;
import io.restassured.matcher.RestAssuredMatchers;

import java.net.URL;

/**
 * Adds XSD matchers that take a URL or a classpath resource path instead of the schema text.
 */
public class XsdMatchers extends RestAssuredMatchers {

    /**
     * Returns a matcher checking whether a given string validates against
     * a given XML Schema definition (XSD).
     *
     * @param xsdUrl URL of the XML schema of the type you are testing
     */
    public static XmlXsdMatcher matchesXsdUrl(URL xsdUrl) {
        return XmlXsdMatcher.matchesXsd(xsdUrl);
    }

    /**
     * Returns a matcher checking whether a given string validates against
     * a given XML Schema definition (XSD).
     *
     * @param path Path that leads to xsd definiton in resources
     */
    public static XmlXsdMatcher matchesXsdResource(String path) {

        AssertParameter.notNull(path, "Path that points to the XSD in classpath");

        // The context class loader is tried first. Its getResource takes the path without a
        // leading slash.
        URL xsdUrl = Thread.currentThread().getContextClassLoader().getResource(path);

        if (xsdUrl == null) {
            // Fallback: Class.getResource resolves a path without a leading "/" against this
            // class's package, so the same path can find a different resource.
            xsdUrl = XsdMatchers.class.getResource(path);
        }

        return XmlXsdMatcher.matchesXsd(xsdUrl);

    }
}
