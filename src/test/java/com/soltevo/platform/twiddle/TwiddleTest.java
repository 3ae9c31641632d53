/*
 * Starts a JMX RMI connector server bound to loopback, once for the class, that exposes this JVM's
 * platform MBean server. The tests exercise JmxExecutor's get and invoke against that server. They
 * also run Twiddle's main in a child JVM to check its usage text, exit statuses and the -s option.
 * Because the server shares this JVM's MXBeans, values read remotely can be compared with local
 * calls.
 */
package com.soltevo.platform.twiddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TwiddleTest {
	/**
	 * Binds every server socket to the localhost address with the default backlog. It is used for
	 * the port probe, the registry and the connector, so nothing listens on other interfaces.
	 */
	private static final RMIServerSocketFactory LOOPBACK = p -> new ServerSocket(p, 0, InetAddress.getByName("localhost"));
	/**
	 * Held in a static field so the logger stays reachable and the Logging MXBean can find it by
	 * name.
	 */
	private static final Logger LOGGER = Logger.getLogger("twiddle.test");
	private static JMXConnectorServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// RMI stubs advertise this host name, so clients reach the server through localhost.
		System.setProperty("java.rmi.server.hostname", "localhost");
		int port;
		// Opening on port 0 and closing at once yields a free port that the registry then takes.
		try (ServerSocket s = LOOPBACK.createServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The registry listens on that port through the loopback factory; the null client factory
		// means default client sockets.
		LocateRegistry.createRegistry(port, null, LOOPBACK);
		// The URL names the registry entry jmxrmi on that port, and the connector binds under that
		// name when started.
		url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
		// The connector's own RMI objects also listen through the loopback factory.
		server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url),
				Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK), ManagementFactory.getPlatformMBeanServer());
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void getReadsAttributesGivenApartOrJoinedByCommas() throws Exception {
		JmxExecutor executor = new JmxExecutor(url);
		// Arguments are an ObjectName followed by attribute names, given separately or joined by
		// commas. The result is one name=value line per attribute, in the order requested.
		String[] lines = executor.get(new String[] {"java.lang:type=Runtime", "VmName", "SpecVendor,Uptime"}).split("\n");
		// Metaspace has no collection usage: a null value is shown, not a failure
		String metaspace = executor.get(new String[] {"java.lang:type=MemoryPool,name=Metaspace", "Name,CollectionUsage"});
		// Destroying before the assertions closes the connection even when a check fails.
		executor.destroy();
		assertEquals("Name=Metaspace\nCollectionUsage=null", metaspace);
		assertEquals(3, lines.length);
		// The same JVM backs the server, so local RuntimeMXBean values must match the remote
		// reads.
		assertEquals("VmName=" + ManagementFactory.getRuntimeMXBean().getVmName(), lines[0]);
		assertEquals("SpecVendor=" + ManagementFactory.getRuntimeMXBean().getSpecVendor(), lines[1]);
		assertTrue(lines[2], lines[2].startsWith("Uptime="));
	}

	@Test
	public void invokeCallsOperationWithArguments() throws Exception {
		JmxExecutor executor = new JmxExecutor(url);
		// setLoggerLevel returns void, so invoke yields null; the getLoggerLevel call then shows
		// that the string arguments were passed through.
		assertNull(executor.invoke(new String[] {"java.util.logging:type=Logging", "setLoggerLevel", LOGGER.getName(), "FINE"}));
		assertEquals("FINE", executor.invoke(new String[] {"java.util.logging:type=Logging", "getLoggerLevel", LOGGER.getName()}));
		executor.destroy();
	}

	@Test
	public void commandLine() throws Exception {
		// -h prints usage and exits 0, while get with no attribute prints usage and exits 1.
		assertTrue(twiddle(0, "-h").contains("usage: twiddle [options]"));
		assertTrue(twiddle(1, "get", "java.lang:type=Runtime").contains("usage: twiddle [options]"));
		// -s overrides -p: nothing listens on port 1
		assertEquals("Operation getLoggerLevel takes 1 arguments but you have provided 0",
				twiddle(0, "-p", "1", "-s", url, "invoke", "java.util.logging:type=Logging", "getLoggerLevel").trim());
	}

	private static String twiddle(int status, String... args) throws Exception {
		// The child JVM uses this JVM's java executable and classpath, so it sees the same Twiddle
		// classes.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Twiddle.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout, and all output is read before waitFor so a full pipe
		// cannot block the child.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The output is the assertion message, so a wrong exit status shows what the child
		// printed.
		assertEquals(output, status, process.waitFor());
		return output;
	}
}
