/*
 * Marshals a TestData that holds one insured card with stored NFD and AMTS documents, then
 * unmarshals it with the same context. The models reached from TestData share simple class names,
 * so the test guards that one JAXBContext built from TestData can still bind the whole graph.
 * Success means the stored row data of both documents comes back equal.
 */
package de.prinotor.puppetry.domain.config;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.puppetry.controller.amts.AmtsDocumentConverterTest;
import de.prinotor.puppetry.controller.amts.SchemaVersion;
import de.prinotor.puppetry.controller.nfd.NfdmConverterTest;
import de.prinotor.puppetry.controller.nfd.SchemaVersion2;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * The test data reach two classes named Gender and two pairs named M and R (VSD, NFD and AMTS
 * models); their configuration file must still bind, with the card documents in it.
 */
class TestDataJaxbTest {

	@Test
	void testDataWithAnInsuredCardsDocumentsBindsAndReadsBack() throws Exception {
		EHC ehc = new EHC();
		ehc.setNfdm(new NFDM());
		ehc.getNfdm().setNfdDetails(new NFDDetail());
		ehc.getNfdm().getNfdDetails().setData(NfdmConverterTest.notfalldaten());
		// store puts the NFD data into its stored XML form, which is the part compared after the
		// round trip; the AMTS handler does the same below.
		SchemaVersion2.V1_4.getParser().store(ehc);
		ehc.setAmts(new AMTS());
		ehc.getAmts().setData(AmtsDocumentConverterTest.plan());
		SchemaVersion.V1_6.getHandler().store(ehc);
		TestData testData = new TestData();
		testData.setEhcs(new ArrayList<>(List.of(ehc)));

		// One context built from the root must reach every model class, and the same context both
		// writes and reads.
		JAXBContext context = JAXBContext.newInstance(TestData.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(testData, xml);
		TestData read = (TestData) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

		EHC readEhc = read.getEhcs().get(0);
		assertThat(readEhc.getNfdm().getNfdDetails().getXmldata().getRowData()).isEqualTo(ehc.getNfdm().getNfdDetails().getXmldata().getRowData());
		assertThat(readEhc.getAmts().getXmldata().getRowData()).isEqualTo(ehc.getAmts().getXmldata().getRowData());
	}
}
