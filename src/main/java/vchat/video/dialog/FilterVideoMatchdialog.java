/*
 * A bottom dialog that lets the user pick one of three match filters (female, male or unlimited)
 * and passes the pick to a listener on confirm. The constructor takes two flags, two prices and
 * the listener. onViewCreated looks up the views, preselects male or female from the current
 * user's sex, then binds clicks. Each select method clears all three selections, marks one, sets
 * the price text, swaps visibility between the match layout and the go view, and records
 * filterType. Confirm reports filterType to the listener if one is set, then dismisses.
 */
package vchat.video.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import vchat.common.manager.UserManager;
import vchat.common.mvp.BottomFragmentDialog;
import vchat.video.R;

public class FilterVideoMatchdialog extends BottomFragmentDialog {

    private MatchListener matchListener;
    private AppCompatTextView femaleView;
    private AppCompatTextView maleView;
    private AppCompatTextView unlimitedView;
    private AppCompatTextView goView;
    private ConstraintLayout matchLayout;
    private AppCompatTextView priceView;

    /**
     * The value passed to onMatchConfirmed: 2 for female, 1 for male, 0 for unlimited; it stays 0
     * until a select method runs.
     */
    private int filterType;

    private boolean vipLimited;
    private boolean matchCompleted;

    private int vipPrice;
    private int normalPrice;

    /**
     * Android uses a public no-arg constructor to recreate a fragment; the fields then keep their
     * defaults: listener null, both prices 0 and both flags false.
     */
    public FilterVideoMatchdialog() {
    }

    public FilterVideoMatchdialog(boolean vipLimited, boolean matchCompleted, int normalPrice, int vipPrice, MatchListener matchListener) {
        this.vipLimited = vipLimited;
        this.matchCompleted = matchCompleted;
        this.matchListener = matchListener;
        this.normalPrice = normalPrice;
        this.vipPrice = vipPrice;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means any layout_ attributes on the layout's root view are
        // not applied from a container.
        return inflater.inflate(R.layout.filter_video_match_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        femaleView = view.findViewById(R.id.female);
        maleView = view.findViewById(R.id.tv_male);
        unlimitedView = view.findViewById(R.id.unlimited);
        goView = view.findViewById(R.id.tv_go);

        matchLayout = view.findViewById(R.id.cl_match);
        priceView = view.findViewById(R.id.price_match);
        priceView.setText(vipPrice + "");

        // A sex value of 2 preselects male; any other value preselects female.
        if (UserManager.getInstance().getUser().getSex() == 2) {
            selectMale();
        } else {
            selectFemale();
        }
        bindClicks(view);
    }

    private void bindClicks(View view) {
        view.findViewById(R.id.arrow).setOnClickListener(this::onCancelClick);
        view.findViewById(R.id.cl_action).setOnClickListener(this::onConfirmClick);
        femaleView.setOnClickListener(this::onFemaleClick);
        maleView.setOnClickListener(this::onMaleClick);
        unlimitedView.setOnClickListener(this::onUnlimitedClick);
    }

    private void selectFemale() {
        // Clearing all three first keeps exactly one option selected after each pick.
        clearSelection();

        femaleView.setSelected(true);
        matchLayout.setVisibility(View.VISIBLE);
        goView.setVisibility(View.GONE);

        // Both gendered filters show vipPrice, while unlimited shows normalPrice.
        priceView.setText(vipPrice + "");
        filterType = 2;
    }

    private void selectMale() {
        clearSelection();

        maleView.setSelected(true);
        matchLayout.setVisibility(View.VISIBLE);
        goView.setVisibility(View.GONE);

        priceView.setText(vipPrice + "");
        filterType = 1;
    }

    private void clearSelection() {
        femaleView.setSelected(false);
        maleView.setSelected(false);
        unlimitedView.setSelected(false);
    }

    private void selectUnlimited() {
        clearSelection();

        unlimitedView.setSelected(true);
        priceView.setText(normalPrice + "");

        // Unlimited shows the go view instead of the price layout when either flag is true. For
        // example, vipLimited false and matchCompleted true still shows the go view.
        if (vipLimited || matchCompleted) {
            goView.setVisibility(View.VISIBLE);
            matchLayout.setVisibility(View.GONE);
        } else {
            matchLayout.setVisibility(View.VISIBLE);
            goView.setVisibility(View.GONE);
        }
        filterType = 0;
    }

    private void onFemaleClick(View view) {
        selectFemale();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onConfirmClick(View view) {
        // The listener is optional; the dialog dismisses either way.
        if (matchListener != null) {
            matchListener.onMatchConfirmed(filterType);
        }
        dismiss();
    }

    private void onUnlimitedClick(View view) {
        selectUnlimited();
    }

    private void onMaleClick(View view) {
        selectMale();
    }

    /**
     * Receives the confirmed filterType (0, 1 or 2).
     */
    public interface MatchListener {
        void onMatchConfirmed(int filterType);
    }
}
