/*
 * STAND-IN for the game's ranking server, which cannot be had here: a plain HTTP server on this
 * machine that keeps the players in memory and answers the requests that app.menu.NetTask posts.
 * Start it with: java stubs/RankingServer.java [port]   (8090 by default, as the JAD names it)
 *
 * A request is the type byte, the player's stored code (writeUTF, "" for none) and a body; the
 * reply is a status byte and what that status carries. Strings go out as writeUTF, which
 * NetTask.readString reads.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankingServer {

	private static final int ROWS = 10;

	static final class Player {
		final String code;
		long score;
		long level;

		Player(String code, long score, long level) {
			this.code = code;
			this.score = score;
			this.level = level;
		}
	}

	// Best score first; equal scores keep the order they came in.
	private final List<Player> players = new ArrayList<>();
	private final Random random = new Random();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		RankingServer ranking = new RankingServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ranking", ranking::handle);
		server.start();
		System.out.println("ranking stand-in on http://localhost:" + port + "/ranking");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		int type = in.readByte();
		String code = in.readUTF();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Player player = find(code);
		switch (type) {
			case 3: // first contact of a player with no code
				out.writeByte(0);
				break;
			case 0: { // a score: three header bytes, score, level, closing byte
				in.readFully(new byte[3]);
				long score = in.readLong();
				long level = in.readLong();
				if (code.isEmpty()) {
					player = new Player(newCode(), score, level);
					place(player);
					out.writeByte(4);
					out.writeUTF(player.code);
				} else if (player == null) {
					out.writeByte(2);
				} else {
					if (score > player.score) {
						players.remove(player);
						player.score = score;
						player.level = level;
						place(player);
					}
					out.writeByte(0);
					writeList(out, player, 1);
				}
				break;
			}
			case 2: // an entered code, the rest of the body
				out.writeByte(find(new String(in.readAllBytes(), "UTF-8")) != null ? 0 : 5);
				break;
			case 1: // a list: 1 the best rows, 2 the best rows with the player's own row last
				out.writeByte(0);
				writeList(out, player, in.readByte());
				break;
			default:
				out.writeByte(1);
				break;
		}
		byte[] reply = bytes.toByteArray();
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(reply);
		}
	}

	/*
	 * The row count, the player's position plus one (0 when the list does not hold the player's
	 * row), then each row: the code as the name, a 3-byte tag (the code's first three characters),
	 * the score and the level.
	 */
	private void writeList(DataOutputStream out, Player player, int requestType) throws IOException {
		List<Player> rows = new ArrayList<>(players.subList(0, Math.min(ROWS, players.size())));
		int position = players.indexOf(player) + 1;
		if (requestType == 2 && position > ROWS) {
			rows.set(ROWS - 1, player);
		}
		out.writeByte(rows.size());
		out.writeInt(rows.contains(player) ? position + 1 : 0);
		for (Player row : rows) {
			out.writeUTF(row.code);
			out.write((row.code + "   ").substring(0, 3).getBytes("UTF-8"));
			out.writeLong(row.score);
			out.writeLong(row.level);
		}
	}

	private void place(Player player) {
		int i = 0;
		while (i < players.size() && players.get(i).score >= player.score) {
			i++;
		}
		players.add(i, player);
	}

	private Player find(String code) {
		for (Player player : players) {
			if (player.code.equalsIgnoreCase(code)) {
				return player;
			}
		}
		return null;
	}

	private String newCode() {
		String code;
		do {
			StringBuilder letters = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				letters.append((char) ('A' + random.nextInt(26)));
			}
			code = letters.toString();
		} while (find(code) != null);
		return code;
	}
}
