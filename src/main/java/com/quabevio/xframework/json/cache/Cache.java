package com.quabevio.xframework.json.cache;

/**
 * 缓存实现类
 *
 */
public class Cache<K, V> {

	// 缓存提供者
	private CacheProvider<K, V> provider;
	// 缓存对象
	private static volatile Cache instance = null;

	// 私有构造函数
	private Cache(CacheProvider<K, V> provider) {
		// A null provider makes every method throw NullPointerException.
		this.provider = provider;
	}

	/**
	 * 懒汉式单例（双重检查），仅首次调用时使用传入的提供者
	 * 
	 * @param provider
	 *            缓存提供者
	 * @return 缓存单例
	 */
	public static Cache getInstance(CacheProvider provider) {
		if (instance == null) {
			// 加入同步锁
			synchronized (Cache.class) {
				// Rechecked under the lock so racing threads create only one instance.
				if (instance == null) {
					// Later calls return this instance and ignore their provider; one instance
					// serves all key and value types.
					instance = new Cache(provider);
				}
			}
		}
		return instance;
	}

	/**
	 * 清空缓存
	 */
	public void clear() {
		this.provider.clear();
	}

	/**
	 * 获取缓存对象
	 * 
	 * @param key
	 *            注册key
	 * @return 缓存对象
	 */
	public V get(K key) {
		return this.provider.get(key);
	}

	/**
	 * 添加缓存对象
	 * 
	 * @param key
	 *            注册key
	 * @param value
	 *            缓存对象
	 */
	public void add(K key, V value) {
		this.provider.add(key, value);
	}

	/**
	 * 移除缓存对象
	 * 
	 * @param key
	 *            注册key
	 * @return 缓存对象
	 */
	public V remove(K key) {
		return this.provider.remove(key);
	}

	/**
	 * 是否存在该缓存
	 * 
	 * @param key
	 *            注册key
	 * @return 是否存在该缓存
	 */
	public boolean contains(K key) {
		return this.provider.contains(key);
	}

	/**
	 * 获取缓存大小
	 */
	public int size() {
		return this.provider.size();
	}
}
