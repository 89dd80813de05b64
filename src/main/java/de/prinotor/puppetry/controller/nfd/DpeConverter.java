package de.prinotor.puppetry.controller.nfd;

import de.prinotor.puppetry.controller.AbstractXmlConverter;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;

/**
 * Converter for DPE.
 */
public abstract class DpeConverter extends AbstractXmlConverter
{

    /**
     * Gets the version.
     *
     * @return the version
     */
    protected abstract String getVersion();

    /**
     * Writes the json data as binary data (xml).
     *
     * @param ehc the ehc
     */
    public abstract void store(EHC ehc);

    /**
     * Parses binary data (xml) to json objects.
     *
     * @param data the data
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     */
    public abstract void parse(byte[] data,
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung);

    /**
     * Loads a card and initializes (sic!) the card.
     *
     * @param ehc the ehc
     */
    public void load(EHC ehc)
    {

        // The DPE dataset on the card; its raw bytes feed the parse below, and only its version is
        // changed.
        XMLDataset data = ehc.getNfdm().getDpeDetails().getXmldata();

        byte[] rawData = data.getRowData();
        // Without raw bytes the current data and version are left as they are. Otherwise the data
        // is replaced by a fresh object before parse fills it, and the version is set only after
        // parse returns.
        if (rawData != null)
        {
            // HINWEIS: Should we initialize the data elements itself?
            ehc.getNfdm().getDpeDetails().setData(new DatensatzPersoenlicheErklaerung());

            // read xml file and write the data to the json structure file
            parse(rawData, ehc.getNfdm().getDpeDetails().getData());

            // Set the correct schema version
            data.setVersion(getVersion());
        }

    }
}
