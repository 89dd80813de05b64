/**
 * Binds every element of this package to the PHR management service namespace, with local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.phrs.phrmanagementservice.v1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
