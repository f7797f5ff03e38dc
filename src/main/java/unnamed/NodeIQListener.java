/*
 * Handles the reply to a node request and mirrors the returned nodes into the local node table.
 * For each node with an id, it runs a SELECT to see whether the row exists, then builds an INSERT
 * or an UPDATE, executes it, and asks for the children of any node of type "collection". The
 * queries are built as SQL text with escaped quotes.
 */
package unnamed;

import android.text.TextUtils;

import com.zalnolia.tools.androidpn.client.Node;
import com.zalnolia.tools.androidpn.client.XMPPDB;
import com.zalnolia.tools.androidpn.client.XMPPUtil;
import com.zalnolia.tools.androidpn.client.iqs.NodeIQ;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * 节点请求筛选
 *
 */
public class NodeIQListener implements PacketListener {

    /**
     * Parent used for any returned node whose parent_id is empty.
     */
    private final String parentId;

    public NodeIQListener(String parentId) {
        this.parentId = parentId;

    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles single quotes so a value stays inside its quoted SQL literal, e.g. O'Neil
        // becomes O''Neil; null stays null, and StringBuffer.append then writes it as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    public void processPacket(Packet packet) {
        Utils.LogI("XMPP", "requestNode reback packet......" + packet.toXML());
        if (packet instanceof NodeIQ) {
            try {
                NodeIQ node = (NodeIQ) packet;
                if (node.getType() == IQ.Type.ERROR) {
                    // Errors whose text contains 409 are not printed; every other error condition
                    // goes to the console.
                    if (!node.getError().toString().contains("409")) {
                        Utils.printOutToConsole(
                                "Unknown error while requestNode:"
                                        + node.getError().getCondition());
                    }
                } else if (node.getType() == IQ.Type.RESULT) {
                    StringBuffer buf = new StringBuffer();
                    Node sigleNode = null;
                    // One StringBuffer is reused for all nodes and cleared before each one.
                    for (int i = 0; i < node.nodeList.size(); i++) {
                        sigleNode = (Node) node.nodeList.get(i);
                        if (buf.length() > 0) {
                            buf.delete(0, buf.length());
                        }
                        // Nodes with an empty id are skipped entirely; only these get no SQL and
                        // no child request.
                        if (!TextUtils.isEmpty(sigleNode.node_id)) {
                            if (TextUtils.isEmpty(sigleNode.parent_id)) {
                                sigleNode.parent_id = parentId;
                            }
                            buf.append("SELECT ").append("node_id")
                                    .append(" FROM ").append(XMPPDB.TABLE_NODE)
                                    .append(" WHERE ").append("node_id")
                                    .append(" = '").append(escapeSql(sigleNode.node_id)).append("' ");
                            // An empty result from find means no row with this id exists, so a new
                            // row is inserted; otherwise the name, parent and type of the existing
                            // row are overwritten.
                            if (XMPPDB.xmppDB.find(buf.toString()).length() < 1) {
                                buf.delete(0, buf.length());
                                buf.append("INSERT INTO ").append(XMPPDB.TABLE_NODE).append(" (")
                                        .append("node_id").append(" ,")
                                        .append("node_name").append(" ,")
                                        .append("parent_id").append(" ,")
                                        .append("type").append(") VALUES (")
                                        .append("'").append(escapeSql(sigleNode.node_id)).append("' ,")
                                        .append("'").append(escapeSql(sigleNode.node_name)).append("' ,")
                                        .append("'").append(escapeSql(sigleNode.parent_id)).append("' ,")
                                        .append("'").append(escapeSql(sigleNode.type)).append("'").append(")");
                            } else {
                                buf.delete(0, buf.length());
                                buf.append("UPDATE ").append(XMPPDB.TABLE_NODE).append(" SET ")
                                        .append("node_name").append(" = '")
                                        .append(escapeSql(sigleNode.node_name)).append("' ,")
                                        .append("parent_id").append(" = '")
                                        .append(escapeSql(sigleNode.parent_id)).append("' ,")
                                        .append("type").append(" = '")
                                        .append(escapeSql(sigleNode.type)).append("'").append(" WHERE ")
                                        .append("node_id").append(" = '")
                                        .append(escapeSql(sigleNode.node_id)).append("'");
                            }
                            XMPPDB.xmppDB.exec(buf.toString());
                            // Collection nodes trigger a further request with their own id, so
                            // nested nodes are fetched level by level.
                            if ("collection".equalsIgnoreCase(sigleNode.type)) {
                                XMPPUtil.requestNode(sigleNode.node_id);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Utils.printException(e);
            }
        } else {
            Utils.LogI("XMPP", "requestNode return Packet is not NodeIQ");

        }
    }

}
