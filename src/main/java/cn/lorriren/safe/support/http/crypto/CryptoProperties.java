/*
 * Holds the bindable settings of the request decryption handler: whether it is on, its position
 * among filters, its fixed error code, and the URL patterns, given inline or by file, whose
 * requests are expected to be encrypted. toString renders each setting on its own line, with every
 * list entry tab-indented under its heading.
 */
package cn.lorriren.safe.support.http.crypto;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class CryptoProperties {

  /**
   * Off by default, so the handler supports no request until this is enabled.
   */
  @PropertiesField("启用")
  private boolean enabled = false;

  /**
   * The 0 to 65536 bounds apply only when the object is validated; the setter does not check them.
   */
  @PropertiesField("过滤器顺序")
  @Min(0)
  @Max(65536)
  private int order = 90;

  /**
   * The field is final and has no setter, so the code always comes from SafeErrorCode.CRYPTO and
   * cannot be configured.
   */
  @PropertiesField("错误码")
  private final int errorCode = SafeErrorCode.CRYPTO.getCode();

  @PropertiesField("自定义加密传输的URL地址")
  private List<String> urls = new ArrayList<>();

  @PropertiesField("自定义加密传输的URL配置文件")
  private List<String> files = new ArrayList<>();

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Returns the held list itself; CryptoHandler passes it straight to the request matcher.
   */
  public List<String> getUrls() {
    return urls;
  }

  public void setUrls(List<String> urls) {
    this.urls = urls;
  }

  public List<String> getFiles() {
    return files;
  }

  public void setFiles(List<String> files) {
    this.files = files;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("enabled（启用）：" + this.isEnabled() + System.lineSeparator());
    buffer.append("order（过滤器顺序）：" + this.getOrder() + System.lineSeparator());
    buffer.append("errorCode（错误码）：" + this.getErrorCode() + System.lineSeparator());

    buffer.append("urls（自定义加密传输的URL地址）：" + System.lineSeparator());
    for (String s : this.getUrls()) {
      buffer.append("\t" + s + System.lineSeparator());
    }

    buffer.append("files（自定义加密传输的URL配置文件）：" + System.lineSeparator());
    for (String s : this.getFiles()) {
      buffer.append("\t" + s + System.lineSeparator());
    }

    return buffer.toString();
  }
}
