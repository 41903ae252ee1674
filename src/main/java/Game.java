import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Game extends MIDlet
{
	public static boolean soundEnabled = true;
	public static boolean started = false;
	public static boolean leftSoftPressed = false;
	public static boolean rightSoftPressed = false;
	public static boolean starPressed = false;
	public static boolean upPressed = false;
	public static boolean downPressed = false;
	public static boolean purchaseOpen = false;
	public static int purchaseMode = 0;
	public static int purchaseStep = 0;
	public static int selectedItem = 0;
	public static final String[] items = {
		"强力蓄电池x3" ,
				"血蝙蝠的牙x1" ,
				"血包x2" ,
				"木乃伊的裹尸布x1" ,
				"甲虫壳x1" ,
				"骷髅腿骨x1" ,
				"生命+1"};
	
	/**
	 * One row per items entry, in the same order. The second value matches the count in the
	 * name, e.g. "x3" gives 3 and "生命+1" gives 1.
	 */
	public static final int[][] itemCosts = {
			{2,3},
			{2,1},
			{2,2},
			{2,1},
			{2,1},
			{2,1},
			{2,1}};
	public static String smsPrice = ""; //短信价格
	public static String smsPort = "12345678"; //短信端口
	public static String smsContent = "SMS_CODE_PLACEHOLDER"; //短信内容
	/**
	 * Built during field initialisation, so it exists before the constructor body reads the
	 * descriptor.
	 */
	GameCanvas menuCanvas = new GameCanvas(this); //游戏主界面
	
	/** 重置游戏标识*/
	public static void resetFlags() {
		// Clears only the five key flags; started and the purchase fields keep their values.
		leftSoftPressed = false;
		rightSoftPressed = false;
		starPressed = false;
		upPressed = false;
		downPressed = false;
	}
	/** 发送短信支付*/
	public static boolean sendSms(String smsport , String smscontent) {
		MessageConnection conn = null;
		// Stays true unless a non-IO Throwable is caught, so it records failure without skipping
		// the close.
		boolean flag = true;
		try {
			// 获取MessageConnection实例
			String addr = new StringBuffer().append("sms://").append(smsport).toString();
			conn = (MessageConnection) Connector.open(addr);
			// 创建短信文本
			if (conn.newMessage(MessageConnection.TEXT_MESSAGE) == null) {
				return sendSms(smsport, smscontent);
			}
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(addr); // 设置收信端地址
			msg.setPayloadText((new StringBuffer()).append("").append(smscontent).toString()); // 设置短信内容
			conn.send(msg); // 发送信息
		}
		catch (IOException ioe) {
			// IO errors from open or send retry the same way, so the method only returns after a
			// send attempt ends without an IOException.
			return sendSms(smsport, smscontent);
		}
		catch (Throwable t) {
			flag = false;
		}	
		// Returns flag only when close succeeds; a throwing close, or a connection that never
		// opened, returns false.
		if (conn != null) {
			try {
				conn.close();
				return flag;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	/** 初始化,对smsPort，smsContent，smsPrice赋值*/
	public Game() 
	{
		smsPort = getAppProperty("SMS-Port");
		// The fixed text gets "9" in front and the SMS-Content attribute after it; a missing
		// attribute appends "null" through string concatenation.
		smsContent = "9" + "SMS_CODE_PLACEHOLDER" + getAppProperty("SMS-Content");
		smsPrice = getAppProperty("SMS-Price");
	}
	
	protected void startApp() throws MIDletStateChangeException 
	{
		Display.getDisplay(this).setCurrent(menuCanvas);
	}

	protected void pauseApp() 
	{
		// The canvas is flagged before the platform is told the MIDlet has paused.
		menuCanvas.paused = true;
		notifyPaused();
	}

	protected void destroyApp(boolean arg0)
	{
		
	}

	public void exit()
	{
		menuCanvas = null;
		destroyApp(false);
		notifyDestroyed();
	}
}
