/*
 * Validates an electronic health card definition, including its status, its personal data and its
 * optional raw XML blobs. All findings are collected into one ValidationResult. Status and data
 * checks are skipped when their object is null, apart from an EMPTY warning. The XML blobs are
 * schema-validated against the schemas belonging to the card's schemaVersion. Each blob gets a
 * freshly created validator.
 */
package de.prinotor.puppetry.controller.validation;

import de.prinotor.dranovia.commons.IK;
import de.prinotor.puppetry.controller.vsdm.SchemaVersion;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class EhcValidator extends ValidatorBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(EhcValidator.class);

	public EhcValidator(final PuppetryConfig config) {
		super(config);
	}

  /**
   * Every check runs, even after earlier ones fail, so the result lists all problems at once.
   */
  public ValidationResult validate(final EHC ehc) {
    final var result = new ValidationResult();
    checkNotNull(ehc.getCardVersion(), "cardVersion", result);
    checkNotEmpty(ehc.getLabel(), "label", result);
    checkLabelUnique(ehc.getLabel(), ehc.getId(), result);
    checkNotNull(ehc.getIccsn(), "iccsn", result);
    checkIccsnFormat(ehc.getIccsn(), result);
    checkIccsnUnique(ehc, result);

    final var state = ehc.getStatus();
    // No field name is passed here, so the warning is not tied to a specific field.
    checkNotNull(state, null, result);
    if(state != null) {
      checkNotNull(state.getCertExpirationDate(), "certExpirationDate", result);
      // A null expiration date is reported only by the not-null check above; the date check
      // ignores null.
      checkDateNotInPast(state.getCertExpirationDate(), "certExpirationDate", result);
      checkNotNull(state.getPn(), "pn", result);
    }

    final var data = ehc.getData();
    checkNotNull(data, null, result);
    if(data != null) {
      checkNotNull(data.getDateOfBirth(), "dateOfBirth", result);
      checkDateNotInFuture(data.getDateOfBirth(), "dateOfBirth", result);
      checkNotNull(data.getStartOfInsurance(), "startOfInsurance", result);
      checkDateNotInFuture(data.getStartOfInsurance(), "startOfInsurance", result);
      // endOfInsurance has no not-null check, so an open-ended insurance is accepted, while a past
      // end date is flagged.
      checkDateNotInPast(data.getEndOfInsurance(), "endOfInsurance", result);
      checkNotNull(data.getGender(), "gender", result);
      checkNotEmpty(data.getSurname(), "surname", result);
      checkNotEmpty(data.getGivenName(), "givenName", result);
      checkNotEmpty(data.getInsuranceId(), "insuranceId", result);
      checkInsuranceId(data.getInsuranceId(), result);
      checkNotEmpty(data.getInsuranceName(), "insuranceName", result);
      checkNotNull(data.getInsuranceType(), "insuranceType", result);
      checkNotEmpty(data.getInsuredId(), "insuredId", result);
      checkInsuredId(data.getInsuredId(), result);
      checkNotNull(data.getLastUpdate(), "lastUpdate", result);
      checkDateNotInFuture(data.getLastUpdate(), "lastUpdate", result);
      checkNotEmpty(data.getSchemaVersion(), "schemaVersion", result);

      final var xmlData = ehc.getXmlData();
      // XML validation needs both the blobs and a schema version to choose the schemas. An absent
      // version skips it entirely.
      if(xmlData != null && data.getSchemaVersion() != null) {
        final SchemaVersion version = SchemaVersion.fromVersionString(data.getSchemaVersion());

        try {
          validateXml(xmlData.getPd(), xmlData.isPdOverride(), createValidator(version.getPrimarySchema()), "pd", result);
          validateXml(xmlData.getVd(), xmlData.isVdOverride(), createValidator(version.getSecondarySchema()), "vd", result);
          validateXml(xmlData.getGvd(), xmlData.isGvdOverride(), createValidator(version.getTertiarySchema()), "gvd", result);

          // The pn blob is validated only when the status carries a pn with an event id present,
          // so a pn without an event is never schema-checked.
          if(state != null && state.getPn() != null && state.getPn().getEventID().isPresent()) {
            validateXml(xmlData.getPn(), xmlData.isPnOverride(), createValidator(version.getPruefungsnachweisSchema()), "pn", result);
          }
        }
        catch(SAXNotRecognizedException | SAXNotSupportedException e) {
          LOGGER.error("Fehler beim erstellen eines Validators", e);
          result.addWarning(new Warning(WarningId.INVALID, "EHC XML Daten konnte nicht (vollständi) validiert werden, Fehler beim Erstellen des Validators."));
        }
      }
    }

    return result;
  }

	/**
	 * Creates a validator for one schema and sets the JAXP external DTD and external schema access
	 * properties before any document is parsed. A parser that does not support these properties
	 * throws the declared SAX exceptions.
	 */
	private Validator createValidator(final Schema schema) throws SAXNotRecognizedException, SAXNotSupportedException {
		final var validator = schema.newValidator();
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return validator;
	}

	/**
	 * The override flag only makes absent data an EMPTY warning. Non-empty data is schema-checked
	 * whether or not it is overridden.
	 */
	private void validateXml(final byte[] xmlData, final boolean override, final Validator validator, final String fieldName, final ValidationResult result) {
	  if (override) {
      checkBytesNotEmpty(xmlData, fieldName, result);
    }

    if (xmlData != null && xmlData.length > 0) {
      try {
        validator.validate(new StreamSource(new ByteArrayInputStream(xmlData)));
      } catch (final SAXException | IOException e) {
        LOGGER.debug("Invalid Schema", e);
        // Parse or schema errors are reported per field with the parser message, so one bad blob
        // does not stop the others.
        result.addWarning(fieldName, new Warning(WarningId.INVALID_SCHEMA, e.getMessage()));
      }
    }
  }

  /**
   * Requires one uppercase letter followed by exactly nine digits: "A123456789" passes, while
   * "a123456789" or "A12345678" is flagged INVALID. Null or empty values are left to
   * checkNotEmpty.
   */
  private void checkInsuredId(final String insuredId, final ValidationResult result) {
    if (insuredId != null && !insuredId.isEmpty() && !insuredId.matches("^[A-Z][0-9]{9}$")) {
      result.addWarning("insuredId", new Warning(WarningId.INVALID));
    }
  }

  /**
   * Null or empty ids are skipped here, because checkNotEmpty already reports them.
   */
  private void checkInsuranceId(final String insuranceId, final ValidationResult result) {
    if (insuranceId != null && !insuranceId.isEmpty() && !IK.isValid(insuranceId)) {
      result.addWarning("insuranceId", new Warning(WarningId.INVALID));
    }
  }

}
