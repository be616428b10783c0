/*
 * Holds the order details of a paid purchase, nested under "pay_info". The byte[] constructor has
 * ImJson.getObject turn that object into a PayInfo through Gson, and encode() writes payInfo back
 * through ImJson.putObject. PayInfo's field names are therefore the nested keys. Parcelling sends
 * encode()'s bytes, and CREATOR rebuilds the bean through the byte[] constructor.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import io.rong.imlib.MessageTag;

import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;

/**
 * Notice that a purchase was paid ("PAY_SUCCESS"); pay_info describes the order for the purchase
 * reports.
 */
@Keep
@MessageTag(value = "PAY_SUCCESS", flag = 0)
public class PaySuccessMessageBean extends BaseMessageBean {

    /**
     * The outer key is passed by hand to ImJson in encode() and in the byte[] constructor, so this
     * annotation does not shape that key.
     */
    @SerializedName("pay_info")
    private PayInfo payInfo;

    public static class PayInfo {
        /**
         * Gson fills these four fields by name; a missing key leaves 0.0 or null.
         */
        private double price;
        private String order_id;
        private String product_id;
        private String product_name;

        public double getPrice() {
            return price;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getProduct_id() {
            return product_id;
        }

        public String getProduct_name() {
            return product_name;
        }
    }

    public PaySuccessMessageBean() {
    }

    public PaySuccessMessageBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // This gives null when pay_info is missing, null or unreadable.
        payInfo = ImJson.getObject(jsonObject, "pay_info", PayInfo.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        // A null payInfo leaves the key out, so the payload becomes "{}".
        ImJson.putObject(jsonObject, "pay_info", payInfo);
        return ImJson.toBytes(jsonObject);
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(PayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public static final Parcelable.Creator<PaySuccessMessageBean> CREATOR = new Parcelable.Creator<PaySuccessMessageBean>() {
        @Override
        public PaySuccessMessageBean createFromParcel(Parcel in) {
            return new PaySuccessMessageBean(in.createByteArray());
        }

        @Override
        public PaySuccessMessageBean[] newArray(int size) {
            return new PaySuccessMessageBean[size];
        }
    };
}
