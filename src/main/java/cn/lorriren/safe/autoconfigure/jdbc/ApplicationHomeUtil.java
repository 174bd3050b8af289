/*
 * Returns the jar file or directory holding this object's runtime class, using Spring Boot's
 * ApplicationHome.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import java.io.File;

import org.springframework.boot.system.ApplicationHome;

/**
 * Application home util
 */
public class ApplicationHomeUtil extends AbstractApplicationHomeUtil {

	/**
	 * 获取源文件
	 */
	public File getSource() {
		ApplicationHome home = new ApplicationHome(this.getClass());
		// The result may be null if the location cannot be determined.
		return home.getSource();
	}
	
}
