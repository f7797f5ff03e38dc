/*
 * Background WaitDialog task that loads images for components listed as maps from image key to
 * Component. For each non-empty key it tries an app resource first and falls back to the server; a
 * server image is stored on the component and applied on the UI thread through
 * BitmapApplyRunnable. onSuccess clears the item list and recycles the last resource bitmap held
 * in the shared field.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BitmapLoadTask extends WaitDialog.Task {

    private final List items;
    Bitmap bitmap = null;

    public BitmapLoadTask(int backgroundItemStart, List items) {
        super(backgroundItemStart);
        this.items = items;
    }

    @Override
    public void onSuccess(WaitDialog dialog) {
        items.clear();
        // Only the bitmap kept in this field is recycled; bitmaps handed to components are left
        // alone.
        if ((this.bitmap != null) && (!bitmap.isRecycled())) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onSuccess(dialog);
    }

    @Override
    public void run(WaitDialog dialog) throws Exception {
        // Each item is a map whose keys name images and whose values are the target components; a
        // key found among resources is only held in the bitmap field, not applied to any
        // component.
        for (int i = 0; i < items.size(); i++) {
            HashMap item = (HashMap) items.get(i);
            Set hashMap = item.keySet();
            Iterator iterator = hashMap.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (!TextUtils.isEmpty(key)) {
                    this.bitmap = Utils.getBitmapFromResources(Utils.getCurrentActivity(), key);
                    if (bitmap == null) {
                        // The server is asked only when the resource lookup returns null; a null
                        // reply, a null component or an undecodable image skips the key silently.
                        byte[] bm = Utils.readServerFile(key);
                        if (bm != null) {
                            Component component = (Component) item.get(key);
                            if (component != null) {
                                Bitmap currentBitmap = Utils.getBitmap(bm);
                                if (currentBitmap != null) {
                                    // The file is cached only when the key resolves to a path
                                    // strictly inside temp-resources; a key such as "../x" fails
                                    // the check, and the image is still applied but not saved.
                                    if (isInsideFolder("temp-resources", key)) {
                                        Utils.saveFile("temp-resources/".concat(key), bm);
                                    }
                                    // Assigned on the worker thread and read by the posted
                                    // runnable, so this assignment has to come before the post.
                                    component.unFocusImg_ = currentBitmap;
                                    Utils.getCurrentActivity().runOnUiThread(new BitmapApplyRunnable(this, component));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." before comparing; the trailing separator keeps
     * "temp-resources2/a" from matching base "temp-resources", and a name resolving to the base
     * itself returns false.
     */
    private static boolean isInsideFolder(String folder, String name) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }
}
