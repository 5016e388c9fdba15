/*
 * Collects appended bytes in a fixed in-memory buffer. Once the total would exceed that buffer, it
 * writes the buffer and every later byte to a file under the save directory. The size field counts
 * bytes in both stores. getBytes first closes the file stream so that buffered output reaches
 * disk. It then reads the whole content back from the file if one was made, and otherwise copies
 * it from the cache.
 */
package com.meltatra.xtl.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Blob {

    /**
     * Total bytes appended so far; while nothing has gone to the file, it also marks how much of
     * cache is filled.
     */
    private int size = 0;
    private File dir;
    private String fileName;
    private String type;
    private BufferedOutputStream out;
    /**
     * Stays null until the first overflow, and getBytes uses its presence to choose the file over
     * the cache.
     */
    private File file;
    private byte[] cache;
    private int cacheSize;

    private final static int  DEFAULT_CACHE_SIZE  = 100 * 1024;
    private final static String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    public Blob (File saveDirectory, String fileName) {
	this(saveDirectory, fileName, DEFAULT_CACHE_SIZE, DEFAULT_CONTENT_TYPE);
    }

    public Blob (File saveDirectory, String fileName, int cacheSize) {
	this(saveDirectory, fileName, cacheSize, DEFAULT_CONTENT_TYPE);
    }

    public Blob (File saveDirectory, String fileName, int cacheSize,
    		   String contentType) {
        this.dir = saveDirectory;
        this.cache = new byte[cacheSize];
        this.cacheSize = cacheSize;
        this.fileName = fileName;
        this.type = contentType;
    }

    public int getSize() { return size; }
    public String getFileName() { return fileName; }
    public String getContentType() { return type; }

    public void append (char c) throws IOException {
	// The cast keeps only the low eight bits of the char.
	byte[] buff = new byte[1];
	buff[0] = (byte)c;
	append(buff, 1);
    }

    public void append (byte [] byteBuff, int length) throws IOException {
        // Since size only grows, once one append overflows every later append does too, so data
        // never returns to the cache. Example: with cacheSize 4, appending 3 bytes fills the cache
        // and size becomes 3; appending 2 more gives 5 > 4, so the 3 cached bytes and then the 2
        // new ones go to the file and size becomes 5.
        if (size+length <= cacheSize) { // cached
            System.arraycopy(byteBuff, 0, cache, size, length); 
        } else { // overflow to file;
            appendToFile(byteBuff, length);
        }
        size += length;
    }

    void appendToFile (byte[] byteBuff, int length) throws IOException {
        if (out == null) {
            // A file made before (and closed by getBytes) already holds every byte so far, so it
            // is opened again at its end.
            boolean more = (file != null);
            if (file == null) {
                file = new File(dir + File.separator + fileName);
            }
            // The stream is opened on the first overflow, and the cached prefix must be written
            // before the new bytes to keep their order.
            out = new BufferedOutputStream(new FileOutputStream(file, more), 8192);
	    // write the contents in the cache buffer.
	    if (!more)
		out.write(cache, 0, size);
        } 
        out.write(byteBuff, 0, length);    
    }

    public byte [] getBytes() throws IOException {
        byte [] content = new byte[size];
	if (out != null)
	    out.flush(); // a failed flush is thrown, not read back as a short file
	close(); // make sure things are flushed out.
	if (file != null) {//return the contents in the file.
	    BufferedInputStream in =
		new BufferedInputStream(new FileInputStream(file), 8192);
	    try {
		in.read(content, 0, size);
	    } finally {
		in.close();
	    }
	} else { // return the contents in the cache.
	    System.arraycopy(cache, 0, content, 0, size);
	}
        return content;
    }

    /**
     * Errors from flush or close are swallowed, and out is cleared either way.
     */
    public void close () {
        if (out != null) {
            try {
                out.flush();
		out.close();
            } catch (IOException ex) {
            }
        }
        out = null;
    }

    public String toString () {
        return("[Blob: dir=" + dir + ", filename=" + fileName +
                   ", cacheSize=" + cacheSize + ", size=" + size + "]");
    }
}
