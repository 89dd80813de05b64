/*
 * Defines a fixed catalogue of error descriptors, each constant bundling a numeric code, a German
 * message text, an ErrorType and a Severity, and offers them through the ConErrorSource interface.
 * Callers read a constant's data through four getters. getErrorType and getSeverity return the
 * string from each stored value's getValue() rather than the ErrorType or Severity objects.
 * getErrors wraps the constant in a one-element list, so a single constant can stand wherever a
 * collection of errors is expected. All four fields are final and assigned once by the constructor
 * while the enum class initialises, and every constant is shared by all its users.
 */
package de.prinotor.puppetry.domain.config.connection;

import de.prinotor.puppetry.domain.ConErrorSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The numeric code is an ordinary field, not the enum's identity. values(), ordinal() and
 * compareTo follow declaration order, and that order is not sorted by code: E4193 sits before
 * E4023, and E11999 and E12999 come before E5000. Code that needs numeric order must sort by
 * getCode() itself. Inserting a constant shifts the ordinal of every constant after it, which
 * matters to anything that stores or compares ordinals.
 */
public enum ConError implements ConErrorSource {

	/**
	 * Each constant passes its arguments in the constructor's order: code, text, error type,
	 * severity. The E or W prefix of a name is not read anywhere here. Only the fourth argument
	 * decides what getSeverity reports, so E4043_CARD_PIN_TIMEOUT, for example, reports WARNING
	 * despite its prefix.
	 */
	E0_UNSPECIFIED(0, "Unspezifizierter Fehler", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * The constants with the smallest codes, up to 6, cover connection, message schema and
	 * protocol failures. All of them except E0_UNSPECIFIED carry FATAL severity.
	 */
	E1_CONNECTION_TIMEOUT(1, "Verbindung abgelaufen", ErrorType.TECHNICAL, Severity.FATAL),
	E2_CONNECTION_REJECTED(2, "Verbindung zurückgewiesen", ErrorType.TECHNICAL, Severity.FATAL),
	E3_UNSPECIFIED(3, "Nachrichten-Schema fehlerhaft", ErrorType.TECHNICAL, Severity.FATAL),
	E4_SCHEMA_VERSION_INCORRECT(4, "Version Nachrichtenschema fehlerhaft", ErrorType.TECHNICAL, Severity.FATAL),
	E6_PROTOCOL_ERROR(6, "Protokollfehler", ErrorType.TECHNICAL, Severity.FATAL),
	/**
	 * Codes 101 to 115 start here. The first six carry ErrorType.SECURITY and the rest TECHNICAL;
	 * every one of them is FATAL.
	 */
	E101_CARD_ERRROR(101, "Kartenfehler", ErrorType.SECURITY, Severity.FATAL),
	E102_HARDWARE_ERROR(102, "Gerätefehler", ErrorType.SECURITY, Severity.FATAL),
	E103_SOFTWARE_ERROR(103, "Softwarefehler", ErrorType.SECURITY, Severity.FATAL),
	E104_FM_ERROR(104, "Fachmodul reagiert nicht", ErrorType.SECURITY, Severity.FATAL),
	E105_EHC_NOT_READABLE(105, "eGK nicht lesbar ", ErrorType.SECURITY, Severity.FATAL),
	E106_EHC_CERT_ONLINE_INVALID(106, "Zertifikat auf eGK ungültig", ErrorType.SECURITY, Severity.FATAL),
	/**
	 * E106 and E107 share the same text word for word, so the message alone cannot tell them
	 * apart. Distinguish them by getCode() or by the constant itself.
	 */
	E107_EHC_CERT_OFFLINE_INVALID(107, "Zertifikat auf eGK ungültig", ErrorType.SECURITY, Severity.FATAL),
	E108_EHC_WRITE_AUDIT_ERROR(108, "Protokollierung auf eGK nicht möglich.", ErrorType.TECHNICAL, Severity.FATAL),
	E109_HBA_READ_ERROR(109, "Fehler beim Lesen von Daten der SMC-B/HBA", ErrorType.TECHNICAL, Severity.FATAL),
	E110_EHC_PERFORME_COMMAND_ERROR(110, "Fehler beim verarbeiten von Befehlen auf der eGK", ErrorType.TECHNICAL, Severity.FATAL),
	E111_EHC_READ_ERROR(111, "Fehler beim Lesen von Daten der eGK", ErrorType.TECHNICAL, Severity.FATAL),
	E112_EHC_WRITE_ERROR(112, "Fehler beim Schreiben von Daten der eGK", ErrorType.TECHNICAL, Severity.FATAL),
	E113_READ_VSD_FROM_UNKNOWN_CARD(113, "Leseversuch von veralteter eGK", ErrorType.TECHNICAL, Severity.FATAL),
	E114_EHC_DISABLED(114, "Gesundheitsanwendung auf eGK gesperrt", ErrorType.TECHNICAL, Severity.FATAL),
	E115_READ_FROM_UNKNOWN_CARD(115, "Leseversuch von eGK älter als Generation 2", ErrorType.TECHNICAL, Severity.FATAL),
	/**
	 * Certificate and OCSP status constants in the 1000 range start here, mixing ERROR and WARNING
	 * severities.
	 */
	E1021_CERTIFICATE_NOT_VALID_TIME(1021, "Zertifikat ist zeitlich nicht gültig", ErrorType.SECURITY, Severity.ERROR),
	E1024_OCSP_CHECK_REVOCATION_FAILED(1024, "Zertifikats-Signatur ist mathematisch nicht gültig.", ErrorType.SECURITY, Severity.ERROR),
	/**
	 * W1028 and E1029 have texts that differ only in the trailing (1) and (2). Their severity and
	 * error type also differ: WARNING with TECHNICAL here, ERROR with TECHNICAL for E1029.
	 */
	W1028_OCSP_CHECK_REVOCATION_FAILED(1028, "Die OCSP-Prüfung konnte nicht durchgeführt werden (1)", ErrorType.TECHNICAL, Severity.WARNING),
	E1029_OCSP_CHECK_REVOCATION_ERROR(1029, "Die OCSP-Prüfung konnte nicht durchgeführt werden (2)", ErrorType.TECHNICAL, Severity.ERROR),
	E1032_OCSP_NOT_AVAILABLE(1032, "OCSP-Responder nicht verfügbar", ErrorType.TECHNICAL, Severity.ERROR),
	W1039_NO_OCSP_CHECK(1039, "Der Offline-Modus ist aktiviert, es wurde keine OCSP-Statusabfrage durchgeführt", ErrorType.SECURITY, Severity.WARNING),
	W1044_CERT_UNKNOWN(1044, "Warnung, dass zum angefragten Zertifikat keine Statusinformationen verfügbar sind.", ErrorType.TECHNICAL, Severity.WARNING),
	W1047_CERT_REVOKED(1047, "Das Zertifikat wurde vor oder zum Referenzzeitpunkt widerrufen.", ErrorType.SECURITY, Severity.WARNING),
	/**
	 * Codes in the 3000 range start here. Every one of them is TECHNICAL with severity ERROR.
	 */
	E3001_INCONSISTENT_VSD(3001, "VSD nicht konsistent", ErrorType.TECHNICAL, Severity.ERROR),
	E3011_PROCESSING_VSD_FAILED(3011, "Verarbeiten der Versichertendaten gescheitert", ErrorType.TECHNICAL, Severity.ERROR),
	E3020_READ_KVK_ERROR(3020, "Lesen KVK gescheitert", ErrorType.TECHNICAL, Severity.ERROR),
	E3021_READ_KVK_VALUE_ERROR(3021, "KVK-Prüfsumme falsch, Daten korrupt", ErrorType.TECHNICAL, Severity.ERROR),
	E3039_PN_NOT_DECRYPTED(3039, "Prüfungsnachweis nicht entschlüsselbar", ErrorType.TECHNICAL, Severity.ERROR),
	E3040_NO_PN(3040, "Es ist kein Prüfungsnachweis auf der eGK vorhanden", ErrorType.TECHNICAL, Severity.ERROR),
	E3041_SM_B_NOT_ACTIVE(3041, "SM-B nicht freigeschaltet", ErrorType.TECHNICAL, Severity.ERROR),
	E3042_HBA_NOT_ACTIVE(3042, "HBA nicht freigeschaltet", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * E4000_SYNTAX and E4001_INTERNAL are also collected in GENERAL_ERRORS below. Renaming or
	 * removing either one breaks that list's initialiser.
	 */
	E4000_SYNTAX(4000, "Syntaxfehler", ErrorType.TECHNICAL, Severity.ERROR),
	E4001_INTERNAL(4001, "Interner Fehler", ErrorType.TECHNICAL, Severity.ERROR),
	E4002_CRITICAL_STATUS(4002, "Der Konnektor befindet sich in einem kritischen Betriebszustand", ErrorType.SECURITY, Severity.ERROR),
	E4003_NO_USERID_IN_CONTEXT(4003, "Keine User-Id angegeben, die zur Identifikation der Kartensitzung_HBA benötigt wird.", ErrorType.TECHNICAL, Severity.ERROR),
	E4004_INVALID_PRINCIPAL_ID(4004, "Ungültige Mandanten-ID", ErrorType.TECHNICAL, Severity.ERROR),
	E4005_INVALID_CLIENTSYSTEM_ID(4005, "Ungültige Clientsystem-ID", ErrorType.TECHNICAL, Severity.ERROR),
	E4006_INVALID_WORKPLACE_ID(4006, "Ungültige Arbeitsplatz-ID", ErrorType.TECHNICAL, Severity.ERROR),
	E4007_INVALID_TERMINAL_ID(4007, "Ungültige Kartenterminal-ID", ErrorType.TECHNICAL, Severity.ERROR),
	E4008_CARD_NOT_PLUGGED(4008, "Karte nicht als gesteckt identifiziert", ErrorType.TECHNICAL, Severity.ERROR),
	E4009_SMB_NOT_ADMINISTRATED(4009, "SM-B ist dem Konnektor nicht als SM-B_Verwaltet bekannt", ErrorType.SECURITY, Severity.ERROR),
	E4010_INVALID_PRINCIPAL_CLIENTSYSTEM(4010, "Clientsystem ist dem Mandanten nicht zugeordnet", ErrorType.SECURITY, Severity.ERROR),
	E4011_INVALID_PRINCIPAL_WORKPLACE(4011, "Arbeitsplatz ist dem Mandanten nicht zugeordnet", ErrorType.SECURITY, Severity.ERROR),
	E4012_INVALID_PRINCIPAL_TERMINAL(4012, "Kartenterminal ist dem Mandanten nicht zugeordnet", ErrorType.SECURITY, Severity.ERROR),
	E4013_SMB_NOT_ADMINISTRATED_FOR_PRINCIPAL(4013, "SM-B_Verwaltet ist dem Mandanten nicht zugeordnet", ErrorType.SECURITY, Severity.ERROR),
	E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE(4014, "Für den Mandanten ist der Arbeitsplatz nicht dem Clientsystem zugeordnet", ErrorType.SECURITY, Severity.ERROR),
	E4015_INVALID_WORKPLACE_TERMINAL(4015, "Kartenterminal ist weder lokal noch entfernt vom Arbeitsplatz aus zugreifbar", ErrorType.SECURITY, Severity.ERROR),
	E4016_INVALID_WORKPLACE_LOCAL_TERMINAL(4016, "Kartenterminal ist nicht lokal vom Arbeitsplatz aus zugreifbar", ErrorType.SECURITY, Severity.ERROR),
	E4019_INVALID_ACCESS_PARAMETERS(4019, "Zu den Parametern konnte keine Regel ermittelt werden.", ErrorType.TECHNICAL, Severity.ERROR),
	E4020_INVALID_PRINCIPAL_CLIENTSYSTEM_TERMINAL(4020, "Kartenterminal ist weder lokal noch entfernt über irgendeinen dem Clientsystem zugeordneten Arbeitsplatz aus zugreifbar", ErrorType.SECURITY, Severity.ERROR),
	E4021_INVALID_CONTEXT_PARAMATER(4021, "Es sind nicht alle Pflichtparameter MandantId, clientSystemId, workplaceId gefüllt.", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * E4022, E4024, E4026 and E4193 are named only by their code. The text is the only description
	 * of what they mean.
	 */
	E4022(4022, "XML-Dokument nicht wohlgeformt", ErrorType.SECURITY, Severity.ERROR),
	/**
	 * The text contains the literal marker <Dokumentformat>. getErrorText returns it unchanged, so
	 * any substitution is left to the caller.
	 */
	E4024(4024, "Formatvalidierung fehlgeschlagen (<Dokumentformat>) Der Parameter Dokumentformat kann die Werte XML, PDF/A, TIFF, MIME und Text annehmen.", ErrorType.SECURITY, Severity.ERROR),
	E4026(4026, "XML-Schema nicht valide", ErrorType.SECURITY, Severity.ERROR),
	/**
	 * E4193 is declared before E4023 although its code is larger. Its severity is WARNING even
	 * though the name starts with E.
	 */
	E4193(4193, "kein XML-Schema für XML-Dokument vorhanden", ErrorType.SECURITY, Severity.WARNING),
	E4023_ERROR_ON_SIGN(4023, "Fehler bei Signaturerstellung.", ErrorType.TECHNICAL, Severity.ERROR),
	E4043_CARD_PIN_TIMEOUT(4043, "Timeout bei der PIN-Eingabe", ErrorType.TECHNICAL, Severity.WARNING),
	E4044_TERMINAL_USAGE_ERROR(4044, "Fehler beim Zugriff auf das Kartenterminal", ErrorType.TECHNICAL, Severity.ERROR),
	E4045_CARD_ACCESS_ERROR(4045, "Fehler beim Zugriff auf die Karte", ErrorType.TECHNICAL, Severity.ERROR),
	E4047_CARD_HANDLE_INVALID(4047, "Karten-Handle ungültig", ErrorType.TECHNICAL, Severity.ERROR),
	E4048_CARD_TO_CARD_AUTHENTICATION_FAILED(4048, "Fehler bei der C2C-Authentisierung", ErrorType.TECHNICAL, Severity.ERROR),
	E4049_CARD_PIN_CANCELED(4049, "Abbruch durch den Benutzer", ErrorType.TECHNICAL, Severity.ERROR),
	E4051_WRONG_CARD_TYPE(4051, "Falscher Kartentyp", ErrorType.TECHNICAL, Severity.ERROR),
	E4056_CARD_TO_CARD_AUTHENTICATION_FAILED_SOURCE_CARD(4056, "Fehler bei der C2C-Authentisierung, Quellkarte", ErrorType.TECHNICAL, Severity.ERROR),
	E4057_CARD_TO_CARD_AUTHENTICATION_FAILED_TARGET_CARD(4057, "Fehler bei der C2C-Authentisierung, Zielkarte", ErrorType.TECHNICAL, Severity.ERROR),
	E4058_INVALID_CALL_FOR_CARD_TYPE(4058, "Aufruf nicht zulässig", ErrorType.SECURITY, Severity.ERROR),
	E4060_RESOURCE_BUSY(4060, "Ressource belegt", ErrorType.TECHNICAL, Severity.ERROR),
	E4063(4063, "PIN bereits gesperrt (BLOCKED)", ErrorType.SECURITY, Severity.ERROR),
	E4065(4065, "PIN ist transportgeschützt, Änderung erforderlich", ErrorType.TECHNICAL, Severity.WARNING),
	E4069_CORRUPTED_CYPHER(4069, "Korruptes Chiffrat bei asymmetrischer Entschlüsselung", ErrorType.TECHNICAL, Severity.ERROR),
	E4072_INVALID_CARD_PIN_REF(4072, "Ungültige PIN-Referenz", ErrorType.TECHNICAL, Severity.ERROR),
	E4078_INVALID_CLIENTSYSTEM_CARD_PIN(4078, "PIN-Eingabe über das Clientsystem ist nicht zugelassen", ErrorType.SECURITY, Severity.ERROR),
	E4079_MISSING_KEYDATA(4079, "Schlüsseldaten fehlen", ErrorType.TECHNICAL, Severity.ERROR),
	E4085_ACCESS_NOT_ALLOWED(4085, "Zugriffsbedingungen nicht erfüllt", ErrorType.TECHNICAL, Severity.WARNING),
	E4090_ACCESS_TO_EHC_NOT_PERMITTED(4090, "Zugriff auf eGK nicht gestattet", ErrorType.SECURITY, Severity.ERROR),
	E4093_CARD_OCCUPIED(4093, "Karte wird in einer anderen Kartensitzung exklusiv verwendet", ErrorType.TECHNICAL, Severity.ERROR),
	E4094_CARD_TIMEOUT(4094, "Timeout beim Kartenzugriff aufgetreten", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * E4096_INVALID_TERMINAL_ID has the same text as E4007_INVALID_TERMINAL_ID. The two constants
	 * differ only in code and name.
	 */
	E4096_INVALID_TERMINAL_ID(4096, "Ungültige Kartenterminal-ID", ErrorType.TECHNICAL, Severity.ERROR),
	E4097_INVALID_SLOT_ID(4097, "Ungültige Kartenslot-ID", ErrorType.TECHNICAL, Severity.ERROR),
	E4098_NO_CARD_IN_SLOT(4098, "Keine Karte im angegebenen Slot gefunden", ErrorType.TECHNICAL, Severity.ERROR),
	
	E4099_NO_CARD_FOR_ICCSN(4099, "Keine Karte zur angegebenen Iccsn gefunden", ErrorType.TECHNICAL, Severity.ERROR),
	E4102_INVALID_SUBSCRIPTION_ID(4102, "Ungültige SubscriptionId", ErrorType.TECHNICAL, Severity.ERROR),
	E4103_XML_ELEMENT_NOT_FOUND(4103, "XML-Element nicht gefunden", ErrorType.TECHNICAL, Severity.ERROR),
	E4104_XML_ELEMENT_NOT_UNIQUE_IDENTIFIED(4104, "XML-Element nicht eindeutig identifiziert. (Überschneidung)", ErrorType.TECHNICAL, Severity.ERROR),
	E4105_HYBRID_ENCRYPTION_NOT_POSSIBLE(4105, "Hybride Verschlüsselung konnte nicht durchgeführt werden", ErrorType.TECHNICAL, Severity.ERROR),
	E4106_WRONG_KEY(4106, "Falscher Schlüssel", ErrorType.TECHNICAL, Severity.ERROR),
	E4107_HYBRID_DECRYPTION_NOT_POSSIBLE(4107, "Hybride Entschlüsselung konnte nicht durchgeführt werden", ErrorType.TECHNICAL, Severity.ERROR),
	E4108_SYMMETRIC_ENCRYPTION_NOT_POSSIBLE(4108, "Symmetrische Verschlüsselung konnte nicht durchgeführt werden", ErrorType.TECHNICAL, Severity.ERROR),
	E4109_SYMMETRIC_DECRYPTION_NOT_POSSIBLE(4109, "Symmetrische Entschlüsselung konnte nicht durchgeführt werden", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * The {} in this text is a literal placeholder. Nothing in this enum fills it, so getErrorText
	 * returns the braces as they are, and the caller must substitute a value before showing the
	 * message.
	 */
	E4110_INVALID_DOCUMENT_FORMAT(4110, "Ungültiges Dokumentformat ({})", ErrorType.TECHNICAL, Severity.ERROR),
	E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT(4111, "Ungültiger Signaturyp oder Signaturvariante", ErrorType.TECHNICAL, Severity.ERROR),
	E4112_DOCUMENT_NOT_CONFORM_TO_NON_QES_RULES(4112, "Dokument nicht konform zu Regeln für nonQES", ErrorType.TECHNICAL, Severity.ERROR),
	E4115_INVALID_SIGNATURE(4115, "Signatur des Dokuments ungültig. Der SignatureValue des Dokuments ist falsch oder für mindestens eine Reference ist der DigestValue falsch.", ErrorType.SECURITY, Severity.ERROR),
	E4116_TIMEOUT_USER(4116, "Timeout (Benutzer)", ErrorType.TECHNICAL, Severity.WARNING),
	E4118_BATCH_SIGNATURES_ONLY_SUPPORTED_FOR_HBA(4118, "Stapelsignaturen werden nur für den HBA unterstützt. Mit HBA-Vorläuferkarten sind nur Einzelsignaturen möglich.", ErrorType.TECHNICAL, Severity.ERROR),
	E4120_CARD_ERROR(4120, "Kartenfehler", ErrorType.SECURITY, Severity.ERROR),
	E4123_SIGNING_ERROR(4123, "Fehler bei Signaturerstellung", ErrorType.SECURITY, Severity.ERROR),
	E4124_DOCUMENT_NOT_CONFORM_TO_QES_RULES(4124, "Dokument nicht konform zu Regeln für QES", ErrorType.SECURITY, Severity.ERROR),
	E4125_LU_SAK_NOT_ACTIVATED(4125, "LU_SAK nicht aktiviert", ErrorType.SECURITY, Severity.ERROR),
	E4126_CARD_TYPE_NOT_ALLOWED_FOR_SIGNATURE(4126, "Kartentyp nicht zulässig für Signatur", ErrorType.SECURITY, Severity.ERROR),
	E4149_INVALID_CERT_REFERENCE(4149, "Ungültige Zertifikatsreferenz", ErrorType.TECHNICAL, Severity.ERROR),
	E4192(4192, "C2C mit eGK G1+ ab 01.01.2019 nicht mehr gestattet", ErrorType.SECURITY, Severity.ERROR),
	E4197_PARAMETER_SIGNATURE_PLACEMENT_IGNORED(4197, "Parameter SignaturePlacement wurde ignoriert", ErrorType.TECHNICAL, Severity.WARNING),
	E4200_KEY_DOES_NOT_ALLOW_PERMITTED_ALGORITHM(4200, "Schlüssel erlaubt keinen zugelassenen Verschlüsselungsalgorithmus", ErrorType.SECURITY, Severity.ERROR),
	E4201_CRYPTOGRATHIC_ALGORITHM_NOT_SUPPORTED(4201, "Kryptographischer Algorithmus vom Konnektor nicht unterstützt", ErrorType.TECHNICAL, Severity.ERROR),
	E4202_CARD_REQUEST_TIMEOUT(4202, "Timeout. Es wurde keine Karte innerhalb der angegebenen Zeitspanne gesteckt.", ErrorType.TECHNICAL, Severity.ERROR),
	E4203_CARD_NOT_EJECTED(4203, "Karte deaktiviert, aber nicht entnommen.", ErrorType.TECHNICAL, Severity.ERROR),
	E4204_CLIENTSYSTEM_IS_NOT_AUTHENTICATED(4204, "Clientsystem aus dem Aufrufkontext konnte nicht authentifiziert werden.", ErrorType.SECURITY, Severity.ERROR),
	E4205_NOT_ENOUGH_MEMORY_IN_PDF_DOCUMENT(4205, "Es ist nicht genügend Speicherplatz im PDF-Dokument verfügbar", ErrorType.TECHNICAL, Severity.ERROR),
	E4206_UNABLE_TO_RESOLVE_SIGNATURE_CERTIFICATE(4206, "Signaturzertifikat ermitteln ist fehlgeschlagen", ErrorType.TECHNICAL, Severity.ERROR),
	E4208_DOCUMENT_NOT_CONFORMING_SIGNATURE_FORMAR_PROFILES(4208, "Dokument nicht konform zu Profilierung der Signaturformate", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * Like E4110, this text carries a {} placeholder that is returned unfilled by getErrorText.
	 */
	E4209_CARD_TYPE_INVALID(4209, "Kartentyp {} wird durch diese Operation nicht unterstützt.", ErrorType.TECHNICAL, Severity.ERROR),
	E4221_TERMNINAL_NOT_ACTIVE(4221, "Kartenterminal nicht aktiv", ErrorType.TECHNICAL, Severity.ERROR),
	E4222_TERMNINAL_NOT_CONNECTED(4222, "Kartenterminal ist nicht verbunden ", ErrorType.TECHNICAL, Severity.ERROR),
	E4243(4243, "Jobnummer unbekannt", ErrorType.TECHNICAL, Severity.ERROR),
	E4252_JOBNUMBER_ALREADY_USED(4252, "Jobnummer wurde in den letzten 1.000 Aufrufen bereits verwendet und ist nicht zulässig", ErrorType.TECHNICAL, Severity.ERROR),
	
	/**
	 * E11999 and E12999 share an identical text and are both FATAL. Only code and name separate
	 * them, and both are declared ahead of the 5000 range.
	 */
	E11999_UFS_UNSPECIFIED_ERROR(11999, "Ein nicht spezifizierter Fehler ist aufgetreten, zu dem weitere Details im Dienst protokolliert worden sind.", ErrorType.TECHNICAL, Severity.FATAL),
	E12999_CCS_UNSPECIFIED_ERROR(12999, "Ein nicht spezifizierter Fehler ist aufgetreten, zu dem weitere Details im Dienst protokolliert worden sind.", ErrorType.TECHNICAL, Severity.FATAL),
	
	/**
	 * The 5000 range starts here, after E12999, so iterating values() does not visit codes in
	 * ascending order.
	 */
	E5000_CARD_ERRROR(5000, "Die eGK ist defekt.", ErrorType.TECHNICAL, Severity.FATAL),
	E5001_NOT_ACTIVE(5001, "HBA/SMC-B nicht freigeschaltet", ErrorType.TECHNICAL, Severity.ERROR),
	E5002_WRONG_ADMISSION(5002, "Fachliche Rolle nicht berechtigt zur Ausführung", ErrorType.SECURITY, Severity.ERROR),
	E5003_INCONSISTENT_NFD(5003, "Notfalldatensatz nicht konsistent", ErrorType.TECHNICAL, Severity.ERROR),
	E5004_UNKONWN_NFD_VERSION(5004, "Unbekannte Version der Speicherstruktur für den Notfalldatensatz auf der eGK", ErrorType.TECHNICAL, Severity.FATAL),
	E5006_DECOMPRESSION_NFD(5006, "Dekomprimierung des Notfalldatensatzes gescheitert", ErrorType.TECHNICAL, Severity.ERROR),
	E5007_DECODE_NFD(5007, "Decodierung des Notfalldatensatzes gescheitert", ErrorType.TECHNICAL, Severity.ERROR),
	E5008_WRONG_INSURANT_ID_IN_NFD(5008, "Die Versicherten-ID des Notfalldatensatzes stimmt nicht mit der Versicherten-ID der eGK überein.", ErrorType.SECURITY, Severity.ERROR),
	E5009_ENCODING_NFD(5009, "Die Kodierung (base64) des Notfalldatensatzes ist gescheitert.", ErrorType.TECHNICAL, Severity.ERROR),
	E5010_COMPRESSION_NFD(5010, "Die Komprimierung des Notfalldatensatzes ist gescheitert.", ErrorType.TECHNICAL, Severity.ERROR),
	E5011_NO_PERMISSION_RULE(5011, "Es konnte keine Berechtigungsregel ermittelt werden.", ErrorType.SECURITY, Severity.ERROR),
	E5012_ERASE_ERROR(5012, "Das Löschen des Notfalldatensatzes ist gescheitert.", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * BUSINESS is used by only some constants, such as this one and several later ones in the 5000
	 * and 6000 ranges. Code that branches on getErrorType() must handle BUSINESS alongside
	 * TECHNICAL and SECURITY.
	 */
	E5013_NFD_TO_BIG(5013, "Der Notfalldatensatz überschreitet die maximal zulässige Größe.", ErrorType.BUSINESS, Severity.ERROR),
	E5014_NO_EGK_ACCESS(5014, "Das Primärsystem hat keine Zugriffsberechtigung auf die eGK.", ErrorType.SECURITY, Severity.ERROR),
	E5015_NO_SMC_ACCESS(5015, "Das Primärsystem hat keine Zugriffsberechtigung auf den HBA/die SMC-B.", ErrorType.SECURITY, Severity.ERROR),
	E5016_C2C_ERROR(5016, "Die gegenseitige Authentisierung von eGK und HBA/SMC-B (Card-toCard-Authentisierung) ist gescheitert.", ErrorType.SECURITY, Severity.ERROR),
	E5017_INVALID_NFD(5017, "Der Notfalldatensatz ist nicht valide.", ErrorType.SECURITY, Severity.ERROR),
	E5018_NFD_SIGNATURE_ERROR(5018, "Die Signaturprüfung konnte nicht durchgeführt werden.", ErrorType.SECURITY, Severity.ERROR),
	E5019_PIN_VERIFICATION_ERROR(5019, "PIN-Verifikation gescheitert", ErrorType.SECURITY, Severity.ERROR),
	E5020_NFD_HIDDEN(5020, "Der Notfalldatensatz ist verborgen.", ErrorType.BUSINESS, Severity.ERROR),
	E5021_NO_NFD_ON_CARD(5021, "Es ist kein Notfalldatensatz auf der eGK gespeichert.", ErrorType.BUSINESS, Severity.ERROR),
	E5022_NFD_ALREADY_ON_CARD(5022, "Es ist bereits ein Notfalldatensatz auf der eGK gespeichert.", ErrorType.BUSINESS, Severity.ERROR),
	E5103_INCONSISTENT_DPE(5103, "Datensatz „Persönliche Erklärungen“ nicht konsistent", ErrorType.TECHNICAL, Severity.ERROR),
	E5104_UNKNOWN_DPE_VERSION(5104, "Unbekannte Version der Speicherstruktur für den Datensatz „Persönliche Erklärungen“ auf der eGK", ErrorType.TECHNICAL, Severity.ERROR),
	E5106_DECOMPRESSION_DPE(5106, "Dekomprimierung des Datensatz „Persönliche Erklärungen“ gescheitert", ErrorType.TECHNICAL, Severity.ERROR),
	E5107_DECODE_DPE(5107, "Decodierung des Datensatz „Persönliche Erklärungen“ gescheitert", ErrorType.TECHNICAL, Severity.ERROR),
	E5108_WRONG_INSURANT_ID_IN_DPE(5108, "Die Versicherten-ID des Datensatz „Persönliche Erklärungen“ stimmt nicht mit der Versicherten-ID der eGK überein.", ErrorType.SECURITY, Severity.ERROR),
	E5109_ENCODING_DPE(5109, "Die Kodierung (base64) des Datensatz „Persönliche Erklärungen“ ist gescheitert.", ErrorType.TECHNICAL, Severity.ERROR),
	E5110_COMPRESSION_DPE(5110, "Die Komprimierung des Datensatz „Persönliche Erklärungen“ ist gescheitert.", ErrorType.TECHNICAL, Severity.ERROR),
	E5112_ERASE_DPE(5112, "Das Löschen des Datensatz „Persönliche Erklärungen“ ist gescheitert.", ErrorType.TECHNICAL, Severity.ERROR),
	E5113_DPE_TO_BIG(5113, "Der Datensatz „Persönliche Erklärungen“ überschreitet die maximal zulässige Größe.", ErrorType.BUSINESS, Severity.ERROR),
	E5114_INVALID_DPE(5114, "Der Datensatz „Persönliche Erklärungen“ ist nicht valide.", ErrorType.SECURITY, Severity.ERROR),
	E5120_DPE_HIDDEN(5120, "Der Datensatz „Persönliche Erklärungen“ ist verborgen.", ErrorType.BUSINESS, Severity.ERROR),
	E5121_NO_DPE_ON_CARD(5121, "Es ist kein Datensatz „Persönliche Erklärungen“ auf der eGK gespeichert.", ErrorType.BUSINESS, Severity.ERROR),
	E5122_DPE_ALREADY_ON_CARD(5122, "Es ist bereits ein Datensatz „Persönliche Erklärungen“auf der eGK gespeichert.", ErrorType.BUSINESS, Severity.ERROR),
	/**
	 * The numeric code is not a unique key here. W5501_QES_INCONCLUSIV and
	 * E5501_VERIFICATIONREPORT both carry 5501 with the same text, type and severity, so a reverse
	 * lookup by code would match two constants, and a map keyed by code would keep only one of
	 * them.
	 */
	W5501_QES_INCONCLUSIV(5501, "Prüfung der qualifizierten elektronischen Signatur unvollständig oder nicht durchführbar bzw. Signatur ungültig.", ErrorType.SECURITY, Severity.WARNING),
	E5501_VERIFICATIONREPORT(5501, "Prüfung der qualifizierten elektronischen Signatur unvollständig oder nicht durchführbar bzw. Signatur ungültig.", ErrorType.SECURITY, Severity.WARNING),
	E5504_NFD_SIGNATURE_INVALID(5504, "Signatur des Notfalldatensatzes ungültig. Prüfung der Hashwertkette bzw. kryptographische Prüfung der Signatur fehlgeschlagen.", ErrorType.SECURITY, Severity.ERROR),
	E5505_NFD_SIGNATURE_CERT_INVALID(5505, "Die Prüfung des Signaturzertifikats des Notfalldatensatzes auf Konformität zu einer qualifizierten elektronischen Signatur ist gescheitert.", ErrorType.SECURITY, Severity.ERROR),
	/**
	 * E5500_INTERNAL_ERROR follows E5504 and E5505 in declaration order. Any scan of values() that
	 * stops at the first code above a limit will miss it.
	 */
	E5500_INTERNAL_ERROR(5500, "Interner Fehler", ErrorType.TECHNICAL, Severity.FATAL),
	/**
	 * From here on most constants are named only by their code, so the text is the sole
	 * description. Severities are mostly ERROR, with E6000 and E6010 as FATAL.
	 */
	E6000(6000, "Interner Fehler - Die Operation konnte nicht durchgeführt werden.", ErrorType.TECHNICAL, Severity.FATAL),
	E6010(6010, "Einwilligung bereits vorhanden", ErrorType.TECHNICAL, Severity.FATAL),
	E6049(6049, "Smartcard nicht freigeschaltet", ErrorType.SECURITY, Severity.ERROR),
	E6051(6051, "eGK-Generation 1 und 1+ nicht unterstützt", ErrorType.TECHNICAL, Severity.ERROR),
	E6052(6052, "Verbindungsfehler zwischen Karten", ErrorType.SECURITY, Severity.ERROR),
	E6054(6054, "eMP/AMTS-Daten sind inkonsistent. Bitte Daten erneut schreiben.", ErrorType.TECHNICAL, Severity.ERROR),
	E6056(6056, "Einverständnis nicht erteilt", ErrorType.TECHNICAL, Severity.ERROR),
	E6057(6057, "Versicherten-ID von eGK und zu speichernden Daten unterscheiden sich", ErrorType.BUSINESS, Severity.ERROR),
	E6058(6058, "eMP/AMTS-Daten konnten nicht validiert werden", ErrorType.TECHNICAL, Severity.ERROR),
	E6059(6059, "Nicht genügend Speicherplatz auf der eGK", ErrorType.BUSINESS, Severity.ERROR),
	E6060(6060, "Einwilligung konnte nicht validiert werden", ErrorType.TECHNICAL, Severity.ERROR),
	E6061(6061, "Keine Einwilligung vorhanden", ErrorType.BUSINESS, Severity.ERROR),
	E6063(6063, "eGK gesperrt", ErrorType.SECURITY, Severity.ERROR),
	E6064(6064, "Fachanwendung verborgen", ErrorType.BUSINESS, Severity.ERROR),
	E6065(6065, "Löschung der AMTS-Daten nicht zugestimmt", ErrorType.BUSINESS, Severity.ERROR),
	E6068(6068, "Keine Daten auf der eGK, die übertragen werden könnten", ErrorType.BUSINESS, Severity.ERROR),
	E6072(6072, "Operation durch Ziehen der eGK vorzeitig beendet", ErrorType.TECHNICAL, Severity.ERROR),
	E7200(7200, "Lokalisierung des Aktensystems fehlgeschlagen", ErrorType.TECHNICAL, Severity.ERROR),
	E7202(7202, "Verbindung zum Aktensystem fehlgeschlagen", ErrorType.SECURITY, Severity.ERROR),
	E7203(7203, "Die gegenseitige Authentisierung von eGK und SMC-B (Card-to-Card-Authentisierung) ist gescheitert.", ErrorType.SECURITY, Severity.ERROR),
	E7205(7205, "Es konnte kein freigeschaltetes SM-B mit einem zulässigen Institutionstyp gefunden werden.", ErrorType.TECHNICAL, Severity.ERROR),
	E7206(7206, "Prüfung der Zugriffsberechtigung fehlgeschlagen", ErrorType.TECHNICAL, Severity.ERROR),
	E7207(7207, "PIN-Verifikation gescheitert", ErrorType.TECHNICAL, Severity.ERROR),
	E7209(7209, "Keine Berechtigung für das Aktenkonto vorhanden", ErrorType.TECHNICAL, Severity.ERROR),
	E7210(7210, "Die Berechtigung kann nicht hinterlegt werden.", ErrorType.TECHNICAL, Severity.ERROR),
	E7211(7211, "Dokument überschreitet maximal zulässige Größe von 25 MB", ErrorType.TECHNICAL, Severity.ERROR),
	E7212(7212, "Summe der Dokumente überschreitet maximal zulässige Größe von 250 MB", ErrorType.TECHNICAL, Severity.ERROR),
	E7213(7213, "Sperrstatus des Zertifikats der eGK nicht ermittelbar", ErrorType.TECHNICAL, Severity.ERROR),
	E7214(7214, "Das Schlüsselmaterial der Akte entspricht nicht den Sicherheitsanforderungen.", ErrorType.SECURITY, Severity.ERROR),
	E7215(7215, "Fehler im Aktensystem - Die Operation konnte nicht durchgeführt werden.", ErrorType.TECHNICAL, Severity.ERROR),
	E7217(7217, "Die Operation wurde am Kartenterminal abgebrochen.", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * E7220 is the only constant shown that uses ErrorType.INFRASTRUCTURE. A switch over error
	 * types that covers only TECHNICAL, SECURITY and BUSINESS would not match it.
	 */
	E7220(7220, "Aktensystem nicht erreichbar", ErrorType.INFRASTRUCTURE, Severity.ERROR),
	E7221(7221, "Zertifikat auf SMC-B ungültig", ErrorType.SECURITY, Severity.ERROR),
	E7400(7400, "Fehler - Die Operation konnte nicht durchgeführt werden.", ErrorType.TECHNICAL, Severity.ERROR),
	/**
	 * W7402, W7405 and W7406 are the WARNING entries of the 7400 range, while E7400, E7403 and
	 * E7404 carry ERROR.
	 */
	W7402(7402, "Das Aktenkonto ist bereits eingerichtet.", ErrorType.TECHNICAL, Severity.WARNING),
	E7403(7403, "Das Aktenkontokann noch nicht verwendet werden.", ErrorType.TECHNICAL, Severity.ERROR),
	E7404(7404, "Das Aktenkonto existiert nicht (mehr) in diesem ePA-Aktensystem.", ErrorType.TECHNICAL, Severity.ERROR),
	W7405(7405, "Das Aktenkonto wurde bei diesem ePA-Aktensystem gekündigt, kann aber aktuell noch benutzt werden.", ErrorType.TECHNICAL, Severity.WARNING),
	/**
	 * The semicolon after the last constant is required because fields and methods follow. Any new
	 * constant goes before it, separated by a comma.
	 */
	W7406(7406, "Das Aktenkonto wurde bei diesem ePA-Aktensystem gekündigt und ist nur noch für einen Kontowechsel lesend zugreifbar.", ErrorType.TECHNICAL, Severity.WARNING);

	/**
	 * Built from two constants of this enum. This works because an enum's constants are created
	 * before its other static fields are initialised, so both references already exist here.
	 * Arrays.asList returns a fixed-size list: add and remove throw UnsupportedOperationException,
	 * while set replaces an element in place. Being protected, the list is visible within this
	 * package.
	 */
	protected static final List<ConError> GENERAL_ERRORS = Arrays.asList(E4000_SYNTAX, E4001_INTERNAL);

	/**
	 * Holds the code passed to the constructor. It is not a unique key, because two constants
	 * share 5501.
	 */
	private final int code;
	/**
	 * Holds the ErrorType passed to the constructor. Only its getValue() string leaves the enum,
	 * through getErrorType.
	 */
	private final ErrorType errorType;
	/**
	 * Holds the German message text exactly as written in the constant's declaration, including
	 * any literal {} or <Dokumentformat> markers.
	 */
	private final String errorText;
	/**
	 * Holds the Severity passed to the constructor. Like the error type, only its getValue()
	 * string is exposed, through getSeverity.
	 */
	private final Severity severity;

	/**
	 * Enum constructors are implicitly private and run once per constant during class
	 * initialisation. The parameter order, with the text before the type, differs from the field
	 * declaration order, but fields are matched by name, so the assignment order has no effect. No
	 * argument is checked. getErrorType and getSeverity call getValue() on the stored references,
	 * so any new constant must supply both an ErrorType and a Severity.
	 */
	ConError(int code, String errorText, ErrorType errorType, Severity severity) {
		this.code = code;
		this.errorType = errorType;
		this.errorText = errorText;
		this.severity = severity;
	}

	/**
	 * Returns the primitive code as declared, for example 4001 for E4001_INTERNAL. Because codes
	 * can repeat, equal codes do not prove the constants are the same.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns the string from ErrorType.getValue() rather than the ErrorType itself. Callers
	 * therefore compare strings, and whatever each ErrorType member maps to decides the result.
	 */
	public String getErrorType() {
		return errorType.getValue();
	}

	/**
	 * Returns the stored text unchanged. No formatting, trimming or placeholder substitution
	 * happens here.
	 */
	public String getErrorText() {
		return errorText;
	}

	/**
	 * Returns Severity.getValue() as a string, not the Severity object. As with getErrorType, the
	 * mapping lives in Severity, and the E or W name prefix plays no part.
	 */
	public String getSeverity() {
		return severity.getValue();
	}

	/**
	 * Satisfies ConErrorSource by presenting this single constant as a collection.
	 * Collections.singletonList returns an immutable list of size one, so add, remove and set
	 * throw UnsupportedOperationException. Callers that need to combine errors must copy the
	 * result into a mutable collection first.
	 */
	@Override
	public Collection<ConError> getErrors() {
		return Collections.singletonList(this);
	}
}
