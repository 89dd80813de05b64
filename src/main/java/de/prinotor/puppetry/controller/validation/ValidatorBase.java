/*
 * Provides the shared checks used by the entity validators, each appending warnings to a
 * caller-supplied ValidationResult and never throwing for a failed check. The uniqueness checks
 * scan the PuppetryConfig given at construction: ICCSNs across health and security module cards,
 * labels across both card lists and clients, and ctIds across the terminals of every client. Each
 * uniqueness check takes the id of the entity being validated so that its stored copy is excluded.
 */
package de.prinotor.puppetry.controller.validation;

import de.prinotor.dranovia.commons.Iccsn;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;

import java.util.Date;

public class ValidatorBase {

  /**
   * The configuration scanned by the uniqueness checks. It is read on each call, so the results
   * reflect its current content.
   */
  protected final PuppetryConfig config;

  public ValidatorBase(final PuppetryConfig config) {
    this.config = config;
  }

  /**
   * A null ICCSN is skipped here, because validators report it separately with checkNotNull.
   */
  protected void checkIccsnFormat(final String iccsn, final ValidationResult result) {
    if (iccsn != null && !Iccsn.isValid(iccsn)) {
      result.addWarning("iccsn", new Warning(WarningId.INVALID));
    }
  }

  protected void checkIccsnUnique(final Card card, final ValidationResult result) {
    if (!isIccsnUniqueExcluding(card.getIccsn(), card.getId())) {
      result.addWarning("iccsn", new Warning(WarningId.DUPLICATE));
    }
  }

  /**
   * Passing null as the excluded id compares every card, since no stored id equals null.
   */
  protected boolean isIccsnUnique(final String iccsn) {
    return isIccsnUniqueExcluding(iccsn, null);
  }

  /**
   * Adds the matching counts from both card lists and compares the sum with zero. For example,
   * with one health card and one security module card both holding ICCSN X and excludedId set to
   * the health card's id, the sum is 1 and the result is false. Null or empty ICCSNs are always
   * unique. Every stored card must have a non-null id, or equals throws.
   */
  protected boolean isIccsnUniqueExcluding(final String iccsn, final String excludedId) {
    boolean isUnique = true;
    if (iccsn != null && !iccsn.isEmpty()) {
      isUnique = config.getEhcs().stream()
        .filter(ehc -> !ehc.getId().equals(excludedId))
        .filter(ehc -> ehc.getIccsn() != null && !ehc.getIccsn().isEmpty())
        .filter(ehc -> ehc.getIccsn().equals(iccsn))
        .count() +

        config.getSmcbs().stream()
          .filter(smcb -> !smcb.getId().equals(excludedId))
          .filter(smcb -> smcb.getIccsn() != null && !smcb.getIccsn().isEmpty())
          .filter(smcb -> smcb.getIccsn().equals(iccsn))
          .count() == 0;
    }
    return isUnique;
  }

  /**
   * Counts cards and clients, other than excludedId, with the same non-empty label. Any match
   * raises DUPLICATE, and null or empty labels are not checked.
   */
  protected void checkLabelUnique(final String label, final String excludedId, final ValidationResult result) {
    if (label != null && !label.isEmpty()) {
      final long duplicateCount = config.getEhcs().stream()
        .filter(ehc -> !ehc.getId().equals(excludedId))
        .filter(ehc -> ehc.getLabel() != null && !ehc.getLabel().isEmpty())
        .filter(ehc -> label.equals(ehc.getLabel()))
        .count() +

        config.getSmcbs().stream()
          .filter(smcb -> !smcb.getId().equals(excludedId))
          .filter(smcb -> smcb.getLabel() != null && !smcb.getLabel().isEmpty())
          .filter(smcb -> label.equals(smcb.getLabel()))
          .count() +

        config.getClients().stream()
          .filter(client -> !client.getId().equals(excludedId))
          .filter(client -> client.getLabel() != null && !client.getLabel().isEmpty())
          .filter(client -> label.equals(client.getLabel()))
          .count();

      if (duplicateCount > 0) {
        result.addWarning("label", new Warning(WarningId.DUPLICATE));
      }
    }
  }

  /**
   * A null fieldName still records an EMPTY warning.
   */
  protected void checkNotNull(final Object object, final String fieldName, final ValidationResult result) {
    if (object == null) {
      result.addWarning(fieldName, new Warning(WarningId.EMPTY));
    }
  }

  protected void checkNotEmpty(final String str, final String fieldName, final ValidationResult result) {
    if (str == null || str.isEmpty()) {
      result.addWarning(fieldName, new Warning(WarningId.EMPTY));
    }
  }

  protected void checkBytesNotEmpty(final byte[] bytes, final String fieldName, final ValidationResult result) {
    if (bytes == null || bytes.length < 1) {
      result.addWarning(fieldName, new Warning(WarningId.EMPTY));
    }
  }

  /**
   * The comparison is against the current time at the call, so a date earlier today counts as
   * past. A null date is ignored.
   */
  protected void checkDateNotInPast(final Date date, final String fieldName, final ValidationResult result) {
    if (date != null && date.before(new Date())) {
      result.addWarning(fieldName, new Warning(WarningId.DATE_IN_PAST));
    }
  }

  protected void checkDateNotInFuture(final Date date, final String fieldName, final ValidationResult result) {
    if (date != null && date.after(new Date())) {
      result.addWarning(fieldName, new Warning(WarningId.DATE_IN_FUTURE));
    }
  }

  protected void checkCtIdUnique(final Terminal terminal, final ValidationResult result) {
    if (!isCtIdUnique(terminal.getCtId(), terminal.getId())) {
      result.addWarning("ctId", new Warning(WarningId.DUPLICATE));
    }
  }

  /**
   * Sums the matches over each client's terminal list, excluding the terminal with
   * excludedTerminalId. A null or empty ctId counts as unique.
   */
  protected boolean isCtIdUnique(final String ctId, final String excludedTerminalId) {
    boolean isUnique = true;
    if (ctId != null && !ctId.isEmpty()) {
      long duplicateCount = 0;
      for (final Client client : config.getClients()) {
        duplicateCount += client.getTerminals().stream()
          .filter(terminal -> !terminal.getId().equals(excludedTerminalId))
          .filter(terminal -> terminal.getCtId() != null && !terminal.getCtId().isEmpty())
          .filter(terminal -> terminal.getCtId().equals(ctId))
          .count();
      }
      isUnique = duplicateCount == 0;
    }
    return isUnique;
  }

  /**
   * Records INVALID for fieldName when arg is false, for boolean conditions computed by the
   * caller.
   */
  protected void checkTrue(final boolean arg, final String fieldName, final ValidationResult result) {
    if (!arg) {
      result.addWarning(fieldName, new Warning(WarningId.INVALID));
    }
  }

}
