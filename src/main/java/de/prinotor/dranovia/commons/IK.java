/*
 * Parses and checks a nine-digit identifier made of a two-digit first part, a two-digit second
 * part, four further digits and a trailing check digit. The static isValid accepts a value only if
 * it matches PATTERN, its first part lies in one of the allowed ranges, its second part is at most
 * 96, and its last digit equals computeCheckDigit. Both constructors run isValid before storing
 * anything. The setters do not, so a changed instance may no longer pass it. Equality and hashing
 * use all four stored parts.
 */
package de.prinotor.dranovia.commons;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.validate.Validator2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IK {
  // AA BB CCCC D
  public static final Pattern PATTERN =
      Pattern.compile("^(\\d{2})(\\d{2})(\\d{4})(\\d{1})$");

  /**
   * The four fields hold PATTERN's groups 1 to 4 as text. Without flags, \d matches only 0-9, so
   * parseInt on parts taken from a valid value cannot fail.
   */
  private String first;
  private String second;
  private String third;
  private char checkDigit;

  /**
   * Only the joined string is validated, so the parts are stored as passed, without a check that
   * they follow the 2/2/4 split.
   */
  public IK(String first, String second, String third, char checkDigit) {
    if (!isValid(first + second + third + checkDigit)) {
      throw new IllegalArgumentException("The given IK [" + first + second
          + third + checkDigit + "] is not valid!");
    }
    this.first = first;
    this.second = second;
    this.third = third;
    this.checkDigit = checkDigit;
  }

  public IK(String value) {
    if (!isValid(value)) {
      throw new IllegalArgumentException("The given IK [" + value
          + "] is not valid!");
    }
    Matcher m = PATTERN.matcher(value);
    // matches() must run before group() can be read. Its result is ignored because isValid has
    // already proved the match.
    m.matches();
    this.first = m.group(1);
    this.second = m.group(2);
    this.third = m.group(3);
    // Group 4 is exactly one digit, so its first char is the whole check digit.
    final char[] checkDigit = m.group(4).toCharArray();
    this.checkDigit = checkDigit[0];
  }

  public static void main(String[] args) {
    String value = "101775500";
    // Prints true: first part 10 and second part 17 are in range, and the check digit worked out
    // in computeCheckDigit is 0.
    System.out.println(isValid("101775500"));
  }

  public static final boolean isValid(@NonNull final String value) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(value);
    Matcher m = PATTERN.matcher(value);
    if (m.matches()) {
      if (!isValidFirstPart(m.group(1))) {
        return false;
      }
      if (!isValidSecondPart(m.group(2))) {
        return false;
      }
      // check check digit
      return Integer.parseInt(m.group(4)) == computeCheckDigit(value);
    }
    return false;
  }

  /**
   * Sums only positions 2 to 7, that is the second part and the four digits after it, so the first
   * part and the check digit do not count. For any length other than 9 it returns -1, which no
   * parsed digit can equal.
   */
  public static int computeCheckDigit(@NonNull final String s) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(s);
    if (s.length() != 9) {
      return -1;
    }
    char[] chars = s.toCharArray();
    int sum = 0;
    for (int i = 2; i < 8; i++) {
      // multiply ith digit by multiplier
      int product = Integer.parseInt(chars[i] + "") * ((i + 1) % 2 + 1);
      // The weight ((i + 1) % 2 + 1) is 2 at even positions and 1 at odd ones. For 101775500,
      // positions 2 to 7 give products 2, 7, 14, 5, 10, 0. This line turns them into 2, 7, 15, 5,
      // 11, 0 (14 % 20 + 14 / 10 = 15), which sum to 40.
      sum += product % 20 + product / 10;
    }
    // In that example 40 % 10 = 0, which matches the last digit.
    return sum % 10;
  }

  /**
   * Compares the parsed int, so a leading zero is ignored. Accepted values are 10-22, 26-27,
   * 29-35, 39-40, 42-54, 57, 59-60, 65-66, 89 and 93-99, and 00-09 are rejected. Non-numeric input
   * throws NumberFormatException.
   */
  public static final boolean isValidFirstPart(@NonNull final String part) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(part);

    int f = Integer.parseInt(part);
    if (f >= 10 && f <= 22) {
      return true;
    }
    // gap
    if (f >= 26 && f <= 27) {
      return true;
    }
    if (f >= 29 && f <= 35) {
      return true;
    }
    // gap
    if (f >= 39 && f <= 40) {
      return true;
    }
    if (f >= 42 && f <= 54) {
      return true;
    }
    if (f >= 57 && f <= 57) {
      return true;
    }
    // gap
    if (f >= 59 && f <= 60) {
      return true;
    }
    if (f >= 65 && f <= 66) {
      return true;
    }
    // gap
    if (f >= 89 && f <= 89) {
      return true;
    }
    if (f >= 93 && f <= 99) {
      return true;
    }
    return false;
  }

  /**
   * Callers pass two digits, so from isValid this rejects only 97, 98 and 99.
   */
  public static final boolean isValidSecondPart(@NonNull final String part) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(part);
    int f = Integer.parseInt(part);
    if (f >= 0 && f <= 96) {
      return true;
    }
    return false;
  }

  public String getFirst() {
    return first;
  }

  /**
   * Setters store without validation and change hashCode, so an IK must not be changed while it
   * sits in a hash-based collection.
   */
  public void setFirst(String first) {
    this.first = first;
  }

  public String getSecond() {
    return second;
  }

  public void setSecond(String second) {
    this.second = second;
  }

  /**
   * Maps the second part (modulo 20) to a kind code.
   *
   * @return the kind code, or null if there is none
   */
  public String mapSecondToKind() {
    // Only second % 20 matters, so 03, 23 and 43 all give "17". Remainders 0, 17, 18 and 19, for
    // example second 20, give null.
    int i = Integer.parseInt(second);
    if (i % 20 == 1) {
      return "01";
    } else if (i % 20 == 2) {
      return "02";
    } else if (i % 20 == 3) {
      return "17";
    } else if (i % 20 == 4) {
      return "03";
    } else if (i % 20 == 5) {
      return "38";
    } else if (i % 20 == 6) {
      return "46";
    } else if (i % 20 == 7) {
      return "51";
    } else if (i % 20 == 8) {
      return "52";
    } else if (i % 20 == 9) {
      return "71";
    } else if (i % 20 == 10) {
      return "73";
    } else if (i % 20 == 11) {
      return "72";
    } else if (i % 20 == 12) {
      return "83";
    } else if (i % 20 == 13) {
      return "78";
    } else if (i % 20 == 14) {
      return "98";
    } else if (i % 20 == 15) {
      return "88";
    } else if (i % 20 == 16) {
      return "93";
    } else {
      return null;
    }
  }

  public String getThird() {
    return third;
  }

  public void setThird(String third) {
    this.third = third;
  }

  public char getCheckDigit() {
    return checkDigit;
  }

  public void setCheckDigit(char checkDigit) {
    this.checkDigit = checkDigit;
  }

  @Override
  public String toString() {
    return "" + first + second + third + checkDigit;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + checkDigit;
    result = prime * result + ((first == null) ? 0 : first.hashCode());
    result = prime * result + ((second == null) ? 0 : second.hashCode());
    result = prime * result + ((third == null) ? 0 : third.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison, so an instance of a subclass never equals an IK.
    if (getClass() != obj.getClass()) {
      return false;
    }
    IK other = (IK) obj;
    if (checkDigit != other.checkDigit) {
      return false;
    }
    if (first == null) {
      if (other.first != null) {
        return false;
      }
    } else if (!first.equals(other.first)) {
      return false;
    }
    if (second == null) {
      if (other.second != null) {
        return false;
      }
    } else if (!second.equals(other.second)) {
      return false;
    }
    if (third == null) {
      if (other.third != null) {
        return false;
      }
    } else if (!third.equals(other.third)) {
      return false;
    }
    return true;
  }
}
