// Plain stand-in for the Baidu Map SDK: the base of everything added to a BaiduMap.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
