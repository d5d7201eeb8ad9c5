/*
 * Holds an untyped list; elements stay whatever the JSON parser produced.
 */
package com.velteren.common.domain;

import java.util.List;

/**
 * 扩展数据，由fastjson解析
 */
public class ExpandDataBean
{
	public List<Object> expandList;
}
