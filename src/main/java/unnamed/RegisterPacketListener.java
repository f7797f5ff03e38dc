/*
 * Handles the server's reply to an XMPP account registration. A result reply counts as success, as
 * does an error whose text contains 409; any other error is only logged. On success the
 * credentials are set on the registering XmppManager and saved to its preferences. They are then
 * used to build the static push token, and the manager's task runner is called to continue.
 */
package unnamed;

import android.content.SharedPreferences;

import com.zalnolia.tools.androidpn.client.XmppManager;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class RegisterPacketListener implements PacketListener 
{

    private final String username;

	private final String password;

	final XmppManager.RegisterTask registration;
    
	public RegisterPacketListener(XmppManager.RegisterTask registration, String username, String password) {
		this.registration = registration;
		this.username = username;
		this.password = password;
	}
	
    public void processPacket(Packet packet) {
        Utils.LogD("RegisterTask.PacketListener", "processPacket().....");
        Utils.LogD("RegisterTask.PacketListener", "packet=" + packet.toXML());

        if (packet instanceof IQ) {
            IQ response = (IQ) packet;
            // Stays false for errors without 409 and for IQ types other than ERROR and RESULT, so
            // those replies neither save credentials nor continue.
            boolean registerResult = false;
            if (response.getType() == IQ.Type.ERROR) {
                if (!response.getError().toString().contains("409")) 
                {
                	Utils.LogD(XmppManager.getTag(), "Unknown error while registering XMPP account! " + response.getError().getCondition()); 
               }
               else
               {
            	   registerResult = true;
               }
               
            }else if(response.getType() == IQ.Type.RESULT)
            {
            	registerResult = true;
            }
            
            if(registerResult)
            {
                // Register
                registration.xmppManager.setUsername(username);
                registration.xmppManager.setPassword(password);
                Utils.LogD(XmppManager.getTag(), "username=" + username);
            
                // Save credentials
                SharedPreferences.Editor editor = XmppManager.getPreferences(XmppManager.RegisterTask.getXmppManager(registration)).edit();
                editor.putString("XMPP_USERNAME", username);
                editor.putString("XMPP_PASSWORD", password);
                // commit writes synchronously, so the credentials are stored before the token is
                // built and runTask is called.
                editor.commit();
                
                //set token
                XmppManager.token = XmppManager.getUsername2(XmppManager.RegisterTask.getXmppManager(registration))
                        .concat("@").concat(XmppManager.getHost(XmppManager.RegisterTask.getXmppManager(registration)))
                        .concat("/").concat(XmppManager.getClientId());
               
                Utils.LogI(XmppManager.getTag(), "Account registered successfully");

                // Reached only after the credentials and token are in place.
                registration.xmppManager.runTask();
            }
        }
    }
    
}
