package com.velteren.common.config;

/**
 * 文件路径配置
 */
public class FilePathConfig
{
	public static String S_mSdRootPath;// 存储根目录，DebugLog.getRootPath 获取后缓存
}
