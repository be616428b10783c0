package vchat.contacts.match;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.LureCoverUsers;
import vchat.common.entity.LureInfo;
import vchat.common.entity.MatchCountDown;
import vchat.common.entity.RecommendUser;
import vchat.common.lure.LureManager;
import vchat.common.widget.MatchFaceVideoView;
import vchat.contacts.R;

/**
 * Pages of the swipe-match pager: one MatchUserView per recommended user, the count-down page
 * (the one MatchLastView given at creation) and the lure page (a time-limited offer over a host's
 * video). Only the page at the playing position starts its video when bound.
 */
public class MatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values only need to be distinct; getItemViewType and onCreateViewHolder must agree on
     * them.
     */
    private static final int TYPE_USER = 0;
    private static final int TYPE_COUNT_DOWN = 1;
    private static final int TYPE_LURE = 2;

    /** What the user does on a match page. */
    public interface IMatchUser {
        /** The tag offer was answered (accepted or ignored). */
        void onSkipUser(RecommendUser user, int pos);

        /** The user's intro video was watched to the end and its tag offer shows. */
        void onLikeUser(RecommendUser user, int pos);

        /** The heart was tapped. */
        void onFollowUser(RecommendUser user, int pos);

        /** The call button was tapped. */
        void onChatUser(RecommendUser user, int pos);
    }

    /**
     * One view for the whole adapter, moved into whichever holder shows the count-down page.
     */
    private final MatchLastView lastView;
    private final List<Object> data = new ArrayList<>();
    private IMatchUser listener;
    /**
     * -1 while no page is marked as playing.
     */
    private int playingPosition = -1;
    /** The lure page, once it has been created. */
    public LureView lureView;

    public MatchAdapter(MatchLastView lastView) {
        this.lastView = lastView;
    }

    public void setListener(IMatchUser listener) {
        this.listener = listener;
    }

    public List<Object> getData() {
        return data;
    }

    /**
     * The items are copied, so later changes to list do not reach the adapter.
     */
    public void setData(List<Object> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /** The page whose video plays when it is (re)bound. */
    public void setPlayingPosition(int position) {
        // Nothing is rebound here; the new position applies from the next bind.
        playingPosition = position;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every other object counts as a user page, so data must hold only RecommendUser,
        // MatchCountDown and LureInfo.
        Object item = data.get(position);
        if (item instanceof MatchCountDown) {
            return TYPE_COUNT_DOWN;
        } else if (item instanceof LureInfo) {
            return TYPE_LURE;
        }
        return TYPE_USER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_USER) {
            view = new MatchUserView(parent.getContext(), null);
        } else if (viewType == TYPE_LURE) {
            // Kept so the owner can set the VIP status and release the lure video.
            lureView = new LureView(parent.getContext());
            view = lureView;
        } else {
            // The one count-down view moves into whichever holder shows it (see onBindViewHolder).
            view = new FrameLayout(parent.getContext());
        }
        // Every page fills the whole pager.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = data.get(position);
        if (item instanceof RecommendUser) {
            MatchUserView userView = (MatchUserView) holder.itemView;
            userView.setListener(listener);
            // Set on every bind, since a recycled view may have shown another position.
            userView.setPosition(position);
            userView.setUser((RecommendUser) item);
            if (position == playingPosition) {
                userView.releaseVideo();
            }
        } else if (item instanceof LureInfo) {
            ((LureView) holder.itemView).setInfo((LureInfo) item);
        } else {
            FrameLayout container = (FrameLayout) holder.itemView;
            // A view can have only one parent; adding it while another holder still has it throws.
            if (lastView.getParent() != container) {
                if (lastView.getParent() != null) {
                    ((ViewGroup) lastView.getParent()).removeView(lastView);
                }
                container.addView(lastView);
            }
        }
    }

    /**
     * The lure page: a host's video behind the time-limited offer; a tap opens the offer's payment.
     * Once the user is VIP the offer is unlocked and the tap does nothing more.
     */
    public static class LureView extends FrameLayout {
        private final MatchFaceVideoView videoView;
        private final TextView offerView;
        private LureInfo info;
        private int vipStatus;

        LureView(Context context) {
            super(context);
            videoView = new MatchFaceVideoView(context, null);
            addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            offerView = new TextView(context);
            offerView.setText(R.string.match_lure_unlock);
            offerView.setTextColor(0xFFFFFFFF);
            addView(offerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setOnClickListener(v -> openOffer());
        }

        void setInfo(LureInfo info) {
            // Compared by reference: binding the same offer again leaves its video running.
            if (this.info != info) {
                this.info = info;
                refresh();
            }
        }

        /** Shows the first cover of the offer again from its start. */
        public void refresh() {
            // The offer text follows the VIP status on every refresh.
            offerView.setVisibility(vipStatus == 1 ? GONE : VISIBLE);
            if (info == null || info.getCovers() == null) {
                return;
            }
            List<LureCoverUsers> covers = info.getCovers().getCoverUsers();
            if (covers != null && !covers.isEmpty()) {
                // Only the first cover's video is shown, stopped and prepared again so it starts
                // over.
                videoView.setVideoUrl(covers.get(0).getVideoUrl());
                videoView.stop();
                videoView.prepare(true);
            }
        }

        /** 1: the user is VIP, the offer is unlocked. */
        public void setVipStatus(int status) {
            vipStatus = status;
            // Changing the status does not restart the video.
            offerView.setVisibility(status == 1 ? GONE : VISIBLE);
        }

        public void release() {
            videoView.destroy();
        }

        private void openOffer() {
            // A tap does nothing for a VIP, without an offer, or outside a FragmentActivity, whose
            // manager the payment dialog needs.
            if (vipStatus != 1 && info != null && getContext() instanceof FragmentActivity) {
                LureManager.getInstance().showRoomPayDialog(((FragmentActivity) getContext()).getSupportFragmentManager(), info, false, null);
            }
        }
    }
}
