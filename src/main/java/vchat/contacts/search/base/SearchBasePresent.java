package vchat.contacts.search.base;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Base of the contacts search presenters (forward screen, user search by id or name).
 */
public class SearchBasePresent<V extends ForegroundView> extends ForegroundPresenter<V> {
}
