/**
 * Places this package's elements in the PHRService v1.1 namespace, with local elements qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/phrs/PHRService/v1.1", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.phrs.phrservice.v1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
