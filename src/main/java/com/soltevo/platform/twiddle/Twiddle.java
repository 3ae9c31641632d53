/*
 * Command-line front end that parses options with GNU getopt, chooses the JMX service URL and
 * hands the command's arguments to JmxExecutor. processArguments fills the static commandName,
 * commandArgs, SERVICE_URL and SERVICE_PORT, which main then reads: it puts the port into the URL
 * template, runs invoke or get, prints any non-null result and closes the connection. Exit status
 * is 0 after help, 1 for usage errors and 2 when any exception escapes.
 */
package com.soltevo.platform.twiddle;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.text.MessageFormat;

public class Twiddle {
	private static String SERVICE_PORT = "33333";
	private static String SERVICE_URL = "service:jmx:rmi:///jndi/rmi://localhost:{0}/jmxrmi";
	/**
	 * Read from the program.name system property so the usage text and getopt's error messages
	 * show the launcher's name.
	 */
	private static String PROGRAM_NAME = System.getProperty("program.name", "twiddle");
	
	/**
	 * Stays null when no non-option argument is given, which main treats as a request for help.
	 */
	private static String commandName;
	private static String[] commandArgs;

	public static void main(String[] args) {
		try {
			// Process command line arguments: options, the command and its arguments.
			processArguments(args);
			if (commandName == null) {
				displayHelp();
				System.exit(1);
			} else {
				if (SERVICE_URL.contains("{0}")) {
					SERVICE_URL = MessageFormat.format(SERVICE_URL, SERVICE_PORT);
				}			
			}
			JmxExecutor executor = new JmxExecutor(SERVICE_URL);
			String result = null;
			if (commandName.equalsIgnoreCase("invoke")) {
				result = executor.invoke(commandArgs);
			} else if (commandName.equalsIgnoreCase("get")) {
				result = executor.get(commandArgs);
			} else {
				displayHelp();
				System.exit(1);
			}

			//Display the results... 
			if (result != null) {
				System.out.println(result);
			}
			executor.destroy();
		} catch (Exception e) {
			// Catch all exceptions thrown from the client
			e.printStackTrace(System.out);
			// Status 2 sets failures at run time apart from usage errors, which exit with 1.
			System.exit(2);
		}

	}
	/**
	 * Simple help display for users
	 */
	private static void displayHelp() {
		System.out.println("A JMX client to 'twiddle' with a local wildfly server.");
		System.out.println();
		System.out.println("usage: "+PROGRAM_NAME+" [options] <command> <command_arguments>");
		System.out.println();
		System.out.println("options:");
		System.out.println("    -h, --help                Show this help message");
		System.out.println("    -p, --port=<number>       The JMX RMI server port number, defaults to 33333");
		System.out.println("    -s, --server=<url>        The JNDI URL of the local wildfly server");
		System.out.println();
		System.out.println("command:");
		System.out.println("    invoke <beanName> <operationName> [args] - Invoke the operationName with optional args on the specificied beanName. [Overloaded operation is not supported]");
		System.out.println("    get <beanName> <attributeName[,attributeName...]> - Get value of the attributeName(s) on the specified beanName");
		System.out.println();
		System.out.println("note:");
		System.out.println("    -s will override -p if both are specified on the command line.");
	}

	private static void processArguments(String[] args)
	throws Exception {
		// The leading '-' makes getopt return each non-option argument in place as code 1, which
		// is how the command word is found.
		String shortOptions = "-hp:s:";
		LongOpt[] longOptions = {
				new LongOpt( "help",    LongOpt.NO_ARGUMENT,          null, 'h' ), 
				new LongOpt( "port",    LongOpt.REQUIRED_ARGUMENT,    null, 'p' ), 
				new LongOpt( "server",  LongOpt.REQUIRED_ARGUMENT,    null, 's' ) 
		};
		Getopt getopt = new Getopt(PROGRAM_NAME, args, shortOptions, longOptions);
		int c;
		boolean mutex = false;
		parse:
		while ((c = getopt.getopt()) != -1) {
			switch (c) {
			case 'h':
				displayHelp();
				System.exit(0);
				break;
			case 's':
				SERVICE_URL = getopt.getOptarg();
				break;
			case 'p':
				SERVICE_PORT = getopt.getOptarg();
				break;
			// Unknown options or missing option arguments end the program with status 1.
			case '?':
			case ':':
				System.exit(1);
			case 1:
				// The first non-option argument is the command; everything after it belongs to the command
				commandName = getopt.getOptarg();
				// getOptind points just past the command word, so commandArgs gets everything
				// after it; for args -p 9999 get bean Attr that is [bean, Attr].
				int i = getopt.getOptind();
				if (args.length > i) {
					commandArgs = new String[args.length - i];
					System.arraycopy(args, i, commandArgs, 0, (args.length - i));
				} else {
					commandArgs = new String[0];
				}
				// Both commands need at least a bean name plus an operation or attribute name,
				// checked before any connection is made.
				if (commandName.equalsIgnoreCase("get")) {
					if (commandArgs.length < 2) {
						displayHelp();
						System.exit(1);
					}
				}

				if (commandName.equalsIgnoreCase("invoke")) {
					if (commandArgs.length < 2) {
						displayHelp();
						System.exit(1);
					}
				}
				// Leaving the loop here keeps the command's arguments from being parsed as
				// options.
				break parse;
			}
		}
	}
}
