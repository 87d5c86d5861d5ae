package com.ys.util;

/**
 * 分页信息
 */
public class PageInfo {
}
