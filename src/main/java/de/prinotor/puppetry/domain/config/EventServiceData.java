package de.prinotor.puppetry.domain.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class EventServiceData {
    public static final String VERSION_CONSTANT = "1";

    /**
     * The version does represent the actual version of the frameworks config schema and the persistance format.
     * Its not the same as the logic implementation version or the version of the entire jar.
     */
    @XmlAttribute
    private String version;

    @XmlElementWrapper
    @XmlElement
    private final List<URI> eventServiceListeners = new ArrayList<>();

    /**
     * Default parameter values per event topic.
     */
    @XmlElementWrapper(name = "eventDefaultValues")
    @XmlElement
    private final Map<String, Params> topicToParamValuesMap = new HashMap<>();

    public EventServiceData() {
        super();
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }


    // EventService

    /**
     * @return a copy of the list of all EventServiceListeners URIs
     */
    public List<URI> getEventServiceListeners() {
        // Returns a fresh copy, so adding to or removing from the result never changes the stored
        // listeners.
        final List<URI> uris = new ArrayList<>();
        uris.addAll(this.eventServiceListeners);
        return uris;
    }

    /**
     * Equal URIs are added only once, so repeated registration of the same listener is a no-op.
     */
    public void addEventServiceListener(final URI uri) {
        if (!this.eventServiceListeners.contains(uri))
            this.eventServiceListeners.add(uri);
    }


    public void removeEventServiceListener(final URI uri) {
        // Removes the first equal URI only; an unknown URI leaves the list unchanged.
        this.eventServiceListeners.remove(uri);
    }

    public void clearEventServiceListener() {
        this.eventServiceListeners.clear();
    }

    // -----------------------------------------------
    // default values for vsdm, etc.
    // -----------------------------------------------

    public Map<String, Params> getTopicToParamValuesMap() {
        // Unlike the listener getter, this returns the live map, so changes made through it affect
        // this object.
        return topicToParamValuesMap;
    }

    public void setTopicParamValues(final String topic, final Params params) {
        // Replaces any params already stored for the topic; a HashMap also accepts a null topic
        // key.
        this.topicToParamValuesMap.put(topic, params);
    }

}
