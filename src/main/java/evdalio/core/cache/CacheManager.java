package evdalio.core.cache;

import net.sf.ehcache.Element;

/**
 * Cache regions over Ehcache. A checkpoint is a cache region configured in the Ehcache XML named
 * by configLocation, a class path resource.
 */
public class CacheManager {
	private net.sf.ehcache.CacheManager ehCacheManager;

	public void setConfigLocation(String configLocation) {
		this.ehCacheManager = net.sf.ehcache.CacheManager.newInstance(CacheManager.class.getClassLoader()
				.getResource(configLocation));
	}

	public boolean existCheckpoint(String name) {
		return ehCacheManager.cacheExists(name);
	}

	/**
	 * Clears every entry of the region; nothing happens when there is no such region.
	 */
	public void endCheckpoint(String name) {
		if (existCheckpoint(name)) {
			ehCacheManager.getCache(name).removeAll();
		}
	}

	public Object get(Object key, String name) {
		Element element = ehCacheManager.getCache(name).get(key);
		return element == null ? null : element.getObjectValue();
	}

	public void put(Object key, String name, Object value) {
		ehCacheManager.getCache(name).put(new Element(key, value));
	}

	public void remove(Object key, String name) {
		ehCacheManager.getCache(name).remove(key);
	}
}
