package vchat.faceme.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import kotlin.Pair;

import vchat.account.login.view.MineFragment;
import vchat.common.event.GetMessageEvent;
import vchat.common.event.HomePageEvent;
import vchat.common.event.MeCountChangeEvent;
import vchat.common.event.MessageCountEvent;
import vchat.common.helper.config.ConfigServiceHandler;
import vchat.common.manager.SchemeManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.message.IMessageQueryProvider;
import vchat.common.task.TaskCheckContract;
import vchat.common.task.TaskCheckPresenter;
import vchat.common.task.TaskFragment;
import vchat.common.voice.tab.TabChangeEvent;
import vchat.common.voice.tab.VoiceTabFragment;
import vchat.contacts.main.MainContentFragment;
import vchat.contacts.match.MatchFragment;
import vchat.contacts.match.VideoMatchAnchorFragment;
import vchat.contacts.match.VideoMatchUserFragment;
import vchat.contacts.match.recommend.ExploreTabFragment;
import vchat.contacts.recommended.TagRcmdBaseFragment;
import vchat.faceme.R;
import vchat.faceme.message.view.fragment.ConversationListFragment;
import vchat.faceme.presenter.TabAdPresenter;
import vchat.video.induce.InduceMatchFragment;

/**
 * The home screen: a bottom tab bar over the tabs home (newbie / nearby lists), video match (the
 * host's or the user's side, by user type), swipe match, explore, voice rooms, messages, me and
 * the quick call to a host (induce match) and the users recommended by interest tag.
 * Each tab's fragment is made when the tab is first shown and then kept. Other screens switch tabs
 * with a TabChangeEvent; while the audio recorder records (HomePageEvent) the tab bar is hidden.
 * At start the daily check-in is checked and, when today's task may be claimed, shown. The
 * messages tab counts the unread messages at start, on each message that comes in and on each
 * MessageCountEvent, the me tab the counts its screen stores (MeCountChangeEvent).
 */
@Route(path = "/app/home")
public class MainActivity extends ForegroundActivity<TabAdPresenter> implements TaskCheckContract.View {

    public static final int TAB_HOME = 0;
    public static final int TAB_VIDEO_MATCH = 1;
    public static final int TAB_MATCH = 2;
    public static final int TAB_EXPLORE = 3;
    public static final int TAB_VOICE = 4;
    public static final int TAB_MESSAGES = 5;
    public static final int TAB_ME = 6;
    public static final int TAB_INDUCE = 7;
    public static final int TAB_RECOMMEND = 8;

    /**
     * Index i here is the tab of the TAB_ constant with value i. Fragments, fragment tags and the
     * saved tab all use the same index, so a new tab goes in at its constant's position.
     */
    private static final int[] TAB_IDS = {
            R.id.main_tab_home, R.id.main_tab_video, R.id.main_tab_match, R.id.main_tab_explore,
            R.id.main_tab_voice, R.id.main_tab_messages, R.id.main_tab_me, R.id.main_tab_induce,
            R.id.main_tab_recommend};
    private static final String KEY_TAB = "main_tab";

    /**
     * One slot per tab. It stays null until the tab is first shown or the fragment manager
     * restores it.
     */
    private final Fragment[] fragments = new Fragment[TAB_IDS.length];
    /**
     * -1 means no tab is shown yet, so the first selectTab has nothing to hide.
     */
    private int currentTab = -1;
    private View tabBar;
    /** The latest unread count asked for; an older answer that comes later is dropped. */
    private int unreadQuery;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected TabAdPresenter createPresenter() {
        return new TabAdPresenter();
    }

    @Override
    protected void onPrePresenterInit() {
        registerExtendPresenter(new TaskCheckPresenter());
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // the home screen is reached only logged in: IM and the session's services start here
        UserManager.getInstance().initImServices(UserManager.getInstance().getUser());
        // the settings again, with this screen to show the update prompt on when they name a newer version
        ConfigServiceHandler.request(this);
        tabBar = findViewById(R.id.main_tab_bar);
        FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(v -> selectTab(index));
            // After a re-creation the fragment manager has brought the tabs back already.
            fragments[i] = manager.findFragmentByTag(tag(i));
        }
        // Unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // the messages tab's count shows before that tab is first made
        onMessageCount(null);
        // A saved index outside 0..8 is ignored by selectTab, which leaves no tab shown.
        selectTab(savedInstanceState != null ? savedInstanceState.getInt(KEY_TAB, TAB_HOME) : TAB_HOME);
        // A pending link to the home page is for the home tab to read; any other one opens now.
        if (!SchemeManager.getInstance().hasPendingMainPage()) {
            SchemeManager.getInstance().openPendingUrl(this);
        }
        // When today's task may be claimed, showTaskDialog follows.
        getExtendPresenter(TaskCheckPresenter.class).checkTask();
    }

    @Override
    public void showTaskDialog(@NonNull Pair<TaskCheckContract.TasksInfo, TaskCheckContract.TaskInfo> taskInfo) {
        new TaskFragment().show2(getSupportFragmentManager(), taskInfo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, currentTab);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** Shows the tab at index (out of range is ignored), making its fragment the first time. */
    public void selectTab(int index) {
        if (index < 0 || index >= TAB_IDS.length) {
            return;
        }
        // The presenter hears every tap, including one on the tab already shown.
        presenter.onTabClick(index);
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0 && fragments[currentTab] != null) {
            transaction.hide(fragments[currentTab]);
            // A hidden fragment keeps its lifecycle state, so the visibility hint is what tells it
            // that it left the screen.
            fragments[currentTab].setUserVisibleHint(false);
        }
        Fragment fragment = fragments[index];
        if (fragment == null) {
            fragment = createTab(index);
            fragments[index] = fragment;
            // The tag lets findFragmentByTag pick this fragment up again after a re-creation.
            transaction.add(R.id.main_container, fragment, tag(index));
        } else {
            transaction.show(fragment);
        }
        // Commits at once, so the fragment is added before its hint is set. It also commits after
        // the state is saved, when a TabChangeEvent may arrive; such a change can be missing after
        // a re-creation.
        transaction.commitNowAllowingStateLoss();
        fragment.setUserVisibleHint(true);
        currentTab = index;
        for (int i = 0; i < TAB_IDS.length; i++) {
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(i == index ? 0xFFFF4081 : 0xFF999999);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    private Fragment createTab(int index) {
        // The default case covers TAB_HOME and any other index.
        switch (index) {
            case TAB_VIDEO_MATCH:
                // Hosts receive matches; everyone else starts them.
                return UserManager.getInstance().getUser().isMcnUser()
                        ? new VideoMatchAnchorFragment() : new VideoMatchUserFragment();
            case TAB_MATCH:
                return new MatchFragment();
            case TAB_EXPLORE:
                return new ExploreTabFragment();
            case TAB_VOICE:
                return new VoiceTabFragment();
            case TAB_MESSAGES:
                return new ConversationListFragment();
            case TAB_ME:
                return new MineFragment();
            case TAB_INDUCE:
                return new InduceMatchFragment();
            case TAB_RECOMMEND:
                return new TagRcmdBaseFragment();
            case TAB_HOME:
            default:
                return new MainContentFragment();
        }
    }

    private static String tag(int index) {
        return "main_tab_" + index;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabChange(TabChangeEvent event) {
        selectTab(event.getIndex());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomePage(HomePageEvent event) {
        // No tab switching while a recording runs.
        tabBar.setVisibility(event.recording ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageCount(MessageCountEvent event) {
        // Every call takes a new number. Only the answer to the newest call sets the badge: if two
        // queries overlap, the first one's late answer is dropped.
        int query = ++unreadQuery;
        RxTools2Kt.exec(new IExec<Integer>() {
            @Override
            public Integer doInBackground() {
                return ((IMessageQueryProvider) ARouter.getInstance().build("/message/model/query").navigation()).getUnreadCount();
            }

            @Override
            public void onSuccess(Integer count) {
                if (query == unreadQuery) {
                    showCount(R.id.main_tab_messages_count, count);
                }
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                // the tab keeps the count it shows
            }
        });
    }

    /** A message that comes in is counted even while the messages tab is not made yet. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(GetMessageEvent event) {
        onMessageCount(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeCount(MeCountChangeEvent event) {
        // The me badge is the stored visitor and task unread counts added together; a missing key
        // counts as 0.
        showCount(R.id.main_tab_me_count, SPUtils.getInstance().getLong("visitors_unread_count", 0L)
                + SPUtils.getInstance().getInt("task_unread_count", 0));
    }

    /** A tab's badge: the count, hidden at 0. */
    private void showCount(int badgeId, long count) {
        TextView badge = findViewById(badgeId);
        badge.setText(String.valueOf(count));
        // Zero and negative counts both hide the badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
