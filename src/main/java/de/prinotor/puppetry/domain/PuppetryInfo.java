/*
 * Data holder that JAXB binds field by field. The two-argument constructor fixes version and
 * licence. The configuration, test set, specification and per-application versions are set
 * afterwards through setters. The licence is XmlTransient: it is left out of the XML and stays
 * null on an unmarshalled instance. The no-argument constructor leaves every field null, and
 * version then only gets a value through unmarshalling, as it has no setter.
 */
package de.prinotor.puppetry.domain;

import de.prinotor.commons.licence.Licence;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * What the running simulator reports about itself: its version, its licence and the versions of
 * the loaded configuration, test data and test sets per application.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PuppetryInfo {

	private String version;
	@XmlTransient
	private Licence licence;

	/**
	 * Overall versions, apart from the per-application groups below; each stays null until set.
	 */
	private String configurationVersion;
	private String testSetVersion;
	private String basedOnSpec;

	/**
	 * Fields come in threes for each application: test data, test set and specification version.
	 * The groups are NFDM, AMTS, VSDM, KOMLE and QES. Application also lists TBAUTH, which has no
	 * group here.
	 */
	private String nfdmTestDataVersion;
	private String nfdmTestSetVersion;
	private String nfdmSpecificationVersion;
	private String amtsTestDataVersion;
	private String amtsTestSetVersion;
	private String amtsSpecificationVersion;
	private String vsdmTestDataVersion;
	private String vsdmTestSetVersion;
	private String vsdmSpecificationVersion;
	private String komleTestDataVersion;
	private String komleTestSetVersion;
	private String komleSpecificationVersion;
	private String qesTestDataVersion;
	private String qesTestSetVersion;
	private String qesSpecificationVersion;

	/**
	 * Leaves the licence null for good, since unmarshalling never fills a transient field.
	 */
	public PuppetryInfo() {
		// for JAXB
	}

	/**
	 * The only way to set version and licence in code, as neither has a setter.
	 */
	public PuppetryInfo(String version, Licence licence) {
		this.version = version;
		this.licence = licence;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Null on any instance JAXB created.
	 */
	public Licence getLicence() {
		return licence;
	}

	public String getConfigurationVersion() {
		return configurationVersion;
	}

	public void setConfigurationVersion(String configurationVersion) {
		this.configurationVersion = configurationVersion;
	}

	/**
	 * The test set version as a whole, next to the per-application test set versions below.
	 */
	public String getTestSetVersion() {
		return testSetVersion;
	}

	public void setTestSetVersion(String testSetVersion) {
		this.testSetVersion = testSetVersion;
	}

	public String getBasedOnSpec() {
		return basedOnSpec;
	}

	public void setBasedOnSpec(String basedOnSpec) {
		this.basedOnSpec = basedOnSpec;
	}

	/**
	 * Each application's getters and setters follow the same plain pattern with no checks, so any
	 * value, null included, is stored as given.
	 */
	public String getNfdmTestDataVersion() {
		return nfdmTestDataVersion;
	}

	public void setNfdmTestDataVersion(String nfdmTestDataVersion) {
		this.nfdmTestDataVersion = nfdmTestDataVersion;
	}

	public String getNfdmTestSetVersion() {
		return nfdmTestSetVersion;
	}

	public void setNfdmTestSetVersion(String nfdmTestSetVersion) {
		this.nfdmTestSetVersion = nfdmTestSetVersion;
	}

	public String getNfdmSpecificationVersion() {
		return nfdmSpecificationVersion;
	}

	public void setNfdmSpecificationVersion(String nfdmSpecificationVersion) {
		this.nfdmSpecificationVersion = nfdmSpecificationVersion;
	}

	public String getAmtsTestDataVersion() {
		return amtsTestDataVersion;
	}

	public void setAmtsTestDataVersion(String amtsTestDataVersion) {
		this.amtsTestDataVersion = amtsTestDataVersion;
	}

	public String getAmtsTestSetVersion() {
		return amtsTestSetVersion;
	}

	public void setAmtsTestSetVersion(String amtsTestSetVersion) {
		this.amtsTestSetVersion = amtsTestSetVersion;
	}

	public String getAmtsSpecificationVersion() {
		return amtsSpecificationVersion;
	}

	public void setAmtsSpecificationVersion(String amtsSpecificationVersion) {
		this.amtsSpecificationVersion = amtsSpecificationVersion;
	}

	public String getVsdmTestDataVersion() {
		return vsdmTestDataVersion;
	}

	public void setVsdmTestDataVersion(String vsdmTestDataVersion) {
		this.vsdmTestDataVersion = vsdmTestDataVersion;
	}

	public String getVsdmTestSetVersion() {
		return vsdmTestSetVersion;
	}

	public void setVsdmTestSetVersion(String vsdmTestSetVersion) {
		this.vsdmTestSetVersion = vsdmTestSetVersion;
	}

	public String getVsdmSpecificationVersion() {
		return vsdmSpecificationVersion;
	}

	public void setVsdmSpecificationVersion(String vsdmSpecificationVersion) {
		this.vsdmSpecificationVersion = vsdmSpecificationVersion;
	}

	public String getKomleTestDataVersion() {
		return komleTestDataVersion;
	}

	public void setKomleTestDataVersion(String komleTestDataVersion) {
		this.komleTestDataVersion = komleTestDataVersion;
	}

	public String getKomleTestSetVersion() {
		return komleTestSetVersion;
	}

	public void setKomleTestSetVersion(String komleTestSetVersion) {
		this.komleTestSetVersion = komleTestSetVersion;
	}

	public String getKomleSpecificationVersion() {
		return komleSpecificationVersion;
	}

	public void setKomleSpecificationVersion(String komleSpecificationVersion) {
		this.komleSpecificationVersion = komleSpecificationVersion;
	}

	public String getQesTestDataVersion() {
		return qesTestDataVersion;
	}

	public void setQesTestDataVersion(String qesTestDataVersion) {
		this.qesTestDataVersion = qesTestDataVersion;
	}

	public String getQesTestSetVersion() {
		return qesTestSetVersion;
	}

	public void setQesTestSetVersion(String qesTestSetVersion) {
		this.qesTestSetVersion = qesTestSetVersion;
	}

	public String getQesSpecificationVersion() {
		return qesSpecificationVersion;
	}

	public void setQesSpecificationVersion(String qesSpecificationVersion) {
		this.qesSpecificationVersion = qesSpecificationVersion;
	}
}
