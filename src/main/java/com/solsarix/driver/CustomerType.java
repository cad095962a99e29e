/*
 * Customer categories, each printing as its own constant name through toString.
 */
package com.solsarix.driver;

public enum CustomerType
{
	REGULAR("REGULAR"),
	NEW("NEW");
	private final String name;

	private CustomerType(String s)
	{
		name = s;
	}

	public String toString()
	{
		return name;
	}
}
