// Stand-in for LuaScriptCore's LuaTuple (not served): several values returned to Lua at once.
package cn.vimfung.luascriptcore;

import java.util.ArrayList;
import java.util.List;

public class LuaTuple {
    final List<Object> values = new ArrayList<>();

    public void addReturnValue(Object value) {
        values.add(value);
    }
}
