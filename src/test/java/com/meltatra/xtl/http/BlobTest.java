package com.meltatra.xtl.http;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * An upload's bytes kept past its cache, read and then appended to again.
 */
public class BlobTest {

  @Test
  public void appendsAfterReadingAnOverflowedBlob() throws Exception {
    File dir = new File("target");
    Blob blob = new Blob(dir, "blobtest.bin", 4);
    blob.append("abcde".getBytes(), 5);
    assertEquals("abcde", new String(blob.getBytes()));
    blob.append("fg".getBytes(), 2);
    assertEquals("abcdefg", new String(blob.getBytes()));
    new File(dir, "blobtest.bin").delete();
  }
}
