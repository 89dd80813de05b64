/*
 * Maps signature update URIs to update kinds; NEW has no URI.
 */
package de.prinotor.puppetry.controller.sigupdate;

public enum SigUpdateType {
	
	NEW(null),
	PARALLEL("http://ws.dranovia.de/conn/sig/sigupdate/parallel"),
	COUNTERINCLUDING("http://ws.dranovia.de/conn/sig/sigupdate/counter/documentincluding"),
	COUNTEREXCLUDING("http://ws.dranovia.de/conn/sig/sigupdate/counter/documentexcluding");
	
	
	private String uri;
	private SigUpdateType(String uri) {
		this.uri = uri;
	}
	
	/**
	 * Returns the type whose URI equals the argument. A null URI and an unknown URI both yield
	 * NEW; for example, fromUri("x") returns NEW.
	 */
	public static SigUpdateType fromUri(String uri)
	{
		for (SigUpdateType type : SigUpdateType.values())
		{
			if (type.uri==null && uri==null) { return type; }
			if ((type.uri!=null) && (type.uri.equals(uri))) { return type; }
		}
		return NEW;
	}

}
