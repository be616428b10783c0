package vchat.contacts.main.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import vchat.common.manager.CountryManager
import vchat.common.mvp.IExec
import vchat.common.mvp.LocaleException
import vchat.common.mvp.exec
import vchat.contacts.R

/**
 * Picks any number of countries for the filter. It starts with the countries passed in checked,
 * and Done returns the ids of the checked ones (getSelectedCodes reads them from the result).
 */
class CountryListActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    /**
     * Empty until the list has loaded, so Done before then returns no ids.
     */
    private var countries: List<CountryManager.Country> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contacts_country_list_activity)
        listView = findViewById(R.id.country_list)
        // Multiple choice is what lets isItemChecked report every row.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Ids to check once the list arrives; a missing extra checks nothing.
        val checked = intent.getIntegerArrayListExtra(EXTRA_CODES).orEmpty().toSet()
        findViewById<android.view.View>(R.id.country_list_done).setOnClickListener {
            val codes = ArrayList<Int>()
            // Row index equals the index in countries, since the adapter is built from the same
            // list.
            countries.forEachIndexed { index, country ->
                if (listView.isItemChecked(index)) codes.add(country.id)
            }
            // Always RESULT_OK; an empty list means any country.
            setResult(Activity.RESULT_OK, Intent().putIntegerArrayListExtra(EXTRA_CODES, codes))
            finish()
        }
        // The country list may have to come from the server, so it is read off the main thread.
        exec(object : IExec<List<CountryManager.Country>> {
            override fun doInBackground(): List<CountryManager.Country> = CountryManager.instance.searchCountryList2

            override fun onSuccess(result: List<CountryManager.Country>) {
                // A result that arrives after the screen is closing is dropped.
                if (isFinishing) return
                countries = result
                listView.adapter = ArrayAdapter(this@CountryListActivity,
                    android.R.layout.simple_list_item_multiple_choice, result.map { it.name })
                // Rows are checked after the adapter is set, and passed-in ids that are not in the
                // list are not returned by Done.
                result.forEachIndexed { index, country ->
                    listView.setItemChecked(index, checked.contains(country.id))
                }
            }

            override fun onError(e: LocaleException) {
            }
        })
    }

    companion object {
        /**
         * The same key carries the ids passed in and the ids returned.
         */
        private const val EXTRA_CODES = "country_codes"

        @JvmStatic
        fun start(fragment: Fragment, requestCode: Int, lastCountryCodes: ArrayList<Int>) {
            val intent = Intent(fragment.requireContext(), CountryListActivity::class.java)
                .putIntegerArrayListExtra(EXTRA_CODES, lastCountryCodes)
            // The result comes back to the fragment's onActivityResult with requestCode.
            fragment.startActivityForResult(intent, requestCode)
        }

        /** The ids of the countries picked, from the result of start. */
        @JvmStatic
        fun getSelectedCodes(data: Intent): List<Int> = data.getIntegerArrayListExtra(EXTRA_CODES).orEmpty()
    }
}
