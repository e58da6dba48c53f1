/*
 * Holds a single preference key, FORCE_REFRESH_CARD, as an enum constant.
 */
package com.eldarel.wallet.common

enum class PreferenceKey { FORCE_REFRESH_CARD }
