/*
 * Shows one conversation with another user and sends new messages to them. onCreate reads the peer
 * from the Intent, replays that peer's stored rows from table msg through addView, sets the sender
 * row to status 2 and registers a CometReceiver for COMET_MESSAGE broadcasts. myHandler later
 * appends incoming lines from the same peer. Sending runs send, then a local write and addView,
 * then httpSend, which posts to the server on an HttpThread. For non-members, dbHelper's per-peer
 * send count, lockCount and the preference sendMessageCount decide when the input row gives way to
 * the fee panel.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilarex.service.CometReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MessageActivity extends BaseActivity
{
	ScrollView scrollView;
	LinearLayout messageList; 
	EditText message;
	View sendLayout;
	/**
	 * Public static flag, set true in onCreate and false in onDestroy, so other code can tell
	 * whether a conversation screen is open.
	 */
	public static boolean isVisiable=false;
	CometReceiver receiver;
	String avatar;
	View feeLayout;
	
	 /**
	  * Only what==1 is handled. The bundle's from, type, content and stime are shown only when
	  * from equals the open peer, and then that peer's sender row gets status 2. Messages from
	  * other senders are dropped here.
	  */
	 public Handler myHandler = new Handler(){  
		 public void handleMessage(Message msg) {
	         switch (msg.what) {
	         case 1:
	         {
	        	 int from=msg.getData().getInt("from");
	        	 if(from==toUserid)
	        	 {
		        	 int type=msg.getData().getInt("type");
		        	 String content=msg.getData().getString("content");
		        	 String stime=msg.getData().getString("stime");
		        	 addView(type,content,stime);
		        	 SQLiteDatabase db=dbHelper.getWritableDatabase();
		        	 ContentValues values=new ContentValues();
		        	 values.put("status", 2);
		        	 db.update("sender", values, "userid=?", new String[]{""+toUserid});
	        	 }
	         }
	         break;
	       }
		 }
	  };
	  /**
	   * Peer id taken from the Intent extra userid; it is 0 when the extra is missing.
	   */
	  int toUserid;
	  
/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_message);
    UtilTool.debug("messageActivity onCreate");
    
    toUserid=this.getIntent().getIntExtra("userid", 0);
    String nickname=this.getIntent().getStringExtra("nickname");
    avatar=this.getIntent().getStringExtra("avatar");
    
    sendLayout=findViewById(R.id.sendLayout);
    feeLayout=findViewById(R.id.feeLayout);
    feeLayout.setVisibility(View.GONE);
    
    ((TextView)findViewById(R.id.textView1)).setText(nickname);
    
	  scrollView=(ScrollView)findViewById(R.id.scrollView1);
	  messageList=(LinearLayout)findViewById(R.id.messageList);
	  message=(EditText)findViewById(R.id.editText1);
	  
	 SQLiteDatabase db=dbHelper.getReadableDatabase();
	 // Rows are ordered by id, so the list is rebuilt in stored order.
	 Cursor c=db.query("msg", null, "userid=?", new String[]{""+toUserid}, null,null,"id");
	 UtilTool.debug("db query msg user="+toUserid+",count="+c.getCount());
	 if(c.moveToFirst())
	 {
		 // After moveToFirst the loop runs getCount times and advances the cursor once per row.
		 for(int i=0;i<c.getCount();i++)
		 {
			 int type=c.getInt(c.getColumnIndex("type"));
			 String content=c.getString(c.getColumnIndex("content"));
			 String stime=c.getString(c.getColumnIndex("stime"));
			 addView(type,content,stime);
			 c.moveToNext();
		 }
	 }
	 c.close();
	
	 ContentValues values=new ContentValues();
	 values.put("status","2");
	 // Only rows still at status 0 move to 2 here. This puts the string "2", while the handler
	 // puts the int 2.
	 db.update("sender", values, "userid=? and status=0", new String[]{""+toUserid});
	 
	 isVisiable=true;
	 // Registered here and unregistered in onDestroy; the two calls must stay paired.
	 receiver=new CometReceiver(this);
	 IntentFilter filter=new IntentFilter();
	 filter.addAction("com.calviza.love.COMET_MESSAGE");
	 this.registerReceiver(receiver, filter);
	 
	 // For this single peer id the chat is read-only: the change button, the input row and the fee
	 // panel are hidden. The membership check below can still show the fee panel again.
	 if(toUserid==26572200)
	 {
		 this.findViewById(R.id.buttonChangeOne).setVisibility(View.GONE);
		 this.findViewById(R.id.sendLayout).setVisibility(View.GONE);
		 feeLayout.setVisibility(View.GONE);
	 }
	 // A non-member who has already sent 3 or more messages to this peer, by dbHelper's count,
	 // gets the fee panel instead of the input row.
	 if(UtilTool.membership<=0)
	 {
		 int sendcount=dbHelper.getSenderCount(""+toUserid);
		 if(sendcount>=3)
		 {
			 sendLayout.setVisibility(View.GONE);
			 feeLayout.setVisibility(View.VISIBLE);
		 }
	 }
}

/**
 * Counts outgoing (type 0) items added since onCreate, including those replayed from history.
 */
int lockCount=0;
/**
 * Type 0 is an outgoing line that uses the user's own avatar from UtilTool. Any other type is
 * incoming and uses the peer avatar from the Intent. Remote images load only for URLs starting
 * with http; otherwise the imgid image stays.
 */
public void addView(int type,String content,String stime)
{
	UtilTool.debug("addView,"+type+","+content);
	View itemView=null;
	if(type==0)
	{
		itemView= LayoutInflater.from(this).inflate(R.layout.chat_out_view, null);
		lockCount++;
	}
	else
	{
		itemView= LayoutInflater.from(this).inflate(R.layout.chat_int_view, null);
	}
	ImageView iconIV=(ImageView)itemView.findViewById(R.id.imageView1);
	iconIV.setImageResource(imgid);
	TextView contentTV=(TextView)itemView.findViewById(R.id.textView1);
	contentTV.setText(content);
	TextView timeTV=(TextView)itemView.findViewById(R.id.textView2);
	timeTV.setText(stime);
	
	if(type==0)
	{
		if(UtilTool.avatar!=null&&UtilTool.avatar.startsWith("http"))
		{
			imageLoader.displayImage(UtilTool.avatar, iconIV, options, null);
		}
	}
	else
	{
		if(avatar!=null&&avatar.startsWith("http"))
		{
			imageLoader.displayImage(avatar, iconIV, options, null);
		}
	}
	
	LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	lp.setMargins(0, 10, 0, 10);
    messageList.addView(itemView, lp);
    // The scroll is posted so it runs after the new child has been laid out; an immediate
    // fullScroll would stop short of it.
    scrollView.post(new Runnable()
    {       
        public void run()
        {                
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);  
        }
    });
    
    if(UtilTool.membership<=0)
    {
    	int sendcount=dbHelper.getSenderCount(""+toUserid);
    	// Example: a history with two outgoing messages leaves lockCount at 2 after onCreate, so a
    	// non-member is locked even when dbHelper's count is under 3.
    	if(lockCount>=2||sendcount>=3)
    	{
    		sendLayout.setVisibility(View.GONE);
    		feeLayout.setVisibility(View.VISIBLE);
    	}
    }
}

public void space(View view)
{
	// Opens the peer's profile with from set to 3.
	Intent intent=new Intent(this,UserInfoActivity.class);
	intent.putExtra("userid", toUserid);
	intent.putExtra("from", 3);
	startActivity(intent);
}

public void openRobot(View view)
{
	 final String[] items={"你好啊，在干什么呢，忙吗？",
			 "你好啊 ，你是做什么工作的啊",
			 "你好，你想找个什么样的。",
			 "你好，交个朋友吗？",
			 "想跟你聊聊天。",
			 "聊聊可以吗？",
			 "你好啊",
			 "认识一下吧。",
			 "你好啊，你是哪里的啊。",
			 "真心交友吗？"};
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// Picking a phrase sends it at once through send(String), under the same limits as typed
		// text.
		builder.setTitle("常用语").setIcon(R.drawable.logo).setCancelable(true).setItems(items, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which)
						{
							String content=items[which];
							send(content);
						}
					});
		AlertDialog dlg=builder.create();
		dlg.show();
}

public void send(String content)
{
	// Only membership 0 is limited here, while the lock checks use <= 0. The counter goes up
	// before the digit and empty checks, so text refused by those checks still uses one of the 5
	// sends.
	if(UtilTool.membership==0)
	{
		int sayHelloCount=preferencesUserInfo.getInt("sendMessageCount", 0);
		UtilTool.debug("sayHelloCount:"+sayHelloCount);
		if(sayHelloCount>=5)
		{
			feeDialog("你当天免费发私信的次数已经用完，升级会员无限制。");
			return;
		}
		sayHelloCount++;
		preferencesUserInfo.edit().putInt("sendMessageCount", sayHelloCount).commit();
		char[] cs=content.toCharArray();
		int count=0;
		for(char c:cs)
		{
			if(Character.isDigit(c))
			{
				count++;
			}
		}
		// Six or more digits anywhere in the text refuse it; for example "abc123456" has 6.
		if(count>=6)
		{
			Toast.makeText(this, "您的信息可能包含私密联系方式，请修改后再发（会员无限制）。",Toast.LENGTH_LONG).show();
			return;
		}
	}
	if(content!=null&&content.trim().length()>0)
	{
		 // The message is stored, counted and shown before the network call, so it stays on screen
		 // whatever the server answers.
		 String stime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		 dbHelper.writeMsgDB(toUserid, 0, content, stime);
		 dbHelper.addSenderCount(""+toUserid);
		 addView(0,content,stime);
		 httpSend(content);
	}
	else
	{
		Toast.makeText(this, "发送消息不能为空!", Toast.LENGTH_SHORT).show();
	}
}

public void send(View view)
{
	String content=message.getText().toString();
	int count=messageList.getChildCount();
	send(content);
	// Cleared only when send() took the text, so a refused one can be edited.
	if(messageList.getChildCount()>count)message.setText("");
}

public void fee(View view)
{
	feeDialog("升级成为会员：\n1，直接查看对方联系方式\n2，无限发送私信,\n3，搜索排名优先级更高");
}

public void httpSend(String content)
{
	HashMap<String, String> parameters=new HashMap<String,String>();
	parameters.put("format", "json");
    parameters.put("userid", ""+userid);
    parameters.put("toUserid", ""+toUserid);
    parameters.put("roomid", ""+UtilTool.roomid);
    parameters.put("sex", ""+sex);
    parameters.put("message", content);
	String url=UtilTool.httpPrefix+"/chat/send_message.shtml";
    
    // The request runs on a started thread, so the callback reaches the UI only through pdHandler
    // and toastOnUiThread.
    new HttpThread(new CallBackable(){
		public void callback(String result)
		{
			try
			{
				JSONObject json=new JSONObject(result);
				int status=json.getInt("status");
				// Status 0 has its "toast" text go to pdHandler as what==2; any other status is
				// told as a failed send.
				if(status==0)
				{
					String toast=json.getString("toast");
					 Message msg = new Message(); 
					 msg.what=2;
					 msg.obj=toast;
					 pdHandler.sendMessage(msg);
				}
				else UtilTool.toastOnUiThread(MessageActivity.this, "发送失败，请稍后再试。");
			 }
			 catch(Exception ex)
			 {
				 // Bad or unparsable replies are told as a failed send; the message stays
				 // locally.
				 UtilTool.debug(ex.toString());
				 UtilTool.toastOnUiThread(MessageActivity.this, "发送失败，请稍后再试。");
			 }
		}
		}, url,parameters).start();
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Clearing the flag and unregistering undo what onCreate set up; receiver is null only if
	// onCreate stopped before creating it.
	isVisiable=false;
	if(receiver!=null)this.unregisterReceiver(receiver);
}
}
