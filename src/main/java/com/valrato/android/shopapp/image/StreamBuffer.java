package com.valrato.android.shopapp.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// Reads a whole stream into a growable buffer; length is the number of valid bytes.
class StreamBuffer {
  byte[] data;
  int length;
  final StoreItemPhotoLRUCache cache;

  StreamBuffer(StoreItemPhotoLRUCache cache) {
    this.cache = cache;
  }

  public StreamBuffer readFully(InputStream in) {
    try {
      data = new byte[32768];
      length = 0;
      int n;
      while ((n = in.read(data, length, data.length - length)) >= 0) {

        length += n;
        // Doubling once the array is more than half full keeps at least half of it free. For
        // example, 20000 bytes read into 32768 grows the array to 65536.
        if (length > (data.length >> 1)) {
          data = Arrays.copyOf(data, data.length << 1);
        }
      }
      return this;
    } catch (IOException e) {
      throw StreamBuffer.<RuntimeException>sneakyThrow(e);
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
