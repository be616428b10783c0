/*
 * Shows a country list in a RecyclerView, taking each row's layout from the country's own view
 * type: type 0 inflates a bare divider row, and any other type inflates a country row with a flag,
 * name, dialling code and check mark. The selection is held as one dialling code in selectedCode,
 * so every row whose code matches shows the mark. setSelectedCode rebinds every row, while
 * selectCountry and hideCheckmark touch one row each. Clicks on country rows go to the one
 * listener, with the row's view type as its group and its current adapter position.
 */
package vchat.account.login.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.account.R;
import vchat.common.manager.CountryManager;

/**
 * Country list of the country picker: hot countries (viewType 1), a divider row (the placeholder
 * with viewType 0), then all countries (viewType 2). The selected country's row shows a check mark.
 */
public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set through setOnItemClickListener; only country rows call it, because divider rows get no
     * click listener.
     */
    public interface OnItemClickListener {
        /** group is the row's section: 1 hot countries, 2 all countries. */
        void onItemClick(CountryAdapter adapter, View view, int group, int position);
    }

    /**
     * Rows whose country reports this view type get the divider layout and are never bound or
     * clickable.
     */
    private static final int TYPE_DIVIDER = 0;

    private List<CountryManager.Country> countries;
    /**
     * While this is null or empty no row shows the check mark; otherwise it is compared by equals
     * with each bound row's code.
     */
    private String selectedCode;
    private OnItemClickListener onItemClickListener;

    /** The adapter shows the caller's list itself, so later changes to it show after updateCountries. */
    public CountryAdapter(List<CountryManager.Country> countries) {
        this.countries = countries;
    }

    public void updateCountries(List<CountryManager.Country> countries) {
        this.countries = countries;
        // Rebinding every row makes the check marks follow selectedCode against the new list.
        notifyDataSetChanged();
    }

    /** The dialling code of the country to show as selected. */
    public void setSelectedCode(String code) {
        this.selectedCode = code;
        notifyDataSetChanged();
    }

    /**
     * Only this row is rebound. A row that showed the previous code keeps its mark on screen until
     * it is rebound or hideCheckmark clears it. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void selectCountry(int position) {
        selectedCode = countries.get(position).getCode();
        notifyItemChanged(position);
    }

    /** Takes the check mark off a row; holder may be null when the row is not on screen. */
    public void hideCheckmark(RecyclerView.ViewHolder holder, int position) {
        // Divider holders have no check view, so only country holders are changed.
        if (holder instanceof CountryHolder) {
            ((CountryHolder) holder).check.setVisibility(View.GONE);
        }
        // selectedCode is cleared only when the given row holds it. A stale or out-of-range
        // position leaves the selection as it is, so a row rebound later still shows the mark for
        // the old code.
        if (position >= 0 && position < countries.size()
                && TextUtils.equals(selectedCode, countries.get(position).getCode())) {
            selectedCode = null;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Not reached while countries is null, because getItemCount then reports 0.
        return countries.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return countries == null ? 0 : countries.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_DIVIDER) {
            // An anonymous subclass is needed because ViewHolder is abstract; it holds nothing
            // beyond the inflated view.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_country_divider, parent, false)) {
            };
        }
        return new CountryHolder(inflater.inflate(R.layout.item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Divider rows have nothing to bind.
        if (!(holder instanceof CountryHolder)) {
            return;
        }
        CountryHolder countryHolder = (CountryHolder) holder;
        CountryManager.Country country = countries.get(position);
        countryHolder.flag.loadImage(country.getFlag());
        countryHolder.name.setText(country.getName());
        countryHolder.code.setText(country.getCode());
        // Example: with selectedCode "+86", a row whose code is "+86" shows the mark and every
        // other row hides it. A recycled holder is reset either way, so no mark is carried over
        // from an earlier bind.
        countryHolder.check.setVisibility(!TextUtils.isEmpty(selectedCode)
                && selectedCode.equals(country.getCode()) ? View.VISIBLE : View.GONE);
        countryHolder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, because
            // inserts or moves since the bind shift positions. NO_POSITION means the row is being
            // removed, and the click is dropped.
            int adapterPosition = countryHolder.getAdapterPosition();
            if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                // The group passed is the row's view type, read again from the list at the current
                // position.
                onItemClickListener.onItemClick(this, v, countries.get(adapterPosition).getViewType(), adapterPosition);
            }
        });
    }

    static class CountryHolder extends RecyclerView.ViewHolder {
        final FaceImageView flag;
        final TextView name;
        final TextView code;
        final ImageView check;

        CountryHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.iv_flag);
            name = itemView.findViewById(R.id.tv_country_name);
            code = itemView.findViewById(R.id.tv_country_code);
            check = itemView.findViewById(R.id.iv_check);
        }
    }
}
