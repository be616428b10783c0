/*
 * Frame that stacks an SVGA animation view and a static image view from its inflated layout.
 * showImage loads the image and makes it visible. playAnimation hides the image, starts loading
 * it, then fetches and plays the SVGA from a URL; when playback finishes the image is shown again,
 * so the static picture takes over at the end. If parsing fails, nothing is shown and the image
 * stays hidden.
 */
package vchat.faceme.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.kevin.core.imageloader.FaceImageView;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import org.jetbrains.annotations.NotNull;

import vchat.common.util.SVGALoader;
import vchat.faceme.message.R;

public class AnimationImageView extends FrameLayout {

    private View rootView;

    private SVGAImageView svgaImageView;
    private FaceImageView imageView;
    public AnimationImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AnimationImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initView() {
        // inflate attaches the layout to this frame and returns the frame, so rootView is this
        // view.
        rootView = inflate(getContext(), R.layout.room_game_animation_layout, this);
        ButterKnife.bind(rootView, this);
        // Looked up by id directly, since these two fields carry no ButterKnife annotations.
        svgaImageView = (SVGAImageView) rootView.findViewById(R.id.svg_image_view);
        imageView = (FaceImageView) rootView.findViewById(R.id.image_view);
    }

    public void showImage(String url){
        imageView.loadImage(url);
        imageView.setVisibility(VISIBLE);
    }

    public void playAnimation(String svgaUrl, String url){
        // Hidden first so the image appears only after the animation ends, while loading has
        // already begun.
        imageView.setVisibility(GONE);
        imageView.loadImage(url);
        SVGALoader.playSvgFromUrlWithLoops(svgaImageView, svgaUrl, 1, new SVGAParser.ParseCompletion() {
            @Override
            public void onComplete(@NotNull SVGAVideoEntity svgaVideoEntity) {
                svgaImageView.setVideoItem(svgaVideoEntity);
                svgaImageView.startAnimation();
                // Set after startAnimation; only onFinished acts, revealing the image that was
                // loaded beforehand.
                svgaImageView.setCallback(new SVGACallback() {
                    @Override
                    public void onPause() {

                    }

                    @Override
                    public void onStep(int i, double v) {

                    }

                    @Override
                    public void onRepeat() {

                    }

                    @Override
                    public void onFinished() {
                        imageView.setVisibility(VISIBLE);
                    }
                });
            }

            @Override
            public void onError() {

            }
        });

    }

}
