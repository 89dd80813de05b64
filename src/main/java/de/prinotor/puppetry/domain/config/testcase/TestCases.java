/*
 * Holds a set of test case definitions that JAXB reads from and writes to XML by field access. The
 * version becomes an attribute, the list becomes repeated testCase elements, and unknown elements
 * are kept in others. Fields marked XmlTransient (id, application, isProtected) are never read
 * from the document, so the loading code must set them afterwards. getTestCaseById and
 * getTestCases then serve lookups over the loaded list.
 */
package de.prinotor.puppetry.domain.config.testcase;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.prinotor.puppetry.domain.config.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCases {

    /**
     * Static, so JAXB does not map it; it is separate from the version attribute read from the
     * file.
     */
    public static final String VERSION_CONSTANT = "1";

    @XmlAttribute
    public String version;

    public String contentVersion;

    private String basedOnSpec;

    /**
     * Final and exposed only as a read-only view; addTestCase is the only shown way to append to
     * it.
     */
    @XmlElement(name = "testCase")
    private final List<TestCaseDefinition> testCases = new ArrayList<>();

    @XmlTransient
    private String id;

    @XmlTransient
    private Application application;

    @JsonIgnore
    @XmlTransient
    private boolean isProtected = false;


    /**
     * This element stores all elements which are not present in this POJO. This can be used to store application
     * specific configurations in the application file.
     */
    @JsonIgnore
    @XmlAnyElement(lax=true)
    public Object[] others;


    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    public String getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion( String contentVersion ) {
        this.contentVersion = contentVersion;
    }

    public String getBasedOnSpec() {
        return basedOnSpec;
    }

    public void setBasedOnSpec( String basedOnSpec ) {
        this.basedOnSpec = basedOnSpec;
    }

    public void addTestCase( TestCaseDefinition testCase ) {
        testCases.add( testCase );
    }

    /**
     * Returns the first definition in list order with a matching id, even though the stream is
     * parallel. Throws NoSuchElementException when nothing matches, and NullPointerException when
     * testCaseId is null and the list is not empty.
     */
    public TestCaseDefinition getTestCaseById( String testCaseId ) {
        return testCases.parallelStream().filter( t -> testCaseId.equals( t.getId() ) ).findFirst().get();
    }

    public List<TestCaseDefinition> getTestCases() {
        // The wrapper is a live read-only view, so cases added later through addTestCase appear in
        // it.
        return Collections.unmodifiableList(testCases);
    }

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public boolean isProtected() { return isProtected; }
    public void setProtected( boolean aProtected ) { isProtected = aProtected; }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
