/*
 * Gives Lua scripts a "file" object for writing, reading, checking and deleting files. The
 * constructor registers this instance as the global luafile and defines Lua wrappers that forward
 * to the Java methods. Writes and deletions are confined by isInsideWriteResources to the
 * write-resources directory under OffStoreDownload.FILEROOT. Read and isExist pass the name
 * straight to Utils readers.
 */
package com.zalnolia.luafuction;

import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

// This class exposes the Lua "file" object.
public class LuaFile {
	/**
	 * file class constructor.
	 */
	public LuaFile() {
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luafile");
			String h = "file = {}; ",
					fc1 = "function file:write(name,data) "
							+ "luafile:write(name,data); " + "end;",
					fc2 = "function file:read(name,type) "
							+ "local a1 = luafile:read(name,type); "
							+ "return a1; " + "end;",
					fc3 = "function file:remove(name) "
							+ "luafile:remove(name); " + "end;",
					fc4 = "function file:isExist(name) "
							+ "local a1 = luafile:isExist(name); "
							+ "return a1; " + "end";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			Component.LUASTATE
					.LdoString(h.concat(fc1).concat(fc2).concat(fc3).concat(fc4));
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}

	/**
	 * file:write.
	 */
	public void write(Object name, Object data) {
		String name_ = null;
		if (name instanceof String) {
			name_ = (String) name;
		}
		try {
			byte[] bytes = null;
			String name1 = "write-resources/";
			Utils.saveFile(name1, bytes);
			// Names that resolve outside write-resources are dropped silently; a non-String name
			// leaves name_ null, so the path check throws and the exception is logged.
			if (!isInsideWriteResources(name_)) {
				return;
			}
			if (data instanceof String) {
				// Strings are encoded with the platform default charset; any other data must be a
				// byte array, or the cast fails and is logged.
				bytes = ((String) data).getBytes();
			} else {
				bytes = (byte[]) data;
			}
			Utils.saveFileByEncrypt(name1.concat(name_), bytes);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * file:isExist.
	 */
	public boolean isExist(Object name) {
		byte[] bytes = null;
		if (name != null) {
			bytes = Utils.readLocalFile(name.toString());
		}
		return (bytes != null);
	}

	/**
	 * file:read.
	 */
	public Object read(Object name, Object type) {
		Object reObj = null;
		String name_ = null, stype = null;
		if (name != null) {
			if (name instanceof String) {
				name_ = (String) name;
			}
			if (type instanceof String) {
				stype = (String) type;
			}

			byte[] bytes = Utils.readResFile(name_);
			if (bytes != null) {
				// "text" decodes the bytes as UTF-8; "image", any other type and a missing type
				// all return the raw bytes, and an unreadable file returns null.
				if (stype != null && stype.equals("text")) {
					String reObj_ = "";
					try {
						reObj_ = new String(bytes, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Utils.printException(e);
					}
					reObj = reObj_;
				} else if (stype != null && stype.equals("image")) {
					reObj = bytes;
				} else {
					reObj = bytes;// default
				}
			}
		}
		return reObj;
	}

	/**
	 * file:remove.
	 */
	public void remove(Object name) {
		String name_ = "";
		if (name != null) {
			if (name instanceof String) {
				name_ = (String) name;
			}
			// Empty or non-String names are ignored, and a failed path check aborts the delete.
			if (name_.equals("")) {
				return;
			}

			try {
				if (!isInsideWriteResources(name_)) {
					return;
				}
			} catch (IOException e) {
				Utils.printException(e);
				return;
			}

			// Android custom path.
			File theFile = new File(OffStoreDownload.FILEROOT.concat(
					"write-resources/").concat(name_));
			if (theFile.exists()) {
				theFile.delete();
			}
		}
	}

	/**
	 * Checks that the given name resolves to a location within write-resources.
	 */
	private static boolean isInsideWriteResources(String name) throws IOException {
		File base = new File(OffStoreDownload.FILEROOT.concat("write-resources/")).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Canonical paths resolve ".." and links before comparing, so "../x" fails while
		// "notes/a.txt" passes. Requiring the trailing separator rejects both the base directory
		// itself and a sibling such as write-resources2.
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
}
