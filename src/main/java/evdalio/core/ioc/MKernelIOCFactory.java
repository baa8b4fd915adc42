package evdalio.core.ioc;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The IoC container: a Spring XML bean container read from the class path resource named by the
 * system property "ioc.config" (default: the library's own evdalio-core-dao.xml). An application
 * points the property at its own XML, which imports the library's.
 */
public class MKernelIOCFactory {
	private static MKernelIOCFactory iocContainer;

	private ClassPathXmlApplicationContext context;

	/**
	 * The container is published before its beans are created, because the static tracer fields
	 * of those beans' classes already ask it for the "traceManager" service.
	 */
	public static synchronized MKernelIOCFactory getIocContainer() {
		if (iocContainer == null) {
			iocContainer = new MKernelIOCFactory();
			iocContainer.context = new ClassPathXmlApplicationContext(
					new String[] { System.getProperty("ioc.config", "evdalio-core-dao.xml") }, false);
			iocContainer.context.refresh();
		}
		return iocContainer;
	}

	/**
	 * Returns null for a name the container does not hold.
	 */
	public Object getService(String name) {
		return context.containsBean(name) ? context.getBean(name) : null;
	}
}
