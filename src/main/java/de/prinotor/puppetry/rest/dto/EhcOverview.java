/*
 * Summary of one EHC as returned by the list endpoint: id, label, description, protection flag and
 * whether validation found warnings. The JSON property names are set through @JsonProperty. The
 * no-argument constructor and the setters let Jackson build instances from JSON, and the
 * five-argument constructor fills every field at once.
 */
package de.prinotor.puppetry.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Überblick über einen EHC mit den wichtigsten Daten.
 *
 * @see de.prinotor.puppetry.domain.config.card.EHC
 */
public class EhcOverview {
    
    @JsonProperty("id")
    private String id;

    @JsonProperty("label")
    private String label;

    @JsonProperty("description")
    private String description;

    /**
     * Serialised as "protected", a name that a Java field cannot have because it is a keyword.
     */
    @JsonProperty("protected")
    private Boolean protectedCard;

    /**
     * Boxed Boolean, so it stays null when an instance is built through the no-argument
     * constructor and never set.
     */
    @JsonProperty("hasWarnings")
    private Boolean hasWarnings;

    public EhcOverview() {
    }

    public EhcOverview(String id, String label, String description, Boolean protectedCard, Boolean hasWarnings) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.protectedCard = protectedCard;
        this.hasWarnings = hasWarnings;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getProtectedCard() {
        return protectedCard;
    }

    public void setProtectedCard(Boolean protectedCard) {
        this.protectedCard = protectedCard;
    }

    public Boolean getHasWarnings() {
        return hasWarnings;
    }

    public void setHasWarnings(Boolean hasWarnings) {
        this.hasWarnings = hasWarnings;
    }

    @Override
    public String toString() {
        return "EhcOverview{" +
                "id='" + id + '\'' +
                ", label='" + label + '\'' +
                ", description='" + description + '\'' +
                ", protectedCard=" + protectedCard +
                ", hasWarnings=" + hasWarnings +
                '}';
    }
}
