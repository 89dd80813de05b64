/*
 * Method annotation, kept at run time so it can be read by reflection, that links an
 * implementation to a RequirementId and the quoted text of that requirement.
 */
package de.prinotor.dranovia.annotation;

import de.prinotor.dranovia.requirements.RequirementId;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the requirement the annotated member implements, with the quoted requirement text.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProtocolSpec {

    RequirementId requirement();

    /**
     * Verbatim requirement text, kept next to the code that implements it.
     */
    String text();
}
