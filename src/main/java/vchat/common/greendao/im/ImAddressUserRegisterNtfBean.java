/*
 * Wraps a RongCloud custom message whose JSON body is empty: decoding ignores the payload and
 * encoding writes an empty object, so only the tag identifies it. Flag 0 in the tag means
 * RongCloud neither stores it nor counts it as unread.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Notice that a contact from the address book registered ("ADDRESS_REGISTER_NTF"); received
 * without further handling.
 */
@Keep
@MessageTag(value = "ADDRESS_REGISTER_NTF", flag = 0)
public class ImAddressUserRegisterNtfBean extends BaseMessageBean {

    public ImAddressUserRegisterNtfBean() {
    }

    public ImAddressUserRegisterNtfBean(byte[] data) {
        // The payload carries no fields; any JSON is accepted.
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        // No try block is needed, because nothing is put into the object before it is turned into
        // bytes.
        return ImJson.toBytes(jsonObject);
    }

    public static final Parcelable.Creator<ImAddressUserRegisterNtfBean> CREATOR = new Parcelable.Creator<ImAddressUserRegisterNtfBean>() {
        @Override
        public ImAddressUserRegisterNtfBean createFromParcel(Parcel in) {
            // Unpacking from a parcel reads a byte array and passes it to the data constructor,
            // which discards it.
            return new ImAddressUserRegisterNtfBean(in.createByteArray());
        }

        @Override
        public ImAddressUserRegisterNtfBean[] newArray(int size) {
            return new ImAddressUserRegisterNtfBean[size];
        }
    };
}
