/*
 * SOAP endpoint that reads, writes and erases the DPE data held on a simulated eGK. Each public
 * operation unpacks its request and hands it to a private worker. The worker opens a CallContext
 * and calls entering. It then runs checkCardsReadable and an admission check, gets the card
 * through getDpeCard and acts on its DPE bytes. Finally it marks the context succeeded or failed,
 * and exiting runs in every case. The DPE bytes are stored on the PluggedCard, so a write or erase
 * changes what later reads of that card return. The checked exceptions in the workers are turned
 * into a FaultMessage by ErrorStatusFactory.
 */
package de.prinotor.puppetry.connector.dpe;

import de.prinotor.matcher.hamcrest.MatcherConditions;
import de.prinotor.matcher.xsd.XsdMatchers;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.config.ConfigXmlIo;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.nfd.SchemaVersion;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.Admission;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.nfd.Antwortverhalten;
import de.prinotor.puppetry.domain.config.card.nfd.DPEDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.config.card.nfd.VerificationResult;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.validation.nfdm.DpeValidator;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.nfds.dpeservice.v1.EraseDPE;
import de.dranovia.ws.conn.nfds.dpeservice.v1.EraseDPEResponse;
import de.dranovia.ws.conn.nfds.dpeservice.v1.ReadDPE;
import de.dranovia.ws.conn.nfds.dpeservice.v1.ReadDPEResponse;
import de.dranovia.ws.conn.nfds.dpeservice.v1.ResultCategoryEnum;
import de.dranovia.ws.conn.nfds.dpeservice.v1.Status;
import de.dranovia.ws.conn.nfds.dpeservice.v1.WriteDPE;
import de.dranovia.ws.conn.nfds.dpeservice.v1.WriteDPEResponse;
import de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.DPEServicePortType;
import de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.FaultMessage;
import de.dranovia.ws.fa.nfds.dpe_document.v1.DPEDocument;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;

import javax.jws.WebService;
import javax.xml.bind.JAXBException;
import javax.xml.ws.Holder;

import org.apache.commons.lang.ArrayUtils;
import org.assertj.core.api.Assertions;
import org.hamcrest.Matcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.DPEServicePortType")
public class DpeService extends AbstractDpeService implements DPEServicePortType {


	// === static fields =======================================================..
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DpeService.class);
	/**
	 * Admissions that may access the DPE at all. MITARBEITER_KRANKENKASSE is not listed, but the
	 * admission checks reject it earlier with E5011 and not E5002.
	 */
	private static final EnumSet<Admission> ALLOWED_ADMISSIONS = EnumSet.of(Admission.ARZT,
			Admission.MITARBEITER_ARZT,
			Admission.MITARBEITER_KRANKENHAUS,
			Admission.MITARBEITER_ZAHNARZT,
			Admission.ZAHNARZT,
			Admission.VERSICHERTER);
	/**
	 * When the eGK's DPE read PIN is enabled, these admissions must verify it. Other allowed
	 * admissions, such as ZAHNARZT, get through without a PIN.
	 */
	private static final EnumSet<Admission> PIN_REQUIRED_ADMISSIONS = EnumSet.of(Admission.ARZT, Admission.MITARBEITER_ARZT, Admission.MITARBEITER_KRANKENHAUS);

	
	// === constructors =========================================================..
	
	public DpeService(PuppetryController controller) {
		super(controller);
	}
	

	/**
	 * Admission rule for write and erase, the same as the normal-read branch of
	 * checkReadAdmission. For example, ARZT on an eGK with an enabled DPE read PIN must pass
	 * verifyPIN or gets E5019. ZAHNARZT on the same card is let through without a PIN, and an
	 * admission outside ALLOWED_ADMISSIONS gets E5002.
	 */
	private void checkDpeAdmission(final ContextType context, final String ehcHandle, final String hpcHandle) throws ConnectorException, ControllerException, InterruptedException {
		// check necessary admission from SMC-B

		Admission adm = findPluggedCard(context, hpcHandle)
			.orElseThrow(() -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED))
			.getCard()
			.getAdmission();
		
		// Health insurance staff are rejected before the eGK is even looked up.
		if (Admission.MITARBEITER_KRANKENKASSE.equals(adm) ) { throw new ConnectorException(ConError.E5011_NO_PERMISSION_RULE); }

		final PluggedCard primaryCard = findPluggedCard(context, ehcHandle).orElseThrow(() -> new ConnectorException(ConError.E5014_NO_EGK_ACCESS));
		// Whether the eGK's PIN protects the DPE decides whether the PIN-required admissions must
		// verify it.
		if (primaryCard.isPinEnabled(PINRef.EHC_DPE_READ)) {
			// eGK with secured DPE
			if (PIN_REQUIRED_ADMISSIONS.contains(adm)) {
				// Berufsgruppen erfordern PIN-Verifikation
				if (!verifyPIN(primaryCard, context, PINRef.EHC_DPE_READ)) { throw new ConnectorException(ConError.E5019_PIN_VERIFICATION_ERROR); }				
			}
			else {
				if (!ALLOWED_ADMISSIONS.contains(adm)) { throw new ConnectorException(ConError.E5002_WRONG_ADMISSION); }
			}
		}
		else {
			// eGK mit ungesichertem DPE
			if (!ALLOWED_ADMISSIONS.contains(adm)) { throw new ConnectorException(ConError.E5002_WRONG_ADMISSION); }
		}
		
	}
	
	/**
	 * Results are passed back through the holders. Both are filled only on success; otherwise a
	 * FaultMessage is thrown and the holders stay unset.
	 */
	private void readDpeData(final ContextType context, final String egkHandle, final String smcbHandle, final boolean emergencyIndicator, final boolean updateIndicator, final Holder<Status> statusHolder, final Holder<byte[]> dpeDataHolder) throws FaultMessage {
		// The argument array records every input of the call, including the holders, for the
		// entering and exiting hooks.
		final CallContext callCtx = new CallContext(ConMethod.READ_DPE, context, Arrays.asList(
				egkHandle, smcbHandle), new Object[] { egkHandle, smcbHandle, emergencyIndicator, updateIndicator, statusHolder, dpeDataHolder });
		try {
			this.entering(callCtx);
			
			// Access and card-type checks come before the admission check. So an eHC of the wrong
			// type fails with E113 even when the admission would also be wrong.
			checkCardsReadable(context, egkHandle, smcbHandle, ConMethod.READ_DPE);
			checkReadAdmission(context, egkHandle, smcbHandle, emergencyIndicator, updateIndicator);
			final PluggedCard card = getDpeCard(context, egkHandle);
			
			final byte[] dpeData = card.getDpeData();
			// A null array and a zero-length array both count as having no DPE.
			if (ArrayUtils.isEmpty(dpeData)) { throw new ConnectorException(ConError.E5121_NO_DPE_ON_CARD); }
			
			dpeDataHolder.value = dpeData;
			
			// check Verification Result in EHC and add error if present
			final VerificationResult verificationResult = card.getEHC().getNfdm().getVerificationResult();
			statusHolder.value = new Status();
			// A non-VALID verification result still returns the DPE data, only with a WARNING
			// status and the E5501 error attached.
			if (verificationResult.equals(VerificationResult.VALID)) {
				statusHolder.value.setResult(ResultCategoryEnum.OK);
			} else {
				statusHolder.value.setResult(ResultCategoryEnum.WARNING);
				
				statusHolder.value.setError(
						ErrorStatusFactory.buildError(ConError.E5501_VERIFICATIONREPORT, MORE_INFO_MESSAGE)
						);
			}
			
			callCtx.succeeded();
		} 
		catch (InterruptedException | ControllerException | ConnectorException e) {
			callCtx.failed(e);
			// exiting still runs in the finally block after the fault is thrown.
			throw ErrorStatusFactory.dpeServiceFault(this, e);
		} 
		finally {
			this.exiting(callCtx);
		}
	}

	/**
	 * Read admission depends on the two indicators. Both true gives E3. Exactly one true checks
	 * only the HPC admission against ALLOWED_ADMISSIONS. Both false applies the same PIN rule as
	 * checkDpeAdmission.
	 */
	private void checkReadAdmission(ContextType context, String egkHandle, String smcbHandle, boolean emergencyIndicator,
			boolean updateIndicator) throws ConnectorException, ControllerException, InterruptedException {
		
		// check necessary admission from SMC-B
		Admission necessaryAdmission = findPluggedCard(context, smcbHandle)
			.orElseThrow(() -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED))
			.getCard()
			.getAdmission();
		// This rejection applies to every indicator combination, because it runs before the
		// indicators are looked at.
		if (Admission.MITARBEITER_KRANKENKASSE.equals(necessaryAdmission)) { throw new ConnectorException(ConError.E5011_NO_PERMISSION_RULE); }

		if (emergencyIndicator && updateIndicator) { 
			throw new ConnectorException(ConError.E3_UNSPECIFIED, "Die Werte der Elemente EmergencyIndicator und UpdateIndicator D\u00dcRFEN NICHT beide true (bzw. 1) sein"); 
		}
		else if (emergencyIndicator || updateIndicator) {
			// check only SMC-B
			if (!ALLOWED_ADMISSIONS.contains(necessaryAdmission)) { throw new ConnectorException(ConError.E5002_WRONG_ADMISSION); }
		}
		else {
			
			// Only a normal read, with neither indicator set, looks at the eGK and may require PIN
			// verification.
			final PluggedCard ehc = findPluggedCard(context, egkHandle).orElseThrow(() -> new ConnectorException(ConError.E5014_NO_EGK_ACCESS));
			if (ehc.isPinEnabled(PINRef.EHC_DPE_READ)) {
				// eGK with secured DPE
				if (PIN_REQUIRED_ADMISSIONS.contains(necessaryAdmission)) {
					// berufsgruppen erfordern PIN verifikation
					if (!verifyPIN(ehc, context, PINRef.EHC_DPE_READ)) { throw new ConnectorException(ConError.E5019_PIN_VERIFICATION_ERROR); }
				}
				else {
					if (!ALLOWED_ADMISSIONS.contains(necessaryAdmission)) { throw new ConnectorException(ConError.E5002_WRONG_ADMISSION); }					
				}
			}
			else {
				// eGK mit ungesichertem DPE
				if (!ALLOWED_ADMISSIONS.contains(necessaryAdmission)) { throw new ConnectorException(ConError.E5002_WRONG_ADMISSION); }
			}
		}
				
	}
	
	
	
	/**
	 * Returns an OK Status on success. Every failure is turned into a FaultMessage, so no non-OK
	 * Status is ever returned.
	 */
	private Status writeDpeData(final ContextType context, final String egkHandle, final String smcbHandle, final byte[] dpeData) throws FaultMessage {
		final CallContext callCtx = new CallContext(ConMethod.WRITE_DPE, context, Arrays.asList(
				egkHandle, smcbHandle), new Object[] { egkHandle, smcbHandle, dpeData });
		try {
			this.entering(callCtx);			
			
			checkCardsReadable(context, egkHandle, smcbHandle, ConMethod.WRITE_DPE);
			checkDpeAdmission(context, egkHandle, smcbHandle);

			// The document is validated after the admission checks, so a caller without permission
			// gets the admission error before any E5114.
			validateDpeDocument(dpeData);
			
			final PluggedCard card = getDpeCard(context, egkHandle);
			// The request's byte array is stored as it is and becomes the data that later reads
			// return.
			card.setDpeData(dpeData);
			final Status opStatus = new Status();
			opStatus.setResult(ResultCategoryEnum.OK);
			
			callCtx.succeeded();
			return opStatus;
		} 
		catch (InterruptedException | ConnectorException | ControllerException e) {
			callCtx.failed(e);
			throw ErrorStatusFactory.dpeServiceFault(this, e);
		} 
		finally {
			this.exiting(callCtx);
		}
		
	}


	/** Validates the DPE document against the XSD schema and the DPE rules. */
	private void validateDpeDocument(final byte[] dpeData) throws ConnectorException {
		DPEDocument dienst = null;
		try {
			// Every written document is checked against the schema path of SchemaVersion.V1_1.
			Matcher m = XsdMatchers.matchesXsdResource(SchemaVersion.V1_1.getSchemaPath());
			final String xsdTestSubject = new String(dpeData, StandardCharsets.UTF_8);
			// The bytes are read as UTF-8. A schema mismatch raises AssertionError, which is
			// caught together with any other exception and mapped to E5114.
			Assertions.assertThat(xsdTestSubject).is(MatcherConditions.matching(m));
		} catch (AssertionError | Exception e) {
			throw new ConnectorException(ConError.E5114_INVALID_DPE, e);
		}
		
		try {
			// Parsing runs only after the schema check has passed. A JAXB failure here is logged
			// and leaves dienst as null for checkDPE.
			dienst = ConfigXmlIo.unmarshalBytes(DPEDocument.class, dpeData);
		} catch (JAXBException e) {				
			LOGGER.error("Fehler beim unmarshaln des DPE Dokuments", e);
		}
		
		DpeValidator dpeValidator = new DpeValidator();
		// A single warning from DpeValidator is enough to reject the document.
		if (dpeValidator.checkDPE(dienst).hasWarnings()) {
			throw new ConnectorException(ConError.E5114_INVALID_DPE);
		}
		
	}

	/**
	 * Erasing requires existing DPE data. Afterwards the data is null, so a following read or
	 * erase of the same card fails with E5121.
	 */
	private Status eraseDpeData(final ContextType context, final String egkHandle,	final String smcbHandle) throws FaultMessage {
		final CallContext callCtx = new CallContext(ConMethod.ERASE_DPE, context, Arrays.asList(
				egkHandle, smcbHandle), new Object[] { egkHandle, smcbHandle });
		try {
			this.entering(callCtx);
			
			checkCardsReadable(context, egkHandle, smcbHandle, ConMethod.ERASE_DPE);
			checkDpeAdmission(context, egkHandle, smcbHandle);
			
			final PluggedCard card = getDpeCard(context, egkHandle);
			if (ArrayUtils.isEmpty(card.getDpeData())) { throw new ConnectorException(ConError.E5121_NO_DPE_ON_CARD); }
			
			card.setDpeData(null);
			
			final Status opStatus = new Status();
			opStatus.setResult(ResultCategoryEnum.OK);
			
			callCtx.succeeded();
			return opStatus;
		} 
		catch (InterruptedException | ControllerException | ConnectorException e) {
			callCtx.failed(e);
			throw ErrorStatusFactory.dpeServiceFault(this, e);
		} 
		finally {
			this.exiting(callCtx);
		}
		
	}
	
	/**
	 * <p>Centralized method through which all DPE operations get their card.</p>
	 * <p>Creates default NFDM data for an eGK without NFDM application and data,
	 * rejects a hidden DPE and throws the error configured in the response behaviour, if any.</p>
	 */
	private PluggedCard getDpeCard(ContextType context, String egkHandle) throws ConnectorException {
		PluggedCard card = findPluggedCard(context, egkHandle).orElseThrow(() -> new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED));
		// A default is created only when the eHC has neither the NFDM application nor NFDM data;
		// an NFDM that the NFD service created gets its DPE half here.
		// The defaults (success behaviour, DPE visible, verification VALID) make such a card
		// answer like a plain success.
		if (card.getEHC().getApplication() != Application.NFDM && card.getEHC().getNfdm() == null) {
			NFDM nfdm = new NFDM();
			nfdm.setAntwortverhalten(Antwortverhalten.ERFOLGSFALL);
			nfdm.setVerificationResult(VerificationResult.VALID);
			card.getEHC().setNfdm(nfdm);
		}
		// This also runs right after the defaults above were created, because that new NFDM has no
		// DPE details yet. Anwendungsstatus TRUE makes the DPE visible.
		if (card.getEHC().getApplication() != Application.NFDM && card.getEHC().getNfdm().getDpeDetails() == null) {
			card.getEHC().getNfdm().setDpeDetails(new DPEDetail());
			card.getEHC().getNfdm().getDpeDetails().setAnwendungsstatus(Boolean.TRUE);
		}
		final NFDM nfdm = card.getEHC().getNfdm();
		// The Boolean is unboxed. A stored false makes every DPE operation on this card fail with
		// E5120.
		if (!nfdm.getDpeDetails().getAnwendungsstatus()) {
			throw new ConnectorException(ConError.E5120_DPE_HIDDEN);
		}
		
		final Antwortverhalten antwortverhalten = nfdm.getAntwortverhalten();
		// Because getDpeCard runs after the card and admission checks, a configured error replaces
		// the result of an otherwise permitted call. For a write it also comes after the document
		// validation.
		if (antwortverhalten.getOptConError().isPresent()) {
			throw new ConnectorException(antwortverhalten.getOptConError().get());
		}

		return card;
	}
	
	
	

	// ===  Service Interface Declaration ============================================..

	@Override
	public String getName() {
		// This name is also the service segment of the target namespace built in the base class.
		return "DPEService";
	}

	@Override
	public String getAbstract() {
		return "Dienste zum Verwalten des DPE-Datensatzes der eGK";
	}

	@Override
	public Version getVersion() {
		// Only 1 and 0 reach the namespace, which ends in v1.0.
		return new Version(1, 0, 0);
	}

	// === Service Implementation ===============================================..

	@Override
	public ReadDPEResponse readDPE(final ReadDPE readDPE) throws FaultMessage {
							
		// The holders start empty and readDpeData fills them. If it throws, no response is built.
		final Holder<Status> statusHolder = new Holder<>();
		final Holder<byte[]> dpeHolder = new Holder<>();		
		readDpeData(
				readDPE.getContext(),
				readDPE.getEhcHandle(),
				readDPE.getHpcHandle(),
				readDPE.isEmergencyIndicator(),
				readDPE.isUpdateIndicator(),
				statusHolder, 
				dpeHolder);
		return new ReadDPEResponse(statusHolder.value, dpeHolder.value);
		
	}

	@Override
	public WriteDPEResponse writeDPE(final WriteDPE writeDPE) throws FaultMessage {
		
		// All the checks, validation and storing happen in writeDpeData; this method only wraps
		// the resulting Status.
		final Status opStatus = writeDpeData(
				writeDPE.getContext(),
				writeDPE.getEhcHandle(),
				writeDPE.getHpcHandle(),
				writeDPE.getDPEDocument());
		return new WriteDPEResponse(opStatus);
		
	}

	@Override
	public EraseDPEResponse eraseDPE(EraseDPE eraseDpeData) throws FaultMessage {
		
		// Erasing needs no request data beyond the context and the two handles.
		final Status opStatus = eraseDpeData(
				eraseDpeData.getContext(),
				eraseDpeData.getEhcHandle(),
				eraseDpeData.getHpcHandle());
		return new EraseDPEResponse(opStatus);
		
	}

	
}
