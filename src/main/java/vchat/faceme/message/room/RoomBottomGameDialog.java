/*
 * Bottom dialog offering four room games; tapping an option reports it to the ItemListener and
 * then dismisses the dialog. setItemListener must be called before the options can be tapped,
 * because the click handlers call the listener directly.
 */
package vchat.faceme.message.room;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vchat.common.mvp.BottomFragmentDialog;
import vchat.faceme.message.R;

public class RoomBottomGameDialog extends BottomFragmentDialog {

    private ItemListener listener;

    private void onTruthDareClick(View view) {
         // The choice is reported first and the dialog dismissed second; the same order holds for
         // all four options.
         listener.onTruthDare();
        dismiss();
    }

    private void onFingerClick(View view) {
        listener.onFinger();
        dismiss();
    }

    private void onDiceClick(View view) {
        listener.onDice();
        dismiss();
    }

    private void onDrawClick(View view) {
        listener.onDraw();
        dismiss();
    }


    public void setItemListener(ItemListener listener){
        this.listener=listener;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout is not attached to or sized against a
        // container at this point.
        View mAdvView = inflater.inflate(R.layout.room_bottom_game_dialog, null);
        return mAdvView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tv_truth_dare).setOnClickListener(v->onTruthDareClick(v));
        view.findViewById(R.id.tv_room_finger).setOnClickListener(v -> onFingerClick(v));
        view.findViewById(R.id.tv_room_dice).setOnClickListener(v -> onDiceClick(v));
        view.findViewById(R.id.tv_hearddraw).setOnClickListener(v -> onDrawClick(v));
    }

    public interface ItemListener{
        void onTruthDare();
        void onDice();
        void onFinger();
        void onDraw();
    }
}
