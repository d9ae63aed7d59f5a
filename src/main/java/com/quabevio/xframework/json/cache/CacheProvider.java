package com.quabevio.xframework.json.cache;

/**
 * 缓存统一接口提供者
 *
 */
public interface CacheProvider<K, V> {

	/**
	 * 添加缓存
	 * @param key  缓存唯一key
	 * @param value  缓存对象
	 */
	public void add(K key, V value);

	/**
	 * 获取缓存
	 * @param key  缓存唯一key
	 * @return  缓存对象
	 */
	public V get(K key);

	/**
	 * 移除缓存
	 * @param key  缓存唯一key
	 * @return  缓存对象
	 */
	public V remove(K key);

	/**
	 * 是否存在该缓存
	 * @param key  缓存唯一key
	 * @return  是否存在该缓存
	 */
	public boolean contains(K key);

	/**
	 * 清空缓存
	 */
	public void clear();

	/**
	 * 缓存大小
	 * @return  缓存size
	 */
	public int size();
}
