package com.telnedor.common;

import com.telnedor.common.logging.LoggingUtils;
import com.telnedor.common.properties.PropertiesUtils;

import java.util.logging.Logger;

/**
 * GenericBase contains properties and methods
 * which are common to most Telnedor classes.
 * 
 * @see java.util.logging.Logger
 */
public class GenericBase 
{
	
	/**
	 * <code>getLogger()</code>.  Convenience method for allowing classes access to the Telnedor Logger.  Return value is conditional on the settings in the externalized properties file.
	 * @return java.util.logging.Logger
	 * @see com.telnedor.common.logging.LoggingUtils#getLogger
	 */
	protected Logger getLogger()
	{
		// Each call rereads defaultLoggerName from the cached logging bundle. The named Logger
		// itself is built once and then reused.
		return LoggingUtils.getLogger();
	}

	
	/**
	 * <code>getStringProp(String)</code> convenience method, allowing access to property values from the default properties file.
	 * @see com.telnedor.common.properties.PropertiesUtils#getStringProp
	 * @param propName - the name of the property
	 * @return String - the property's value, or null if not found in the default properties file
	 */
	protected String getStringProp(String propName)
	{
		// Reads TelnedorConfig.properties. Entries in TelnedorConfig-ext.properties take precedence
		// over it.
		return PropertiesUtils.getStringProp(propName);
	}

	
	/**
	 * <code>getLongProp(String)</code> convenience method, allowing access to property values from the default properties file.
	 * @see com.telnedor.common.properties.PropertiesUtils#getLongProp
	 * @param propName - the name of the property
	 * @return long - the property's value
	 * @throws NumberFormatException - should the property be missing or its value not be parsable into a long
	 * 
	 */
	protected long getLongProp(String propName)
	{
		return PropertiesUtils.getLongProp(propName);
	}

	
	/**
	 * <code>getIntProp(String)</code> convenience method, allowing access to property values from the default properties file.
	 * @see com.telnedor.common.properties.PropertiesUtils#getIntProp
	 * @param propName - the name of the property
	 * @return int - the property's value
	 * @throws NumberFormatException - should the property be missing or its value not be parsable into an int
	 */
	protected int getIntProp(String propName)
	{
		return PropertiesUtils.getIntProp(propName);
	}

	
	/**
	 * <code>getAbsolutePathProp(String)</code> convenience method, taking one input parameter (path) and expands it using the current node configuration
	 * @see com.telnedor.common.properties.PropertiesUtils#getAbsolutePathProperty
	 * @param pathKey String
	 * @return String - The absolute path from the input parameter
	 */
	protected static String getAbsolutePathProp(String pathKey)
	{
		// A missing key reaches new File(null), which throws NullPointerException. A value that is
		// already absolute is returned unchanged.
		return PropertiesUtils.getAbsolutePathProperty(pathKey);
	}	

	
	/**
	 * <code>buildIllegalStateException(Exception)</code> builds and returns a newly fabricated IllegalStateException that is labelled with the input parameter as its cause.
	 * Convenience method used by many other methods to uniformly handle their Exceptions.
	 * @param ex Exception
	 * @return IllegalStateException
	 */
	protected IllegalStateException buildIllegalStateException(Exception ex)
	{
		// The no-argument constructor leaves the cause unset, so initCause succeeds here.
		// initCause may be called only once per exception.
		IllegalStateException illEx = new IllegalStateException();
		illEx.initCause(ex);
		// The exception has no message of its own and is returned rather than thrown, so the
		// caller must throw it.
		return illEx;
	}
}
