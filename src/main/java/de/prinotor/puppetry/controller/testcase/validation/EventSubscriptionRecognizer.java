/*
 * Polls the event service every 100 ms until the timeout for a subscription made by the system
 * under test. With CLIENT set, the search is limited to that client's principal, client system and
 * workplace. Without it, all subscriptions are searched. With a non-empty TOPIC, a subscription
 * counts if it has no topic filter, an empty one, or one that starts with TOPIC. Without a TOPIC,
 * any subscription found is enough. Connector errors are logged and polling continues.
 */
package de.prinotor.puppetry.controller.testcase.validation;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.controller.EventServiceController;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.runtime.Subscription;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSubscriptionRecognizer extends TestCaseStepValidator {

	private static final Logger LOG = LoggerFactory.getLogger(EventSubscriptionRecognizer.class);

	public static final String PARAM_TOPIC = "TOPIC";

	public static final String PARAM_CLIENT = "CLIENT";

	public static final String PARAM_TIMEOUT = "TIMEOUT";

	private static final int DEFAULT_TIMEOUT = 20000;

	@Override
	public ValidationResult validate() {
		//
		// Read parameters.
		//
		String topic = getParameterAsString(PARAM_TOPIC);
		String clientId = getParameterAsString(PARAM_CLIENT);

		int timeout = DEFAULT_TIMEOUT;
		String timeoutParam = getParameterAsString(PARAM_TIMEOUT);
		// Only an all-digit value replaces the 20000 ms default.
		if (StringUtils.isNumeric(timeoutParam)) {
			timeout = Integer.parseInt(timeoutParam);
		}

		//
		// Analyze parameters.
		//
		EventServiceController eventService = getController().getEventServiceController();

		int elapsed = 0;
		do {
			try {
				List<Subscription> subscriptions;
				if (clientId != null) {
					// The client is looked up again on every poll.
					Client client = getController().getClientManager().getClient(clientId);
					subscriptions = eventService.findSubscriptions(Optional.empty(), client.getPrincipalId(), client.getClientSystemId(),
							Optional.of(client.getWorkplaceId()));
				}
				else {
					subscriptions = eventService.findSubscriptions(Optional.empty(), null, null, Optional.empty());
				}
				if (topic != null && !topic.isEmpty()) {
					for (Subscription subscription : subscriptions) {
						// The filter is compared by prefix: a filter "CARD/INSERTED" matches TOPIC
						// "CARD", but a filter "CARD" does not match TOPIC "CARD/INSERTED".
						if (!subscription.getTopicFilter().isPresent() || subscription.getTopicFilter().get().isEmpty()
								|| subscription.getTopicFilter().get().startsWith(topic)) {
							LOG.info("Recognized event subscription for client [{}] for topic [{}].", clientId, topic);
							return new ValidationResult(true, "Es wurden Ereignisse abonniert.");
						}
					}
				}
				else if (subscriptions.size() > 0) {
					LOG.info("Recognized event subscription for client [{}].", clientId);
					return new ValidationResult(true, "Es wurden Ereignisse abonniert.");
				}
			}
			catch (ConnectorException exception) {
				// The error is only logged. The loop sleeps and asks again.
				LOG.error("Could not request subscriptions", exception);
			}

			try {
				Thread.sleep(100);
				elapsed += 100;
			}
			catch (InterruptedException exception) {
				// The interrupt is swallowed and elapsed does not grow for that round.
				LOG.debug("Sleeping thread as been interrupted.");
			}

		}
		while (elapsed < timeout);

		LOG.error(Formatter.format("Unable to recognized event subscription within {}ms.", timeout));
		// Integer division: 2500 ms shows as "2 Sekunden".
		return new ValidationResult(false,
				"Die Ereignisse wurden nicht innerhalb des erwarteten Zeitintervalls von " + (timeout / 1000) + " Sekunden durch das Primärsystem abonniert.");
	}

}
