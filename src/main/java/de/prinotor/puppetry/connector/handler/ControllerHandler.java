/*
 * Puts the controller given at construction into every request that passes through, as a request
 * attribute keyed by the controller class's fully qualified name, and then hands the request on to
 * the wrapped handler, whose handlers read it back under CONTROLLER_ATTRIBUTE.
 */
package de.prinotor.puppetry.connector.handler;

import de.prinotor.puppetry.controller.PuppetryController;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * Makes the controller available to the handlers below it: every request carries it as the
 * attribute named after the controller class.
 */
public class ControllerHandler extends HandlerWrapper {

    public static final String CONTROLLER_ATTRIBUTE = PuppetryController.class.getName();

    private final PuppetryController controller;

    public ControllerHandler(PuppetryController controller) {
        this.controller = controller;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The attribute is set before delegating, so it is already there when any inner handler
        // runs.
        request.setAttribute(CONTROLLER_ATTRIBUTE, controller);
        super.handle(target, baseRequest, request, response);
    }
}
