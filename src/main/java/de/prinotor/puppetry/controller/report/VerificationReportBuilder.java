/*
 * Builds the signature-verification output for a verify-document response from a list of
 * per-signature results. applyVerificationTime derives one overall VALID or INVALID short name
 * from the whole list and attaches it to the response, together with a verification time chosen
 * from the request options or from the signatures. fillVerificationReport fills a caller-supplied
 * report with a verification time, an optional verifier identity and one individual report per
 * result. It hands the signed-object part of each report to fillIndividualReport and the verifier
 * entry to setVerifier. Subclasses supply the controller through getConnector.
 */
package de.prinotor.puppetry.controller.report;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.verification.TimestampType;
import de.prinotor.puppetry.controller.verification.TrustAnchor;
import de.prinotor.puppetry.controller.verification.VerificationResultMapper;
import de.dranovia.ws.conn.signatureservice.v7.VerificationResultType;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import java.math.BigInteger;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.ObjectFactory;
import oasis.names.tc.dss._1_0.core.schema.Result;
import oasis.names.tc.dss._1_0.core.schema.VerificationTimeInfoType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.AlgorithmValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificatePathValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificatePathValidityVerificationDetailType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificateStatusType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.CertificateValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.DetailedSignatureReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.IdentifierType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.IndividualReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.OCSPValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ReturnVerificationReport;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignatureValidityType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedObjectIdentifierType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedPropertiesType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.SignedSignaturePropertiesType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;
import oasis.names.tc.saml._1_0.assertion.NameIdentifierType;

import org.bouncycastle.util.encoders.Hex;
import org.etsi.uri._01903.v1_3.OCSPIdentifierType;
import org.etsi.uri._01903.v1_3.ResponderIDType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig_.SignatureValueType;
import org.w3._2000._09.xmldsig_.X509IssuerSerialType;

public abstract class VerificationReportBuilder {

	/**
	 * Used by both report-building methods to log a failure before it is rethrown as a
	 * SignatureException.
	 */
	static final Logger LOGGER = LoggerFactory.getLogger(VerificationReportBuilder.class);

	/**
	 * Implemented by each concrete subclass to supply its controller.
	 */
	public abstract PuppetryController getConnector();

	/**
	 * Apply the verification time to the verification request. The algorithm is the following:<br/>
	 *
	 * <ol>
	 * <li>If the request contains optional parameter use verification time with current time flag,
	 * apply the system time</li>
	 * <li>If the request contains optional parameter use verification time with specific time flag,
	 * apply the user-defined time.</li>
	 * <li>Apply the signing time, if available.</li>
	 * </ol>
	 * 
	 * @param request
	 * @param response
	 * @param list
	 * @throws DatatypeConfigurationException
	 */
	@SneakyThrows
	public void applyVerificationTime(VerifyDocument request, VerifyDocumentResponse response,
			List<VerificationResult2> list) throws DatatypeConfigurationException {
		// allMatch is true for an empty list, so no results yields VALID, while one invalid entry
		// makes the whole response INVALID; for example [valid, invalid] gives INVALID's short
		// name.
		String overallResult = list.stream().allMatch(v -> v.isValid())
				? de.prinotor.puppetry.controller.verification.VerificationResult2.VALID.getShortName()
				: de.prinotor.puppetry.controller.verification.VerificationResult2.INVALID.getShortName();

		// apply system time
		if (request.getOptionalInputs() != null
				&& request.getOptionalInputs().getUseVerificationTime() != null
				&& request.getOptionalInputs().getUseVerificationTime().getCurrentTime() != null) {
			// use system time

			GregorianCalendar c = new GregorianCalendar();

			// The calendar is set to the moment of handling, which becomes the reported
			// verification time under SYSTEM_TIMESTAMP.
			c.setTime(new Date());
			XMLGregorianCalendar date2;
			// Converts the Java calendar to the XML Schema dateTime form that the response type
			// carries.
			date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			// The response carries the overall short name, the source of the time as a
			// TimestampType name, and the time itself.
			response.setVerificationResult(
					new VerificationResultType(overallResult,
							TimestampType.SYSTEM_TIMESTAMP.name(),
							date2));

		}
		// apply user defined time
		else if (request.getOptionalInputs() != null
				&& request.getOptionalInputs().getUseVerificationTime() != null
				&& request.getOptionalInputs().getUseVerificationTime().getSpecificTime() != null) {

			// The user-supplied XML time is passed on unchanged, so no calendar conversion is
			// needed in this branch.
			response.setVerificationResult(new VerificationResultType(overallResult,
					TimestampType.USER_DEFINED_TIMESTAMP.name(),
					request.getOptionalInputs().getUseVerificationTime().getSpecificTime()));
		}
		// apply signature embedded time
		else {
			// Takes the first non-null signing time in list order and skips entries without one,
			// so with several signatures the earliest entry that has a time decides.
			Optional<Date> signingTime = list.stream().map(VerificationResult2::getSigningTime)
					.filter(l -> l != null).findFirst();

			// When no option applies and no result carries a signing time, the response's
			// verification result is left unset.
			if (signingTime.isPresent()) {
				GregorianCalendar c = new GregorianCalendar();
				c.setTime(signingTime.get());
				XMLGregorianCalendar date2;
				date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
				response.setVerificationResult(new VerificationResultType(overallResult,
						TimestampType.SIGNATURE_EMBEDDED_TIMESTAMP.name(),
						date2));
			}

		}

	}

	/**
	 * Build a verification report.
	 * 
	 * @param list               of verification results
	 * @param request
	 * @param verificationReport
	 * @return a new verification result mapper
	 * @throws SignatureException
	 */
	@SneakyThrows
	protected VerificationResultMapper fillVerificationReport(List<VerificationResult2> list, ReturnVerificationReport request,
			VerificationReportType verificationReport) {
		// Both catch clauses end in a SignatureException; @SneakyThrows lets that checked
		// exception escape even though this method declares no throws clause.
		try {

			VerificationResultMapper result = new VerificationResultMapper();

			// Without a ReturnVerificationReport request the report is left untouched and a new,
			// empty mapper is returned.
			if (request != null) {
				// add mandatory attributes

				XMLGregorianCalendar date2;
				{ // verification time info

					// prepare calendar
					GregorianCalendar c = new GregorianCalendar();
					// A new GregorianCalendar holds the current time; date2 stays in scope because
					// it is reused below as the OCSP production time in every signer's status
					// entry.
					date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
					VerificationTimeInfoType verTime = new VerificationTimeInfoType();
					verTime.setVerificationTime(date2);

					verificationReport.setVerificationTimeInfo(verTime);
				}

				{ // verifier identity
					// The verifier identity is included unless the request explicitly sets
					// IncludeVerifier to false; a null flag counts as true.
					boolean addVerifier = request.getIncludeVerifier() != null
							? request.getIncludeVerifier().booleanValue()
							: true;
					if (addVerifier) {
						setVerifier(verificationReport);
					}
				}

				// individual report
				List<IndividualReportType> reportList = new ArrayList<>();
				// The list is attached before it is filled, so the individual reports added in the
				// loop below reach the report through this same reference.
				verificationReport.setIndividualReport(reportList);

				// add optional parameters

				{
					// Absent flags default to false; the certificate flag is passed on into
					// fillIndividualReport for each signature.
					boolean includeCertificateValues = request.getIncludeCertificateValues() != null
							? request.getIncludeCertificateValues().booleanValue()
							: false;
					boolean createCertificates = includeCertificateValues;
					boolean includeRevocationValues = request.getIncludeRevocationValues() != null
							? request.getIncludeRevocationValues().booleanValue()
							: false;
					boolean createRevocationValues = includeRevocationValues;
					boolean expandBinaryValues = request.getExpandBinaryValues() != null
							? request.getExpandBinaryValues().booleanValue()
							: false;

					// these details are ignored for the puppetry
					String reportDetailLevel = request.getReportDetailLevel();

					// One VALID and one INVALID result object are created once, and the same
					// instances are referenced from every field of every signature below, so
					// changing one after building changes all of them.
					oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType validResult = new oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType();
					validResult.setResultMajor(de.prinotor.puppetry.controller.verification.VerificationResult2.VALID.getUri());

					oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType invalidResult = new oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType();
					invalidResult
							.setResultMajor(de.prinotor.puppetry.controller.verification.VerificationResult2.INVALID.getUri());

					// report for each individual signature
					for (VerificationResult2 v : list) {

						// Each result yields exactly one individual report, added in list order,
						// so report positions match input positions.
						IndividualReportType ir = new IndividualReportType();

						reportList.add(ir);

						// The signed-object identifier is filled first; the details and the result
						// below complete the same report object.
						fillIndividualReport(v, ir, createCertificates);

						// details

						List<Object> details = new ArrayList<>();
						{

							// verification time
							VerificationTimeInfoType vt = new VerificationTimeInfoType();
							// The element is added before its time is set; the JAXB element holds
							// vt by reference, so the later assignment still appears in the
							// output.
							details.add(new ObjectFactory().createVerificationTimeInfo(vt));
							GregorianCalendar c = new GregorianCalendar();
							// The per-signature verification time is that signature's signing
							// time, falling back to the current time when the result has none.
							c.setTime(v.getSigningTime() != null ? v.getSigningTime() : new Date());
							vt.setVerificationTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(c));

							DetailedSignatureReportType dr = new DetailedSignatureReportType();
							details.add(
									new oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ObjectFactory()
											.createDetailedSignatureReport(dr));

							// The format is reported valid for every signature, whatever v
							// contains.
							dr.setFormatOK(validResult);

							{
								SignatureValidityType sig = new SignatureValidityType();
								dr.setSignatureOK(sig);
								// Only the mathematical signature check follows v.isValid(); the
								// algorithm below is always the fixed RSA-SHA256 URI, marked
								// suitable.
								sig.setSigMathOK(v.isValid() ? validResult : invalidResult);

								AlgorithmValidityType alg = new AlgorithmValidityType();
								alg.setAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha256");
								alg.setSuitability(validResult);
								sig.setSignatureAlgorithm(alg);
							}

							// certificate path
							CertificatePathValidityType cp = new CertificatePathValidityType();
							dr.setCertificatePathValidity(cp);

							// With a signer certificate, the path summary is VALID and identified
							// by issuer name and serial number; without one it is INVALID, with an
							// empty issuer and serial number one.
							if (v.getCertificate() != null) {
								cp.setPathValiditySummary(validResult);
								cp.setCertificateIdentifier(
										new X509IssuerSerialType(v.getCertificate().getIssuerX500Principal().toString(),
												v.getCertificate().getSerialNumber()));

							} else {
								cp.setPathValiditySummary(invalidResult);
								cp.setCertificateIdentifier(new X509IssuerSerialType("", BigInteger.ONE));
							}

							CertificatePathValidityVerificationDetailType pv = new CertificatePathValidityVerificationDetailType();
							cp.setPathValidityDetail(pv);

							// The list holds two entries, signer then issuer, when a certificate
							// exists, and stays empty otherwise.
							List<CertificateValidityType> c2 = new ArrayList<>();
							pv.setCertificateValidity(c2);

							if (v.getCertificate() != null) {
								// signer certification validity
								CertificateValidityType cv = new CertificateValidityType();
								c2.add(cv);
								// Shares the identifier object already set on the path validity
								// instead of building a new one.
								cv.setCertificateIdentifier(cp.getCertificateIdentifier());
								cv.setSubject(v.getCertificate().getSubject().getPrincipal().toString());
								cv.setValidityPeriodOK(validResult);
								cv.setExtensionsOK(validResult);
								cv.setCertificateValue(v.getCertificate().getEncoded());

								// signature valitity
								{
									SignatureValidityType sig = new SignatureValidityType();
									cv.setSignatureOK(sig);
									sig.setSigMathOK(validResult);

									AlgorithmValidityType alg = new AlgorithmValidityType();
									alg.setAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha256");
									alg.setSuitability(validResult);
									sig.setSignatureAlgorithm(alg);
								}

								// certificate status
								{
									// The certificate status is VALID with OCSP revocation
									// evidence: producedAt is the report's verification time
									// date2, and the responder is named by a fixed string.
									CertificateStatusType cs = new CertificateStatusType();
									cv.setCertificateStatus(cs);
									cs.setCertStatusOK(validResult);

									CertificateStatusType.RevocationEvidence ev = new CertificateStatusType.RevocationEvidence();
									cs.setRevocationEvidence(ev);

									OCSPValidityType oc = new OCSPValidityType();
									ev.setOCSPValidity(oc);

									OCSPIdentifierType oci = new OCSPIdentifierType();
									oc.setOCSPIdentifier(oci);
									oci.setProducedAt(date2);

									ResponderIDType id = new ResponderIDType();
									id.setByName("TI-OCSP Responder");
									oci.setResponderID(id);

									String DUMMY_HEX = "30820a720a0100a0820a6b30820a6706092b060105050730010104820a5830820a54308181a21604146e830524db7fbc3d9521b150b95dea217e38e3b7180f32303138303831353130333635365a30563054303f300906052b0e03021a0500041411c97a6c4ff62ddbb7db360267a98480905ba47d041496e2e472967c008f266ac64a94edf97c838305810206014b4947b9438200180f32303138303831353130333635365a300d06092a864886f70d01010b050003820101000072e6cd4e46545b70069157994a7ea9140c0a8c0102ea2c683ed85e119da3943a723967e6afc0b6d8745c75ed033ecea1581a9105e9ce96c96d524cf50ef62a34bec0e1fd0541bdfdee1e3505d29808ce9e84fbd0a84061086e4450fe3bfc69268bd8af169f9fe93f584bbc6a06010c871507e3c3788cc87a6b8b2ad5bec6ce9636e8af46e2dc737cc02be2a3820da2429383550661b4ac3028c3def06ee1a461ce5d970ba7bf7a828779ea69df473e78938f7462cfeaad5521ade8cf7bb2b7a237f5c5a077824dcdb75692f5e8956ef4949214387d8d630de6710b069b03d44927cc95c87960abd811eda2c59329799a21f64b4515f6240d725d7b168053c5a08208b8308208b4308204a43082038ca003020102020824933e59994cb59c300d06092a864886f70d01010b05003081853121301f06035504030c18432e47454d2e4f4353502d43413120544553542d4f4e4c5931323030060355040b0c294f4353502d5369676e65722d4341206465722054656c656d6174696b696e667261737472756b747572311f301d060355040a0c1667656d6174696b20476d6248204e4f545f56414c4944310b3009060355040613026465301e170d3133303733313131333635345a170d3138303733313131333635345a30573126302406035504030c1d4f435350205369676e696e6720556e6974203120544553542d4f4e4c593120301e060355040a0c176e2d64657369676e20476d6248204e4f542d56414c4944310b300906035504061302646530820122300d06092a864886f70d01010105000382010f003082010a028201010093121b27ea82d56a565b1c41d2773321f1dd0de78c9a2401b835028809c4795248a3b39eedb4b0252247d43d1d9d5fba991b93a70675b958b550cde21acbaab785484acadc7121bb100dd3b35c43f73da49770e104d614953e34b119fdd9db6a06a204b8812ddb18dac3ad0891a8b2baa5f79de1178c87480c0bbf0dcbbcefd054d927ac90fc80ad7b47bd728dc0a2eaf764a882539c71c133d2a149e5995efd7d6e2cfdc934c7f0f44eeb18a3ce1f4cdd6d71c828e1d23097c160f3c0052507e0b27cd5f140910e55ce95382f69b03874d98d1f453b0a6d2b3cb46387cd63f30153fdef17e1570f8b046e42e3378ccef51d543099dbec3e8365d0215363909b0203010001a38201433082013f304206082b0601050507010104363034303206082b060105050730018626687474703a2f2f6f63737030302e67656d6174696b2e696e76616c69642f6e6f742d75736564301d0603551d0e041604146e830524db7fbc3d9521b150b95dea217e38e3b7300c0603551d130101ff04023000301f0603551d23041830168014427611045a1b9652871df89e87f091dfe340c99d3081850603551d20047e307c303406082a8214004c0481283028302606082b06010505070202301a1e18006f00690064005f00660064005f0074006c0073005f0063304406082a8214004c0481233038303606082b06010505070202302a1e28006f00690064005f0070006f006c006900630079005f00670065006d005f006f0072005f00630070300e0603551d0f0101ff04040302064030130603551d25040c300a06082b06010505070309300d06092a864886f70d01010b050003820101008651ab00aa66ba037eeab7c6a7348131908b090c64fa6a5e438fefdffe87d4fa03cd7b34608e3eefe2491f0a4140fb0055e40e7ee290b15f420a2dce844d809e9e3f53f04b167597a0d232edd2e1ff9a234ddadb42028687a8136579346c27b400cd6ef518cf203f1b8570dd6f79cbae527878068207165b3a8cc38a86cb70c3b0402f7ef15b36e242b10bb328deb0f11a29a8fbcb0d462839455454e81247ccd35b25b3fe745ee254fb5bb013b017883e5fb9d690333a23c4c14c969353f53c6801f13191e06c00481fc659dcefa2a376eb43f5b1696fbd97158a7a3c87e21f6dc2b4d4f8f6f0bf80732dfe68cdddf104f57cbb502324aa70bf892c7730c93330820408308202f0a00302010202083015eca615979a58300d06092a864886f70d01010b05003081853121301f06035504030c18432e47454d2e4f4353502d43413120544553542d4f4e4c5931323030060355040b0c294f4353502d5369676e65722d4341206465722054656c656d6174696b696e667261737472756b747572311f301d060355040a0c1667656d6174696b20476d6248204e4f545f56414c4944310b3009060355040613026465301e170d3133303632393137313231345a170d3233303632393137313231345a3081853121301f06035504030c18432e47454d2e4f4353502d43413120544553542d4f4e4c5931323030060355040b0c294f4353502d5369676e65722d4341206465722054656c656d6174696b696e667261737472756b747572311f301d060355040a0c1667656d6174696b20476d6248204e4f545f56414c4944310b300906035504061302646530820122300d06092a864886f70d01010105000382010f003082010a0282010100e943eb1b0ac385e579169ecf08bf9115291ab569cf99fa6989665e713ea3c0536ff2a56484be00a8d0eff42bf76d586135597c4536a7ff5cc99b526179384eeddce189af7c75bf19e68c3a54044a146bb4cead010f972a5644b6ae5e9561d6a6279dc3bca5ab842365f8ca19012e5b20ee1360f9f3a6cb0a53b8a85b8866daf36740828dcfa9d7fadb92a4e08739411ceabdba0b65ce4063c95f243b28f2de2767b80ad1b8c7dda0b39312311a5ab9bb53a771fd5add5d551d54fd46ba2336194def35df7ee1b9c8046cf42047083d352d71815db5e8628532510ede3ca40cc9753514809cc3260cd0ed34177b5dc64750cae82a8b5b2a3e19a1198a102260b10203010001a37a3078301d0603551d0e04160414427611045a1b9652871df89e87f091dfe340c99d300f0603551d130101ff040530030101ff301f0603551d23041830168014427611045a1b9652871df89e87f091dfe340c99d30150603551d20040e300c300a06082a8214004c048123300e0603551d0f0101ff040403020186300d06092a864886f70d01010b05000382010100c93da6cce29649caf16ff1cef922c67964ba9f022132d51b7822b3aeed10f107da649742eff0ff0a82703431b1adebce28e710c820702565f912ff24b76f51393258a00542478bd8bed40c78fd082bc04accce91d2552c249a3ddf9d7bdc195e35241cb3d7b8fae3edbb911ff6cf0839f4f0a98cfdfbeb1ef6ad45ff18980640e2a7c34aafc872044c39c88bc6b047417606763a9fd7fb2bc251d6aadffdf5b277e849670133bf74c2c84c21ef4df5de5a6e7a22ce173d19c190eebd68c685e7136c465952ae6b7dd0af88ddb31f98e63cb22d716f30bec67ae49162c66b2c05ea199ff64666454fdf87328a3fa21d753ce1dd395a750fca0fa273040f96ad71";
									// The hex constant is decoded to bytes again on every
									// signature's pass and stored as the raw OCSP value.
									oc.setOCSPValue(Hex.decode(DUMMY_HEX));

								}

								// issuer certificate
								CertificateValidityType ch = new CertificateValidityType();
								// The second entry describes the issuer, named from the signer
								// certificate's issuer principal, and is marked VALID for
								// chaining, validity period, extensions and status.
								c2.add(ch);
								ch.setCertificateIdentifier(
										new X509IssuerSerialType(v.getCertificate().getIssuerX500Principal().toString(),
												BigInteger.ONE));
								ch.setSubject(v.getCertificate().getIssuerX500Principal().toString());
								ch.setChainingOK(validResult);
								ch.setValidityPeriodOK(validResult);
								ch.setExtensionsOK(validResult);
								ch.setCertificateValue(v.getCertificate().getEncoded());
								CertificateStatusType cs = new CertificateStatusType();
								cs.setCertStatusOK(validResult);
								ch.setCertificateStatus(cs);

								{
									oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType trustAnchor = new oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType();
									// The trust anchor is reported as the certificate-database URI
									// when a signer certificate exists; otherwise the shared
									// INVALID result is used.
									trustAnchor.setResultMajor(TrustAnchor.CERT_DATA_BASE.getUri());

									pv.setTrustAnchor(trustAnchor);
								}

							} else {
								pv.setTrustAnchor(invalidResult);
							}

						}

						// The details hold two elements in a fixed order: the verification time
						// info, then the detailed signature report.
						ir.setDetails(new AnyType().withAny(details));

						// overall result
						{

							Result ra = new Result();
							// The per-signature major result mirrors v.isValid(); for [valid,
							// invalid] the two reports carry the VALID URI and then the INVALID
							// URI.
							ra.setResultMajor(v.isValid() ? de.prinotor.puppetry.controller.verification.VerificationResult2.VALID.getUri()
									: de.prinotor.puppetry.controller.verification.VerificationResult2.INVALID.getUri());

							ir.setResult(ra);

						}
					}

				}

			} // end verification report

			return result;

		} catch (SignatureException e) {
			LOGGER.error("Unable to assemble verification report. Reason: " + e.getMessage(), e);
			// The exception is already a SignatureException, so it is logged and rethrown
			// unchanged.
			throw e;
		} catch (DatatypeConfigurationException e) {
			LOGGER.error("Unable to assemble verification report. Reason: " + e.getMessage(), e);
			// Calendar-factory failures are logged and wrapped, so callers see a single exception
			// type.
			throw new SignatureException("Unable to assemble verification report.", e);
		}
	}

	/**
	 * Fill an individual verification report with details.
	 * 
	 * @param v                  the verification result
	 * @param ir                 empty individual report, to be filled
	 * @param createCertificates
	 * @throws SignatureException
	 */
	@SneakyThrows
	private void fillIndividualReport(VerificationResult2 v, IndividualReportType ir, boolean createCertificates) throws SignatureException {
		try {
			// Builds the chain SignedObjectIdentifier, SignedProperties,
			// SignedSignatureProperties, attaching each object to its parent as soon as it is
			// created and filling it afterwards.
			SignedObjectIdentifierType sign = new SignedObjectIdentifierType();
			ir.setSignedObjectIdentifier(sign);
			SignedPropertiesType si = new SignedPropertiesType();
			sign.setSignedProperties(si);
			SignedSignaturePropertiesType st = new SignedSignaturePropertiesType();
			si.setSignedSignatureProperties(st);

			Date signingTimeO = v.getSigningTime();

			// The signing time is optional here; without it the property is left unset rather than
			// defaulted, unlike the verification time in the details.
			if (signingTimeO != null) {

				GregorianCalendar c = new GregorianCalendar();
				c.setTime(signingTimeO);

				XMLGregorianCalendar signingTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);

				st.setSigningTime(signingTime);
			}

			// document name, if provided
			List<Object> o = new ArrayList<>();
			// Other holds one or two elements: an optional ShortText with the document name, then
			// always the ReferenceToSignerCertificate flag; for example, a named document with
			// certificates requested gives [name, true].
			if (v.getDocumentName() != null) {
				o.add(new de.dranovia.ws.conn.signatureservice.v7.ObjectFactory().createShortText(v.getDocumentName()));
			}
			{
				o.add(new de.dranovia.ws.conn.signatureservice.v7.ObjectFactory()
						.createReferenceToSignerCertificate(Boolean.valueOf(createCertificates)));
			}
			// Wraps the collected elements into the open content of the signed properties.
			si.setOther(new AnyType().withAny(o));

			// signature value
			sign.setSignatureValue(new SignatureValueType(v.getSignature(), v.getSerialNumber()));

		} catch (DatatypeConfigurationException e) {
			LOGGER.error("Unable to assemble the signed object identifier. Reason: " + e.getMessage(), e);
			// The wrapped SignatureException reaches fillVerificationReport's SignatureException
			// handler, which logs it a second time before rethrowing.
			throw new SignatureException("Unable to assemble the signed object identifier.", e);
		}
	}

	/**
	 * Add the verifier to the report.
	 * 
	 * @param verificationReport
	 */
	private void setVerifier(VerificationReportType verificationReport) {
		// set verifier
		{
			NameIdentifierType name = new NameIdentifierType();
			// The verifier is identified by a fixed SAML v1 name string, the same in every report.
			name.setValue("ExampleVendor Konnektor Mock v1.0.0");

			IdentifierType identity = new IdentifierType();
			identity.setSAMLv1Identifier(name);

			verificationReport.setVerifierIdentity(identity);
		}

	}

}
