package com.telnedor.common.logging;

import com.telnedor.common.properties.PropertiesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;

/**
 * LoggingUtils isolates the setting and configuration complexities
 * within one class, thereby simplifying their use elsewhere
 * in the system.  The configuration is read from the
 * logging properties file.  
 * 
 * <br><br>Additionally, for each separate logger defined in the
 * properties file, you can specify whether or not
 * separate log files may be used for distinct runs.
 */
public class LoggingUtils 
{
	static Hashtable<String,Logger> loggers;

	private final static String LOGGING_PROPS = "TelnedorLogging.properties";
	private final static String RELEASE_PROP = "RELEASE";
	private final static String DEFAULT_FILE = "log.txt";

	private final static String DISCRIM_PROP = ".discriminate";

	// initialize the Logger repository for the following call to <code>getLogger(String)</code>
	static
	{
		loggers = new Hashtable<String,Logger>();
	}
	

	/**
	 * <code>getLogger()</code> extracts a specific Logger instance
	 * based on the name already set within the logging configuration
	 * properties.
	 * @return Logger
	 */
	public static Logger getLogger()
	{
		// A missing defaultLoggerName entry passes null on, and Hashtable.get then throws
		// NullPointerException.
		String defaultName = PropertiesUtils.getStringProp("defaultLoggerName", LOGGING_PROPS);
		return getLogger(defaultName);
	}	
	

	/**
	 * <code>getLogger(String)</code> extracts the named Logger instance, properly configured as based on the properties file
	 * @param loggerName the name of the Logger as it is defined in the logging properties file
	 * @return Logger The needed logging instance
	 */
	public static Logger getLogger(String loggerName)
	{
		// The cache is needed because Logger.getLogger returns the same instance for a name.
		// Setting it up again would add another handler and duplicate every record.
		Logger logger = loggers.get(loggerName);
		
		if(logger == null)
		{
			// initialize the Logger
			logger = Logger.getLogger(loggerName);
			// Keeps records from also reaching the root logger's handlers.
			logger.setUseParentHandlers(false);
			// Only the exact value RELEASE selects buffered output. Any other value, including
			// null, logs at Level.ALL.
			String type = PropertiesUtils.getStringProp(loggerName+".type",LOGGING_PROPS);

			String filename    = DEFAULT_FILE;
			Handler handler    = new ConsoleHandler();		

			// hook the logger up to its log file
			try
			{
				// A missing filePath entry makes new File(null) throw here, so the console handler
				// stays in place.
				filename = PropertiesUtils.getAbsolutePathProperty(loggerName+".filePath",LOGGING_PROPS);

				boolean discriminate = true;

				try
				{
					String discrProp = PropertiesUtils.getStringProp(loggerName+DISCRIM_PROP,LOGGING_PROPS);
					if(discrProp != null)
					{
						// Any value other than "true" (ignoring case) turns discrimination off. A
						// missing entry keeps it on.
						discriminate = Boolean.valueOf(discrProp).booleanValue();
					}
				}
				catch(Exception e)
				{
					// keep discriminating by default
				}
				// label each log file unique to that invocation of the program
				if(discriminate)
				{
					filename = getUniqueFileName(filename);
				}

				handler = new FileHandler(filename);
				handler.setFormatter(new SimpleFormatter());
			}
			catch(Exception e)
			{
				// just go to the console if the file hookup just doesn't work
			}
			
			// MemoryHandler keeps the last 200 records and pushes them to the wrapped handler only
			// when a WARNING or worse arrives. The logger's level is left inherited in this case.
			if(RELEASE_PROP.equals(type))	{handler = new MemoryHandler(handler,200,Level.WARNING);}
			else							{logger.setLevel(Level.ALL);}
			
			logger.addHandler(handler);
			loggers.put(loggerName, logger);
		}
		
		return logger;
	}

	
	/*
	 Add a timestamp to the filename so each run gets its own file
	*/
	private static String getUniqueFileName(String original)
	{
		// A stamp is inserted before the last dot. For example, "app.txt" becomes
		// "app.yyyyMMdd-HHmmss.txt" filled with the current time, and "app" becomes
		// "app.yyyyMMdd-HHmmss".
		final String FORMAT    = "yyyyMMdd-HHmmss";
		char SEPARATOR   = '.';
		
		// make up the basic extension for the given interval of time
		String discriminator = SEPARATOR+new SimpleDateFormat(FORMAT).format(new Date());
		
		// find the last place where an extension could be found
		int lastSeparator    = original.lastIndexOf(SEPARATOR);
		
		// if the file doesn't have an extension, just paste the 
		// discriminator to it
		if(lastSeparator < 0)
		{
			return original+discriminator;
		}
		// otherwise, plug the descriminator between the file's
		// main part and the extension
		else
		{
			String prefix = original.substring(0,lastSeparator);
			String suffix = original.substring(lastSeparator);
			return prefix+discriminator+suffix;
		}
	}
}
