package de.prinotor.dranovia.connector.eventmessage;

/**
 * Event builder step that sets the topic: as given (resolve), or from a template whose $key
 * placeholders are filled from parameters (substitute).
 *
 * @param <T> the next step
 */
public interface TopicStep<T> extends TemplateSubstituter<T> {
}
