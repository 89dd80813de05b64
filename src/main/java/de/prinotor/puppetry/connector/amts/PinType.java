/*
 * Maps the PIN names used in requests to PIN kinds; fromValue returns null for unknown values.
 */
package de.prinotor.puppetry.connector.amts;

/**
 * An enumeration for PIN type
 *
 */
public enum PinType {
    AMTS_PIN("AMTS-PIN"), //emp
    VERTRETER_PIN("Vertreter-PIN"); //emp

    private String value;

    PinType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    static PinType fromValue(String value) {
        for (PinType v : values()) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }
}
