/*
 * JAXB binding of a version 4 terminal. It is read by field access, so the fields are filled
 * without setters.
 */
package de.prinotor.puppetry.controller.config.migration.domain.v4;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Terminal of the single-file configuration (version 4), which held the terminal's runtime state
 * (connected, cards in the slots) together with its settings. Only the runtime state is read from
 * it; the settings are read as the current Terminal.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Terminal {

    /**
     * The split of runtime data looks up the runtime terminal by this id through
     * getOrAddTerminalById.
     */
    @XmlAttribute(name = "id", required = true)
    protected String id;

    private boolean connected;
    /**
     * Maps slot number to card. It starts empty, so a terminal without slot entries gives an empty
     * map to copy.
     */
    private Map<Integer, String> cardBySlot = new HashMap<>();

    public String getId() {
        return id;
    }

    public boolean isConnected() {
        return connected;
    }

    public Map<Integer, String> getCardBySlot() {
        return cardBySlot;
    }
}
