/*
 * Plays SVGA animations in an SVGAImageView by decoding through the shared SVGAParser, either from
 * an assets path or from a URL. playSvg and playSvgFromUrl attach the decoded entity and start it
 * in their own callback, ignoring decode errors. playSvgOnce and playSvgFromUrlWithLoops only set
 * the loop count and pass the caller's callback through. That callback must then call setVideoItem
 * and startAnimation itself.
 */
package vchat.common.util;

import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class SVGALoader {

    /**
     * 加载在assets下的svga文件
     *
     * @param simpleDraweeView 显示的控件
     * @param assetPath        地址
     */
    public static void playSvg(final SVGAImageView simpleDraweeView, String assetPath) {
        // Decoding runs asynchronously, so the view only receives the entity and starts playing
        // when onComplete fires.
        SVGAParser.Companion.shareParser().decodeFromAssets(assetPath, new SVGAParser.ParseCompletion() {
            @Override
            public void onComplete(@NotNull SVGAVideoEntity svgaVideoEntity) {
                simpleDraweeView.setVideoItem(svgaVideoEntity);
                simpleDraweeView.startAnimation();
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * The loop count is set before decoding so a later start plays once. This method never gives
     * the view the entity, so the supplied completion must do that.
     */
    public static void playSvgOnce(final SVGAImageView simpleDraweeView, String assetPath, SVGAParser.ParseCompletion assets) {
        simpleDraweeView.setLoops(1);
        SVGAParser.Companion.shareParser().decodeFromAssets(assetPath, assets);
    }

    /**
     * 加载url地址
     *
     * @param simpleDraweeView 显示的控件
     * @param url              地址
     */
    public static void playSvgFromUrl(final SVGAImageView simpleDraweeView, String url) {

        //生成一个URL对象
        URL url1 = null;
        try {
            // new URL throws MalformedURLException for a string without a known protocol. It is
            // caught here, so nothing is decoded and the view stays unchanged.
            url1 = new URL(url);
            SVGAParser.Companion.shareParser().decodeFromURL(url1, new SVGAParser.ParseCompletion() {
                @Override
                public void onComplete(@NotNull SVGAVideoEntity svgaVideoEntity) {
                    simpleDraweeView.setVideoItem(svgaVideoEntity);
                    simpleDraweeView.startAnimation();
                }

                @Override
                public void onError() {

                }
            });
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

    }

    public static void playSvgFromUrlWithLoops(final SVGAImageView simpleDraweeView, String url, int loop, SVGAParser.ParseCompletion callback) {

        //生成一个URL对象
        URL url1 = null;
        try {
            // The loop count is set before the URL is parsed, so a malformed url still changes the
            // view's loops even though nothing gets decoded.
            simpleDraweeView.setLoops(loop);
            url1 = new URL(url);
            SVGAParser.Companion.shareParser().decodeFromURL(url1, callback);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

    }

}
