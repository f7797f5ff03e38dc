/*
 * Worker that fetches a page fragment over HTTP and hands it to the UI. A relative url is appended
 * to SERVER_URI from the asset config; the reply is decrypted with the server AES key and IV,
 * unescaped, has special characters replaced, and is parsed by AtomParser. On success
 * PageAttachRunnable attaches the result on the UI thread and clears throwPageIsWork_ there; each
 * failure path clears that flag here instead.
 */
package unnamed;

import android.util.Xml;

import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PageLoadTask implements Runnable {

    final Component component;
    private final String url;
    private final HttpManager manager;

    public PageLoadTask(Component component, String url,
        HttpManager manager) {
        this.component = component;
        this.url = url;
        this.manager = manager;
    }

    public void run() {
        String path = Utils.getConfigStringFormAsset(this.component.getActivity(), "SERVER_URI");
        // Example: url "page/2" with SERVER_URI S gives S followed by "page/2"; any url starting
        // with "http", "https" included, is used as is.
        if (!this.url.startsWith("http")) {
            path = path.concat(this.url);
        } else {
            path = this.url;
        }
        AtomParser atomXMLParser = new AtomParser(this.component.getActivity(), 1);
        String str = null;
        try {
            str = (String) this.manager.sendHttpRequest(path, null, "GET", null, null);
            str = AESCipher.decrypt(str, AESCipher.serverKey_, AESCipher.serverIv_);
            str = Utils.unescapeHTML(str);
            str = Utils.insteadOfSpecillCharacter(str, true);
            Utils.printOutToConsole(str);
            Xml.parse(str, atomXMLParser);
            // The attach step reads the static ComponentCopy.COMPONENTPARTLY rather than anything
            // from the parser object here.
            this.component.getActivity().runOnUiThread(new PageAttachRunnable(this));
        } catch (HttpManager.NoGatewayException e) {
            Utils.printException(e);
            this.component.throwPageIsWork_ = false;
        } catch (SAXException e) {
            Utils.printException(e);
            this.component.throwPageIsWork_ = false;
            // str is passed so the error handler gets the text exactly as it was given to the
            // parser.
            if ((e instanceof SAXParseException)) {
                atomXMLParser.handleXMLParseError(this.component.getActivity(), (SAXParseException) e, str);
            }
        } catch (Exception e) {
            Utils.printException(e);
            this.component.throwPageIsWork_ = false;
        }
    }
}
