/**
 * The configuration model. Configuration files are read through a filter that puts every element
 * into the namespace http://testcase.defintion.ehex, so the elements are bound in it.
 */
@XmlSchema(namespace = "http://testcase.defintion.ehex", elementFormDefault = XmlNsForm.QUALIFIED)
package de.prinotor.puppetry.domain.config;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
