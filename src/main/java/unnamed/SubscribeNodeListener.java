/*
 * Handles the reply to a node subscription request. On an error reply it calls the Lua callback
 * with the node id and 0. On a result reply it records the subscription for the current user,
 * calls the callback with the node id and 1, and then requests the node's items.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.NotificationService;
import com.zalnolia.tools.androidpn.client.XMPPDB;
import com.zalnolia.tools.androidpn.client.XMPPUtil;
import com.zalnolia.tools.androidpn.client.iqs.ItemIQ;
import com.zalnolia.tools.androidpn.client.iqs.SubScribeNodeIQ;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.keplerproject.luajava.LuaObject;

public class SubscribeNodeListener implements PacketListener {
    private final String nodeId;
    private final LuaObject callback;

    public SubscribeNodeListener(String nodeId, LuaObject callback) {
        this.nodeId = nodeId;
        this.callback = callback;
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public void processPacket(Packet packet) {
        Utils.LogI("XMPP", "subscribeNode reback ..." + packet.toXML());
        if (packet instanceof SubScribeNodeIQ) {
            try {
                SubScribeNodeIQ subNode = (SubScribeNodeIQ) packet;
                if (subNode.getType() == IQ.Type.ERROR) {
                    // The failure callback is sent for every error, including the 409 errors that
                    // are not printed.
                    Object[] callBackObj = new Object[]{nodeId, 0};
                    XMPPUtil.callBack(callback, callBackObj);
                    if (!subNode.getError().toString().contains("409")) {
                        Utils.printOutToConsole("Unknown error while subscribeNode:"
                                + subNode.getError().getCondition());
                    }
                } else if (subNode.getType() == IQ.Type.RESULT) {
                    StringBuffer buf = new StringBuffer();
                    // The row pairs this node with NotificationService.UserId, as escaped SQL
                    // literals.
                    buf.append("INSERT INTO ").append(XMPPDB.TABLE_Subscriptions).append(" (")
                            .append("node_id").append(" ,").append("uid")
                            .append(") VALUES (").append("'").append(escapeSql(this.nodeId)).append("' ,")
                            .append("'").append(escapeSql(NotificationService.UserId)).append("'").append(")");
                    // If this insert throws, the success callback and the item request are skipped
                    // and the exception is only logged.
                    XMPPDB.xmppDB.exec(buf.toString());
                    Object[] callBackObj = new Object[]{nodeId, 1};
                    XMPPUtil.callBack(callback, callBackObj);
                    // Items are requested only after the subscription has been stored and
                    // reported.
                    XMPPUtil.requestItemsOfNode_Save(this.nodeId, null);
                }
            } catch (Exception e) {
                Utils.printException(e);
            }
        } else {
            Utils.LogI("XMPP", "subscribeNode return Packet is not SubScribeNodeIQ............");
            // Any other packet is only logged, with an extra line when it is an ItemIQ.
            if (packet instanceof ItemIQ) {
                Utils.LogI("XMPP", "subscribeNode return Packet is  ItemIQ............");
            }
        }

    }

}
