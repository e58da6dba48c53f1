/*
 * A value type carrying one text string.
 */
package showcase

data class Showcase(val text: String)
