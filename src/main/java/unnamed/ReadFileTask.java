/*
 * Background task that reads a server file, decodes it as a bitmap and, on success, stores it in
 * the component's unFocusImg_ and posts ComponentBackgroundRunnable to the UI thread. Files whose
 * path resolves inside temp-resources are also saved under that folder.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

/**
 * 读取图片文件线程
 *
 */
public class ReadFileTask extends WaitDialog.Task {
    private final String fileName;
    private final Component component;

    /**
     * 用于异步加载服务器文件
     *
     * @param taskId        任务ID
     * @param fileName      任务文件路径
     * @param component     LPView基类，或者它的子类
     */
    public ReadFileTask(int taskId, String fileName, Component component) {
        super(taskId);
        this.fileName = fileName;
        this.component = component;
    }

    @Override
    public void run(WaitDialog wd) throws Exception {
        byte[] b = Utils.readServerFile(fileName);
        // No work is done when the file cannot be read, there is no component, or the bytes do not
        // decode to a bitmap.
        if (b != null && component != null) {
            Bitmap bm = Utils.getBitmap(b);
            if (bm != null) {
                // The name is checked against the folder after canonical resolution before it is
                // used to build a save path.
                if (isInsideFolder("temp-resources", fileName)) {
                    Utils.saveFile("temp-resources/".concat(fileName), b);
                }
                // Stored before posting, because the UI runnable reads unFocusImg_.
                component.unFocusImg_ = bm;
                Utils.getCurrentActivity().runOnUiThread(
                        new ComponentBackgroundRunnable(this, component));
            }
        }
    }

    /**
     * Resolves both paths canonically, relative to the process working directory, and requires the
     * target to start with the base plus a separator. So "a/b.png" passes, "../x.png" fails, and a
     * sibling such as "temp-resources2/x" does not match by prefix alone.
     */
    private static boolean isInsideFolder(String folder, String name) throws IOException {
        String basePath = new File(folder).getCanonicalPath();
        String targetPath = new File(folder, name).getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }
}
