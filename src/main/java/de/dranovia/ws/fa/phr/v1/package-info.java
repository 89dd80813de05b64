/**
 * Maps this package to the phr v1.1 namespace, with local elements qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/fa/phr/v1.1", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.fa.phr.v1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
