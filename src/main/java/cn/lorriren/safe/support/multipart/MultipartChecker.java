/*
 * Request strategy that keeps the inherited whole-request reset but overrides the per-part reset
 * so that it only closes the given original stream.
 */
package cn.lorriren.safe.support.multipart;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.support.DefaultSafeRequestStrategy;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class MultipartChecker extends DefaultSafeRequestStrategy {

    public MultipartChecker(SafeProperties properties, boolean bufferOriginal) {
        super(properties, bufferOriginal);
    }

    @Override
    public void reset(HttpServletRequest currentRequest) {
        super.reset(currentRequest);
    }

    @Override
    public void reset(Part part, InputStream originalStream) {
        try {
            // An IOException from close is ignored, so a failed close does not propagate out of
            // reset.
            originalStream.close();
        } catch (IOException e) {
        }
    }
}
