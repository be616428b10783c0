package vchat.common.web.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown over a page that failed to load while offline; its retry button tells the listener.
 */
public class WebErrorView extends LinearLayout {

    public interface IErrorView {
        void onRetry();
    }

    private IErrorView listener;

    public WebErrorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);

        TextView messageView = new TextView(context);
        messageView.setText("Network error, please check your connection");
        messageView.setGravity(Gravity.CENTER);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Button retryButton = new Button(context);
        retryButton.setText("Retry");
        retryButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRetry();
            }
        });
        addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(IErrorView listener) {
        this.listener = listener;
    }
}
