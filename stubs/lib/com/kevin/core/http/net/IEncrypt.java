/* Stand-in for the maker's in-house library com.kevin.core (not served): IEncrypt, the hook an app
 * implements to supply common request parameters and to wrap (encrypt) a parameter map. */
package com.kevin.core.http.net;

import java.util.Map;

public interface IEncrypt {

    Map<String, Object> getCommonParams();

    Map<String, Object> encrypt(Map<String, Object> params);
}
