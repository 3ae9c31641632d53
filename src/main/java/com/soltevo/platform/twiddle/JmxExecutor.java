/*
 * Opens one JMX RMI connection at construction and serves command-line style requests over it.
 * invoke reads an MBean operation's parameter types from its metadata, converts each string
 * argument with getTypedArg, and calls the operation; get reads attributes and renders them as
 * name=value lines. Both use the connection opened in init, so they must run after construction
 * and before destroy closes the connector.
 */
package com.soltevo.platform.twiddle;

import java.util.Arrays;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A light weight JMX client to 'twiddle' with a local Wildfly server over JMX RMI
 */
public class JmxExecutor {
	/**
	 * Used by init only when the caller passes null or an empty string.
	 */
	private final String urlString = "service:jmx:rmi:///jndi/rmi://localhost:33333/jmxrmi";
	/**
	 * Assigned once in init; after destroy closes it, connection can no longer be used.
	 */
	private JMXConnector jmxConnector = null;
	private MBeanServerConnection connection = null;

	public JmxExecutor(String serverUrl) throws Exception {
		//Init all essential resources
		init(serverUrl);
	}

	/*Initialize the jmx connection, falling back to the default url when none is given*/
	private void init(String serverUrl) throws Exception{
		JMXServiceURL url = null;
		if (serverUrl == null || serverUrl.isEmpty()) {
			url =  new JMXServiceURL(urlString);
		} else {
			url =  new JMXServiceURL(serverUrl);
		}
		jmxConnector = JMXConnectorFactory.connect(url, null);
		connection = jmxConnector.getMBeanServerConnection();	
	}

	/*Invoke an operation: args are bean name, operation name, then the operation's arguments*/
	public String invoke(String[] commandArgs) throws Exception{
		String name = commandArgs[0];
		String operationName = commandArgs[1];

		ObjectName mbeanName = new ObjectName(name);
		// The MBean's metadata supplies the parameter type names, which drive argument conversion
		// and also form the signature passed to invoke.
		MBeanInfo mbeanInfo  = connection.getMBeanInfo(mbeanName);
		MBeanOperationInfo[] operationsInfo = mbeanInfo.getOperations();
		String[] argTypes = null;
		for (int i = 0; i < operationsInfo.length; i++) {
			// Names match ignoring case and the loop never stops early, so when several operations
			// share a name the signature and declared name of the last one in the array are kept.
			if (operationsInfo[i].getName().equalsIgnoreCase(operationName)) {
				operationName = operationsInfo[i].getName();
				MBeanParameterInfo[] paramInfo = operationsInfo[i].getSignature();
				argTypes = new String[paramInfo.length];
				for (int p = 0; p < paramInfo.length; p++) {
					argTypes[p] = paramInfo[p].getType();
				}
			}
		}
		if (argTypes == null) {
			throw new IllegalArgumentException("No operation " + operationName + " on " + name);
		}
		//Copy only the argument values
		int position = 2;
		// Everything after the bean name and operation name is an argument value; for args [bean,
		// op, 5, true] values becomes [5, true].
		String[] values = new String[commandArgs.length - position];
		System.arraycopy(commandArgs, position, values, 0, commandArgs.length - position);
		// A count mismatch prints a message and returns null instead of throwing, so main prints
		// no result and still closes the connection.
		if (values.length != argTypes.length) {
			System.out.println("Operation "+operationName +" takes " + argTypes.length +" arguments but you have provided " + values.length);
			return null;
		} else {
			Object[] typedArgs = new Object[argTypes.length];
			for (int p = 0; p < typedArgs.length; p++) {
				typedArgs[p] = getTypedArg(argTypes[p], values[p]);
			}
			Object result = connection.invoke(mbeanName, operationName, typedArgs, argTypes);
			return (result != null)? result.toString(): null;
		}
	}
	
	/**
	 * Primitive and wrapper names select the same parser, so "int" or "java.lang.Integer" with
	 * "42" both yield Integer 42. Malformed numbers throw NumberFormatException,
	 * Boolean.parseBoolean gives false for anything but "true" in any case, and every other type,
	 * such as java.lang.String, gets the raw string.
	 */
	private Object getTypedArg(String clazz, String value) {
		if (clazz.equalsIgnoreCase(Boolean.class.getName()) || clazz.equalsIgnoreCase(boolean.class.getName())) {
			return Boolean.parseBoolean(value);
		} else if (clazz.equalsIgnoreCase(Byte.class.getName()) || clazz.equalsIgnoreCase(byte.class.getName())) {
			return Byte.parseByte(value);
		} else if (clazz.equalsIgnoreCase(Short.class.getName()) || clazz.equalsIgnoreCase(short.class.getName())) {
			return Short.parseShort(value);
		} else if (clazz.equalsIgnoreCase(Integer.class.getName()) || clazz.equalsIgnoreCase(int.class.getName())) {
			return Integer.parseInt(value);
		} else if (clazz.equalsIgnoreCase(Long.class.getName()) || clazz.equalsIgnoreCase(long.class.getName())) {
			return Long.parseLong(value);
		} else if (clazz.equalsIgnoreCase(Float.class.getName()) || clazz.equalsIgnoreCase(float.class.getName())) {
			return Float.parseFloat(value);
		} else if (clazz.equalsIgnoreCase(Double.class.getName()) || clazz.equalsIgnoreCase(double.class.getName())) {
			return Double.parseDouble(value);
		} else {
			return value;
		}
	}
	
	/**
	 * Fetches attributes in one getAttributes call and joins them as name=value pairs separated by
	 * newlines, for example "A=1\nB=x"; JMX leaves unreadable attributes out of the list, and null
	 * is returned when none come back.
	 */
	public String get(String[] commandArgs) throws Exception{
		ObjectName mbeanName = new ObjectName(commandArgs[0]);
		AttributeList list = connection.getAttributes(mbeanName, String.join(",", Arrays.copyOfRange(commandArgs, 1, commandArgs.length)).split(","));		
		if (list.asList().isEmpty()) {
			return null;
		} 
		StringBuffer result = new StringBuffer();
		boolean firstTime = true;
		for (Attribute a : list.asList()) {
			if (!firstTime) {
				result.append("\n");
			} else {
				firstTime = false;
			}			
			result.append( a.getName()+"="+ a.getValue());
		}
		return result.toString();
	}

	/**
	 * Call once, after the last invoke or get.
	 */
	public void destroy() throws Exception{
		jmxConnector.close();
	}
}
