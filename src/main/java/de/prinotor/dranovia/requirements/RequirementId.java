/*
 * Identifiers of requirements, for use in ProtocolSpec annotations.
 */
package de.prinotor.dranovia.requirements;

/**
 * Requirements that ProtocolSpec annotations refer to.
 */
public enum RequirementId {
    TIP1_A_4608
}
