/*
 * Adapts a presenter to the Paging library's positional data source. The factory builds page
 * sources that pass their loadInitial and loadRange calls, with the params and callback unchanged,
 * to the presenter's own methods, so the presenter decides what data each page gets.
 */
package vchat.common.page

import androidx.paging.DataSource
import androidx.paging.PositionalDataSource
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

abstract class AbsPagePresenter<T, V : ForegroundView> : ForegroundPresenter<V>() {

  // Hands out page sources that forward their loads to this presenter.
  protected val pageSourceFactory: DataSource.Factory<Int, T> = object : DataSource.Factory<Int, T>() {
    // Returns a new source on every call, because Paging asks the factory again after a source is
    // invalidated and does not reuse the old one.
    override fun create(): DataSource<Int, T> {
      return object : PageSource<T>() {
        override fun loadInitial(params: PositionalDataSource.LoadInitialParams,
                                 callback: PositionalDataSource.LoadInitialCallback<T>) {
          this@AbsPagePresenter.loadInitial(params, callback)
        }

        override fun loadRange(params: PositionalDataSource.LoadRangeParams,
                               callback: PositionalDataSource.LoadRangeCallback<T>) {
          this@AbsPagePresenter.loadRange(params, callback)
        }
      }
    }
  }

  protected fun loadInitial(params: PositionalDataSource.LoadInitialParams,
                            callback: PositionalDataSource.LoadInitialCallback<T>) {
    throw NullPointerException()
  }

  protected fun loadRange(params: PositionalDataSource.LoadRangeParams,
                          callback: PositionalDataSource.LoadRangeCallback<T>) {
    throw NullPointerException()
  }

}
