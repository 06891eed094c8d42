package eldevan.connector.peoplesoft;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import eldevan.ConnectorException;
import eldevan.Log;

/*
 * JavaReflection tooo to invoke a method or call a method from the object of
 * classes whose jar is possible to load dynamically.
 */
public class JavaReflection {

	/*
	 * Log variable to log the messages
	 */
	private Log log;
	
	/*
	 * List to hold the method parameter Types 
	 */
	private LinkedList<Class> listMethodArgumentTypes = new LinkedList<Class>();

	/*
	 * List to hold the method parameter value 
	 */
	private LinkedList<Object> listMethodParameters = new LinkedList<Object>();
	
	/*
	 * HashMap for caching the Method object. 
	 */
	private HashMap<String, Method> hMap = new HashMap <String, Method>();
	
	/**
	 * Must be set before invoke, which logs without a null check.
	 */
	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * This is the method through which we will set the method parameter Value.
	 * It has an Array of Object as a parameter.
	 * 
	 * @param methodParams
	 */
	public JavaReflection args(Object... methodParams) {
				
		// Each call replaces the pending values; a null array leaves none.
		listMethodParameters.clear();			
		if (methodParams != null) {
			for (Object arg : methodParams) {
				listMethodParameters.add(arg);
			}
		}				
		return this;
	}
	
	

	/**
	 * This is the method through which we will set the method parameter Type.
	 * It is array Of Classes as a parameter.
	 * 
	 * @param methodArgTypes
	 */
	public JavaReflection types(Class... methodArgTypes) {
		
		listMethodArgumentTypes.clear();		
		if (methodArgTypes != null) {
			for (Class arg : methodArgTypes) {
				listMethodArgumentTypes.add(arg);
			}
		}		
		return this;
	}

	/**
	 * This method is used to invoke the a method of the given object with
	 * method name as a String and object on which a method is to be called.
	 * 
	 * @param methodName
	 *            Name of the method
	 * @param methodObject
	 *            Object of the class on which method is to be called.
	 * @throws ConnectorException
	 */
	public Object invoke(String methodName, Object methodObject)
			throws ConnectorException {
		
		log.debug("JavaReflection :: invoke() : START");
		
		Method method = null;
		Object retObj = null;
		Class[] methodArgumentTypes = null;
		Object[] methodParametersList = null;
		
		// types and args must be called as a pair before each invoke. Only the counts are
		// compared, not whether each value fits its type.
		int typeSize = listMethodArgumentTypes.size();
		int paramSize = listMethodParameters.size();
		
		//Check for the number of arguments is not mismatch.
		if(typeSize != paramSize) {
			throw new ConnectorException("Number of arguments and parameters are not same");	
		}	
		
		Class clazz = methodObject.getClass();
		
		// With no types, both arrays stay null; getDeclaredMethod and Method.invoke treat null as
		// no parameters.
		if (!listMethodArgumentTypes.isEmpty()) {
			methodArgumentTypes = new Class[typeSize];
			methodParametersList = new Object[paramSize];
			listMethodArgumentTypes.toArray(methodArgumentTypes);
			methodParametersList = listMethodParameters.toArray();
			
			//clear the list before next call to invoke()
			listMethodArgumentTypes.clear();
			listMethodParameters.clear();
		}

		try {
			// The key is the class's toString plus the name, e.g. "class a.B" + "save" gives
			// "class a.Bsave". The parameter types are appended to it, so each overload is
			// cached under its own key.
			String key = clazz+ methodName + Arrays.toString(methodArgumentTypes);
			method = hMap.get(key);
			if (method == null) {
				// Only methods declared on the runtime class itself are found, not inherited ones.
				method = clazz.getDeclaredMethod(methodName,	methodArgumentTypes);
				hMap.put(key, method);				
			}
		} catch (NoSuchMethodException e) {
			String msg = "NoSuchMethodException : No method " + methodName
					+ " exist for Class : " + clazz;
			log.error(msg);
			throw new ConnectorException(msg, e);
		}

		if (method != null) {
			try {
				if (log.isDebugEnabled()) {
					String paramsString = "";
					if (null != methodParametersList) {
						List<Object> params =Arrays.asList(methodParametersList);
						paramsString =params.toString();
						if(paramsString.length()>1){
							// Strips the brackets from the list text: [Password, x] becomes
							// "Password, x", which the check below masks.
							paramsString =paramsString.substring(1, paramsString.length()-1);
						}
					}
					
					
					// Don't print out password.
					if(log.isDebugEnabled() && method.getName().equalsIgnoreCase("setPropertyByName")){
						if(paramsString.startsWith("ConfirmPassword") || paramsString.startsWith("Password,")){
							log.debug("Invoking method : " + clazz + "." + method.getName()
									+ "(Password, ********)");		
						}else{
							log.debug("Invoking method : " + clazz + "." + method.getName()
									+ "(" + paramsString + ")");
						}
					} 
				}
				
				retObj = method.invoke(methodObject, methodParametersList);

			} catch (IllegalAccessException e) {
				String msg = "IllegalAccessException : Method "+ method.getName()+ " for Class : "
						+ methodObject.getClass().getName() + " is not accessible";
				log.error(msg);
				throw new ConnectorException(msg, e);
			} catch (InvocationTargetException e) {
				String msg = "InvocationTargetException : Method " + method.getName()
						+ "for Class : " + methodObject.getClass().getName()
						+ " not able to invoke ";
				log.error(msg);
				throw new ConnectorException(msg, e);
			}
		}
		// Void methods give null here.
		log.trace("JavaReflection :: invoke() : END");
		
		return retObj;
	}

}
