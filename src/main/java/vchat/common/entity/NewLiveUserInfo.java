package vchat.common.entity;

import java.util.List;

import vchat.common.greendao.user.UserBase;

/**
 * The live-users entry of the newbie list (GetNewbieLiveUserEnterInfo): the users shown in it and
 * the 1-based list position it goes to.
 */
public class NewLiveUserInfo {

    /**
     * 1-based: position 1 puts the entry first, so use position - 1 as the list index.
     */
    public int position;
    public List<UserBase> list;
}
