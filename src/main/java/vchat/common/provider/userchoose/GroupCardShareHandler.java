/*
 * Shares a group as an invitation card message to the chosen contacts. share runs only when the
 * activity is a ForegroundActivity with a presenter and is not finishing; otherwise it does
 * nothing. compute loads the group, uploads a generated avatar and fills an ImCardInfoBean, and
 * onResult wraps that card in a message and sends it through the inherited sendToContacts.
 */
package vchat.common.provider.userchoose;

import android.app.Activity;
import android.graphics.Bitmap;

import com.kevin.core.http.utils.ToastUtil;

import io.rong.imlib.model.Message;

import java.util.List;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.entity.TransmitResourceBean;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UploadManager;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.NotifyUserException;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.ProviderFactory;
import vchat.common.util.AvatarGenerator;

public class GroupCardShareHandler extends BaseHandler implements IUserChooseHandler {
    @Override
    public int getHandlerType() {
        return 5;
    }

    @Override
    public void share(final Activity context, final List<SearchTransmitBean> contacts, TransmitResourceBean resourceBean) {
        if (context instanceof ForegroundActivity) {
            ExecPresenter presenter = ((ForegroundActivity) context).getPresenter();
            if (presenter != null && !context.isFinishing()) {
                final long groupId = resourceBean.getResourceLocal().getGroupId();
                presenter.execNow(new ExecPresenter.Exec<ImCardInfoBean>() {
                    @Override
                    protected ImCardInfoBean compute() throws Exception {
                        GroupChatInfo chatInfo = ProviderFactory.getInstance().getGroupChatProvider()
                                .getGroupChatInfo(new StorageContext(UserManager.getInstance().getUser().userId), groupId, 4);
                        // A missing group stops the share with a NotifyUserException, so no avatar
                        // is uploaded and nothing is sent.
                        if (chatInfo == null) {
                            throw new NotifyUserException("group not found");
                        }
                        //先上传Avatar头像
                        String uploadGroupCardAvatarUrl = null;
                        // The avatar is drawn locally from the group info; only the uploaded URL
                        // goes into the card.
                        Bitmap GroupCardAvatarBitmap = AvatarGenerator.generate(chatInfo);
                        try {
                            uploadGroupCardAvatarUrl = UploadManager.INSTANCE.uploadAvatar(GroupCardAvatarBitmap, "groupAvatar").url;
                        } finally {
                            // Recycled in finally so the bitmap's memory is released whether or
                            // not the upload throws.
                            GroupCardAvatarBitmap.recycle();
                        }

                        ImCardInfoBean card = new ImCardInfoBean();
                        card.groupId = groupId;
                        card.avatar = uploadGroupCardAvatarUrl;
                        card.title = chatInfo.getName();
                        // Built from a second provider call for the current member count; for
                        // example 12 members gives "12 Members".
                        card.content = ProviderFactory.getInstance().getGroupChatProvider().getMemberCount(new StorageContext(UserManager.getInstance().getUser().userId), groupId) + " Members";
                        card.footer = "Group Invitation";
                        // The current user is recorded as the inviter.
                        card.inviteUserId = UserManager.getInstance().getUser().userId;
                        return card;
                    }

                    @Override
                    protected void onResult(ImCardInfoBean imCardInfoBean) {
                        // The card bean becomes the content of a fresh message, which
                        // DisplayMessage.obain wraps for sending to every chosen contact.
                        Message message = new Message();
                        message.setContent(imCardInfoBean);
                        DisplayMessage displayMessage = DisplayMessage.obain(message);
                        sendToContacts(context, contacts, displayMessage);
                        ToastUtil.show("Shared");

                    }

                });
            }
        }
    }
}
