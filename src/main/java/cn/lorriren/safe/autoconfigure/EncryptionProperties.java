/*
 * Binds properties under the encrypt prefix; smImplMode chooses the java or c implementation mode
 * and stays java when no value is bound.
 */
package cn.lorriren.safe.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "encrypt")
public class EncryptionProperties {
	//default value as java
	private SMImplMode smImplMode = SMImplMode.java;
	
	public SMImplMode getSmImplMode() {
		return smImplMode;
	}
	public void setSmImplMode(SMImplMode smImplMode) {
		this.smImplMode = smImplMode;
	}
	
	public enum SMImplMode{java,c};

}
