/*
 * Reads whole files from disk: text for shader sources, and images decoded by stb into a buffer
 * the caller owns.
 */
package galdalor.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBImage;

public class FileReader {

	public static String readFile(String path){
		try{
			return Files.readString(Paths.get(path));
		}catch(IOException e){
			// Wrapped so that callers such as shader construction need no throws clause, while the
			// read error still propagates.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Four bytes a pixel, R G B A, whatever the file holds, the bottom row first; w, h and comp
	 * receive the size and the file's own channel count. The buffer is in native byte order.
	 */
	public static ByteBuffer readImage(File file, IntBuffer w, IntBuffer h, IntBuffer comp) throws IOException {
		// stb keeps this flag as shared state, so it is set on every call to keep the row order
		// independent of other loads.
		STBImage.stbi_set_flip_vertically_on_load(true);
		ByteBuffer img = STBImage.stbi_load(file.getPath(), w, h, comp, 4);
		if(img == null) throw new IOException("cannot read " + file + ": " + STBImage.stbi_failure_reason());
		// The pixels are copied into a BufferUtils buffer so that stb's own memory can be freed
		// before returning.
		ByteBuffer copy = BufferUtils.createByteBuffer(img.remaining());
		copy.put(img.duplicate()).flip();
		STBImage.stbi_image_free(img);
		return copy;
	}

}
