/*
 * Holds one name/value pair for HttpClient. int and double values are converted with
 * String.valueOf, and a null value becomes an empty string, so encoding never sees null.
 */
package com.jalterel.weichen.internet;

/**
 * One form field of a request. A null value is sent as an empty field.
 */
public class PostParameter {
	final String name;
	final String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value == null ? "" : value;
	}

	public PostParameter(String name, int value) {
		this(name, String.valueOf(value));
	}

	/**
	 * A double keeps its decimal form: 3 becomes "3.0".
	 */
	public PostParameter(String name, double value) {
		this(name, String.valueOf(value));
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
