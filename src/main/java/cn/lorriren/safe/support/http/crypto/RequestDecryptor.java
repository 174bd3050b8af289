/*
 * Contract for one encrypted request format: whether a request uses it, and how to decrypt it.
 */
package cn.lorriren.safe.support.http.crypto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface RequestDecryptor {

  String getDescription();

  boolean support(HttpServletRequest request);

  void decrypt(HttpServletRequest request) throws IOException;
}
