/*
 * Turns a group system notice into one English sentence and, when a TextView is given, renders it
 * with tappable, colored member names. buildNoticeText splits the notice's target members into the
 * operator, the current user and the other members, picks connecting text by operation type, then
 * joins operator name, center text, member names and trailing text. Span offsets are recomputed
 * from the lengths of those same pieces, so the text and the span positions must stay in step.
 * getOperatorName returns "You" and getMemberName returns "you", and the builder tells the two
 * roles apart by that exact casing.
 */
package vchat.faceme.message.utily;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.utils.BuildTypeUtil;
import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import vchat.common.analytics.Analytics;
import vchat.common.entity.ChatContractBean;
import vchat.common.greendao.im.ImGroupNtfMessageBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatMember;
import vchat.common.widget.CommonToast;

public class GroupInfoHelper {

    /**
     * Gets taps on member names, but only from spans built for NotFriend notices; other spans open
     * the contact page.
     */
    public interface IGroupHelperListener {
        void onMemberClick(GroupChatMember member);
    }

    // 获取一条群系统通知的提示文案
    public static String getGroupNoticeText(ImGroupNtfMessageBean msgBean, TextView textView) {
        return buildNoticeText(msgBean, textView, null);
    }

    // 构建群通知文案；textView 不为空时直接设置可点击的文本并返回空串
    public static String buildNoticeText(ImGroupNtfMessageBean msgBean, TextView textView, GroupInfoHelper.IGroupHelperListener listener) {
        try {
            StringBuilder resultText = new StringBuilder();

            String operateType = msgBean.getOperation();

            String atName;
            String operatorName = "";
            GroupChatMember operator = null;
            StringBuilder memberNames = new StringBuilder();
            // memberList holds display names and memberList1 the matching members at the same
            // index, for span clicks.
            List<String> memberList = new ArrayList<>();
            boolean isMyName = false;
            List<GroupChatMember> memberList1 = new ArrayList<>();
            ImGroupNtfMessageBean.GroupNtfData groupNtfData = msgBean.getGroupNtfData();

            if (groupNtfData.targetMembers != null && groupNtfData.targetMembers.size() > 0) {
                int size = groupNtfData.targetMembers.size();
                GroupChatMember groupChatMember;
                for (int i = 0; i < size; i++) {
                    groupChatMember = groupNtfData.targetMembers.get(i);
                    atName = getMemberName(groupChatMember);
                    // A target whose id equals operatorUserId becomes the operator and is left out
                    // of the member list.
                    if (groupChatMember.getUserId() == groupNtfData.operatorUserId) {
                        operatorName = atName;
                        operator = groupChatMember;
                    } else {
                        if (atName.equals("you")) {
                            isMyName = true;
                        } else {
                            memberList.add(atName);
                            memberNames.append(atName);
                            // The separator depends on the index in targetMembers, not in
                            // memberList, so a trailing ", " remains when the last target is the
                            // operator or the current user.
                            if (i != (groupNtfData.targetMembers.size() - 1)) {
                                memberNames.append(", ");
                            }
                            memberList1.add(groupChatMember);
                        }
                    }
                }
            }

            // Removes that trailing separator, e.g. targets [operator, Bo, you] give "Bo, " and
            // are cut to "Bo".
            if (memberNames.length() > 0 && memberNames.toString().endsWith(", ")) {
                String name = memberNames.substring(0, memberNames.lastIndexOf(", "));
                memberNames = new StringBuilder();
                memberNames.append(name);
            }

            String lastText = "";
            String centerText = "";
            if ("Create".equals(operateType) || "Add".equals(operateType) || "ShareEnter".equals(operateType)) {
                operatorName = getOperatorName(groupNtfData.operatorUser);
                // The operator is rebuilt from the id alone, so a tap on the name still has a user
                // id to open.
                operator = new GroupChatMember(groupNtfData.operatorUserId, "", "", "", "", 0, "");

                // "You" with no other members means the current user acted alone: a join by
                // invitation or group creation.
                if (operatorName.equals("You") && memberNames.length() == 0) {
                    if ("ShareEnter".equals(operateType)) {
                        if (textView != null) {
                            textView.setText("You joined by this group's invitation");
                        }
                        return "You joined by this group's invitation";
                    }
                    if (textView != null) {
                        textView.setText("You create the group");
                    }
                    return "You create the group";
                } else if (memberNames.length() == 0 && !isMyName && "ShareEnter".equals(operateType)) {  //只有操作者自己进群
                    centerText = "";
                    lastText = " joined by this group's invitation";
                } else {
                    // The current user is never listed in memberNames, so "you" is placed inside
                    // centerText, joined with "and" when other members follow.
                    if (isMyName) {
                        if (memberNames.length() == 0) {
                            centerText = " invited you";
                        } else {
                            centerText = " invited you and ";
                        }
                    } else {
                        centerText = " invited ";
                    }
                    lastText = " to join the group";
                }
            } else if ("Kicked".equals(operateType)) {
                if (TextUtils.isEmpty(operatorName)) {
                    operatorName = getOperatorName(groupNtfData.operatorUser);
                    operator = new GroupChatMember(groupNtfData.operatorUserId, "", "", "", "", 0, "");
                }
                // The current user being among the removed ones gives a fixed sentence that names
                // only the operator.
                if (isMyName) {
                    String text = "You were removed from the group by " + operatorName;
                    if (textView != null) {
                        textView.setText(text);
                    }
                    return text;
                } else {
                    centerText = " removed ";
                }
            } else if ("Dismiss".equals(operateType)) {
                if (TextUtils.isEmpty(operatorName)) {
                    operatorName = getOperatorName(groupNtfData.operatorUser);
                    operator = new GroupChatMember(groupNtfData.operatorUserId, "", "", "", "", 0, "");
                }
                centerText = " removed ";
                // "you" goes into the text but not into memberList, so it gets no span.
                memberNames.append("you");
            } else if ("Quit".equals(operateType)) {
                // Quit uses only an operator found among the target members; otherwise
                // operatorName stays empty.
                centerText = "";
                lastText = " left";
            } else if ("Rename".equals(operateType)) {
                if (TextUtils.isEmpty(operatorName)) {
                    operatorName = getOperatorName(groupNtfData.operatorUser);
                    operator = new GroupChatMember(groupNtfData.operatorUserId, "", "", "", "", 0, "");
                }
                centerText = " modified group name to ";
                // The new group name ends the sentence and gets no span.
                lastText = groupNtfData.groupInfo.getName();
            } else if ("NotFriend".equals(operateType)) {
                if (memberList.size() > 1) {
                    lastText = " aren't your friends, can't add to group";
                } else {
                    lastText = " isn't your friend, can't add to group";
                }
                centerText = "";
                // Clearing the operator makes member spans start at offset zero, e.g. "Bo isn't
                // your friend, can't add to group".
                operatorName = "";
            }

            resultText.append(operatorName)
                    .append(centerText)
                    .append(memberNames)
                    .append(lastText);

            if (textView != null) {
                SpannableString spanString;
                spanString = new SpannableString(resultText.toString());
                // No operator span when the operator is empty (NotFriend), is the current user, or
                // for Rename.
                if (!TextUtils.isEmpty(operatorName) && !operatorName.equals("You") && !"Rename".equals(operateType)) {
                    applyMemberClickSpan(spanString, 0, operatorName.length(), operator, listener, null);
                }
                if (memberList.size() > 0) {
                    // Offsets follow the build order: "Ann invited Bo, Cy to join the group" puts
                    // Bo at 12–14 (3 + 9) and, after the name and two for ", ", Cy at 16–18.
                    int startOffset = operatorName.length() + centerText.length();
                    for (int index = 0; index < memberList.size(); index++) {
                        String name = memberList.get(index);
                        if (!name.equals("you")) {
                            // operateType is passed along so NotFriend spans go to the listener
                            // rather than to the contact page.
                            applyMemberClickSpan(spanString, startOffset, startOffset + name.length(), memberList1.get(index), listener, operateType);
                        }
                        startOffset += name.length();
                        if (index != (memberList.size() - 1)) {
                            startOffset += 2;
                        }
                    }
                }
                textView.setText(spanString);
                return "";
            }
            return resultText.toString();
        } catch (Exception e) {
            String msg = "GroupInfoHelper error => data :" + GsonUtil.toJson(msgBean);
            RuntimeException exception = new RuntimeException(msg);
            Analytics.getInstance().recordException2(exception);
            if (BuildTypeUtil.isDebug()) {
                CommonToast.show("这个群有崩溃，请立即给开发查看");
            }
        }
        return "";
    }

    // 获取操作者昵称
    public static String getOperatorName(ChatContractBean bean) {
        // Compares with the logged-in user; the capital "You" marks the operator role for the
        // checks in buildNoticeText.
        if (vchat.common.manager.UserManager.getInstance().getUser().userId == bean.user_id) {
            return "You";
        }
        return bean.getShowRemarkName();
    }


    // 获取被操作者昵称
    public static String getMemberName(UserBase bean) {
        // The lower-case "you" lets buildNoticeText spot the current user among the targets.
        if (vchat.common.manager.UserManager.getInstance().getUser().userId == bean.getUserId()) {
            return "you";
        }
        return bean.getShowRemarkName();
    }


    // 判断被邀请人中是否有当前用户
    public static boolean isCurrentUserAdded(DisplayMessage message) {
        if (message.getContent() instanceof ImGroupNtfMessageBean) {
            ImGroupNtfMessageBean messageBean = (ImGroupNtfMessageBean) message.getContent();
            String operateType = messageBean.getOperation();
            if (!"Add".equals(operateType)) return false;
            long currentUserId = UserManager.getInstance().getUser().userId;
            ImGroupNtfMessageBean.GroupNtfData data = messageBean.getGroupNtfData();
            if (data == null) return false;
            if (data.targetMembers == null || data.targetMembers.size() <= 0) return false;
            int size = data.targetMembers.size();
            for (int i = 0; i < size; i++) {
                if (currentUserId == data.targetMembers.get(i).getUserId()) return true;
            }
        }
        return false;
    }


    /**
     * Marks characters start to end (end exclusive) as a clickable, colored member name.
     */
    private static void applyMemberClickSpan(SpannableString spannableString, int start, int end,
                                             GroupChatMember member,
                                             IGroupHelperListener listener, String operation) {
        spannableString.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        // NotFriend clicks go to the listener, when one was
                                        // given for that operation. Every other click opens the
                                        // contact detail page for the member's user id.
                                        if (!TextUtils.isEmpty(operation) && "NotFriend".equals(operation)) {  // 点击添加好友
                                            if (member != null) {
                                                LogUtil.logWithTag("kevin_clickspan", "点击了:" + member.getShowRemarkName());
                                                if (listener != null) {
                                                    listener.onMemberClick(member);
                                                }
                                            }
                                        } else {
                                            // 查看个人信息
                                            Postcard postcard = ARouter.getInstance().build("/contacts/detail");
                                            postcard.withLong("user_id", member.getUserId());
                                            postcard.navigation();
                                        }
                                    }

                                    @Override
                                    public void updateDrawState(@NonNull TextPaint ds) {
                                        // The underline is turned off so the name is marked only
                                        // by the color span added below.
                                        ds.setUnderlineText(false);
                                    }
                                },
                start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The color span uses the same range as the click span so the tappable region and the
        // colored text match.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#6656F5")),
                start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

}
