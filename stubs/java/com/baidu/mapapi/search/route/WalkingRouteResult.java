// Plain stand-in for the Baidu Map search SDK: a route result kind the app ignores (only named by OnGetRoutePlanResultListener).
package com.baidu.mapapi.search.route;

public class WalkingRouteResult {
}
