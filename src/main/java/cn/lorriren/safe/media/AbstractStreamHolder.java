/*
 * Each call to newStream wraps the subclass's current body text in a new BodyStream.
 */
package cn.lorriren.safe.media;

public abstract class AbstractStreamHolder{

	protected abstract String getBody();

	BodyStream newStream() {
        return new BodyStream(getBody());
    }
	
}
