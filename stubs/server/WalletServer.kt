// Stand-in for the wallet server: serves every WalletApi call from in-memory state seeded by wallet-data.json.
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Data from the file in system property wallet.data, else stubs/server/wallet-data.json of the working directory. */
class WalletServer(port: Int) {
    private val gson = Gson()
    private val data = gson.fromJson(
        File(System.getProperty("wallet.data", "stubs/server/wallet-data.json")).readText(), JsonObject::class.java
    )
    private val cards = data.getAsJsonArray("cards")
    private val server = HttpServer.create(InetSocketAddress(port), 0).apply { createContext("/", ::handle) }

    /** The port it listens on (the given one, or the one picked for port 0). */
    val port: Int get() = server.address.port

    fun start() = server.start()

    fun stop() = server.stop(0)

    private class Failure(val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (e: Failure) {
            e.code to message(e.message!!)
        } catch (e: RuntimeException) {
            400 to message("Bad request")
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/')
        val p = path.split('/')
        if (path == "logout" && method == "POST") return message("Logged out")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (data.getAsJsonArray("expiredTokens").any { it.asString == token }) throw Failure(401, "Your session has expired")
        if (data.getAsJsonArray("lockedTokens").any { it.asString == token }) throw Failure(423, "Your account is locked")
        val body by lazy { gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java) }
        return when {
            method == "GET" && path == "wallets" -> wallets()
            method == "POST" && path == "wallets/move-group" -> moveGroup(body)
            method == "POST" && path == "wallets/delete" -> delete(body)
            method == "GET" && p[0] == "wallets" && p.size == 2 -> card(p[1]).get("detail")
            method == "GET" && p[0] == "wallets" && p.size == 3 && p[2] in setOf("perks", "vouchers", "items") ->
                card(p[1]).get(p[2]) ?: JsonArray()
            // promotions are handed out once
            method == "GET" && p[0] == "wallets" && p.size == 3 && p[2] == "promotions" ->
                card(p[1]).remove("promotions") ?: JsonArray()
            method == "GET" && path == "memberships" -> membership(exchange.requestURI.query)
            method == "POST" && p[0] == "rewards" && p.size == 3 && p[2] == "cancel" -> cancelReward(p[1].toInt())
            method == "POST" && p[0] == "orders" && p.size == 3 && p[2] == "continue" -> continueReward(p[1])
            method == "POST" && path == "pin" -> changePin(body)
            else -> throw Failure(404, "Not found")
        }
    }

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun detail(card: JsonElement) = card.asJsonObject.getAsJsonObject("detail")

    private fun card(id: String): JsonObject {
        val walletId = id.toLong()
        return cards.firstOrNull { detail(it).get("walletId").asLong == walletId }?.asJsonObject
            ?: throw Failure(404, "Card $id not found")
    }

    private fun ids(body: JsonObject) = body.getAsJsonArray("ids").map { card(it.asString) }

    private fun wallets() = JsonArray().apply {
        cards.map(::detail).forEach { d ->
            add(JsonObject().apply {
                add("id", d.get("walletId"))
                add("number", d.get("number"))
                addProperty("hidden", d.getAsJsonObject("card").get("status").asString == "archived")
            })
        }
    }

    // A hidden card is an archived one, which is what the app reads from card.status.
    private fun moveGroup(body: JsonObject): JsonElement {
        val status = when (body.get("value").asString) {
            "hidden" -> "archived"
            "default" -> "active"
            else -> throw Failure(400, "Unknown group")
        }
        ids(body).forEach { detail(it).getAsJsonObject("card").addProperty("status", status) }
        return wallets()
    }

    private fun delete(body: JsonObject): JsonElement {
        ids(body).forEach { cards.remove(it) }
        return message("Cards deleted")
    }

    private fun membership(query: String?): JsonElement {
        val ids = query!!.split('&').first { it.startsWith("ids=") }.removePrefix("ids=").split(',').map { it.toInt() }
        return data.getAsJsonArray("memberships").firstOrNull { it.asJsonObject.get("id").asInt in ids }
            ?: throw Failure(404, "Membership not found")
    }

    private fun rewardCard(match: (JsonObject) -> Boolean) =
        cards.map(::detail).firstOrNull { it.has("dynamicReward") && match(it) }?.getAsJsonObject("dynamicReward")
            ?: throw Failure(404, "Reward not found")

    private fun setRewardStatus(reward: JsonObject, status: String) =
        reward.getAsJsonArray("rewards").forEach {
            it.asJsonObject.addProperty("status", status)
            it.asJsonObject.addProperty("isAvailable", status != "claimed")
        }

    private fun cancelReward(cardId: Int): JsonElement {
        val reward = rewardCard { it.getAsJsonObject("card").get("id").asInt == cardId }
        setRewardStatus(reward, "available")
        reward.remove("orderDetail")
        return message("Reward cancelled")
    }

    private fun continueReward(orderId: String): JsonElement {
        setRewardStatus(rewardCard { it.getAsJsonObject("dynamicReward").getAsJsonObject("orderDetail")?.get("orderId")?.asString == orderId }, "claimed")
        return message("Reward claimed")
    }

    private fun changePin(body: JsonObject): JsonElement {
        if (body.get("oldPin").asString != data.get("pin").asString) throw Failure(400, "Wrong PIN")
        data.addProperty("pin", body.get("newPin").asString)
        return message("PIN changed")
    }
}
