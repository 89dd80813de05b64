/*
 * Holds one found reference as fixed label, source, target and optional decoupler. The
 * three-argument constructor passes a null decoupler, so such a reference reports itself as not
 * decouplable.
 */
package de.prinotor.puppetry.domain.resolver;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A place where a configuration object is referenced, e.g. a terminal slot holding a card or a
 * test case using it. A reference with a decoupler can be removed; one without it prevents the
 * object from being deleted.
 *
 * @param <T> the type of the referenced object
 */
public class Reference<T> {

	private final String label;
	private final Object source;
	private final T target;
	private final Decoupler decoupler;

	public Reference(String label, Object source, T target) {
		this(label, source, target, null);
	}

	public Reference(String label, Object source, T target, Decoupler decoupler) {
		this.label = label;
		this.source = source;
		this.target = target;
		this.decoupler = decoupler;
	}

	/**
	 * Where the object is referenced, for display.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Source, target and decoupler stay out of the JSON form, so only the label and the
	 * decouplable flag are written out.
	 */
	@JsonIgnore
	public Object getSource() {
		return source;
	}

	@JsonIgnore
	public T getTarget() {
		return target;
	}

	@JsonIgnore
	public Decoupler getDecoupler() {
		return decoupler;
	}

	/**
	 * Whether the reference can be removed when the object is deleted.
	 */
	public boolean isDecouplable() {
		return decoupler != null;
	}
}
