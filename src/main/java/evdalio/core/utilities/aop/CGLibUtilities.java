package evdalio.core.utilities.aop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evdalio.core.utilities.bean.ObjectPair;

import net.sf.cglib.beans.BeanGenerator;
import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.NoOp;

public class CGLibUtilities {
	private static Map<List<Object>, Factory> proxyRegistry = new HashMap<List<Object>, Factory>();

	/**
	 * Creates an instance of a CGLib subclass of clazz that also carries the added properties,
	 * named in lower case (column "CUST_ID" gives property "cust_id"). Without a filter every
	 * method goes through the interceptor; a filter chooses 0 for the interceptor and 1 for a
	 * plain call. The class is generated once for each class, property list, filter and flag.
	 */
	public static synchronized Object createProxyObjectWithCache(Class clazz, MethodInterceptor interceptor,
			CallbackFilter filter, boolean interceptDuringConstruction, List<ObjectPair<String, Class>> addedProperties) {
		Callback[] callbacks = filter == null ? new Callback[] { interceptor } : new Callback[] { interceptor,
				NoOp.INSTANCE };
		List<String> propertyNames = new ArrayList<String>();
		for (ObjectPair<String, Class> property : addedProperties) {
			propertyNames.add(property.getFirstObj().toLowerCase());
		}
		List<Object> key = Arrays.asList(clazz, propertyNames, filter, interceptDuringConstruction);
		Factory factory = proxyRegistry.get(key);
		if (factory == null) {
			BeanGenerator beanGenerator = new BeanGenerator();
			beanGenerator.setSuperclass(clazz);
			for (int i = 0; i < propertyNames.size(); i++) {
				beanGenerator.addProperty(propertyNames.get(i), addedProperties.get(i).getSecondObj());
			}
			Enhancer enhancer = new Enhancer();
			enhancer.setSuperclass((Class) beanGenerator.createClass());
			if (filter != null) {
				enhancer.setCallbackFilter(filter);
			}
			enhancer.setCallbacks(callbacks);
			enhancer.setInterceptDuringConstruction(interceptDuringConstruction);
			factory = (Factory) enhancer.create();
			proxyRegistry.put(key, factory);
		}
		return factory.newInstance(callbacks);
	}
}
