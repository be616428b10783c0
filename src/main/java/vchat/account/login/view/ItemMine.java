/*
 * A reusable row view that inflates layout_item_mine into itself and binds its children with
 * ButterKnife. It reads the optional ItemMine attributes imageSrc, endImageSrc and contentStr, and
 * only those present change the layout's defaults. Public setters let callers change the icon, end
 * image, text, dot visibility and click handler later, and getMyLeveView hands out the embedded
 * level view.
 */
package vchat.account.login.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import vchat.account.R;
import vchat.account.R2;
import vchat.common.widget.main.MyLevelView;

public class ItemMine extends LinearLayout {

    @BindView(R2.id.root_view)
    LinearLayout rootView;
    @BindView(R2.id.image)
    ImageView image;
    @BindView(R2.id.content)
    TextView content;
    @BindView(R2.id.end_img)
    ImageView end_img;
    @BindView(R2.id.dot)
    ImageView dot;
    @BindView(R2.id.my_level_view)
    MyLevelView my_level_view;

    public MyLevelView getMyLeveView(){
        return my_level_view;
    }


    /**
     * Called when the view is inflated from XML; no default style is applied.
     */
    public ItemMine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ItemMine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs,int defStyle){
        // The layout must be attached to this view before bind(), or the bound fields stay null.
        LayoutInflater.from(context).inflate(R.layout.layout_item_mine,this);
        ButterKnife.bind(this);
        // Resolved against the theme so attributes given through styles are picked up as well.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ItemMine, defStyle, 0);
        if(a == null){
            return;
        }
        if (a.hasValue(R.styleable.ItemMine_imageSrc)) {
            final int resourceId = a.getResourceId(R.styleable.ItemMine_imageSrc, 0);
            setImage(resourceId);
        }
        if (a.hasValue(R.styleable.ItemMine_endImageSrc)) {
            final int resourceId = a.getResourceId(R.styleable.ItemMine_endImageSrc, 0);
            setEndImage(resourceId);
        }
        if (a.hasValue(R.styleable.ItemMine_contentStr)) {
            final String string = a.getString(R.styleable.ItemMine_contentStr);
            setContent(string);
        }
    }

    public void setClickListener(OnClickListener onClickListener) {
        // The listener goes on the inner root layout, so a tap anywhere on the row triggers it.
        rootView.setOnClickListener(onClickListener);
    }

    public void setContent(String string){
        content.setText(string);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setDotVisible(int visibility){
        dot.setVisibility(visibility);
    }
    public void setEndImage(int resourceId) {
        end_img.setImageResource(resourceId);
    }

    public void setImage(int resourceId) {
        image.setImageResource(resourceId);
    }

}
