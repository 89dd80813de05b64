/*
 * Converts configuration and runtime domain objects (versions, plugged cards, terminals and
 * connector state) into the generated web-service schema types that connector endpoints return.
 * Most converters return null for null input, so nested optional fields can be filled by chaining
 * them: toCardInfo builds on toCardVersionInfo, toVersionInfo and toXmlDate. toConnector fills
 * both VPN status entries from one online flag. It then builds the operating state by expanding
 * each "EC" event code into concrete codes and passing every code to addErrorState. addErrorState
 * prefers an error state recorded under that exact code and otherwise builds a default from the
 * event.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.dranovia.connector.events.OperationalStateEvent;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.CardVersion;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.ErrorState;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.dranovia.ws._int.version.productinformation.v1.ProductIdentification;
import de.dranovia.ws._int.version.productinformation.v1.ProductInformation;
import de.dranovia.ws._int.version.productinformation.v1.ProductMiscellaneous;
import de.dranovia.ws._int.version.productinformation.v1.ProductTypeInformation;
import de.dranovia.ws._int.version.productinformation.v1.ProductVersion;
import de.dranovia.ws._int.version.productinformation.v1.ProductVersionLocal;
import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardservice.v8.VersionInfoType;
import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;
import de.dranovia.ws.conn.cardterminalinfo.v8.CardTerminalInfoType;
import de.dranovia.ws.conn.connectorcommon.v5.Connector;
import de.dranovia.ws.conn.connectorcommon.v5.OperatingState;
import de.dranovia.ws.conn.connectorcommon.v5.WorkplaceIds;

import java.math.BigInteger;
import java.nio.file.AccessDeniedException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum with no constants, used only as a holder for static converters from puppetry domain objects
 * to dranovia connector schema types.
 */
public enum ConnectorInfos
{
	/**
	 * With no constants declared, the type has no instances and serves only through its static
	 * methods.
	 */
	;
	
	private static final Logger log = LoggerFactory.getLogger(ConnectorInfos.class);
	
	/**
	 * Copies major, minor and revision one to one; a null version yields null, so absent
	 * sub-versions stay unset in callers.
	 */
	public static VersionInfoType toVersionInfo(Version version)
	{
		if (version != null) {
			return new VersionInfoType(version.getMajor(), version.getMinor(), version.getRevision());
		}
		return null;
	}
	
	/**
	 * Each of the eight sub-versions is converted on its own, so a missing one leaves only that
	 * field null and does not stop the others.
	 */
	public static CardInfoType.CardVersion toCardVersionInfo(CardVersion version)
	{
		CardInfoType.CardVersion cardVersionInfo = null;
		if (version != null) {
			cardVersionInfo = new CardInfoType.CardVersion();
			cardVersionInfo.setATRVersion(toVersionInfo(version.getAtrVersion()));
			cardVersionInfo.setCardPTPersVersion(toVersionInfo(version.getCardPTPersVersion()));
			cardVersionInfo.setCOSVersion(toVersionInfo(version.getCosVersion()));
			cardVersionInfo.setDataStructureVersion(toVersionInfo(version.getDataStructureVersion()));
			cardVersionInfo.setGDOVersion(toVersionInfo(version.getGdoVersion()));
			cardVersionInfo.setKeyInfoVersion(toVersionInfo(version.getKeyInfoVersion()));
			cardVersionInfo.setLoggingVersion(toVersionInfo(version.getLoggingVersion()));
			cardVersionInfo.setObjectSystemVersion(toVersionInfo(version.getObjectSystemVersion()));
		}
		return cardVersionInfo;
	}
	
	/**
	 * Handle, type, terminal, slot and insert time are filled for every plugged card; identity and
	 * version fields depend on the card being known and on its kind.
	 */
	public static CardInfoType toCardInfo(PluggedCard pluggedCard)
	{
		CardInfoType cardInfo = null;
		
		if (pluggedCard != null) {
			cardInfo = new CardInfoType();
			Card cfgCard = pluggedCard.getCard();
			
			cardInfo.setCardHandle(pluggedCard.getCardHandle());
			// The external name of the configured card type must match a value of the schema enum
			// for this mapping to succeed.
			cardInfo.setCardType(CardTypeType.fromValue(cfgCard.getCardType().external()));
			cardInfo.setCtId(pluggedCard.getCtId());
			cardInfo.setSlotId(BigInteger.valueOf(pluggedCard.getSlotId()));
			// Insert time keeps its time-zone offset, whereas the certificate expiration date
			// below is written without one.
			cardInfo.setInsertTime(toXmlDate(pluggedCard.getInsertTime(), false));
			
			// Unknown cards get only the basic slot data set above.
			if (pluggedCard.isKnown()) {
				// KVK cards carry no ICCSN, holder name or certificate date here, but still report
				// their card version below.
				if (!pluggedCard.isKVK()) {
					cardInfo.setIccsn(cfgCard.getIccsn());
					cardInfo.setCardHolderName(cfgCard.getCardHolderName());
					// The insured id is only exposed for EHC cards.
					if (pluggedCard.isEHC()) {
						cardInfo.setKvnr(cfgCard.getInsuredId());
					}
					cardInfo.setCertificateExpirationDate(toXmlDate(cfgCard.getCertExpirationDate(), true));
				}
				
				if (cfgCard.getCardVersion() != null) {
					cardInfo.setCardVersion(toCardVersionInfo(cfgCard.getCardVersion()));
				}
			}
		}
		
		return cardInfo;
	}
	
	/**
	 * Copies the Date into a GregorianCalendar and converts that through a fresh DatatypeFactory;
	 * if the factory cannot be created, the error is logged and null is returned instead of
	 * throwing.
	 */
	public static XMLGregorianCalendar toXmlDate(Date date, boolean withoutTimezone)
	{
		XMLGregorianCalendar xmlDate = null;
		if (date != null) {
			// The calendar uses the JVM default time zone, so the offset written out is the host's
			// offset.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			try {
				xmlDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
				if (withoutTimezone) {
					// FIELD_UNDEFINED removes the offset, so the value is serialized as a local
					// date-time.
					xmlDate.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
				}
			} catch (DatatypeConfigurationException e) {
				log.error("Unable to convert domain Date to dranovia XMLGregorianCalendar. Reason: " + e.getMessage(), e);
			}
		}
		return xmlDate;
	}
	
	public static CardTerminalInfoType toTerminalInfo(RuntimeTerminal terminal, String workplaceId)
	{
		// Wraps the single workplace id into a one-element list for the list overload.
		return toTerminalInfo(terminal, Arrays.asList(workplaceId));
	}
	
	public static CardTerminalInfoType toTerminalInfo(RuntimeTerminal terminal, List<String> workplaceIds)
	{
		CardTerminalInfoType termianlConfig = null;
		if (terminal != null) {
			termianlConfig = new CardTerminalInfoType();
			Terminal t = terminal.getTerminalConfig();
			
			// Every terminal reports the same fixed virtual-terminal product description, whatever
			// its configuration.
			termianlConfig.setProductInformation(createVirtualTerminalInfo());
			termianlConfig.setCtId(t.getCtId());
			termianlConfig.setWorkplaceIds(new WorkplaceIds(workplaceIds));
			termianlConfig.setName(t.getName());
			// Colons become hyphens, so "00:1A:2B" is reported as "00-1A-2B"; a null MAC stays
			// null.
			termianlConfig.setMacAddress(t.getMacAddress() == null
				? null
				: t.getMacAddress().replaceAll(":", "-"));
			
			// Only the IPv4 address is filled; the second address slot is passed as null.
			termianlConfig.setIPAddress(new CardTerminalInfoType.IPAddress(t.getIpv4Address(), null));
			termianlConfig.setSlots(BigInteger.valueOf(t.getNumberOfSlots()));
			termianlConfig.setISPHYSICAL(t.isPhysical());
			// Connection state comes from runtime state, while all other fields come from the
			// static terminal configuration.
			termianlConfig.setConnected(terminal.getRuntimeConfig().isConnected());
		}
		return termianlConfig;
	}
	
	private static ProductInformation createVirtualTerminalInfo()
	{
		ProductInformation pi = new ProductInformation();
		// The information date is the time of the call, so each call builds a new object.
		pi.setInformationDate(toXmlDate(new Date(), false));
		
		ProductTypeInformation pti = new ProductTypeInformation();
		pti.setProductType("eHealth-Kartenterminal");
		pti.setProductTypeVersion("1.2.0");
		pi.setProductTypeInformation(pti);
		
		ProductIdentification pid = new ProductIdentification();
		pid.setProductVendorID("EHEX");
		pid.setProductCode("VTerm");
		
		ProductVersion pv = new ProductVersion();
		ProductVersionLocal pvl = new ProductVersionLocal();
		pvl.setFWVersion("1.1.0");
		pvl.setHWVersion("1.0.1");
		pv.setLocal(pvl);
		
		pid.setProductVersion(pv);
		pi.setProductIdentification(pid);
		
		ProductMiscellaneous pm = new ProductMiscellaneous();
		pm.setProductName("Virtual Terminal");
		pm.setProductVendorName("eHealthExperts");
		pi.setProductMiscellaneous(pm);
		
		return pi;
	}
	
	public static ProductInformation createKonnektorInfo(Version version)
	{
		ProductInformation info = new ProductInformation();
		
		info.setInformationDate(toXmlDate(new Date(), false));
		ProductTypeInformation type = new ProductTypeInformation();
		type.setProductType("Konnektor");
		// The product type version is taken from the passed version's toString, so version must
		// not be null.
		type.setProductTypeVersion(version.toString());
		info.setProductTypeInformation(type);
		
		ProductIdentification identification = new ProductIdentification();
		identification.setProductVendorID("EHEX");
		identification.setProductCode("VCon");
		ProductVersion productVersion = new ProductVersion();
		ProductVersionLocal localVersion = new ProductVersionLocal();
		localVersion.setFWVersion("0.9.0");
		localVersion.setHWVersion("1.0.0");
		productVersion.setLocal(localVersion);
		identification.setProductVersion(productVersion);
		info.setProductIdentification(identification);
		
		ProductMiscellaneous miscellaneous = new ProductMiscellaneous();
		miscellaneous.setProductName("Virtual Connector");
		miscellaneous.setProductVendorName("eHealthExperts");
		info.setProductMiscellaneous(miscellaneous);
		
		return info;
	}
	
	public static Connector toConnector(RuntimeConnector connector, String mandantId, String clientSystemId, String workplaceId)
	{
		Connector con = new Connector();
		
		Connector.VPNTIStatus vpnTi = new Connector.VPNTIStatus();
		// The TI and SIS VPN entries use the same online flag and the current time.
		vpnTi.setConnectionStatus(connector.getConnectorConfig().isOnline() ? "Online" : "Offline");
		vpnTi.setTimestamp(toXmlDate(new Date(), false));
		con.setVPNTIStatus(vpnTi);
		
		Connector.VPNSISStatus vpnSis = new Connector.VPNSISStatus();
		vpnSis.setConnectionStatus(connector.getConnectorConfig().isOnline() ? "Online" : "Offline");
		vpnSis.setTimestamp(toXmlDate(new Date(), false));
		con.setVPNSISStatus(vpnSis);
		
		// The connector start time becomes validFrom for any code without a recorded error state.
		Date validFrom = connector.getStarted();
		Map<String, ErrorState> errorStates = connector.getErrorStates();
		
		OperatingState state = new OperatingState();
		for (OperationalStateEvent effe : OperationalStateEvent.values()) {
			// Keeps the part after the first "/"; a code without a slash gives indexOf -1, so the
			// whole code is kept.
			String effeCode = effe.getCode().substring(effe.getCode().indexOf("/") + 1);
			
			// only EC matter here....!
			if (effeCode.startsWith("EC")) {
				
				// if effe-code contains $CtId we have to create a new ErrorState entry for each terminal
				if (effeCode.contains("$CtId")) {
					// Only clients that match the caller's mandant, client system and workplace
					// contribute terminals, so with code "EC_X_$CtId" and terminals CT1 and CT2
					// the entries are "EC_X_CT1" and "EC_X_CT2".
					List<RuntimeClient> clients = connector.findClientByIds(mandantId, clientSystemId, Optional.of(workplaceId));
					for (RuntimeClient rc : clients) {
						List<RuntimeTerminal> terminals = rc.getTerminals();
						for (RuntimeTerminal rt : terminals) {
							String effeErrorCode = effeCode.replaceAll("\\$CtId", rt.getTerminalConfig().getCtId());
							addErrorState(effeErrorCode, effe, validFrom, errorStates, state);
						}
					}
				}
				
				// if effe-code contains $Dienst/$Operation we have to create a new ErrorState entry for each service method
				else if (effeCode.contains("$Dienst/$Operation")) {
					// One entry is added per ConMethod value, with $Dienst replaced by the service
					// name and $Operation by the method name.
					for (ConMethod method : ConMethod.values()) {
						String effeErrorCode = effeCode
							.replaceAll("\\$Dienst", method.getService().getName())
							.replaceAll("\\$Operation", method.getName());
						addErrorState(effeErrorCode, effe, validFrom, errorStates, state);
					}
				}
				
				// just plain simple
				else {
					// A code without placeholders is added exactly once.
					addErrorState(effeCode, effe, validFrom, errorStates, state);
				}
			}
		}
		con.setOperatingState(state);
		return con;
	}
	
	/**
	 * Builds one schema error state, taking condition, severity, type and validFrom from the
	 * recorded or default entry, and appends it to state's list.
	 */
	public static void addErrorState(String code, OperationalStateEvent effe, Date defaultValidFrom, Map<String, ErrorState> errorStates, OperatingState state)
	{
		ErrorState entry = findErrorState(effe, code, defaultValidFrom, errorStates);
		
		de.dranovia.ws.conn.connectorcommon.v5.ErrorState stateEntry = new de.dranovia.ws.conn.connectorcommon.v5.ErrorState();
		stateEntry.setErrorCondition(entry.getErrorCondition());
		stateEntry.setSeverity(entry.getSeverity());
		stateEntry.setType(entry.getType());
		
		boolean valueBool = entry.isValue();
		// For these three connectivity events, the value is recomputed from the freshly loaded
		// configuration rather than taken from the entry: offline means true.
		if (OperationalStateEvent.STATE_NO_VPN.equals(effe)
			|| OperationalStateEvent.STATE_NO_VPN_SIS.equals(effe)
			|| OperationalStateEvent.STATE_NO_ONLINE.equals(effe))
		{
			try {
				valueBool = !ConfigurationManager.getInstance().loadPuppetryConfig().getConnectorConfig().isOnline();
			} catch (ConfigurationException | AccessDeniedException e) {
				log.error("Cannot read puppetry configuration", e);
				// If the configuration cannot be read, the condition is reported as inactive.
				valueBool = false;
			}
		}
		stateEntry.setValue(valueBool);
		
		stateEntry.setValidFrom(toXmlDate(entry.getValidFrom(), false));
		state.getErrorState().add(stateEntry);
	}
	
	/**
	 * Lookup uses the exact expanded code; a miss yields an inactive entry with severity and type
	 * taken from the event and validFrom set to defaultFrom.
	 */
	private static ErrorState findErrorState(OperationalStateEvent effe, String searchFor, Date defaultFrom, Map<String, ErrorState> errorStates)
	{
		if (errorStates.containsKey(searchFor)) {
			return errorStates.get(searchFor);
		} else {
			String severity = effe.getSeverity().value();
			String type = effe.getEventType().value();
			boolean error = false;
			return new ErrorState(searchFor, severity, type, error, defaultFrom);
		}
	}
}
