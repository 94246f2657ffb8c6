package com.evleren.panel.lib.util.xml;

/**
 * Thrown when a configuration document lacks a required element or attribute, or holds a value of
 * the wrong type.
 */
public class XMLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XMLException(String message)
	{
		super(message);
	}
}
