/*
 * Base class for TbAuth requests. It holds the four optional ids that each subclass fills in its
 * constructor, turns them into a CallContext for a connector call, and provides the timestamp
 * range check that the subclass validators share.
 */
package de.prinotor.puppetry.controller.token;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Optional;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * Class providing common functionality for building TbAuth requests. 
 */
public abstract class TbAuthRequest {

	// names of extended TbAuth elements
	protected static final QName mandantIdName = new QName(Namespaces.tbauthNs, "mandantId");
	protected static final QName clientSystemIdName = new QName(Namespaces.tbauthNs, "clientSystemId");
	protected static final QName workplaceIdName = new QName(Namespaces.tbauthNs, "workplaceId");
	protected static final QName iccsnName = new QName(Namespaces.tbauthNs, "iccsn");

	/**
	 * The ids start empty so that any a subclass does not set still work with orElse and
	 * isPresent.
	 */
	protected Optional<String> mandantId = Optional.empty();
	protected Optional<String> clientSystemId = Optional.empty();
	protected Optional<String> workplaceId = Optional.empty();
	protected Optional<String> iccsn = Optional.empty();

	// ---------------------------
	// methods

	public CallContext toContextRequest(ConMethod conMethod, RuntimeConnector connector) {
		// Absent ids become null arguments, and the fourth ContextType argument is always null.
		var contextType = new ContextType(mandantId.orElse(null), clientSystemId.orElse(null), workplaceId.orElse(null),
				null);
		// cardHandles stays empty unless an iccsn is present and the connector finds a card with
		// that number; in that case it holds exactly that card's handle.
		var cardHandles = new ArrayList<String>();
		if (iccsn.isPresent()) {
			connector.findCardByIccsn(iccsn.get()).map(c -> c.getCardHandle()).ifPresent(cardHandles::add);
		}

		return new CallContext(conMethod, contextType, cardHandles);
	}

	// ---------------------------
	// getters / setters

	public Optional<String> getIccsn() {
		return iccsn;
	}

	// ----------------------------
	// util

	protected void checkTimestamp(String elName, String timestamp, long maxDifferenceMs) {
		// The timestamp must match the pattern with milliseconds and a literal Z, for example
		// 2020-01-01T12:00:00.000Z, and it is read as UTC. Text that does not parse throws
		// BadRequestException.
		try {
			var now = System.currentTimeMillis();
			var format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The difference is absolute, so future and past times are treated alike. For example,
			// with a 60000 ms limit, a timestamp 90 s in the past gives a difference of 90000,
			// which is more than 60000 and throws ExpiredDataException.
			var diff = Math.abs(format.parse(timestamp).getTime() - now);

			if (diff > maxDifferenceMs) {
				throw new ExpiredDataException(String.format("Element '%s' contains value outside of tolerance", elName));
			}
		} catch (ParseException ex) {
			throw new BadRequestException(String.format("Element '%s' has an invalid value", elName));
		}
	}
}
