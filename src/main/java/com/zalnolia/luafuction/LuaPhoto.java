/*
 * Registers the global luaphoto and a Lua table photo whose two methods start a gallery pick or a
 * camera capture through LPPhoto. Each call stores the Lua callback in the static LPPhoto.callback
 * before starting, so a later call replaces a callback still pending from an earlier one.
 */
package com.zalnolia.luafuction;

import com.zalnolia.specialwidget.LPPhoto;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

/************************************************************************************************
 * 
 * LuaPhoto
 * 
 * 拍照
 * 
 ***********************************************************************************************/
public class LuaPhoto {
    public LuaPhoto() {
        try {
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luaphoto");

            String luahead = "photo = {};";
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
            Component.LUASTATE.LdoString(luahead
                    .concat("function photo:photoalbum(callback) luaphoto:photoalbum(callback);end;") // 从相册获取照片
                    .concat("function photo:photograph(callback) luaphoto:photograph(callback);end;") // 拍照
            );
        } catch (LuaException e) {
            Utils.printException(e);
        }
    }

    /**
     * 从相册获取照片
     */
    public void photoalbum(LuaObject callback) {
        // The callback must be stored first so that LPPhoto can deliver the picked photo to it.
        LPPhoto.callback = callback;
        LPPhoto.photoAlbum();
    }

    /**
     * 拍照
     */
    public void photograph(LuaObject callback) {
        LPPhoto.callback = callback;
        LPPhoto.photograph();
    }

}
