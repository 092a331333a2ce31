package com.wellerix.headlamp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Stores a Thrift struct in a file (binary protocol) and reads it back.
 */
public class ThriftFileHelper {
  private ThriftFileHelper() {
  }

  /**
   * Replaces the file's content with the struct.
   */
  public static void write(File file, TBase<?, ?> struct) throws IOException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      struct.write(new TBinaryProtocol(new TIOStreamTransport(out)));
    } catch (TException e) {
      throw new IOException("Cannot write " + file, e);
    }
  }

  /**
   * Fills the struct from the file.
   */
  public static void read(File file, TBase<?, ?> struct) throws IOException {
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      struct.read(new TBinaryProtocol(new TIOStreamTransport(in)));
    } catch (TException e) {
      throw new IOException("Cannot read " + file, e);
    }
  }
}
