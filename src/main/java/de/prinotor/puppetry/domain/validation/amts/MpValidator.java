/*
 * Checks a parsed medication-plan record and each of its nested parts against fixed field rules,
 * recording a warning for every violation instead of stopping at the first one. The public
 * validate(MP) walks the tree top-down: it checks the root fields, then hands each child to a
 * private validate overload chosen by the child's type. Each child gets a dotted path extended
 * with field names and list indexes. All overloads write into the one validationResult inherited
 * from the base class, and the public method returns that same object. The static versIDhasError
 * stands apart from that result and only compares the record's card number with the one held by an
 * EHC.
 */
package de.prinotor.puppetry.domain.validation.amts;

import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.amts.json.A;
import de.prinotor.puppetry.domain.config.card.amts.json.M;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;
import de.prinotor.puppetry.domain.config.card.amts.json.MeTyp;
import de.prinotor.puppetry.domain.config.card.amts.json.O;
import de.prinotor.puppetry.domain.config.card.amts.json.P;
import de.prinotor.puppetry.domain.config.card.amts.json.R;
import de.prinotor.puppetry.domain.config.card.amts.json.S;
import de.prinotor.puppetry.domain.config.card.amts.json.U;
import de.prinotor.puppetry.domain.config.card.amts.json.W;
import de.prinotor.puppetry.domain.config.card.amts.json.X;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Absent elements are reported with WarningId.EMPTY and values that break a rule with
 * WarningId.INVALID. Each warning is keyed by the field's dotted path, for example
 * "amts.mp.s.1.mOrXOrR.0.m.p".
 */
public class MpValidator extends AbstractAmtsValidator<MP> {

    /**
     * Used only by versIDhasError, which reports a mismatch in the log rather than as a validation
     * warning.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MpValidator.class);
    /**
     * SLF4J template whose two {} placeholders are filled in call order: first the value from the
     * EHC, then the value from the record.
     */
    private static final String WRONG_EGK = "Die EGK auf der EHC({}) stimmt nicht mir der im Datensatz({}) überein";
    /**
     * Whole-string pattern for exactly nine digits. It serves the lanr and kik checks in
     * validate(A).
     */
    private static final String DIGITS_NINE_TIMES = "^\\d{9}$";
    /**
     * Exactly seven digits, used only for the idf check in validate(A).
     */
    private static final String DIGITS_SEVEN_TIMES = "^\\d{7}$";


    /**
     * Returns true when the record's P.egk differs from the EHC's insured id, and logs both values
     * in that case. StringUtils.equals is null-safe, so two nulls count as equal and one null
     * against a value counts as a mismatch. mp.getP() and ehc.getData() are dereferenced directly,
     * so both must be non-null before the call.
     */
    public static boolean versIDhasError(MP mp, EHC ehc) {
        boolean hasError = false;

        String egk = mp.getP().getEgk();
        String insuredId = ehc.getData().getInsuredId();
        // A plain string comparison, so "A123456789" against "a123456789" counts as a mismatch.
        if (!StringUtils.equals(egk, insuredId)) {
            LOG.warn(WRONG_EGK, insuredId, egk);
            hasError = true;
        }

        return hasError;
    }

    /**
     * Entry point for one whole record; the argument must be non-null. Every check runs regardless
     * of earlier failures, so one call can add many warnings. Absent required children produce an
     * EMPTY warning and are not descended into.
     */
    @Override
    public ValidationResult validate(MP object) {
        String currentPath = "amts.mp";

        // A null v or iv only triggers a presence warning; their contents are not checked further.
        if (object.getV() == null) {
            this.validationResult.addWarning("amts.mp.v", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        // Required attribute that must be exactly 32 characters from 0-9 and uppercase A-F. For
        // example, a 32-character string containing a lowercase "a" fails with INVALID. A null
        // value gets EMPTY and skips the pattern check.
        if (object.getAttributeU() == null) {
            this.validationResult.addWarning("amts.mp.attributeU", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!object.getAttributeU().matches("^[A-F0-9]{32}$")) {
            this.validationResult.addWarning("amts.mp.attributeU", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", "^[A-F0-9]{32}$")));
        }

        // l, llcs, lccs, on and so share one scheme: null gives EMPTY, and anything other than the
        // single exact literal gives INVALID. The comparison is case-sensitive, so "de-de" fails.
        if (object.getL() == null) {
            this.validationResult.addWarning("amts.mp.l", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!"de-DE".equals(object.getL())) {
            this.validationResult.addWarning("amts.mp.l", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "de-DE")));
        }

        if (object.getLlcs() == null) {
            this.validationResult.addWarning("amts.mp.llcs", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!"ISO 639-1".equals(object.getLlcs())) {
            this.validationResult.addWarning("amts.mp.llcs", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "ISO 639-1")));
        }

        if (object.getLccs() == null) {
            this.validationResult.addWarning("amts.mp.lccs", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!"ISO 3166-1".equals(object.getLccs())) {
            this.validationResult.addWarning("amts.mp.lccs", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "ISO 3166-1")));
        }

        if (object.getIv() == null) {
            this.validationResult.addWarning("amts.mp.iv", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        if (object.getOn() == null) {
            this.validationResult.addWarning("amts.mp.on", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!"eMP/AMTS".equals(object.getOn())) {
            this.validationResult.addWarning("amts.mp.on", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "eMP/AMTS")));
        }

        if (object.getSo() == null) {
            this.validationResult.addWarning("amts.mp.so", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!"eGK".equals(object.getSo())) {
            this.validationResult.addWarning("amts.mp.so", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "eGK")));
        }

        // ko is optional and has only an upper bound. A present but empty string passes here,
        // while 501 characters fails.
        if (object.getKo() != null && object.getKo().length() > 500) {
            this.validationResult.addWarning("amts.mp.ko", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 500)));
        }

        // P and A are mandatory children. Each is validated under its own path, and a missing one
        // gets a single EMPTY warning on that path.
        if (object.getP() != null) {
            validate(object.getP(), "amts.mp.p");
        } else {
            this.validationResult.addWarning("amts.mp.p", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        if (object.getA() != null) {
            validate(object.getA(), "amts.mp.a");
        } else {
            this.validationResult.addWarning("amts.mp.a", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        // O is optional, so a null O produces no warning at all.
        if (object.getO() != null) {
            validate(object.getO(), "amts.mp.o");
        }

        // mandatory is false only for index 0, so the first entry may carry neither t nor c.
        // Entries from index 1 on must carry one of the two. A null list is accepted silently.
        if (object.getS() != null) {
            for (int i = 0; i < object.getS().size(); i++) {
                validate(object.getS().get(i), "amts.mp.s." + i, i > 0);
            }
        }

        if (object.getU() != null) {
            // The size limit only adds one warning on the list path; it does not stop the loop
            // below. An 11-element list therefore gets the limit warning plus per-element checks
            // for all 11 entries.
            if (object.getU().size() > 10) {
                this.validationResult.addWarning("amts.mp.u", new Warning(WarningId.INVALID, String.format("Es sind maximal %s Elemente erlaubt.", 10)));
            }
            for (int i = 0; i < object.getU().size(); i++) {
                validate(object.getU().get(i), "amts.mp.u."+i);
            }
        }

        // The same accumulated result object that the overloads filled, not a fresh copy built
        // here.
        return this.validationResult;
    }

    /**
     * t and c are alternatives: having both flags each one as forbidden, and a mandatory entry
     * with neither gets an EMPTY warning on both paths. cs must accompany c and is forbidden
     * without it. The mOrXOrR list is always required, though an empty list passes and is simply
     * not iterated.
     */
    private void validate(S o, String currentPath, boolean mandatory) {
        // When c is also present, the conflict is the only warning for t, and t's length is not
        // checked. Otherwise t must be 1 to 50 characters.
        if (o.getT() != null) {
            if (o.getC() != null) {
                this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getT().length() > 50) {
                this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 50)));
            } else if (o.getT().length() < 1) {
                this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        } else if (mandatory && o.getC() == null) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        if (o.getC() != null) {
            // Mirrors the t branch: when t is present, c is only flagged as conflicting and its
            // code is not checked against the allowed set.
            if (o.getT() != null) {
                this.validationResult.addWarning(currentPath + ".c", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!("411".equals(o.getC())
                    || "412".equals(o.getC())
                    || "413".equals(o.getC())
                    || "414".equals(o.getC())
                    || "415".equals(o.getC())
                    || "416".equals(o.getC())
                    || "417".equals(o.getC())
                    || "418".equals(o.getC())
                    || "419".equals(o.getC())
                    || "421".equals(o.getC())
                    || "422".equals(o.getC())
                    || "423".equals(o.getC())
                    || "424".equals(o.getC())
            )) {
                // The message lists the same thirteen accepted codes as the condition above, so a
                // change to one must be copied to the other. For example, "420" is rejected
                // because it is not in the list.
                this.validationResult.addWarning(currentPath + ".c", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "\"411\", \"412\", \"413\", \"414\", \"415\", \"416\", \"417\", \"418\", \"419\", \"421\", \"422\", \"423\" oder \"424\"")));
            }
        } else if (mandatory && o.getT() == null) {
            this.validationResult.addWarning(currentPath + ".c", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        // cs is checked only in relation to c: c without cs gives EMPTY, cs without c gives
        // INVALID, and otherwise cs must equal the one fixed identifier.
        if (o.getCs() == null && o.getC() != null) {
            this.validationResult.addWarning(currentPath + ".cs", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getCs() != null) {
            if (o.getC() == null) {
                this.validationResult.addWarning(currentPath + ".cs", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!"1.2.276.0.76.3.1.1.5.2.42".equals(o.getCs())) {
                this.validationResult.addWarning(currentPath + ".cs", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "1.2.276.0.76.3.1.1.5.2.42")));
            }
        }

        // Each list entry is validated as a MeTyp under ".mOrXOrR.<index>".
        if (o.getmOrXOrR() != null) {
            for (int i = 0; i < o.getmOrXOrR().size(); i++) {
                validate(o.getmOrXOrR().get(i), currentPath + ".mOrXOrR." + i);
            }
        } else {
            this.validationResult.addWarning(currentPath + ".mOrXOrR", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }
    }

    /**
     * Checks the fields shared by every list entry, then passes whichever of m, x and r are
     * present to their own overloads. Presence of more than one of them is not checked here, so
     * each present part is validated independently.
     */
    private void validate(MeTyp o, String currentPath) {
        // dm is flagged only when x is also set. dm's own content is never checked.
        if (o.getDm() != null && o.getX() != null) {
            this.validationResult.addWarning(currentPath + ".dm", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        // ied is required, but only its presence is tested.
        if (o.getIed() == null) {
            this.validationResult.addWarning(currentPath + ".ied", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        // Optional remark limited to 1 to 400 characters. An empty string gives the minimum-length
        // warning.
        if (o.getKo() != null) {
            if (o.getKo().length() > 400) {
                this.validationResult.addWarning(currentPath + ".ko", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 400)));
            } else if (o.getKo().length() < 1) {
                this.validationResult.addWarning(currentPath + ".ko", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        // Overload resolution by argument type sends each part to its own validate: M, X or R.
        if (o.getM() != null) {
            validate(o.getM(), currentPath + ".m");
        }

        if (o.getX() != null) {
            validate(o.getX(), currentPath + ".x");
        }

        if (o.getR() != null) {
            validate(o.getR(), currentPath + ".r");
        }

    }

    /**
     * Checks one M block, where many fields come in mutually exclusive groups. p excludes a
     * non-empty w list, a and f. f excludes fd. t excludes m, d, v and h. du excludes dud. Each
     * code field (ps, fs, dus) is required exactly when its value field is present. Conflicts are
     * reported on every field involved, so a block with both p and a gets a warning on .p and on
     * .a.
     */
    private void validate(M o, String currentPath) {
        // The else-if chain reports only the first conflict found for p, and p's numeric range is
        // checked only when none of w, a or f is present. An empty w list does not count as a
        // conflict.
        if (o.getP() != null) {
            if (o.getW() != null && !o.getW().isEmpty()) {
                this.validationResult.addWarning(currentPath + ".p", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getA() != null) {
                this.validationResult.addWarning(currentPath + ".p", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getF() != null) {
                this.validationResult.addWarning(currentPath + ".p", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getP() < 1 || o.getP() > 99999999) {
                this.validationResult.addWarning(currentPath + ".p",
                        new Warning(WarningId.INVALID,
                                String.format("Es muss ein nummerischer Wert zwischen %s und %s angegeben werden.", 1, 99999999)));
            }
        }

        // ps needs p. It is also forbidden whenever any field that excludes p is present, even if
        // p itself is there too.
        if (o.getPs() == null) {
            if (o.getP() != null) {
                this.validationResult.addWarning(currentPath + ".ps", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
            }
        } else {
            if ((o.getW() != null && !o.getW().isEmpty())
                    || o.getA() != null
                    || o.getF() != null
                    || o.getP() == null) {
                this.validationResult.addWarning(currentPath + ".ps", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            }
        }

        // a is 1 to 50 characters and conflicts only with p. Its length is checked only when p is
        // absent.
        if (o.getA() != null) {
            if (o.getP() != null) {
                this.validationResult.addWarning(currentPath + ".a", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getA().length() < 1) {
                this.validationResult.addWarning(currentPath + ".a", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
            } else if (o.getA().length() > 50) {
                this.validationResult.addWarning(currentPath + ".a", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 50)));
            }
        }

        // f conflicts with both p and fd, and must otherwise be exactly three uppercase letters.
        // For example, "TAB" passes and "Tab" fails.
        if (o.getF() != null) {
            if (o.getP() != null) {
                this.validationResult.addWarning(currentPath + ".f", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getFd() != null) {
                this.validationResult.addWarning(currentPath + ".f", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getF().matches("^[A-Z]{3}$")) {
                this.validationResult.addWarning(currentPath + ".f", new Warning(WarningId.INVALID, String.format("Der Wert muss folgendem Schema entsprechen: %s", "^[A-Z]{3}$")));
            }
        }

        // fs is required with f, forbidden without it, and otherwise must equal one fixed
        // identifier.
        if (o.getFs() == null) {
            if (o.getF() != null) {
                this.validationResult.addWarning(currentPath + ".fs", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
            }
        } else {
            if (o.getF() == null) {
                this.validationResult.addWarning(currentPath + ".fs", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getFs().equals("1.2.276.0.76.3.1.1.5.2.40")) {
                this.validationResult.addWarning(currentPath + ".fs", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "1.2.276.0.76.3.1.1.5.2.40")));
            }
        }

        // fd is the alternative to f: 1 to 7 characters, checked only when f is absent.
        if (o.getFd() != null) {
            if (o.getF() != null) {
                this.validationResult.addWarning(currentPath + ".fd", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getFd().length() < 1) {
                this.validationResult.addWarning(currentPath + ".fd", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
            } else if (o.getFd().length() > 7) {
                this.validationResult.addWarning(currentPath + ".fd", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 7)));
            }
        }

        // m, d, v and h use the same pattern. String.matches needs the whole string to match, so
        // the ungrouped alternatives still act as full-value alternatives. Accepted forms are a
        // whole number from 1 to 9999 without a leading zero ("12"), two digits with one decimal
        // after a comma ("12,5"), one digit with one or two decimals ("0,25"), or one of the
        // listed fractions ("1/2"). "05", "1.5" and "1/5" fail.
        if (o.getM() != null) {
            if (o.getT() != null) {
                this.validationResult.addWarning(currentPath + ".m", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getM().matches("^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")) {
                this.validationResult.addWarning(currentPath + ".m", new Warning(WarningId.INVALID, String.format("Der Wert muss folgendem Schema entsprechen: %s", "^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")));
            }
        }

        if (o.getD() != null) {
            if (o.getT() != null) {
                this.validationResult.addWarning(currentPath + ".d", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getD().matches("^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")) {
                this.validationResult.addWarning(currentPath + ".d", new Warning(WarningId.INVALID, String.format("Der Wert muss folgendem Schema entsprechen: %s", "^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")));
            }
        }

        if (o.getV() != null) {
            if (o.getT() != null) {
                this.validationResult.addWarning(currentPath + ".v", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getV().matches("^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")) {
                this.validationResult.addWarning(currentPath + ".v", new Warning(WarningId.INVALID, String.format("Der Wert muss folgendem Schema entsprechen: %s", "^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")));
            }
        }

        if (o.getH() != null) {
            if (o.getT() != null) {
                this.validationResult.addWarning(currentPath + ".h", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getH().matches("^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")) {
                this.validationResult.addWarning(currentPath + ".h", new Warning(WarningId.INVALID, String.format("Der Wert muss folgendem Schema entsprechen: %s", "^([1-9]\\d{0,3})|([1-9]\\d,\\d)|(\\d,\\d{1,2})|1/8|1/2|2/3|1/3|1/4|3/4$")));
            }
        }

        // t is the alternative to m, d, v and h, and is length-checked (1 to 20) only when all
        // four are absent. If any of them is set, t is flagged here and that field was already
        // flagged above, so the conflict shows up on both paths.
        if (o.getT() != null) {
            if (o.getM() == null
                    && o.getD() == null
                    && o.getV() == null
                    && o.getH() == null) {
                if (o.getT().length() < 1) {
                    this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
                } else if (o.getT().length() > 20) {
                    this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 20)));
                }
            } else {
                this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            }
        }

        // du conflicts with dud. Otherwise it must be exactly one character: '#', a digit, or a
        // lowercase letter from a to v. "w" and "A" fail.
        if (o.getDu() != null) {
            if (o.getDud() != null) {
                this.validationResult.addWarning(currentPath + ".du", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getDu().matches("^[#0-9a-v]$")) {
                this.validationResult.addWarning(currentPath + ".du", new Warning(WarningId.INVALID, String.format("Der Wert muss folgendem Schema entsprechen: %s", "^[#0-9a-v]$")));
            }
        }

        // dus is tied to du the same way fs is tied to f: required with du, forbidden without it,
        // and otherwise one fixed identifier.
        if (o.getDus() == null) {
            if (o.getDu() != null) {
                this.validationResult.addWarning(currentPath + ".dus", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
            }
        } else {
            if (o.getDu() == null) {
                this.validationResult.addWarning(currentPath + ".dus", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (!o.getDus().equals("1.2.276.0.76.3.1.1.5.2.41")) {
                this.validationResult.addWarning(currentPath + ".dus", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "1.2.276.0.76.3.1.1.5.2.41")));
            }
        }

        // dud is the alternative to du and needs 2 to 20 characters. A single character gets its
        // own minimum-length message.
        if (o.getDud() != null) {
            if (o.getDu() != null) {
                this.validationResult.addWarning(currentPath + ".dud", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getDud().length() < 2) {
                this.validationResult.addWarning(currentPath + ".dud", new Warning(WarningId.INVALID, String.format("Der Wert muss aus mindestens %s Zeichen bestehen", 2)));
            } else if (o.getDud().length() > 20) {
                this.validationResult.addWarning(currentPath + ".dud", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 20)));
            }
        }

        // i, r and x share a rule shape: non-empty, a per-field maximum (80, 50 and 200), and at
        // most one '~'. For example, "a~b~c" contains two tildes and fails. The tilde count is
        // checked only once the length rules pass.
        if (o.getI() != null) {
            if (o.getI().isEmpty()) {
                this.validationResult.addWarning(currentPath + ".i", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
            } else if (o.getI().length() > 80) {
                this.validationResult.addWarning(currentPath + ".i", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 80)));
            } else if (StringUtils.countMatches(o.getI(), "~") > 1) {
                this.validationResult.addWarning(currentPath + ".i", new Warning(WarningId.INVALID, String.format("Das Attribut darf nicht mehr als %s Tildezeichen enthalten (\"~\").", 1)));
            }
        }

        if (o.getR() != null) {
            if (o.getR().isEmpty()) {
                this.validationResult.addWarning(currentPath + ".r", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
            } else if (o.getR().length() > 50) {
                this.validationResult.addWarning(currentPath + ".r", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 50)));
            } else if (StringUtils.countMatches(o.getR(), "~") > 1) {
                this.validationResult.addWarning(currentPath + ".r", new Warning(WarningId.INVALID, String.format("Das Attribut darf nicht mehr als %s Tildezeichen enthalten (\"~\").", 1)));
            }
        }

        if (o.getX() != null) {
            if (o.getX().isEmpty()) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
            } else if (o.getX().length() > 200) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 200)));
            } else if (StringUtils.countMatches(o.getX(), "~") > 1) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, String.format("Das Attribut darf nicht mehr als %s Tildezeichen enthalten (\"~\").", 1)));
            }
        }

        // With p present, every w entry gets a conflict warning at its indexed path. The loop
        // below still validates each entry's own fields.
        if (o.getW() != null) {
            if (o.getP() != null) {
                for (int i = 0; i < o.getW().size(); i++) {
                    this.validationResult.addWarning(currentPath + ".w." + i, new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
                }
            }
            // Each entry is checked by validate(W) under ".w.<index>".
            for (int i = 0; i < o.getW().size(); i++) {
                validate(o.getW().get(i), currentPath + ".w." + i);
            }
        }
    }

    /**
     * w is required and 1 to 80 characters. s and gwe are optional alternatives of 1 to 15
     * characters each, and having both flags each one.
     */
    private void validate(W o, String currentPath) {
        if (o.getW() == null) {
            this.validationResult.addWarning(currentPath + ".w", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getW().isEmpty()) {
            this.validationResult.addWarning(currentPath + ".w", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
        } else if (o.getW().length() > 80) {
            this.validationResult.addWarning(currentPath + ".w", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 80)));
        }

        // When both s and gwe are present, only the conflict is reported for each, and neither
        // value's length is checked.
        if (o.getS() != null) {
            if (o.getGwe() != null) {
                this.validationResult.addWarning(currentPath + ".s", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getS().isEmpty()) {
                this.validationResult.addWarning(currentPath + ".s", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
            } else if (o.getS().length() > 15) {
                this.validationResult.addWarning(currentPath + ".s", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 15)));
            }
        }

        if (o.getGwe() != null) {
            if (o.getS() != null) {
                this.validationResult.addWarning(currentPath + ".gwe", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            } else if (o.getGwe().isEmpty()) {
                this.validationResult.addWarning(currentPath + ".gwe", new Warning(WarningId.INVALID, "Der Wert darf nicht leer sein."));
            } else if (o.getGwe().length() > 15) {
                this.validationResult.addWarning(currentPath + ".gwe", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 15)));
            }
        }

    }

    /**
     * t is required and 1 to 200 characters with at most one '~'. The checks stop at the first
     * failure, so an over-long value is not also checked for tildes.
     */
    private void validate(X o, String currentPath) {
        if (o.getT() == null) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getT().length() < 1) {
                this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
        } else if (o.getT().length() > 200) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 200)));
        } else if (StringUtils.countMatches(o.getT(), "~") > 1) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Das Attribut darf nicht mehr als %s Tildezeichen enthalten (\"~\").", 1)));
        }
    }

    /**
     * t follows the same rules as in validate(X). x is optional and, when present, is held to the
     * same limits.
     */
    private void validate(R o, String currentPath) {
        if (o.getT() == null) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getT().length() < 1) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
        } else if (o.getT().length() > 200) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 200)));
        } else if (StringUtils.countMatches(o.getT(), "~") > 1) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Das Attribut darf nicht mehr als %s Tildezeichen enthalten (\"~\").", 1)));
        }

        if (o.getX() != null) {
            if (o.getX().length() < 1) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            } else if (o.getX().length() > 200) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 200)));
            } else if (StringUtils.countMatches(o.getX(), "~") > 1) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, String.format("Das Attribut darf nicht mehr als %s Tildezeichen enthalten (\"~\").", 1)));
            }
        }
    }

    /**
     * Most O fields come in pairs of a value and a companion field named with a trailing d
     * (ai/aid, p/pd, b/bd, w/wd, h/hd, c/cd, x/xd). The companion is required when the value is
     * present and forbidden when it is absent. Only the values themselves are checked for content.
     */
    private void validate(O o, String currentPath) {
        if (o.getAi() != null) {
            if (o.getAi().length() > 50) {
                this.validationResult.addWarning(currentPath + ".ai", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 50)));
            } else if (o.getAi().length() < 1) {
                this.validationResult.addWarning(currentPath + ".ai", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        // For example, aid without ai gives INVALID on .aid, and ai without aid gives EMPTY on
        // .aid.
        if (o.getAid() == null && o.getAi() != null) {
            this.validationResult.addWarning(currentPath + ".aid", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getAid() != null && o.getAi() == null) {
            this.validationResult.addWarning(currentPath + ".aid", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        // p and b are flags whose only accepted value is the string "1".
        if (o.getP() != null && !"1".equals(o.getP())) {
            this.validationResult.addWarning(currentPath + ".p", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "1")));
        }

        if (o.getPd() == null && o.getP() != null) {
            this.validationResult.addWarning(currentPath + ".pd", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getPd() != null && o.getP() == null) {
            this.validationResult.addWarning(currentPath + ".pd", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        if (o.getB() != null && !"1".equals(o.getB())) {
            this.validationResult.addWarning(currentPath + ".b", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "1")));
        }

        if (o.getBd() == null && o.getB() != null) {
            this.validationResult.addWarning(currentPath + ".bd", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getBd() != null && o.getB() == null) {
            this.validationResult.addWarning(currentPath + ".bd", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        // The value is turned into its string form by concatenation so a regex can check it.
        // Accepted forms are 1 to 3 digits with no leading zero, or a leading 0, each optionally
        // followed by one decimal. For example, "72.5" and "0.5" pass, while "1000" and "72.55"
        // fail.
        if (o.getW() != null
                && !("" + o.getW())
                .matches(
                        "((^([1-9][0-9]{0,2})(\\.[0-9])?$)|(^0(\\.[0-9])?$))")) {
            this.validationResult.addWarning(currentPath + ".w", new Warning(WarningId.INVALID, String.format("Der Wert muss größer %s und kleiner %s sein. Es sind maximal %s Nachkommastellen erlaubt", "als 0", "gleich 999", "1")));
        }

        if (o.getWd() == null && o.getW() != null) {
            this.validationResult.addWarning(currentPath + ".wd", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getWd() != null && o.getW() == null) {
            this.validationResult.addWarning(currentPath + ".wd", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        // Inclusive range 10 to 299: 9 and 300 fail, while 10 and 299 pass.
        if (o.getH() != null
                && (o.getH() < 10
                || o.getH() > 299)) {
            this.validationResult.addWarning(currentPath + ".h", new Warning(WarningId.INVALID, String.format("Es muss ein nummerischer Wert zwischen %s und %s angegeben werden.", 10, 299)));
        }

        if (o.getHd() == null && o.getH() != null) {
            this.validationResult.addWarning(currentPath + ".hd", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getHd() != null && o.getH() == null) {
            this.validationResult.addWarning(currentPath + ".hd", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        // Exactly one digit before an optional point with one or two decimals. For example, "1.25"
        // passes, while "10" and "0.123" fail.
        if (o.getC() != null
                && !("" + o.getC())
                .matches(
                        "^\\d(\\.\\d\\d?)?$")) {
            this.validationResult.addWarning(currentPath + ".c", new Warning(WarningId.INVALID, (String.format("Der Wert muss größer %s und kleiner %s sein. Es sind maximal %s Nachkommastellen erlaubt", "gleich 0", "als 10", "2"))));
        }

        // cda is forbidden without c but, unlike cd, not required with it.
        if (o.getCda() != null && o.getC() == null) {
            this.validationResult.addWarning(currentPath + ".cda", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        if (o.getCd() == null && o.getC() != null) {
            this.validationResult.addWarning(currentPath + ".cd", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getCd() != null && o.getC() == null) {
            this.validationResult.addWarning(currentPath + ".cd", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }

        // x allows up to 77 characters and two tildes, where the other x-like fields allow only
        // one.
        if (o.getX() != null) {
            if (o.getX().length() < 1) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, (String.format("Die minimale Länge beträgt %s Zeichen.", 1))));
            } else if (o.getX().length() > 77) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, (String.format("Die maximale Länge beträgt %s Zeichen.", 77))));
            } else if (StringUtils.countMatches(o.getX(), "~") > 2) {
                this.validationResult.addWarning(currentPath + ".x", new Warning(WarningId.INVALID, (String.format("Das Attribut darf nicht mehr als %s Tildezeichen enthalten (\"~\").", 2))));
            }
        }

        if (o.getXd() == null && o.getX() != null) {
            this.validationResult.addWarning(currentPath + ".xd", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getXd() != null && o.getX() == null) {
            this.validationResult.addWarning(currentPath + ".xd", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
        }
    }

    /**
     * Checks one A block. t and n are required, and s, c, p and e have length ranges. z, when
     * present, must be exactly five digits. Exactly one of lanr, idf and kik must be present.
     */
    private void validate(A o, String currentPath) {
        if (o.getT() == null) {
            this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }

        if (o.getN() == null) {
            this.validationResult.addWarning(currentPath + ".n", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getN().length() > 80) {
            this.validationResult.addWarning(currentPath + ".n", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 80)));
        } else if (o.getN().length() < 1) {
            this.validationResult.addWarning(currentPath + ".n", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
        }

        if (o.getS() != null) {
            if (o.getS().length() > 30) {
                this.validationResult.addWarning(currentPath + ".s", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 30)));
            } else if (o.getS().length() < 1) {
                this.validationResult.addWarning(currentPath + ".s", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        // A whole-string match: "1234" and "123456" fail, and so does any non-digit.
        if (o.getZ() != null && !o.getZ().matches("^\\d{5}$")) {
            this.validationResult.addWarning(currentPath + ".z", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", "^\\d{5}$")));
        }

        if (o.getC() != null) {
            if (o.getC().length() > 20) {
                this.validationResult.addWarning(currentPath + ".c", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 20)));
            } else if (o.getC().length() < 1) {
                this.validationResult.addWarning(currentPath + ".c", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        if (o.getP() != null) {
            if (o.getP().length() > 20) {
                this.validationResult.addWarning(currentPath + ".p", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 20)));
            } else if (o.getP().length() < 1) {
                this.validationResult.addWarning(currentPath + ".p", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        if (o.getE() != null) {
            if (o.getE().length() > 80) {
                this.validationResult.addWarning(currentPath + ".e", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 80)));
            } else if (o.getE().length() < 1) {
                this.validationResult.addWarning(currentPath + ".e", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        // When two or three of lanr, idf and kik are present, each present one is flagged as
        // forbidden and none is format-checked. When exactly one is present, lanr and kik must
        // have nine digits and idf seven.
        if (o.getLanr() != null) {
            if (o.getIdf() == null && o.getKik() == null) {
                if (!o.getLanr().matches(DIGITS_NINE_TIMES)) {
                    this.validationResult.addWarning(currentPath + ".lanr", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", DIGITS_NINE_TIMES)));
                }
            } else {
                this.validationResult.addWarning(currentPath + ".lanr", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            }
        }

        if (o.getIdf() != null) {
            if (o.getLanr() == null && o.getKik() == null) {
                if (!o.getIdf().matches(DIGITS_SEVEN_TIMES)) {
                    this.validationResult.addWarning(currentPath + ".idf", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", DIGITS_SEVEN_TIMES)));
                }
            } else {
                this.validationResult.addWarning(currentPath + ".idf", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            }
        }

        if (o.getKik() != null) {
            if (o.getLanr() == null && o.getIdf() == null) {
                if (!o.getKik().matches(DIGITS_NINE_TIMES)) {
                    this.validationResult.addWarning(currentPath + ".kik", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", DIGITS_NINE_TIMES)));
                }
            } else {
                this.validationResult.addWarning(currentPath + ".kik", new Warning(WarningId.INVALID, "Das Element darf nicht vorhanden sein."));
            }
        }

        // With none of the three present, the warning goes on the A block's own path rather than
        // on a field.
        if (o.getLanr() == null && o.getIdf() == null && o.getKik() == null) {
            this.validationResult.addWarning(currentPath, new Warning(WarningId.INVALID, "Es muss immer genau eines der drei Attribute lanr (Lebenlange Arztnummer), idf (Identifikationsnummer einer Apotheke) und kik (Krankenhaus Institutskennzeichen) vorhanden sein."));
        }

    }

    /**
     * Checks one P block: g and f are 1 to 45 characters, egk has a fixed format, b and s are
     * required, and t, v and z are optional with 1 to 20 characters.
     */
    private void validate(P o, String currentPath) {
        if (o.getG() == null) {
            this.validationResult.addWarning(currentPath + ".g", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getG().length() > 45) {
            this.validationResult.addWarning(currentPath + ".g", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 45)));
        } else if (o.getG().length() < 1) {
            this.validationResult.addWarning(currentPath + ".g", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
        }

        if (o.getF() == null) {
            this.validationResult.addWarning(currentPath + ".f", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (o.getF().length() > 45) {
            this.validationResult.addWarning(currentPath + ".f", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 45)));
        } else if (o.getF().length() < 1) {
            this.validationResult.addWarning(currentPath + ".f", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
        }

        // One uppercase letter followed by nine digits, for example "A123456789". This is the same
        // value that versIDhasError compares with the card.
        if (o.getEgk() == null) {
            this.validationResult.addWarning(currentPath + ".egk", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!o.getEgk().matches("^[A-Z]\\d{9}$")) {
            this.validationResult.addWarning(currentPath + ".egk", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", "^[A-Z]\\d{9}$")));
        }

        // Only presence is tested here, and absence is reported as INVALID with a date message
        // rather than as EMPTY.
        if (o.getB() == null) {
            this.validationResult.addWarning(currentPath + ".b", new Warning(WarningId.INVALID, "Es muss ein gültiges Datum angegeben werden."));
        }

        // Must be one of the single characters D, M, W or X, so "d" and "DM" fail.
        if (o.getS() == null) {
            this.validationResult.addWarning(currentPath + ".s", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!o.getS().matches("^[DMWX]$")) {
            this.validationResult.addWarning(currentPath + ".s", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", "^[DMWX]$")));
        }

        if (o.getT() != null) {
            if (o.getT().length() > 20) {
                this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 20)));
            } else if (o.getT().length() < 1) {
                this.validationResult.addWarning(currentPath + ".t", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        if (o.getV() != null) {
            if (o.getV().length() > 20) {
                this.validationResult.addWarning(currentPath + ".v", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 20)));
            } else if (o.getV().length() < 1) {
                this.validationResult.addWarning(currentPath + ".v", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        if (o.getZ() != null) {
            if (o.getZ().length() > 20) {
                this.validationResult.addWarning(currentPath + ".z", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 20)));
            } else if (o.getZ().length() < 1) {
                this.validationResult.addWarning(currentPath + ".z", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }
    }

    /**
     * re and su are optional with 1 to 75 and 1 to 50 characters. q is required.
     */
    private void validate(U o, String currentPath) {
        if (o.getRe() != null) {
            if (o.getRe().length() > 75) {
                this.validationResult.addWarning(currentPath + ".re", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 75)));
            } else if (o.getRe().length() < 1) {
                this.validationResult.addWarning(currentPath + ".re", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        if (o.getSu() != null) {
            if (o.getSu().length() > 50) {
                this.validationResult.addWarning(currentPath + ".su", new Warning(WarningId.INVALID, String.format("Die maximale Länge beträgt %s Zeichen.", 50)));
            } else if (o.getSu().length() < 1) {
                this.validationResult.addWarning(currentPath + ".su", new Warning(WarningId.INVALID, String.format("Die minimale Länge beträgt %s Zeichen.", 1)));
            }
        }

        // Only the two exact strings are accepted. The comparison is case-sensitive and includes
        // the umlaut, so "Ärztlich diagnostiziert" fails.
        if (o.getQ() == null) {
            this.validationResult.addWarning(currentPath + ".q", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!("ärztlich diagnostiziert".equals(o.getQ())
                || "Eigenangabe".equals(o.getQ()))) {
            this.validationResult.addWarning(currentPath + ".q", new Warning(WarningId.INVALID, String.format("Das Feld muss folgenden Wert haben: %s", "\"ärztlich diagnostiziert\" oder \"Eigenangabe\"")));
        }
    }
}
