/*
 * Specification documents that Specification annotations can name.
 */
package de.prinotor.dranovia.spec;

/**
 * The specification documents that Specification annotations refer to.
 */
public enum SpecDocument {
    gemSpec_Kon,
    gemSpec_FM_VSDM
}
