package vchat.common.entity;

/**
 * One entry of a room popup menu: its icon and label.
 */
public class PopupBean {

    /**
     * An Android resource id for the entry's icon.
     */
    private int imgRes;
    private String text;

    public int getImgRes() {
        return imgRes;
    }

    public void setImgRes(int imgRes) {
        this.imgRes = imgRes;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
