/*
 * Checks the services for the insured's card (emergency data, personal declarations, medication
 * plan, insured data and KVK) through the SOAP endpoints of a RunningConnector. Setup starts the
 * connector, adds one client for CONTEXT with terminal CT-1, and plugs an eGK, a KVK and an HBA
 * into slots 1 to 3, keeping their card handles. Each test takes a generated service client,
 * points it at the connector with port(), and checks successful round trips and, through
 * faultCode(), the error codes of refused calls. The cards live as long as the connector and are
 * shared by the tests, so any test that changes card or connector state restores it in finally.
 */
package de.prinotor.puppetry.connector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinotor.puppetry.connector.encoding.BerTlv;
import de.prinotor.puppetry.connector.encoding.BerTlvNode;
import de.prinotor.puppetry.connector.encoding.GzipCodec;
import de.prinotor.puppetry.controller.vsdm.SchemaVersion;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.card.Admission;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.amts.AMTSSperrstatus;
import de.prinotor.puppetry.domain.config.card.amts.AmtsAntwortverhalten;
import de.prinotor.puppetry.domain.config.card.ehc.EHCStateData;
import de.prinotor.puppetry.domain.config.card.ehc.Gender;
import de.prinotor.puppetry.domain.config.card.ehc.InsuranceType;
import de.prinotor.puppetry.domain.config.card.ehc.PN;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.prinotor.puppetry.domain.config.card.nfd.Antwortverhalten;
import de.prinotor.puppetry.domain.config.card.nfd.DPEDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.config.card.nfd.NFDMDetail;
import de.prinotor.puppetry.domain.config.card.nfd.VerificationResult;
import de.dranovia.ws.conn.amts.amtsservice.v1.AMTSService;
import de.dranovia.ws.conn.amts.amtsservice.v1.AMTSServicePortType;
import de.dranovia.ws.conn.amts.amtsservice.v1.ReadConsent;
import de.dranovia.ws.conn.amts.amtsservice.v1.ReadMP;
import de.dranovia.ws.conn.amts.amtsservice.v1.ReadMPResponse;
import de.dranovia.ws.conn.amts.amtsservice.v1.WriteConsent;
import de.dranovia.ws.conn.amts.amtsservice.v1.WriteMP;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.nfds.dpeservice.v1.EraseDPE;
import de.dranovia.ws.conn.nfds.dpeservice.v1.ReadDPE;
import de.dranovia.ws.conn.nfds.dpeservice.v1.WriteDPE;
import de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.DPEService;
import de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.DPEServicePortType;
import de.dranovia.ws.conn.nfds.nfdservice.v1.EraseNFD;
import de.dranovia.ws.conn.nfds.nfdservice.v1.ReadNFD;
import de.dranovia.ws.conn.nfds.nfdservice.v1.ReadNFDResponse;
import de.dranovia.ws.conn.nfds.nfdservice.v1.ResultCategoryEnum;
import de.dranovia.ws.conn.nfds.nfdservice.v1.WriteNFD;
import de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.NFDService;
import de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.NFDServicePortType;
import de.dranovia.ws.conn.vsds.kvkservice.v4.KVKService;
import de.dranovia.ws.conn.vsds.kvkservice.v4.KVKServicePortType;
import de.dranovia.ws.conn.vsds.vsdservice.v5.VSDService;
import de.dranovia.ws.conn.vsds.vsdservice.v5.VSDServicePortType;
import de.dranovia.ws.conn.vsds.vsdservice.v5.VSDStatusType;
import de.dranovia.ws.tel.error.v2.Error;

import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.Function;

import javax.xml.bind.JAXBContext;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The services of the insured's card through their SOAP endpoints (RunningConnector): a client
 * system whose workplace has an eGK, a KVK and a physician's HBA plugged into a local terminal.
 */
class InsuredCardServicesTest {

	/**
	 * The insured of both the eGK and the KVK; documents built for another id are refused as
	 * belonging to someone else.
	 */
	private static final String INSURED_ID = "X110411675";
	/**
	 * Every request uses this context, and the setup client is created with exactly these ids.
	 */
	private static final ContextType CONTEXT = new ContextType("Mandant", "Client-System", "Arbeitsplatz 1", null);

	private static RunningConnector service;
	private static String egk;
	private static String kvk;
	private static String hba;

	@BeforeAll
	static void plugCards() throws Exception {
		// The connector and its cards live until stop() in @AfterAll.
		service = RunningConnector.start();
		Client client = service.addClient(CONTEXT, "CT-1");
		// plug returns the card handle that the requests send for the card.
		egk = service.plug(client, 1, egkConfiguration());
		kvk = service.plug(client, 2, kvkConfiguration());
		hba = service.plug(client, 3, hbaConfiguration());
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	/**
	 * Returns a new instance on each call, so the eGK and the KVK never share one data object.
	 */
	private static VSDMData insured() {
		VSDMData data = new VSDMData();
		data.setInsuredId(INSURED_ID);
		data.setGivenName("Erika");
		data.setSurname("Mustermann");
		data.setGender(Gender.WOMAN);
		// GregorianCalendar months count from zero, so 7 is the eighth month; this gives the same
		// birth date as the b attribute of medicationPlan.
		data.setDateOfBirth(new GregorianCalendar(1964, 7, 12).getTime());
		data.setInsuranceId("109500969");
		data.setInsuranceName("Test-Krankenkasse");
		data.setInsuranceType(InsuranceType.MEMBER);
		data.setStartOfInsurance(new GregorianCalendar(2001, 0, 1).getTime());
		data.setLastUpdate(new GregorianCalendar(2026, 0, 1).getTime());
		// readVSD reports this as the status version.
		data.setSchemaVersion("5.2.0");
		return data;
	}

	/** An eGK whose online check finds updates; emergency data, declarations and plan without PINs. */
	private static EHC egkConfiguration() {
		// The initial PIN status is NO_ERROR, so every PIN the services check is usable.
		EHC ehc = EHC.createPersistentEHC();
		ehc.setIccsn("80276000000000000001");
		ehc.setCardType(CardType.EHC);
		ehc.setInitialPinStatus(PINStatus.NO_ERROR);
		ehc.setData(insured());
		ehc.setStatus(new EHCStateData());
		// UPDATED makes the online check find updates: the evidence result is 1, with the check
		// digit UPDATED carries.
		ehc.getStatus().setPn(PN.UPDATED);
		ehc.setXmlData(new XMLData());
		// Runs after the insured data and the empty XMLData are set; readVSD later compares its
		// gunzipped pd, vd and gvd with what the card holds here.
		SchemaVersion.getDefault().getMapper().applyEhc(ehc);

		NFDM nfdm = new NFDM();
		nfdm.setAntwortverhalten(Antwortverhalten.ERFOLGSFALL);
		nfdm.setVerificationResult(VerificationResult.VALID);
		nfdm.setNfdDetails(new NFDDetail());
		nfdm.setDpeDetails(new DPEDetail());
		nfdm.getNfdDetails().setXmldata(new XMLDataset());
		nfdm.getDpeDetails().setXmldata(new XMLDataset());
		// Emergency data and declarations get the same settings: application active, no MRPIN, PIN
		// status NO_ERROR.
		for (NFDMDetail detail : new NFDMDetail[] { nfdm.getNfdDetails(), nfdm.getDpeDetails() }) {
			detail.setAnwendungsstatus(true);
			detail.setMrpinActive(false);
			detail.setPinStatus(PINStatus.NO_ERROR);
		}
		ehc.setNfdm(nfdm);

		AMTS amts = new AMTS();
		amts.setAntwortverhalten(AmtsAntwortverhalten.ERFOLGSFALL);
		amts.setAnwendungsstatus(true);
		amts.setMrpin(true);
		amts.setPinStatus(PINStatus.NO_ERROR);
		amts.setPinStatusVertreterPin(PINStatus.NO_ERROR);
		// readMP reports Sperrstatus as true for this configuration.
		amts.setSperrstatus(AMTSSperrstatus.ONLINEPRUEFUNG_GUELTIG_ODER_NICHT_ERMITTELBAR);
		amts.setXmldata(new XMLDataset());
		// The consent dataset starts empty, so writeMP fails with 6061 until a consent is written.
		amts.setXmlEinwilligung(new XMLDataset());
		ehc.setAmts(amts);
		return ehc;
	}

	private static EHC kvkConfiguration() {
		EHC kvk = EHC.createPersistentEHC();
		kvk.setIccsn("80276000000000000002");
		// Marks this card as a KVK; the KVK service reads it, and passing the eGK handle instead
		// is refused with 4209.
		kvk.setKVK(true);
		kvk.setInitialPinStatus(PINStatus.NO_ERROR);
		kvk.setData(insured());
		kvk.setStatus(new EHCStateData());
		kvk.getStatus().setCertExpirationDate(new GregorianCalendar(2029, 11, 31).getTime());
		return kvk;
	}

	private static SMCB hbaConfiguration() {
		SMCB hba = SMCB.createPersistentSMCB();
		hba.setIccsn("80276000000000000003");
		hba.setCardType(CardType.HBAX);
		// A physician's HBA; its handle is the second card handle in every NFD, DPE, AMTS and VSD
		// request.
		hba.setAdmission(Admission.ARZT);
		hba.setInitialPinStatus(PINStatus.NO_ERROR);
		return hba;
	}

	/**
	 * Replaces the generated client's address with the connector's URL for the named service and
	 * returns the same object, so creation and redirection fit in one expression.
	 */
	private static <T> T port(T port, String name) {
		((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, service.url(name));
		return port;
	}

	/** The error code of the tel:Error a service answers with. */
	private static int faultCode(Executable call, Function<Exception, Error> faultInfo) {
		Exception fault = assertThrows(Exception.class, call);
		return faultInfo.apply(fault).getTrace().get(0).getCode().intValue();
	}

	/**
	 * Documents are sent as their UTF-8 bytes, and read answers are compared byte for byte.
	 */
	private static byte[] document(String xml) {
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The prefix c is not declared here; the enclosing document's root binds it.
	 */
	private static String versicherter(String insuredId) {
		return "<Versicherter><c:Versicherten_ID>" + insuredId + "</c:Versicherten_ID><c:Vorname>Erika</c:Vorname>"
				+ "<c:Nachname>Mustermann</c:Nachname></Versicherter>";
	}

	/**
	 * SignatureArzt is left empty; signed() places the signature inside it.
	 */
	private static byte[] nfd(String insuredId) {
		return document("<NFD_Document xmlns=\"http://ws.dranovia.de/fa/nfds/NFD_Document/v1.4\""
				+ " xmlns:c=\"http://ws.dranovia.de/fa/nfds/common/NFDM_Common/v1.0\" CDM_VERSION=\"1.4.0\">"
				+ "<Notfalldaten ID=\"NFD-1\"><ID_NFD>1</ID_NFD><NFD_Letzte_Aktualisierung_Date>2026-12-01</NFD_Letzte_Aktualisierung_Date>"
				+ "<NFD_Letzte_Aktualisierung_Time>10:00:00</NFD_Letzte_Aktualisierung_Time>"
				+ "<NFD_Versicherter>" + versicherter(insuredId) + "</NFD_Versicherter></Notfalldaten><SignatureArzt/></NFD_Document>");
	}

	private static byte[] dpe() {
		return document("<DPE_Document xmlns=\"http://ws.dranovia.de/fa/nfds/DPE_Document/v1.1\""
				+ " xmlns:c=\"http://ws.dranovia.de/fa/nfds/common/NFDM_Common/v1.0\" CDM_VERSION=\"1.1.0\">"
				+ "<Persoenliche_Erklaerungen><ID_DPE>1</ID_DPE><DPE_Letzte_Aktualisierung_Date>2026-12-01</DPE_Letzte_Aktualisierung_Date>"
				+ "<DPE_Letzte_Aktualisierung_Time>10:00:00</DPE_Letzte_Aktualisierung_Time>"
				+ "<DPE_Versicherter>" + versicherter(INSURED_ID) + "</DPE_Versicherter></Persoenliche_Erklaerungen></DPE_Document>");
	}

	/**
	 * Encoded as ISO-8859-1, unlike the other documents. The content is ASCII only, so the bytes
	 * are equal either way, and a new call gives bytes equal to the ones stored.
	 */
	private static byte[] medicationPlan(String insuredId) {
		return ("<MP xmlns=\"http://ws.dranovia.de/fa/amtss/AMTS_Document/v1.6\" v=\"026\" U=\"02BD2867FB024401A590D59D94E1FFAE\""
				+ " l=\"de-DE\" llcs=\"ISO 639-1\" lccs=\"ISO 3166-1\" iv=\"1.6.0\" on=\"eMP/AMTS\" so=\"eGK\">"
				+ "<P g=\"Erika\" f=\"Mustermann\" egk=\"" + insuredId + "\" b=\"19640812\" s=\"W\" sd=\"false\"/>"
				+ "<A n=\"Dr. Test\" lanr=\"123456789\" t=\"2026-12-01T10:00:00\"/></MP>").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The physician's enveloped XAdES signature in SignatureArzt, made with a key of its own. */
	private static byte[] signed(byte[] document) throws Exception {
		// A new 2048-bit RSA key on every call, so each signed document carries a different
		// signature and certificate.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Dr. Test");
		long now = System.currentTimeMillis();
		// Self-signed, issuer and subject alike, valid from one day before to one day after now
		// (86400000 ms is one day).
		CertificateToken certificate = new CertificateToken(new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name,
						keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))));
		XAdESSignatureParameters parameters = new XAdESSignatureParameters();
		parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
		// local-name() finds SignatureArzt whatever its namespace; enveloped packaging puts the
		// signature inside that element.
		parameters.setXPathLocationString("//*[local-name()='SignatureArzt']");
		parameters.setSigningCertificate(certificate);
		// DSS sets secure attributes that only the JDK's own transformer knows
		String factory = "javax.xml.transform.TransformerFactory";
		// Set for the whole JVM and removed in finally, so the setting lasts only while the
		// signature is made, even when signing fails.
		System.setProperty(factory, "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		try {
			XAdESService xades = new XAdESService(new CommonCertificateVerifier());
			DSSDocument unsigned = new InMemoryDocument(document);
			// The signature value is computed here with JCA from DSS's data to sign. The algorithm
			// must match the RSA_SHA256 named in the SignatureValue below.
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(xades.getDataToSign(unsigned, parameters).getBytes());
			return xades.signDocument(unsigned, parameters, new SignatureValue(SignatureAlgorithm.RSA_SHA256, signature.sign()))
					.openStream().readAllBytes();
		} finally {
			System.clearProperty(factory);
		}
	}

	@Test
	void emergencyDataAreWrittenReadBackAndErased() throws Exception {
		NFDServicePortType nfdService = port(new NFDService().getNFDServicePort(), "nfdmservice");
		Function<Exception, Error> info = e -> ((de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.FaultMessage) e).getFaultInfo();
		// Signed once and reused, so the read can be compared with exactly the bytes written.
		byte[] nfd = signed(nfd(INSURED_ID));

		nfdService.writeNFD(new WriteNFD(CONTEXT, egk, hba, nfd));
		ReadNFDResponse read = nfdService.readNFD(new ReadNFD(CONTEXT, egk, hba, false, false));
		assertThat(read.getNFD()).isEqualTo(nfd);
		assertThat(read.getStatus().getResult()).isEqualTo(ResultCategoryEnum.OK);
		// The stored signature is verified on reading: VALID overall, and the first individual
		// report's minor result ends in the valid-on-all-documents URI.
		assertThat(read.getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
		assertThat(read.getVerificationReport().getIndividualReport().get(0).getResult().getResultMinor()).endsWith(":valid:signature:OnAllDocuments");

		// a document that fails its schema, one of another insured and one without signature
		assertThat(faultCode(() -> nfdService.writeNFD(new WriteNFD(CONTEXT, egk, hba, document("<NFD_Document/>"))), info)).isEqualTo(5017);
		assertThat(faultCode(() -> nfdService.writeNFD(new WriteNFD(CONTEXT, egk, hba, signed(nfd("X999999999")))), info)).isEqualTo(5008);
		assertThat(faultCode(() -> nfdService.writeNFD(new WriteNFD(CONTEXT, egk, hba, nfd(INSURED_ID))), info)).isEqualTo(5504);
		// Failed writes leave the document stored earlier in place.
		assertThat(nfdService.readNFD(new ReadNFD(CONTEXT, egk, hba, false, false)).getNFD()).isEqualTo(nfd);

		nfdService.eraseNFD(new EraseNFD(CONTEXT, egk, hba));
		// Once erased, reading fails with 5021.
		assertThat(faultCode(() -> nfdService.readNFD(new ReadNFD(CONTEXT, egk, hba, false, false)), info)).isEqualTo(5021);
	}

	@Test
	void personalDeclarationsAreWrittenReadBackAndErased() throws Exception {
		DPEServicePortType dpeService = port(new DPEService().getDPEServicePort(), "dpeservice");
		Function<Exception, Error> info = e -> ((de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.FaultMessage) e).getFaultInfo();

		// dpe() is rebuilt on each call and yields equal bytes, so a fresh call serves as the
		// expected value.
		dpeService.writeDPE(new WriteDPE(CONTEXT, egk, hba, dpe()));
		assertThat(dpeService.readDPE(new ReadDPE(CONTEXT, egk, hba, false, false)).getDPE()).isEqualTo(dpe());
		// A document with no content and no namespace fails with 5114.
		assertThat(faultCode(() -> dpeService.writeDPE(new WriteDPE(CONTEXT, egk, hba, document("<DPE_Document/>"))), info)).isEqualTo(5114);
		// both indicators at once are refused
		assertThat(faultCode(() -> dpeService.readDPE(new ReadDPE(CONTEXT, egk, hba, true, true)), info)).isEqualTo(3);

		dpeService.eraseDPE(new EraseDPE(CONTEXT, egk, hba));
		// Erasing declarations that are already erased fails with 5121.
		assertThat(faultCode(() -> dpeService.eraseDPE(new EraseDPE(CONTEXT, egk, hba)), info)).isEqualTo(5121);
	}

	/** eGKs without emergency data configuration get the services' defaults; the first write stores the document. */
	@Test
	void documentsAreWrittenOnEgksWithoutTheirConfiguration() throws Exception {
		// A second client and terminal, so writes on these cards leave the setup eGK untouched.
		ContextType context = new ContextType("Mandant 2", "Client-System", "Arbeitsplatz 2", null);
		Client client = service.addClient(context, "CT-2");
		String[] cards = new String[2];
		for (int slot = 1; slot <= 2; slot++) {
			EHC bare = egkConfiguration();
			// Appending the slot gives two distinct ICCSNs, for example ...11 and ...12, neither
			// equal to a setup card's or to this HBA's.
			bare.setIccsn("8027600000000000001" + slot);
			// Removing the emergency data configuration leaves only the services' defaults for
			// these cards.
			bare.setNfdm(null);
			cards[slot - 1] = service.plug(client, slot, bare);
		}
		SMCB physician = hbaConfiguration();
		physician.setIccsn("80276000000000000013");
		// A separate HBA for this client, with its own ICCSN.
		String hpc = service.plug(client, 3, physician);
		NFDServicePortType nfdService = port(new NFDService().getNFDServicePort(), "nfdmservice");
		DPEServicePortType dpeService = port(new DPEService().getDPEServicePort(), "dpeservice");
		byte[] nfd = signed(nfd(INSURED_ID));

		nfdService.writeNFD(new WriteNFD(context, cards[0], hpc, nfd));
		assertThat(nfdService.readNFD(new ReadNFD(context, cards[0], hpc, false, false)).getNFD()).isEqualTo(nfd);
		dpeService.writeDPE(new WriteDPE(context, cards[1], hpc, dpe()));
		assertThat(dpeService.readDPE(new ReadDPE(context, cards[1], hpc, false, false)).getDPE()).isEqualTo(dpe());
		// the other service on the same cards: NFD then DPE, DPE then NFD
		dpeService.writeDPE(new WriteDPE(context, cards[0], hpc, dpe()));
		assertThat(dpeService.readDPE(new ReadDPE(context, cards[0], hpc, false, false)).getDPE()).isEqualTo(dpe());
		nfdService.writeNFD(new WriteNFD(context, cards[1], hpc, nfd));
		assertThat(nfdService.readNFD(new ReadNFD(context, cards[1], hpc, false, false)).getNFD()).isEqualTo(nfd);
	}

	@Test
	void medicationPlanNeedsTheConsentAndTheCardsInsured() throws Exception {
		AMTSServicePortType amtsService = port(new AMTSService().getAMTSServicePort(), "amtsservice");
		Function<Exception, Error> info = e -> ((de.dranovia.ws.conn.amts.amtsservice.v1.FaultMessage) e).getFaultInfo();
		// A valid consent needs the namespace and CDM_VERSION. A bare <Einwilligung/> is refused
		// with 6060.
		byte[] consent = document("<Einwilligung xmlns=\"http://ws.dranovia.de/fa/amtss/AMTS_Einwilligung_Document/v1.0\" CDM_VERSION=\"1.0.1\"/>");

		// Checked while the consent dataset is still empty.
		assertThat(faultCode(() -> amtsService.writeMP(new WriteMP(CONTEXT, egk, hba, "AMTS-PIN", medicationPlan(INSURED_ID))), info)).isEqualTo(6061);
		assertThat(faultCode(() -> amtsService.writeConsent(new WriteConsent(CONTEXT, egk, hba, document("<Einwilligung/>"))), info)).isEqualTo(6060);

		amtsService.writeConsent(new WriteConsent(CONTEXT, egk, hba, consent));
		assertThat(amtsService.readConsent(new ReadConsent(CONTEXT, egk, hba)).getConsentData()).isEqualTo(consent);
		// With the consent present, a plan for another insured still fails, with 6057.
		assertThat(faultCode(() -> amtsService.writeMP(new WriteMP(CONTEXT, egk, hba, "AMTS-PIN", medicationPlan("X999999999"))), info)).isEqualTo(6057);

		amtsService.writeMP(new WriteMP(CONTEXT, egk, hba, "AMTS-PIN", medicationPlan(INSURED_ID)));
		// The same PIN name as on writing; the plan comes back equal to a newly built copy.
		ReadMPResponse plan = amtsService.readMP(new ReadMP(CONTEXT, egk, hba, "AMTS-PIN"));
		assertThat(plan.getMPData()).isEqualTo(medicationPlan(INSURED_ID));
		assertThat(plan.isSperrstatus()).isTrue();
	}

	/** The check evidence (PN) of a read: its result and check digit. */
	private static de.dranovia.ws.fa.vsdm.pnw.v1.PN evidence(byte[] zipped) throws Exception {
		// Evidence arrives gzipped: it is unzipped, then unmarshalled into the PN type, with a new
		// JAXBContext on each call.
		return (de.dranovia.ws.fa.vsdm.pnw.v1.PN) JAXBContext.newInstance(de.dranovia.ws.fa.vsdm.pnw.v1.PN.class).createUnmarshaller()
				.unmarshal(new ByteArrayInputStream(GzipCodec.gunzip(zipped)));
	}

	@Test
	void insuredDataAreReadWithTheCheckEvidenceOfTheCardsOnlineCheck() throws Exception {
		VSDServicePortType vsdService = port(new VSDService().getVSDServicePort(), "vsdservice");
		Function<Exception, Error> info = e -> ((de.dranovia.ws.conn.vsds.vsdservice.v5.FaultMessage) e).getFaultInfo();
		EHC card = (EHC) service.card(egk);
		Holder<byte[]> pd = new Holder<>();
		Holder<byte[]> vd = new Holder<>();
		Holder<byte[]> gvd = new Holder<>();
		Holder<VSDStatusType> status = new Holder<>();
		Holder<byte[]> pn = new Holder<>();

		// The Holders are filled by the call, and the same Holders are used again for the offline
		// read.
		vsdService.readVSD(egk, hba, true, true, CONTEXT, pd, vd, gvd, status, pn);
		assertThat(GzipCodec.gunzip(pd.value)).isEqualTo(card.getXmlData().getPd());
		assertThat(GzipCodec.gunzip(vd.value)).isEqualTo(card.getXmlData().getVd());
		assertThat(GzipCodec.gunzip(gvd.value)).isEqualTo(card.getXmlData().getGvd());
		assertThat(status.value.getVersion()).isEqualTo("5.2.0");
		// online and with updates: result 1 with its check digit, read now
		assertThat(evidence(pn.value).getE()).isEqualTo(BigInteger.ONE);
		assertThat(evidence(pn.value).getPZ()).isEqualTo(PN.UPDATED.getCheckDigit().get());
		// Online, the timestamp is the moment of reading, so it lies after the card's last update.
		assertThat(status.value.getTimestamp().toGregorianCalendar().getTime()).isAfter(card.getData().getLastUpdate());

		// offline the update is technically impossible: result 3, and the card's last update
		service.controller().getConnector().getConnectorConfig().setOnline(false);
		try {
			vsdService.readVSD(egk, hba, true, true, CONTEXT, pd, vd, gvd, status, pn);
		} finally {
			service.controller().getConnector().getConnectorConfig().setOnline(true);
		}
		// The evidence was unmarshalled from the offline call's pn; its result is 3, and the
		// timestamp is now exactly the card's last update.
		assertThat(evidence(pn.value).getE()).isEqualTo(BigInteger.valueOf(3));
		assertThat(status.value.getTimestamp().toGregorianCalendar().getTime()).isEqualTo(card.getData().getLastUpdate());

		// a card whose health application is disabled answers with its error
		card.getStatus().setPn(PN.EHC_DISABLED);
		try {
			assertThat(faultCode(() -> vsdService.readVSD(egk, hba, false, false, CONTEXT, pd, vd, gvd, status, pn), info)).isEqualTo(114);
		} finally {
			// Restores UPDATED so the other tests see the card as configured.
			card.getStatus().setPn(PN.UPDATED);
		}
	}

	@Test
	void kvkDataMatchTheCardsInsured() throws Exception {
		KVKServicePortType kvkService = port(new KVKService().getKVKServicePort(), "kvkservice");
		Function<Exception, Error> info = e -> ((de.dranovia.ws.conn.vsds.kvkservice.v4.FaultMessage) e).getFaultInfo();

		// readKVK returns a BER-TLV template whose value holds three elements. Each later parse
		// starts after the elements already read, which are passed to stripHeader: insurance name,
		// insurance id, then insured id.
		BerTlvNode template = BerTlv.parse(kvkService.readKVK(kvk, CONTEXT));
		BerTlvNode insuranceName = BerTlv.parse(template.getValue());
		BerTlvNode insuranceId = BerTlv.parse(BerTlv.stripHeader(template.getValue(), insuranceName));
		BerTlvNode insuredId = BerTlv.parse(BerTlv.stripHeader(BerTlv.stripHeader(template.getValue(), insuranceName), insuranceId));
		// Both values are decoded as US-ASCII and must equal the KVK's insurance name and insured
		// id.
		assertThat(new String(insuranceName.getValue(), StandardCharsets.US_ASCII)).isEqualTo("Test-Krankenkasse");
		assertThat(new String(insuredId.getValue(), StandardCharsets.US_ASCII)).isEqualTo(INSURED_ID);
		// The eGK is not a KVK, so the KVK service answers its handle with 4209.
		assertThat(faultCode(() -> kvkService.readKVK(egk, CONTEXT), info)).isEqualTo(4209);
	}
}
