package app.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import game.playw.hyperblocks.GameMIDlet;

/**
 * One exchange with the ranking server, run on a thread of its own. The request is posted as the
 * type byte, the stored player code (writeUTF) and the body in output; the reply starts with the
 * status byte, and input is left on what follows it. The caller closes input and connection.
 */
public final class NetTask implements Runnable {

	// Types: 0 send score, 1 fetch a list, 2 send an entered code, 3 first contact without a code
	private final int type;

	// Which main-menu entries appear, the update data, and the ranking (0) and update page (1)
	// URLs, all from the JAD
	public static boolean rankingEnabled;
	public static boolean updateEnabled;
	public static String updateInfo;
	public static String[] urls;

	// 0 success, 1 to 7 as the server tells, any other value a connection failure
	public int status = -1;
	public InputStream input;
	public HttpConnection connection;
	public ByteArrayOutputStream output;

	public NetTask(int type, ByteArrayOutputStream output) {
		this.type = type;
		this.output = output;
	}

	public void run() {
		try {
			connection = (HttpConnection) Connector.open(getUrl(0));
			connection.setRequestMethod(HttpConnection.POST);
			DataOutputStream out = connection.openDataOutputStream();
			out.writeByte(type);
			out.writeUTF(GameMIDlet.userName.toString());
			out.write(output.toByteArray());
			out.close();
			input = connection.openInputStream();
			status = input.read();
		} catch (Exception e) {
			status = -1;
		}
	}

	public static String getUrl(int index) {
		return urls[index];
	}

	// A string of a reply: its UTF-8 length in two bytes, then the bytes (DataInput.readUTF)
	public static String readString(InputStream in) throws IOException {
		return new DataInputStream(in).readUTF();
	}
}
