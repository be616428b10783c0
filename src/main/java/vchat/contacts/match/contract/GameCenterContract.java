/*
 * Declares the view of the game list screen, which receives the games to show as a list.
 */
package vchat.contacts.match.contract;

import java.util.List;

import vchat.common.entity.GameCenterBean;
import vchat.common.mvp.ForegroundView;

/**
 * 描    述: 游戏
 */
public class GameCenterContract {

    public interface View extends ForegroundView {
        void showGameList(List<GameCenterBean.GameInfo> list);
    }
}
