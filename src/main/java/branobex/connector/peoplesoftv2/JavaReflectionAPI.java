package branobex.connector.peoplesoftv2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

import branobex.connector.ConnectorException;

/**
* This Class makes all method calls and gets the object of the objects and classes used in the Peoplesoft Connector.
* 
*/

/**
* method signature required as in the given interface.
* inside the code, if you want not to use interface and want to call method directly, one option can be by using Reflection API
* and can try to call the method signature at runtime.
*/

@SuppressWarnings("unchecked")
public class JavaReflectionAPI
{
	private Log log ; //logger variable for logging
	/**
	 * Pending call state kept on the instance: types, args and invoke must run as one sequence on
	 * this object before the next call sets its own.
	 */
	private LinkedList<Class> listMethodArgumentTypes = new LinkedList<Class>(); //List of the Argument types
	private LinkedList<Object> listMethodParameters = new LinkedList<Object>(); //List of the Argument Parameters
	private HashMap<String, Method> hMap = new HashMap<String, Method>(); //HashMap to store the method name and the method Object
	
	/*
	 * Helper method to initialize the Logger from the peoplesoft Connector class
	 */
	public void setLog(Log log)
	{
		this.log=log;
	}
	
	/**
	 * method called before calling invoke method to set the argumet(parameter) list of the method to be called
	 * - Eg: To call the method: connect(String String) , the call will be:
	 * 		obj.args("paramterList").types("paramterList").invoke(method name,object)
	 * 		
	 * @param methodParams - parameter list of the arguments
	 * 
	 */
	public JavaReflectionAPI args(Object... methodParams)
	{
		// Each call replaces the pending arguments rather than appending; a null array leaves the
		// list empty.
		listMethodParameters.clear();
		if(methodParams!=null)
		{
			for (Object arg: methodParams)
				listMethodParameters.add(arg);
		}
		return this;
	}
	
	
	/**
	 * method called before calling invoke method to set the argumet(parameter) types of the method to be called
	 * - Eg: To call the method: connect(String String) , the call will be:
	 * 		obj.args("ParamterList").types("ParamterList").invoke(method name,object)
	 * 
	 * @param methodArgTypes Argument types
	 * 
	 */
	public JavaReflectionAPI types(Class... methodArgTypes)
	{
		// Same as args: replaces the pending types; a null array leaves no types.
		listMethodArgumentTypes.clear();
		if(methodArgTypes!=null)
		{	
			for (Class arg: methodArgTypes)
				listMethodArgumentTypes.add(arg);
		}
		return this;
	}
	
	
	/*
	 * invoke method to do the actual method call, based on input method signature, it first checks in the cache and if not there,gets
	 * a new instance of the method
	 * - Eg:
	 *		obj.args("UserID").types(String.class).invoke("login",cObj);
	 *
	 * Implementation Logic:
	 * - The method first gets the instance of the object and gets the class
	 * - Check the cache, if the method is there, then execute that and get the return object
	 * - If the method is not there in the cache, gets a new method object, again execute and get the return object
	 * - return the returned result object and this is used in the Peoplesoft Connector.
	 */
	public Object invoke(String methodName, Object methodObject)throws ConnectorException
	{
		// log has no default value, so setLog must be called before the first invoke, or this line
		// throws NullPointerException.
		log.debug("JavaReflectionAPI :: invoke() : START");
		Method method=null; //method object
		Object retObj=null; //return object
		Class methodArgumentTypes[]=null; //Argument type
		Object methodParametersList[]=null; //Method Parameters
		int typeSize = listMethodArgumentTypes.size(); //size of the arguments
		int paramSize = listMethodParameters.size(); // size of the parameters
		// Checked before the lists are cleared, so after this exception the leftover lists stay
		// until the next types or args call. Example: types(String.class) with no args gives 1
		// against 0.
		if(typeSize!=paramSize)
			throw new ConnectorException("Number of arguments and parameters are not same"); /*if the argumnet and parameters count differs, then the user have hard coded something wrong and introduced duplicate argument or 
			parameters, so this is thrown to indicate that error*/
		Class clazz=methodObject.getClass(); //gets the class instance
		// With no types both arrays stay null, which getDeclaredMethod and Method.invoke treat as
		// a method with no parameters.
		if(!listMethodArgumentTypes.isEmpty()) //Picks the argument and populate the Parameter list and the argument list to be used for invoking the method
		{
			methodArgumentTypes = new Class[typeSize];
			methodParametersList = new Object[paramSize];
			listMethodArgumentTypes.toArray(methodArgumentTypes);
			methodParametersList=listMethodParameters.toArray();
			// Cleared after copying, so a later invoke without new types or args calls the method
			// with no parameters.
			listMethodArgumentTypes.clear();
			listMethodParameters.clear();
		}
		try
		{
			// The key is the class's string form plus the method name. Parameter types are not
			// part of it, so one Method is cached per name and class.
			String key=clazz+methodName;
			method=hMap.get(key); // gets the key from the hashmap, if the hashmap contains the method key
			if(method==null) //if not in the cache, gets a new method and put that in the cache for future use
			{
				// getDeclaredMethod matches parameter types exactly and looks only at methods
				// declared on this exact class, not inherited ones.
				method=clazz.getDeclaredMethod(methodName,methodArgumentTypes);
				hMap.put(key, method);	
			}
		}
		catch(NoSuchMethodException e) //if there is no method with that signature, so the user has hard coded something wrong and introduced a different method name then the actual one 
		{
			String msg = "NoSuchMethodException : No method " + methodName + " exist for Class : "+clazz;
			log.error(msg);
			throw new ConnectorException(msg, e);
		}
		if(method!=null) //method is not null, so execute the method and get the return object from the method
		{
			try
			{	
				if(log.isDebugEnabled())
				{
					String paramsString = "";
					if (null != methodParametersList)
					{
						// never write password values to the log
						if(method.getName().toLowerCase().contains("password")
								|| Arrays.asList(methodParametersList).toString().toLowerCase().contains("password"))
						{
							paramsString = "****";
						}
						else
						{
							List<Object> params = Arrays.asList(methodParametersList);
							paramsString = params.toString();
							// Strips the brackets of List.toString, e.g. "[bob, 42]" becomes "bob,
							// 42".
							if(paramsString.length() > 1)
							{
								paramsString = paramsString.substring(1, paramsString.length() - 1);
							}
						}
					}
					log.debug("Invoking method : " + clazz + "." + method.getName() + "(" + paramsString + ")");
				}
				// Boxed arguments such as Boolean or Long are unboxed here for primitive
				// parameters.
				retObj = method.invoke(methodObject,methodParametersList);
			}
			catch(IllegalAccessException e)
			{
				String msg = "IllegalAccessException : Method " + method.getName() + " for Class : "+methodObject.getClass().getName() + " is not accessible";
				log.error(msg);
				throw new ConnectorException(msg, e);
			}
			catch(InvocationTargetException e)
			{
				String msg = "InvocationTargetException : Method " + method.getName() + " for Class : "+methodObject.getClass().getName() + " not able to invoke ";
				log.error(msg);
				throw new ConnectorException(msg, e);
			}
		}
		log.trace("JavaReflectionAPI :: invoke() : END");
		return retObj; // return the return object, which can be used for different operations
	}
}
