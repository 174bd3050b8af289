package cn.lorriren.safe.autoconfigure.jdbc;

import java.io.Serializable;

/**
 * Instances order by fieldName alone, so two entries with equal paths compare as 0 even when their
 * class or annotation differ.
 */
public class SafePropertiesEntry implements Serializable,Comparable<SafePropertiesEntry> {

	private static final long serialVersionUID = 1L;

	/** 
	* 属性路径
	*/ 
	private String fieldName;
	
	private Class<?> fieldClass;

	/** 
	* PropertiesField 注解的值
	*/ 
	private String fieldAnnotation;
	
	/**
	 * Leaves every field null. compareTo throws NullPointerException until fieldName is set.
	 */
	public SafePropertiesEntry() {}

	/** 
	 * @param fieldName
	 * @param fieldClass
	 * @param fieldAnnotation 
	 */
	public SafePropertiesEntry(String fieldName, Class<?> fieldClass, String fieldAnnotation) {
		this.fieldName = fieldName;
		this.fieldClass = fieldClass;
		this.fieldAnnotation = fieldAnnotation;
	}

	/**
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * @param fieldName the fieldName to set
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @return the fieldClass
	 */
	public Class<?> getFieldClass() {
		return fieldClass;
	}

	/**
	 * @param fieldClass the fieldClass to set
	 */
	public void setFieldClass(Class<?> fieldClass) {
		this.fieldClass = fieldClass;
	}

	/**
	 * @return the fieldAnnotation
	 */
	public String getFieldAnnotation() {
		return fieldAnnotation;
	}

	/**
	 * @param fieldAnnotation the fieldAnnotation to set
	 */
	public void setFieldAnnotation(String fieldAnnotation) {
		this.fieldAnnotation = fieldAnnotation;
	}

	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/** 
	* 按 fieldName 排序
	*/
	@Override
	public int compareTo(SafePropertiesEntry obj) {
		// Case-sensitive String order: "a.B" sorts before "a.a" because uppercase letters have
		// lower code points.
		return this.getFieldName().compareTo(obj.getFieldName());
	}
	
}
