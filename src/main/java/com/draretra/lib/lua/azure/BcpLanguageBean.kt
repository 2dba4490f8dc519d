package com.draretra.lib.lua.azure

/**
 * A language the speech service recognises: its number in the list and its locale tag.
 */
data class BcpLanguageBean(val langCode: Int, val bcp: String)
