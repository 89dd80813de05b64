/*
 * Type annotation, kept at run time and readable by reflection, that names the SpecDocument and
 * the section of it that a class implements.
 */
package de.prinotor.dranovia.annotation;

import de.prinotor.dranovia.spec.SpecDocument;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the specification document, and the section in it, that the annotated type implements.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Specification {

    SpecDocument document();

    /**
     * Section within the document, as free text.
     */
    String section();
}
