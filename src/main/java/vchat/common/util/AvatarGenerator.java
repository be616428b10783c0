package vchat.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.kevin.core.imageloader.FaceImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import vchat.common.R;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;

/**
 * A group's avatar, drawn from its members' avatars: up to nine of them in a grid on a light
 * square (one fills it, two to four in two columns, more in three; an incomplete row goes first,
 * centred). A member without a picture, or whose picture cannot be fetched, gets a coloured tile
 * with the first letter of the name. Pictures come through FaceImageView's cache (fetched into it
 * when missing).
 */
public final class AvatarGenerator {

    private static final int SIZE = 240;
    private static final int GAP = 6;
    private static final int MAX_MEMBERS = 9;
    private static final long FETCH_TIMEOUT_SECONDS = 20;
    /**
     * A member's user id picks the tile colour, so the same member always gets the same colour.
     */
    private static final int[] TILE_COLORS = {0xFF6656F5, 0xFF2196F3, 0xFF26A69A, 0xFFFF9800, 0xFFEC407A, 0xFF8D6E63};

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * There is one worker, so drawings run one at a time in request order. It is a daemon thread,
     * so it does not hold the VM open.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AvatarGenerator");
        t.setDaemon(true);
        return t;
    });
    /** Drawn avatars by group and member pictures, for the lists. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private AvatarGenerator() {
    }

    /**
     * Draws the group's avatar; the caller owns (and may recycle) the bitmap. May fetch pictures:
     * call it off the main thread.
     */
    public static Bitmap generate(GroupChatInfo<?> info) {
        List<GroupChatMember> members = new ArrayList<>();
        if (info != null && info.getMembers() != null) {
            for (GroupChatMember member : info.getMembers()) {
                // Only the first nine members are drawn; cacheKey stops at the same nine.
                if (members.size() == MAX_MEMBERS) {
                    break;
                }
                members.add(member);
            }
        }
        Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFFE6E6EA);
        int n = members.size();
        // With no members, the result is the plain background square.
        if (n == 0) {
            return result;
        }
        // Worked example for n = 5: cols 3, rows 2, cell (240 − 6·4)/3 = 72, top (240 − 144 − 6)/2
        // = 45. The first row holds 5 − 3 = 2 tiles and starts at left 45, so it is centred. For n
        // = 1 the cell is 228 with a 6-pixel margin.
        int cols = n == 1 ? 1 : n <= 4 ? 2 : 3;
        int rows = (n + cols - 1) / cols;
        int cell = (SIZE - GAP * (cols + 1)) / cols;
        int top = (SIZE - rows * cell - (rows - 1) * GAP) / 2;
        int firstRow = n - (rows - 1) * cols;
        int index = 0;
        for (int row = 0; row < rows; row++) {
            int inRow = row == 0 ? firstRow : cols;
            int left = (SIZE - inRow * cell - (inRow - 1) * GAP) / 2;
            int y = top + row * (cell + GAP);
            for (int i = 0; i < inRow; i++, index++) {
                int x = left + i * (cell + GAP);
                drawMember(canvas, members.get(index), new Rect(x, y, x + cell, y + cell));
            }
        }
        return result;
    }

    /** Shows the group's avatar in the view: at once when drawn before, else once it is drawn. */
    public static void loadGroupAvatar(Context context, final ImageView view, final GroupChatInfo<?> info) {
        if (view == null) {
            return;
        }
        // The key covers the group id and each drawn member's id, picture and name, so a change to
        // any of them draws a new avatar.
        final String key = cacheKey(info);
        // The tag is set before any async work. A view rebound to another group then ignores
        // results for the old key.
        view.setTag(R.id.groupchat_avatar_key, key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The placeholder replaces whatever the view showed before, for example another group's
        // avatar.
        view.setImageResource(R.mipmap.group_detail_icon);
        WORKER.execute(() -> {
            Bitmap bitmap = generate(info);
            CACHE.put(key, bitmap);
            MAIN.post(() -> {
                // The view may have been rebound while the avatar was drawing; only the latest
                // request is shown.
                if (key.equals(view.getTag(R.id.groupchat_avatar_key))) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static String cacheKey(GroupChatInfo<?> info) {
        StringBuilder key = new StringBuilder();
        if (info != null) {
            key.append(info.getGroupId());
            if (info.getMembers() != null) {
                int count = 0;
                for (GroupChatMember member : info.getMembers()) {
                    // count++ == MAX_MEMBERS breaks on the tenth member, after nine have been
                    // appended.
                    if (count++ == MAX_MEMBERS) {
                        break;
                    }
                    key.append('|').append(member.getUserId()).append(':').append(picture(member))
                            .append(':').append(member.getShowRemarkName());
                }
            }
        }
        return key.toString();
    }

    private static String picture(GroupChatMember member) {
        // The thumbnail is preferred; the full avatar is used only when the thumbnail is empty.
        return TextUtils.isEmpty(member.getThumbnailAvatar()) ? member.getAvatar() : member.getThumbnailAvatar();
    }

    private static void drawMember(Canvas canvas, GroupChatMember member, Rect cell) {
        Bitmap picture = loadPicture(picture(member), cell.width());
        if (picture != null) {
            int w = picture.getWidth();
            int h = picture.getHeight();
            int side = Math.min(w, h);
            // This is a centred square crop. For example, a 300×200 picture gives src (50, 0, 250,
            // 200).
            Rect src = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
            canvas.drawBitmap(picture, src, cell, new Paint(Paint.FILTER_BITMAP_FLAG));
            // The picture was decoded only for this tile, so it is recycled as soon as it is
            // drawn.
            picture.recycle();
            return;
        }
        Paint tile = new Paint(Paint.ANTI_ALIAS_FLAG);
        tile.setColor(TILE_COLORS[(int) (Math.abs(member.getUserId()) % TILE_COLORS.length)]);
        canvas.drawRect(new RectF(cell), tile);
        String name = member.getShowRemarkName();
        if (!TextUtils.isEmpty(name)) {
            // The first code point is taken, so a character outside the BMP is not split in half.
            String letter = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setTextSize(cell.height() * 0.5f);
            text.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = text.getFontMetrics();
            // Ascent is negative and descent positive; subtracting their mean centres the glyph
            // box vertically in the cell.
            float baseline = cell.exactCenterY() - (fm.ascent + fm.descent) / 2;
            canvas.drawText(letter, cell.exactCenterX(), baseline, text);
        }
    }

    /** The picture at this address (URL or local path), decoded to about size pixels, or null. */
    private static Bitmap loadPicture(String address, int size) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        File file = FaceImageView.getCacheFile(address);
        // A picture that is not cached is fetched and waited for, up to 20 seconds. Both callbacks
        // release the latch. After a timeout the cache is checked once more.
        if (file == null) {
            final CountDownLatch done = new CountDownLatch(1);
            FaceImageView.downloadImage(null, address, new FaceImageView.IImageDownloadListener() {
                @Override
                public void onSuccess(String path) {
                    done.countDown();
                }

                @Override
                public void onFailed() {
                    done.countDown();
                }
            });
            try {
                done.await(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored; the tile then falls back to the letter.
                Thread.currentThread().interrupt();
                return null;
            }
            file = FaceImageView.getCacheFile(address);
            if (file == null) {
                return null;
            }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // A file that cannot be decoded gives null, so the letter tile is drawn instead.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size is the largest power of two that keeps the shorter side at or above
        // size. For example, 1000×800 at size 72 gives 8, which decodes to 125×100.
        while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
