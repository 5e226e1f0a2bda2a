package com.telnedor.common.properties;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * <code>PropertiesUtils</code>
 * simplifies the process of extracting scalar values from the
 * application's default properties files.
 */
public class PropertiesUtils 
{
	private static final String CONFIG_PROPS_NAME = "TelnedorConfig.properties";
	private static final String BASE_PATH_PROP    = "BasePath";
	private static final String EXT_INFIX         = "-ext";

	// as the properties objects are lazy-created,
	// cache them by bundle name in a private, static variable
	private static Map<String, Properties> propertiesCache;
	
	// an optional, tool specific, externally-provided base working path
	private static String externalBasePath;

    static
	{
    	// initialize the tool properties
    	propertiesCache = new HashMap<String, Properties>();
    	// unset by default
    	externalBasePath = null;
	}

    
    /**
	 * <code>getStringProp(String,String)</code> extracts the named <code>String</code> property from the named properties location.
	 * @param propName <code>String</code> - the name of the property as defined in the properties bundle
	 * @param propsBundleName - the name of the properties bundle, e.g. "<code>TelnedorRest.properties</code>
	 * @return <code>String</code> the value of the property with the named key, null if the key doesn't match an entry in the bundle or if the bundle itself isn't loadable
	 */
    public static String getStringProp(String propName, String propsBundleName)
	{
		// The bundle is never null, because a missing file yields an empty Properties. Only the
		// key lookup can return null.
		String property = getProperties(propsBundleName).getProperty(propName);
	
		return property;
	}
 

    /**
	 * <code>getStringProp(String)</code> extracts the named <code>String</code> property from the default properties location.
	 * @param propName <code>String</code> - the name of the property as defined in the default properties bundle
	 * @return <code>String</code> the value of the property with the named key, null if the key doesn't match an entry in the bundle
	 */
    public static String getStringProp(String propName)
	{
		return getStringProp(propName, CONFIG_PROPS_NAME);
	}

 
    /**
	 * <code>getLongProp(String,String)</code> extracts the named <code>long</code> property from the named properties location.
	 * @param propName <code>String</code> - the name of the property as defined in the properties bundle denoted by the next parameter
	 * @param propsBundleName <code>String</code> - the name of the properties bundle, e.g. "<code>TelnedorRest.properties</code>
	 * @return <code>long</code> the value of the property with the named key
	 * @throws NumberFormatException if the key doesn't match an entry in the bundle or its value isn't a long
	 */
    public static long getLongProp(String propName, String propsBundleName)
	{
		String sproperty = getProperties(propsBundleName).getProperty(propName);
		long lproperty = Long.parseLong(sproperty);
		
		return lproperty;
	}
 

    /**
	 * <code>getLongProp(String)</code> extracts the named <code>long</code> property from the default properties location.
	 * This is a specific, convenience case of <code>getLongProp(String,String)</code>.
	 * @param propName <code>String</code> - the name of the property as defined in the default properties bundle
	 * @return <code>long</code> the value of the property with the named key
	 * @throws NumberFormatException if the key doesn't match an entry in the bundle or its value isn't a long
	 */
    public static long getLongProp(String propName)
	{
		return getLongProp(propName, CONFIG_PROPS_NAME);
	}

 
    /**
	 * <code>getIntProp(String,String)</code> extracts the named <code>int</code> property from the named properties location.
	 * @param propName <code>String</code> - the name of the property as defined in the properties bundle denoted by the next parameter
	 * @param propsBundleName <code>String</code> - the name of the properties bundle, e.g. "<code>TelnedorRest.properties</code>
	 * @return <code>int</code> the value of the property with the named key
	 * @throws NumberFormatException if the key doesn't match an entry in the bundle or its value isn't an int
	 */
    public static int getIntProp(String propName, String propsBundleName)
	{
		String sproperty = getProperties(propsBundleName).getProperty(propName);
		int iproperty = Integer.parseInt(sproperty);

		return iproperty;
	}


    /**
	 * <code>getIntProp(String)</code> extracts the named <code>int</code> property from the default properties location.
	 * This is a specific, convenience case of <code>getIntProp(String,String)</code>.
	 * @param propName <code>String</code> - the name of the property as defined in the default properties bundle
	 * @return <code>int</code> the value of the property with the named key
	 * @throws NumberFormatException if the key doesn't match an entry in the bundle or its value isn't an int
	 */
    public static int getIntProp(String propName)
	{
		return getIntProp(propName, CONFIG_PROPS_NAME);
	}

 
    /**
	 * <code>setExternalBasePath(String)</code> allows an in-program override
	 * of where to resolve relative paths in absolute terms.
	 * @param basePath <code>String</code> - the local relative base path which will be preferrentially used, if set, when resolving a relative path into an absolute path
	 */
    public static void setExternalBasePath(String basePath)
	{
		// This value is consulted only when the bundle has no BasePath entry, and then it wins
		// over application.home and user.dir. Passing null restores the system-property fallback.
		externalBasePath = basePath;
	}
    
    
    /**
	 * <code>getAbsolutePathProperty(String,String)</code> extracts the named <code>String</code> property that is the path component of the property from the named properties bundle
	 * @param pathKey <code>String</code> - the name of the relative path property whose value must be set based on the local deployment's base path
	 * @param propsBundleName <code>String</code> - the name of the properties bundle, e.g. "<code>TelnedorRest.properties</code>
	 * @return <code>String</code> - the absolute path that corresponds to the value of the property with the named key
	 */
    public static String getAbsolutePathProperty(String pathKey, String propsBundleName)
	{
		// A missing key passes null on, and resolving it throws NullPointerException rather than
		// returning null.
		String pathValue = getProperties(propsBundleName).getProperty(pathKey);
		return getAbsolutePath(pathValue, propsBundleName);
	}

    
    /**
	 * <code>getAbsolutePathProperty(String)</code> extracts the named <code>String</code> property that is the path component of the property from the default properties bundle
	 * @param pathKey <code>String</code> - the name of the relative path property whose value must be set based on the local deployment's base path
	 * @return <code>String</code> - the absolute path that corresponds to the value of the property with the named key
	 */
    public static String getAbsolutePathProperty(String pathKey)
	{
		return getAbsolutePathProperty(pathKey, CONFIG_PROPS_NAME);
	}
    
    
    /**
	 * <code>getAbsolutePath(String)</code> resolves a path relative to the base path configured in the default properties bundle
	 * @param path <code>String</code> - local, relative path
	 * @return <code>String</code> - the absolute path that corresponds to the given path
	 */
    public static String getAbsolutePath(String path)
	{
		return getAbsolutePath(path, CONFIG_PROPS_NAME);
	}
	

    /**
	 * <code>getAbsolutePath(String,String)</code> very simply resolves a local path relative to the application's local base path
	 * @param path <code>String</code> - path which may be relative
	 * @param propsBundleName <code>String</code> . The name of the properties file, if set, which carries the value of the <code>BasePath</code> property
	 * @return <code>String</code> - the value of the relative path prefixed by the current node's base path
	 */
    private static String getAbsolutePath(String path, String propsBundleName)
	{
		// configurable names for additional appended paths
		// in the given Java Virtual Machine configuraiton
		final String APP_HOME_PROP = "application.home";
		final String USER_DIR_PROP = "user.dir";
		
		// new File(null) throws NullPointerException, so callers must supply a non-null path.
		File pathFile = new File(path);
		
		// if the file path given is already absolute,
		// don't get any of the below involved!
		if(pathFile.isAbsolute())
		{
			return path;
		}
		
		// Resolution order is the bundle's BasePath, then externalBasePath, then the
		// application.home system property, then user.dir.
		String basePath = null;

		// first check for a local, dynamic configuration
		// for this properties bundle (eg TelnedorRest.properties).
		// If so, use that as the fully-qualified base path.
		try
		{
			basePath = getProperties(propsBundleName).getProperty(BASE_PATH_PROP);
		}
		catch(MissingResourceException e)
		{
			// do nothing at this stage
		}
			

		// fall back on standard values in the system
		if(basePath == null)
		{
			// use the external, non-default supplied base path
			if(externalBasePath != null)
			{
				basePath = externalBasePath;
			}
			else
			{
				basePath = System.getProperty(APP_HOME_PROP);
				// the default, if no application home is configured
				if(basePath == null)
				{
					basePath = System.getProperty(USER_DIR_PROP);
				}
			}
		}

		// concatenate the base path to the value provided by the caller
		// and return the result to the caller
		File absoluteFile = new File(basePath, path);
		
		return absoluteFile.getPath();
	}
    

	/**
	 * <code>getProperties(String)</code> retrieves the properties prescribed by the named properties bundle.
	 * Should the named bundle not be found in the cache of previously-requested properties, a new,
	 * cached-for-later-lookups properties object is instantiated.
	 * @param propsName <code>String</code> . Name of the properties file to be retrieved
	 * @return <code>Properties</code> - the properties prescribed by the named properties bundle, located on the current node
	 */
	private static Properties getProperties(String propsName)
	{
		// Each bundle is loaded once and kept for the life of the class, so later edits to the
		// files are not seen. A bundle that cannot be found is cached as empty.
		Properties properties = propertiesCache.get(propsName);

		if(properties == null)
		{
			properties = loadProperties(propsName);
			propertiesCache.put(propsName, properties);
		}
		
		return properties;
	}
    
	
	/**
	 * 
	 * <code>loadProperties(String)</code> does the necessary work to load a properties bundle, essentially delegating to the
	 * more generic method <code>loadPlainProperties(String,Properties)</code>.
	 * @param propsName <code>String</code>. The name of the primary properties file.
	 * @return <code>Properties</code>. Read and ready to serve up to the caller.
	 */
	private static Properties loadProperties(String propsName)
	{
		// base properties object
		Properties defaultProperties = new Properties();
		loadPlainProperties(propsName, defaultProperties);
		
		// derivative, extended properties object
		Properties extProperties = new Properties(defaultProperties);
		String extPropsName = getExtName(propsName);
		// A missing -ext file leaves extProperties empty, so every lookup falls through to the
		// base bundle.
		loadPlainProperties(extPropsName, extProperties);
		
		return extProperties;
	}
    
	
	/**
	 * 
	 * <code>loadPlainProperties(String,Properties)</code> simply completes the necessary work for acquiring a class-path
	 * properties bundle, acquiring it and loading the <code>Properties</code> objects with its contents.
	 * @param propsName <code>String</code>. The name of the properties file.
	 * @param properties <code>Properties</code>. The properties object to load.
	 */
	private static void loadPlainProperties(String propsName, Properties properties)
	{
    	InputStream inputStream = null;
    	
		try
		{
			inputStream = PropertiesUtils.class.getClassLoader().getResourceAsStream(propsName);
			// A missing resource gives a null stream, so load throws and the catch leaves the
			// properties empty. A read that fails partway may leave some entries already loaded.
			properties.load(inputStream);
		}	
		catch(Exception e)
		{
			// may be that no class-path based file is found
		}
		finally
		{
			// closeQuietly accepts a null stream and swallows any error raised on close.
			IOUtils.closeQuietly(inputStream);
		}
	}
    
	
	/**
	 * 
	 * <code>getExtName(String)</code> derives the full name of the extended properties files by inserting a certain
	 * naming convention before the extension.
	 * @param original <code>String</code>. Full name of the original (NOT extended) properties file.
	 * @return <code>String</code>. The extended properties file's name.
	 */
	private static String getExtName(String original)
	{
		final char DOT_CHAR = '.';
		
		// The name must contain a dot, since lastIndexOf returns -1 otherwise and substring(0, -1)
		// throws. For example, "TelnedorConfig.properties" becomes "TelnedorConfig-ext.properties".
		int lastDotIndex = original.lastIndexOf(DOT_CHAR);
		String bitBeforeDot = original.substring(0, lastDotIndex);
		String bitAfterDot = original.substring(lastDotIndex);
		
		return bitBeforeDot + EXT_INFIX + bitAfterDot;
	}
}
