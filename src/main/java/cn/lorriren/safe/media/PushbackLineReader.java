/*
 * Extends BufferedReader so that readLine first returns lines handed back through unread before
 * reading more from the wrapped reader. The line unread most recently is returned first.
 */
package cn.lorriren.safe.media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

class PushbackLineReader extends BufferedReader {

	private ArrayList<String> pushedBack = new ArrayList<String>();

	public PushbackLineReader(Reader reader){
		super(reader);
	}

	@Override
	public String readLine() throws IOException {
		if(pushedBack.size() > 0){
			return pushedBack.remove(0);
		}
		return super.readLine();
	}

	public void unread(String line){
		// Inserting at the front makes pushed-back lines behave like a stack, so unread("a") then
		// unread("b") yields "b" before "a".
		pushedBack.add(0, line);
	}
}
