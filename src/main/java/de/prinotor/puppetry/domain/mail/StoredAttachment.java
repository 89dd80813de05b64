package de.prinotor.puppetry.domain.mail;

/**
 * An attachment of a mail: file name, content and MIME type.
 */
public class StoredAttachment {

	private String name;
	private byte[] contentBytes;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getContentBytes() {
		return contentBytes;
	}

	public void setContentBytes(byte[] contentBytes) {
		this.contentBytes = contentBytes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
