package branobex.connector.peoplesoftv2;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* The PeopleSoftClassLoader contains methods to load the jar files.
* It uses Class Loader to load the classes.
*/
public class PeopleSoftClassLoader extends URLClassLoader {

	private static Log log =LogFactory.getLog(PeopleSoftClassLoader.class);
	/**
	 * Holds only classes defined from the jars; system classes are not cached.
	 */
	private HashMap<String, Class<?>> classes = new HashMap<String , Class<?>>(); //temporary cache for java classes
	private ClassLoader _system;
	
	File[] jarList=null;
	
	/* Constructor 
	 * Initializes URL and Executes init method to load jars
	 */

	public PeopleSoftClassLoader(File[] url) {
		// A null parent means only the bootstrap loader is delegated to; the system loader is
		// consulted explicitly in loadClass and getResource.
		super(new URL[0], null);
		this.jarList=url;
		// Kept for the getResource fallback, since it is not the parent.
		this._system = getSystemClassLoader();
		init();
	}
	/*
	 * Helper method to initialize the logger
	 */
	public void setLog(Log log)
	{
		// log is static, so this replaces the logger for every instance.
		PeopleSoftClassLoader.log=log;
	}
	/*
	 * Adds each jar file to the URLs searched by this loader.
	 */
	public void init(){
		try{
			for(int i=0 ; i<jarList.length; i++){
				// An exception on any jar stops the loop, so later jars are not added; it is
				// logged only at trace level.
				super.addURL(jarList[i].toURL());
			}				
		} catch (Exception e) {
			log.trace("Exception in the init method ",e);
		}
	}
	/*
	 * Loads a class from the cache, then the system classpath, then the jar files.
	 */
    @Override
    protected synchronized Class<?> loadClass( String name, boolean resolve )
        throws ClassNotFoundException 
    {
        if( log.isTraceEnabled() )
        	log.trace( "in load class method... " );
        
        Class clazz = null;
        clazz = classes.get( name );
        
        if( null != clazz ) 
        {
        	if( log.isTraceEnabled() )
        		log.trace( "in load class from cache " + name );
        	return clazz;
        }
        try {
            // The system classpath is tried before the jars, so a class present in both comes from
            // the system loader. findSystemClass throws when the class is missing, which is caught
            // below.
            clazz = findSystemClass( name );
            //load from the system classpth
            if(null != clazz)
            {
            	if( log.isTraceEnabled() )
            		log.trace( "loading from system classloader...." + name );
            	return clazz;
            }
        }
        catch( Exception e ) 
        {
        	if( log.isTraceEnabled() )
        		log.trace( "exception found " + e.getMessage() );
        }

        if(clazz == null)
        {
            try {
            	//load from the peoplesofloader able to load the class
            	if( log.isTraceEnabled() )
            		log.trace( "loading from  peoplesoftclassloader " + name );
                clazz = findClass( name );

                // Caching matters because asking findClass again for a name already defined here
                // fails with a LinkageError.
                classes.put( name, clazz );
            }
            catch(ClassNotFoundException ex)
            {
            	if( log.isTraceEnabled() )
            		log.trace( "class not found " + name );
            	throw ex;
            }
        }

        if(resolve)
            resolveClass( clazz );
        return (Class<?>) clazz;
    }
    /* 
     * Looks up the resource in the jar files first, then falls back to the system class loader.
     */
    @Override
    public final URL getResource(String name)
    {
        // Resources search the jars first, the reverse of the class order in loadClass.
        URL resource = findResource( name );
        if(resource == null && _system != null)
            resource = _system.getResource( name );
        return resource;
    }
}
