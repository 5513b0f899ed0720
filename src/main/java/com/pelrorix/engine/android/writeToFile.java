package com.pelrorix.engine.android;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the game's small .enc files, encrypted with MainActivity.crypto.
 */
public class writeToFile
{
	public void write(String text, String path)
	{
		try {
			FileOutputStream out = new FileOutputStream(path);
			// The file holds the Base64 text as UTF-8 bytes, which ReadFromfile reads back the
			// same way.
			out.write(MainActivity.crypto.encrypt(text).getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (Exception e) {
			Log.d("HoEngine", "Cannot write " + path, e);
		}
	}

	/**
	 * The decrypted text, or null when there is no file or it cannot be decrypted.
	 */
	public String ReadFromfile(String path)
	{
		File file = new File(path);
		if(!file.isFile())
		{
			return null;
		}
		try {
			// readAll closes the stream once it has read it.
			return MainActivity.crypto.decrypt(new String(bfgUtils.readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			Log.d("HoEngine", "Cannot read " + path, e);
			return null;
		}
	}

	/**
	 * Reads exactly as ReadFromfile does.
	 */
	public String readRate(String path)
	{
		return ReadFromfile(path);
	}
}
