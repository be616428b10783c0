/* Stand-in for the in-house deercommon MVP view interface (not served), written from its callers:
 * a marker for anything a BasePresenter attaches to (activities, fragments, dialogs). The screens'
 * own contracts declare their callbacks. */
package com.innotech.deercommon.basemvp;

public interface IBaseView {
}
