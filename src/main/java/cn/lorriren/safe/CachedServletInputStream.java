/*
 * ServletInputStream that delegates reads, reset and close to a wrapped InputStream, so a request
 * body buffered in memory can be served and rewound. Over a ByteArrayInputStream, reset goes back
 * to the start unless a mark was set, which the request wrapper relies on to hand out the body
 * repeatedly.
 */
package cn.lorriren.safe;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.springframework.util.Assert;

public class CachedServletInputStream extends ServletInputStream {
  private final InputStream source;

  public CachedServletInputStream(InputStream stream) {
    Assert.notNull(stream, "Source InputStream must not be null");
    this.source = stream;
  }

  public final InputStream getSource() {
    return source;
  }

  @Override
  public int read() throws IOException {
    return source.read();
  }

  @Override
  public void close() throws IOException {
    super.close();
    this.source.close();
  }

  @Override
  public void reset() throws IOException {
    source.reset();
  }

  @Override
  public boolean isFinished() {
    return false;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public void setReadListener(ReadListener readListener) {
  }
}
