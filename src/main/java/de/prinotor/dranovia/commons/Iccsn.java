/*
 * Holds a twenty-digit number as immutable strings: a ten-digit IIN made of two, three and five
 * digits, followed by a ten-digit account number. Each constructor checks its input against the
 * matching digit pattern and derives the other fields. As a result, iin equals industryId +
 * countryCode + issuerNumber and iccsn equals iin + accountNumber. The with methods build a new
 * instance through a validating constructor instead of changing this one. Equality and hashing
 * rest on iccsn alone, which is enough because every other field is a slice of it.
 */
package de.prinotor.dranovia.commons;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;
import de.prinotor.commons.validate.Validator2;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Iccsn implements Serializable {
  private static final long serialVersionUID = -6401851989944300494L;

  // ICCSN
  /** XX - IIN Digit 0 - 1 */
  public static final int MAJOR_DIGITS = 2;
  public static final Pattern MAJOR_PATTERN = Pattern.compile("^\\d{"
      + MAJOR_DIGITS + "}$");

  /** YYY - IIN Digit 2 - 4 */
  public static final int MINOR_DIGITS = 3;
  public static final Pattern MINOR_PATTERN = Pattern.compile("^\\d{"
      + MINOR_DIGITS + "}$");

  /** ZZZZZ - IIN Digit 5 - 9 */
  public static final int SERIAL_DIGITS = 5;
  public static final Pattern SERIAL_PATTERN = Pattern.compile("^\\d{"
      + SERIAL_DIGITS + "}$");

  /** XXYYYZZZZZ - IIN Digit 0 - 9 */
  public static final int IIN_LENGTH = MAJOR_DIGITS + MINOR_DIGITS
      + SERIAL_DIGITS;
  /**
   * With 2, 3 and 5 digits per group this is the ten-digit IIN_LENGTH. Groups 1 to 3 feed
   * industryId, countryCode and issuerNumber.
   */
  public static final Pattern IIN_PATTERN = Pattern.compile("^(\\d{"
      + MAJOR_DIGITS + "})(\\d{" + MINOR_DIGITS + "})(\\d{" + SERIAL_DIGITS
      + "})$");

  /** AAAAAAAAAA - Account number Digit 10 - 19 */
  public static final int ACCOUNT_LENGTH = 10;
  public static final Pattern ACCOUNT_PATTERN = Pattern.compile("^\\d{"
      + ACCOUNT_LENGTH + "}$");

  /** XXYYYZZZZZAAAAAAAAAA - ICCSN Digit 0 - 19 */
  public static final int ICCSN_LENGTH = IIN_LENGTH + ACCOUNT_LENGTH;
  /**
   * Twenty digits in four groups, 2 + 3 + 5 + 10; the first three joined form the IIN.
   */
  public static final Pattern ICCSN_PATTERN = Pattern.compile("^(\\d{"
      + MAJOR_DIGITS + "})(\\d{" + MINOR_DIGITS + "})(\\d{" + SERIAL_DIGITS
      + "})(\\d{" + ACCOUNT_LENGTH + "})$");

  /**
   * Checks only the digit layout, with no check digit, so a string that passes here is accepted by
   * the single-string constructor.
   */
  public static final boolean isValid(@NonNull final String iccsn) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(iccsn);

    return ICCSN_PATTERN.matcher(iccsn).matches();
  }

  public final String industryId;
  public final String countryCode;
  public final String issuerNumber;
  public final String iin;
  public final String accountNumber;
  public final String iccsn;

  public Iccsn(@NonNull final String iccsn) {
    final Matcher matcher = ICCSN_PATTERN.matcher(iccsn);
    if (matcher.matches()) {
      industryId = matcher.group(1);
      countryCode = matcher.group(2);
      issuerNumber = matcher.group(3);
      iin = industryId + countryCode + issuerNumber;
      accountNumber = matcher.group(4);
      // Rebuilt from the groups, which gives the same text as the matched input.
      this.iccsn = iin + accountNumber;
    } else {
      throw new IllegalArgumentException("The given ICCSN [" + iccsn
          + "] does not match the pattern [" + ICCSN_PATTERN + "]!");
    }
  }

  public Iccsn(@NonNull final String iin, @NonNull final String accountNumber) {
    final Matcher matcher = IIN_PATTERN.matcher(iin);
    if (matcher.matches()) {
      industryId = matcher.group(1);
      countryCode = matcher.group(2);
      issuerNumber = matcher.group(3);
      this.iin = iin;
      // iccsn is joined before accountNumber is validated. If that validation throws, construction
      // is aborted and the object is never returned.
      this.iccsn = this.iin + accountNumber;
      this.accountNumber =
          Validator2.ILLEGAL_ARGUMENT_VALIDATOR.matchesPattern(accountNumber,
              ACCOUNT_PATTERN);
    } else {
      throw new IllegalArgumentException("The given IIN [" + iin
          + "] does not match the pattern [" + IIN_PATTERN + "]!");
    }
  }

  /**
   * Each part is checked against its own fixed-length pattern, so a three-digit industryId is
   * rejected even if the total would still be twenty digits.
   */
  public Iccsn(@NonNull final String industryId,
               @NonNull final String countryCode,
               @NonNull final String issuerNumber,
               @NonNull final String accountNumber) {
    this.industryId =
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR
            .matchesPattern(industryId, MAJOR_PATTERN);
    this.countryCode =
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.matchesPattern(countryCode,
            MINOR_PATTERN);
    this.issuerNumber =
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.matchesPattern(issuerNumber,
            SERIAL_PATTERN);
    this.iin = this.industryId + this.countryCode + this.issuerNumber;
    this.accountNumber =
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.matchesPattern(accountNumber,
            ACCOUNT_PATTERN);
    this.iccsn = this.iin + this.accountNumber;
  }

  /**
   * Every with method revalidates all parts through a constructor, so an invalid replacement
   * throws and the receiver stays unchanged.
   */
  public final @NonNull Iccsn withIndustryId(@NonNull String industry) {
    return new Iccsn(industry, countryCode, issuerNumber, accountNumber);
  }

  public final @NonNull Iccsn withCountryCode(@NonNull String countryCode) {
    return new Iccsn(industryId, countryCode, issuerNumber, accountNumber);
  }

  public final @NonNull Iccsn withIssuerNumber(@NonNull String issuerNumber) {
    return new Iccsn(industryId, countryCode, issuerNumber, accountNumber);
  }

  /**
   * Replaces the whole IIN at once; the two-argument constructor splits it into its three parts
   * again.
   */
  public final @NonNull Iccsn withIin(@NonNull String iin) {
    return new Iccsn(iin, accountNumber);
  }

  public final @NonNull Iccsn withAccountNumber(@NonNull String accountNumber) {
    return new Iccsn(industryId, countryCode, issuerNumber, accountNumber);
  }

  @Override
  public @NonNull String toString() {
    return iccsn;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Since result starts at 1, this is 31 + iccsn.hashCode(), which is consistent with equals
    // comparing iccsn only.
    result = prime * result + iccsn.hashCode();
    return result;
  }

  @Override
  public boolean equals(@Nullable final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Iccsn other = (Iccsn) obj;
    if (!iccsn.equals(other.iccsn)) {
      return false;
    }
    return true;
  }

}
