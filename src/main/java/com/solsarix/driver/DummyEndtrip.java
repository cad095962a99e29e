/*
 * A static accepttrip method that performs no work when called.
 */
package com.solsarix.driver;

public class DummyEndtrip
{
	public static void accepttrip()
	{
	}
}
