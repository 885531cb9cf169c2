/*
 * Answers an XMPP subscription request from the JID passed in the "from" extra. Accepting sends a
 * subscribed presence and adds the sender to the roster, refusing sends an unsubscribed presence,
 * and cancelling closes the screen without sending any reply.
 */
package cn.com.elrotor.mobile.liaoliao;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class RosterSubscribe extends Activity {
    private LinearLayout layout;
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rostersubscribe);
    
        from = getIntent().getStringExtra("from");
        TextView info = (TextView) findViewById(R.id.addinfo);
        info.setText(from + " 添加你为联系人，你是否添加？");
    }

    /**
     * Marks every touch that no view handled as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void addbutton0(View v) {
        try {
            Presence response = new Presence(Presence.Type.subscribed);
            response.setTo(from);
            ConnectionUtils.getConnection().sendPacket(response);
            // The roster nickname is the part of the JID before "@", so "alice@host" becomes
            // "alice", and the entry goes in the "Friends" group; from must contain "@" for this
            // to work.
            ConnectionUtils.getConnection().getRoster().createEntry(from, from.substring(0, from.indexOf("@")), new String[] { "Friends" });
            // The screen closes only after both the presence and the roster entry succeed; an
            // XMPPException keeps it open and shows a toast.
            this.finish();
        } catch (XMPPException e) {
            e.printStackTrace();
            Toast.makeText(this, "添加联系人失败", Toast.LENGTH_SHORT).show();
        }

    }

    public void refusebutton1(View v) {
        Presence response = new Presence(Presence.Type.unsubscribed);
        response.setTo(from);
        ConnectionUtils.getConnection().sendPacket(response);
        this.finish();
    }

    /**
     * Sends no presence, so the request stays unanswered.
     */
    public void cancelbutton2(View v) {
        this.finish();
    }
}
