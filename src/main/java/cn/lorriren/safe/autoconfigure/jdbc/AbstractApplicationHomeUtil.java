/*
 * Abstract contract whose subclasses supply a source location as a File.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import java.io.File;

public abstract class AbstractApplicationHomeUtil{
	
	public abstract File getSource();
}
