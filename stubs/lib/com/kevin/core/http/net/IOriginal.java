/* Stand-in for the maker's in-house library com.kevin.core (not served): IOriginal marks a
 * response class that RestClient fills from the whole response body (e.g. its "data" and "time"
 * fields) instead of from the "data" field alone. */
package com.kevin.core.http.net;

public interface IOriginal {
}
