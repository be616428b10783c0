/* Stand-in for the in-house deercommon response bean (not served), written from its callers: the
 * plain superclass of the app's response beans and the type of requests whose body is not read. */
package com.innotech.deercommon.bean.base;

public class BaseResponse {
}
