/*
 * Stand-in for the application server that twiddle talks to, a host program that is not rebuilt
 * here. It only keeps a JVM running; started with the JDK's own jmxremote flags, that JVM exposes
 * its platform MBeans over JMX RMI (see README).
 */
public class AppServerStandIn {
	public static void main(String[] args) throws InterruptedException {
		System.out.println("Stand-in application server running; stop it with Ctrl-C");
		Thread.currentThread().join();
	}
}
