/*
 * Simulates a connector's emergency-data (NFD) web service that reads, writes and erases the NFD
 * bytes stored on a plugged eGK. The three service operations unwrap their request and call a do*
 * method. Each do* method builds a CallContext, calls entering, checks that the cards can be read,
 * checks admission and PIN, then uses ensureNfdm to attach a default NFDM configuration. It then
 * applies the configured answer behaviour and finally reads or changes the card's NFD. Failures
 * are recorded on the context and turned into a FaultMessage, and exiting runs in every case. The
 * NFD bytes live on the PluggedCard, so a write or erase is seen by later reads of that card.
 */
package de.prinotor.puppetry.connector.dpe;

import de.prinotor.matcher.hamcrest.MatcherCondition;
import de.prinotor.matcher.xsd.XsdMatchers;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.config.ConfigXmlIo;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.nfd.SchemaVersion2;
import de.prinotor.puppetry.controller.verification.TimestampType;
import de.prinotor.puppetry.controller.report.SignatureVerifier;
import de.prinotor.puppetry.controller.report.VerificationResult2;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.Admission;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.nfd.Antwortverhalten;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.config.card.nfd.VerificationResult;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.nfdm.NfdValidator;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.nfds.nfdservice.v1.EraseNFD;
import de.dranovia.ws.conn.nfds.nfdservice.v1.EraseNFDResponse;
import de.dranovia.ws.conn.nfds.nfdservice.v1.ReadNFD;
import de.dranovia.ws.conn.nfds.nfdservice.v1.ReadNFDResponse;
import de.dranovia.ws.conn.nfds.nfdservice.v1.ResultCategoryEnum;
import de.dranovia.ws.conn.nfds.nfdservice.v1.Status;
import de.dranovia.ws.conn.nfds.nfdservice.v1.WriteNFD;
import de.dranovia.ws.conn.nfds.nfdservice.v1.WriteNFDResponse;
import de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.FaultMessage;
import de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.NFDServicePortType;
import de.dranovia.ws.conn.signatureservice.v7.VerificationResultType;
import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

import lombok.SneakyThrows;

import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.assertj.core.api.Assertions;
import org.hamcrest.Matcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.NFDServicePortType")
public class NFDServiceImpl extends AbstractDpeService implements
		NFDServicePortType {

	/**
	 * Admissions allowed to read with emergencyIndicator set. ANDERER_HEILBERUF is included here
	 * but left out of updateAdmissions.
	 */
	private static final EnumSet<Admission> emergencyAdmissions = EnumSet.of(
			Admission.ARZT, Admission.MITARBEITER_ARZT,
			Admission.MITARBEITER_KRANKENHAUS, Admission.ZAHNARZT,
			Admission.MITARBEITER_ZAHNARZT, Admission.ANDERER_HEILBERUF);

	/**
	 * Admissions allowed to read with updateIndicator set, and the only admissions
	 * checkWriteAccess accepts for writing or erasing.
	 */
	private static final EnumSet<Admission> updateAdmissions = EnumSet.of(
			Admission.ARZT, Admission.MITARBEITER_ARZT,
			Admission.MITARBEITER_KRANKENHAUS, Admission.ZAHNARZT,
			Admission.MITARBEITER_ZAHNARZT);

	/**
	 * On a plain read, an HPC with one of these admissions forces verification of the eGK's NFD
	 * read PIN, even when the card's EHC_NFD PIN is disabled.
	 */
	private static final EnumSet<Admission> readAdmissions = EnumSet.of(
			Admission.APOTHEKER, Admission.MITARBEITER_APHOTEKE,
			Admission.PSYCHOTHERAPEUT, Admission.ANDERER_HEILBERUF);

	/**
	 * Hands the controller to the base service, which supplies card lookup, PIN verification and
	 * call tracing.
	 */
	public NFDServiceImpl(PuppetryController parent) {
		super(parent);
	}

	/**
	 * Write and erase gate. The HPC must be plugged. Insurer staff get E5011 before the general
	 * admission check, so they never see E5002. The eGK must be plugged, and a missing eGK gives
	 * E5014 here rather than E4008. For example, ZAHNARZT on an eGK whose NFD PIN is disabled
	 * passes with no PIN prompt, while APOTHEKER fails with E5002.
	 */
	@SneakyThrows
	private void checkWriteAccess(ContextType context, String ehcHandle,
			String hpcHandle) {
		PluggedCard hpc = findPluggedCard(context, hpcHandle).orElseThrow(
				() -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED));
		Admission admission = hpc.getCard().getAdmission();
		if (admission == Admission.MITARBEITER_KRANKENKASSE) {
			throw new ConnectorException(ConError.E5011_NO_PERMISSION_RULE);
		}
		if (!updateAdmissions.contains(admission)) {
			throw new ConnectorException(ConError.E5002_WRONG_ADMISSION);
		}

		PluggedCard egk = findPluggedCard(context, ehcHandle).orElseThrow(
				() -> new ConnectorException(ConError.E5014_NO_EGK_ACCESS));
		// The EHC_NFD PIN is verified only when the card has it enabled. A false result from
		// verifyPIN becomes E5019.
		if (egk.isPinEnabled(PINRef.EHC_NFD)) {
			if (!verifyPIN(egk, context, PINRef.EHC_NFD)) {
				throw new ConnectorException(
						ConError.E5019_PIN_VERIFICATION_ERROR);
			}
		}
	}

	private static final Logger logger = LoggerFactory
			.getLogger(NFDServiceImpl.class);

    /**
     * Fills the four holders for a read. nfdData is set before the status and verification fields,
     * so a later failure can leave it filled while a fault is still thrown.
     */
    public void doReadNFD(

		ContextType context, String ehcHandle, String hpcHandle,

		boolean emergencyIndicator, boolean updateIndicator,

		Holder<Status> status, Holder<byte[]> nfdData,

		Holder<VerificationReportType> verificationReport,

		Holder<VerificationResultType> verificationResult

    ) throws FaultMessage {
		// The context records the method, the caller context, both handles and every argument,
		// including the output holders, for tracing by entering, succeeded, failed and exiting.
		CallContext ctx = new CallContext(ConMethod.READ_NFD, context,
				Arrays.asList(ehcHandle, hpcHandle),
				ehcHandle, hpcHandle, emergencyIndicator, updateIndicator, status,
				nfdData, verificationReport);

	try {
		entering(ctx);
		checkCardsReadable(context, ehcHandle, hpcHandle, ConMethod.READ_NFD);
		// Readability is checked first, then the admission and PIN rules that depend on the two
		// indicators.
		checkReadAccess(context, ehcHandle, hpcHandle, emergencyIndicator, updateIndicator);

        PluggedCard ehc = findPluggedCard(context, ehcHandle).orElseThrow(() -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED));
		// Must run before getNfdm, because cards without a native NFDM application get their NFDM
		// configuration here.
		ensureNfdm(ehc);
		NFDM nfdm = ehc.getEHC().getNfdm();
		// A hidden NFD (Anwendungsstatus false) yields E5020 before any configured error answer is
		// considered.
		if (!nfdm.getNfdDetails().getAnwendungsstatus()) {
			throw new ConnectorException(ConError.E5020_NFD_HIDDEN);
		}
		Antwortverhalten antwortverhalten = nfdm.getAntwortverhalten();
		// A configured error answer replaces the read. The message carries the current local time
		// as day.month.year hour:minute:second, which write and erase do not add.
		if (antwortverhalten.getOptConError().isPresent()) {
			// Konfigurierter Fehlerfall: Fehler mit Zeitstempel des Aktualisierungsversuchs liefern
			String timeStamp =
					LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
			throw new ConnectorException(antwortverhalten.getOptConError().get(),
					"Zeitstempel der letzten versuchten Aktualisierung: " + timeStamp);
        }
        byte[] nfdDataBytes = ehc.getNfdData();
        // isEmpty treats both null and a zero-length array as no NFD on the card.
        if (ArrayUtils.isEmpty(nfdDataBytes)) {
            throw new ConnectorException(ConError.E5021_NO_NFD_ON_CARD);
        }
        nfdData.value = nfdDataBytes;

        VerificationResult verificationResultbyConfiguration = nfdm.getVerificationResult();
        status.value = new Status();
        // Only VALID gives OK. INVALID and INCONCLUSIVE both give WARNING with E5501 pointing to
        // the verification result.
        if (verificationResultbyConfiguration.equals(VerificationResult.VALID)) {
            status.value.setResult(ResultCategoryEnum.OK);
        } else {
            status.value.setResult(ResultCategoryEnum.WARNING);
            status.value.setError(ErrorStatusFactory.buildError(ConError.E5501_VERIFICATIONREPORT,
                    "Weitere Informationen können dem Pru\u0308fprotokoll (Element VerificationResult) entnommen werden."));
        }
        // Can be null if the report file could not be unmarshalled. The read still succeeds in
        // that case.
        verificationReport.value = toVerificationReport(verificationResultbyConfiguration);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        // newInstance can throw DatatypeConfigurationException, which the catch below turns into a
        // fault.
        XMLGregorianCalendar timestamp = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        // The result string is the configured enum's name, and the timestamp type is always
        // SYSTEM_TIMESTAMP, stamped with the current time.
        verificationResult.value = new VerificationResultType(verificationResultbyConfiguration.name(), TimestampType.SYSTEM_TIMESTAMP.name(), timestamp);
		ctx.succeeded();
    } catch (InterruptedException | ConnectorException | DatatypeConfigurationException | ControllerException e) {
		ctx.failed(e);
		throw ErrorStatusFactory.nfdServiceFault(this, e);
	} finally {
			// Runs on success and on failure, so every entering call is paired with exiting.
			exiting(ctx);
    	}
    }

    /**
     * Loads a canned report from the config directory at xml/VerificationReport_<NAME>.xml, one
     * file per enum value. A JAXBException is logged and null is returned instead of failing the
     * call.
     */
    private VerificationReportType toVerificationReport(VerificationResult correctness) {
        VerificationReportType verificationReportType = null;
        try {
            String xmlFilename = "";
            switch (correctness) {
                case VALID:
                    xmlFilename = "VerificationReport_VALID.xml";
                    break;
                case INVALID:
                    xmlFilename = "VerificationReport_INVALID.xml";
                    break;
                case INCONCLUSIVE:
                    xmlFilename = "VerificationReport_INCONCLUSIVE.xml";
                    break;
            }
            ConfigurationManager manager = ConfigurationManager.getInstance();
            String xmlRelativePath = "xml" + File.separator + xmlFilename;
            File configDirectory = manager.getConfigDir();
            File xmlFileFull = new File(configDirectory, xmlRelativePath);
            // A new JAXBContext is built on every call. The unmarshalled root is a JAXBElement
            // whose value is the report.
            JAXBContext jaxbContext = JAXBContext.newInstance(VerificationReportType.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            verificationReportType = ((JAXBElement<VerificationReportType>) jaxbUnmarshaller.unmarshal(xmlFileFull)).getValue();
        } catch (JAXBException e) {
            logger.error("Fehler bei getVerificationReport", e);
        }
        return verificationReportType;
    }

    /**
     * Insurer staff always get E5011, and setting both indicators gives E3. An emergency read
     * needs an admission from emergencyAdmissions and an update read one from updateAdmissions.
     * Neither of these two reads looks up the eGK or verifies a PIN here. A plain read accepts any
     * other admission but may require the eGK's NFD read PIN.
     */
    @SneakyThrows
    private void checkReadAccess(ContextType context, String ehcHandle, String hpcHandle, boolean emergencyIndicator, boolean updateIndicator) {
        PluggedCard hpc = findPluggedCard(context, hpcHandle).orElseThrow(
                () -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED));
        Admission admission = hpc.getCard().getAdmission();
        if (admission == Admission.MITARBEITER_KRANKENKASSE) {
            throw new ConnectorException(ConError.E5011_NO_PERMISSION_RULE);
        }
        if (emergencyIndicator && updateIndicator) {
            throw new ConnectorException(ConError.E3_UNSPECIFIED, "Die Werte der Elemente EmergencyIndicator und UpdateIndicator DÜRFEN NICHT beide true " +
                    "(bzw. 1) sein");
        } else if (emergencyIndicator) {
            if (!emergencyAdmissions.contains(admission)) {
                throw new ConnectorException(ConError.E5002_WRONG_ADMISSION);
            }
        } else if (updateIndicator) {
            if (!updateAdmissions.contains(admission)) {
                throw new ConnectorException(ConError.E5002_WRONG_ADMISSION);
            }
        } else {
            PluggedCard egk = findPluggedCard(context, ehcHandle).orElseThrow(
                    () -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED));
            // Whether the PIN is needed depends on the EHC_NFD PIN being enabled, but the PIN
            // verified is EHC_NFD_READ. For example, ARZT with that PIN disabled reads without a
            // prompt, while PSYCHOTHERAPEUT is always prompted.
            if (egk.isPinEnabled(PINRef.EHC_NFD) || readAdmissions.contains(admission)) {
                if (!verifyPIN(egk, context, PINRef.EHC_NFD_READ)) {
                    throw new ConnectorException(ConError.E5019_PIN_VERIFICATION_ERROR);
                }
            }
        }
    }

    /**
     * Write order: readability, write access, document validation, NFDM defaults, hidden check,
     * configured error, then storing the bytes.
     */
    public Status doWriteNFD(

		ContextType context, String ehcHandle, String hpcHandle, byte[] nfdData

    ) throws FaultMessage {
		CallContext ctx = new CallContext(ConMethod.WRITE_NFD, context,
				Arrays.asList(ehcHandle, hpcHandle),
				ehcHandle, hpcHandle, nfdData);

	try {
		entering(ctx);
		checkCardsReadable(context, ehcHandle, hpcHandle, ConMethod.WRITE_NFD);
		checkWriteAccess(context, ehcHandle, hpcHandle);

		PluggedCard ehc = findPluggedCard(context, ehcHandle).orElseThrow(() -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED));
		// Validation runs before the hidden and configured-error checks, so a malformed document
		// is rejected with its validation error even when the NFD is hidden.
		validateNFD(nfdData, ehc);

		ensureNfdm(ehc);
		NFDM nfdm = ehc.getEHC().getNfdm();
		if (!nfdm.getNfdDetails().getAnwendungsstatus()) {
			throw new ConnectorException(ConError.E5020_NFD_HIDDEN);
		}
		Antwortverhalten antwortverhalten = nfdm.getAntwortverhalten();
		if (antwortverhalten.getOptConError().isPresent()) {
			// A configured error answer blocks the write and leaves the stored NFD unchanged.
			// Unlike the read, no timestamp text is added.
			throw new ConnectorException(antwortverhalten.getOptConError().get());
		}
		// The card keeps the given array as the new NFD, replacing any earlier one.
		ehc.setNfdData(nfdData);
		Status status = new Status();
		status.setResult(ResultCategoryEnum.OK);
		ctx.succeeded();
		return status;
    } catch (InterruptedException | ConnectorException | ControllerException e) {
		ctx.failed(e);
		throw ErrorStatusFactory.nfdServiceFault(this, e);
	} finally {
		exiting(ctx);
    	}
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure: schema V1_4, unmarshalling,
     * NfdValidator, insured ID, then signatures. All content failures map to E5017, except a wrong
     * insured ID (E5008) and a bad signature (E5504).
     */
    @SneakyThrows
    private void validateNFD(byte[] nfdData, PluggedCard ehc) {
		// 1. Check if xml is valid against schema
		try {
			// The bytes are decoded as UTF-8 and matched against the V1_4 schema. The assertion
			// error and any exception from the matcher both become E5017.
			Assertions.assertThat(new String(nfdData, StandardCharsets.UTF_8)).is(MatcherCondition.of((Matcher) XsdMatchers.matchesXsdResource(SchemaVersion2.V1_4.getSchemaPath())));
		} catch (AssertionError | Exception e) {
			throw new ConnectorException(ConError.E5017_INVALID_NFD, e);
		}

		// 2. Check other invalid criteria
		NFDDocument nfdDocument;
		try {
			nfdDocument  = ConfigXmlIo.unmarshalBytes(NFDDocument.class, nfdData);
		} catch (JAXBException e) {
			throw new ConnectorException(ConError.E5017_INVALID_NFD, e);
		}
		ValidationResult validationResult = NfdValidator.checkNFD(nfdDocument);
		// Any warning from the validator rejects the document, and all warnings are joined into
		// the fault message.
		if (validationResult.hasWarnings()) {
			String warnings = validationResult.getWarningsAsString();
			throw new ConnectorException(ConError.E5017_INVALID_NFD, warnings);
		}
		// 3. Check if insuranceId on card matches insuranceId in NFD
		String cardInsuranceId = ehc.getEHC().getInsuredId();
		String nfdInsuranceId = nfdDocument.getNotfalldaten().getNFDVersicherter().getVersicherter().getVersichertenID();
		// StringUtils.equals is null-safe. Two null IDs count as equal, while one null against one
		// value gives E5008.
		if (!StringUtils.equals(cardInsuranceId, nfdInsuranceId)) {
			throw new ConnectorException(ConError.E5008_WRONG_INSURANT_ID_IN_NFD);
		}

		// 4. Validate signature
		verifySignatures(nfdData);
	}

	/**
	 * Requires at least one signature result, with every result valid. The first invalid result is
	 * logged at info level with its serial number and field dump, then gives E5504. Any
	 * RuntimeException from verification is logged and also reported as E5504.
	 */
	@SneakyThrows
	private void verifySignatures(byte[] nfdData) {
		List<VerificationResult2> result;
		try {
			result = SignatureVerifier.verifySignatures(nfdData, null,
					"NFD-Doc1");
			for (VerificationResult2 verificationResult : result) {
				if (!verificationResult.isValid()) {
					if (logger.isInfoEnabled()) {
						logger.info("Die Signatur {} ist nicht korrekt:",
								verificationResult.getSerialNumber());
						logger.info(ToStringBuilder
								.reflectionToString(verificationResult));
					}
					throw new ConnectorException(ConError.E5504_NFD_SIGNATURE_INVALID);
				}
			}
			// Checked after the loop, so a document with no signatures at all is rejected just
			// like one with a bad signature.
			if (result.isEmpty()) {
				throw new ConnectorException(ConError.E5504_NFD_SIGNATURE_INVALID);
			}
		} catch (RuntimeException e) {
			final String message = "Laufzeitfehler beim Prüfen der Signatur.";
			logger.error(message, e);
			throw new ConnectorException(ConError.E5504_NFD_SIGNATURE_INVALID,
					message);
		}
	}

	/**
	 * Erase follows the same gates as write, except that the document is not validated, and it
	 * needs an NFD to be present.
	 */
	public Status doEraseNFD(

		ContextType context, String ehcHandle, String hpcHandle

    ) throws FaultMessage {
	CallContext ctx = new CallContext(ConMethod.ERASE_NFD, context,
				Arrays.asList(ehcHandle, hpcHandle),
				ehcHandle, hpcHandle);

	try {
		entering(ctx);
		checkCardsReadable(context, ehcHandle, hpcHandle, ConMethod.ERASE_NFD);
		checkWriteAccess(context, ehcHandle, hpcHandle);

        PluggedCard ehc = findPluggedCard(context, ehcHandle).orElseThrow(() -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED));
		ensureNfdm(ehc);
		NFDM nfdm = ehc.getEHC().getNfdm();
		if (!nfdm.getNfdDetails().getAnwendungsstatus()) {
			throw new ConnectorException(ConError.E5020_NFD_HIDDEN);
		}
		Antwortverhalten antwortverhalten = nfdm.getAntwortverhalten();
		if (antwortverhalten.getOptConError().isPresent()) {
			throw new ConnectorException(antwortverhalten.getOptConError().get());
		}
		// Only null counts as absent here. A zero-length array, which read would report as E5021,
		// is still erased.
		if (ehc.getNfdData() == null) {
			throw new ConnectorException(ConError.E5021_NO_NFD_ON_CARD);
		}
		// Clearing the bytes makes a later read of this card fail with E5021.
		ehc.setNfdData(null);
        Status status = new Status();
		status.setResult(ResultCategoryEnum.OK);
		ctx.succeeded();
		return status;
    } catch (InterruptedException | ConnectorException | ControllerException e) {
		ctx.failed(e);
		throw ErrorStatusFactory.nfdServiceFault(this, e);
	} finally {
			exiting(ctx);
    	}
    }

	/**
	 * Gives cards whose application is not NFDM a default NFDM on first use: success answer,
	 * visible, verification VALID. An NFDM that DpeService created gets its NFD half here.
	 * The card keeps it, so later calls see the same state.
	 */
	private void ensureNfdm(PluggedCard ehc) {
		// add NFDM if not existing (applies only to non-native NFDM cards)
		if (ehc.getEHC().getApplication() != Application.NFDM && ehc.getEHC().getNfdm() == null) {
			NFDM nfdm = new NFDM();
			nfdm.setAntwortverhalten(Antwortverhalten.ERFOLGSFALL);
			nfdm.setVerificationResult(VerificationResult.VALID);
			ehc.getEHC().setNfdm(nfdm);
		}
		// A second, separate check covers an NFDM that exists without details, including one set
		// on the card elsewhere. New details start as visible.
		if (ehc.getEHC().getApplication() != Application.NFDM && ehc.getEHC().getNfdm().getNfdDetails() == null) {
			ehc.getEHC().getNfdm().setNfdDetails(new NFDDetail());
			ehc.getEHC().getNfdm().getNfdDetails().setAnwendungsstatus(true);
		}
	}

	@Override
	public String getName() {
		return "NFDService";
	}

	@Override
	public String getAbstract() {
		return "Dienste zum Verwalten des Notfalldatensatzes der eGK";
	}

	/**
	 * Reported to the controller as the service version 1.0.0.
	 */
	@Override
	public Version getVersion() {
		return new Version(1, 0, 0);
	}

	/**
	 * Creates empty holders for doReadNFD to fill. If it throws, the FaultMessage propagates and
	 * no response is built.
	 */
	@Override
	public ReadNFDResponse readNFD(ReadNFD parameters) throws FaultMessage {
		Holder<Status> status = new Holder<>();
		Holder<byte[]> nfdData = new Holder<>();
		Holder<VerificationReportType> verificationReport = new Holder<>();
		Holder<VerificationResultType> verificationResult = new Holder<>();
		doReadNFD(parameters.getContext(), parameters.getEhcHandle(),
				parameters.getHpcHandle(), parameters.isEmergencyIndicator(),
				parameters.isUpdateIndicator(), status, nfdData,
				verificationReport, verificationResult);
		return new ReadNFDResponse(status.value, nfdData.value,
				verificationReport.value, verificationResult.value);
	}

	@Override
	public WriteNFDResponse writeNFD(WriteNFD parameters) throws FaultMessage {
		// The request's NFDDocument bytes are passed unchanged and are both validated and stored
		// by doWriteNFD.
		Status status = doWriteNFD(parameters.getContext(),
				parameters.getEhcHandle(), parameters.getHpcHandle(),
				parameters.getNFDDocument());
		return new WriteNFDResponse(status);
	}

	@Override
	public EraseNFDResponse eraseNFD(EraseNFD parameters) throws FaultMessage {
		// Wraps the status from doEraseNFD. Failures propagate as FaultMessage.
		Status status = doEraseNFD(parameters.getContext(),
				parameters.getEhcHandle(), parameters.getHpcHandle());
		return new EraseNFDResponse(status);
	}

}
