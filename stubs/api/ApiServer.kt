// Stand-in for the messenger's API server, which can't be had here. It serves the two calls that
// JalririaMessengerService makes, computed from a JSON data file (see example.json) that it reads
// again on every request, so that a run can add a message or a call while the app polls. The
// bearer token picks the user; an unknown token gets 401. Listens on 127.0.0.1 at the port given
// (0: any free one).
package `fun`.jalriria.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class ApiServer(private val dataFile: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/chats") { answer(it) { data, user -> JSONObject().put("chats", chats(data, user)) } }
        server.createContext("/api/signal/peek") { answer(it, ::signals) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, body: (JSONObject, Int) -> Any) {
        try {
            val data = JSONObject(dataFile.readText())
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = data.getJSONArray("users").objects().firstOrNull { it.getString("token") == token }
            val (code, answer) =
                if (user == null) 401 to JSONObject().put("error", "unauthorized") else 200 to body(data, user.getInt("id"))
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    /** The user's chats, each with its title or partner and its newest message. */
    private fun chats(data: JSONObject, user: Int): JSONArray {
        val users = data.getJSONArray("users").objects().associateBy { it.getInt("id") }
        val messages = data.getJSONArray("messages").objects()
        val result = JSONArray()
        for (chat in data.getJSONArray("chats").objects()) {
            val members = chat.getJSONArray("members").let { m -> (0 until m.length()).map(m::getInt) }
            if (user !in members) continue
            val id = chat.getInt("id")
            val out = JSONObject().put("id", id).put("type", chat.getString("type"))
            if (chat.getString("type") == "group") {
                out.put("title", chat.getString("title"))
            } else {
                val partner = users.getValue(members.first { it != user })
                out.put("partner", JSONObject().put("displayName", partner.opt("displayName"))
                    .put("nickname", partner.opt("nickname")))
            }
            val last = messages.filter { it.getInt("chatId") == id }
                .maxByOrNull { Instant.parse(it.getString("sentAt")) }
            if (last != null) {
                out.put("lastMessage", last.getString("text"))
                    .put("lastMessageAt", TIMESTAMP.format(Instant.parse(last.getString("sentAt"))))
                    .put("lastSenderId", last.getInt("senderId"))
            }
            result.put(out)
        }
        return result
    }

    /** The signals addressed to the user; peeking leaves them in place. */
    private fun signals(data: JSONObject, user: Int) =
        JSONArray(data.getJSONArray("signals").objects().filter { it.getInt("to_user_id") == user })

    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

    private companion object {
        /** ISO-8601 in UTC, one fixed width, so that the app may compare timestamps as strings. */
        val TIMESTAMP: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}
