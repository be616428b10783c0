package vchat.common.page

import androidx.paging.PositionalDataSource

/**
 * A positional page source of T; AbsPagePresenter's sources forward their loads to the presenter.
 */
abstract class PageSource<T> : PositionalDataSource<T>()
