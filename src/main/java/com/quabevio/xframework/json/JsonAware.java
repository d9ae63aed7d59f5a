package com.quabevio.xframework.json;

import java.io.IOException;

/**
 * 自定义对象的字符串输出
 * 
 */
public interface JsonAware {

	/**
	 * 输出对象的Json字符串表示
	 * @param out 输出目标
	 * @throws IOException 写入输出目标失败时
	 */
	void toString(Appendable out) throws IOException;
}
