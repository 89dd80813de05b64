/*
 * Converts Notfalldaten records between the JSON-side domain model and the XML binding
 * NFDDocument, in both directions. store takes the Notfalldaten out of an EHC and builds a fresh
 * NFDDocument through a chain of map helpers, each filling one section. It then marshals the
 * document and writes the result and a version string into the card's XMLDataset. parse goes the
 * other way: it unmarshals bytes into an NFDDocument, and the fill helpers copy each section that
 * is present into a Notfalldaten, replacing that section as a whole. Both directions share the
 * indication, address and communication converters and a set of enum lookups, while marshalling,
 * date conversion and dateFormat come from NfdConverter.
 */
package de.prinotor.puppetry.controller.nfd;

import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.nfd.json.AllergieUnvertraeglichkeit;
import de.prinotor.puppetry.domain.config.card.nfd.json.BAIArt;
import de.prinotor.puppetry.domain.config.card.nfd.json.BoolAsNumber;
import de.prinotor.puppetry.domain.config.card.nfd.json.Diagnose;
import de.prinotor.puppetry.domain.config.card.nfd.json.DiagnoseCodeSystem;
import de.prinotor.puppetry.domain.config.card.nfd.json.Diagnosesicherheit;
import de.prinotor.puppetry.domain.config.card.nfd.json.Gender;
import de.prinotor.puppetry.domain.config.card.nfd.json.Implantat;
import de.prinotor.puppetry.domain.config.card.nfd.json.Kommunikationsdaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.Kommunikationsstoerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.M;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDBefunddaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDBehandelnderArztInstitution;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDBenachrichtigungskontakt;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDFreiwilligeZusatzinformationen;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMAdresse;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMVersicherter;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMVersicherterEinwilligung;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMedikationseintrag;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.R;
import de.prinotor.puppetry.domain.config.card.nfd.json.Seitenlokalisation;
import de.prinotor.puppetry.domain.config.card.nfd.json.SonstigerHinweis;
import de.prinotor.puppetry.domain.config.card.nfd.json.Wirkstoff;
import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Adresse;
import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Versicherter;
import de.dranovia.ws.fa.nfds.nfd_document.v1.BesondereHinweise;
import de.dranovia.ws.fa.nfds.nfd_document.v1.BesondereHinweise.Implantate;
import de.dranovia.ws.fa.nfds.nfd_document.v1.BesondereHinweise.Kommunikationsstoerungen;
import de.dranovia.ws.fa.nfds.nfd_document.v1.BesondereHinweise.SonstigeHinweise;
import de.dranovia.ws.fa.nfds.nfd_document.v1.DIArzt;
import de.dranovia.ws.fa.nfds.nfd_document.v1.DIInstitution;
import de.dranovia.ws.fa.nfds.nfd_document.v1.DiagnoseIndikation;
import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDAdresse;
import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDDocument;
import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDKommunikationsdaten;
import de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDBefunddaten.AllergienUnvertraeglichkeiten;
import de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDBefunddaten.Diagnosen;
import de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDVersicherter;
import de.dranovia.ws.fa.nfds.nfd_document.v1.SignatureArzt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class holds only constants of its own. Each store builds its own NFDDocument and each parse
 * fills the object it is given, so nothing is carried from one call to the next apart from what
 * NfdConverter itself keeps, such as dateFormat.
 */
public class NotfalldatenXmlMapper extends NfdConverter {
	/**
	 * Namespace of the QNames for the two optional elements this class wraps itself in
	 * JAXBElement, Datum_Implantation and Entbindungstermin_Errechnet. It carries the v1.4 path,
	 * in line with the version string that store writes.
	 */
	private static final String NAMESPACE = "http://ws.dranovia.de/fa/nfds/NFD_Document/v1.4";
	private static final Logger LOG = LoggerFactory.getLogger(NotfalldatenXmlMapper.class);

	/**
	 * Version written into NFDVersion of every stored document. store writes the same literal into
	 * XMLDataset separately, so the two values are kept equal by hand.
	 */
	@Override
	protected String getVersion() {
		return "1.4.0";
	}

	/**
	 * Serialises the EHC's Notfalldaten into the XMLDataset of the same NFD details. The document
	 * is always built from scratch, so a section that is null in the JSON simply does not appear,
	 * and nothing from the earlier XML survives. The XMLDataset is created and attached on first
	 * use and updated in place afterwards.
	 */
	@Override
	public void store(EHC ehc) {
		// ehc, its Nfdm and its NfdDetails are dereferenced without checks, so all three must be
		// present before store is called.
		XMLDataset xmldata = ehc.getNfdm().getNfdDetails().getXmldata();
		Notfalldaten notfalldaten = ehc.getNfdm().getNfdDetails().getData();
		// A null Notfalldaten makes store a no-op: no document is built, and the existing
		// XMLDataset keeps its old row data and version.
		if (notfalldaten == null) return;
		
		NFDDocument nfdDocument = new NFDDocument();
		nfdDocument.setNFDVersion(getVersion());
		nfdDocument.setNotfalldaten(new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten());
		// ID and IDNFD are fixed values written on every store; they are not taken from the JSON
		// data.
		nfdDocument.getNotfalldaten().setID("ID1");
		nfdDocument.getNotfalldaten().setIDNFD("1.2.276.0.76.7.8");
		// The last-update date and time are stamped with the current clock on each store. The
		// LetzteAktualisierung fields of the JSON are not read here; only parse fills them, from
		// the document.
		nfdDocument.getNotfalldaten().setNFDLetzteAktualisierungDate(toXmlDate(new Date()));
		nfdDocument.getNotfalldaten().setNFDLetzteAktualisierungTime(toXmlTime(new Date()));

		// Each of these helpers returns without touching the document when its JSON section is
		// null, so the matching XML element stays unset.
		mapVersicherter(nfdDocument, notfalldaten);
		mapVersicherterEinwilligung(nfdDocument, notfalldaten);
		mapZusatzinformationen(nfdDocument, notfalldaten);
		mapMedikationseintraege(nfdDocument, notfalldaten);

		fillBefunddaten(nfdDocument, notfalldaten);

		// An empty SignatureArzt is attached on every store; this class produces no signature
		// content.
		nfdDocument.setSignatureArzt(new SignatureArzt());
		
		// On the first store the NFD details have no XMLDataset yet. The new one is attached to
		// the details before it is filled, so the details hold it afterwards.
		if (xmldata == null) {
			xmldata = new XMLDataset();
			ehc.getNfdm().getNfdDetails().setXmldata(xmldata);
		}
		// marshal receives the fully built document, and its result replaces any earlier row data.
		xmldata.setRowData(marshal(nfdDocument, NFDDocument.class));
		xmldata.setVersion("1.4.0");
	}

	/**
	 * This is the store overload; the fillBefunddaten with the reversed parameter types serves
	 * parse. Diagnoses and allergies are always handed over once findings exist, because their
	 * helpers skip null JSON lists themselves. BesondereHinweise is guarded here because
	 * mapBesondereHinweise dereferences its argument directly.
	 */
	private void fillBefunddaten(NFDDocument nfdDocument, Notfalldaten notfalldaten) {
		if (notfalldaten.getBefunddaten()!= null) {
			// The helpers below fill the lists returned by the new NFDBefunddaten's getters in
			// place; no list setter is called, so entries reach the document only through those
			// returned lists.
			nfdDocument.getNotfalldaten().setNFDBefunddaten(new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDBefunddaten());
			
			mapDiagnosen(notfalldaten.getBefunddaten().getDiagnosen(),
					nfdDocument.getNotfalldaten().getNFDBefunddaten().getDiagnosen());
			
			mapAllergien(notfalldaten.getBefunddaten().getAllergienUnvertraeglichkeiten(), 
					nfdDocument.getNotfalldaten().getNFDBefunddaten().getAllergienUnvertraeglichkeiten());
			
			if (notfalldaten.getBefunddaten().getBesondereHinweise()!= null) {
				nfdDocument.getNotfalldaten().getNFDBefunddaten().setBesondereHinweise(new BesondereHinweise());
				mapBesondereHinweise(notfalldaten.getBefunddaten().getBesondereHinweise(), 
						nfdDocument.getNotfalldaten().getNFDBefunddaten().getBesondereHinweise());
			}
		}
	}

	/**
	 * Both arguments must be non-null. Each sub-helper checks its own JSON part, so a
	 * BesondereHinweise whose parts are all null still produces an empty XML BesondereHinweise
	 * element.
	 */
	private void mapBesondereHinweise(de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson, BesondereHinweise hinweiseXml) {
		mapSchwangerschaft(hinweiseJson, hinweiseXml);
		mapImplantate(hinweiseJson.getImplantate(), hinweiseXml.getImplantate());
		mapKommunikationsstoerungen(hinweiseJson.getKommunikationsstoerungen(), hinweiseXml.getKommunikationsstoerungen());
		mapWeglaufgefaehrdung(hinweiseJson, hinweiseXml);
		mapSonstigeHinweise(hinweiseJson.getSonstigeHinweise(), hinweiseXml.getSonstigeHinweise());
	}

	/**
	 * A null JSON list leaves the XML list as it is. Otherwise the XML list is cleared and rebuilt
	 * with one entry per JSON entry, in the same order. The indication is converted only when
	 * present, while the text is copied even when null.
	 */
	private void mapSonstigeHinweise(
			List<SonstigerHinweis> sonstigeHinweiseJson, List<SonstigeHinweise> sonstigeHinweiseXml) {
		if (sonstigeHinweiseJson != null) {
			sonstigeHinweiseXml.clear();
			for (SonstigerHinweis sonstigerHinweisJson : sonstigeHinweiseJson) {
				SonstigeHinweise sonstigeHinweisXml = new SonstigeHinweise();
				if (sonstigerHinweisJson.getDiagnostiziertIndiziert() != null) {
					sonstigeHinweisXml.setDiagnostiziertIndiziert(toXmlIndikation(sonstigerHinweisJson.getDiagnostiziertIndiziert()));
				}
				sonstigeHinweisXml.setSonstigeHinweise(sonstigerHinweisJson.getSonstigeHinweise());
				sonstigeHinweiseXml.add(sonstigeHinweisXml);
			}
		}
	}

	/**
	 * Unlike Schwangerschaft, this flag is written as the BoolAsNumber's string value rather than
	 * as a boolean, and parse turns it back through toBoolAsNumber. Example: JSON TRUE is written
	 * as TRUE.getValue() and read back as TRUE. A null flag leaves the XML field unset, and parse
	 * then yields EMPTY, because a null string matches no constant.
	 */
	private void mapWeglaufgefaehrdung(
			de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson, BesondereHinweise hinweiseXml) {
		if (hinweiseJson.getWeglaufgefaehrdung() != null) {
			hinweiseXml.setWeglaufgefaehrdung(new BesondereHinweise.Weglaufgefaehrdung());
			if (hinweiseJson.getWeglaufgefaehrdung().getDiagnostiziertIndiziert() != null) {
				hinweiseXml.getWeglaufgefaehrdung().setDiagnostiziertIndiziert(toXmlIndikation(hinweiseJson.getWeglaufgefaehrdung().getDiagnostiziertIndiziert()));
			}
			if (hinweiseJson.getWeglaufgefaehrdung().getWeglaufgefaehrdung() != null) {
				hinweiseXml.getWeglaufgefaehrdung().setWeglaufgefaehrdung(hinweiseJson.getWeglaufgefaehrdung().getWeglaufgefaehrdung().getValue());
			}
			hinweiseXml.getWeglaufgefaehrdung().setWeglaufgefaehrdungErlaeuterung(hinweiseJson.getWeglaufgefaehrdung().getWeglaufgefaehrdungErlaeuterung());
		}
	}

	
	/**
	 * Same clear-and-rebuild pattern as mapSonstigeHinweise. The order is kept, and an empty but
	 * non-null JSON list empties the XML list.
	 */
	private void mapKommunikationsstoerungen(
			List<Kommunikationsstoerung> kommunikationsstoerungenJson, List<Kommunikationsstoerungen> kommunikationsstoerungenXml) {
		if (kommunikationsstoerungenJson!= null) {
			kommunikationsstoerungenXml.clear();
			for (Kommunikationsstoerung kommunikationsstoerung : kommunikationsstoerungenJson) {
				Kommunikationsstoerungen kst = new Kommunikationsstoerungen();
				if (kommunikationsstoerung.getDiagnostiziertIndiziert() != null) {
					kst.setDiagnostiziertIndiziert(toXmlIndikation(kommunikationsstoerung.getDiagnostiziertIndiziert()));
				}
				kst.setKommunikationsstoerung(kommunikationsstoerung.getKommunikationsstoerung());
				kommunikationsstoerungenXml.add(kst);
			}
		}
	}

	/**
	 * The implantation date is formatted with the inherited dateFormat and wrapped as the optional
	 * Datum_Implantation element in NAMESPACE; parse reads it back through parseDate. A null date
	 * creates no element at all, so the optional element is omitted rather than written empty.
	 * Implantate and Typenbezeichnung are copied even when null.
	 */
	private void mapImplantate(
			List<Implantat> implantateJson, List<Implantate> implantateXml) {
		if (implantateJson != null) {
			implantateXml.clear();
			for (Implantat implantat : implantateJson) {
				Implantate implantateXmlval = new Implantate();
				if (implantat.getDatumImplantation() != null) {
					String date = formatDate(implantat.getDatumImplantation());
					implantateXmlval.setDatumImplantation(
							new JAXBElement<>(new QName(NAMESPACE, "Datum_Implantation"), String.class, date));
				}
				if (implantat.getDiagnostiziertIndiziert() != null) {
					implantateXmlval.setDiagnostiziertIndiziert(toXmlIndikation(implantat.getDiagnostiziertIndiziert()));
				}
				implantateXmlval.setImplantate(implantat.getImplantate());
				implantateXmlval.setTypenbezeichnung(implantat.getTypenbezeichnung());
				implantateXml.add(implantateXmlval);
			}
		}
	}

	/**
	 * The XML flag is a boolean that is true only when the JSON BoolAsNumber's value equals "1".
	 * parse turns true into BoolAsNumber.TRUE and false into FALSE, so any JSON value other than
	 * "1" comes back from a round trip as FALSE. A null flag leaves the XML boolean unset.
	 */
	private void mapSchwangerschaft(
			de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson, BesondereHinweise hinweiseXml) {
		if (hinweiseJson.getSchwangerschaft()!= null) {
			hinweiseXml.setSchwangerschaft(new BesondereHinweise.Schwangerschaft());
			if (hinweiseJson.getSchwangerschaft().getSchwangerschaft() != null) {
				hinweiseXml.getSchwangerschaft().setSchwangerschaft(hinweiseJson.getSchwangerschaft().getSchwangerschaft().getValue().equals("1"));
			}
			if (hinweiseJson.getSchwangerschaft().getDiagnostiziertIndiziert() != null) {
				hinweiseXml.getSchwangerschaft().setDiagnostiziertIndiziert(toXmlIndikation(hinweiseJson.getSchwangerschaft().getDiagnostiziertIndiziert()));
			}
			if (hinweiseJson.getSchwangerschaft().getEntbindungsterminErrechnet() != null) {
				// The date is converted with the inherited toXmlDate and wrapped as the optional
				// Entbindungstermin_Errechnet element. A null date omits the element, and parse
				// checks isSetEntbindungsterminErrechnet before unwrapping it.
				XMLGregorianCalendar termin = toXmlDate(hinweiseJson.getSchwangerschaft().getEntbindungsterminErrechnet());
				hinweiseXml.getSchwangerschaft().setEntbindungsterminErrechnet(
						new JAXBElement<>(new QName(NAMESPACE, "Entbindungstermin_Errechnet"), XMLGregorianCalendar.class, termin));
			}
		}
	}

	/**
	 * Reaktion and Substanz are copied as they are, null included; only the indication goes
	 * through a converter. The entries keep their JSON order.
	 */
	private void mapAllergien(List<AllergieUnvertraeglichkeit> allergienUnvertraeglichkeitenJson, 
			List<AllergienUnvertraeglichkeiten> allergienUnvertraeglichkeitenXml) {
		if (allergienUnvertraeglichkeitenJson != null) {
			allergienUnvertraeglichkeitenXml.clear();
			for (AllergieUnvertraeglichkeit auj : allergienUnvertraeglichkeitenJson) {
				AllergienUnvertraeglichkeiten auxml = new AllergienUnvertraeglichkeiten();
				auxml.setReaktion(auj.getReaktion());
				auxml.setSubstanz(auj.getSubstanz());
				if (auj.getDiagnostiziertIndiziert()!=null) {
					auxml.setDiagnostiziertIndiziert(toXmlIndikation(auj.getDiagnostiziertIndiziert()));
				}
				allergienUnvertraeglichkeitenXml.add(auxml);
			}
		}
	}

	/**
	 * DiagnoseZeitpunkt is written as a string through formatDate, and Diagnosesicherheit and
	 * Seitenlokalisation as their enum values. On parse those two values go through lookups that
	 * return EMPTY for a missing value, so a diagnosis stored with a null Diagnosesicherheit reads
	 * back with EMPTY rather than null.
	 */
	private void mapDiagnosen(List<Diagnose> diagnoseJsons, List<Diagnosen> diagnosenXmls) {
		if (diagnoseJsons != null) {
			diagnosenXmls.clear();
			for (Diagnose diagnoseJson : diagnoseJsons) {
				Diagnosen diagnoseXml = new Diagnosen();
				diagnoseXml.setDiagnoseCode(diagnoseJson.getDiagnoseCode());
				if (diagnoseJson.getDiagnoseCodeSystem() != null) {
					// The nested code-system object is created only when the JSON one exists; its
					// two fields are copied even when null.
					diagnoseXml.setDiagnoseCodeSystem(new Diagnosen.DiagnoseCodeSystem());
					diagnoseXml.getDiagnoseCodeSystem().setDCVersion(diagnoseJson.getDiagnoseCodeSystem().getDcVersion());
					diagnoseXml.getDiagnoseCodeSystem().setKennzeichenCodeSystem(
							diagnoseJson.getDiagnoseCodeSystem().getKennzeichenCodeSystem());
				}
				diagnoseXml.setDiagnoseText(diagnoseJson.getDiagnoseText());
				if (diagnoseJson.getDiagnoseZeitpunkt() != null) {
					diagnoseXml.setDiagnoseZeitpunkt(formatDate(diagnoseJson.getDiagnoseZeitpunkt()));
				}
				if (diagnoseJson.getDiagnosesicherheit() != null) {
					diagnoseXml.setDiagnosesicherheit(diagnoseJson.getDiagnosesicherheit().getValue());
				}
				if (diagnoseJson.getSeitenlokalisation() != null) {
					diagnoseXml.setSeitenlokalisation(diagnoseJson.getSeitenlokalisation().getValue());
				}
				if (diagnoseJson.getDiagnostiziertIndiziert() != null) {
					diagnoseXml.setDiagnostiziertIndiziert(toXmlIndikation(diagnoseJson.getDiagnostiziertIndiziert()));
				}
				diagnosenXmls.add(diagnoseXml);
			}
		}
	}

	/**
	 * Each JSON entry becomes one XML entry, in the same order. R and M are created only when they
	 * are present in the JSON. Inside M, P is the only field guarded by a null check before
	 * copying; every other field goes straight to its setter, whether it is null or not.
	 */
	private void mapMedikationseintraege(NFDDocument nfdDocument, Notfalldaten notfalldaten) {
		if (notfalldaten.getMedikationseintrag()!= null) {
			// The XML list is cleared first, so the entries match the JSON list exactly; in a
			// freshly built document the list is already empty.
			nfdDocument.getNotfalldaten().getNFDMedikationseintrag().clear();
			for (NFDMedikationseintrag nfdMedikationseintrag : notfalldaten.getMedikationseintrag()) {
				de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag nfdMedikamenteintrag = 
						new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag();
				if (nfdMedikationseintrag.getDiagnostiziertIndiziert() != null) {
					nfdMedikamenteintrag.setDiagnostiziertIndiziert(toXmlIndikation(nfdMedikationseintrag.getDiagnostiziertIndiziert()));
				}
				if (nfdMedikationseintrag.getR() != null) {
					nfdMedikamenteintrag.setR(new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag.R());
					nfdMedikamenteintrag.getR().setT(nfdMedikationseintrag.getR().getT());
				}
				if (nfdMedikationseintrag.getM() != null) {
					nfdMedikamenteintrag.setM(new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag.M());
					if (nfdMedikationseintrag.getM().getP() != null) {
						nfdMedikamenteintrag.getM().setP(nfdMedikationseintrag.getM().getP());
					}
					nfdMedikamenteintrag.getM().setPs(nfdMedikationseintrag.getM().getPs());
					nfdMedikamenteintrag.getM().setA(nfdMedikationseintrag.getM().getA());
					nfdMedikamenteintrag.getM().setF(nfdMedikationseintrag.getM().getF());
					nfdMedikamenteintrag.getM().setFs(nfdMedikationseintrag.getM().getFs());
					nfdMedikamenteintrag.getM().setFd(nfdMedikationseintrag.getM().getFd());
					nfdMedikamenteintrag.getM().setM(nfdMedikationseintrag.getM().getM());
					nfdMedikamenteintrag.getM().setD(nfdMedikationseintrag.getM().getD());
					nfdMedikamenteintrag.getM().setV(nfdMedikationseintrag.getM().getV());
					nfdMedikamenteintrag.getM().setH(nfdMedikationseintrag.getM().getH());
					nfdMedikamenteintrag.getM().setT(nfdMedikationseintrag.getM().getT());
					nfdMedikamenteintrag.getM().setDu(nfdMedikationseintrag.getM().getDu());
					nfdMedikamenteintrag.getM().setDus(nfdMedikationseintrag.getM().getDus());
					nfdMedikamenteintrag.getM().setDud(nfdMedikationseintrag.getM().getDud());
					nfdMedikamenteintrag.getM().setI(nfdMedikationseintrag.getM().getI());
					// A null W list leaves the new M's W list untouched. A non-null one, even an
					// empty one, is cleared and rebuilt, copying Gwe, S and W from each Wirkstoff.
					if (nfdMedikationseintrag.getM().getW() != null) {
						nfdMedikamenteintrag.getM().getW().clear();
						for (Wirkstoff wirkstoff : nfdMedikationseintrag.getM().getW()) {
							de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag.M.W wirk = new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag.M.W();
							wirk.setGwe(wirkstoff.getGwe());
							wirk.setS(wirkstoff.getS());
							wirk.setW(wirkstoff.getW());
							nfdMedikamenteintrag.getM().getW().add(wirk);
						}
					}
				}
				nfdDocument.getNotfalldaten().getNFDMedikationseintrag().add(nfdMedikamenteintrag);
			}
		}
		
	}
	
	/**
	 * Returns null for null input, and an indication without DIArt when the art is null. Otherwise
	 * DIArt is the art's string value, and for Arzt or Institution the nested DIArzt or
	 * DIInstitution is added only when name, ort and FachGebietAbteilung are all non-null.
	 * Example: art Arzt with name and ort but a null FachGebietAbteilung gives DIArt alone, and
	 * parse then restores art Arzt with all three fields null. Any other art, such as EMPTY, also
	 * yields DIArt alone.
	 */
	private DiagnoseIndikation toXmlIndikation(de.prinotor.puppetry.domain.config.card.nfd.json.DiagnoseIndikation indikationJson) {
		if (indikationJson == null) return null;
		DiagnoseIndikation indikation = new DiagnoseIndikation();
		if (indikationJson.getArt() == null) {
			return indikation;
		}
		indikation.setDIArt(indikationJson.getArt().getValue());
		// Arzt and Institution are distinct constants, so at most one of the two blocks below
		// runs.
		if (indikationJson.getArt().equals(BAIArt.Arzt)) {
			if (   indikationJson.getName()         != null
			    && indikationJson.getOrt()          != null 
			    && indikationJson.getFachGebietAbteilung() != null) {
				indikation.setDIArzt(new DIArzt());
				indikation.getDIArzt().setDIArztName(indikationJson.getName());
				indikation.getDIArzt().setDIArztOrt(indikationJson.getOrt());
				indikation.getDIArzt().setDIArztFachgebiet(indikationJson.getFachGebietAbteilung());
			}
		}
		if (indikationJson.getArt().equals(BAIArt.Institution)) {
			if (   indikationJson.getName()         != null
			    && indikationJson.getOrt()          != null 
			    && indikationJson.getFachGebietAbteilung() != null) {
				indikation.setDIInstitution(new DIInstitution());
				indikation.getDIInstitution().setDIInstitutionName(indikationJson.getName());
				indikation.getDIInstitution().setDIInstitutionOrt(indikationJson.getOrt());
				indikation.getDIInstitution().setDIInstitutionFachabteilung(indikationJson.getFachGebietAbteilung());
			}
		}
		return indikation;
	}


	/**
	 * The XML section is created only when both the wrapper and its text are non-null, so a
	 * wrapper with null text produces no element. parse, by contrast, creates the JSON wrapper
	 * whenever the XML element exists.
	 */
	private void mapZusatzinformationen(NFDDocument nfdDocument, Notfalldaten notfalldaten) {
		if (   notfalldaten.getFreiwilligeZusatzinformationen() != null
			&& notfalldaten.getFreiwilligeZusatzinformationen().getFreiwilligeZusatzinformationen()!= null) {
			nfdDocument.getNotfalldaten().setNFDFreiwilligeZusatzinformationen(new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDFreiwilligeZusatzinformationen());
			nfdDocument.getNotfalldaten().getNFDFreiwilligeZusatzinformationen().setFreiwilligeZusatzinformationen(
					notfalldaten.getFreiwilligeZusatzinformationen().getFreiwilligeZusatzinformationen());
		}
	}

	/**
	 * The doctor's names are copied even when null. The NFDAdresse wrapper with its inner common
	 * Adresse is built only when the JSON address exists, and each of the six address fields is
	 * copied as it is. On parse, toJsonAdresse undoes exactly this nesting.
	 */
	private void mapVersicherterEinwilligung(NFDDocument nfdDocument, Notfalldaten notfalldaten) {
		if (notfalldaten.getVersicherterEinwilligung() != null) {
			nfdDocument.getNotfalldaten().setNFDVersicherterEinwilligung(new de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDVersicherterEinwilligung());
			nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().setNFDVEArztVorname(
					notfalldaten.getVersicherterEinwilligung().getArztVorname());
			nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().setNFDVEArztNachname(
					notfalldaten.getVersicherterEinwilligung().getArztNachname());
			if (notfalldaten.getVersicherterEinwilligung().getAdresse()!=null) {
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().setNFDVEAdresse(new NFDAdresse());
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().getNFDVEAdresse().setAdresse(new Adresse());
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().getNFDVEAdresse().getAdresse().setStrasse(
						notfalldaten.getVersicherterEinwilligung().getAdresse().getStrasse());
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().getNFDVEAdresse().getAdresse().setHausnummer(
						notfalldaten.getVersicherterEinwilligung().getAdresse().getHausnummer());
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().getNFDVEAdresse().getAdresse().setPostleitzahl(
						notfalldaten.getVersicherterEinwilligung().getAdresse().getPostleitzahl());
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().getNFDVEAdresse().getAdresse().setOrt(
						notfalldaten.getVersicherterEinwilligung().getAdresse().getOrt());
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().getNFDVEAdresse().getAdresse().setAnschriftenzusatz(
						notfalldaten.getVersicherterEinwilligung().getAdresse().getAnschriftenzusatz());
				nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung().getNFDVEAdresse().getAdresse().setWohnsitzlaendercode(
						notfalldaten.getVersicherterEinwilligung().getAdresse().getWohnsitzlaendercode());
			}
		}
	}

	/**
	 * NFDVersicherter is created whenever the JSON part exists, even if every sub-part is null.
	 * The two list helpers called here have no null check of their own, which is why their null
	 * tests sit in this method; they fill the lists that the new NFDVersicherter returns.
	 */
	private void mapVersicherter(NFDDocument nfdDocument, Notfalldaten notfalldaten) {
		if (notfalldaten.getVersicherter() != null) {
			nfdDocument.getNotfalldaten().setNFDVersicherter(new NFDVersicherter());
			
			if (notfalldaten.getVersicherter().getVersicherter() != null) {
				nfdDocument.getNotfalldaten().getNFDVersicherter().setVersicherter(new Versicherter());
				mapVersicherte(notfalldaten.getVersicherter().getVersicherter(),
						nfdDocument.getNotfalldaten().getNFDVersicherter().getVersicherter());
			}
			if (notfalldaten.getVersicherter().getBenachrichtigungskontakt() != null) {
				nfdDocument.getNotfalldaten().getNFDVersicherter().setNFDBenachrichtigungskontakt(
						new NFDVersicherter.NFDBenachrichtigungskontakt());
				mapBenachrichtigungskontakt(notfalldaten.getVersicherter().getBenachrichtigungskontakt(),
						nfdDocument.getNotfalldaten().getNFDVersicherter().getNFDBenachrichtigungskontakt());
			}
			if (notfalldaten.getVersicherter().getVersicherterKommunikation() != null) {
				mapVersichererKommunikation(notfalldaten.getVersicherter().getVersicherterKommunikation(), 
						nfdDocument.getNotfalldaten().getNFDVersicherter().getNFDVersicherterKommunikation());
			}
			if (notfalldaten.getVersicherter().getBehandelnderArztInstitution() != null) {
				mapBehandelndeArztInstitutionen(notfalldaten.getVersicherter().getBehandelnderArztInstitution(), 
						nfdDocument.getNotfalldaten().getNFDVersicherter().getNFDBehandelnderArztInstitution());
			}
		}
	}

	/**
	 * The JSON list must be non-null, and its entries keep their order. BAIArt is written as the
	 * enum's value or left null. The address is nested in NFDAdresse and Adresse, as in the
	 * consent section. Each Kommunikationsdaten entry goes through toXmlKommunikationsdaten, so a
	 * null entry becomes a null element in the XML list.
	 */
	private void mapBehandelndeArztInstitutionen(List<NFDBehandelnderArztInstitution> behandelnderArztInstitutionJson, 
			List<NFDVersicherter.NFDBehandelnderArztInstitution> behandelnderArztInstitutionXml) {
		behandelnderArztInstitutionXml.clear();
		for (NFDBehandelnderArztInstitution baiJson : behandelnderArztInstitutionJson) {
			NFDVersicherter.NFDBehandelnderArztInstitution baiXml = 
					new NFDVersicherter.NFDBehandelnderArztInstitution();
			baiXml.setBAIArt(baiJson.getArt() != null ? baiJson.getArt().getValue() : null);
			if (baiJson.getAdresse() != null) {
				baiXml.setNFDBAIAdresse(new NFDAdresse());
				baiXml.getNFDBAIAdresse().setAdresse(new Adresse());
				baiXml.getNFDBAIAdresse().getAdresse().setStrasse(baiJson.getAdresse().getStrasse());
				baiXml.getNFDBAIAdresse().getAdresse().setHausnummer(baiJson.getAdresse().getHausnummer());
				baiXml.getNFDBAIAdresse().getAdresse().setPostleitzahl(baiJson.getAdresse().getPostleitzahl());
				baiXml.getNFDBAIAdresse().getAdresse().setOrt(baiJson.getAdresse().getOrt());
				baiXml.getNFDBAIAdresse().getAdresse().setAnschriftenzusatz(baiJson.getAdresse().getAnschriftenzusatz());
				baiXml.getNFDBAIAdresse().getAdresse().setWohnsitzlaendercode(baiJson.getAdresse().getWohnsitzlaendercode());
			}
			baiXml.setNFDBAIArztBezeichnung(baiJson.getArztBezeichnung());
			baiXml.setNFDBAIInstitutionBezeichnung(baiJson.getInstitutionBezeichnung());
			baiXml.setNFDBAIArztVorname(baiJson.getArztVorname());
			baiXml.setNFDBAIArztNachname(baiJson.getArztNachname());
			if (baiJson.getKommunikation() != null) {
				baiXml.getNFDBAIKommunikation().clear();
				for (Kommunikationsdaten kdaten: baiJson.getKommunikation()) {
					baiXml.getNFDBAIKommunikation().add(toXmlKommunikationsdaten(kdaten));
				}
			}
			behandelnderArztInstitutionXml.add(baiXml);
		}
	}

	/**
	 * Called only with a non-null list. The XML list is cleared and gets one converted entry per
	 * JSON entry; a null entry is added as a null.
	 */
	private void mapVersichererKommunikation(List<Kommunikationsdaten> kommunikationJson,
			List<NFDKommunikationsdaten> kommunikationXml) {
		kommunikationXml.clear();
		for (Kommunikationsdaten kj: kommunikationJson) {
			NFDKommunikationsdaten kx = toXmlKommunikationsdaten(kj);
			kommunikationXml.add(kx);
		}
	}

	/**
	 * Fills the contact object that mapVersicherter has just created. Bezeichnung and both names
	 * are copied even when null, and the communication list is rebuilt only when the JSON list is
	 * non-null.
	 */
	private void mapBenachrichtigungskontakt(NFDBenachrichtigungskontakt benachrichtigungskontaktJson,
			NFDVersicherter.NFDBenachrichtigungskontakt benachrichtigungskontaktXml) {
		benachrichtigungskontaktXml.setNFDBKBezeichnung(benachrichtigungskontaktJson.getBezeichnung());
		benachrichtigungskontaktXml.setNFDBKVorname(benachrichtigungskontaktJson.getVorname());
		benachrichtigungskontaktXml.setNFDBKNachname(benachrichtigungskontaktJson.getNachname());
		if (benachrichtigungskontaktJson.getKommunikation() != null) {
			List<NFDKommunikationsdaten> kxList = benachrichtigungskontaktXml.getNFDBKKommunikation();
			kxList.clear();
			for (Kommunikationsdaten kj: benachrichtigungskontaktJson.getKommunikation()) {
				NFDKommunikationsdaten kx = toXmlKommunikationsdaten(kj);
				kxList.add(kx);
			}
		}
	}

	/**
	 * A non-null input always gets an inner common Kommunikationsdaten, with telephone, fax and
	 * e-mail copied even when null. On parse, toJsonKommunikationsdaten returns null when that
	 * inner object is not set.
	 */
	private NFDKommunikationsdaten toXmlKommunikationsdaten(Kommunikationsdaten kj) {
		if (kj == null) return null;
		NFDKommunikationsdaten kx = new NFDKommunikationsdaten();
		kx.setKommunikationsdaten(new de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Kommunikationsdaten());
		kx.getKommunikationsdaten().setTelefonnummer(kj.getTelefonnummer());
		kx.getKommunikationsdaten().setFaxnummer(kj.getFaxnummer());
		kx.getKommunikationsdaten().setEMail(kj.geteMail());
		return kx;
	}

	/**
	 * Geschlecht becomes the Gender enum's value or null, and on parse toGender maps a null back
	 * to EMPTY. Geburtsdatum is formatted with dateFormat directly, with the same null handling as
	 * formatDate, and parseDate reverses it. The other six fields are plain copies.
	 */
	private void mapVersicherte(
			de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter versicherterJson,
			Versicherter versicherterXml) {
		versicherterXml.setVorname(versicherterJson.getVorname());
		versicherterXml.setNachname(versicherterJson.getNachname());
		versicherterXml.setGeschlecht(versicherterJson.getGeschlecht() != null ? versicherterJson.getGeschlecht().getValue() : null);
		versicherterXml.setGeburtsdatum(versicherterJson.getGeburtsdatum() != null ? dateFormat.format(versicherterJson.getGeburtsdatum()) : null);
		versicherterXml.setNamenszusatz(versicherterJson.getNamenszusatz());
		versicherterXml.setTitel(versicherterJson.getTitel());
		versicherterXml.setVersichertenID(versicherterJson.getVersichertenID());
		versicherterXml.setVorsatzwort(versicherterJson.getVorsatzwort());
	}

	/**
	 * Fills a Notfalldaten from XML bytes. A top-level section is replaced only when the XML has
	 * it; a section missing from the XML keeps whatever the existing object held, so parse merges
	 * per section rather than resetting the whole object.
	 */
	@Override
	public void parse(byte[] data, Notfalldaten existing) {
		// A null result from the inherited unmarshal ends parse and leaves existing unchanged.
		NFDDocument nfdDocument = unmarshal(data, NFDDocument.class);
		if (nfdDocument == null) return;
		Notfalldaten notfalldaten = existing;
		// When no target is given, a new object with the fixed id "identifier" receives the data
		// instead.
		if (notfalldaten == null) {
			notfalldaten = new Notfalldaten();
			notfalldaten.setId("identifier");
		}
		// The last-update time and date are converted separately with the inherited toDate and
		// stored in two fields.
		notfalldaten.setLetzteAktualisierungTime(toDate(nfdDocument.getNotfalldaten().getNFDLetzteAktualisierungTime()));
		notfalldaten.setLetzteAktualisierungDate(toDate(nfdDocument.getNotfalldaten().getNFDLetzteAktualisierungDate()));
		// Each fill helper checks the XML part it receives for null, and only then replaces the
		// matching JSON section.
		if (nfdDocument.isSetNotfalldaten()) {
			
			// Befunddaten
			fillBefunddaten(notfalldaten, nfdDocument.getNotfalldaten().getNFDBefunddaten());
			fillZusatzinformationen(notfalldaten, nfdDocument.getNotfalldaten().getNFDFreiwilligeZusatzinformationen());
			fillMedikationseintraege(notfalldaten, nfdDocument.getNotfalldaten().getNFDMedikationseintrag());
			fillVersicherter(notfalldaten, nfdDocument.getNotfalldaten().getNFDVersicherter());
			fillVersicherterEinwilligung(notfalldaten,nfdDocument.getNotfalldaten().getNFDVersicherterEinwilligung());
		}
	}

	/**
	 * A new JSON list is built, so allergies held by an existing object are dropped whenever the
	 * XML list is non-null, even when it is empty.
	 */
	private void fillAllergien(NFDBefunddaten befunddaten,
			List<AllergienUnvertraeglichkeiten> allergieXmlList) {
		if (allergieXmlList != null) {
			befunddaten.setAllergienUnvertraeglichkeiten(new ArrayList<>());
			for (AllergienUnvertraeglichkeiten allergieXml : allergieXmlList) {
				AllergieUnvertraeglichkeit allergieJson = new AllergieUnvertraeglichkeit();
				allergieJson.setReaktion(allergieXml.getReaktion());
				allergieJson.setSubstanz(allergieXml.getSubstanz());
				allergieJson.setDiagnostiziertIndiziert(toJsonIndikation(allergieXml.getDiagnostiziertIndiziert()));
				befunddaten.getAllergienUnvertraeglichkeiten().add(allergieJson);
			}
		}
	}

	/**
	 * Replaces the findings section as a whole with a new NFDBefunddaten. The sub-helpers fill
	 * BesondereHinweise, allergies and diagnoses, each only when its XML part is non-null, so
	 * absent parts stay null and nothing from the previous findings survives.
	 */
	private void fillBefunddaten(Notfalldaten notfalldaten, de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDBefunddaten befunddatenXml) {
		if (befunddatenXml != null) {
			notfalldaten.setBefunddaten(new NFDBefunddaten());
			fillBesondereHinweise(notfalldaten.getBefunddaten(), befunddatenXml.getBesondereHinweise());
			fillAllergien(notfalldaten.getBefunddaten(), befunddatenXml.getAllergienUnvertraeglichkeiten());
			fillDiagnosen(notfalldaten.getBefunddaten(), befunddatenXml.getDiagnosen());
		}
	}

	/**
	 * Builds a new BesondereHinweise and lets each sub-helper fill one part; each sub-helper
	 * guards against its own null input.
	 */
	private void fillBesondereHinweise(NFDBefunddaten befunddaten, BesondereHinweise besondereHinweiseXml) {
		if (besondereHinweiseXml != null) {
			befunddaten.setBesondereHinweise(new de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise());
			fillSchwangerschaft(befunddaten.getBesondereHinweise(), besondereHinweiseXml.getSchwangerschaft());
			fillKommunikationsstoerungen(befunddaten.getBesondereHinweise(), besondereHinweiseXml.getKommunikationsstoerungen());
			fillWeglaufgefaehrdung(befunddaten.getBesondereHinweise(), besondereHinweiseXml.getWeglaufgefaehrdung());
			fillSonstigeHinweise(befunddaten.getBesondereHinweise(), besondereHinweiseXml.getSonstigeHinweise());
			fillImplantate(befunddaten.getBesondereHinweise(), besondereHinweiseXml.getImplantate());
		}
	}

	/**
	 * DiagnoseZeitpunkt goes through parseDate. Diagnosesicherheit and Seitenlokalisation are
	 * looked up by value, so a null or unknown string gives EMPTY. The code-system object is
	 * created only when the XML reports it as set.
	 */
	private void fillDiagnosen(NFDBefunddaten befunddaten, List<Diagnosen> diagnosenXml) {
		if (diagnosenXml != null) {
			befunddaten.setDiagnosen(new ArrayList<>());
			for (Diagnosen diagnose : diagnosenXml) {
				Diagnose jsonDiagnose = new Diagnose();
				jsonDiagnose.setDiagnoseCode(diagnose.getDiagnoseCode());
				jsonDiagnose.setDiagnoseText(diagnose.getDiagnoseText());
				jsonDiagnose.setDiagnoseZeitpunkt(parseDate(diagnose.getDiagnoseZeitpunkt()));
				jsonDiagnose.setDiagnosesicherheit(toDiagnosesicherheit(diagnose.getDiagnosesicherheit()));
				jsonDiagnose.setSeitenlokalisation(toSeitenlokalisation(diagnose.getSeitenlokalisation()));
				if (diagnose.isSetDiagnoseCodeSystem()) {
					jsonDiagnose.setDiagnoseCodeSystem(new DiagnoseCodeSystem());
					jsonDiagnose.getDiagnoseCodeSystem().setDcVersion(
							diagnose.getDiagnoseCodeSystem().getDCVersion());
					jsonDiagnose.getDiagnoseCodeSystem().setKennzeichenCodeSystem(
							diagnose.getDiagnoseCodeSystem().getKennzeichenCodeSystem());
				}
				jsonDiagnose.setDiagnostiziertIndiziert(toJsonIndikation(diagnose.getDiagnostiziertIndiziert()));
				befunddaten.getDiagnosen().add(jsonDiagnose);
			}
		}
	}

	/**
	 * Creates the JSON wrapper whenever the XML element exists, copying its text even when that
	 * text is null.
	 */
	private void fillZusatzinformationen(Notfalldaten notfalldaten,
			de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDFreiwilligeZusatzinformationen zusatzinformationenXml) {
		if (zusatzinformationenXml != null) {
			notfalldaten.setFreiwilligeZusatzinformationen(new NFDFreiwilligeZusatzinformationen());
			notfalldaten.getFreiwilligeZusatzinformationen().setFreiwilligeZusatzinformationen(
					zusatzinformationenXml.getFreiwilligeZusatzinformationen());
		}
	}

	/**
	 * The implantation date is unwrapped from its JAXBElement only when it is set, then parsed
	 * with parseDate; otherwise it stays null in the JSON.
	 */
	private void fillImplantate(de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson,
			List<Implantate> implantateXml) {
		if (implantateXml != null) {
			hinweiseJson.setImplantate(new ArrayList<>());
			for (Implantate implantat : implantateXml) {
				Implantat implantatJson = new Implantat();
				if (implantat.isSetDatumImplantation()) {
					implantatJson.setDatumImplantation(parseDate(implantat.getDatumImplantation().getValue()));
				}
				implantatJson.setImplantate(implantat.getImplantate());
				implantatJson.setTypenbezeichnung(implantat.getTypenbezeichnung());
				implantatJson.setDiagnostiziertIndiziert(toJsonIndikation(implantat.getDiagnostiziertIndiziert()));
				hinweiseJson.getImplantate().add(implantatJson);
			}
		}
	}

	private void fillKommunikationsstoerungen(de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson,
			List<Kommunikationsstoerungen> kommunikationsstoerungenXml) {
		if (kommunikationsstoerungenXml != null) {
			// The initial capacity of 3 only sizes the new ArrayList; more entries simply grow it.
			// The same holds for the other lists created with 3 in this class.
			hinweiseJson.setKommunikationsstoerungen(new ArrayList<>(3));
			for (Kommunikationsstoerungen kommunikationsstoerung : kommunikationsstoerungenXml) {
				Kommunikationsstoerung ks = new Kommunikationsstoerung();
				ks.setDiagnostiziertIndiziert(toJsonIndikation(kommunikationsstoerung.getDiagnostiziertIndiziert()));
				ks.setKommunikationsstoerung(kommunikationsstoerung.getKommunikationsstoerung());
				hinweiseJson.getKommunikationsstoerungen().add(ks);
			}
		}
	}

	/**
	 * Builds a new medication list with one JSON entry per XML entry, in the same order. R and M
	 * are created only when isSetR and isSetM report them present, and W is rebuilt only when
	 * isSetW holds. The indication is converted for every entry, and a null indication gives null.
	 */
	private void fillMedikationseintraege(Notfalldaten notfalldaten,
			List<de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag> medikationseintragXml) {
		if (medikationseintragXml != null) {
			notfalldaten.setMedikationseintrag(new ArrayList<>());
			for (de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag meXml : medikationseintragXml) {
				NFDMedikationseintrag meJson = new NFDMedikationseintrag();
				meJson.setDiagnostiziertIndiziert(toJsonIndikation(meXml.getDiagnostiziertIndiziert()));
				if (meXml.isSetR()) {
					meJson.setR(new R());
					meJson.getR().setT(meXml.getR().getT());
				}
				if (meXml.isSetM()) {
					meJson.setM(new M());
					meJson.getM().setP(meXml.getM().isSetP() ? meXml.getM().getP() : null);
					// P, Ps, Fs and Dus are read only when set and left null otherwise. The remaining
					// fields are copied as the getters return them.
					meJson.getM().setPs(meXml.getM().isSetPs() ? meXml.getM().getPs() : null);
					meJson.getM().setA(meXml.getM().getA());
					meJson.getM().setF(meXml.getM().getF());
					meJson.getM().setFs(meXml.getM().isSetFs() ? meXml.getM().getFs() : null);
					meJson.getM().setFd(meXml.getM().getFd());
					meJson.getM().setM(meXml.getM().getM());
					meJson.getM().setD(meXml.getM().getD());
					meJson.getM().setV(meXml.getM().getV());
					meJson.getM().setH(meXml.getM().getH());
					meJson.getM().setT(meXml.getM().getT());
					meJson.getM().setDu(meXml.getM().getDu());
					meJson.getM().setDus(meXml.getM().isSetDus() ? meXml.getM().getDus() : null);
					meJson.getM().setDud(meXml.getM().getDud());
					meJson.getM().setI(meXml.getM().getI());
					if (meXml.getM().isSetW()) {
						meJson.getM().setW(new ArrayList<>());
						for (de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDMedikationseintrag.M.W wXml : meXml.getM().getW()) {
							Wirkstoff w = new Wirkstoff();
							w.setGwe(wXml.getGwe());
							w.setS(wXml.getS());
							w.setW(wXml.getW());
							meJson.getM().getW().add(w);
						}
					}
					
				}
				notfalldaten.getMedikationseintrag().add(meJson);
			}
		}
	}

	/**
	 * The XML boolean maps only to TRUE or FALSE, never to EMPTY. The due date is unwrapped and
	 * converted with toDate only when its element is set, and left null otherwise.
	 */
	private void fillSchwangerschaft(de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson,
			BesondereHinweise.Schwangerschaft schwangerschaftXml) {
		if (schwangerschaftXml!= null) {
			hinweiseJson.setSchwangerschaft(new de.prinotor.puppetry.domain.config.card.nfd.json.Schwangerschaft());
			de.prinotor.puppetry.domain.config.card.nfd.json.Schwangerschaft sx = hinweiseJson.getSchwangerschaft();
			sx.setSchwangerschaft(schwangerschaftXml.getSchwangerschaft() ? BoolAsNumber.TRUE : BoolAsNumber.FALSE);
			sx.setDiagnostiziertIndiziert(toJsonIndikation(schwangerschaftXml.getDiagnostiziertIndiziert()));
			sx.setEntbindungsterminErrechnet(
					schwangerschaftXml.isSetEntbindungsterminErrechnet() ?
							toDate(schwangerschaftXml.getEntbindungsterminErrechnet().getValue())
							: null);
		}
	}

	/**
	 * Rebuilds the list in XML order, converting each indication; a null indication stays null.
	 */
	private void fillSonstigeHinweise(de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson,
			List<SonstigeHinweise> sonstigeHinweiseXml) {
		if (sonstigeHinweiseXml != null) {
			hinweiseJson.setSonstigeHinweise(new ArrayList<>(3));
			for (SonstigeHinweise sonstigerHinweisXml : sonstigeHinweiseXml) {
				SonstigerHinweis shj = new SonstigerHinweis();
				shj.setSonstigeHinweise(sonstigerHinweisXml.getSonstigeHinweise());
				shj.setDiagnostiziertIndiziert(toJsonIndikation(sonstigerHinweisXml.getDiagnostiziertIndiziert()));
				hinweiseJson.getSonstigeHinweise().add(shj);
			}
		}
	}

	/**
	 * Replaces the Versicherter section with a new NFDMVersicherter as soon as the XML part
	 * exists. Each of the four sub-parts is filled only when its isSet check holds, so a missing
	 * part stays null in the new object. Geschlecht goes through toGender, so a missing value
	 * becomes EMPTY, and Geburtsdatum goes through parseDate.
	 */
	private void fillVersicherter(Notfalldaten notfalldaten, NFDVersicherter versicherterXml) {
		if (versicherterXml != null) {
			notfalldaten.setVersicherter(new NFDMVersicherter());
			if (versicherterXml.isSetVersicherter()) {
				notfalldaten.getVersicherter().setVersicherter(new de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter());
				de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter versicherterJson = notfalldaten.getVersicherter().getVersicherter();
				versicherterJson.setNamenszusatz(versicherterXml.getVersicherter().getNamenszusatz());
				versicherterJson.setVorsatzwort(versicherterXml.getVersicherter().getVorsatzwort());
				versicherterJson.setVorname(versicherterXml.getVersicherter().getVorname());
				versicherterJson.setVersichertenID(versicherterXml.getVersicherter().getVersichertenID());
				versicherterJson.setTitel(versicherterXml.getVersicherter().getTitel());
				versicherterJson.setNachname(versicherterXml.getVersicherter().getNachname());
				versicherterJson.setGeschlecht(toGender(versicherterXml.getVersicherter().getGeschlecht()));
				versicherterJson.setGeburtsdatum(parseDate(versicherterXml.getVersicherter().getGeburtsdatum()));
			}
			if (versicherterXml.isSetNFDBenachrichtigungskontakt()) {
				notfalldaten.getVersicherter().setBenachrichtigungskontakt(new NFDBenachrichtigungskontakt());
				NFDBenachrichtigungskontakt kontaktJson = notfalldaten.getVersicherter().getBenachrichtigungskontakt();
				NFDVersicherter.NFDBenachrichtigungskontakt kontaktXml = versicherterXml.getNFDBenachrichtigungskontakt();
				kontaktJson.setVorname(kontaktXml.getNFDBKVorname());
				kontaktJson.setNachname(kontaktXml.getNFDBKNachname());
				kontaktJson.setBezeichnung(kontaktXml.getNFDBKBezeichnung());
				// Each communication entry goes through toJsonKommunikationsdaten, so an XML entry
				// without an inner Kommunikationsdaten is added as null.
				if (kontaktXml.isSetNFDBKKommunikation()) {
					kontaktJson.setKommunikation(new ArrayList<>(3));
					for (NFDKommunikationsdaten kdatenXml : kontaktXml.getNFDBKKommunikation()) {
						kontaktJson.getKommunikation().add(toJsonKommunikationsdaten(kdatenXml));
					}
				}
			}
			
			if (versicherterXml.isSetNFDBehandelnderArztInstitution()) {
				notfalldaten.getVersicherter().setBehandelnderArztInstitution(new ArrayList<>(3));
				for (NFDVersicherter.NFDBehandelnderArztInstitution baiXml : versicherterXml.getNFDBehandelnderArztInstitution()) {
					NFDBehandelnderArztInstitution baiJson = new NFDBehandelnderArztInstitution();
					// Matched on the value that store writes; a missing or unknown BAI_Art becomes EMPTY.
					baiJson.setArt(toBaiArt(baiXml.getBAIArt()));
					baiJson.setInstitutionBezeichnung(baiXml.getNFDBAIInstitutionBezeichnung());
					baiJson.setArztBezeichnung(baiXml.getNFDBAIArztBezeichnung());
					baiJson.setArztVorname(baiXml.getNFDBAIArztVorname());
					baiJson.setArztNachname(baiXml.getNFDBAIArztNachname());
					// toJsonAdresse returns null when either the NFDAdresse wrapper or its inner
					// Adresse is missing.
					baiJson.setAdresse(toJsonAdresse(baiXml.getNFDBAIAdresse()));
					if (baiXml.isSetNFDBAIKommunikation()) {
						baiJson.setKommunikation(new ArrayList<>(3));
						for (NFDKommunikationsdaten nfdKommunikationsdaten : baiXml.getNFDBAIKommunikation()) {
							baiJson.getKommunikation().add(toJsonKommunikationsdaten(nfdKommunikationsdaten));
						}
					}
					notfalldaten.getVersicherter().getBehandelnderArztInstitution().add(baiJson);
				}
			}
			
			// The insured person's own communication list is rebuilt the same way as the
			// contact's, with null for entries that lack inner data.
			if (versicherterXml.isSetNFDVersicherterKommunikation()) {
				notfalldaten.getVersicherter().setVersicherterKommunikation(new ArrayList<>(3));
				List<Kommunikationsdaten> vkommlist = notfalldaten.getVersicherter().getVersicherterKommunikation();
				for (NFDKommunikationsdaten vkomm: versicherterXml.getNFDVersicherterKommunikation()) {
					vkommlist.add(toJsonKommunikationsdaten(vkomm));
				}
			}
		}
	}
	
	/**
	 * The names are copied even when null. The address is null when the XML has no wrapper or no
	 * inner Adresse.
	 */
	private void fillVersicherterEinwilligung(Notfalldaten notfalldaten,
			de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten.NFDVersicherterEinwilligung versicherterEinwilligungXml) {
		if (versicherterEinwilligungXml != null) {
			notfalldaten.setVersicherterEinwilligung(new NFDMVersicherterEinwilligung());
			NFDMVersicherterEinwilligung einwilligungJson = notfalldaten.getVersicherterEinwilligung();
			einwilligungJson.setArztVorname(versicherterEinwilligungXml.getNFDVEArztVorname());
			einwilligungJson.setArztNachname(versicherterEinwilligungXml.getNFDVEArztNachname());
			einwilligungJson.setAdresse(toJsonAdresse(versicherterEinwilligungXml.getNFDVEAdresse()));
		}
	}

	/**
	 * The flag string is mapped through toBoolAsNumber, so a missing or unknown value becomes
	 * EMPTY, not null. The explanation text and the indication are copied as well, the indication
	 * as null when it is absent.
	 */
	private void fillWeglaufgefaehrdung(de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise hinweiseJson,
			BesondereHinweise.Weglaufgefaehrdung weglaufgefaehrdungXml) {
		if (weglaufgefaehrdungXml != null) {
			hinweiseJson.setWeglaufgefaehrdung(new de.prinotor.puppetry.domain.config.card.nfd.json.Weglaufgefaehrdung());
			de.prinotor.puppetry.domain.config.card.nfd.json.Weglaufgefaehrdung weglaufgefaehrdungJson = hinweiseJson.getWeglaufgefaehrdung();
			weglaufgefaehrdungJson.setWeglaufgefaehrdung(toBoolAsNumber(weglaufgefaehrdungXml.getWeglaufgefaehrdung()));
			weglaufgefaehrdungJson.setWeglaufgefaehrdungErlaeuterung(weglaufgefaehrdungXml.getWeglaufgefaehrdungErlaeuterung());
			weglaufgefaehrdungJson.setDiagnostiziertIndiziert(toJsonIndikation(weglaufgefaehrdungXml.getDiagnostiziertIndiziert()));
		}
	}


	/**
	 * Null-tolerant wrapper around the inherited dateFormat, used for implantation dates and
	 * diagnosis times.
	 */
	private String formatDate(Date date) {
		return date != null ? dateFormat.format(date) : null;
	}

	/**
	 * Null input yields null. The art is always set, to EMPTY when DIArt is missing or unknown, so
	 * the equals calls below never see null. Name, Ort and FachGebietAbteilung are taken from
	 * DIArzt only for Arzt and from DIInstitution only for Institution, each only when that nested
	 * object is set. For example, art Institution with only DIArzt present leaves all three null.
	 */
	private de.prinotor.puppetry.domain.config.card.nfd.json.DiagnoseIndikation toJsonIndikation(DiagnoseIndikation diagnoseIndikationXml) {
		if (diagnoseIndikationXml != null) {
			de.prinotor.puppetry.domain.config.card.nfd.json.DiagnoseIndikation diagnoseIndikationJson = 
					new de.prinotor.puppetry.domain.config.card.nfd.json.DiagnoseIndikation();
			diagnoseIndikationJson.setArt(toBaiArt(diagnoseIndikationXml.getDIArt()));
			if (diagnoseIndikationJson.getArt().equals(BAIArt.Arzt) && diagnoseIndikationXml.isSetDIArzt()) {
				diagnoseIndikationJson.setName(diagnoseIndikationXml.getDIArzt().getDIArztName());
				diagnoseIndikationJson.setOrt(diagnoseIndikationXml.getDIArzt().getDIArztOrt());
				diagnoseIndikationJson.setFachGebietAbteilung(diagnoseIndikationXml.getDIArzt().getDIArztFachgebiet());
			}
			if (diagnoseIndikationJson.getArt().equals(BAIArt.Institution) && diagnoseIndikationXml.isSetDIInstitution()) {
				diagnoseIndikationJson.setName(diagnoseIndikationXml.getDIInstitution().getDIInstitutionName());
				diagnoseIndikationJson.setOrt(diagnoseIndikationXml.getDIInstitution().getDIInstitutionOrt());
				diagnoseIndikationJson.setFachGebietAbteilung(diagnoseIndikationXml.getDIInstitution().getDIInstitutionFachabteilung());
			}
			return diagnoseIndikationJson;
		}
		return null;
	}
	
	/**
	 * Mirrors the address nesting written by store: the outer NFDAdresse holds the common Adresse,
	 * and all six fields are copied from the inner object.
	 */
	private NFDMAdresse toJsonAdresse(NFDAdresse adresse) {
		if (adresse == null || !adresse.isSetAdresse()) return null;
		NFDMAdresse adresseJson = new NFDMAdresse();
		adresseJson.setStrasse(adresse.getAdresse().getStrasse());
		adresseJson.setHausnummer(adresse.getAdresse().getHausnummer());
		adresseJson.setPostleitzahl(adresse.getAdresse().getPostleitzahl());
		adresseJson.setOrt(adresse.getAdresse().getOrt());
		adresseJson.setAnschriftenzusatz(adresse.getAdresse().getAnschriftenzusatz());
		adresseJson.setWohnsitzlaendercode(adresse.getAdresse().getWohnsitzlaendercode());
		return adresseJson;
	}
	
	/**
	 * Returns null both for a null wrapper and for a wrapper without an inner object; otherwise
	 * the telephone, fax and e-mail values are copied as they are.
	 */
	private Kommunikationsdaten toJsonKommunikationsdaten(NFDKommunikationsdaten nfdKommunikationsdaten) {
		if (nfdKommunikationsdaten == null || !nfdKommunikationsdaten.isSetKommunikationsdaten()) return null;
		Kommunikationsdaten kdaten = new Kommunikationsdaten();
		kdaten.setTelefonnummer(nfdKommunikationsdaten.getKommunikationsdaten().getTelefonnummer());
		kdaten.setFaxnummer(nfdKommunikationsdaten.getKommunikationsdaten().getFaxnummer());
		kdaten.seteMail(nfdKommunikationsdaten.getKommunikationsdaten().getEMail());
		return kdaten;
	}

	// The lookups below match on the enum's value and fall back to EMPTY when nothing matches.
	private BAIArt toBaiArt(String diArt) {
		// String.equals makes the match case-sensitive, and a null argument never matches. If two
		// constants shared a value, the first one in declaration order would be returned.
		for (BAIArt value : BAIArt.values()) {
			if (value.getValue().equals(diArt)) return value;
		}
		return BAIArt.EMPTY;
	}

	/**
	 * Used only for Weglaufgefaehrdung; Schwangerschaft is a boolean in the XML and does not pass
	 * through this lookup.
	 */
	private BoolAsNumber toBoolAsNumber(String value) {
		for (BoolAsNumber bval : BoolAsNumber.values()) {
			if (bval.getValue().equals(value)) return bval;
		}
		return BoolAsNumber.EMPTY;
	}

	/**
	 * Used for Geschlecht. Because a missing value becomes EMPTY, a stored null gender reads back
	 * as EMPTY.
	 */
	private Gender toGender(String geschlecht) {
		for (Gender value : Gender.values()) {
			if (value.getValue().equals(geschlecht)) return value;
		}
		return Gender.EMPTY;
	}

	/**
	 * Used for diagnoses. Example: a Seitenlokalisation string that exactly equals one constant's
	 * value returns that constant, while a null, or the same letters in different case, gives
	 * EMPTY.
	 */
	private Seitenlokalisation toSeitenlokalisation(String seitenlokalisation) {
		for (Seitenlokalisation value : Seitenlokalisation.values()) {
			if (value.getValue().equals(seitenlokalisation)) return value;
		}
		return Seitenlokalisation.EMPTY;
	}

	/**
	 * Used for diagnoses, with the same exact, case-sensitive matching; mapDiagnosen writes
	 * getValue(), so a value written by store finds its constant again on parse.
	 */
	private Diagnosesicherheit toDiagnosesicherheit(String diagnosesicherheit) {
		for (Diagnosesicherheit value : Diagnosesicherheit.values()) {
			if (value.getValue().equals(diagnosesicherheit)) return value;
		}
		return Diagnosesicherheit.EMPTY;
	}

	
}
