/*
 * Builds a complete medication plan from the JSON model classes and stores it on a card through
 * the handler of SchemaVersion.V1_6. The resulting XML dataset is validated against that version's
 * schema and read back. plan() returns a new, equal plan on every call, so the reloaded data can
 * be compared field by field with a freshly built one.
 */
package de.prinotor.puppetry.controller.amts;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.amts.json.A;
import de.prinotor.puppetry.domain.config.card.amts.json.M;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;
import de.prinotor.puppetry.domain.config.card.amts.json.MeTyp;
import de.prinotor.puppetry.domain.config.card.amts.json.O;
import de.prinotor.puppetry.domain.config.card.amts.json.P;
import de.prinotor.puppetry.domain.config.card.amts.json.R;
import de.prinotor.puppetry.domain.config.card.amts.json.S;
import de.prinotor.puppetry.domain.config.card.amts.json.U;
import de.prinotor.puppetry.domain.config.card.amts.json.W;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

/**
 * The medication plan (AMTS) of a card written to its document and read back.
 */
public class AmtsDocumentConverterTest {

	/**
	 * Months are passed 1-based and shifted for GregorianCalendar, which counts from 0. For
	 * example, day(2026, 12, 1) becomes month index 11, December 1 at local midnight.
	 */
	private static Date day(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * Every entry shares the same date and flags. m and r are passed in, so one helper makes
	 * medication, free-text and recipe entries.
	 */
	private static MeTyp entry(M m, R r) {
		MeTyp entry = new MeTyp();
		entry.setM(m);
		entry.setR(r);
		entry.setIed(day(2026, 12, 1));
		entry.setBmp(true);
		entry.setHi(false);
		return entry;
	}

	/** A plan that meets the rules of MpValidator. */
	public static MP plan() {
		MP mp = new MP();
		mp.setV("026");
		mp.setAttributeU("02BD2867FB024401A590D59D94E1FFAE");
		mp.setL("de-DE");
		mp.setLlcs("ISO 639-1");
		mp.setLccs("ISO 3166-1");
		mp.setIv("1.0");
		mp.setOid("1.2.276.0.76.7.7");
		mp.setOn("eMP/AMTS");
		mp.setSo("eGK");
		mp.setP(new P());
		mp.getP().setG("Erika");
		mp.getP().setF("Mustermann");
		mp.getP().setEgk("X110411675");
		mp.getP().setB(day(1964, 8, 12));
		mp.getP().setS("W");
		mp.getP().setSd(false);
		mp.setA(new A());
		mp.getA().setN("Dr. Wundt");
		mp.getA().setLanr("123456789");
		// This constructor takes the 0-based month directly, so 11 is December, giving December 15
		// at 10:20:30 local time.
		mp.getA().setT(new GregorianCalendar(2026, 11, 15, 10, 20, 30).getTime());
		mp.setO(new O());
		mp.getO().setW(new BigDecimal("72.5"));
		mp.getO().setWd(true);
		mp.getO().setH(180);
		mp.getO().setHd(true);
		mp.getO().setEt(day(2026, 11, 30));
		U u = new U();
		u.setQ("Eigenangabe");
		u.setSu("Penicillin");
		mp.setU(new ArrayList<>(List.of(u)));

		M medication = new M();
		medication.setP(1234567);
		medication.setPs("1.2.276.0.76.4.6");
		medication.setM("1");
		medication.setV("1");
		W wirkstoff = new W();
		wirkstoff.setW("Ramipril");
		wirkstoff.setS("5 mg");
		// A medication without a number, described by free text and its active ingredient.
		M freeText = new M();
		freeText.setA("Ramipril 5 mg");
		freeText.setW(new ArrayList<>(List.of(wirkstoff)));
		R rezeptur = new R();
		rezeptur.setT("Salbe");
		S section = new S();
		section.setC("411");
		section.setCs("1.2.276.0.76.3.1.1.5.2.42");
		MeTyp medicationEntry = entry(medication, null);
		medicationEntry.setDm(true);
		// One section holds all three entry kinds, with dm set only on the numbered medication.
		section.setmOrXOrR(new ArrayList<>(List.of(medicationEntry, entry(freeText, null), entry(null, rezeptur))));
		mp.setS(new ArrayList<>(List.of(section)));
		return mp;
	}

	@Test
	void planWrittenToTheDocumentValidatesAndReadsBackUnchanged() throws Exception {
		EHC ehc = new EHC();
		ehc.setAmts(new AMTS());
		ehc.getAmts().setData(plan());
		BaseConverter handler = SchemaVersion.V1_6.getHandler();
		handler.store(ehc);

		// the dataset that store creates for a card without one is kept on the card
		XMLDataset xmldata = ehc.getAmts().getXmldata();
		// The validator throws on any schema violation, which fails the test.
		SchemaVersion.V1_6.getSchema().newValidator().validate(new StreamSource(new ByteArrayInputStream(xmldata.getRowData())));
		assertThat(xmldata.getVersion()).isEqualTo(SchemaVersion.V1_6.getVersion());

		// Clearing the data forces load to rebuild it from the stored XML alone.
		ehc.getAmts().setData(null);
		handler.load(ehc);
		// The recursive comparison walks every field, so any value lost or changed between store
		// and load fails here.
		assertThat(ehc.getAmts().getData()).usingRecursiveComparison().isEqualTo(plan());
	}
}
