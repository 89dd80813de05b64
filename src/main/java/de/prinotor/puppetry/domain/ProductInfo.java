/*
 * Constant holder that cannot be instantiated: a product code plus two enums, one of licence
 * feature codes and one of licence property keys.
 */
package de.prinotor.puppetry.domain;

/**
 * The licence codes of this product: the features it can unlock and the values a licence carries.
 */
public final class ProductInfo {

	public static final String PRODUCT_CODE = "de.prinotor.kops";

	private ProductInfo() {
	}

	/**
	 * Features listed in the licence's <code>features</code> entry.
	 */
	public enum Features {
		/** re-signs the protected base configuration */
		SUPER_ADMIN,
		/** the connector does not validate SOAP requests against their schemas */
		NO_SOAP_SCHEMA_VAL,
		/** test cases can be run */
		TEST_CASE;

		public String code() {
			// The code is the constant's name, so renaming a constant changes the code matched
			// against licences.
			return name();
		}
	}

	/**
	 * Keys of values in the licence's properties.
	 */
	public enum Values {
		/** the configuration folder (below conf) of this licence */
		CONFIG_FOLDER("configFolder"),
		/** hex encoded X.509 public key that checks the protected configuration */
		CONFIG_PROTECTION_PUBLIC_KEY("configProtectionPublicKey"),
		/** hex encoded PKCS#8 private key that signs the protected configuration */
		CONFIG_PROTECTION_PRIVATE_KEY("configProtectionPrivateKey");

		/**
		 * The property key differs from the constant's name, so keys must be read through getKey,
		 * not name().
		 */
		private final String key;

		Values(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
