/*
 * Wraps an OnlineListView in a centred dialog. The user list and source string passed to the
 * constructor are handed to the view when it is created. When the view reports a selection, the
 * dialog forwards the source and users to the listener set through setListener, then closes. The
 * close button only dismisses.
 */
package vchat.common.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import vchat.common.R;
import vchat.common.entity.LureInfo;
import vchat.common.mvp.CenterFragmentDialog;
import vchat.common.widget.main.OnlineListView;

public class OnlineListDialog extends CenterFragmentDialog {

    /**
     * Both values stay null when the system recreates the dialog through the no-argument
     * constructor, and are then passed to the view as null.
     */
    private List<LureInfo.OnlineUser> onlineUsers;
    private String lureSource;
    private OnlineListView.Listener listener;
    public OnlineListDialog() {

    }

    public OnlineListDialog(List<LureInfo.OnlineUser> onlineUsers, String lureSource) {
        this.onlineUsers = onlineUsers;
        this.lureSource = lureSource;
    }

    /**
     * Must be set before the user picks an entry. If it is not set, a selection only closes the
     * dialog.
     */
    public void setListener(OnlineListView.Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_online_list, null);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OnlineListView onlineListView = view.findViewById(R.id.online_view);
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
        // The data is set before the selection callback is attached to the view.
        onlineListView.setData(onlineUsers, lureSource);
        onlineListView.setListener(this::onUserSelected);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * The arguments come from the view unchanged. The dialog dismisses whether or not a listener
     * is present.
     */
    private void onUserSelected(String source, List<LureInfo.OnlineUser> users) {
        if(listener != null)
            listener.onSelected(source, users);
        dismiss();

    }
}
