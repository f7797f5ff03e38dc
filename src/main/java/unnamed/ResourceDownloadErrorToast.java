/*
 * Runnable that shows a short toast listing the names of failed resources; the buffer is read only
 * when the toast is built, so anything appended before then shows too.
 */
package unnamed;

import android.widget.Toast;

import com.zalnolia.tools.utils.Utils;

public class ResourceDownloadErrorToast implements Runnable {

    private final StringBuffer name;

    public ResourceDownloadErrorToast(StringBuffer name) {
        this.name = name;
    }

    @Override
    public void run() {
        Toast.makeText(Utils.getActivity(), "资源下载失败：\n" + name.toString(), Toast.LENGTH_SHORT).show();
    }
}
