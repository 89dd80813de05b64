/*
 * Exposes HTTP operations for listing, reading, creating, adding, updating, renaming, validating
 * and deleting terminals that belong to the client named in the URL. Each handler fetches the mail
 * service from the shared controller on every call and hands the work to it. Handlers that change
 * terminals then call controller.saveConfig() so the change is persisted. Most handlers return the
 * terminal wrapped together with its validation result. Wrapped failures are logged and turned
 * into a 400 response whose plain-text body is the exception message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.rest.validation.TerminalWithValidationResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("client/{clientId}/terminal/")
public class TerminalConfigEndpoint {
	
	private static final Logger LOG = LoggerFactory.getLogger(TerminalConfigEndpoint.class);

	/**
	 * Services are not cached here; each handler asks the controller for the mail or card service
	 * at call time.
	 */
	private final PuppetryController controller;

	public TerminalConfigEndpoint(PuppetryController controller) {
		this.controller = controller;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public List<Map<String, Object>> getTerminals(@PathParam("clientId") String clientId) {
		// The list gets a small map per terminal instead of the full terminal, but hasWarnings
		// still runs one full validation per terminal. This handler has no try/catch, so service
		// exceptions are left to the JAX-RS runtime instead of being mapped to 400.
		List<Map<String, Object>> dtoList = new ArrayList<>();
		for (Terminal t : controller.getMailService().getTerminals(clientId)) {
			Map<String, Object> dto = new HashMap<>();
			dto.put("id", t.getId());
			dto.put("ctId", t.getCtId());
			dto.put("name", t.getName());
			dto.put("protected", t.isProtected());
			dto.put("hasWarnings", validateTerminal(clientId, t).hasWarnings());
			dtoList.add(dto);
		}
		return dtoList;
	}
	
	@GET
	@Path("{terminalId}")
	@Produces({MediaType.APPLICATION_JSON})
	public TerminalWithValidationResults getTerminal(@PathParam("clientId") String clientId, @PathParam("terminalId") String id) {
		try {
			// The validation result is computed on the stored terminal and returned alongside it,
			// so a single request yields both the data and its warnings.
			Terminal result = controller.getMailService().getTerminal(clientId, id);
			ValidationResult validationResult = validateTerminal(clientId, result);
			return new TerminalWithValidationResults(result, validationResult);
		} catch (RuntimeException ex) {
			LOG.error("Unable to get Terminal. Reason: " + ex.getMessage(), ex);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	@GET
	@Path("prototype/{ctId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Terminal getPrototypeTerminal(@PathParam("clientId") String clientId, @PathParam("ctId") String ctId) {
		try {
			// When no prototype exists for the given ctId, the empty Optional becomes a null
			// return, which JAX-RS sends as a response without a body.
			return controller.getMailService().getPrototypeTerminal(clientId, ctId).orElse(null);
		} catch (RuntimeException ex) {
			LOG.error("Unable to get Terminal. Reason: " + ex.getMessage(), ex);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	/**
	 * The literal "new" segment takes precedence over the {terminalId} template in JAX-RS
	 * matching. The created terminal is not saved here, since saveConfig is not called.
	 */
	@GET
	@Path("new")
	@Produces({MediaType.APPLICATION_JSON})
	public Terminal createTerminal(@PathParam("clientId") String clientId) {
		Terminal t = controller.getMailService().createTerminal(clientId);
		// A missing SmcKT is filled from the card service before validation, so the returned
		// warnings reflect the generated value.
		if (t.getSmcKT() == null) {
			t.setSmcKT(controller.getCardService().createSMKT());
		}
		ValidationResult validationResult = validateTerminal(clientId, t);
		return new TerminalWithValidationResults(t, validationResult);
	}

	@PUT
	@Path("{terminalId}/label/{newName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Terminal renameTerminal(@PathParam("clientId") String clientId, @PathParam("terminalId") String id, @PathParam("newName") String newName) {
		try {
			Terminal t = controller.getMailService().renameTerminal(clientId, id, newName);
			// Saving comes after the rename, so the persisted configuration carries the new name.
			// A ConfigurationException from saving is reported as 400, like a service error.
			controller.saveConfig();

			ValidationResult validationResult = validateTerminal(clientId, t);
			return new TerminalWithValidationResults(t, validationResult);
		} catch (RuntimeException |ConfigurationException ex) {
			LOG.error("Unable to rename terminal. Reason: " + ex.getMessage(), ex);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}
	
	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Terminal addTerminal(@PathParam("clientId") String clientId, Terminal data) {
		try {
			Terminal t = controller.getMailService().addTerminal(clientId, data);
			// The SmcKT is assigned before saveConfig, so the generated value is part of what gets
			// persisted.
			if (t.getSmcKT() == null) {
				t.setSmcKT(controller.getCardService().createSMKT());
			}
			controller.saveConfig();

			ValidationResult validationResult = validateTerminal(clientId, t);
			return new TerminalWithValidationResults(t, validationResult);
		} catch (RuntimeException |ConfigurationException ex) {
			LOG.error("Unable to add terminal. Reason: " + ex.getMessage(), ex);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	@PUT
	@Path("{terminalId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Terminal editTerminal(@PathParam("clientId") String clientId, @PathParam("terminalId") String terminalId, Terminal data) {
		try {
			// The terminalId path segment is not passed on; which terminal is updated depends only
			// on the request body.
			Terminal t = controller.getMailService().updateTerminal(clientId, data);
			if (t.getSmcKT() == null) {
				t.setSmcKT(controller.getCardService().createSMKT());
			}
			controller.saveConfig();

			ValidationResult validationResult = validateTerminal(clientId, t);
			return new TerminalWithValidationResults(t, validationResult);
		} catch (RuntimeException |ConfigurationException ex) {
			LOG.error("Unable to update terminal. Reason: " + ex.getMessage(), ex);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}
	
	@POST
	@Path("warnings")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public ValidationResult validateTerminal(@PathParam("clientId") String clientId, Terminal data) {
		// This handler also serves the other handlers as their internal validation step. The
		// clientId is not forwarded, so validation sees only the terminal data.
		return controller.getMailService().validateTerminal(data);
	}
	
	@DELETE
	@Path("{terminalId}")
	public void removeTerminal(@PathParam("clientId") String clientId, @PathParam("terminalId") String terminalId) {
		try {
			// The terminal is removed first and the configuration saved afterwards. If either step
			// throws, the client gets a 400 with the message.
			controller.getMailService().removeTerminal(clientId, terminalId);
			controller.saveConfig();
		} catch (RuntimeException|ConfigurationException ex) {
			LOG.error("Unable to remove terminal. Reason: " + ex.getMessage(), ex);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	@GET
	@Path("{terminalId}/references")
	@Produces({MediaType.APPLICATION_JSON})
	public List<Reference<Terminal>> resolveTerminalReferences(@PathParam("clientId") String clientId, @PathParam("terminalId") String terminalId) {
		try {
			// Any RuntimeException from the lookup, for example for an unknown terminal, is logged
			// and answered with a 400 instead of a server error.
			return controller.getMailService().resolveTerminalReferences(clientId, terminalId);
		} catch (RuntimeException ex) {
			LOG.error("Unable to resolve Terminal references. Reason: " + ex.getMessage(), ex);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}
}
