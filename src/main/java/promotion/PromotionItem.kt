/*
 * A promotion from the server, also posted on RxBus as a typed event that carries a message.
 */
package promotion

data class PromotionItem(val type: String = "", val message: String = "")
