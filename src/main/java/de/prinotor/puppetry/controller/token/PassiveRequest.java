/*
 * Reads the query parameters of a WS-Federation passive request into Optionals and splits the whr
 * parameter into the four TbAuth ids stored in the base class. Callers first call resolveConMethod
 * to pick sign-in or sign-out from wa, then the matching validate method. Each failed check throws
 * BadRequestException, or ExpiredDataException for an out-of-range wct.
 */
package de.prinotor.puppetry.controller.token;

import de.prinotor.puppetry.domain.config.hook.ConMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Represents the GET parameters of an WS-Federation request.
 */
public class PassiveRequest extends TbAuthRequest {

	/**
	 * These values are constant expressions, which lets them serve as switch case labels in
	 * resolveConMethod.
	 */
	private final String signInAction = "wsignin1.0";
	private final String signOutAction = "wsignout1.0";

	// ---------------------------
	// fields

	private final Optional<String> actionParam;
	private final Optional<String> contextTimeParam;
	private final Optional<String> freshParam;
	private final Optional<String> realmParam;
	private final Optional<String> replyParam;

	// ---------------------------
	// init

	public PassiveRequest(String action, String contextTime, String fresh, String realm, String reply, String whr) {
		actionParam = Optional.ofNullable(action);
		contextTimeParam = Optional.ofNullable(contextTime);
		freshParam = Optional.ofNullable(fresh);
		realmParam = Optional.ofNullable(realm);
		replyParam = Optional.ofNullable(reply);

		// parse whr into the four ids
		var whrParams = Arrays.stream(Optional.ofNullable(whr).orElse("").split(":"))
            .filter(s -> s.contains("="))
            .collect(Collectors.toMap(s -> s.split("=")[0], s -> s.split("=")[1]));
		// whrParams keeps only colon-separated segments that contain '=' and maps the text before
		// it to the text after it. For example, "mandantId=m1:clientSystemId=c1:foo" gives
		// {mandantId=m1, clientSystemId=c1}. A repeated key makes Collectors.toMap throw
		// IllegalStateException. Keys are matched against the local parts of the TbAuth names, and
		// a key that is absent leaves its id empty.
		mandantId = Optional.ofNullable(whrParams.get(mandantIdName.getLocalPart()));
		clientSystemId = Optional.ofNullable(whrParams.get(clientSystemIdName.getLocalPart()));
		workplaceId = Optional.ofNullable(whrParams.get(workplaceIdName.getLocalPart()));
		iccsn = Optional.ofNullable(whrParams.get(iccsnName.getLocalPart()));
	}

	// ---------------------------
	// methods

	public ConMethod resolveConMethod() {
		// A missing wa and an unknown wa both become BadRequestException, so an unmatched action
		// never falls through.
		var actionValue = actionParam.orElseThrow(() -> new BadRequestException("Missing parameter 'wa'"));
		switch (actionValue) {
		case signInAction:
			return ConMethod.SIGN_IN;
		case signOutAction:
			return ConMethod.SIGN_OUT;
		default:
			throw new BadRequestException("Invalid parameter 'wa'");
		}
	}

	public void validateSignIn() {
		var wct = contextTimeParam.orElseThrow(() -> new BadRequestException("Missing parameter 'wct'"));
		// wct must lie within 60000 ms of the current time, before or after it.
		checkTimestamp("wct", wct, 60000);
		// wfresh is optional; only its integer format is checked, and the parsed value is
		// discarded.
		if (freshParam.isPresent()) {
			try {
				Integer.parseInt(freshParam.get());
			} catch (NumberFormatException ex) {
				throw new BadRequestException("Invalid format of parameter 'wfresh'");
			}
		}
		// Only the presence of wtrealm is required; its content is not checked.
		realmParam.orElseThrow(() -> new BadRequestException("Missing parameter 'wtrealm'"));
		validateUrl("wreply", replyParam.orElseThrow(() -> new BadRequestException("Missing parameter 'wreply'")));
	}

	public void validateSignOut() {
		// reply is optional on sign-out
		if (replyParam.isPresent()) {
			validateUrl("wreply", replyParam.get());
		}
	}

	/**
	 * A URL is valid here if java.net.URL accepts it, which requires a known protocol such as
	 * http.
	 */
	private void validateUrl(String paramName, String paramValue) {
		try {
			new URL(paramValue);
		} catch (MalformedURLException ex) {
			throw new BadRequestException(String.format("Parameterr '%s' doesn't contain a valid URL", paramName));
		}
	}
}
