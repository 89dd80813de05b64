/*
 * Wraps an Error fault bean in a checked exception so that a SOAP fault carrying that element can
 * reach callers as a Java exception. The JAX-WS runtime reads the bean through getFaultInfo.
 */
package de.dranovia.ws.conn.phrs.phrmanagementservice.wsdl.v1_2;

import javax.xml.ws.WebFault;

@WebFault(name = "Error", targetNamespace = "http://ws.dranovia.de/tel/error/v2.0")
public class FaultMessage
    extends Exception
{

    /**
     * This field is set only by the two constructors that take an Error. After the other three
     * constructors it stays null, and getFaultInfo then returns null.
     */
    private de.dranovia.ws.tel.error.v2.Error error;

    public FaultMessage() {
        super();
    }

    public FaultMessage(String message) {
        super(message);
    }

    public FaultMessage(String message, Throwable ex) {
        super(message, ex);
    }

    public FaultMessage(String message, de.dranovia.ws.tel.error.v2.Error error) {
        super(message);
        this.error = error;
    }

    public FaultMessage(String message, de.dranovia.ws.tel.error.v2.Error error, Throwable ex) {
        super(message, ex);
        this.error = error;
    }

    /**
     * 
     * @return
     *     returns fault bean: de.dranovia.ws.tel.error.v2.Error
     */
    public de.dranovia.ws.tel.error.v2.Error getFaultInfo() {
        return error;
    }

}
