/*
 * Click listener for dialogs that holds the ClientHello passed to it; onClick takes no action for
 * any button.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.clienthello.ClientHello;

public class DialogClickListener implements DialogInterface.OnClickListener
{
	final ClientHello hello;
	
	public DialogClickListener(ClientHello hello)
	{
		this.hello = hello;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	
    }

}
