package com.draretra.lib.lua.consts

object TransLuaConst {
    /**
     * Folder under the app's external files dir for audio when no other name is given.
     */
    const val DEFAULT_TRANS_ROOT_DIR = "trans"
}
